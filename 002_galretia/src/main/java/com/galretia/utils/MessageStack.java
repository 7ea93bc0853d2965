package com.galretia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * The log of the program (singleton, thread-safe).
 * <br>Every line goes to the standard output and to the file <code>&lt;user home path&gt;galretia.log</code>
 * (rewritten at each start). Lines written before the user home path is known (start-up) are kept
 * and written to the file when it opens.
 */
public final class MessageStack {

    private static final String LOG_FILE = "galretia.log";

    private static MessageStack instance = null;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final Vector<String> pending = new Vector<String>();
    private PrintWriter writer = null;
    private boolean closed = false;
    private MessageInfo lastMessage = null;

    private MessageStack() {
    }

    public static synchronized MessageStack getInstance() {
        if (instance == null) {
            instance = new MessageStack();
        }
        return instance;
    }

    /**
     * Log a text line
     */
    public synchronized void addText(String text) {
        write(text);
    }

    /**
     * Log a message; it becomes the last message
     */
    public synchronized void addMessage(MessageInfo message) {
        if (message == null) {
            return;
        }
        lastMessage = message;
        write(message.toString());
    }

    /**
     * Log an exception with its stack trace
     */
    public synchronized void addException(Throwable e) {
        if (e == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        write(sw.toString().trim());
    }

    /**
     * @return the last message added, or null
     */
    public synchronized MessageInfo getLastMessage() {
        return lastMessage;
    }

    /**
     * Close the log file (the next lines go to the standard output only)
     */
    public synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
        closed = true;
    }

    private void write(String text) {
        String line = dateFormat.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + text;
        System.out.println(line);
        if (closed) {
            return;
        }
        if (writer == null && !open()) {
            pending.add(line);
            return;
        }
        writer.println(line);
        writer.flush();
    }

    /**
     * Open the log file once the user home path is known
     */
    private boolean open() {
        String path = SystemProperties.getInstance().getUserHomePath();
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, LOG_FILE)), "UTF-8"));
        } catch (IOException e) {
            System.out.println("Cannot open the log file " + path + LOG_FILE + ": " + e);
            closed = true;
            pending.clear();
            return false;
        }
        for (int i = 0; i < pending.size(); i++) {
            writer.println(pending.get(i));
        }
        pending.clear();
        writer.flush();
        return true;
    }
}
