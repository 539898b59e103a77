/*
 * Describes one personalisation data group: an ID and a type, which DataType.toString maps to a
 * one-digit code. The public key, IV and data fields are left null by the constructor for the
 * caller to fill.
 */
package ru.galtatra.common.crypto;

import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public class PersoDataGroup
{
    public enum DataType
    {
        DG_CLEAR_DATA,
        DG_KEYS_ECB,
        DG_KEYS_CBC,
        DG_PIN,
        DG_ENCRYPTED_DATA;

        public static String toString(DataType type)
                throws PayShield9000Exception
        {
            // All five constants have a case; passing null makes the switch itself throw
            // NullPointerException before any case runs.
            switch(type)
            {
                case DG_CLEAR_DATA:             return "0";
                case DG_KEYS_ECB:               return "1";
                case DG_KEYS_CBC:               return "2";
                case DG_PIN:                    return "3";
                case DG_ENCRYPTED_DATA:         return "4";
                default:                        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Unknown DG Type specified");
            }
        }
    }

    public short      ID;
    public DataType   Type;
    public String     DecryptionKey;
    public byte[]     IV;
    public String     EncryptionKey;
    public byte[]     Data;

    public PersoDataGroup(short id, DataType type)
    {
        this.ID = id;
        this.Type = type;
    }
}
