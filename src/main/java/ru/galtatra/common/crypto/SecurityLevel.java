package ru.galtatra.common.crypto;

import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public enum SecurityLevel
{
    SECURITY_LEVEL_NONE,         // no security
    SECURITY_LEVEL_CMAC,         // sub-secure: data validation only
    SECURITY_LEVEL_ENCRYPTION_CMAC,  // mid-secure: data enciphering with validation
    SECURITY_LEVEL_RMAC,    // response MAC only
    SECURITY_LEVEL_CMAC_RMAC,   // sub-secure: data validation only with response MAC
    SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC; // mid-secure: data enciphering with validation with response MAC


    /**
     * Codes combine flags: 0x01 for command MAC, 0x02 more for encryption, 0x10 for response MAC,
     * so ENCRYPTION_CMAC_RMAC is 0x10 | 0x03 = 0x13. A null level throws NullPointerException from
     * the switch.
     */
    public static byte toByte(SecurityLevel secLevel)
            throws PayShield9000Exception
    {
        switch(secLevel)
        {
            case SECURITY_LEVEL_NONE:                       return 0x00;
            case SECURITY_LEVEL_CMAC:                       return 0x01;
            case SECURITY_LEVEL_ENCRYPTION_CMAC:            return 0x03;
            case SECURITY_LEVEL_RMAC:                       return 0x10;
            case SECURITY_LEVEL_CMAC_RMAC:                  return 0x11;
            case SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC:       return 0x13;

            default:                        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Unknown Security Level specified");
        }
    }
}
