package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft-key or menu command: an lcdui Command that also carries the browser's own action code.
 * The code is what the canvas dispatches when the command is chosen; the lcdui type and
 * priority only matter when the command is added to an lcdui screen.
 */
public class Command2 extends Command {

    /** The browser action code of this command. */
    public short id;

    /** Optional URL or action text carried with the command (service commands), else null. */
    public String target;

    public Command2(String label, short id) {
        // Defaults to a SCREEN command of priority 1; these only matter once the command is added
        // to an lcdui screen.
        this(label, id, Command.SCREEN, 1);
    }

    public Command2(String label, short id, int type, int priority) {
        super(label, type, priority);
        this.id = id;
    }

    public Command2(String label, short id, String target) {
        this(label, id, Command.SCREEN, 1);
        // Set after the delegating call, which leaves target null.
        this.target = target;
    }
}
