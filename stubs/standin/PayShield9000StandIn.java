/*
 * Stand-in for the Thales payShield 9000 HSM: a small TCP server on 127.0.0.1 that answers the
 * host commands PayShield9000Connector sends, doing the work with the JDK's crypto.
 *
 * Its LMK is the identity: a DES key under LMK is the clear key in hex (with the scheme letter U or
 * T for double and triple length keys), a PIN under LMK is the clear PIN, an RSA private key under
 * LMK is its clear PKCS#8 encoding, an RSA public key is its DER encoding (EO and EY add a MAC of
 * this stand-in's own). Keys exported under a ZMK or TMK are encrypted in ECB mode
 * without Thales variants. Nothing is printed, there are no LMK key blocks and no authorisation
 * states. An unknown command answers error code 68.
 *
 * Start: java standin.PayShield9000StandIn [port]   (port 1500 by default)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.galtatra.common.Util;

/**
 * Listens on the loopback address with one daemon thread per connection, reading frames that carry
 * a two-byte length prefix and echoing each frame's four-byte header ahead of every reply. The
 * diagnostic, random-number and RSA commands run in this class, and the rest go to DesCommands.
 * The secret behind the public key MACs is generated per instance, so a MAC issued by one instance
 * does not carry over to another, unlike a device whose LMK persists.
 */
public class PayShield9000StandIn implements Closeable {

    /** An error code for the reply. */
    static final class HsmError extends RuntimeException {
        final String code;

        HsmError(String code) {
            super(code);
            this.code = code;
        }
    }

    private final ServerSocket server;
    /** Secret of this stand-in for the MACs of RSA public keys (EO, EY). */
    private final byte[] publicKeyMacSecret = Util.generateKey(32);

    public PayShield9000StandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "payshield-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1500;
        new PayShield9000StandIn(port);
        System.out.println("payShield 9000 stand-in listening on 127.0.0.1:" + port);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "payshield-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] header = Arrays.copyOf(frame, 4);
                for (byte[] reply : process(Arrays.copyOfRange(frame, 4, frame.length))) {
                    out.writeShort(4 + reply.length);
                    out.write(header);
                    out.write(reply);
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the host closed the connection
        } catch (IOException e) {
            // connection lost
        }
    }

    /** The replies to one command: response code, error code and data. */
    byte[][] process(byte[] command) {
        String code = new String(command, 0, Math.min(2, command.length), StandardCharsets.ISO_8859_1);
        String responseCode = code.length() < 2 ? "ZZ" : "" + code.charAt(0) + (char) (code.charAt(1) + 1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String error = "00";
        try {
            Fields f = new Fields(command);
            f.pos = 2;
            error = execute(code, f, data);
        } catch (HsmError e) {
            error = e.code;
            data.reset();
        } catch (RuntimeException e) {
            error = "15";
            data.reset();
        }
        byte[] reply = Util.concatArrays(ascii(responseCode + error), data.toByteArray());
        if ("A2".equals(code) && "00".equals(error)) {
            // the second reply tells that the component has been printed
            return new byte[][] {reply, ascii("AZ00")};
        }
        return new byte[][] {reply};
    }

    private String execute(String code, Fields f, ByteArrayOutputStream out) {
        switch (code) {
            case "B2":
                write(out, f.bytes(f.hex(4)));
                return "00";
            case "NC":
                // The check value and the version digits are fixed here, whereas the device
                // reports those of its loaded LMK and installed firmware.
                write(out, Des.kcv(new byte[16]) + "0000000000" + "0007-E000");
                return "00";
            case "NO":
                // 0: not in PCI HSM mode, key separation included
                write(out, "0");
                return "00";
            case "PA":
            case "PE":
                return "00";
            case "N0":
                byte[] random = new byte[f.dec(3)];
                Des.RANDOM.nextBytes(random);
                write(out, random);
                return "00";
            case "EI":
                return generateRsaKey(f, out);
            case "EW":
                return signature(f, out);
            case "EY":
                return validateSignature(f);
            case "EO":
                return macPublicKey(f, out);
            case "EM":
                return translatePrivateKey(f, out);
            case "EU":
                return translatePublicKey(f, out);
            default:
                return DesCommands.execute(code, f, out);
        }
    }

    /* ******************************* RSA ******************************* */

    private String generateRsaKey(Fields f, ByteArrayOutputStream out) {
        f.str(1); // key type indicator
        int bits = f.dec(4);
        int encoding = f.dec(2);
        if (encoding != 1 && encoding != 2) {
            throw new HsmError("03");
        }
        BigInteger exponent = RSAKeyGenParameterSpec.F4;
        if (f.more()) {
            exponent = new BigInteger(1, f.bytes(f.dec(4) / 8));
            if (!exponent.testBit(0)) {
                throw new HsmError("08");
            }
        }
        if (bits < 320 || bits > 4096) {
            throw new HsmError("04");
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, exponent), Des.RANDOM);
            pair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new HsmError("43");
        }
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        write(out, publicKeyDer(pub.getModulus(), pub.getPublicExponent(), encoding == 2));
        byte[] privateKey = pair.getPrivate().getEncoded();
        write(out, String.format("%04d", privateKey.length));
        write(out, privateKey);
        return "00";
    }

    /** RSAPublicKey DER; unsigned encoding writes the integers without a sign byte. */
    static byte[] publicKeyDer(BigInteger modulus, BigInteger exponent, boolean twosComplement) {
        return der(0x30, Util.concatArrays(der(0x02, integer(modulus, twosComplement)), der(0x02, integer(exponent, twosComplement))));
    }

    private static byte[] integer(BigInteger value, boolean twosComplement) {
        byte[] b = value.toByteArray();
        return !twosComplement && b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        int n = content.length;
        if (n < 0x80) {
            b.write(n);
        } else if (n < 0x100) {
            b.write(0x81);
            b.write(n);
        } else {
            b.write(0x82);
            b.write(n >> 8);
            b.write(n);
        }
        b.writeBytes(content);
        return b.toByteArray();
    }

    /** Reads a DER public key (SEQUENCE of modulus and exponent) at the cursor, moving past it. */
    private static PublicKey readPublicKey(Fields f) {
        f.derHeader(0x30);
        BigInteger modulus = new BigInteger(1, f.bytes(f.derHeader(0x02)));
        BigInteger exponent = new BigInteger(1, f.bytes(f.derHeader(0x02)));
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (GeneralSecurityException e) {
            throw new HsmError("04");
        }
    }

    private static PrivateKey readPrivateKey(byte[] encoded) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new HsmError("78");
        }
    }

    private static String signatureAlgorithm(int hash) {
        switch (hash) {
            case 1: return "SHA1withRSA";
            case 2: return "MD5withRSA";
            case 4: return null; // no hash: the data is signed as given
            case 5: return "SHA224withRSA";
            case 6: return "SHA256withRSA";
            case 7: return "SHA384withRSA";
            case 8: return "SHA512withRSA";
            default: throw new HsmError("05");
        }
    }

    private static void signatureHeader(Fields f) {
        if (!"01".equals(f.str(2))) {
            throw new HsmError("06");
        }
        if (!"01".equals(f.str(2))) {
            throw new HsmError("07");
        }
    }

    private String signature(Fields f, ByteArrayOutputStream out) {
        String algorithm = signatureAlgorithm(f.dec(2));
        signatureHeader(f);
        byte[] data = f.bytes(f.dec(4));
        f.expect(";");
        if (!"99".equals(f.str(2))) {
            throw new HsmError("04");
        }
        PrivateKey key = readPrivateKey(f.bytes(f.dec(4)));
        byte[] signature;
        try {
            if (algorithm == null) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                signature = rsa.doFinal(data);
            } else {
                Signature s = Signature.getInstance(algorithm);
                s.initSign(key);
                s.update(data);
                signature = s.sign();
            }
        } catch (GeneralSecurityException e) {
            throw new HsmError("80");
        }
        write(out, String.format("%04d", signature.length));
        write(out, signature);
        return "00";
    }

    private String validateSignature(Fields f) {
        String algorithm = signatureAlgorithm(f.dec(2));
        signatureHeader(f);
        byte[] signature = f.bytes(f.dec(4));
        f.expect(";");
        byte[] data = f.bytes(f.dec(4));
        f.expect(";");
        byte[] mac = f.bytes(4);
        int start = f.pos;
        PublicKey key = readPublicKey(f);
        if (!Arrays.equals(mac, publicKeyMac(Arrays.copyOfRange(f.b, start, f.pos)))) {
            return "01";
        }
        try {
            if (algorithm == null) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                return Arrays.equals(rsa.doFinal(signature), data) ? "00" : "02";
            }
            Signature s = Signature.getInstance(algorithm);
            s.initVerify(key);
            s.update(data);
            return s.verify(signature) ? "00" : "02";
        } catch (GeneralSecurityException e) {
            return "02";
        }
    }

    private byte[] publicKeyMac(byte[] der) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(publicKeyMacSecret, "HmacSHA256"));
            return Arrays.copyOf(hmac.doFinal(der), 4);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String macPublicKey(Fields f, ByteArrayOutputStream out) {
        int encoding = f.dec(2);
        if (encoding != 1 && encoding != 2) {
            throw new HsmError("03");
        }
        int start = f.pos;
        readPublicKey(f);
        byte[] der = Arrays.copyOfRange(f.b, start, f.pos);
        write(out, publicKeyMac(der));
        write(out, der);
        return "00";
    }

    private String translatePrivateKey(Fields f, ByteArrayOutputStream out) {
        byte[] key = f.bytes(f.dec(4));
        readPrivateKey(key);
        write(out, String.format("%04d", key.length));
        write(out, key);
        return "00";
    }

    private String translatePublicKey(Fields f, ByteArrayOutputStream out) {
        readPublicKey(f);
        write(out, Arrays.copyOfRange(f.b, 2, f.pos));
        return "00";
    }

    /* ****************************** helpers ****************************** */

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(ascii(s));
    }

    static void write(ByteArrayOutputStream out, byte[] b) {
        out.writeBytes(b);
    }

    /** Cursor over the fields of a command. */
    static final class Fields {
        final byte[] b;
        int pos;

        Fields(byte[] b) {
            this.b = b;
        }

        boolean more() {
            return pos < b.length;
        }

        char peek() {
            return (char) (b[pos] & 0xFF);
        }

        String str(int n) {
            if (pos + n > b.length) {
                throw new HsmError("15");
            }
            String s = new String(b, pos, n, StandardCharsets.ISO_8859_1);
            pos += n;
            return s;
        }

        byte[] bytes(int n) {
            return ascii(str(n));
        }

        int dec(int n) {
            return Integer.parseInt(str(n));
        }

        int hex(int n) {
            return Integer.parseInt(str(n), 16);
        }

        byte[] hexBytes(int chars) {
            return Des.HEX.parseHex(str(chars));
        }

        void expect(String s) {
            if (!s.equals(str(s.length()))) {
                throw new HsmError("15");
            }
        }

        /** A DES key under the LMK: optional scheme letter, then 16, 32 or 48 hex digits. */
        byte[] lmkKey() {
            char scheme = peek();
            int length = 16;
            if ("UX".indexOf(scheme) >= 0) {
                length = 32;
            } else if ("TY".indexOf(scheme) >= 0) {
                length = 48;
            } else if (scheme != 'Z') {
                return hexBytes(16);
            }
            pos++;
            return hexBytes(length);
        }

        /** Skips a DER tag and length; returns the length. */
        int derHeader(int tag) {
            if ((b[pos++] & 0xFF) != tag) {
                throw new HsmError("04");
            }
            int length = b[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (b[pos++] & 0xFF);
                }
            }
            return length;
        }
    }
}
