package com.galretia.persistentmodel;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * The kinds of flow a wallet can hold, read-only, in the order of the file:
 * &lt;FlowRepository&gt;&lt;Flow id="1" name="..." icon="..." file="flow_podcast.xml"/&gt;...&lt;/FlowRepository&gt;
 */
public final class FlowRepository extends ReadOnlyRepository {

    private LinkedHashMap<String, FlowReference> flows = new LinkedHashMap<String, FlowReference>();

    public FlowRepository(String path) {
        super(path, "FlowRepository", "Flow");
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
