package com.galretia.utils;

import java.io.Serializable;

/**
 * A message of the program (error, warning, information).
 * <br>The cause is a message id ("$err.X", localised when shown) or a text already localised;
 * the details are free texts (exception messages, paths...) added to it.
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Severity: warning */
    public static final int WARNING = 0;
    /** Severity: information */
    public static final int INFO = 1;
    /** Severity: error */
    public static final int ERROR = 2;

    private final int severity;
    private final String code;
    private final String cause;
    private final StringBuffer details = new StringBuffer();

    /**
     * @param severity 0 warning, 1 information, 2 error
     * @param code the code of the message (e.g. "ERR-DD-FIL001")
     * @param cause the message id or text
     */
    public MessageInfo(int severity, String code, String cause) {
        this(severity, code, cause, null);
    }

    /**
     * @param severity 0 warning, 1 information, 2 error
     * @param code the code of the message (e.g. "ERR-DD-FIL001")
     * @param cause the message id or text
     * @param detail a first detail, may be null
     */
    public MessageInfo(int severity, String code, String cause, String detail) {
        this.severity = severity;
        this.code = code == null ? "" : code;
        this.cause = cause == null ? "" : cause;
        addDetail(detail);
    }

    /**
     * Add a detail line (null is ignored)
     */
    public synchronized void addDetail(String detail) {
        if (detail == null || detail.length() == 0) {
            return;
        }
        if (details.length() > 0) {
            details.append('\n');
        }
        details.append(detail);
    }

    /**
     * @return the details, one a line, "" when none
     */
    public synchronized String getDetails() {
        return details.toString();
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public int getSeverity() {
        return severity;
    }

    public String toString() {
        String s;
        switch (severity) {
            case WARNING:
                s = "WARNING";
                break;
            case INFO:
                s = "INFO";
                break;
            default:
                s = "ERROR";
                break;
        }
        s += " " + code + " " + cause;
        String d = getDetails();
        if (d.length() > 0) {
            s += " : " + d.replace('\n', ' ');
        }
        return s;
    }
}
