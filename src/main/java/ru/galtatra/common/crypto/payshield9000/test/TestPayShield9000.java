/*
 * One-shot check of an HSM reached at the address in system property hsm.address, or a default.
 * initHsm builds the connection and prints the PCI HSM compliance status and an echo reply. main
 * then generates a 2048-bit RSA key with public exponent 3 for both signing and key management. It
 * signs 1024 bytes of 0x27 with SHA-256 and verifies the signature with the generated public key.
 * A failed verification prints FAILED and a stack trace without ending the run; any earlier
 * failure is caught by the outer handler.
 */
package ru.galtatra.common.crypto.payshield9000.test;

import java.util.Arrays;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000CommandError;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Connector;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;
import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;

public class TestPayShield9000 {
    
    private static final boolean PCI_HSM_COMPLIANCE = false;
    private static IPayShield9000 hsm = null;
        
        public static void main(String[] args) {
        try {
            // Создаём подключение к HSM
            initHsm(PCI_HSM_COMPLIANCE);

            // Генерируем RSA-ключ. 
            // Данный ключ может использоваться для шифрования, расшифровки, 
            // подписания, проверки подписи и т.д.
            PayShield9000RsaKey rsaKey = hsm.GenerateRsaKey(
                    IPayShield9000.RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT, 2048,
                    IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3
            );
            System.out.println("SUCCESS!!");

            // Проверяем RSA-подпись сгенерированным RSA-ключом
            IPayShield9000.HashAlgorithm hashAlg = IPayShield9000.HashAlgorithm.SHA_256;
            byte[] data = new byte[1024];
            Arrays.fill(data, (byte) 0x27);
            // Signs with the private part of the new key; the matching PublicKey is used for
            // validation below.
            byte[] signature = hsm.RsaSignatureCalculate(data, rsaKey.PrivateExponent, hashAlg);
            System.out.println("Signature: " + Util.byteArrayToHexString(signature));
            System.out.println("Signature verification...");
            // Own try block, so a validation failure is reported as FAILED rather than falling to
            // the outer handler.
            try {
                hsm.RsaSignatureValidate(data, signature, rsaKey.PublicKey, hashAlg);
                System.out.println("OK");
            } catch (Exception e) {
                System.out.println("FAILED!!!");
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one RealHsmBase with a single port on 1500, 4 sockets, timeout 10000 and LMK id 0,
     * and calls PayShield9000CommandError.fill() before creating the connector.
     */
    private static void initHsm(boolean pciCompliance) throws Exception {
        RealHsmBase realHSM = new RealHsmBase(
                new RealHsmBase.RealHsmPort[]{new RealHsmBase.RealHsmPort(System.getProperty("hsm.address", "10.35.1.100"), 1500, 4, 10000)},
                pciCompliance,
                0
        );
        PayShield9000CommandError.fill();
        hsm = new PayShield9000Connector(realHSM, pciCompliance);
        // The compliance query and the echo are the first commands sent, so a connection problem
        // shows up here before key generation starts.
        IPayShield9000.PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
        System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));
        Util.printArray(hsm.echo("HSM will be used for SAM personalization".getBytes()));
    }
    
}
