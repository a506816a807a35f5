/*
 * STAND-IN, not the real device: a JCA provider that gives javax.smartcardio one OMNIKEY reader
 * whose tag is a text file. It answers the PC/SC pseudo-APDUs the program sends (FF CA UID,
 * FF B0 read block, FF D6 write block) from that file, one 8-hex-digit block per line, block 0x00
 * first; "#" lines are comments, and "# uid: <hex>" gives the tag's UID. The tag is on the reader
 * while the file named by the system property omnikey.tag exists.
 * Plugged in by JVM flags alone (see omnikey.security beside this folder and the README).
 */
package stub.omnikey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class OmnikeyStubProvider extends Provider {
    public static final String TYPE = "OmnikeyStub";

    public OmnikeyStubProvider() {
        super("OmnikeyStub", "1.0", "Stand-in OMNIKEY reader serving a tag image file");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                private final Reader reader = new Reader();

                @Override
                public List<CardTerminal> list(State state) {
                    boolean present = reader.isCardPresent();
                    boolean wanted = state == State.ALL
                            || (state == State.CARD_PRESENT || state == State.CARD_INSERTION) == present;
                    return wanted ? List.of(reader) : List.of();
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // This stub returns false at once without waiting. Under the javax.smartcardio
                    // contract, waitForChange blocks until a terminal changes or the timeout
                    // expires.
                    return false;
                }
            };
        }
    }

    static class Reader extends CardTerminal {
        @Override
        public String getName() {
            return "HID Global OMNIKEY 5022 Smart Card Reader (stand-in)";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!protocol.equals("T=1") && !protocol.equals("T=0") && !protocol.equals("*")) {
                throw new IllegalArgumentException("Unsupported protocol: " + protocol);
            }
            if (!isCardPresent()) {
                throw new CardNotPresentException("No tag on the reader");
            }
            return new Tag(protocol);
        }

        @Override
        public boolean isCardPresent() {
            return Files.exists(tagPath());
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            while (!isCardPresent()) {
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            // The timeout is ignored and the answer comes at once. The CardTerminal contract
            // instead waits until the card is removed or the timeout expires.
            return !isCardPresent();
        }
    }

    static Path tagPath() {
        return Paths.get(System.getProperty("omnikey.tag", "omnikey-tag.txt"));
    }

    static class Tag extends Card {
        private final String protocol;
        private final CardChannel channel = new Channel(this);

        Tag(String protocol) {
            this.protocol = protocol;
        }

        @Override
        public ATR getATR() {
            return new ATR(HexFormat.of().parseHex("3B8F8001804F0CA0000003060300030000000068"));
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        /**
         * Both exclusive-access methods do nothing here, so no other user of the terminal is
         * locked out, as beginExclusive would do in javax.smartcardio.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        /**
         * Disconnect leaves the card and its channel usable. After Card.disconnect,
         * javax.smartcardio throws IllegalStateException on any further use.
         */
        @Override
        public void disconnect(boolean reset) {
        }
    }

    static class Channel extends CardChannel {
        private final Card card;

        Channel(Card card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            try {
                return new ResponseAPDU(answer(command));
            } catch (IOException e) {
                throw new CardException("Tag not readable: " + e.getMessage(), e);
            }
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] apdu = new byte[command.remaining()];
            command.get(apdu);
            byte[] answer = transmit(new CommandAPDU(apdu)).getBytes();
            response.put(answer);
            return answer.length;
        }

        /**
         * Closing does nothing here, while javax.smartcardio throws IllegalStateException when
         * close is called on the basic channel.
         */
        @Override
        public void close() {
        }

        private byte[] answer(CommandAPDU command) throws IOException {
            List<String> lines = Files.readAllLines(tagPath());
            List<Integer> blockLines = new ArrayList<>();
            String uid = null;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("# uid:")) {
                    uid = line.substring(6).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    blockLines.add(i);
                }
            }

            int block = (command.getP1() << 8) | command.getP2();
            boolean inImage = block < blockLines.size();
            if (command.getCLA() != 0xFF) {
                return status(0x6D00);
            }
            if (command.getINS() == 0xCA && uid != null) {
                return withStatus(HexFormat.of().parseHex(uid));
            }
            if (command.getINS() == 0xB0) {
                return inImage ? withStatus(HexFormat.of().parseHex(lines.get(blockLines.get(block)).trim()))
                        : status(0x6A82);
            }
            if (command.getINS() == 0xD6 && command.getNc() == 4) {
                if (!inImage) {
                    return status(0x6A82);
                }
                lines.set(blockLines.get(block), HexFormat.of().withUpperCase().formatHex(command.getData()));
                Files.write(tagPath(), lines);
                return status(0x9000);
            }
            return status(0x6D00);
        }

        private static byte[] withStatus(byte[] data) {
            byte[] answer = new byte[data.length + 2];
            System.arraycopy(data, 0, answer, 0, data.length);
            answer[data.length] = (byte) 0x90;
            return answer;
        }

        private static byte[] status(int sw) {
            return new byte[] {(byte) (sw >> 8), (byte) sw};
        }
    }
}
