/*
 * The start command's launcher: the stand-in server (the game's server can't be had) on the given port,
 * then the MIDlet in MicroEmulator's window, loaded from the jar and JAD as a phone would load it. A line
 * typed into the console goes to the players as a system pop-up.
 * Run: java -cp TEST_CLASSPATH standin.Play PORT JAD
 */
package standin;

public final class Play {

    public static void main(String[] args) throws Exception {
        StandInServer.start(Integer.parseInt(args[0])).readConsole();
        org.microemu.app.Main.main(new String[] {"--resizableDevice", "240", "320", args[1]});
    }
}
