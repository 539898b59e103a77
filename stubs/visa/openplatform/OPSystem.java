/*
 * Stand-in for the Visa Open Platform card API (visa.openplatform.OPSystem) that jcardsim lacks:
 * keeps the card content state an applet sets.
 */
package visa.openplatform;

public class OPSystem {
    private static byte cardContentState;

    public static boolean setCardContentState(byte state) {
        cardContentState = state;
        return true;
    }
}
