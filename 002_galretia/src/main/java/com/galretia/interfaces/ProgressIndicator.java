package com.galretia.interfaces;

import com.galretia.exceptions.GalreTiaException;

/**
 * Progress of a running operation: the operation reports its progress and its errors
 * through it, and checks whether it was interrupted.<br>
 * Progress types are bit sets: 1 value in percent, 2 absolute value, 4 done, 8 error/cancelled.
 * Implemented by AbstractProgressTask.
 */
public interface ProgressIndicator {

    /**
     * Report the progress of a phase.
     * @param phase current phase of the operation
     * @param value progress value
     * @param type progress type (see above)
     */
    public void progress(int phase, long value, int type);

    /**
     * Report the progress of the current phase with a description.
     */
    public void progress(String description, long value, int type);

    /**
     * Increment the absolute progress value.
     */
    public void progressInc(int increment);

    /**
     * @return the current phase of the operation
     */
    public int getCurrentPhase();

    /**
     * @param maximum maximum absolute progress value
     */
    public void setProgressMax(long maximum);

    /**
     * @return maximum absolute progress value
     */
    public long getProgressMax();

    /**
     * Record an error of the operation.
     */
    public void addException(GalreTiaException value);

    /**
     * @return the last error recorded, null if none
     */
    public GalreTiaException getLastException();

    /**
     * @return true if the operation was interrupted
     */
    public boolean isInterrupted();

    /**
     * Interrupt the operation.
     */
    public void interrupt();
}
