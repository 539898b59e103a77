package ru.galtatra.common.crypto.emv;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ru.galtatra.common.Util;

/**
 * Вспомогательные методы для работы с EMV данными.
 */
public class EmvUtils {

    /**
     * Извлечь из открытого ключа его модуль длиной
     * {@link EmvCsr#PUBLIC_KEY_MODULUS_LENGTH PUBLIC_KEY_MODULUS_LENGTH}.
     *
     * @param publicKey открытый ключ RSA.
     *
     * @return Модуль открытого ключа для RSA длиной
     * {@link EmvCsr#PUBLIC_KEY_MODULUS_LENGTH PUBLIC_KEY_MODULUS_LENGTH}.
     *
     * @throws Exception если ключ не удалось разобрать
     */
    public static byte[] extractPublicKeyModulus(byte[] publicKey)
            throws Exception {
        // The raw key bytes are wrapped as the BIT STRING of an X.509 SubjectPublicKeyInfo tagged
        // rsaEncryption, because X509EncodedKeySpec accepts only that envelope.
        SubjectPublicKeyInfo subjPubKeyInfo =
                new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                        PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), publicKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // Throws InvalidKeySpecException when the bytes do not parse as an RSA key.
        RSAPublicKey pubKey = (RSAPublicKey)kf.generatePublic(
                new X509EncodedKeySpec(subjPubKeyInfo.getEncoded()));

        // первый байт представления BigInteger пропускается
        byte[] result = new byte[EmvCsr.PUBLIC_KEY_MODULUS_LENGTH];
        // toByteArray() is signed, so a modulus with its top bit set gains a leading zero byte.
        // For example, a 2048-bit modulus gives 257 bytes. The copy expects that zero plus exactly
        // PUBLIC_KEY_MODULUS_LENGTH bytes. A shorter array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(pubKey.getModulus().toByteArray(), 1, result, 0,
                EmvCsr.PUBLIC_KEY_MODULUS_LENGTH);
        return result;
    }


    /**
     * Вычислить хеш SHA1
     *
     * @param value массив байт, для которого необходимо вычислить хеш
     *
     * @return строка, содержащая хеш в формате шестнадцатеричных цифр
     *
     * @throws NoSuchAlgorithmException в случае недоступности алгоритма хеширования
     */
    public static String hashSHA1(byte[] value) throws NoSuchAlgorithmException {
        // SHA-1 always yields a 20-byte digest, and an empty array is hashed like any other input.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(value);
        byte[] digest = md.digest();
        return Util.byteArrayToHexString(digest);
    }

    /**
     * Проверить RSA подпись на корректность, подписанную с использованием PKCS#1 v.1.5
     * и не содержащую в себе информации о хеш-функции.
     *
     * @param sign подпись для проверки, длина значения должна соответствовать размеру
     * открытого ключа, в описательных документах он соответствует сигнатуре.
     * @param data оригинальное значение, которое должно лежать в основе подписи.
     * @param publicKeyModulus модуль открытого ключа
     * @param publicExponent экспонента открытого ключа
     *
     * @return подпись корректна?
     *
     * @throws Exception если входные данные некорректны или в результате
     * возникла внутренняя ошибка
     */
    public static boolean validateNoHashRSASign(byte[] sign,
            byte[] data, byte[] publicKeyModulus, int publicExponent)
            throws Exception {
        // Bad padding throws from the decrypt call instead of returning false. A decoded block of
        // a different length than data returns false.
        return Arrays.equals(data, decryptNoHashRSASign(sign,
                publicKeyModulus, publicExponent));
    }

    /**
     * Расшифровать данные из сигнатуры RSA, подписанной с использованием PKCS#1 v.1.5
     * и не содержащую в себе информации о хеш-функции.
     *
     * @param sign подпись для проверки, длина значения должна соответствовать размеру
     * открытого ключа, в описательных документах он соответствует сигнатуре.
     * @param publicKeyModulus модуль открытого ключа
     * @param publicExponent экспонента открытого ключа
     *
     * @return данные, закодированные в подписи
     *
     * @throws Exception если входные данные некорректны или в результате
     * возникла внутренняя ошибка
     */
    public static byte[] decryptNoHashRSASign(byte[] sign,
            byte[] publicKeyModulus, int publicExponent)
            throws Exception {
        //формируем открытый ключ
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, publicKeyModulus),
                BigInteger.valueOf(publicExponent));
        // Signum 1 reads the modulus as unsigned, so the output of extractPublicKeyModulus, which
        // has no sign byte, fits here.
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey)factory.generatePublic(spec);

        //расшифровываем сигнатуру
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypting with a public key strips PKCS#1 type 1 padding. sign must fit in one block no
        // longer than the modulus.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(sign);
    }

}
