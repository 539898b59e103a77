/*
 * Drives a smart card through a GlobalPlatform setup using an HSM for the secure-channel
 * cryptography. Both main and getStatusTest call initHsm first, because the static hsm it sets is
 * handed to the key provider and secure channel. Each then powers on a reader, builds a key
 * provider, a secure channel and a GlobalPlatformApi, and calls Select, Init and Authenticate in
 * that order. Only main goes on to load a CAP file and install an applet. The finally block in
 * main powers the card off.
 */
package ru.galtatra.common.smartcard.globalplatform.test;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import openkms.gp.AID;

import org.testng.annotations.Test;

import ru.galtatra.common.Pair;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000CommandError;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Connector;
import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;
import ru.galtatra.common.smartcard.globalplatform.DomainKeysProvider;
import ru.galtatra.common.smartcard.globalplatform.GlobalPlatformApi;
import ru.galtatra.common.smartcard.globalplatform.GpCardInfo;
import ru.galtatra.common.smartcard.globalplatform.GpCardKeysInfo;
import ru.galtatra.common.smartcard.globalplatform.ICardKeysProvider;
import ru.galtatra.common.smartcard.globalplatform.ISecureChannel;
import ru.galtatra.common.smartcard.globalplatform.SecureChannelWithPayShield9000;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;
import ru.galtatra.common.smartcard.reader.SmartCardReaderLogged;

public class GP_Test {
    private static final String ZPK = "A8B8724A2B403CC6BD8AD470E6B49F9E";
    private static final String KEK_AS_KEK = "9A99312E2BA62B6ADC5B1B90A4D9A9AD";
    private static final String KMC = "6E4DD3CD7222A5A23626991F09A50E38";
    /**
     * The current key version selects the card's existing keys CK_ENC_P, CK_MAC_P and CK_DEC_P;
     * the new version goes with the replacement keys built in each run.
     */
    private static final byte currentKeysVersion = 2;
    private static final byte newKeysVersion = 1;
    private static final String CK_ENC_P = "DE08B5412ACF89A737EF68A1E67AD03D";
    private static final String CK_MAC_P = "AE570C28C27A012C94DC61448DFF6DB2";
    private static final String CK_DEC_P = "7C0F6310B1F74560FCE0FBD6077E68BF";

    private static final boolean PCI_HSM_COMPLIANCE = false;
    private static final SecurityLevel SECURITY_LEVEL = SecurityLevel.SECURITY_LEVEL_NONE;

    /**
     * Static and shared: initHsm replaces it on each call, and the static reader is likewise
     * overwritten by whichever entry point runs.
     */
    private static IPayShield9000 hsm = null;
    private static SmartCardReader reader = null;

    private static final int readerNumber = 1;

    /**
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            initHsm(PCI_HSM_COMPLIANCE);

            // подключение к считывателю
            reader = new SmartCardReaderLogged(SmartCardReader.GetReadersList()[readerNumber]);

            // перезагрузка карты с получением атрибутов
            byte[] atr = reader.PowerOn();
            log("ATR: ", atr);

            // The same key/check pair is passed for all three new keys below.
            final Pair<String, String> new_ck_key_under_kek = new Pair<>("8F4FDC1E016DF1589AB5126636CAE20F", "FB0975");

            // --- Первоочередная загрузка и установка апплета
            final ICardKeysProvider keysProv = new DomainKeysProvider(
                    hsm, KEK_AS_KEK, ZPK, KMC,
                    currentKeysVersion, CK_ENC_P, CK_MAC_P, CK_DEC_P,
                    newKeysVersion, new_ck_key_under_kek, new_ck_key_under_kek, new_ck_key_under_kek);
            final ISecureChannel secureChannel = new SecureChannelWithPayShield9000(hsm, keysProv);
            final GlobalPlatformApi gp = new GlobalPlatformApi(reader, secureChannel);

            // --- Выбираем SD
            final byte[] fci = gp.Select();
            log("FCI: ", fci);
            gp.Init();

            // Authenticates after Select and Init and before any install command, the same order
            // getStatusTest follows.
            gp.Authenticate(SECURITY_LEVEL);

            // --- Загружаем данные и устанавливаем апплет
            final File f = new File("./Data/ru.galtatra.KeyInjectionApplet.2048.QC.cap");
            final Pair<AID, List<AID>> aids;
            // Try-with-resources closes the CAP stream once InstallPacket has read it, even if it
            // throws.
            try (final FileInputStream fis = new FileInputStream(f)) {
                aids = gp.InstallPacket(fis);
            }
            // The left AID and the first AID of the right list go to InstallApplet; an empty list
            // throws here. The two parameter bytes are passed as given.
            gp.InstallApplet(aids.getL().getBytes(), aids.getR().get(0).getBytes(), new byte[]{(byte) 0xC9, (byte) 0x00}, new byte[0]);

            // Authenticates again at the same level once the install has returned.
            gp.Authenticate(SECURITY_LEVEL);
        } catch (Exception e) {
            // Every failure is printed and swallowed, so main still ends normally and the finally
            // block runs.
            e.printStackTrace();
        } finally {
            // reader is null only if the reader was never created in this JVM.
            if (reader != null)
                try {
                    reader.PowerOff();
                } catch (SmartCardReaderException e) {
                    e.printStackTrace();
                }
        }
    }


    private static void initHsm(final boolean pciCompliance) throws Exception {
        // One HSM port is used; its host comes from the hsm.address system property or falls back
        // to a built-in default.
        final RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[]{new RealHsmBase.RealHsmPort(System.getProperty("hsm.address", "10.35.1.100"), 1500, 4, 10000)}, pciCompliance, 0);
        PayShield9000CommandError.fill();
        hsm = new PayShield9000Connector(realHSM, pciCompliance);
        // Queries the HSM's compliance status and prints it together with its numeric form.
        final IPayShield9000.PciHsmComplianceStatus pci_status = hsm.RetrievePciHsmComplianceStatus();
        System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pci_status, pci_status.toInt()));

        // Sends fixed bytes through the HSM echo command and prints the reply bytes.
        Util.printArray(hsm.echo("HSM will be used for SAM personalization".getBytes()));
    }



    /**
     * Appends the bytes as a hex string to the label and prints the result.
     */
    private static void log(final String s, final byte []b)
    {
        log(s + Util.byteArrayToHexString(b));
    }

    private static void log(final String s)
    {
        System.out.println(s);
    }

    /**
     * Runs the same setup as main on the first listed reader but installs nothing; it ends after
     * authentication.
     */
    @Test
    public void getStatusTest() throws Exception {
        initHsm(PCI_HSM_COMPLIANCE);
        // подключение к считывателю
        reader = new SmartCardReaderLogged(SmartCardReader.GetReadersList()[0]);

        // перезагрузка карты с получением атрибутов
        byte[] atr = reader.PowerOn();
        log("ATR: ", atr);

        final Pair<String, String> new_ck_key_under_kek = new Pair<>("00112233445566778899AABBCCDDEEFF", "FB09759972301AF4");

        // --- Провайдер ключей домена безопасности
        final ICardKeysProvider keysProv = new DomainKeysProvider(
                hsm, KEK_AS_KEK, ZPK, KMC,
                currentKeysVersion, CK_ENC_P, CK_MAC_P, CK_DEC_P,
                newKeysVersion, new_ck_key_under_kek, new_ck_key_under_kek, new_ck_key_under_kek);
        final ISecureChannel secureChannel = new SecureChannelWithPayShield9000(hsm, keysProv);
        final GlobalPlatformApi gp = new GlobalPlatformApi(reader, secureChannel);

        // --- Выбираем SD
        final byte[] fci = gp.Select();
        log("FCI: ", fci);

        // The left element of Init's result carries the CPLC bytes printed next.
        final Pair<GpCardInfo, GpCardKeysInfo> cardInfo = gp.Init();

        System.out.println("Personalizing card with CPLC " + Util.byteArrayToHexString(cardInfo.getL().cplc) + " ...");

        gp.Authenticate(SECURITY_LEVEL);
    }
}
