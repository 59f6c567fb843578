package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import telderia.sudoku.SudokuGame;

/**
 * The code entry screen of the registration, and the check that a code belongs to a serial code.
 */
public final class CodeDialog extends Form implements CommandListener {

    private SudokuGame game;

    private TextField codeField;

    private Command okCommand;

    private Command backCommand;

    public CodeDialog(byte[] serialCode, SudokuGame game, String title, String text) {
        super(title);
        this.game = game;
        append(text);
        codeField = new TextField(SudokuGame.getText("lblCode"), "", 8, TextField.NUMERIC);
        append(codeField);
        okCommand = new Command(SudokuGame.getText("cmdOk"), Command.OK, 1);
        backCommand = new Command(SudokuGame.getText("cmdBack"), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        game.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        game.display.setCurrent(game.canvas);
        if (command == okCommand) {
            int code = 0;
            // An empty field or one that is not a number is a wrong code.
            try {
                code = Integer.parseInt(codeField.getString());
            } catch (NumberFormatException e) {
            }
            game.registerCode(code);
        }
    }

    /**
     * True when code is the number derived from the serial code: each byte of the serial,
     * enciphered with the serial as the key, gives one decimal digit. 0 is never a code.
     */
    public static boolean verifyCode(byte[] serial, int code) {
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey(serial);
        int expected = 0;
        for (int i = 0; i < serial.length; i++) {
            expected = expected * 10 + (cipher.crypt(serial[i]) & 0xff) % 10;
        }
        return code != 0 && code == expected;
    }
}
