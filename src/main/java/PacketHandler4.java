/**
 * Decodes incoming game messages about chat, HP and MP, hits, slot lists, revival, duels and the
 * PK switch, and encodes the matching outgoing requests. dispatchPacket reads each payload field
 * by field from the ByteStream, in the exact order the message lays it out. It then pushes the
 * values into the GameScreen, GameState or MenuScreen singletons and their actors; unknown ids
 * read nothing, and every path returns true. The local player is recognised by an id equal to
 * getRoleId() with type 0, and other actors are looked up with findActor by type and id.
 * writePacket writes the command id, then an unsigned short body length, then the body.
 */
public class PacketHandler4 {

    public static boolean dispatchPacket(int packetId, ByteStream in) {
        switch (packetId) {
            case 272: {
                // Only a nonzero code is followed by a text line; with 0 the message ends after
                // this byte.
                byte selfCode = in.readByte();
                if (selfCode != 0) {
                    String message = in.readUTF();
                    GameScreen.getInstance().addChatLine(message);
                }
                break;
            }

            case 528:
                // Every field is read and dropped, which still consumes the payload from the
                // stream.
                in.readLong();
                in.readByte();
                in.readLong();
                in.readByte();
                in.readLong();
                in.readLong();
                break;

            case 560: {
                long actorId = in.readLong();
                byte actorType = in.readByte();
                long hp = in.readLong();
                long mp = in.readLong();
                // The local player is matched by an id equal to getRoleId() with type 0. A
                // dirty player keeps its old HP and MP.
                if (actorId == GameScreen.getInstance().getRoleId() && actorType == 0) {
                    if (GameScreen.player != null && !GameScreen.player.dirty) {
                        GameScreen.player.setHp(hp);
                        GameScreen.player.setMp(mp);
                    }
                } else {
                    // Actors that findActor does not return are skipped, so updates for unknown
                    // ids are dropped.
                    PathWalker actor = GameScreen.getInstance().findActor(actorType, actorId);
                    if (actor != null) {
                        actor.setHp(hp);
                        actor.setMp(mp);
                    }
                }
                break;
            }

            case 544: {
                long attackerId = in.readLong();
                byte attackerType = in.readByte();
                long victimId = in.readLong();
                byte victimType = in.readByte();
                long spellId = in.readLong();
                in.readLong();
                in.readLong();
                byte hitType = in.readByte();
                boolean byPlayer = false;
                boolean hasDamage = false;
                PathWalker player = GameScreen.player;
                long damage = 0L;
                long hp = 0L;
                // Only hit types 1 and 2 carry the damage and the HP left. For any other type
                // damage stays 0 and the target keeps its own HP.
                if (hitType == 1 || hitType == 2) {
                    hasDamage = true;
                    damage = in.readLong();
                    hp = in.readLong();
                }

                // Attacker side: another entity, or the local player
                if (attackerId != GameScreen.getInstance().getRoleId()) {
                    Walker mob = GameScreen.getInstance().findActor(attackerType, attackerId);
                    if (mob != null) {
                        mob.castSkill(spellId);
                    }
                } else if (player != null && attackerId == GameScreen.getInstance().getRoleId() && attackerType == 0) {
                    byPlayer = true;
                    SpellEffect.spawnEffect(spellId, GameScreen.player);
                    if (SpellEffect.isBasicAttack(spellId)) {
                        GameScreen.player.setState((byte) 3);
                    } else {
                        GameScreen.player.startCast(spellId);
                    }
                }

                // Victim side: the local player, or another actor
                if (victimId == GameScreen.getInstance().getRoleId() && victimType == 0) {
                    // The attacker is looked up again here because the earlier lookup only runs
                    // inside the attacker branch.
                    Walker mob = GameScreen.getInstance().findActor(attackerType, attackerId);
                    if (player != null && !player.dirty) {
                        if (hasDamage) {
                            if (mob != null) {
                                GameState.setTargetIfNone(mob);
                                // The last applyHit argument comes from the attacker's side. A mob
                                // at x 120 against a player at x 100 gives 0, and a mob at x 80
                                // gives 1. Without a found attacker it is 0.
                                if (mob.getPosX() >= player.getPosX()) {
                                    player.applyHit(spellId, damage, hp, hitType, 0, 0);
                                } else {
                                    player.applyHit(spellId, damage, hp, hitType, 0, 1);
                                }
                            } else {
                                player.applyHit(spellId, damage, hp, hitType, 0, 0);
                            }
                        } else {
                            // Without damage data, the player's current HP is passed in as the HP
                            // value.
                            player.applyHit(spellId, damage, player.getHp(), hitType, 0, 0);
                        }
                    }
                } else {
                    PathWalker actor = GameScreen.getInstance().findActor(victimType, victimId);
                    if (actor != null) {
                        if (hasDamage) {
                            if (player != null) {
                                if (player.getPosX() > actor.getPosX()) {
                                    // The fifth argument is 1 when the local player struck and 2
                                    // otherwise. The last argument is 0 when the player stands
                                    // strictly right of the victim, and 1 at an equal or smaller
                                    // x.
                                    actor.applyHit(spellId, damage, hp, hitType, byPlayer ? 1 : 2, 0);
                                } else {
                                    actor.applyHit(spellId, damage, hp, hitType, byPlayer ? 1 : 2, 1);
                                }
                            } else {
                                actor.applyHit(spellId, damage, hp, hitType, byPlayer ? 1 : 2, 0);
                            }
                        } else {
                            actor.applyHit(spellId, damage, actor.getHp(), hitType, byPlayer ? 1 : 2, 0);
                        }
                    }
                }
                break;
            }

            case 576: {
                long actorId = in.readLong();
                byte actorType = in.readByte();
                byte count = in.readByte();
                PathWalker actor;
                if (actorId == GameScreen.getInstance().getRoleId() && actorType == 0) {
                    actor = GameScreen.player;
                } else {
                    actor = GameScreen.getInstance().findActor(actorType, actorId);
                }
                if (actor != null) {
                    // A count of 0 clears the actor's slots. Otherwise each entry is a long id, a
                    // type byte and a long value, 17 bytes in all, and any type other than 1 is
                    // recorded as type 0. A negative count reads no entries and clears nothing.
                    if (count == 0) {
                        actor.clearSlots();
                    } else {
                        for (int i = 0; i < count; i++) {
                            long slotId = in.readLong();
                            byte slotType = in.readByte();
                            long slotValue = in.readLong();
                            if (slotType == 1) {
                                actor.recordSlot(1, slotId, slotValue);
                            } else {
                                actor.recordSlot(0, slotId, slotValue);
                            }
                        }
                    }
                }
                break;
            }

            case 800: {
                byte flag = in.readByte();
                System.out.println("receive alive info(复活点) " + flag);
                // Flag 0 closes the dialog and flag 1 carries a message to show; any other value
                // reads nothing further.
                if (flag == 0) {
                    GameScreen.getInstance().hideDialog();
                } else if (flag == 1) {
                    String message = in.readUTF();
                    GameScreen.getInstance().showMessage(message);
                    GameScreen.getInstance().refresh();
                }
                break;
            }

            case 784: {
                byte flag = in.readByte();
                System.out.println("receive alive info(原地复活) " + flag);
                // Flag 0 revives the player where it stands, with state 0 and HP 2, and returns
                // the screen to state 0. The screen refreshes for every flag.
                if (flag == 0) {
                    GameScreen.player.setState((byte) 0);
                    GameScreen.player.setHp(2L);
                    GameScreen.player.update();
                    GameScreen.getInstance().enterState((byte) 0, 0);
                } else if (flag == 1) {
                    String message = in.readUTF();
                    GameScreen.getInstance().showMessage(message);
                }
                GameScreen.getInstance().refresh();
                break;
            }

            case 816:
                // The leading id is discarded; only the caster name is kept for MenuScreen
                // sub-state 1.
                in.readLong();
                MenuScreen.casterName = in.readUTF();
                MenuScreen.getInstance().setSubState(1);
                break;

            case 1040: {
                byte flag = in.readByte();
                if (flag == 1) {
                    String message = in.readUTF();
                    GameScreen.getInstance().addChatLine(message);
                }
                break;
            }

            case 1056: {
                in.readLong();
                String message = in.readUTF();
                GameScreen.getInstance().showInvite((byte) 2, (byte) 0, message, "向你发送了切磋邀请");
                break;
            }

            case 1072:
                GameState.setDueling(in.readLong(), true);
                break;

            case 1088: {
                // The result byte comes before the id and is only printed; that id then has its
                // duel flag cleared.
                byte result = in.readByte();
                GameState.setDueling(in.readLong(), false);
                System.out.println("Pk end " + result);
                break;
            }

            case 1296: {
                GameState.pkEnabled = in.readBoolean();
                String message = in.readUTF();
                // A null or empty message shows nothing, and the screen refreshes only while
                // canvasState is 26 and MenuScreen.state is 9.
                if (message != null && message.length() > 0) {
                    GameScreen.getInstance().showMessage(message);
                }
                if (GameScreen.canvasState == 26 && MenuScreen.state == 9) {
                    GameScreen.getInstance().refresh();
                }
                break;
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Each case writes a body length equal to the payload bytes that follow: 327952 sends two
     * unsigned shorts and a long, so 2 + 2 + 8 = 12. Unknown ids write nothing.
     */
    public static void writePacket(ByteStream out, int cmdId) {
        switch (cmdId) {
            case 327952:
                out.writeInt(cmdId);
                out.writeUnsignedShort(12);
                out.writeUnsignedShort(GameScreen.getInstance().getSessionId());
                out.writeUnsignedShort(GameScreen.getInstance().getTargetType());
                out.writeLong(GameState.targetId);
                break;

            case 328464:
            // These three ids share an empty body, so only the id and a zero length are sent.
            case 328480:
            case 328496:
                out.writeInt(cmdId);
                out.writeUnsignedShort(0);
                System.out.println("request relive");
                break;

            case 328720:
                // With no current target nothing is written for this id, not even the command id.
                // The long that is sent comes from ChatPanel's targetId.
                if (GameScreen.currentTarget != null) {
                    out.writeInt(cmdId);
                    out.writeUnsignedShort(8);
                    out.writeLong(ChatPanel.getInstance().targetId);
                }
                break;

            case 328736:
                out.writeInt(cmdId);
                out.writeUnsignedShort(1);
                // Sends true only while inviteAnswer is 0.
                out.writeBoolean(GameScreen.inviteAnswer == 0);
                break;

            case 328976:
                out.writeInt(cmdId);
                out.writeUnsignedShort(1);
                // Sends the opposite of the current pkEnabled.
                out.writeBoolean(!GameState.pkEnabled);
                break;

            default:
                break;
        }
    }
}
