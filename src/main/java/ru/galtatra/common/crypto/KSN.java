/*
 * Builds and parses key serial numbers made of three hex fields: a 6-digit BDK ID, a 5-digit
 * device ID and a 5-digit counter. The numeric constructors check field widths and store the
 * device number doubled. The string constructor reads the fields from the rightmost 16 characters
 * of a 16 to 20 character string. FullKSN and ConstPartOfKSN render the fields back through one
 * shared format.
 */
package ru.galtatra.common.crypto;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public final class KSN
{
    private int bdk;
    private int device;
    private int counter;

    private static int[] template = {
        0x06, // 24 bit (6 HEX digits) BDK ID
        0x05, // 20 bit (5 HEX digits) Device ID
        0x05  // 20 bit (5 HEX digits) Counter
    };

    private static int maxLength = 20; // 20 HEX

    private static int minLength()
    {
        int n = 0;
        for (int i = 0; i < template.length; i++)
            n += template[i];
        return n;
    }

    private static char paddingChar = 'F';

    /**
     * Expands to %06X%05X%05X, so each field prints zero-padded to its template width, 16 hex
     * digits in all.
     */
    private static String ksnFormatString = String.format("%%0%dX%%0%dX%%0%dX", template[0], template[1], template[2]);

    public KSN(int bdk, int device, int counter) throws PayShield9000Exception
    {
        // Width is judged on the hex form: 0x1000000 prints as 7 digits and is rejected. The
        // device number is not checked here, because Device() trims it instead.
        if (String.format("%X", bdk).length() > template[0])
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "BDK ID is too long");
        if (String.format("%X", counter).length() > template[2])
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "Invalid Counter length");

        this.bdk = bdk;
        this.device = device * 2; // for even values of Device starting with Dev ID = 0
        this.counter = counter;
    }

    public KSN(int bdk, int device) throws PayShield9000Exception
    {
        this(bdk, device, 0);
    }

    public KSN(String ksn) throws PayShield9000Exception
    {
        if (ksn.length() < minLength() || ksn.length() > maxLength)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "Invalid KSN length");

        counter = Util.hexStringToInt(ksn.substring(ksn.length() - template[2], ksn.length()));
        device  = Util.hexStringToInt(ksn.substring(ksn.length() - template[2] - template[1], ksn.length() - template[2]));
        bdk     = Util.hexStringToInt(ksn.substring(ksn.length() - template[2] - template[1] - template[0], ksn.length() - template[2] - template[1]));
    }

    public String FullKSN()
    {
        // Makes 20 - 16 = 4 padding F characters. For example, BDK 0x123456, device 3 (stored as
        // 6) and counter 1 give FFFF1234560000600001.
        String fullKSN = new String(new char[maxLength - minLength()]).replace('\0', paddingChar);

        fullKSN += String.format(ksnFormatString, BDK(), Device(), Counter());

        return fullKSN;
    }

    public String ConstPartOfKSN()
    {
        return String.format(ksnFormatString, BDK(), Device(), Counter()).substring(0, template[0] + template[1]);
    }

    public int BDK()     { return bdk; }

    public int Device()
    {
        String id = String.format("%X", device);
        // Keeps only the low 5 hex digits, so a stored 0x100000 (device 0x80000 doubled) reads
        // back as 0.
        if (id.length() > template[1])
            id = id.substring(id.length() - template[1], id.length());

        return Util.hexStringToInt(id);
    }

    public int Counter() { return counter; }
}
