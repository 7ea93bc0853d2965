package com.galretia.interfaces;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.engine.DocState;
import com.galretia.engine.FlowInstance;

/**
 * Execution context of an item of a document (wallet, flow, media) being executed:
 * its progress, the device it goes to, the state of the document and its result.
 */
public interface IExecutionContext extends ProgressIndicator {

    /**
     * @return the device the item is synchronised with, may be null
     */
    public IDeviceInstance getDevice();

    /**
     * @return the state of the document executed
     */
    public DocState getDocState();

    /**
     * @return the flow instance executed
     */
    public FlowInstance getFlowInstance();

    /**
     * @return the result of the execution (its value is the rendered Stream)
     */
    public DataResultUnit getFinalResult();

    /**
     * @return the item executed
     */
    public ItemIdentifier getItemId();

    /**
     * @return the position of the item in its playlist
     */
    public String getPos();

    /**
     * @return true if the execution succeeded
     */
    public boolean isSuccess();

    /**
     * @param success whether the execution succeeded
     */
    public void setSuccess(boolean success);
}
