/*
 * Decodes server packets for map loading, movement, entry lists, area images, sprite resources and
 * world maps into GameScreen and GameState statics, and encodes client requests built from those
 * same statics. dispatchIncoming reads each case's fields straight from the stream's current
 * position in a fixed order, so adding or reordering a read shifts every later field of that
 * packet. writeOutgoing writes the int id, then an unsigned-short body length, then the body. Most
 * incoming cases finish with endWaiting and enterState, which move the screen on once the data is
 * stored.
 */
import javax.microedition.lcdui.Image;

/**
 * Both methods are static and share state only through GameScreen, GameState and the other statics
 * they call.
 */
public class GamePacketHandler {
   
/**
 * Returns true for every id, including ids it does not handle; those leave the stream untouched.
 */
public static boolean dispatchIncoming(int packetId, ByteStream stream){
        switch (packetId) {        
           // 地图返回数据
            case 272:
                 // Turns the loading display on before the map data below is decoded.
                 GameScreen.loadingShown = true;
        
                // 读取显示加载信息 
                String loadingText = stream.readUTF();
                
                // Wraps the loading text to two thirds of the screen width, for example 160 on a
                // 240-wide screen.
                GameScreen.loadingLines = GameUiPainter.wrapText(loadingText, 2 * (GameScreen.screenWidth / 3), Game.smallFont);                   
                GameScreen.getInstance().resetLoading();
                
                // 读取界面颜色
                IsoTileMap.bgColor = stream.readInt();
    
                // The compressed map has a signed short length prefix. A length above 32767 reads
                // as negative, and readBytes then takes everything left in the buffer.
                byte[] raw = stream.readBytes(stream.readShort());
                
                // The inflated bytes are held here and passed to setMapBytes only after every
                // remaining field is read.
                byte[] mapBytes = GameUiPainter.inflateBytes(raw, raw.length);
              
                String mapName = stream.readUTF();
               
                String cityName = stream.readUTF();
                
                // caption is later compared with the world-map node owners in packet 608 to find
                // the home node.
                GameScreen.caption = stream.readUTF();
              
                // Group and point counts are signed single bytes, so each count is at most 127.
                byte groupCount = stream.readByte();
 
                short[][][] pointGroups = new short[groupCount][][];
                String[][] groupNames = new String[groupCount][2];
                int[][] groupValues = new int[groupCount][2];

                // Each group holds its points, two names, and then two longs that are narrowed to
                // int.
                for (byte group = 0; group < groupCount; ++group) {
                    short pointCount = stream.readByte();
                    pointGroups[group] = new short[pointCount][3];
                    for (byte point = 0; point < pointCount; ++point) {
                        // The leading byte goes to slot 2 and the two shorts to slots 0 and 1, so
                        // each point is stored as {short, short, byte}.
                        pointGroups[group][point][2] = stream.readByte();
                        pointGroups[group][point][0] = stream.readShort();
                        pointGroups[group][point][1] = stream.readShort();
                    }
                    groupNames[group][0] = stream.readUTF();
                    groupNames[group][1] = stream.readUTF();             
                    // The (int) cast keeps only the low 32 bits of each long.
                    groupValues[group][0] = (int)stream.readLong();
                    groupValues[group][1] = (int)stream.readLong();
                }

                byte animationCount = stream.readByte();
                
                String[] animationNames = new String[animationCount];
               
                System.out.println("animationNum "+animationCount);
                
                // Cleared before loadAnimations runs; the size check below then decides between
                // requesting resources and refreshing the status at once.
                GameScreen.usedAnimations.removeAllElements();
                
                for (byte i = 0; i < animationCount; i = (byte)(i + 1)) {
                    animationNames[i] = stream.readUTF();
                  
                    System.out.println(animationNames[i]);
                }
                
                GameState.loadAnimations(animationNames);
                
                GameScreen.getInstance().setMapBytes(mapBytes);
                GameScreen.getInstance().setPortals(pointGroups, groupNames, groupValues);
                             
                GameScreen.getInstance().setTitles(mapName, cityName);
                // The non-empty branch pairs with case 624, which marks each resource done and
                // calls refreshStatus once GameState.allDone reports all of them.
                if (GameScreen.usedAnimations.size() > 0) {
                          GameState.requestResources();
                } else {
                         GameState.refreshStatus();
                }
                break;

            case 0x00000120:// 288 转换区域返回
                // 0 means success; any other value is followed by two strings, and only the second
                // one is shown.
                byte result = stream.readByte();
                System.out.println("receive map change result");
                
                if (result == 0) {
                    
                    GameScreen.getInstance().resetMapState();
                    
                } else {
                    
                    GameScreen.getInstance().endWaiting();
                    // The first string is read and discarded to reach the message.
                    stream.readUTF();
                    String message = stream.readUTF();
                    GameScreen.getInstance().showMessage(message);
                }
                break;
            case 304:
             
                // Uses the same status byte as 288, but a failure carries a single message string
                // and also clears the pending monster id.
                if (stream.readByte() == 0) {
                    GameScreen.getInstance().resetMapState();
                } else {
                    
                    GameScreen.getInstance().showMessage(stream.readUTF());
                    // -100L is also the value walkTargetId is reset to after writeOutgoing hands
                    // it over, so both fields use it as their cleared value.
                    GameScreen.pendingMonsterId = -100L;
                }
                
                break;
                
            case 528:
                
                // Each entry is a long id, a short passed with the stream to
                // ServerConnection.readString for the name, a tint name, two position shorts and a
                // tint code byte.
                short entryCount = stream.readShort();
                
                String[] entryNames = new String[entryCount];
                
                String[] tintNameList = new String[entryCount];
                
                byte[] tintCodeList = new byte[entryCount];
                
                short[][] entryPositions = new short[entryCount][2];
                               
                // Replaced as a whole so the ids stay index-aligned with entryNames and the tint
                // arrays.
                GameScreen.listTargetIds = null;
                GameScreen.listTargetIds = new long[entryCount];
                 
                for (int entry = 0; entry < entryCount; ++entry) {
                
                    long commandId = stream.readLong();
                    
                    GameScreen.listTargetIds[entry] = commandId;
                  
                    short nameId = stream.readShort();
                 
                    String entryName = ServerConnection.readString(nameId, stream);
                    
                    // A null or empty name falls back to a fixed placeholder label.
                    entryName = entryName == null || entryName.length() == 0 ? "示例平台" : entryName;

                    tintNameList[entry] = stream.readUTF();
                    entryNames[entry] = entryName;  
                    entryPositions[entry][0] = stream.readShort();
                    entryPositions[entry][1] = stream.readShort();
                    tintCodeList[entry] = stream.readByte();
                }

                GameScreen.getInstance().setLines(entryNames, entryPositions);
         
                GameScreen.getInstance();
                GameScreen.tintNames = tintNameList;
                GameScreen.getInstance();
                GameScreen.tintCodes = tintCodeList;
        
                // enterState(10, 3) runs only after the names, positions and tints are installed.
                GameScreen.getInstance().enterState((byte) 10, 3);
        
                GameScreen.getInstance().endWaiting();

                break;
            case 0x220: // 544
                
                // A step count is followed by that many pairs of shorts; a zero count leaves the
                // player's path unchanged.
                short stepCount = stream.readShort();
         
                // For an empty path the code still restores state 0 and ends waiting, and it also
                // clears the pending monster id before returning.
                if (stepCount == 0) {
                     GameScreen.getInstance().enterState((byte) 0, 0);
                     GameScreen.getInstance().endWaiting();
                     GameScreen.pendingMonsterId = -100L;
                     return true;
                }
                short[][] path = new short[stepCount][2];
                for (int step = 0; step < stepCount; ++step) {
                    path[step][0] = stream.readShort();
                    path[step][1] = stream.readShort();
                }
              
                // setPath receives every step in server order.
                GameScreen.player.setPath(path);
               
                GameScreen.getInstance().enterState((byte) 0, 0);
              
                GameScreen.getInstance().endWaiting();
            
                break;
                
            case 0x00000230:// 560
       
                // The int length prefix lets this image exceed the 32767-byte limit of the short
                // prefixes used elsewhere.
                byte[] imageBytes = stream.readBytes(stream.readInt());
                
                // The old image is dropped before decoding, so if createImage throws, areaImage
                // stays null.
                GameScreen.areaImage = null;

                GameScreen.areaImage = Image.createImage(imageBytes, 0, imageBytes.length); 
                GameScreen.getInstance().endWaiting();
               
                break;

            case 0x00000240:// 576
                // The remainder of the packet is handed to ChatPanel.handleAck together with the
                // stream.
                ChatPanel.getInstance().handleAck(stream);
                break;
                
            case 624:
                
                // A leading 0 means the resource follows; any other value goes straight to the
                // completion check.
                if (stream.readByte() == 0) {
                    
                    String resourceKey = stream.readUTF();
                    
                    // Maps the resource key to a slot in the frame tables. A negative slot returns
                    // at once, which leaves the rest of the packet unread and skips the allDone
                    // check.
                    int mapIndex = MapData.kindOfModel(resourceKey);
                
                    if (mapIndex < 0) {
                        return true;
                    }

                    GameScreen.loadingShown = true;        
        
                    // Four int-length-prefixed blobs follow in order: frame data, rects, a matrix
                    // and an image. All four are stored at the same slot.
                    int dataLength = stream.readInt();
                
                    GameScreen.frameTable[mapIndex] = SpriteRenderer.parseFrameData(stream.readBytes(dataLength));
                    dataLength = stream.readInt();
                
                    GameScreen.frameRects[mapIndex] = SpriteRenderer.parseRects(stream.readBytes(dataLength));
                    dataLength = stream.readInt();
                
                    GameScreen.frameMasks[mapIndex] = SpriteRenderer.parseMatrix(stream.readBytes(dataLength));

                    byte[] imageData = stream.readBytes(stream.readInt());
                    GameScreen.frameImages[mapIndex] = Image.createImage(imageData, 0, imageData.length); 
            
                    // Marks this key's position in usedAnimations as done, which GameState.allDone
                    // later checks.
                    GameState.markDone(GameScreen.usedAnimations.indexOf(resourceKey));
               
                    GameScreen.loadingShown = false;
                
                }

                // Runs for every 624 packet that gets past the slot check, so the status refreshes
                // as soon as the last resource is marked.
                if (GameState.allDone()) {
                
                    GameState.refreshStatus();
                }

                break;
                
            case 592:
               
                String nickname = stream.readUTF();
                // Grid sizes come first, then a link count; each link is a name, a type, a second
                // name, an ignored string, a flag and attribute pairs.
                GameScreen.cellsPerCol = stream.readByte();
                
                GameScreen.cellsPerRow = stream.readByte();
                
                byte linkCount = stream.readByte();
             
                // Row layout: [0] is the type, [1] is the flag and [2..5] hold attribute values
                // that default to -1.
                byte[][] linkData = new byte[linkCount][6];
             
                String[][] linkNameTable = new String[linkCount][2];
               
                for (byte link = 0; link < linkCount; ++link) {
                   
                    linkNameTable[link][0] = stream.readUTF();
                   
                    byte linkType = stream.readByte();
                    linkData[link][0] = linkType;
                   
                    linkNameTable[link][1] = stream.readUTF();    
                    stream.readUTF();
                   
                    linkData[link][1] = stream.readByte();
                  
                    if (linkData[link][1] != 0) {
                       
                        // A nonzero flag prefixes the nickname read at the start of this packet,
                        // plus a space, to the second name.
                        linkNameTable[link][1] = String.valueOf(String.valueOf(nickname)) + " " + linkNameTable[link][1];
                       
                    }
                    
                    linkData[link][2] = -1;
                    linkData[link][3] = -1;
                    linkData[link][4] = -1;
                    linkData[link][5] = -1;
                   
                    byte attrCount = stream.readByte();
                 
                    // Each attribute is an (index, value) pair. Only indexes 0..3 land, in slots
                    // 2..5; for example, index 1 with value 7 sets linkData[link][3] = 7. Other
                    // indexes are read and dropped.
                    for (byte attr = 0; attr < attrCount; ++attr) {
                        byte attrIndex = stream.readByte();
                        byte attrValue = stream.readByte();
                        if (attrIndex >= 0 && attrIndex < linkData[link].length - 2) {
                            linkData[link][2 + attrIndex] = attrValue;
                        }
                    }
              
                }

                GameScreen.links = linkData;
                GameScreen.linkNames = linkNameTable;
              
                // If both ids are -1 they are also equal, so this yields
                // indexOfName(currentCityName, ...) whenever homeMapNode equals selectedMapNode,
                // and 0 otherwise.
                GameScreen.routeIndex = GameScreen.selectedMapNode == -1 && GameScreen.homeMapNode == -1 ? GameScreen.indexOfName(GameScreen.currentCityName, linkNameTable) : (GameScreen.homeMapNode == GameScreen.selectedMapNode ? GameScreen.indexOfName(GameScreen.currentCityName, linkNameTable) : 0);

                GameScreen.getInstance().endWaiting();
                GameScreen.getInstance().enterState((byte) 11, 0);
                break;
                
            case 608:
              
                // The file length is a signed short, and the image bytes are loaded before the
                // node list is read.
                int fileLength = stream.readShort();
             
                byte[] fileData = new byte[fileLength];
              
                fileData = stream.readBytes(fileData.length);
                GameScreen.getInstance().loadWorldMapImage(fileData);
                fileData = null;
                byte nodeCount = stream.readByte();
                // Each node gets two slots: positions hold its two coordinates at 2n and 2n+1, and
                // labels hold the label at 2n and its owner at 2n+1.
                GameScreen.mapNodePositions = new int[2 * nodeCount];
                GameScreen.mapNodeLabels = new String[2 * nodeCount];

                for (byte node = 0; node < nodeCount; ++node) {     
                    GameScreen.mapNodePositions[node*2] = stream.readByte();
                  
                    GameScreen.mapNodePositions[node*2+1] = stream.readByte();
                    String nodeLabel = stream.readUTF();
                    String nodeOwner = stream.readUTF();
                   
                    GameScreen.mapNodeLabels[node*2] = nodeLabel;                
                    GameScreen.mapNodeLabels[node*2+1] = nodeOwner;   
                  
                    // A node owned by the caption stored from packet 272 becomes home, and if
                    // several match, the last one wins. It becomes the selection only when none is
                    // set, so an existing selection is kept.
                    if (GameScreen.caption.equals(nodeOwner)) {
                        GameScreen.homeMapNode = node;
                     
                        if (GameScreen.selectedMapNode == -1) {
                  
                            GameScreen.selectedMapNode = GameScreen.homeMapNode;
               
                        }
                    }
                    // The trailing byte of each node is read and discarded to stay aligned with
                    // the next node.
                    stream.readByte();
                }

                // Centering runs after homeMapNode and selectedMapNode are settled for the whole
                // list.
                GameScreen.getInstance().centerViewOnNode();
              
                GameScreen.getInstance().endWaiting();
                GameScreen.getInstance().enterState((byte) 12, 0);
                break;
                
        }
      return true;
   }
    
    
 /**
  * Every case writes the int id, then an unsigned-short body length, then the body; unlisted ids
  * write nothing.
  */
 public static void writeOutgoing(ByteStream stream, int packetId)
    {
            switch (packetId) {
            case 131344: // 0x00020110
                stream.writeInt(packetId);
                // Zero-length body; writing this request also raises GameScreen.requestPending.
                stream.writeUnsignedShort(0);
                GameScreen.requestPending = true;
                break;

            case 131360: // 0x00020120
                try {
                    stream.writeInt(packetId);
              
                    // Uses plain UTF-8 from getBytes, not encodeUTF, so the name has no built-in
                    // prefix and one is written by hand below.
                    byte[] mapNameBytes = GameScreen.currentMapName.getBytes("UTF-8");
              
                    // The body length is the name bytes plus their 2-byte length plus 4 bytes for
                    // the two tile shorts, so a 6-byte name gives 12.
                    stream.writeUnsignedShort(mapNameBytes.length+2+4);
                    stream.writeUnsignedShort(mapNameBytes.length);
                    stream.writeBytes(mapNameBytes);
               
                    short[] tile = GameScreen.getInstance().getPlayerTile();
              
                    stream.writeShort(tile[0]);
                    stream.writeShort(tile[1]);
              
                    GameScreen.loadingProgress = 1;
                } catch (Exception e) {
                    GameUiPainter.addLog("pm:" + e.toString());
                }
                break;
                
            case 131376: // 0x00020130
                try {
                    stream.writeInt(packetId);
               
                    byte[] mapNameBytes = GameScreen.currentMapName.getBytes("UTF-8");
               
                    stream.writeUnsignedShort(mapNameBytes.length +2+4);
              
                    stream.writeUnsignedShort(mapNameBytes.length);              
                    stream.writeBytes(mapNameBytes);
      
                    // After the same name block as 131360, the walk target coordinates follow as
                    // unsigned shorts.
                    int[] cursor = GameScreen.getInstance().getWalkTarget();
               
                    stream.writeUnsignedShort(cursor[0]);
                    stream.writeUnsignedShort(cursor[1]);
         
                    // The target id moves into pendingMonsterId and walkTargetId is reset to
                    // -100L, so the id is handed over only once.
                    GameScreen.pendingMonsterId = GameScreen.walkTargetId;
                    GameScreen.walkTargetId = -100L;              
                } catch (Exception e) {
                    GameUiPainter.addLog("pm1:" + e.toString());
                }
                break;
                
            case 131600: // 0x00020210
                stream.writeInt(packetId);
                  
                stream.writeUnsignedShort(0);
            
                break;
                
            case 131616:// 0x00020220
           
                stream.writeInt(packetId);
                // The fixed length of 8 covers four unsigned shorts: the player tile and the walk
                // target.
                stream.writeUnsignedShort(8);
       
                int[] cursorPos = GameScreen.getInstance().getWalkTarget();
              
                stream.writeUnsignedShort(GameScreen.player.getTileX());
              
                stream.writeUnsignedShort(GameScreen.player.getTileY());
              
                stream.writeUnsignedShort(cursorPos[0]);  // X
                stream.writeUnsignedShort(cursorPos[1]);  // Y
              
                GameScreen.pendingMonsterId=GameScreen.walkTargetId;
                GameScreen.walkTargetId = -100L;
               
                break;
                
            case 131632: // 0x00020230
                try {
                    stream.writeInt(packetId);
      
                    byte[] nameBytes = null;
                    // In state 10 with sub-state 0 the current city name is sent; otherwise the
                    // link name that routeIndex picks from the table stored by packet 592 is sent.
                    if (GameScreen.canvasState == 10 && GameScreen.subState == 0) {
                        nameBytes = GameScreen.currentCityName.getBytes("UTF-8");
                    } else {
                        String[][] names = GameScreen.linkNames;
                        GameScreen.getInstance();
                        nameBytes = names[GameScreen.routeIndex][0].getBytes("UTF-8");
                    }

                    // 2 bytes of name length plus the name plus 1 byte of areaMode.
                    stream.writeUnsignedShort(3+nameBytes.length);
           
                    stream.writeUnsignedShort(nameBytes.length);
              
                    stream.writeBytes(nameBytes);
                    stream.writeByte(GameScreen.areaMode);
                } catch (Exception e) {
                    GameUiPainter.addLog("pm:" + e.toString());
                }
                break;
                
            case 131664:// 0x00020250
                //请求区域地图信息
                try {
                    // encodeUTF output already starts with its own 2-byte length, so the body
                    // length written next covers the prefix and the text together.
                    byte[] infoBytes = ByteStream.encodeUTF(GameScreen.infoText);

                    stream.writeInt(packetId);
          
                    stream.writeUnsignedShort(infoBytes.length);
          
                    stream.writeBytes(infoBytes);
                
                    infoBytes = null;

                    System.out.println("发送：请求区域地图信息命令");
                } catch (Exception e) {
                    GameUiPainter.addLog("pm:" + e.toString());
                }
                break;
                
            case 131680:// 0x00020260
                stream.writeInt(packetId);
     
                stream.writeUnsignedShort(0);
           
                break;
                
            case 131696:
             
                // Same layout as 131664: the encodeUTF bytes, prefix included, form the whole
                // body.
                byte [] resourceBytes = ByteStream.encodeUTF(GameScreen.resourceName);

                stream.writeInt(packetId);              
                stream.writeUnsignedShort(resourceBytes.length);
               
                stream.writeBytes(resourceBytes);
               
                System.out.println(GameScreen.resourceName+" need reource");
               
                resourceBytes = null;
        
                break;
                
            default:
                break;
        }
   }

    
}
