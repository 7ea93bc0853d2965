package com.galretia.userinterface.models;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSParserDOM;
import com.galretia.engine.DocumentLoader;
import com.galretia.engine.FlowHistory;
import com.galretia.engine.FlowHistoryItem;
import com.galretia.engine.FlowInstance;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.utils.CacheManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A flow of the wallet editor: the flow of the flow repository it was made from (with its parameter,
 * the feed URL), its inputs and its history. Saved as a &lt;Flow&gt; element of the wallet document.
 */
public final class FlowProperties {

    private String uniqueId;
    private String refId;
    private String name;
    private String file = "";
    private FlowReference flowRef;
    private HashMap<String, String> inputs = new HashMap<String, String>();
    private FlowPropertiesHistory history = new FlowPropertiesHistory(new FlowHistory());
    private Vector<FlowHistoryItemProperties> historyItems = new Vector<FlowHistoryItemProperties>();
    private int refresh = 0;

    /**
     * @param uniqueId uid of the flow in its wallet
     * @param flowRef the flow of the repository (a copy of it is kept), may be null
     */
    public FlowProperties(String uniqueId, FlowReference flowRef) {
        this.uniqueId = uniqueId;
        if (flowRef != null) {
            this.flowRef = new FlowReference(flowRef);
            this.refId = flowRef.getId();
            this.name = flowRef.getName();
            this.file = flowRef.getFile() == null ? "" : flowRef.getFile();
            if (flowRef.getParameter() != null && flowRef.getParameter().length() > 0) {
                inputs.put(FlowInstance.MAININPUT, flowRef.getParameter());
            }
        }
    }

    /**
     * @param uniqueId uid of the copy
     * @param copy flow to copy
     */
    FlowProperties(String uniqueId, FlowProperties copy) {
        this.uniqueId = uniqueId;
        this.refId = copy.refId;
        this.name = copy.name;
        this.file = copy.file;
        this.flowRef = (copy.flowRef == null) ? null : new FlowReference(copy.flowRef);
        this.inputs = new HashMap<String, String>(copy.inputs);
        this.refresh = copy.refresh;
        this.history = new FlowPropertiesHistory(new FlowHistory(copy.history.getFlowHistory()));
        this.history.setKeepSourceHistory(copy.history.isKeepSourceHistory());
        this.history.setKeepOutputHistory(copy.history.isKeepOutputHistory());
        rebuildItems();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** @return the reference id of the kind of flow ("1" podcast, "7" RSS, "9" media file) */
    public String getRefId() {
        return refId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        if (flowRef != null) {
            flowRef.setName(name);
        }
    }

    /** @return the date of the flow (of the podcast), else the date of the newest item of its feed */
    public Date getDate() {
        if (flowRef != null && flowRef.getDate() != null) {
            return flowRef.getDate();
        }
        return history.getRssChannel().getLastDate();
    }

    /** @return the flow of the repository this one was made from (its parameter is the feed URL), may be null */
    public FlowReference getFlowRef() {
        return flowRef;
    }

    /**
     * @param id input id ("1" = feed URL or media file)
     * @return its value, null if absent
     */
    public String getInput(String id) {
        if (FlowInstance.MAININPUT.equals(id) && flowRef != null && flowRef.getParameter() != null
                && flowRef.getParameter().length() > 0) {
            return flowRef.getParameter();
        }
        return inputs.get(id);
    }

    public void setInput(String id, String value) {
        inputs.put(id, value);
        if (FlowInstance.MAININPUT.equals(id) && flowRef != null) {
            flowRef.setParameter(value);
        }
    }

    public FlowPropertiesHistory getHistory() {
        return history;
    }

    /** @return the history items, in the order of the feed */
    public List<FlowHistoryItemProperties> getHistoryItems() {
        return historyItems;
    }

    /**
     * @param uid uid of a history item
     * @return the item, null if unknown
     */
    public FlowHistoryItemProperties getHistoryItem(int uid) {
        for (int i = 0; i < historyItems.size(); i++) {
            if (historyItems.elementAt(i).getUid() == uid) {
                return historyItems.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Read the feed of the flow again now and update the history (the history tab's "refresh" button).
     * @throws ExceptionCantLoadFlowHistory the feed can't be read
     */
    public void updateHistory() throws ExceptionCantLoadFlowHistory {
        if (!FlowInstance.PODCAST.equals(refId) && !FlowInstance.RSS.equals(refId)) {
            return;
        }
        String url = getInput(FlowInstance.MAININPUT);
        RSSChannel channel = new RSSChannel();
        try {
            String local = CacheManager.getInstance().download(url, null, true);
            new RSSParserDOM(channel).parse(new File(local), url);
        }
        catch (ExceptionCantLoadFlowHistory e) {
            throw e;
        }
        catch (GalreTiaException e) {
            ExceptionCantLoadFlowHistory ex = new ExceptionCantLoadFlowHistory();
            MessageInfo info = e.getMessageInfo();
            if (info == null) {
                info = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", url);
            }
            MessageStack.getInstance().addMessage(info);
            ex.setMessageInfo(info);
            ex.initCause(e);
            throw ex;
        }
        history.getFlowHistory().update(channel, history.isKeepSourceHistory());
        rebuildItems();
    }

    /**
     * Take the history the engine built (refresh of the flow): the items already known keep their selection
     * and custom title.
     */
    void setNewHistory(FlowHistory newHistory) {
        FlowHistory current = history.getFlowHistory();
        FlowHistory merged = new FlowHistory(newHistory);
        Vector<FlowHistoryItem> items = merged.getItems();
        for (int i = 0; i < items.size(); i++) {
            FlowHistoryItem item = items.elementAt(i);
            FlowHistoryItem known = current.getItem(item.getUid());
            if (known != null) {
                item.setSelected(known.isSelected());
                item.setCustomTitle(known.getCustomTitle());
                if (item.getFile().length() == 0) {
                    item.setFile(known.getFile());
                }
            }
        }
        history.setFlowHistory(merged);
        rebuildItems();
    }

    /** wrap the engine's items, keeping the status of the items already shown */
    private void rebuildItems() {
        Vector<FlowHistoryItemProperties> old = historyItems;
        Vector<FlowHistoryItemProperties> items = new Vector<FlowHistoryItemProperties>();
        Vector<FlowHistoryItem> engineItems = history.getFlowHistory().getItems();
        for (int i = 0; i < engineItems.size(); i++) {
            FlowHistoryItem item = engineItems.elementAt(i);
            FlowHistoryItemProperties props = new FlowHistoryItemProperties(item);
            for (int j = 0; j < old.size(); j++) {
                if (old.elementAt(j).getUid() == item.getUid()) {
                    props = new FlowHistoryItemProperties(item, old.elementAt(j).getStatus());
                    break;
                }
            }
            items.add(props);
        }
        historyItems = items;
    }

    /**
     * Read a &lt;Flow&gt; element of a wallet.
     */
    static FlowProperties load(Element element) {
        String refId = element.getAttribute("refid");
        FlowReference reference = AllRepositories.getInstance().getFlowRepository().getFlowById(refId);
        FlowProperties flow = new FlowProperties(element.getAttribute("uid"), reference);
        flow.refId = refId;
        flow.name = element.getAttribute("name");
        flow.file = element.getAttribute("file");
        Vector<Element> inputs = XMLHelper.getChildElementsByName(element, DocumentLoader.INPUT);
        for (int i = 0; i < inputs.size(); i++) {
            flow.inputs.put(inputs.elementAt(i).getAttribute("id"), inputs.elementAt(i).getAttribute("value"));
        }
        if (flow.flowRef != null) {
            flow.flowRef.setName(flow.name);
            flow.flowRef.setParameter(flow.inputs.get(FlowInstance.MAININPUT));
            flow.flowRef.setCategory(element.getAttribute("category"));
            flow.flowRef.setExplicit(XMLHelper.getBooleanAttribute(element, "explicit"));
            String date = element.getAttribute("date");
            if (date.length() > 0) {
                try {
                    flow.flowRef.setDate(new Date(Long.parseLong(date)));
                }
                catch (NumberFormatException e) {
                    flow.flowRef.setDate(null);
                }
            }
        }
        Element historyElement = XMLHelper.getFirstChildElementByName(element, FlowHistory.HISTORY);
        if (historyElement != null) {
            flow.history.setKeepSourceHistory(XMLHelper.getBooleanAttribute(historyElement, "KeepSource"));
            flow.history.setKeepOutputHistory(XMLHelper.getBooleanAttribute(historyElement, "KeepOutput"));
            flow.refresh = XMLHelper.getIntegerAttribute(historyElement, "Refresh", 0);
            flow.history.getFlowHistory().load(historyElement);
        }
        flow.rebuildItems();
        return flow;
    }

    /**
     * Write this flow as a &lt;Flow&gt; element.
     * @param doc the document
     * @param onlyItems uids of the items to mark selected (the others unselected), null to keep the selection
     */
    Element save(Document doc, Vector<Integer> onlyItems) {
        Element element = doc.createElement(DocumentLoader.FLOW);
        element.setAttribute("uid", uniqueId);
        element.setAttribute("refid", refId == null ? "" : refId);
        element.setAttribute("name", name == null ? "" : name);
        element.setAttribute("file", file == null ? "" : file);
        if (flowRef != null) {
            if (flowRef.getCategory() != null) {
                element.setAttribute("category", flowRef.getCategory());
            }
            element.setAttribute("explicit", String.valueOf(flowRef.isExplicit()));
            if (flowRef.getDate() != null) {
                element.setAttribute("date", String.valueOf(flowRef.getDate().getTime()));
            }
        }
        Element historyElement = doc.createElement(FlowHistory.HISTORY);
        historyElement.setAttribute("KeepSource", Boolean.toString(history.isKeepSourceHistory()));
        historyElement.setAttribute("KeepOutput", Boolean.toString(history.isKeepOutputHistory()));
        historyElement.setAttribute("Refresh", Integer.toString(refresh));
        FlowHistory saved = history.getFlowHistory();
        if (onlyItems != null) {
            saved = new FlowHistory(saved);
            Vector<FlowHistoryItem> items = saved.getItems();
            for (int i = 0; i < items.size(); i++) {
                items.elementAt(i).setSelected(onlyItems.contains(Integer.valueOf(items.elementAt(i).getUid())));
            }
        }
        saved.save(doc, historyElement);
        element.appendChild(historyElement);

        HashMap<String, String> allInputs = new HashMap<String, String>(inputs);
        if (flowRef != null && flowRef.getParameter() != null && flowRef.getParameter().length() > 0) {
            allInputs.put(FlowInstance.MAININPUT, flowRef.getParameter());
        }
        Iterator<Map.Entry<String, String>> it = allInputs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> input = it.next();
            Element inputElement = doc.createElement(DocumentLoader.INPUT);
            inputElement.setAttribute("id", input.getKey());
            inputElement.setAttribute("value", input.getValue() == null ? "" : input.getValue());
            element.appendChild(inputElement);
        }
        return element;
    }
}
