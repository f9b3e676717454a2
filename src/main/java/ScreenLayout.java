/**
 * Per-session layout hook run by GameState.reloadScreen each time the world is entered. No state
 * that it would reset is kept anywhere in the program, so reset has nothing to do.
 */
public class ScreenLayout {

    public static void reset() {
    }
}
