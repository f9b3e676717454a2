/*
 * Turns the server's NPC dialog packet into GameState and GameScreen fields and writes one NPC
 * request. Packet 784 is read as a title, a count of link pairs, an intro text and a count of
 * (code, label) buttons, and then opens state 16. When exactly one button with code 14 survives,
 * the handler sends packet 2162960 and sets gameOver instead.
 */
import java.util.Vector;

public class ServerInfoPacketHandler {

    public static boolean handleNpcPacket(int packetId, ByteStream stream) {

        switch (packetId) {

            case 784:

                GameState.singleButton = false;
                // While a mission chain is running, the packet is left unread; singleButton is
                // still cleared first.
                if (GameState.chainingMission) return true;

                GameScreen.getInstance().clearCaches();

                String interfaceTitle = stream.readUTF();
                String interfaceContent = "";
                
                GameState.countD = 0;
                GameState.npcCursor = 0;
              
                GameState.npcLinkCount = stream.readByte();
                GameState.npcLinks = new String[GameState.npcLinkCount][2];
                GameState.hiddenButtonIndex = -1;

                for (int i = 0; i < GameState.npcLinkCount; i++) {

                    GameState.npcLinks[i][0] = stream.readUTF();
                    GameState.npcLinks[i][1] = stream.readUTF();      
                }

                String npcIntroText = stream.readUTF();
                interfaceContent = "<" + interfaceTitle + ">\n" + npcIntroText;
                GameScreen.getInstance().setNpcIntro(interfaceContent);      
                int totalButtons = stream.readByte();

                Vector buttonList = new Vector();
                
                for (int i = 0; i < totalButtons; i++) {                  
                    byte buttonCode = stream.readByte();
                    String buttonLabel = stream.readUTF();

                    // Codes of 0 or below are dropped, but their labels are still read to keep the
                    // stream aligned.
                    if (buttonCode > 0) {
                        buttonList.addElement(new Integer(buttonCode));
                    }

                    // The label of a code-14 button is passed to TreasureProtocol.setTreasureIds.
                    if (buttonCode == 14) {
                        TreasureProtocol.setTreasureIds(buttonLabel);
                    }
                }

                GameScreen.npcButtonCodes = new byte[buttonList.size()];

                for (int i = 0; i < GameScreen.npcButtonCodes.length; i++) {

                    byte buttonCode = ((Integer) buttonList.elementAt(i)).byteValue();
                    GameScreen.npcButtonCodes[i] = buttonCode;

                    // If several buttons have code 2, the index of the last one is kept.
                    if (buttonCode == 2) {
                        GameState.hiddenButtonIndex = i;
                    }
                }
              
                // Rows are buttons plus links, less one when a code-2 button exists; 3 buttons
                // including one code 2, plus 2 links, give 4 rows.
                GameState.npcRowCount = GameScreen.npcButtonCodes.length + GameState.npcLinkCount;

                if (GameState.hiddenButtonIndex > -1) {
                    GameState.npcRowCount--;
                }
               
                if (GameScreen.npcButtonCodes != null && GameScreen.npcButtonCodes.length == 1) {

                    GameState.singleButton = true;

                    if (GameScreen.npcButtonCodes[0] == 14) {
                        // Returns before enterState and endWaiting, so state 16 is not entered.
                        ServerConnection.getInstance().sendPacket(2162960);
                        GameScreen.gameOver = true;
                        return true;
                    }
                }

                GameScreen.getInstance().enterState((byte) 16, 0);
                GameScreen.getInstance().endWaiting();
                break;

            default:
                break;
        }
        return true;
    }



    public static void writeNpcRequest(ByteStream stream, int packetId) {

        switch (packetId) {

            case 394000:
                stream.writeInt(packetId);
                // The body is exactly the 8-byte session id.
                stream.writeUnsignedShort(8);
                stream.writeLong(GameScreen.getInstance().getSessionId());
                break;

            default:
                break;
        }
    }
}
