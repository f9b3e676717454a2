import java.util.Vector;

public class ServerInfoPacketHandler {

    public static boolean handleServerInfo(int packetId, ByteStream stream) {

        int index = 0;

        long value = 0L;

        switch (packetId) {

            case 784:

                GameState.flagH = false;
                if (GameState.ready) return true;

                GameScreen.getInstance().clearCaches();

                String interfaceTitle = stream.readUTF();
                String interfaceContent = "";
                
                GameState.countD = 0;
                GameState.countA = 0;
              
                GameState.mode = stream.readByte();
                GameState.labelTable = new String[GameState.mode][2];
                GameState.countB = -1;

                for (int i = 0; i < GameState.mode; i++) {

                    GameState.labelTable[i][0] = stream.readUTF();
                    GameState.labelTable[i][1] = stream.readUTF();      
                }

                String npcIntroText = stream.readUTF();
                interfaceContent = "<" + interfaceTitle + ">\n" + npcIntroText;
                GameScreen.getInstance().setNpcIntro(interfaceContent);      
                int totalButtons = stream.readByte();

                Vector buttonList = new Vector();
                
                for (int i = 0; i < totalButtons; i++) {                  
                    byte buttonCode = stream.readByte();
                    String buttonLabel = stream.readUTF();

                    if (buttonCode > 0) {
                        buttonList.addElement(new Integer(buttonCode));
                    }

                    if (buttonCode == 14) {
                        TreasureProtocol.setTreasureIds(buttonLabel);
                    }
                }

                GameScreen.npcButtonCodes = new byte[buttonList.size()];

                for (int i = 0; i < GameScreen.npcButtonCodes.length; i++) {

                    byte buttonCode = ((Integer) buttonList.elementAt(i)).byteValue();
                    GameScreen.npcButtonCodes[i] = buttonCode;

                    if (buttonCode == 2) {
                        GameState.countB = i;
                    }
                }
              
                GameState.countC = GameScreen.npcButtonCodes.length + GameState.mode;

                if (GameState.countB > -1) {
                    GameState.countC--;
                }
               
                if (GameScreen.npcButtonCodes != null && GameScreen.npcButtonCodes.length == 1) {

                    GameState.flagH = true;

                    if (GameScreen.npcButtonCodes[0] == 14) {
                        ServerConnection.getInstance().sendPacket(2162960);
                        GameScreen.gameOver = true;
                        return true;
                    }
                }

                GameScreen.getInstance().enterState((byte) 16, (int) 0);
                GameScreen.getInstance().endWaiting();
                break;

            default:
                break;
        }
        return true;
    }



    public static void writeAccountInfo(ByteStream stream, int packetId) {

        switch (packetId) {

            case 394000:
                stream.writeInt(packetId);
                stream.writeUnsignedShort(8);
                stream.writeLong(GameScreen.getInstance().getSessionId());
                break;

            default:
                break;
        }
    }
}
