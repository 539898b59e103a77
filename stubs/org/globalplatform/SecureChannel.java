/*
 * Stand-in for the GlobalPlatform card API interface org.globalplatform.SecureChannel, which
 * jcardsim lacks: the card side of the secure channel that an applet gets from GPSystem.
 */
package org.globalplatform;

import javacard.framework.APDU;

public interface SecureChannel {
    short processSecurity(APDU apdu);

    byte getSecurityLevel();

    short unwrap(byte[] buffer, short offset, short length);

    short wrap(byte[] buffer, short offset, short length);

    void resetSecurity();
}
