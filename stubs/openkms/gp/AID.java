/*
 * Stand-in for GlobalPlatformPro's openkms.gp.AID (not served by any registry here):
 * an application identifier, holding its bytes.
 */
package openkms.gp;

public class AID {
    private final byte[] bytes;

    public AID(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
