/*
 * A plain stand-in for the game's server, which can't be had. It listens on 127.0.0.1 and answers every
 * request the client sends from a small in-memory world (accounts made on first login, roles, two maps
 * and a dungeon with portals, NPCs, shops, missions, monsters, items, skills, friends, teams, guilds,
 * mail, trade and chat), computing each reply from the request. No AI, balance or storage: the world
 * lives as long as the process. Item-mall purchases are paid with real money through the carrier, so
 * they are answered unpaid unless a test sets mallPaid. Each line typed into its console goes to every
 * player in the world as a system pop-up, as an operator's announcement.
 * Run: java -cp CLASSES standin.StandInServer [PORT]   (default port 4321)
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class StandInServer {

    /** Item-mall purchases succeed only when set; nothing outside the tests sets it. */
    public static boolean mallPaid = false;

    /** Every frame and note, e.g. "c1 <- 0x00010100" (request) and "c1 -> 0x00010100" (reply or push). */
    public final Vector<String> log = new Vector<>();

    final World world = new World(this);
    private final ServerSocket socket;
    private final List<Session> all = new ArrayList<>();
    private int connections;

    private StandInServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "stand-in server " + getPort());
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        List<Session> open;
        synchronized (all) {
            open = new ArrayList<>(all);
        }
        for (Session s : open) {
            s.close();
        }
        world.timer.cancel();
    }

    /** The request types a connection sent, in order, as "0x00010100"; connections count from 1. */
    public List<String> requests(int connection) {
        synchronized (all) {
            for (Session s : all) {
                if (s.number == connection) {
                    return new ArrayList<>(s.requests);
                }
            }
        }
        return new ArrayList<>();
    }

    /** A system pop-up (33/0x310: title, text) to every role in the world. */
    public void announce(String title, String text) {
        synchronized (world) {
            for (World.Role r : world.onlineRoles()) {
                world.send(r, 0x210310, new Out().u(title).u(text));
            }
        }
    }

    /** Sends each line typed into the console as an announcement, in the background. */
    void readConsole() {
        Thread console = new Thread(() -> {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        announce("系统公告", line.trim());
                    }
                }
            } catch (IOException e) {
                // no console
            }
        }, "stand-in console");
        console.setDaemon(true);
        console.start();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Session s;
                synchronized (all) {
                    s = new Session(this, client, ++connections);
                    all.add(s);
                }
                synchronized (world) {
                    world.sessions.add(s);
                }
                note(s, "connected from " + client.getRemoteSocketAddress());
                Thread t = new Thread(s, "stand-in c" + s.number);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("stand-in server: " + e);
                }
            }
        }
    }

    void frame(Session s, String direction, int type, byte[] body) {
        StringBuilder line = new StringBuilder("c" + s.number + " " + direction + " " + Session.hex(type));
        log.add(line.toString());
        line.append(" (").append(body.length).append(" bytes)");
        for (int i = 0; i < body.length && i < 24; i++) {
            line.append(i == 0 ? " " : "").append(String.format("%02x", body[i] & 0xff));
        }
        System.out.println("[stand-in] " + line + (body.length > 24 ? "..." : ""));
    }

    void note(Session s, String text) {
        String line = "c" + s.number + " " + text;
        log.add(line);
        System.out.println("[stand-in] " + line);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4321);
        System.out.println("[stand-in] game server stand-in listening on 127.0.0.1:" + server.getPort());
        server.readConsole();
        Thread.currentThread().join();
    }
}
