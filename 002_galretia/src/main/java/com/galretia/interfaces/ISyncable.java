package com.galretia.interfaces;

import com.galretia.basetype.ItemIdentifier;

/**
 * A job run by a Syncher queue (synchronisation, copy to device, play).
 */
public interface ISyncable extends IRunCancel {

    /**
     * @return the execution context of the job
     */
    public IExecutionContext getExecCtxt();

    /**
     * @return the item the job works on
     */
    public ItemIdentifier getItemId();

    /**
     * @return true if the job was cancelled
     */
    public boolean wasCanceled();

    /**
     * @return true while the job is running
     */
    public boolean isRunning();
}
