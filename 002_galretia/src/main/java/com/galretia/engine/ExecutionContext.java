package com.galretia.engine;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;

import java.util.Vector;

/**
 * Execution context of one item of a document (a flow refresh or a history item): it carries the
 * progress of the item (forwarded to the listeners of the document as ProgressEvents, also while the
 * rendered file is copied to the device), its errors and its result.
 */
public final class ExecutionContext implements IExecutionContext {

    /** phase of the copy to the device (the copy plug-ins report it) */
    public static final int PHASE_COPY = 1048576;

    private DDDocument document;
    private IDeviceInstance device;
    private FlowInstance flowInstance;
    private ItemIdentifier itemId;
    private String pos;
    private DataResultUnit finalResult = null;
    private boolean success = true;
    private boolean copyEnded = false;
    private volatile boolean interrupted = false;
    private Vector<GalreTiaException> exceptions = new Vector<GalreTiaException>();
    private int currentPhase = 16;
    private long progressValue = 0;
    private long progressMax = 0;

    /**
     * @param document the document executed
     * @param device the device the item goes to, may be null
     * @param flowInstance the flow of the item
     * @param itemId the item (a flow, or a history item)
     * @param pos position of the item in the document
     */
    public ExecutionContext(DDDocument document, IDeviceInstance device, FlowInstance flowInstance,
            ItemIdentifier itemId, String pos) {
        this.document = document;
        this.device = device;
        this.flowInstance = flowInstance;
        this.itemId = itemId;
        this.pos = pos;
    }

    public IDeviceInstance getDevice() {
        return device;
    }

    public DocState getDocState() {
        return document.getDocState();
    }

    public FlowInstance getFlowInstance() {
        return flowInstance;
    }

    public DataResultUnit getFinalResult() {
        return finalResult;
    }

    public void setFinalResult(DataResultUnit finalResult) {
        this.finalResult = finalResult;
    }

    public ItemIdentifier getItemId() {
        return itemId;
    }

    public String getPos() {
        return pos;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Report a progress. The end of the copy to the device (phase 1048576, type done) tells the document
     * that the item is synchronised (or failed, with type error).
     */
    public void progress(int phase, long value, int type) {
        currentPhase = phase;
        progressValue = value;
        fire(phase, value, type, null);
        if (phase == PHASE_COPY && (type & 4) == 4) {
            boolean ok = (type & 8) == 0;
            boolean first;
            synchronized (this) {
                first = !copyEnded;
                copyEnded = true;
            }
            if (!ok) {
                success = false;
            }
            if (first) {
                document.itemCopyEnded(this, ok);
            }
        }
    }

    public void progress(String description, long value, int type) {
        progressValue = value;
        fire(currentPhase, value, type, description);
    }

    private void fire(int phase, long value, int type, String description) {
        ProgressEvent event = new ProgressEvent(document, itemId, this);
        event.setProgressPhase(phase);
        event.setProgressValue(value);
        event.setProgressType(type);
        event.setProgressDescription(description);
        document.fireEvent(event);
    }

    public void progressInc(int increment) {
        progressValue += increment;
        fire(currentPhase, progressValue, 2, null);
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public void setProgressMax(long maximum) {
        progressMax = maximum;
    }

    public long getProgressMax() {
        return progressMax;
    }

    public void addException(GalreTiaException value) {
        if (value != null) {
            exceptions.add(value);
        }
    }

    public GalreTiaException getLastException() {
        synchronized (exceptions) {
            return exceptions.isEmpty() ? null : exceptions.lastElement();
        }
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void interrupt() {
        interrupted = true;
    }
}
