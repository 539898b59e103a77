/*
 * Keeps up to ten distinct PINs and records which ones have been verified since the last
 * selection; those flags are CLEAR_ON_DESELECT. The group counts as initialized from two stored
 * PINs, and verification is complete once every stored PIN is flagged. Wrong attempts are counted
 * in a persistent field; VerifyPin only reports PIN_BLOCKED and leaves the reaction to its caller.
 */
package ru.galtatra.common.kis.applet;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

final public class PinGroup {
    // statuses
    final static byte PIN_UNKNOWN = (byte)-1, PIN_SUCCESS = (byte)0, PIN_FAILURE = (byte)1, PIN_DUPLICATE = (byte)2, PIN_BLOCKED = (byte) 0x0F;
    // pins constraints
    final static byte MIN_PIN_COUNTER = 2, MAX_PIN_COUNTER = 10;
    // состояние
    private byte savedPins = 0;
    private Pin[] pins;
    private boolean[] verifiedPins;
    final static byte MAX_WRONG_PIN_ATTEMPS = 3;
    private byte wrongPinAttemptsCounter = 0;

    PinGroup() {
        pins = new Pin[MAX_PIN_COUNTER];
        verifiedPins = JCSystem.makeTransientBooleanArray(MAX_PIN_COUNTER, JCSystem.CLEAR_ON_DESELECT);
    }
    boolean IsInitialized() {
        return savedPins >= MIN_PIN_COUNTER;
    }
    boolean IsVerificationCompleted() {
        // Returns true when no PIN is stored.
        for (byte i = 0; i < savedPins; i++) {
            if (!verifiedPins[i]) return false;
        }
        return true;
    }
    /**
     * Refuses a PIN equal to one already stored, and counts the new PIN as verified for the
     * current selection.
     */
    void AddPin(byte[] newPin, short offset, short length) {
        if (savedPins >= MAX_PIN_COUNTER)
            ISOException.throwIt(ISO7816.SW_FILE_FULL);

        for (byte i = 0; i < savedPins; i++) {
            if (pins[i].Verify(newPin, offset, length))
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        JCSystem.beginTransaction();
        pins[savedPins] = new Pin(newPin, offset, length);
        verifiedPins[savedPins] = true;
        savedPins++;
        JCSystem.commitTransaction();
    }
    /**
     * Верификация PIN'а, возвращает один из статусов PIN_*
     */
    byte VerifyPin(byte[] pinToVerify, short offset, short length) {
        if (!IsInitialized())
            ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

        for (byte i = 0; i < savedPins; i++) {
            if (pins[i].Verify(pinToVerify, offset, length)) {
                // A PIN already verified in this selection returns PIN_DUPLICATE and leaves the
                // failure counter unchanged.
                if (verifiedPins[i])
                    return PIN_DUPLICATE;
                wrongPinAttemptsCounter = 0;
                verifiedPins[i] = true;
                return PIN_SUCCESS;
            }
        }
        // Counts only a mismatch against every stored PIN. From the third in a row onward it
        // returns PIN_BLOCKED, so three misses give FAILURE, FAILURE, BLOCKED.
        wrongPinAttemptsCounter++;
        if (wrongPinAttemptsCounter >= MAX_WRONG_PIN_ATTEMPS)
            return PIN_BLOCKED;
        return PIN_FAILURE;
    }

    // PIN - приватный класс
    final private class Pin {
        private byte[] pin;

        Pin(byte[] pin, short offset, short length) {
            this.pin = new byte[length];
            Util.arrayCopy(pin, offset, this.pin, (short)0, length);
        }
        boolean Verify(byte[] pinToVerify, short offset, short length) {
            // The length test comes first, so arrayCompare never reads past the stored PIN.
            return pin.length == length && Util.arrayCompare(pinToVerify, offset, pin, (short)0, length) == 0;
        }
    }
}
