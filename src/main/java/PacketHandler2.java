/**
 * Decodes server packets that create, move, re-equip and remove actors on the map, and encodes two
 * outgoing packets about the local player. handlePacket switches on the packet id and reads each
 * field in wire order, so skipping or reordering a read shifts every later field. The cases share
 * state through the GameScreen singleton and its static player field. Case 272 creates that player
 * on its first arrival, and the other cases only update it once it exists. writePacket writes an
 * int id, an unsigned-short payload length, then the payload.
 */
public class PacketHandler2 {
    /**
     * Every return in this method is true, including unknown ids, whose default case breaks out to
     * the final return.
     */
    public static boolean handlePacket(int packetId, ByteStream stream) {
        switch(packetId) {
            case 257:
            {
                // The count is a signed byte, so a count byte above 127 reads as negative and the
                // loop reads no entries.
                byte actorCount = stream.readByte();
                int n = 0;
                while(n < actorCount) {
                    byte actorType = stream.readByte();
                    long actorId = stream.readLong();
                    byte slotCount = stream.readByte();
                    // All five slots start at -1, meaning empty. A slot the packet does not name
                    // stays -1, so the assigned array replaces the old looks instead of merging
                    // with them.
                    int[] slots = new int[5];
                    int k = 0;
                    while(k < 5) {
                        slots[k] = -1;
                        k = k + 1;
                    }

                    k = 0;
                    while(k < slotCount) {
                        // Each slot entry is a slot byte followed by a string value.
                        byte rawSlot = stream.readByte();
                        byte slot = rawSlot;
                        // slots 3 and 4 arrive swapped
                        if(rawSlot == 4) {
                            slot = 3;
                        }

                        if(rawSlot == 3) {
                            slot = 4;
                        }

                        // The first character of the string is dropped, the rest is parsed as a
                        // decimal number, and the result is made zero-based. For example a string
                        // of any one character followed by 5 gives 4. A tail that is not a number
                        // throws NumberFormatException.
                        int value = Integer.parseInt(stream.readUTF().substring(1)) - 1;
                        // Value limits per slot: slot 0 takes 0 to 11, slots 1 to 3 take 0 to 2,
                        // and slot 4 takes 0 to 3. A value out of its range, or a slot index
                        // outside 0 to 4, leaves the slot at -1.
                        if(value < 0) {
                            // leave the slot empty
                        }
                        else if(slot == 0) {
                            if(value < 12) {
                                slots[slot] = value;
                            }
                        }
                        else if(slot > 0 && slot < 4) {
                            if(value < 3) {
                                slots[slot] = value;
                            }
                        }
                        else if(slot == 4 && value < 4) {
                            slots[slot] = value;
                        }

                        k = k + 1;
                    }

                    // An id equal to getRoleId() belongs to GameScreen.player. A zero slot count
                    // keeps the slots the actor already had.
                    if(actorId == GameScreen.getInstance().getRoleId()) {
                        if(slotCount != 0 && GameScreen.player != null) {
                            GameScreen.player.equipLooks = slots;
                        }
                    }
                    else {
                        // Actors other than the local player are looked up with type 0, and the
                        // type byte read for the entry is not passed.
                        PathWalker actor = GameScreen.getInstance().findActor(((byte)0), actorId);
                        if(actor != null && slotCount != 0) {
                            actor.equipLooks = slots;
                        }
                    }

                    n = n + 1;
                }

                return true;
            }
            case 272:
            {
                // Without a map the whole payload is left unread.
                if(IsoTileMap.getInstance() == null) {
                    return true;
                }

                // Each record is read in full even for actors that end up skipped, which keeps the
                // stream aligned for the next record.
                byte actorCount = stream.readByte();
                int n = 0;
                while(n < actorCount) {
                    byte actorType = stream.readByte();
                    long actorId = stream.readLong();
                    String name = stream.readUTF();
                    byte gender = stream.readByte();
                    short level = stream.readShort();
                    byte subMode = stream.readByte();
                    byte profession = stream.readByte();
                    byte race = stream.readByte();
                    String guildName = stream.readUTF();
                    long hp = stream.readLong();
                    long maxHp = stream.readLong();
                    // A max HP of zero or less is replaced by 100, and max MP below gets the same
                    // treatment.
                    if(maxHp <= 0) {
                        maxHp = 100;
                    }

                    long mp = stream.readLong();
                    long maxMp = stream.readLong();
                    if(maxMp <= 0) {
                        maxMp = 100;
                    }

                    short posX = stream.readShort();
                    short posY = stream.readShort();
                    // This byte is read and discarded so that the fields after it line up.
                    stream.readByte();
                    byte speed = stream.readByte();
                    byte npcIcon = stream.readByte();
                    String modelKey = stream.readUTF();
                    byte slotCount = stream.readByte();
                    int[] slots = new int[5];
                    int k = 0;
                    while(k < 5) {
                        slots[k] = -1;
                        k = k + 1;
                    }

                    k = 0;
                    while(k < slotCount) {
                        byte rawSlot = stream.readByte();
                        byte slot = rawSlot;
                        // slots 3 and 4 arrive swapped
                        if(rawSlot == 4) {
                            slot = 3;
                        }

                        if(rawSlot == 3) {
                            slot = 4;
                        }

                        // The slot values are parsed and range-checked exactly as in case 257.
                        int value = Integer.parseInt(stream.readUTF().substring(1)) - 1;
                        if(value < 0) {
                            // leave the slot empty
                        }
                        else if(slot == 0) {
                            if(value < 12) {
                                slots[slot] = value;
                            }
                        }
                        else if(slot > 0 && slot < 4) {
                            if(value < 3) {
                                slots[slot] = value;
                            }
                        }
                        else if(slot == 4 && value < 4) {
                            slots[slot] = value;
                        }

                        k = k + 1;
                    }

                    // The title follows the slot list, so the slot loop must consume exactly
                    // slotCount entries before this read.
                    String title = stream.readUTF();
                    // The local player is matched only when the id equals the role id and the type
                    // is 0. The same id with another type goes to the branch for other actors.
                    if(actorId == GameScreen.getInstance().getRoleId() && actorType == 0) {
                        // Handles the first arrival of the local player. createPlayer must leave
                        // GameScreen.player set, because the calls after it use it directly. Later
                        // copies of this packet for the player only update its slots.
                        if(GameScreen.player == null) {
                            GameScreen.getInstance().createPlayer(actorId, posX, posY, hp, maxHp, name);
                            GameScreen.player.setLevel(level);
                            GameScreen.player.setRace(race);
                            GameScreen.player.setNpcIcon(npcIcon);
                            GameScreen.player.setMp(mp);
                            GameScreen.player.setMaxMp(maxMp);
                            GameScreen.player.setGender(gender);
                            GameScreen.player.setSubMode(subMode);
                            GameScreen.player.setProfession(profession);
                            GameScreen.player.setGuildName(guildName);
                            GameScreen.player.clearDirty();
                            GameScreen.player.setTitle(title);
                            // For the player, the kind and variant come from gender and
                            // profession, not from the model key.
                            int[] kindAndVariant = RoleSelectPacketHandler.resolveKindAndVariant(gender, profession);
                            GameScreen.player.setKindAndVariant(kindAndVariant[0], kindAndVariant[1]);
                            GameScreen.getInstance().enterState(((byte)0), 0);
                            GameScreen.campJoined = true;
                            System.out.println("Hero Go" + hp + " camp_" + GameScreen.player.getRace() + "_pos(" + posX + ", " + posY + ")");
                            GameScreen.player.setSpeed(speed);
                            GameScreen.getInstance().startWaiting(true, 2);
                            // This send happens only when the player is created, because the block
                            // runs only while GameScreen.player is null.
                            ServerConnection.getInstance().sendPacket(197136);
                        }

                        if(slotCount != 0) {
                            GameScreen.player.equipLooks = slots;
                        }
                    }
                    else if(!GameScreen.hasActor(actorType, actorId)) {
                        Walker walker = new Walker();
                        walker.reset(actorType, actorId, posX, posY, hp, maxHp, name);
                        walker.setLevel(level);
                        walker.setRace(race);
                        walker.setSpeed(speed);
                        walker.setNpcIcon(npcIcon);
                        walker.setMp(mp);
                        walker.setMaxMp(maxMp);
                        walker.setGender(gender);
                        walker.setSubMode(subMode);
                        walker.setProfession(profession);
                        walker.setGuildName(guildName);
                        walker.setTitle(title);
                        // Speed 0 starts the walker in state 0 and any other speed in state 1,
                        // which matches how case 288 sets state 1 for a speed above 0.
                        if(speed == 0) {
                            walker.setState(((byte)0));
                        }
                        else {
                            walker.setState(((byte)1));
                        }

                        // The kind and variant come from one of three sources: player-type actors
                        // use gender and profession, model keys starting with "Tile_" give a tile,
                        // and every other key is parsed by MapData.parseIds.
                        int[] kindAndVariant = new int[2];
                        if(actorType == 0) {
                            kindAndVariant = RoleSelectPacketHandler.resolveKindAndVariant(gender, profession);
                        }
                        else if(modelKey.startsWith("Tile_")) {
                            kindAndVariant[0] = Walker.TILE_KIND;
                            // The text after the first underscore is trimmed and parsed as the
                            // tile id, so "Tile_12" gives 12. The map tile under the walker is
                            // then set and the big tile list rebuilt. A non-numeric tail throws
                            // NumberFormatException.
                            short tileId = Integer.valueOf(modelKey.substring(modelKey.indexOf("_") + 1).trim()).shortValue();
                            kindAndVariant[1] = tileId;
                            IsoTileMap.getInstance().setTile(walker.getTileX(), walker.getTileY(), tileId);
                            IsoTileMap.getInstance().buildBigTileList();
                        }
                        else {
                            kindAndVariant = MapData.parseIds(modelKey);
                        }

                        walker.setKindAndVariant(kindAndVariant[0], kindAndVariant[1]);
                        // The slots go to an existing type-0 actor with this id when findActor
                        // returns one; otherwise they go to the new walker. The new walker is
                        // added in both cases.
                        if(actorType == 0 && slotCount != 0) {
                            PathWalker existing = GameScreen.getInstance().findActor(((byte)0), actorId);
                            if(existing != null) {
                                existing.equipLooks = slots;
                            }
                            else {
                                walker.equipLooks = slots;
                            }
                        }

                        GameScreen.getInstance().addActor(walker);
                        System.out.println(name + "_" + actorId + "_LV" + level + "_hp" + hp + "_mp" + mp + "_cmap" + race + "*" + subMode + "_speed " + speed + "_state " + walker.getState() + "_pos " + walker.getTileX() + "*" + walker.getTileY());
                    }

                    n = n + 1;
                }

                return true;
            }
            case 288:
            {
                byte actorType = stream.readByte();
                long actorId = stream.readLong();
                short tileX = stream.readShort();
                short tileY = stream.readShort();
                byte direction = stream.readByte();
                byte speed = stream.readByte();
                // The packet's tile is converted to world coordinates and then back to an iso row
                // and column. The walker's tile is compared with that row and column, not with the
                // raw tile.
                int[] world = IsoTileMap.getInstance().toWorld(tileX, tileY);
                short row = (short)IsoTileMap.getInstance().isoRow(world[0], world[1]);
                short col = (short)IsoTileMap.getInstance().isoCol(world[0], world[1]);
                // Other actors are handled first. Every break inside this block leaves the switch,
                // so the method returns true through its final return.
                if(actorId != GameScreen.getInstance().getRoleId()) {
                    Walker walker = GameScreen.getInstance().findActor(actorType, actorId);
                    if(walker != null) {
                        walker.setTarget(world[0], world[1]);
                        walker.setFinalSpeed(speed);
                        // The larger screen side is the walk radius. For example, a 240 by 320
                        // screen gives 320.
                        int range = GameScreen.screenHeight > GameScreen.screenWidth ? GameScreen.screenHeight : GameScreen.screenWidth;
                        // When the walker is already on the target tile, only its animation and
                        // speed change.
                        if(walker.getTileX() == row && walker.getTileY() == col) {
                            walker.setDirection(direction);
                            walker.setSpeed(speed);
                            if(speed > 0) {
                                walker.setState(((byte)1));
                            }
                            break;
                        }

                        // walk there when close enough, otherwise jump
                        if(Game.isWithinRadius(world[0], world[1], walker.getPosX(), walker.getPosY(), range)) {
                            walker.setFinalDirection(direction);
                            // The path has one step, the target row and column, and the final
                            // direction is set before the path starts.
                            walker.startPath(new short[][]{{row, col}}, true);
                            break;
                        }

                        // When the target is out of range, the walker is placed at the raw tile
                        // from the packet instead of the recomputed row and column.
                        walker.placeAt(tileX, tileY);
                        walker.setDirection(direction);
                        walker.setSpeed(speed);
                        // A speed above 0 puts the walker in state 1. A speed of 0 never resets
                        // its state here.
                        if(speed == 0) {
                            break;
                        }

                        walker.setState(((byte)1));
                    }
                    break;
                }

                // The local player always gets a one-step path with no distance check, but only
                // when it exists and the type is 0.
                if(GameScreen.player != null && actorId == GameScreen.getInstance().getRoleId() && actorType == 0) {
                    GameScreen.player.setDirection(direction);
                    short[][] path = {{row, col}};
                    GameScreen.player.startPath(path, false);
                    GameScreen.player.setSpeed(speed);
                }
                break;
            }
            case 304:
            {
                // Each entry is a type byte and a long id, and each pair is passed on to
                // markActorGone.
                byte actorCount = stream.readByte();
                int n = 0;
                while(n < actorCount) {
                    byte actorType = stream.readByte();
                    long actorId = stream.readLong();
                    GameScreen.getInstance().markActorGone(actorType, actorId);
                    System.out.println("remove hero " + actorId);
                    ++n;
                }

                return true;
            }
            case 528:
            {
                // The one byte goes to setSpeed. It is read even when there is no player, so the
                // stream stays aligned.
                byte level = stream.readByte();
                if(GameScreen.player != null) {
                    GameScreen.player.setSpeed(level);
                }

                break;
            }
            default:
            {
                break;
            }
        }
        return true;
    }

    public static void writePacket(ByteStream stream, int packetId) {
        // Any id other than the two handled here returns without writing anything.
        if(packetId == 262416) {
            stream.writeInt(packetId);
            // A payload length of 0, so this packet is just the id and the length.
            stream.writeUnsignedShort(0);
            return;
        }

        if(packetId != 262432) {
            return;
        }

        stream.writeInt(packetId);
        // A length of 6 matches what follows: two unsigned shorts (4 bytes), the direction byte
        // and one flag byte.
        stream.writeUnsignedShort(6);
        // GameScreen.player must be non-null before this call.
        int[] tile = GameScreen.player.findTileAt();
        stream.writeUnsignedShort(tile[0]);
        stream.writeUnsignedShort(tile[1]);
        stream.writeByte(GameScreen.player.getDirection());
        byte state = GameScreen.player.getState();
        // Player states 1 and 2 are sent as flag 1, and any other state as 0.
        if(state != 1 && state != 2) {
            stream.writeUnsignedByte(((byte)0));
            return;
        }

        stream.writeUnsignedByte(((byte)1));
    }
}
