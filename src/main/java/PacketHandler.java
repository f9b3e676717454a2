/**
 * Decodes incoming events from a ByteStream and writes outgoing requests into one. While
 * canvasState is 14, handleEvent hands every event to ChatPanel. Otherwise it reads only event
 * 272, as a kind byte, a UTF string and a code byte, and answers by posting chat text, ending a
 * wait, hiding a dialog or sending packet 657673. handleEvent returns true on every path.
 * encodeRequest writes the type as an int header, then an unsigned short payload length, then the
 * payload.
 */
public class PacketHandler {
    public static boolean handleEvent(int event, ByteStream stream) {
        if (GameScreen.canvasState == 14) {
            ChatPanel.getInstance().handleInfoPacket(event, stream);
        } else {
            switch (event) {
                case 272: {
                    // All three fields are read before any branch, so the stream moves past the
                    // whole record whatever kind and code hold.
                    byte kind = stream.readByte();
                    String text = stream.readUTF();
                    byte code = stream.readByte();

                    // A nonzero kind shows the text as a chat line and ends waiting, and code is
                    // ignored.
                    if (kind != 0) {
                        GameScreen.getInstance().addChatLine(text);
                        GameScreen.getInstance().endWaiting();
                        return true;
                    }

                    // Codes 2 and 12 end waiting and 9 hides the dialog. Code 6 sends 657673 only
                    // while canvasState is 9. Every other code, 8, 10 and 13 included, sends
                    // 657673.
                    switch (code) {
                        case 2:
                            GameScreen.getInstance().endWaiting();
                            break;
                        case 8:
                            ServerConnection.getInstance().sendPacket(657673);
                            break;
                        case 9:
                            GameScreen.getInstance().hideDialog();
                            break;
                        case 13:
                            ServerConnection.getInstance().sendPacket(657673);
                            break;
                        case 6:
                            if (GameScreen.canvasState == 9) {
                                ServerConnection.getInstance().sendPacket(657673);
                            }
                            break;
                        case 12:
                            GameScreen.getInstance().endWaiting();
                            break;
                        case 10:
                            ServerConnection.getInstance().sendPacket(657673);
                            break;
                        default:
                            ServerConnection.getInstance().sendPacket(657673);
                            break;
                    }
                    break;
                }
            }
        }

        // Other event numbers are skipped without reading the stream, yet still report true.
        return true;
    }

    public static void encodeRequest(ByteStream stream, int type) {
        switch (type) {
            case 721168:
                // The type number doubles as the int header.
                stream.writeInt(721168);
                // The length 16 counts the two longs that follow: consumeCode, then itemsPerUse().
                stream.writeUnsignedShort(16);
                stream.writeLong(GameScreen.consumeCode);
                stream.writeLong(GameScreen.player.itemsPerUse());
                break;
            // This and the two types below carry no payload, so the length written is 0.
            case 721440:
                stream.writeInt(721440);
                stream.writeUnsignedShort(0);
                break;
            case 721456:
                stream.writeInt(721456);
                stream.writeUnsignedShort(0);
                break;
            case 721424:
                stream.writeInt(721424);
                stream.writeUnsignedShort(0);
                break;
        }
    }
}
