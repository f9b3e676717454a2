/*
 * Handles the two commands of the nickname entry screen. The OK command checks the text and stores
 * it, and any other command returns to the game screen without saving. A name containing an ASCII
 * or full-width space is rejected: the field is cleared and a two-second alert is shown.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class NicknameCommandListener implements CommandListener {

    private TextField textField;


    public NicknameCommandListener(TextField nameTextField) {

        this.textField = nameTextField;

    }


    public void commandAction(Command command, Displayable displayable) {

        // Commands are told apart by their label text, so a command with any other label takes the
        // else branch.
        if (command.getLabel().equals("确定")) {

            String nickname = textField.getString();

            // nicknames must not contain ASCII or full-width spaces
            if (nickname.indexOf(" ") < 0 && nickname.indexOf("　") < 0) {

                GameScreen.inputName = textField.getString();

                // When the item index has reached the end of the option groups, the name field is
                // deactivated and the index moves past it.
                if (GameScreen.itemIndex == RoleSelectPacketHandler.optionGroups.length) {

                    GameScreen.nameField.deactivate();
                    GameScreen.itemIndex++;

                    GameScreen.introLabel = "确定";
                }

                Game.instance.setScreen(GameScreen.getInstance());
                return;
            }

            Alert errorPopup = new Alert("系统提示");

            errorPopup.setTimeout(2000);

            errorPopup.setString("昵称格式错误，请重新输入。");

            textField.setString("");

            Game.instance.setScreen(errorPopup);

        } else {

            Game.instance.setScreen(GameScreen.getInstance());
        }
    }
}
