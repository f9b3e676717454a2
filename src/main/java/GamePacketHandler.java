import javax.microedition.lcdui.Image;

public class GamePacketHandler {
   
public static boolean dispatchIncoming(int packetId, ByteStream pm){
        switch (packetId) {        
           // 地图返回数据
            case 272:
                 GameScreen.dialogShown = true;
        
                // 读取显示加载信息 
                String loadingText = pm.readUTF2();
                
                GameScreen.loadingLines = GameUiPainter.wrapText(loadingText, 2 * (GameScreen.screenWidth / 3), Game.smallFont);                   
                GameScreen.getInstance().resetLines();
                
                // 读取界面颜色
                IsoTileMap.bgColor = pm.readInt();
    
                byte[] raw = pm.readBytes(pm.readShort());
                
                byte[] imgs = GameUiPainter.inflateBytes(raw, raw.length);
              
                String mapName = pm.readUTF2();
               
                String cityName = pm.readUTF2();
                
                GameScreen.caption = pm.readUTF2();
              
                byte groupCount = pm.readByte();
 
                short[][][] pointGroups = new short[groupCount][][];
                String[][] groupNames = new String[groupCount][2];
                int[][] groupValues = new int[groupCount][2];

                for (byte group = 0; group < groupCount; ++group) {
                    short pointCount = (short)pm.readByte();
                    pointGroups[group] = new short[pointCount][3];
                    for (byte point = 0; point < pointCount; ++point) {
                        pointGroups[group][point][2] = (short)pm.readByte();
                        pointGroups[group][point][0] = pm.readShort();
                        pointGroups[group][point][1] = pm.readShort();
                    }
                    groupNames[group][0] = pm.readUTF2();
                    groupNames[group][1] = pm.readUTF2();             
                    groupValues[group][0] = (int)pm.readLong();
                    groupValues[group][1] = (int)pm.readLong();
                }

                byte animationCount = pm.readByte();
                
                String[] animationNames = new String[animationCount];
               
                System.out.println("animationNum "+animationCount);
                
                GameScreen.usedAnimations.removeAllElements();
                
                for (byte socketId = 0; socketId < animationCount; socketId = (byte)(socketId + 1)) {
                    animationNames[socketId] = pm.readUTF2();
                  
                    System.out.println(animationNames[socketId]);
                }
                
                GameState.processActions(animationNames);
                
                GameScreen.getInstance().setMapBytes(imgs);
                GameScreen.getInstance().setMapData(pointGroups, groupNames, groupValues);
                             
                GameScreen.getInstance().setTitles(mapName, cityName);
                if (GameScreen.usedAnimations.size() > 0) {
                          GameState.requestAll();
                } else {
                         GameState.refreshStatus();
                }
                break;

            case 0x00000120:// 288 转换区域返回
                byte result = pm.readByte();
                System.out.println("receive map change result");
                
                if (result == 0) {
                    
                    GameScreen.getInstance().resetMapState();
                    
                } else {
                    
                    GameScreen.getInstance().tickCountdown();
                    pm.readUTF2();
                    String message = pm.readUTF2();
                    GameScreen.getInstance().showMessage(message);
                }
                break;
            case 304:
             
                if (pm.readByte() == 0) {
                    GameScreen.getInstance().resetMapState();
                } else {
                    
                    GameScreen.getInstance().showMessage(pm.readUTF2());
                    GameScreen.pendingMonsterId = -100L;
                }
                
                break;
                
            case 528:
                
                short entryCount = pm.readShort();
                
                String[] entryNames = new String[entryCount];
                
                String[] tintNameList = new String[entryCount];
                
                byte[] tintCodeList = new byte[entryCount];
                
                short[][] entryPositions = new short[entryCount][2];
                               
                GameScreen.commandIds = null;
                GameScreen.commandIds = new long[entryCount];
                 
                for (int entry = 0; entry < entryCount; ++entry) {
                
                    long commandId = pm.readLong();
                    
                    GameScreen.commandIds[entry] = commandId;
                  
                    short nameId = pm.readShort();
                 
                    String entryName = ServerConnection.readString(nameId, pm);
                    
                    entryName = entryName == null || entryName.length() == 0 ? "示例平台" : entryName;

                    tintNameList[entry] = pm.readUTF2();
                    entryNames[entry] = entryName;  
                    entryPositions[entry][0] = pm.readShort();
                    entryPositions[entry][1] = pm.readShort();
                    tintCodeList[entry] = pm.readByte();
                }

                GameScreen.getInstance().setLines(entryNames, entryPositions);
         
                GameScreen.getInstance();
                GameScreen.tintNames = tintNameList;
                GameScreen.getInstance();
                GameScreen.tintCodes = tintCodeList;
        
                GameScreen.getInstance().enterState((byte) 10, 3);
        
                GameScreen.getInstance().tickCountdown();

                break;
            case 0x220: // 544
                
                short statCount = pm.readShort();
         
                if (statCount == 0) {
                     GameScreen.getInstance().enterState((byte) 0, 0);
                     GameScreen.getInstance().tickCountdown();
                     GameScreen.pendingMonsterId = -100L;
                     return true;
                }
                short[][] stats = new short[statCount][2];
                for (int row = 0; row < statCount; ++row) {
                    stats[row][0] = pm.readShort();
                    stats[row][1] = pm.readShort();
                }
              
                GameScreen.player.setPath(stats);
               
                GameScreen.getInstance().enterState((byte) 0, 0);
              
                GameScreen.getInstance().tickCountdown();
            
                break;
                
            case 0x00000230:// 560
       
                byte[] imageBytes = pm.readBytes(pm.readInt());
                
                GameScreen.pendingImage = null;

                GameScreen.pendingImage = Image.createImage(imageBytes, 0, imageBytes.length); 
                GameScreen.getInstance().tickCountdown();
               
                break;

            case 0x00000240:// 576
                ChatPanel.getInstance().handleAck(pm);
                break;
                
            case 624:
                
                if (pm.readByte() == 0) {
                    
                    String resourceKey = pm.readUTF2();
                    
                    int mapIndex = MapData.kindOfModel(resourceKey);
                
                    if (mapIndex < 0) {
                        return true;
                    }

                    GameScreen.dialogShown = true;        
        
                    int dataLength = pm.readInt();
                
                    GameScreen.frameTable[mapIndex] = SpriteRenderer.parseFrameData(pm.readBytes(dataLength));
                    dataLength = pm.readInt();
                
                    GameScreen.frameRects[mapIndex] = SpriteRenderer.parseRects(pm.readBytes(dataLength));
                    dataLength = pm.readInt();
                
                    GameScreen.frameMasks[mapIndex] = SpriteRenderer.parseMatrix(pm.readBytes(dataLength));

                    byte[] imageData = pm.readBytes(pm.readInt());
                    GameScreen.frameImages[mapIndex] = Image.createImage(imageData, 0, imageData.length); 
            
                    GameState.markDone(GameScreen.usedAnimations.indexOf(resourceKey));
               
                    GameScreen.dialogShown = false;
                
                }

                if (GameState.allDone()) {
                
                    GameState.refreshStatus();
                }

                break;
                
            case 592:
               
                String nickname = pm.readUTF2();
                GameScreen.cellsPerCol = pm.readByte();
                
                GameScreen.cellsPerRow = pm.readByte();
                
                byte linkCount = pm.readByte();
             
                byte[][] linkData = new byte[linkCount][6];
             
                String[][] linkNameTable = new String[linkCount][2];
               
                for (byte link = 0; link < linkCount; ++link) {
                   
                    linkNameTable[link][0] = pm.readUTF2();
                   
                    byte linkType = pm.readByte();
                    linkData[link][0] = linkType;
                   
                    linkNameTable[link][1] = pm.readUTF2();    
                    pm.readUTF2();
                   
                    linkData[link][1] = pm.readByte();
                  
                    if (linkData[link][1] != 0) {
                       
                        linkNameTable[link][1] = String.valueOf(String.valueOf(nickname)) + " " + linkNameTable[link][1];
                       
                    }
                    
                    linkData[link][2] = -1;
                    linkData[link][3] = -1;
                    linkData[link][4] = -1;
                    linkData[link][5] = -1;
                   
                    byte attrCount = pm.readByte();
                 
                    for (byte attr = 0; attr < attrCount; ++attr) {
                        byte attrIndex = pm.readByte();
                        byte attrValue = pm.readByte();
                        if (attrIndex >= 0 && attrIndex < linkData[link].length - 2) {
                            linkData[link][2 + attrIndex] = attrValue;
                        }
                    }
              
                }

                GameScreen.links = linkData;
                GameScreen.linkNames = linkNameTable;
              
                GameScreen.routeIndex = GameScreen.routeTarget == -1 && GameScreen.homeRouteIndex == -1 ? GameScreen.indexOfName(GameScreen.currentCityName, linkNameTable) : (GameScreen.homeRouteIndex == GameScreen.routeTarget ? GameScreen.indexOfName(GameScreen.currentCityName, linkNameTable) : 0);

                GameScreen.getInstance().tickCountdown();
                GameScreen.getInstance().enterState((byte) 11, 0);
                break;
                
            case 608:
              
                int fileLength = pm.readShort();
             
                byte[] fileData = new byte[fileLength];
              
                fileData = pm.readBytes(fileData.length);
                GameScreen.getInstance().loadData(fileData);
                fileData = null;
                byte nodeCount = pm.readByte();
                GameScreen.mapData = new int[2 * nodeCount];
                GameScreen.labels2 = new String[2 * nodeCount];

                for (byte node = 0; node < nodeCount; ++node) {     
                    GameScreen.mapData[node*2] = (int)pm.readByte();
                  
                    GameScreen.mapData[node*2+1] = (int)pm.readByte();
                    String nodeLabel = pm.readUTF2();
                    String nodeOwner = pm.readUTF2();
                   
                    GameScreen.labels2[node*2] = nodeLabel;                
                    GameScreen.labels2[node*2+1] = nodeOwner;   
                  
                    if (GameScreen.caption.equals(nodeOwner)) {
                        GameScreen.homeRouteIndex = node;
                     
                        if (GameScreen.routeTarget == -1) {
                  
                            GameScreen.routeTarget = GameScreen.homeRouteIndex;
               
                        }
                    }
                    pm.readByte();
                }

                GameScreen.getInstance().centerViewOnNode();
              
                GameScreen.getInstance().tickCountdown();
                GameScreen.getInstance().enterState((byte) 12, 0);
                break;
                
        }
      return true;
   }
    
    
 public static void writeOutgoing(ByteStream pm, int packetId)
    {
            switch (packetId) {
            case 131344: // 0x00020110
                pm.writeInt(packetId);
                pm.writeUnsignedShort(0);
                GameScreen.requestPending = true;
                break;

            case 131360: // 0x00020120
                try {
                    pm.writeInt(packetId);
              
                    byte[] mapNameBytes = GameScreen.currentMapName.getBytes("UTF-8");
              
                    pm.writeUnsignedShort(mapNameBytes.length+2+4);
                    pm.writeUnsignedShort(mapNameBytes.length);
                    pm.writeBytes(mapNameBytes);
               
                    short[] stats = GameScreen.getInstance().getStats();
              
                    pm.writeShort(stats[0]);
                    pm.writeShort(stats[1]);
              
                    GameScreen.loadingProgress = 1;
                } catch (Exception e) {
                    GameUiPainter.addLog("pm:" + e.toString());
                }
                break;
                
            case 131376: // 0x00020130
                try {
                    pm.writeInt(packetId);
               
                    byte[] mapNameBytes = GameScreen.currentMapName.getBytes("UTF-8");
               
                    pm.writeUnsignedShort(mapNameBytes.length +2+4);
              
                    pm.writeUnsignedShort(mapNameBytes.length);              
                    pm.writeBytes(mapNameBytes);
      
                    int[] cursor = GameScreen.getInstance().getCursorPos();
               
                    pm.writeUnsignedShort(cursor[0]);
                    pm.writeUnsignedShort(cursor[1]);
         
                    GameScreen.pendingMonsterId = GameScreen.selectedPrice;
                    GameScreen.selectedPrice = -100L;              
                } catch (Exception e) {
                    GameUiPainter.addLog("pm1:" + e.toString());
                }
                break;
                
            case 131600: // 0x00020210
                pm.writeInt(packetId);
                  
                pm.writeUnsignedShort(0);
            
                break;
                
            case 131616:// 0x00020220
           
                pm.writeInt(packetId);
                pm.writeUnsignedShort(8);
       
                int[] cursorPos = GameScreen.getInstance().getCursorPos();
              
                pm.writeUnsignedShort(GameScreen.player.getTileX());
              
                pm.writeUnsignedShort(GameScreen.player.getTileY());
              
                pm.writeUnsignedShort(cursorPos[0]);  // X
                pm.writeUnsignedShort(cursorPos[1]);  // Y
              
                GameScreen.pendingMonsterId=GameScreen.selectedPrice;
                GameScreen.selectedPrice = -100L;
               
                break;
                
            case 131632: // 0x00020230
                try {
                    pm.writeInt(packetId);
      
                    byte[] nameBytes = null;
                    if (GameScreen.canvasState == 10 && GameScreen.subState == 0) {
                        nameBytes = GameScreen.currentCityName.getBytes("UTF-8");
                    } else {
                        String[][] names = GameScreen.linkNames;
                        GameScreen.getInstance();
                        nameBytes = names[GameScreen.routeIndex][0].getBytes("UTF-8");
                    }

                    pm.writeUnsignedShort(3+nameBytes.length);
           
                    pm.writeUnsignedShort(nameBytes.length);
              
                    pm.writeBytes(nameBytes);
                    pm.writeByte(GameScreen.lastMode);
                } catch (Exception e) {
                    GameUiPainter.addLog("pm:" + e.toString());
                }
                break;
                
            case 131664:// 0x00020250
                //请求区域地图信息
                try {
                    byte[] infoBytes = ByteStream.encodeUTF(GameScreen.infoText);

                    pm.writeInt(packetId);
          
                    pm.writeUnsignedShort(infoBytes.length);
          
                    pm.writeBytes(infoBytes);
                
                    infoBytes = null;

                    System.out.println("发送：请求区域地图信息命令");
                } catch (Exception e) {
                    GameUiPainter.addLog("pm:" + e.toString());
                }
                break;
                
            case 131680:// 0x00020260
                pm.writeInt(packetId);
     
                pm.writeUnsignedShort(0);
           
                break;
                
            case 131696:
             
                byte [] resourceBytes = ByteStream.encodeUTF(GameScreen.resourceName);

                pm.writeInt(packetId);              
                pm.writeUnsignedShort(resourceBytes.length);
               
                pm.writeBytes(resourceBytes);
               
                System.out.println(GameScreen.resourceName+" need reource");
               
                resourceBytes = null;
        
                break;
                
            default:
                break;
        }
   }

    
}
