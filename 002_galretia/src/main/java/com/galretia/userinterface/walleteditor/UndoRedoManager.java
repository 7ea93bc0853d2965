package com.galretia.userinterface.walleteditor;

import java.util.Stack;

/**
 * Undo / redo history of the wallet editor commands (shared by all panes of the main window).
 */
public final class UndoRedoManager {

    /** Commands done, last one on top */
    private Stack<CommandHolder> undoStack = new Stack<CommandHolder>();

    /** Commands undone, last one on top */
    private Stack<CommandHolder> redoStack = new Stack<CommandHolder>();

    /**
     * Constructor.
     */
    public UndoRedoManager() {
    }

    /**
     * Execute a command; if it did something, it can be undone, and what was undone can no longer be redone.
     *
     * @param command the command
     */
    public void execCommand(CommandHolder command) {
        if (command != null && command.execute()) {
            undoStack.push(command);
            redoStack.clear();
        }
    }

    /**
     * Undo the last command.
     */
    public void undo() {
        if (!undoStack.isEmpty()) {
            CommandHolder command = undoStack.pop();
            command.unexecute();
            redoStack.push(command);
        }
    }

    /**
     * Redo the last command undone.
     */
    public void redo() {
        if (!redoStack.isEmpty()) {
            CommandHolder command = redoStack.pop();
            command.rexecute();
            undoStack.push(command);
        }
    }

    /**
     * Forget every command (a new wallet is shown).
     */
    public void reset() {
        undoStack.clear();
        redoStack.clear();
    }

    /**
     * @return the name of the command undo would undo, null if none
     */
    public String getUndoCmdName() {
        if (undoStack.isEmpty()) {
            return null;
        }
        return undoStack.peek().getName();
    }

    /**
     * @return the name of the command redo would redo, null if none
     */
    public String getRedoCmdName() {
        if (redoStack.isEmpty()) {
            return null;
        }
        return redoStack.peek().getName();
    }
}
