/*
 * Singleton TCP client that frames, queues and dispatches the game's packets. sendPacket encodes a
 * request with buildPacket, whose high 16 bits pick the encoder, adds it to sendQueue and, while
 * no socket exists, starts a thread that connects through run. connect opens the server chosen by
 * GameScreen's selected index and starts two polling threads: one writes the send queue and
 * keep-alive pings, the other reads frames into receiveQueue. The game thread drains that queue
 * through processReceived, which routes each frame by its group byte to a handler class.
 * disconnect stops both loops, closes the socket and streams, and clears the static connected
 * flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class ServerConnection implements Runnable {

    private SocketConnection socket;
    private SocketConnection spareSocket;
    private DataInputStream input;
    private DataOutputStream output;
    private LoopRunner sendLoop;
    /**
     * Holds encoded packets from buildPacket in send order. connect leaves it as it is, so packets
     * queued while offline go out once the link opens, but disconnect empties it.
     */
    public Vector sendQueue;
    private LoopRunner receiveLoop;
    /**
     * Each element is one frame as received: a 4-byte header, a 2-byte body length, then the body.
     * The receive thread fills it and processReceived empties it.
     */
    private Vector receiveQueue;
    /**
     * Set at the end of disconnect and cleared by connect. While it is set, further disconnect
     * calls only reset the keep-alive fields.
     */
    public static boolean closed;
    public static short packetSequence;
    public static ServerConnection instance;
    /**
     * Keep-alive timer. idleReset tells sendQueued to start a new silence window at the current
     * time, and idleStartTime holds the start of that window.
     */
    public boolean idleReset;
    public long idleStartTime;
    public static boolean autoReconnect;
    /**
     * run sets this from connect's result and disconnect clears it; run connects only while it is
     * false.
     */
    public static boolean connected;
    /**
     * Every disconnect turns this off, so it must be set again after reconnecting for pings to
     * resume.
     */
    public static boolean keepAliveEnabled;
    public static String[] serverEntries;
    public static String[] serverNames;
    public static String[] serverUrls;
    public static String[] serverIds;

    /**
     * Polling loop body whose stopLoop ends its thread after the current pass.
     */
    private interface LoopRunner extends Runnable {

        public abstract void stopLoop();

    }

    static {
        // Pairs of socket address and display label.
        serverEntries = new String[] {
        "socket://203.0.113.1:4321",
        "MTK服务器(正常)", "socket://203.0.113.2:4321",
        "开发服务器(正常)", "socket://203.0.113.3:39999",
        "花果山(正常)"
        };
        closed = false;
        packetSequence = 0;
        instance = null;
        autoReconnect = true;
        connected = false;
        keepAliveEnabled = false;
    }

    /**
     * Private constructor; the single instance comes from getInstance, which creates it on first
     * call.
     */
    private ServerConnection() {
        socket = null;
        spareSocket = null;
        input = null;
        output = null;
        sendLoop = null;
        sendQueue = new Vector();
        receiveLoop = null;
        receiveQueue = new Vector();
        idleReset = true;
    }

    public static ServerConnection getInstance() {
        if (instance == null) {
            instance = new ServerConnection();
        }
        return instance;
    }

    /**
     * Old stream and loop references and pending received frames are dropped before the socket is
     * opened, while the send queue is kept.
     */
    private boolean connect() {
        try {
            closed = false;
            input = null;
            output = null;
            sendLoop = null;
            receiveLoop = null;
            receiveQueue.removeAllElements();
            // An index outside serverUrls or an unreachable server throws here and is handled by
            // the catch below.
            socket = (SocketConnection)Connector.open(serverUrls[GameScreen.getInstance().selectedIndex], Connector.READ_WRITE, false);
            // KEEPALIVE is turned on. A nonzero DELAY leaves small-write batching enabled, and
            // LINGER lets close wait up to 5 seconds for unsent output.
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            socket.setSocketOption(SocketConnection.DELAY, 10);
            socket.setSocketOption(SocketConnection.LINGER, 5);
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();
            // Each loop starts its thread as soon as it is built. Clearing loopThread ends the
            // loop after the current pass. Leaving the loop tears down the whole connection, so
            // either thread stopping closes both; a loop that a disconnect already stopped leaves
            // the next connection alone.
            sendLoop = new LoopRunner() {

                private Thread loopThread;
                private final ServerConnection owner;

                {
                    owner = ServerConnection.this;
                    loopThread = new Thread(this);
                    loopThread.start();
                }

                public void stopLoop() {
                    loopThread = null;
                }

                public void run() {
                    Thread thread = Thread.currentThread();
                    while (loopThread == thread) {
                        try {
                            // False means sendQueued failed and has already disconnected, so the
                            // loop only needs to stop.
                            if (!ServerConnection.invokeSend(owner)) {
                                stopLoop();
                            }
                            synchronized (this) {
                                // Paces the loop at about one pass per 100 ms. Nothing in this
                                // class notifies this object, so each wait runs its full timeout.
                                wait(100L);
                            }
                            Thread.yield();
                        } catch (Exception e) {
                            GameUiPainter.addLog(new StringBuffer().append("sm8:").append(e.toString()).toString());
                            stopLoop();
                            e.printStackTrace();
                        }
                    }
                    if (owner.sendLoop == this) {
                        owner.disconnect();
                    }
                }
            };
            receiveLoop = new LoopRunner() {

                private Thread loopThread;
                private final ServerConnection owner;

                {
                    owner = ServerConnection.this;
                    loopThread = new Thread(this);
                    loopThread.start();
                }

                public void stopLoop() {
                    loopThread = null;
                }

                public void run() {
                    Thread thread = Thread.currentThread();
                    while (loopThread == thread) {
                        try {
                            // False when input is gone or a read failed. Each pass reads at most
                            // one frame.
                            if (!ServerConnection.invokeReceive(owner)) {
                                stopLoop();
                            }
                            synchronized (this) {
                                wait(100L);
                            }
                            Thread.yield();
                        } catch (Exception e) {
                            GameUiPainter.addLog(new StringBuffer().append("sm7:").append(e.toString()).toString());
                            e.printStackTrace();
                        }
                    }
                    if (owner.receiveLoop == this) {
                        owner.disconnect();
                    }
                }
            };
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm1:").append(e.toString()).toString());
            // Cleans up whatever was opened before the failure. Returning false leaves connected
            // false and socket null, so the next sendPacket starts another attempt.
            disconnect();
            GameScreen.getInstance().showMessage("网络连接失败，请重新连接");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each resource is closed in its own try, so one failure does not skip the others. Queued
     * outgoing packets and unprocessed received frames are discarded.
     */
    public void disconnect() {
        keepAliveEnabled = false;
        idleReset = true;
        idleStartTime = 0L;
        if (closed) {
            return;
        }
        try {
            sendQueue.removeAllElements();
            // Stopping the loops clears sendLoop and receiveLoop, so when their threads exit they
            // find they are no longer current and do not call disconnect again.
            if (sendLoop != null) {
                sendLoop.stopLoop();
                sendLoop = null;
            }
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm2:").append(e.toString()).toString());
        }
        try {
            if (receiveLoop != null) {
                receiveLoop.stopLoop();
                receiveLoop = null;
                receiveQueue.removeAllElements();
            }
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm2:").append(e.toString()).toString());
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm2:").append(e.toString()).toString());
        }
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm2:").append(e.toString()).toString());
        }
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm2:").append(e.toString()).toString());
        }
        closed = true;
        connected = false;
    }

    /**
     * Synchronized on the instance, so threads started by several quick sendPacket calls connect
     * one at a time. After a success the later threads see connected and return; after a failure
     * the next one retries.
     */
    public synchronized void run() {
        if (!connected) {
            connected = connect();
        }
    }

    public void sendPacket(int type) {
        byte[] data = buildPacket(type);
        sendQueue.addElement(data);
        // socket stays null until Connector.open returns, and again after a disconnect. Every call
        // in that window starts another thread, and run's lock keeps those threads from connecting
        // at the same time.
        if (socket == null) {
            try {
                (new Thread(this)).start();
            } catch (Exception e) {
                GameUiPainter.addLog(new StringBuffer().append("sm3:").append(e.toString()).toString());
            }
        }
    }

    /**
     * Frame layout is a big-endian int header, a signed short body length, then the body. The
     * available() check keeps an idle pass from blocking, but once a frame starts, the reads block
     * until all of it has arrived.
     */
    private boolean receivePacket() {
        try {
            ByteStream bs = new ByteStream();
            if (input == null) {
                return false;
            }
            if (input.available() <= 0) {
                return true;
            }
            bs.writeInt(input.readInt());
            short len = input.readShort();
            bs.writeUnsignedShort(len);
            for (int i = 0; i < len; i++) {
                bs.writeByte(input.readByte());
            }
            receiveQueue.addElement(bs.toByteArray());
            return true;
        } catch (Exception e) {
            disconnect();
            GameScreen.getInstance().showMessage("网络连接失败，请重新连接");
            GameUiPainter.addLog(new StringBuffer().append("sm4:").append(e.toString()).toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shares the instance lock with run. Writes every queued packet in order, skipping null
     * entries but still removing them, then flushes on every pass even when nothing was written.
     */
    private synchronized boolean sendQueued() {
        try {
            if (sendQueue.size() != 0) {
                while (sendQueue.size() != 0) {
                    byte[] data = (byte[])sendQueue.elementAt(0);
                    if (data != null) {
                        output.write(data);
                    }
                    sendQueue.removeElementAt(0);
                }
                idleReset = true;
            } else if (keepAliveEnabled) {
                // Send an empty packet after a minute of silence to keep the link alive.
                long now = System.currentTimeMillis();
                if (idleReset) {
                    idleStartTime = now;
                    idleReset = false;
                }
                // A window starts on the first idle pass after any send. For example, if it starts
                // at 1,000,000 ms, a ping is queued on the first pass at or after 1,060,000 ms.
                if (now - idleStartTime >= 60000L) {
                    // The ping is packet type 0. It is only queued here and is written on the next
                    // pass, and because socket is set, no connect thread is started.
                    getInstance().sendPacket(0);
                    idleReset = true;
                } else if (now - idleStartTime < 0L) {
                    idleReset = true;
                }
            }
            output.flush();
            return true;
        } catch (Exception e) {
            disconnect();
            GameScreen.getInstance().showMessage("网络连接失败，请重新连接");
            GameUiPainter.addLog(new StringBuffer().append("sm5:").append(e.toString()).toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the caller's thread. Each packet is removed only after its handler returns. If a
     * handler throws, that packet is dropped, GameScreen.waiting is cleared, and the
     * remaining packets wait for the next call.
     */
    public void processReceived() {
        try {
            if (receiveQueue.size() > 0) {
                while (receiveQueue.size() != 0) {
                    byte[] data = (byte[])receiveQueue.elementAt(0);
                    dispatchPacket(data);
                    receiveQueue.removeElementAt(0);
                }
            }
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm6:").append(e.toString()).toString());
            receiveQueue.removeElementAt(0);
            GameScreen.waiting = false;
            e.printStackTrace();
        }
    }

    /**
     * The header is read in this order: one skipped byte, the group byte, a short category passed
     * to the handler, and the skipped body-length short, which leaves bs at the body. Groups 7, 9,
     * 10 and 32 all go to ItemProtocol, unlisted groups are ignored, and the result is always
     * true.
     */
    public static boolean dispatchPacket(byte[] data) {
        ByteStream bs = new ByteStream(data);
        bs.readByte();
        byte group = bs.readByte();
        short category = bs.readShort();
        bs.readShort();
        switch (group) {
            case 11:
                PacketHandler.handleEvent(category, bs);
                break;
            case 1:
                RoleSelectPacketHandler.handleMessage(category, bs);
                break;
            case 2:
                GamePacketHandler.dispatchIncoming(category, bs);
                break;
            case 3:
                PlayerDataPacketHandler.handleMessage(category, bs);
                break;
            case 4:
                PacketHandler2.handlePacket(category, bs);
                break;
            case 5:
                PacketHandler4.dispatchPacket(category, bs);
                break;
            case 6:
                ServerInfoPacketHandler.handleNpcPacket(category, bs);
                break;
            case 9:
                ItemProtocol.handleMessage(category, bs);
                break;
            case 10:
                ItemProtocol.handleMessage(category, bs);
                break;
            case 14:
                PacketHandler3.handleMessage(category, bs);
                break;
            case 24:
                ChatPanel.getInstance().handleGuildPacket(category, bs);
                break;
            case 15:
                ChatPanel.getInstance().handleMailPacket(category, bs);
                break;
            case 13:
                ChatPanel.getInstance().handleEquipPacket(category, bs);
                break;
            case 18:
                SkillPacketHandler.dispatchPacket(category, bs);
                break;
            case 16:
                ChatPanel.getInstance().handleFriendPacket(category, bs);
                break;
            case 25:
                ChatPanel.getInstance().handleChatPacket(category, bs);
                break;
            case 23:
                ChatPanel.getInstance().handleTeamPacket(category, bs);
                break;
            case 7:
                ItemProtocol.handleMessage(category, bs);
                break;
            case 8:
                MissionPackets.handleMessage(category, bs);
                break;
            case 32:
                ItemProtocol.handleMessage(category, bs);
                break;
            case 33:
                System.out.println(new StringBuffer().append("-宝典--").toString());
                TreasureProtocol.dispatchPacket(category, bs);
                break;
            case 34:
                System.out.println("233232");
                ListPacketHandler.handleListUpdate(category, bs);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The high 16 bits pick the encoder and the whole value is passed on; for example, 0x00050003
     * gives group 5 and PacketHandler4.writePacket. Group 0 writes the value itself as the header
     * with a zero body length, which is the keep-alive sent by sendPacket(0). Groups not listed
     * write nothing.
     */
    public static byte[] buildPacket(int packedType) {
        ByteStream bs = new ByteStream();
        switch ((packedType & 0xffff0000) >> 16) {
            case 0:
                bs.writeInt(packedType);
                bs.writeUnsignedShort(0);
                break;
            case 1:
                RoleSelectPacketHandler.writeResponse(bs, packedType);
                break;
            case 2:
                GamePacketHandler.writeOutgoing(bs, packedType);
                break;
            case 3:
                PlayerDataPacketHandler.writeResponse(bs, packedType);
                break;
            case 4:
                PacketHandler2.writePacket(bs, packedType);
                break;
            default:
                if ((packedType & 0xffff0000) >> 16 == 5) {
                    PacketHandler4.writePacket(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 11) {
                    PacketHandler.encodeRequest(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 14) {
                    PacketHandler3.writeMessage(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 18) {
                    SkillPacketHandler.writePacket(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 6) {
                    ServerInfoPacketHandler.writeNpcRequest(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 10) {
                    ItemProtocol.writeReply(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 32) {
                    ItemProtocol.writeReply(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 8) {
                    MissionPackets.writeRequest(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 33) {
                    TreasureProtocol.sendTreasureRequest(bs, packedType);
                } else if ((packedType & 0xffff0000) >> 16 == 34) {
                    ListPacketHandler.writeListRequest(bs, packedType);
                }
                break;
        }
        return bs.toByteArray();
    }

    /**
     * Always consumes count bytes from bs. If UTF-8 decoding fails, the error is logged and an
     * empty string is returned.
     */
    public static String readString(int count, ByteStream bs) {
        byte[] data = bs.readBytes(count);
        String s = "";
        try {
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("sm:").append(e.toString()).toString());
        }
        return s;
    }

    /**
     * Called on each pass of the receive loop; its result decides whether that loop continues.
     */
    public static boolean invokeReceive(ServerConnection conn) {
        return conn.receivePacket();
    }

    /**
     * Called on each pass of the send loop; its result decides whether that loop continues.
     */
    public static boolean invokeSend(ServerConnection conn) {
        return conn.sendQueued();
    }

}
