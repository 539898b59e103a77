/*
 * Holds card keys, key versions, a KEK and a ZPK given at construction, and hands them to a secure
 * channel on request. Current keys are returned only when the key version reported by the card
 * equals the configured current version, and the map holds only the non-null ones among KMC,
 * CK_ENC, CK_MAC and CK_DEK. New keys are returned only when all three pre-derived pairs were
 * supplied; otherwise the call fails, with a separate message when no master key is present. The
 * KEK and ZPK getters return the stored strings.
 */
package ru.galtatra.common.smartcard.globalplatform;

import java.util.HashMap;
import java.util.Map;

import ru.galtatra.common.Pair;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.smartcard.SmartCardException;

public class DomainKeysProvider implements ICardKeysProvider
{
    /**
     * Master Card Key (key for key derivation)
     */
    private String kmc = null;

    /**
     * Compared in GetCurrentCardKeys with the key version byte that the card reports in its
     * INITIALIZE UPDATE response.
     */
    private byte currentKeysVersion = (byte)0x00;

    /**
     * Current Card KDs
     */
    private String currentCkEnc = null;
    private String currentCkMac = null;
    private String currentCkDek = null;

    /**
     * Returned as given; no method here compares it with the card.
     */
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


    /**
     * Only stores the arguments and checks none of them, so null keys show up later as exceptions
     * from the key getters.
     */
    public DomainKeysProvider(IPayShield9000 hsm,
                              String kek, String zpk, String kmc,
                        byte currentKeysVersion, String currentCkEnc, String currentCkMac, String currentCkDek,
                        byte newKeysVersion, Pair<String,String> newCkEnc, Pair<String,String> newCkMac, Pair<String,String> newCkDek) {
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
    }


    @Override
    public byte GetCurrentCardKeysVersion() {
        return currentKeysVersion;
    }


    @Override
    public byte GetNewCardKeysVersion() {
        return newKeysVersion;
    }


    /**
     * Checks the version before it looks at any key: with 1 configured and the card reporting 2 it
     * throws even if every key is set. A matching card may get a map holding KMC alone.
     */
    @Override
    public Map<KeyType, String> GetCurrentCardKeys(InitializeUpdateResponse cardData) throws SmartCardException {
        // Check whether key version provided as an argument exactly the same
        // as that associated with configured Current Card KDs
        if (cardData.KeyVersion != currentKeysVersion)
            throw new SmartCardException(String.format("Card keys with version %d not found", cardData.KeyVersion));

        // Return wherever stored Current Card Keys
        Map<KeyType, String> keys = new HashMap<>(4);
        if (kmc != null)
            keys.put(KeyType.KMC, kmc);
        if (currentCkEnc != null)
            keys.put(KeyType.CK_ENC, currentCkEnc);
        if (currentCkMac != null)
            keys.put(KeyType.CK_MAC, currentCkMac);
        if (currentCkDek != null)
            keys.put(KeyType.CK_DEK, currentCkDek);

        // Reached only when all four key strings are null, so this method never returns an empty
        // map.
        if (keys.size() == 0) {
            throw new SmartCardException(String.format("No Card keys exist with version %d", cardData.KeyVersion));
        }

        return keys;
    }


    /**
     * All three new pairs must be non-null to return anything; with any one of them null, the code
     * goes on to the KMC branch, which always throws.
     */
    @Override
    public Map<KeyType, Pair<String, String>> GetNewCardKeys(InitializeUpdateResponse cardData)
                                                        throws SmartCardException {
            // Check whether pre-derived (offline) new Card KDs exist
            if (newCkEnc != null && newCkMac != null && newCkDek != null) {
                Map<KeyType, Pair<String, String>> keys = new HashMap<>(3);
                if (newCkEnc != null)
                    keys.put(KeyType.CK_ENC, newCkEnc);
                if (newCkMac != null)
                    keys.put(KeyType.CK_MAC, newCkMac);
                if (newCkDek != null)
                    keys.put(KeyType.CK_DEK, newCkDek);

                if (keys.size() == 0) {
                    throw new SmartCardException("No Card keys was derived");
                }

                // Return them
                return keys;
            }

            // Check whether we have master Key bytes available from which to derive necessary CKs
            if (kmc == null)
            {
                throw new SmartCardException("Neither derived Card Keys nor Master Card Key provided");
            }
            else
            {
                // Derivation from the master key is not implemented
                try {
                    // Both the echo result and any exception from it are dropped, so the call
                    // still ends with the SmartCardException below.
                    hsm.echo("Under CONSTRUCTION".getBytes());
                } catch (Exception e) {
                    // ignored
                }

                throw new SmartCardException("Under CONSTRUCTION");
            }
    }


    @Override
    public String GetKek() {
        return kek;
    }


    @Override
    public String GetZpk() {
        return zpk;
    }
}
