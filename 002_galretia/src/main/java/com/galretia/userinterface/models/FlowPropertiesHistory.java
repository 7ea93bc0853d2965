package com.galretia.userinterface.models;

import com.galretia.basetype.RSSChannel;
import com.galretia.engine.FlowHistory;

/**
 * History settings and content of a flow of the wallet editor.
 */
public final class FlowPropertiesHistory {

    private FlowHistory history;
    private boolean keepSourceHistory = false;
    private boolean keepOutputHistory = false;

    public FlowPropertiesHistory(FlowHistory history) {
        this.history = (history == null) ? new FlowHistory() : history;
    }

    /** @return the engine's history */
    public FlowHistory getFlowHistory() {
        return history;
    }

    void setFlowHistory(FlowHistory history) {
        this.history = history;
    }

    /** @return true if the items the feed dropped stay in the history */
    public boolean isKeepSourceHistory() {
        return keepSourceHistory;
    }

    public void setKeepSourceHistory(boolean keepSourceHistory) {
        this.keepSourceHistory = keepSourceHistory;
    }

    /** @return true if the files of the items are kept */
    public boolean isKeepOutputHistory() {
        return keepOutputHistory;
    }

    public void setKeepOutputHistory(boolean keepOutputHistory) {
        this.keepOutputHistory = keepOutputHistory;
    }

    /** @return the channel of the feed, never null (empty for flows that have no feed or were never read) */
    public RSSChannel getRssChannel() {
        return history.getChannel();
    }
}
