/*
 * Gives a secure channel the key versions, the current and new card keys chosen for a parsed
 * INITIALIZE UPDATE response, and the KEK and ZPK strings.
 */
package ru.galtatra.common.smartcard.globalplatform;

import java.util.Map;

import ru.galtatra.common.Pair;
import ru.galtatra.common.smartcard.SmartCardException;

public interface ICardKeysProvider
{
    public enum KeyType
    {
        KMC,
        /// Ks-Enc
        CK_ENC,
        /// Ks-Mac
        CK_MAC,
        /// Ks-Dek
        CK_DEK
    }


    byte GetCurrentCardKeysVersion();


    byte GetNewCardKeysVersion();


    Map<KeyType, String> GetCurrentCardKeys(InitializeUpdateResponse cardData) throws SmartCardException;


    /**
     * Each new key is a pair of strings.
     */
    Map<KeyType, Pair<String, String>> GetNewCardKeys(InitializeUpdateResponse cardData) throws SmartCardException;


    String GetKek();


    String GetZpk();

}
