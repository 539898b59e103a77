package ru.galtatra.common.smartcard.globalplatform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Pair;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.smartcard.reader.SmartCardReader;

/**
 * Reads the FCI and the card data, authenticates with clear messaging, then sends the PUT KEY
 * commands built by a PayShield 9000 secure channel.
 */
@Deprecated
public class DomainKeysChanger
{
    private static final Logger LOG = LoggerFactory.getLogger(DomainKeysChanger.class);

     /**
     * Master Card Key (key for key derivation)
     */
    private String kmc = null;

    private byte currentKeysVersion = (byte)0x00;

    /**
     * Current Card KDs
     */
    private String currentCkEnc = null;
    private String currentCkMac = null;
    private String currentCkDek = null;

    private byte newKeysVersion = (byte)0x00;

    /**
     * Card KDs to be applied (under CONSTRUCTION)
     */
    private Pair<String, String> newCkEnc = null;
    private Pair<String, String> newCkMac = null;
    private Pair<String, String> newCkDek = null;

    /**
     * ZMK Key-Encrypting Key
     */
    private String kek = null;

    /**
     * Domain's ZPK
     */
    private String zpk = null;

    /**
     * Gateway to Payshield 9000
     */
    private IPayShield9000 hsm = null;

    private SmartCardReader reader = null;

    /**
     * Built by the constructor from the values it is given, in this order: keysProv, then
     * secureChannel and gp, which use it.
     */
    ICardKeysProvider keysProv;
    ISecureChannel secureChannel;
    GlobalPlatformApi gp;

    public DomainKeysChanger(SmartCardReader reader, IPayShield9000 hsm, String kek, String zpk, String kmc,
            byte currentKeysVersion, String currentCkEnc, String currentCkMac, String currentCkDek,
            byte newKeysVersion, Pair<String, String> newCkEnc, Pair<String, String> newCkMac, Pair<String, String> newCkDek) {
        this.reader = reader;
        this.hsm = hsm;
        this.kek = kek;
        this.zpk = zpk;
        this.kmc = kmc;
        this.currentKeysVersion = currentKeysVersion;
        this.currentCkEnc = currentCkEnc;
        this.currentCkMac = currentCkMac;
        this.currentCkDek = currentCkDek;
        this.newKeysVersion = newKeysVersion;
        this.newCkEnc = newCkEnc;
        this.newCkMac = newCkMac;
        this.newCkDek = newCkDek;
        keysProv = new DomainKeysProvider(hsm, kek, zpk, kmc,
                currentKeysVersion, currentCkEnc, currentCkMac, currentCkDek,
                newKeysVersion, newCkEnc, newCkMac, newCkDek);
        secureChannel =
                new SecureChannelWithPayShield9000(hsm, keysProv);
        gp = new GlobalPlatformApi(reader, secureChannel);
    }


    /**
     * The order is SELECT, card data, then authentication, then PUT KEY. The keys are only sent
     * after EXTERNAL AUTHENTICATE passes its response check.
     */
    public void ChangeKeys() throws Exception {
        byte[] fci = gp.Select(new byte[0]);
        log("FCI: ", fci);
        // Authenticate needs the card data that Init reads
        gp.Init();

        // Authenticate with clear messaging
        gp.Authenticate(SecurityLevel.SECURITY_LEVEL_NONE);

        // Put new keys
        gp.ChangeKeys();
    }


    private void log(String prefix, byte[] message) {
        LOG.info(prefix + Util.byteArrayToHexString(message));
    }
}
