package com.galretia.engine;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.persistentmodel.FlowReference;

import java.util.HashMap;

/**
 * A flow of a document being executed: which kind of flow it is (its reference id), its inputs
 * (feed URL or media file) and its history.
 */
public final class FlowInstance {

    /** reference id of the podcast flows (input 1 = feed URL) */
    public static final String PODCAST = "1";
    /** reference id of the RSS (text news) flows (input 1 = feed URL) */
    public static final String RSS = "7";
    /** reference id of the media file flows (input 1 = path of the file) */
    public static final String MEDIAFILE = "9";

    /** id of the main input */
    public static final String MAININPUT = "1";

    private ItemIdentifier flowId;
    private String refId;
    private String name;
    private FlowReference flowReference;
    private HashMap<String, String> inputs = new HashMap<String, String>();
    private FlowHistory history = new FlowHistory();
    private boolean keepSource = false;
    private boolean keepOutput = false;

    /**
     * @param flowId identifier of the flow in its wallet
     * @param refId reference id of the kind of flow
     * @param flowReference the flow of the flow repository with this reference id, may be null
     */
    public FlowInstance(ItemIdentifier flowId, String refId, FlowReference flowReference) {
        this.flowId = flowId;
        this.refId = refId;
        this.flowReference = flowReference;
    }

    /** @return the identifier of the flow (wallet id, flow uid) */
    public ItemIdentifier getFlowId() {
        return flowId;
    }

    /** @return the uid of the flow in its wallet */
    public String getUniqueId() {
        return flowId.getFlowId();
    }

    /** @return the reference id of the kind of flow ("1", "7", "9") */
    public String getRefId() {
        return refId;
    }

    /** @return the flow of the flow repository, may be null */
    public FlowReference getFlowReference() {
        return flowReference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param id input id
     * @return its value, null if absent
     */
    public String getInput(String id) {
        return inputs.get(id);
    }

    public void setInput(String id, String value) {
        inputs.put(id, value);
    }

    /** @return the history of the flow */
    public FlowHistory getHistory() {
        return history;
    }

    public void setHistory(FlowHistory history) {
        this.history = history;
    }

    /** @return true if the items dropped by the feed stay in the history */
    public boolean isKeepSource() {
        return keepSource;
    }

    public void setKeepSource(boolean keepSource) {
        this.keepSource = keepSource;
    }

    /** @return true if the files of the items are kept after the synchronisation */
    public boolean isKeepOutput() {
        return keepOutput;
    }

    public void setKeepOutput(boolean keepOutput) {
        this.keepOutput = keepOutput;
    }

    /** @return true if the flow reads a feed (podcast or RSS) */
    public boolean isFeed() {
        return PODCAST.equals(refId) || RSS.equals(refId);
    }

    /**
     * @param uid uid of a history item
     * @return the identifier of the history item
     */
    public ItemIdentifier getItemId(int uid) {
        return new ItemIdentifier(flowId.getWalletId(), flowId.getFlowId(), uid);
    }
}
