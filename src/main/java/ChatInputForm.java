/*
 * Chat entry form: a text field for the message plus an image hint, with four commands. Each
 * command calls into the ChatPanel singleton, either sending the typed text or passing this form
 * to an emoticon or item picker, and then always switches the display back to the GameScreen
 * singleton.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class ChatInputForm extends Form implements CommandListener {

    private Command okCommand;
    private Command backCommand;
    private Command addEmojiCommand;
    private Command addItemCommand;
    public TextField inputField;
    private ImageItem hintItem;

    public ChatInputForm(String title, String text, int size) {
        super(title);
        inputField = new TextField("输入聊天信息", text, size, TextField.ANY);
        append(inputField);
        // GameState.emoticonImage is read once here, so assigning a new image to that field later
        // does not change a form that already exists.
        hintItem = new ImageItem("#+数字0-9添加表情符号", GameState.emoticonImage, ImageItem.LAYOUT_CENTER, "图片无法显示");
        append(hintItem);
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        addEmojiCommand = new Command("添加表情", Command.OK, 1);
        addItemCommand = new Command("添加道具", Command.OK, 1);
        addCommand(okCommand);
        addCommand(addEmojiCommand);
        addCommand(addItemCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Commands are matched by identity against the four fields, so only commands created in the
     * constructor act. The picker branches hand over this form itself, and returnToMain runs as
     * soon as each call into ChatPanel returns.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            ChatPanel.getInstance().sendChat(inputField.getString());
            returnToMain();
        } else if (cmd == backCommand) {
            ChatPanel.getInstance().updateSelection();
            returnToMain();
        } else if (cmd == addEmojiCommand) {
            ChatPanel.getInstance().openEmoticonPicker(this);
            returnToMain();
        } else if (cmd == addItemCommand) {
            ChatPanel.getInstance().openItemPicker(this);
            returnToMain();
        }
    }

    private void returnToMain() {
        Game.instance.setScreen(GameScreen.getInstance());
    }

}
