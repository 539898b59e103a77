/*
 * Holds a shared static lookup table from two-character error codes to readable messages, such as
 * "24" for a PIN shorter than 4 or longer than 12 digits. The map is created when the class loads
 * but stays empty until fill() runs, so a lookup made before that call finds nothing. Keys are
 * either two decimal digits or the letter A or B followed by a hex-like digit, and they are
 * grouped below by that first character.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private with no instance state, so only code in this package can reach the table.
 */
class General {
    /**
     * One map is shared by every user of the class and by subclasses. A code that fill() never
     * adds, such as "03" or "32", makes Map.get return null rather than a message.
     */
    protected static Map<String, String> map = new HashMap<>();

    /**
     * Populates the table with HashMap.put, which replaces the value held under an existing key.
     * Calling it a second time therefore rewrites the same entries instead of adding duplicates.
     */
    protected static void fill() {
        map.put("01", "Verification failure or warning of imported key parity error");
        map.put("02", "Key inappropriate length for algorithm");
        map.put("04", "Invalid key type code");
        map.put("05", "Invalid key length flag");
        // Insertion order has no effect: "11" is put before "10" here, and a HashMap neither keeps
        // nor relies on that order.
        map.put("11", "Destination key parity error or key all zeros");
        map.put("10", "Source key parity error");
        map.put("12", "Contents of user storage not available. Reset, power-down or overwrite");
        map.put("13", "Invalid LMK Identifier");
        map.put("14", "PIN encrypted under LMK pair 02-03 is invalid");
        map.put("15", "Invalid input data (invalid format, invalid characters, or not enough data provided)");
        map.put("16", "Console or printer not ready or not connected");
        map.put("17", "HSM not authorized, or operation prohibited by security settings");
        map.put("18", "Document format definition not loaded");
        map.put("19", "Specified Diebold Table is invalid");
        map.put("20", "PIN block does not contain valid values");
        map.put("21", "Invalid index value, or index/block count would cause an overflow condition");
        map.put("22", "Invalid account number");
        map.put("23", "Invalid PIN block format code. (Use includes where the security setting to implement PCI HSM limitations on PIN Block format usage is applied, and a Host command attempts to convert a PIN Block to a disallowed format.)");
        map.put("24", "PIN is fewer than 4 or more than 12 digits in length");
        map.put("25", "Decimalization Table error");
        map.put("26", "Invalid key scheme");
        map.put("27", "Incompatible key length");
        map.put("28", "Invalid key type");
        map.put("29", "Key function not permitted");
        map.put("30", "Invalid reference number");
        map.put("31", "Insufficient solicitation entries for batch");
        map.put("33", "LMK key change storage is corrupted");
        map.put("39", "Fraud detection");
        map.put("40", "Invalid checksum");
        map.put("41", "Internal hardware/software error: bad RAM, invalid error codes, etc.");
        map.put("42", "DES failure");
        map.put("43", "RSA Key Generation Failure");
        // After "43" the next key is "47", so codes 44 to 46 have no message.
        map.put("47", "Algorithm not licensed");
        map.put("49", "Private key error, report to supervisor");
        map.put("51", "Invalid message header");
        map.put("65", "Transaction Key Scheme set to None");
        map.put("67", "Command not licensed");
        map.put("68", "Command has been disabled");
        map.put("69", "PIN block format has been disabled");
        map.put("74", "Invalid digest info syntax (no hash mode only)");
        map.put("75", "Single length key masquerading as double or triple length key");
        map.put("76", "Public key length error");
        map.put("77", "Clear data block error");
        map.put("78", "Private key length error");
        map.put("79", "Hash algorithm object identifier error");
        map.put("80", "Data length error. The amount of MAC data (or other data) is greater than or less than the expected amount.");
        map.put("81", "Invalid certificate header");
        map.put("82", "Invalid check value length");
        map.put("83", "Key block format error");
        map.put("84", "Key block check value error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("90", "Data parity error in the request message received by the HSM");
        map.put("91", "Longitudinal Redundancy Check (LRC) character does not match the value computed over the input data (when the HSM has received a transparent async packet)");
        map.put("92", "The Count value (for the Command/Data field) is not between limits, or is not correct (when the HSM has received a transparent async packet)");

        // The letter-prefixed codes start here. "A5" reuses the text of "27", and "B3" reuses the
        // text of "AB"; a map allows this because only keys must be unique, so a message alone
        // cannot tell which code produced it.
        map.put("A1", "Incompatible LMK schemes");
        map.put("A2", "Incompatible LMK identifiers");
        map.put("A3", "Incompatible keyblock LMK identifiers");
        map.put("A4", "Key block authentication failure");
        map.put("A5", "Incompatible key length");
        map.put("A6", "Invalid key usage");
        map.put("A7", "Invalid algorithm");
        map.put("A8", "Invalid mode of use");
        map.put("A9", "Invalid key version number");
        map.put("AA", "Invalid export field");
        map.put("AB", "Invalid number of optional blocks");
        map.put("AC", "Optional header block error");
        map.put("AD", "Key status optional block error");
        map.put("AE", "Invalid start date/time");
        map.put("AF", "Invalid end date/time");

        // The B group runs from B0 to B9 and then BA to BE. The A group follows the same digit
        // order but has no A0 and ends at AF.
        map.put("B0", "Invalid encryption mode");
        map.put("B1", "Invalid authentication mode");
        map.put("B2", "Miscellaneous keyblock error");
        map.put("B3", "Invalid number of optional blocks");
        map.put("B4", "Optional block data error");
        map.put("B5", "Incompatible components");
        map.put("B6", "Incompatible key status optional blocks");
        map.put("B7", "Invalid change field");
        map.put("B8", "Invalid old value");
        map.put("B9", "Invalid new value");
        map.put("BA", "No key status block in the keyblock");
        map.put("BB", "Invalid wrapping key");
        map.put("BC", "Repeated optional block");
        map.put("BD", "Incompatible key types");
        map.put("BE", "Invalid keyblock header ID");
    }
}
