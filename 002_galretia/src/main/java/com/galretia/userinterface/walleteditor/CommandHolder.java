package com.galretia.userinterface.walleteditor;

import java.util.Vector;

/**
 * A command of the wallet editor that can be undone and redone (see {@link UndoRedoManager}).
 * <p>
 * Subclasses do the work in {@link #execute()}, and restore the state before it in {@link #unexecute()}.
 * A command that changes the clipboard keeps the previous clipboard with {@link #saveClipBoard()}
 * and puts it back with {@link #restoreClipBoard()}.
 */
public abstract class CommandHolder {

    /** The wallet editor the command works on */
    private WalletEditorUI editor;

    /** Name of the command, shown in the Undo / Redo menu items */
    private String name;

    /** Copy of the clipboard before the command */
    private Vector<String> savedClipboard = null;

    /**
     * Constructor.
     *
     * @param editor the wallet editor the command works on
     * @param name the (localized) name of the command
     */
    public CommandHolder(WalletEditorUI editor, String name) {
        this.editor = editor;
        this.name = name;
    }

    /**
     * Do the command.
     *
     * @return true if something was done (the command can then be undone)
     */
    abstract boolean execute();

    /**
     * Undo the command.
     */
    abstract void unexecute();

    /**
     * Do the command again after it was undone.
     */
    abstract void rexecute();

    /**
     * @return the name of the command
     */
    public String getName() {
        return name;
    }

    /**
     * Keep a copy of the clipboard of the editor.
     */
    void saveClipBoard() {
        savedClipboard = new Vector<String>(editor.getClipboard());
    }

    /**
     * Put back the clipboard kept by {@link #saveClipBoard()}.
     */
    void restoreClipBoard() {
        if (savedClipboard != null) {
            editor.setClipboard(new Vector<String>(savedClipboard));
        }
    }
}
