/*
 * Stand-in for the GlobalPlatform card API class org.globalplatform.GPSystem, which jcardsim
 * lacks: hands an applet the secure channel of the card it runs on.
 */
package org.globalplatform;

public class GPSystem {
    private static final SecureChannel NONE = new SecureChannel() {
        public short processSecurity(javacard.framework.APDU apdu) {
            javacard.framework.ISOException.throwIt(javacard.framework.ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            return 0;
        }

        public byte getSecurityLevel() {
            return 0;
        }

        public short unwrap(byte[] buffer, short offset, short length) {
            return length;
        }

        public short wrap(byte[] buffer, short offset, short length) {
            return length;
        }

        public void resetSecurity() {
        }
    };

    public static SecureChannel getSecureChannel() {
        return NONE;
    }
}
