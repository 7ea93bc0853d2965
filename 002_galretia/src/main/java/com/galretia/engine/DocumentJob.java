package com.galretia.engine;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

/**
 * A job of a document on a Syncher queue: the refresh of a flow (read its feed, update its history)
 * or the rendering of a history item (download, write or take its file, transcode it for the device).
 */
final class DocumentJob implements ISyncable {

    static final int REFRESH = 0;
    static final int RENDER = 1;

    private DDDocument document;
    private int kind;
    private ExecutionContext context;
    private FlowHistoryItem item;
    private volatile boolean canceled = false;
    private volatile boolean running = false;

    /**
     * @param document the document
     * @param kind REFRESH or RENDER
     * @param context execution context of the flow (REFRESH) or of the item (RENDER)
     * @param item the history item to render, null for REFRESH
     */
    DocumentJob(DDDocument document, int kind, ExecutionContext context, FlowHistoryItem item) {
        this.document = document;
        this.kind = kind;
        this.context = context;
        this.item = item;
    }

    public IExecutionContext getExecCtxt() {
        return context;
    }

    public ItemIdentifier getItemId() {
        return context.getItemId();
    }

    public boolean wasCanceled() {
        return canceled;
    }

    public boolean isRunning() {
        return running;
    }

    public void run() {
        if (canceled) {
            return;
        }
        running = true;
        try {
            if (kind == REFRESH) {
                document.refreshFlow(context);
            }
            else {
                document.renderItem(context, item);
            }
        }
        finally {
            running = false;
        }
    }

    /**
     * Cancel the job: a waiting job ends at once as interrupted, a running one is asked to stop
     * (the download or the transcoding sees the interruption and ends in error).
     */
    public void cancel() {
        canceled = true;
        if (!running) {
            MessageInfo info = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", null);
            MessageStack.getInstance().addMessage(info);
            ExceptionInterrupt ex = new ExceptionInterrupt();
            ex.setMessageInfo(info);
            ex.fillInStackTrace();
            context.addException(ex);
            context.setSuccess(false);
            context.progress(context.getCurrentPhase(), 100L, 13);
            document.jobCanceled(context, kind == REFRESH);
        }
        context.interrupt();
    }
}
