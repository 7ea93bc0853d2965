package com.galretia.exceptions;

import com.galretia.utils.MessageInfo;

/**
 * Base class of the application's checked exceptions.<br>
 * Every exception carries a MessageInfo (severity, error code, cause and details)
 * that is logged in the MessageStack and shown to the user by the dialogs.
 */
public class GalreTiaException extends Exception {

    private static final long serialVersionUID = 4907213785529061457L;

    /** message describing the error for the user and the log */
    private MessageInfo messageInfo = null;

    public GalreTiaException() {
        super();
    }

    /**
     * @return the message describing this error, or null if none was set
     */
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    /**
     * @param messageInfo the message describing this error
     */
    public void setMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    /**
     * The message of the exception is the cause of its MessageInfo when one is set.
     */
    @Override
    public String getMessage() {
        if (messageInfo != null && messageInfo.getCause() != null)
            return messageInfo.getCause();
        return super.getMessage();
    }
}
