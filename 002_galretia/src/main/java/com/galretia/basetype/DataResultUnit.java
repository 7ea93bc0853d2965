package com.galretia.basetype;

/**
 * Result of an execution step of the engine (e.g. the final Stream of a rendered item).
 */
public final class DataResultUnit {

    private Object value;

    /**
     * @param value the result (callers read it back as a Stream)
     */
    public DataResultUnit(Object value) {
        this.value = value;
    }

    /**
     * @return the result
     */
    public Object getValue() {
        return value;
    }
}
