/*
 * Stand-in for the GlobalPlatform card API class org.globalplatform.GPSystem, which jcardsim
 * lacks: hands an applet the secure channel of the simulated card it runs on.
 */
package org.globalplatform;

import standin.CardSecureChannel;

public class GPSystem {
    public static SecureChannel getSecureChannel() {
        return CardSecureChannel.ofCurrentCard();
    }
}
