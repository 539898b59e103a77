/*
 * Builds GlobalPlatform secure-channel command APDUs and leaves the cryptography to subclasses
 * through PrepareCommandSet and PrepareExternalAuthenticateCommandImpl. A session runs in a fixed
 * order. PrepareInitializeUpdateCommand clears prior state and makes a host challenge.
 * prepareExternalAuthenticateCommand records the card's response, loads the card keys and gets the
 * authenticate APDU from the subclass. SetAuthenticated(true) then marks the channel as open.
 * After that, the trailing 8 bytes (the C-MAC) of each wrapped command are kept in currentIV, so
 * the next command chains from them. Session keys, security level and currentIV are shared mutable
 * fields, so interleaving two sessions on one instance would mix their state.
 */
package ru.galtatra.common.smartcard.globalplatform;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.smartcard.SmartCardException;

public abstract class SecureChannelBase implements ISecureChannel {
    private static final Logger LOG = LoggerFactory.getLogger(SecureChannelBase.class);

    /**
     * Map between key type and its value (under LMK).
     */
    Map<ICardKeysProvider.KeyType, String> cardKeys;


    public SecureChannelBase(ICardKeysProvider keysProv) {
        this.keysProv = keysProv;
    }

    /**
     * Session keys in the form the subclass returns them; they stay null until the subclass fills
     * them during EXTERNAL AUTHENTICATE. skDek becomes the encryption key of non-clear STORE DATA
     * groups.
     */
    protected String skEnc = null;
    protected String skMac = null;
    protected String skDek = null;
    protected String skRMac = null;

    /**
     * Provider of the card keys.
     */
    protected ICardKeysProvider keysProv = null;

    /**
     * Host challenge for external authentication.
     */
    protected byte[] hostChallenge = null;

    // Current ("last") security level for use in commands encryption.
    protected SecurityLevel securityLevel = SecurityLevel.SECURITY_LEVEL_NONE;

    /**
     * The card's INITIALIZE UPDATE response, kept so that the subclass and the key provider can
     * read the SCP version, KDD, sequence counter and challenges.
     */
    protected InitializeUpdateResponse cardAuthData = null;

    protected byte scpOption;

    /**
     * Holds the last 8 bytes of the most recent wrapped command, which are used as the ICV of the
     * next one. PrepareInitializeUpdateCommand sets it to null, and
     * prepareExternalAuthenticateCommand creates it as an 8-byte array. It must exist before any
     * copy into it.
     */
    protected byte[] currentIV; //Current Initialisation Vector (IV)

    /**
     * Stays false until a caller reports a successful EXTERNAL AUTHENTICATE through
     * SetAuthenticated(true). While it is false, ChainCMac does nothing.
     */
    protected boolean isSecureChannelEstablished = false;


    /**
     * Prepare INITIALIZE UPDATE command APDU.
     */
    @Override
    public byte[] PrepareInitializeUpdateCommand() throws PayShield9000Exception, IOException, Exception {
        // Starting a new handshake drops any earlier session, so the flag and the chaining value
        // are reset before the new challenge is made.
        isSecureChannelEstablished = false;
        currentIV = null;
        hostChallenge = GenerateHostChallenge(8);
        // P1 is the provider's current key version and P2 is 0. Lc 0x08 and the eight challenge
        // bytes follow, giving a 13-byte APDU: CLA INS vv 00 08 followed by 8 random bytes.
        RubberByteArray command = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_INITIALIZE_UPDATE, keysProv.GetCurrentCardKeysVersion(), 0x00});
        command.Add((byte) hostChallenge.length);
        command.Add(hostChallenge);
        return command.get();
    }

    /**
     * Prepare EXTERNAL AUTHENTICATE command APDU which also establishes secure channel.
     */
    @Override
    public byte[] prepareExternalAuthenticateCommand(byte scpOption, InitializeUpdateResponse cardAuthData,
                                                     SecurityLevel securityLevel) throws SmartCardException, PayShield9000Exception, IOException, Exception {
        // These fields must be set before the Impl call, because the subclass reads securityLevel,
        // cardAuthData, scpOption and cardKeys from them.
        this.securityLevel = securityLevel;
        this.cardAuthData = cardAuthData;
        this.scpOption = scpOption;

        cardKeys = keysProv.GetCurrentCardKeys(cardAuthData);

        byte[] apdu = PrepareExternalAuthenticateCommandImpl();
        // The APDU's last 8 bytes are its C-MAC and become the ICV for the first command after
        // authentication. The returned APDU must therefore be at least 8 bytes long.
        currentIV = new byte[8];
        System.arraycopy(apdu, apdu.length - 8, currentIV, 0, 8);

        return apdu;
    }

    @Override
    public void SetAuthenticated(boolean isAuthenticated) throws Exception {
        // Pass true only after the card has accepted EXTERNAL AUTHENTICATE. From then on, commands
        // are wrapped and ChainCMac updates currentIV.
        isSecureChannelEstablished = isAuthenticated;
    }

    @Override
    public byte[] prepareInstallForLoadCommand(byte[] loadFileAid, byte[] sdAid, byte[] hash,
                                               byte[] params, byte[] token) throws PayShield9000Exception, IOException, Exception {

        // P1 0x02 selects INSTALL for load. The data holds five fields, each prefixed with a
        // one-byte length: load file AID, security domain AID, hash, parameters and token. The
        // (byte) cast keeps only 8 bits, so each field must be at most 255 bytes; an empty array
        // contributes a single 0x00.
        RubberByteArray apduHeader = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_INSTALL, 0x02, 0x00});

        RubberByteArray data = new RubberByteArray();
        data.Add((byte) loadFileAid.length);
        data.Add(loadFileAid);

        data.Add((byte) sdAid.length);
        data.Add(sdAid);

        data.Add((byte) hash.length);
        data.Add(hash);

        data.Add((byte) params.length);
        data.Add(params);

        data.Add((byte) token.length);
        data.Add(token);

        List<byte[]> apdu = PrepareCommandSet(apduHeader.get(), data.get());
        if (apdu.size() > 1) {
            throw new Exception("Multiple APDUs not supported!");
        }

        byte[] first = apdu.get(0);
        // This copy happens regardless of isSecureChannelEstablished. For any level other than
        // NONE or RMAC, currentIV must therefore already be non-null.
        if (securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC) {
            System.arraycopy(first, first.length - 8, currentIV, 0, 8);
        }

        return apdu.get(0);
    }

    @Override
    public byte[] prepareLoadCommand(boolean isLastBlock, byte sequenceCounter, byte[] block) throws PayShield9000Exception, IOException, Exception {

        // P1 0x80 marks the last block and 0x00 any earlier one. P2 is the caller's sequence
        // number, used exactly as given; nothing here increments it.
        RubberByteArray apduHeader = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_LOAD, (byte) (isLastBlock ? 0x80 : 0x00), sequenceCounter});

        List<byte[]> apdu = PrepareCommandSet(apduHeader.get(), block);
        if (apdu.size() > 1) {
            throw new Exception("Multiple APDUs not supported!");
        }

        if (securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC) {
            System.arraycopy(apdu.get(0), apdu.get(0).length - 8, currentIV, 0, 8);
        }

        return apdu.get(0);
    }

    @Override
    public byte[] prepareInstallForInstallCommand(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token)
            throws PayShield9000Exception, IOException, Exception {

        // P1 0x0C selects the install-for-install form.
        RubberByteArray apduHeader = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_INSTALL, 0x0C, 0x00});

        RubberByteArray data = new RubberByteArray();
        data.Add((byte) fileAid.length);
        data.Add(fileAid);

        data.Add((byte) appletAid.length);
        data.Add(appletAid);

        // appletAid is written twice and fills both AID fields that follow the load file AID. The
        // next bytes, 01 00, form a one-byte privileges field with the value 0x00.
        data.Add((byte) appletAid.length);
        data.Add(appletAid);

        data.Add(new byte[]{0x01, 0x00});

        data.Add((byte) params.length);
        data.Add(params);

        data.Add((byte) token.length);
        data.Add(token);

        List<byte[]> apdu = PrepareCommandSet(apduHeader.get(), data.get());
        if (apdu.size() > 1) {
            throw new SmartCardException("Multiple APDUs not supported!");
        }

        if (securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC) {
            System.arraycopy(apdu.get(0), apdu.get(0).length - 8, currentIV, 0, 8);
        }

        return apdu.get(0);
    }

    /**
     * Return list of APDUs to store the specified data groups.
     */
    @Override
    public List<byte[]> PrepareStoreDataCommandSet(PersoDataGroup[] dgs) throws PayShield9000Exception, IOException, Exception {

        // Each group gets the key it is currently encrypted under: PIN groups get the ZPK, and key
        // and encrypted-data groups get the KEK. Other types keep their existing DecryptionKey.
        // Every non-clear group is set to be re-encrypted under the session DEK. The caller's
        // array is modified in place.
        for (int i = 0; i < dgs.length; ++i) {
            switch (dgs[i].Type) {
                case DG_PIN:
                    dgs[i].DecryptionKey = keysProv.GetZpk();
                    break;
                case DG_KEYS_CBC:
                case DG_KEYS_ECB:
                case DG_ENCRYPTED_DATA:
                    dgs[i].DecryptionKey = keysProv.GetKek();
                    break;
            }
            if (dgs[i].Type != PersoDataGroup.DataType.DG_CLEAR_DATA) {
                dgs[i].EncryptionKey = skDek;
            }
        }

        // P1 is 0xA0. The subclass may spread the groups over several APDUs, and ChainCMac then
        // takes the C-MAC of the last one.
        List<byte[]> commands = PrepareCommandSet(new byte[]{Common.CLA_PLAIN, Common.INS_STORE_DATA, (byte) 0xA0, 0x00}, dgs);
        ChainCMac(commands);
        return commands;
    }

    /**
     * Prepare command APDU.
     */
    @Override
    public byte[] PrepareCommand(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException, SmartCardException {

        List<byte[]> commands = PrepareCommandSet(apduHeader, data);
        // Exactly one APDU is required. An empty or multi-APDU result throws before currentIV is
        // touched.
        if (commands.size() < 1) {
            throw new SmartCardException("Command set does not contain any command");
        }
        if (commands.size() > 1) {
            throw new SmartCardException("Multiple APDUs not supported!");
        }
        ChainCMac(commands);
        return commands.get(0);
    }

    /**
     * Prepare command APDU with empty data.
     */
    @Override
    public byte[] PrepareCommand(byte[] apduHeader) throws PayShield9000Exception, IOException, SmartCardException {
        // Delegates with zero-length data; on a plain path this produces the header followed by Lc
        // 0x00.
        return PrepareCommand(apduHeader, new byte[0]);
    }

    /**
     * In an established session with C-MAC, the C-MAC of the last of the commands becomes the
     * chaining value (ICV) of the next command.
     */
    protected void ChainCMac(List<byte[]> commands) {
        // Copies the last 8 bytes of the final command, so the list must not be empty and
        // currentIV must not be null. Nothing is chained before authentication, at level NONE, or
        // at RMAC alone.
        if (isSecureChannelEstablished && securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC) {
            byte[] last = commands.get(commands.size() - 1);
            System.arraycopy(last, last.length - 8, currentIV, 0, 8);
        }
    }

    /**
     * Subclasses turn a header and raw data into one or more ready APDUs, wrapped according to
     * securityLevel.
     */
    @Override
    public abstract List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException;

    public abstract List<byte[]> PrepareCommandSet(byte[] apduHeader, PersoDataGroup[] dgs) throws PayShield9000Exception,
            IOException, Exception;

    /**
     * Generate EXTERNAL AUTHENTICATE command APDU which also establishes secure channel.
     *
     * @throws SmartCardException       Secure channel establishment/authentication has gone wrong
     * @throws PayShield9000Exception
     * @throws IOException
     * @throws Exception
     */
    protected abstract byte[] PrepareExternalAuthenticateCommandImpl() throws SmartCardException, PayShield9000Exception, IOException, Exception;

    /**
     * Generate host challenge to be used in INITIALIZE UPDATE command APDU.
     *
     * @param len Length of new host challenge in bytes
     * @throws PayShield9000Exception
     * @throws IOException
     * @throws Exception
     */
    protected byte[] GenerateHostChallenge(int len) throws PayShield9000Exception, IOException, Exception {
        // Returns len bytes from a fresh SecureRandom; INITIALIZE UPDATE asks for 8.
        final byte[] bytes = new byte[len];
        final SecureRandom r = new SecureRandom();
        r.nextBytes(bytes);
        return bytes;
    }
}
