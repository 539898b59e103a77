/*
 * Stand-in for GlobalPlatformPro's openkms.gp.AID (not served by any registry here):
 * an application identifier, holding its bytes.
 */
package openkms.gp;

import java.util.Arrays;

public class AID {
    private final byte[] bytes;

    public AID(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AID && Arrays.equals(bytes, ((AID) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
