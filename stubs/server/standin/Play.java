/*
 * The start command's launcher: the stand-in server (the game's server can't be had) on the given port,
 * then the MIDlet in MicroEmulator's window (240x320), loaded from its jar with the JAD's properties. A
 * line typed into the console goes to the players as a system pop-up.
 * Run: java -cp TEST_CLASSPATH standin.Play PORT JAR JAD
 */
package standin;

public final class Play {

    public static void main(String[] args) throws Exception {
        StandInServer.start(Integer.parseInt(args[0])).readConsole();
        org.microemu.app.Main.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", args[1],
                "--propertiesjad", args[2], "Game"});
    }
}
