/*
 * Stand-in for PC/SC readers with GlobalPlatform smart cards: a javax.smartcardio provider whose
 * terminal factory lists two readers, each holding a card simulated by jcardsim. Each card runs
 * the card manager stand-in (CardManagerApplet) and the project's KeyInjectionApplet, over the
 * SCP02 card channel of CardSecureChannel with the issuer's keys. A connection with any protocol
 * ("*") gets T=0 in reader 0 and T=1 in reader 1.
 *
 * TerminalFactory.getDefault() uses it when it is registered and made the default type, e.g. with
 * -Djava.security.properties=stubs/simulated-readers.security
 * -Djavax.smartcardio.TerminalFactory.DefaultType=SimulatedReaders on the java command line.
 */
package standin;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import javacard.framework.AID;

import com.licel.jcardsim.base.SimulatorRuntime;
import com.licel.jcardsim.smartcardio.CardSimulator;
import com.licel.jcardsim.smartcardio.CardTerminalSimulator;

import ru.galtatra.common.Util;
import ru.galtatra.common.kis.applet.KeyInjectionApplet;

public final class SimulatedReaders extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "SimulatedReaders";
    public static final byte[] KEY_INJECTION_APPLET_AID = Des.HEX.parseHex("F643494E5041534B4559494E4A454354");

    /** The issuer's card keys: version 2, ENC, MAC and DEK. */
    static final byte KEY_VERSION = 2;
    static final String CK_ENC = "DE08B5412ACF89A737EF68A1E67AD03D";
    static final String CK_MAC = "AE570C28C27A012C94DC61448DFF6DB2";
    static final String CK_DEK = "7C0F6310B1F74560FCE0FBD6077E68BF";

    private static final String[] PROTOCOLS = {"T=0", "T=1"};

    private static CardTerminals simulated;
    private static Readers terminals;
    private static CardSimulator[] cards;

    public SimulatedReaders() {
        super(TYPE, "1.0", "Simulated smart card readers (jcardsim)");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return SimulatedReaders.terminals();
        }
    }

    static synchronized CardTerminals terminals() {
        if (terminals == null) {
            simulated = CardTerminalSimulator.terminals("Simulated Reader 0", "Simulated Reader 1");
            terminals = new Readers();
            insertNewCards();
        }
        return terminals;
    }

    /** jcardsim's terminal, answering a connection with "*" by the protocol this reader negotiates. */
    private static final class Reader extends CardTerminal {
        private final CardTerminal terminal;
        private final String protocol;

        Reader(CardTerminal terminal, String protocol) {
            this.terminal = terminal;
            this.protocol = protocol;
        }

        @Override
        public String getName() {
            return terminal.getName();
        }

        @Override
        public Card connect(String requested) throws CardException {
            return terminal.connect("*".equals(requested) ? protocol : requested);
        }

        @Override
        public boolean isCardPresent() throws CardException {
            return terminal.isCardPresent();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return terminal.waitForCardPresent(timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return terminal.waitForCardAbsent(timeout);
        }
    }

    private static final class Readers extends CardTerminals {
        private final List<Reader> readers = new ArrayList<>();

        Readers() {
            try {
                List<CardTerminal> list = simulated.list();
                for (int i = 0; i < list.size(); i++) {
                    readers.add(new Reader(list.get(i), PROTOCOLS[i]));
                }
            } catch (CardException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<CardTerminal> list(State state) throws CardException {
            List<CardTerminal> result = new ArrayList<>();
            for (CardTerminal t : simulated.list(state)) {
                for (Reader reader : readers) {
                    if (reader.getName().equals(t.getName())) {
                        result.add(reader);
                    }
                }
            }
            return result;
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            return simulated.waitForChange(timeout);
        }
    }

    /** Puts a new card, with the issuer's keys and applets in their first state, in each reader. */
    public static synchronized void insertNewCards() {
        terminals();
        if (cards == null) {
            cards = new CardSimulator[terminals.readers.size()];
        }
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                cards[i].assignToTerminal(null);
            }
            cards[i] = newCard();
            cards[i].assignToTerminal(terminals.readers.get(i).terminal);
        }
    }

    /**
     * jcardsim's runtime as a GlobalPlatform card: the card manager is selected after a reset, and
     * every command gets the APDU object of the larger buffer, so that a full short response (255
     * bytes) fits after the 5-byte header as in the 261-byte buffers of real cards, where jcardsim's
     * short APDU object stops at 258 bytes.
     */
    private static final class CardRuntime extends SimulatorRuntime {
        private static final byte[] SELECT_CARD_MANAGER = Util.concatArrays(
                new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) CardManagerApplet.AID.length}, CardManagerApplet.AID);

        @Override
        public javacard.framework.APDU getCurrentAPDU() {
            return extendedAPDU;
        }

        /** After a reset the security domain is the selected application, as on a GlobalPlatform card. */
        @Override
        public void reset() {
            super.reset();
            transmitCommand(SELECT_CARD_MANAGER);
        }
    }

    private static CardSimulator newCard() {
        SimulatorRuntime runtime = new CardRuntime();
        CardSimulator card = new CardSimulator(runtime);
        CardSecureChannel.install(runtime, new CardSecureChannel(KEY_VERSION,
                Des.HEX.parseHex(CK_ENC), Des.HEX.parseHex(CK_MAC), Des.HEX.parseHex(CK_DEK)));
        AID manager = new AID(CardManagerApplet.AID, (short) 0, (byte) CardManagerApplet.AID.length);
        card.installApplet(manager, CardManagerApplet.class);
        // install data as the card's INSTALL [for install] hands it on: the length of the AID, the AID
        byte[] aid = KEY_INJECTION_APPLET_AID;
        byte[] installData = Util.concatArrays(new byte[] {(byte) aid.length}, aid);
        card.installApplet(new AID(aid, (short) 0, (byte) aid.length), KeyInjectionApplet.class,
                installData, (short) 0, (byte) installData.length);
        return card;
    }
}
