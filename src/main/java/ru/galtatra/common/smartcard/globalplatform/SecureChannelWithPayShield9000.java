/*
 * Handles SCP02 secure channels by handing all key work to an HSM reached through IPayShield9000.
 * During EXTERNAL AUTHENTICATE it picks an HSM method from two things: the SCP option, and whether
 * card keys are given directly or must be derived from a master key. It then stores the session
 * keys the HSM returns. Later commands are wrapped by the HSM with the session MAC and encryption
 * keys and the base class's chained currentIV. PUT KEY data is built as a list of clear and key
 * data groups, so that key values reach the HSM as groups to be re-encrypted under the session
 * DEK.
 */
package ru.galtatra.common.smartcard.globalplatform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galtatra.common.Pair;
import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.PersoDataGroup.DataType;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.SecureChannelMethod;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.SmartCardSecureChannelParams;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key;
import ru.galtatra.common.smartcard.SmartCardException;
import ru.galtatra.common.smartcard.globalplatform.ICardKeysProvider.KeyType;

public class SecureChannelWithPayShield9000 extends SecureChannelBase {

    /**
     * The hsm handles session setup, APDU wrapping and random generation; keysProv supplies card
     * and transport keys.
     */
    public SecureChannelWithPayShield9000(IPayShield9000 hsm, ICardKeysProvider keysProv) {
        super(keysProv);
        this.hsm = hsm;
    }

    /**
     * Prepare EXTERNAL AUTHENTICATE command APDU which also establishes secure channel.
     */
    @Override
    protected byte[] PrepareExternalAuthenticateCommandImpl() throws SmartCardException, PayShield9000Exception, IOException {
        SecureChannelMethod secChMethod = null;

        // Check SCP version
        if (cardAuthData.SCP != 2) {
            throw new SmartCardException("GP SCP02 only is supported!");
        }

        // Check if card keys are set directly
        if (cardKeys.containsKey(KeyType.CK_ENC) && cardKeys.containsKey(KeyType.CK_MAC) && cardKeys.containsKey(KeyType.CK_DEK)) {

            // The option is compared as a signed byte through the casts and picks the i=15 or i=55
            // method; any other value throws.
            switch (scpOption) { //'15' or '55' only
                case (byte) 0x15:
                    secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided; //card key(s) provided
                    break;
                case (byte) 0x55:
                    secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Provided; //card key(s) provided
                    break;
                default:
                    throw new SmartCardException("GP SCP02 i='15' and i='55' only are supported!");
            }
            // Check if card keys are not set directly but derivation key (KMC) is
        } else if (cardKeys.containsKey(KeyType.KMC) && cardAuthData.KDD != null) {

            switch (scpOption) { //'15' or '55' only
                case (byte) 0x15:
                    secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived; //card key(s) derived
                    break;
                case (byte) 0x55:
                    secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Derived; //card key(s) derived
                    break;
                default:
                    throw new SmartCardException("GP SCP02 i='15' and i='55' only are supported!");
            }
        } else {
            throw new SmartCardException("Neighter card keys nor derivation key are provided!");
        }

        // Establish the secure channel on the HSM
        SmartCardSecureChannelParams secureChannelParams = hsm.establishSmartCardSecureChannel(
                secChMethod,
                cardKeys.get(KeyType.KMC),                  //Master Key under LMK
                cardAuthData.KDD,                           //KDD to derive card keys
                cardKeys.get(KeyType.CK_ENC),               //ENC Key under LMK
                cardKeys.get(KeyType.CK_MAC),               //MAC Key under LMK
                cardKeys.get(KeyType.CK_DEK),               //DEC Key under LMK
                PayShield9000Key.ExportFormat.THALES_VARIANT,
                hostChallenge,
                cardAuthData.SequenceCounter,
                cardAuthData.CardChallenge,
                cardAuthData.CardCryptogramm,
                new byte[0],
                securityLevel);
        // Each session key is taken only if the HSM returned it. A missing one leaves the field
        // holding its previous value.
        if (secureChannelParams.SkENC != null) {
            skEnc = secureChannelParams.SkENC.KeyUnderLMK;
        }
        if (secureChannelParams.SkMAC != null) {
            skMac = secureChannelParams.SkMAC.KeyUnderLMK;
        }
        if (secureChannelParams.SkDEC != null) {
            skDek = secureChannelParams.SkDEC.KeyUnderLMK;
        }
        if (secureChannelParams.SkRMAC != null) {
            skRMac = secureChannelParams.SkRMAC.KeyUnderLMK;
        }

        // The base class copies the last 8 bytes of this APDU into currentIV.
        return secureChannelParams.ExternalAuthenticateCommand;

    }

    /**
     * Prepare command using specified data.
     */
    @Override
    public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException {

        if (!isSecureChannelEstablished) {
            // Before authentication a command goes out plain: header, one-byte Lc, then data. Here
            // data must be non-null and at most 255 bytes.
            RubberByteArray command = new RubberByteArray(apduHeader);
            command.Add((byte) data.length);
            command.Add(data);
            List<byte[]> commandSet = new ArrayList<>(1);
            commandSet.add(command.get());

            return commandSet;
        } else {
            // After authentication, the data becomes one clear data group with tag 0, or no group
            // at all when it is null or empty, and the HSM wraps it.
            PersoDataGroup[] dgs = null;
            if (data != null && data.length > 0) {
                PersoDataGroup dg = new PersoDataGroup((short) 0, DataType.DG_CLEAR_DATA);
                dg.Data = data;

                dgs = new PersoDataGroup[]{dg};
            } else {
                dgs = new PersoDataGroup[0];
            }
            return PrepareCommandSet(apduHeader, dgs);
        }
    }

    @Override
    public List<byte[]> PrepareCommandSet(byte[] apduHeader, PersoDataGroup[] dgs) throws PayShield9000Exception, IOException {

        // The HSM applies securityLevel using skMac, currentIV as the ICV, and skEnc. currentIV is
        // not updated here; callers do that through ChainCMac or the copies in the base methods.
        return hsm.prepareSmartCardApdu(securityLevel, skMac, currentIV, skEnc, apduHeader, dgs);
    }

    /**
     * Return list of APDUs to put keys into the card.
     *
     * @throws Exception
     */
    @Override
    public List<byte[]> PreparePutKeyCommand() throws SmartCardException, PayShield9000Exception, IOException {

        // The provider maps each key type to a pair of hex strings: the key on the left and
        // check-value bytes on the right.
        Map<KeyType, Pair<String, String>> newCardKeys = keysProv.GetNewCardKeys(cardAuthData);

        List<PersoDataGroup> dgs = new ArrayList<>(10);
        List<PersoDataGroup> keyDGs = null;

        // The data starts with the new key version byte in clear. A block follows for each present
        // key, in the order ENC, MAC, DEK; absent types are skipped.
        PersoDataGroup versionDG = new PersoDataGroup((short) 0, DataType.DG_CLEAR_DATA);
        versionDG.Data = new byte[]{keysProv.GetNewCardKeysVersion()};
        dgs.add(versionDG);

        keyDGs = MakeDGsForKey(newCardKeys, KeyType.CK_ENC);
        if (keyDGs != null) {
            dgs.addAll(keyDGs);
        }

        keyDGs = MakeDGsForKey(newCardKeys, KeyType.CK_MAC);
        if (keyDGs != null) {
            dgs.addAll(keyDGs);
        }

        keyDGs = MakeDGsForKey(newCardKeys, KeyType.CK_DEK);
        if (keyDGs != null) {
            dgs.addAll(keyDGs);
        }

        // P1 carries the current key version being replaced and P2 is 0x81. The HSM may return
        // several APDUs, and ChainCMac takes the C-MAC of the last.
        byte cardKeysVersion = keysProv.GetCurrentCardKeysVersion();

        List<byte[]> apdu = hsm.prepareSmartCardApdu(
                securityLevel,
                skMac,
                currentIV,
                skEnc,
                new byte[]{Common.CLA_PLAIN, Common.INS_PUT_KEY, cardKeysVersion, (byte) 0x81},
                dgs.toArray(new PersoDataGroup[dgs.size()])
        );
        ChainCMac(apdu);

        return apdu;
    }

    /**
     * Generate host challenge to be used in INITIALIZE UPDATE command APDU.
     *
     * @param len Length of new host challenge in bytes
     * @throws PayShield9000Exception
     * @throws IOException
     * @throws Exception
     */
    @Override
    protected byte[] GenerateHostChallenge(int len) throws PayShield9000Exception, IOException, Exception {

        try {
            // Any HSM failure falls back to the base SecureRandom challenge, so the caller still
            // receives len bytes.
            return hsm.generateRandom(len);
        } catch (Exception e) {
            return super.GenerateHostChallenge(len);
        }
    }

    private List<PersoDataGroup> MakeDGsForKey(Map<KeyType, Pair<String, String>> newCardKeys, KeyType keyType) {

        // An absent key type is signalled by null, not an empty list, and callers check for it.
        if (!newCardKeys.containsKey(keyType)) {
            return null;
        }

        List<PersoDataGroup> dgs = new ArrayList<>(3);
        Pair<String, String> key = newCardKeys.get(keyType);
        PersoDataGroup dg = null;

        dg = new PersoDataGroup((short) 0, DataType.DG_CLEAR_DATA);
        // Writes the clear prefix 0x80 and then the key length in bytes, taken from the hex
        // string; for example, 32 hex characters give 0x10.
        dg.Data = new byte[]{(byte) 0x80, (byte) (key.getL().length() / 2)};
        dgs.add(dg);

        // The key bytes go as an ECB key group, marked for decryption under the KEK and encryption
        // under the session DEK.
        dg = new PersoDataGroup((short) 0, DataType.DG_KEYS_ECB);
        dg.Data = Util.hexStringToByteArray(key.getL());
        dg.DecryptionKey = keysProv.GetKek();
        dg.EncryptionKey = skDek;
        dgs.add(dg);

        dg = new PersoDataGroup((short) 0, DataType.DG_CLEAR_DATA);
        RubberByteArray kcvBuffer = new RubberByteArray();
        // The right value is written with a length prefix; an empty string gives a single 0x00
        // byte.
        kcvBuffer.Add((byte) (key.getR().length() / 2));
        if (key.getR().length() > 0) {
            kcvBuffer.Add(Util.hexStringToByteArray(key.getR()));
        }
        dg.Data = kcvBuffer.get();
        dgs.add(dg);

        return dgs;
    }

    /**
     * Set only by the constructor and used for every HSM call.
     */
    private IPayShield9000 hsm = null;
}
