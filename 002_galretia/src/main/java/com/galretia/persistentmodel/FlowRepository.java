package com.galretia.persistentmodel;

import com.galretia.utils.RepositoryLoader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The kinds of flow a wallet can hold, read-only, in the order of the file:
 * &lt;FlowRepository&gt;&lt;Flow id="1" name="..." icon="..." file="flow_podcast.xml"/&gt;...&lt;/FlowRepository&gt;
 */
public final class FlowRepository extends RepositoryLoader {

    private static final String ROOTELEMENT = "FlowRepository";
    private static final String FLOW = "Flow";

    private LinkedHashMap<String, FlowReference> flows = new LinkedHashMap<String, FlowReference>();

    public FlowRepository(String path) {
        super(path);
    }

    @Override
    protected String getRootTag() {
        return ROOTELEMENT;
    }

    @Override
    protected String getElementTag() {
        return FLOW;
    }

    @Override
    protected void initLoad(Element rootElement) {
        flows.clear();
    }

    @Override
    protected int initElement(Element element) {
        FlowReference flow = new FlowReference();
        flow.load(element);
        flows.put(flow.getId(), flow);
        return 1;
    }

    @Override
    protected void initSave(Element rootElement) {
        // read-only repository
    }

    @Override
    protected Set<String> getKeys() {
        return null;
    }

    @Override
    protected void addElement(String key, Element rootElement) {
        // read-only repository
    }

    /**
     * @return the kind of flow with this identifier, or null
     */
    public FlowReference getFlowById(String id) {
        return flows.get(id);
    }

    public Iterator<FlowReference> getIterator() {
        return flows.values().iterator();
    }
}
