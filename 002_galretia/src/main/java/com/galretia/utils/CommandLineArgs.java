package com.galretia.utils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Command line of an external program (executable and arguments, each argument kept
 * as one item whatever it contains) with its working directory.
 */
public class CommandLineArgs implements Cloneable {

    private Vector<String> args = new Vector<String>();
    private File currentDirectory = null;

    /**
     * @param executable path of the program
     */
    public CommandLineArgs(String executable) {
        args.add(executable);
    }

    /**
     * Add an argument.
     */
    public void appendArg(String arg) {
        args.add(arg);
    }

    /**
     * Add an option followed by its value.
     */
    public void appendArg(String option, String value) {
        args.add(option);
        args.add(value);
    }

    /**
     * Add the arguments of a string: split on white spaces, double quotes group words.
     * @param options the arguments, may be null
     */
    public void appendStringAsArgs(String options) {
        if (options == null)
            return;
        StringBuffer current = new StringBuffer();
        boolean inQuotes = false;
        boolean hasArg = false;
        for (int i = 0; i < options.length(); i++) {
            char c = options.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                hasArg = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    hasArg = false;
                }
            } else {
                current.append(c);
                hasArg = true;
            }
        }
        if (hasArg)
            args.add(current.toString());
    }

    /**
     * Set the working directory of the program.
     * @param directory an existing folder
     * @return false if the folder does not exist
     */
    public boolean setCurrentDirectory(String directory) {
        if (directory == null)
            return false;
        File dir = new File(directory);
        if (!dir.isDirectory())
            return false;
        currentDirectory = dir;
        return true;
    }

    /**
     * Start the program.
     * @return the process started
     * @throws IOException the program cannot be started
     */
    public Process exec() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(new Vector<String>(args));
        if (currentDirectory != null)
            builder.directory(currentDirectory);
        return builder.start();
    }

    /**
     * Write the command line to the log.
     */
    public void print() {
        MessageStack.getInstance().addText(toString());
    }

    /**
     * @return the command line, arguments holding spaces between double quotes
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.elementAt(i);
            if (i > 0)
                sb.append(' ');
            if (arg == null)
                sb.append("\"\"");
            else if (arg.length() == 0 || arg.indexOf(' ') >= 0 || arg.indexOf('\t') >= 0)
                sb.append('"').append(arg).append('"');
            else
                sb.append(arg);
        }
        return sb.toString();
    }

    /**
     * @return a copy of the command line that can be completed independently
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        try {
            CommandLineArgs copy = (CommandLineArgs) super.clone();
            copy.args = (Vector<String>) args.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
