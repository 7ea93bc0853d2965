package com.galretia.interfaces;

/**
 * A job that can be run and cancelled.
 */
public interface IRunCancel extends Runnable {

    /**
     * Cancel the job.
     */
    public void cancel();
}
