/*
 * Full-screen text entry with confirm and back commands. On confirm, the current
 * GameScreen.canvasState decides where the typed string goes: chat, the stored player name,
 * GameScreen input or MenuScreen number input. Either command then returns the display to the
 * GameScreen singleton.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class InputTextBox extends TextBox implements CommandListener {

    private Command confirmCommand;
    private Command backCommand;

    public InputTextBox(String title, String message, int maxChars, int constraints) {
        super(title, message, maxChars, constraints);
        confirmCommand = new Command("确认", Command.OK, 1);
        super.addCommand(confirmCommand);
        backCommand = new Command("返回", Command.CANCEL, 1);
        super.addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * The state is read when confirm is pressed, not when the box was opened. Any state other than
     * 9, 13, 14, 21, 22 or 26 discards the text but still returns to the game screen.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == confirmCommand) {
            if (GameScreen.canvasState == 14) {
                ChatPanel.getInstance().onTextSubmitted(getString());
            } else if (GameScreen.canvasState == 13) {
                GameScreen.inputName = getString();
            } else if (GameScreen.canvasState == 22 || GameScreen.canvasState == 21 || GameScreen.canvasState == 9) {
                GameScreen.getInstance().onInputSubmit(getString());
            } else if (GameScreen.canvasState == 26) {
                MenuScreen.getInstance().onNumberInput(getString());
            }
            returnToMain();
        }
        else if (cmd == backCommand) {
            returnToMain();
        }
    }

    private void returnToMain() {
        Game.instance.setScreen(GameScreen.getInstance());
    }

}
