package ru.galtatra.common.kis.applet;

import javacard.framework.JCSystem;

/**
 * Persistent bytes of the applet; each write is one atomic transaction.
 */
public class ProtectedEEPROM {
    private static final short SIZE = 1;

    private byte[] data = new byte[SIZE];

    public byte GetByte(short offset) {
        return data[offset];
    }

    public void SetByte(short offset, byte value) {
        JCSystem.beginTransaction();
        data[offset] = value;
        JCSystem.commitTransaction();
    }
}
