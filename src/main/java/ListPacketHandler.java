/**
 * Handles three server replies and writes three list requests, sharing GameScreen and GameState
 * statics with the other handlers. Ids 272 and 288 each carry a status byte: 0 resets the map
 * state, and any other value shows the following message and ends waiting. Id 304 fills
 * GameState.dungeons with three strings per entry and shows the second string of each as a list
 * line. Requests use the usual header of an int id and an unsigned-short length; only 0x00220110
 * builds its body in a separate stream and takes the length from it.
 */
public class ListPacketHandler {

    /**
     * Returns true for every id, including ids it ignores.
     */
    public static boolean handleListUpdate(int packetId, ByteStream stream) {

        switch (packetId) {

            case 0x00000110:// 272
              
                if (stream.readByte() == 0) {

                    GameScreen.getInstance().resetMapState();

                } else {

                    GameScreen.getInstance().showMessage(stream.readUTF());

                    GameScreen.getInstance().endWaiting();

                }

                break;

            case 0x00000120:// 288
           
               if (stream.readByte() == 0) {
                   
                    GameScreen.getInstance().resetMapState();

                } else {

                    GameScreen.getInstance().showMessage(stream.readUTF());
                    
                    GameScreen.getInstance().endWaiting();
                    
                }
                break;

            case 0x00000130:// 304
                //区域列表请求
                byte dungeonCount = stream.readByte();
              
                // Rows keep the three strings in read order, and column 1 doubles as the visible
                // line.
                GameState.dungeons = new String[dungeonCount][3];
              
                String[] lines = new String[dungeonCount];
                for (byte dungeon = 0; dungeon < dungeonCount; dungeon++) {
                    GameState.dungeons[dungeon][0] = stream.readUTF();
                    GameState.dungeons[dungeon][1] = stream.readUTF();
                    GameState.dungeons[dungeon][2] = stream.readUTF();
                    lines[dungeon] = GameState.dungeons[dungeon][1];
                }
                GameScreen.getInstance().showListLines(lines, GameScreen.listPoints);
                GameScreen.getInstance().endWaiting();           
                GameScreen.getInstance().enterState((byte) 26, 11);
                break;

            default:
                break;
        }
        return true;
    }

    public static void writeListRequest(ByteStream stream, int packetId) {

        // Scratch stream, used only by the 0x00220110 case.
        ByteStream body = new ByteStream();

        switch (packetId) {

            case 0x00220120:
                
                stream.writeInt(packetId);
                
                stream.writeUnsignedShort(0);
                break;

            case 0x00220130:
                stream.writeInt(packetId);
                // The body is exactly the 8-byte session id.
                stream.writeUnsignedShort(8);
                stream.writeLong(GameScreen.getInstance().getSessionId());
                break;

            case 0x00220110:
                
                stream.writeInt(packetId);            
                // The unsigned short gives a 2-byte body, so the length field written next is 2.
                body.writeUnsignedShort(GameState.selectedDungeon);
                byte[] bodyBytes = body.toByteArray();
              
                stream.writeUnsignedShort(bodyBytes.length);
                stream.writeBytes(bodyBytes);
                
                bodyBytes = null;
                body = null;
                
                break;

            default:
                break;
        }
    }
}
