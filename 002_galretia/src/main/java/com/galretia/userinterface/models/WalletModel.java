package com.galretia.userinterface.models;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.engine.DocumentLoader;
import com.galretia.engine.FlowHistory;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;
import com.galretia.utils.XMLWriter;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The wallet of the wallet editor: its properties and its flows with their history, loaded from and
 * saved to a wallet document (.iwt, the format DocumentLoader executes):
 * <pre>
 * &lt;Wallet uid lastedit name city device author lastsync&gt;
 *   &lt;Schedule day hour minute/&gt;...
 *   &lt;Flow uid refid name file category explicit date&gt;
 *     &lt;History KeepSource KeepOutput Refresh nextuid&gt; &lt;Channel/&gt; &lt;Item/&gt;... &lt;/History&gt;
 *     &lt;Input id value/&gt;...
 *   &lt;/Flow&gt;...
 * &lt;/Wallet&gt;
 * </pre>
 */
public final class WalletModel {

    private static int flowCounter = 0;

    private WalletProperties wallet;
    private Vector<FlowProperties> flows = new Vector<FlowProperties>();
    private boolean changed = false;

    /**
     * A new empty wallet.
     */
    public WalletModel() {
        wallet = new WalletProperties(newUid("w"));
        wallet.setLastEdit(new Date().getTime());
        String user = ApplicationProperties.getInstance().getValue("USERNAME");
        wallet.setAuthor(user);
    }

    private static synchronized String newUid(String prefix) {
        flowCounter++;
        return prefix + System.currentTimeMillis() + "_" + flowCounter;
    }

    /* ---------------------------------------------------------------- load / save */

    /**
     * @param path the wallet file
     * @return false if it can't be read
     */
    public boolean loadWallet(String path) {
        Element root;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            DocumentBuilder builder = XMLHelper.newDBFactoryNonValidating().newDocumentBuilder();
            root = builder.parse(file).getDocumentElement();
        }
        catch (Exception e) {
            MessageStack.getInstance().addException(e);
            MessageInfo info = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", path);
            info.addDetail(String.valueOf(e.getMessage()));
            MessageStack.getInstance().addMessage(info);
            return false;
        }
        if (!DocumentLoader.WALLET.equals(root.getNodeName())) {
            MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-XML003", "$err.BadRootTag", path));
            return false;
        }
        String uid = root.getAttribute("uid");
        wallet = new WalletProperties(uid.length() > 0 ? uid : newUid("w"));
        wallet.setName(root.getAttribute("name"));
        wallet.setCity(root.getAttribute("city"));
        wallet.setDeviceId(root.getAttribute("device"));
        wallet.setAuthor(root.getAttribute("author"));
        wallet.setLastEdit(longAttribute(root, "lastedit"));
        wallet.setLastSyncDate(longAttribute(root, "lastsync"));
        Vector<Element> schedules = XMLHelper.getChildElementsByName(root, ScheduleItem.SCHEDULE);
        for (int i = 0; i < schedules.size(); i++) {
            wallet.getScheduleList().add(ScheduleItem.load(schedules.elementAt(i)));
        }
        flows.clear();
        Vector<Element> flowElements = XMLHelper.getChildElementsByName(root, DocumentLoader.FLOW);
        for (int i = 0; i < flowElements.size(); i++) {
            flows.add(FlowProperties.load(flowElements.elementAt(i)));
        }
        changed = false;
        return true;
    }

    private static long longAttribute(Element element, String name) {
        try {
            return Long.parseLong(element.getAttribute(name));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Save the whole wallet.
     * @return false if the file can't be written
     */
    public boolean saveToPath(String path) {
        wallet.setLastEdit(new Date().getTime());
        boolean ok = write(path, null);
        if (ok) {
            changed = false;
        }
        return ok;
    }

    /**
     * Write a wallet document to execute: the flows of the given items, with only the given history items
     * selected when some are given.
     * @param items wallet, flow or history item identifiers; null or empty for the whole wallet
     * @param path the file to write
     * @param onBizDirectory true for a refresh of the history only (the document flags tell the engine what to
     *        run; the document is the same)
     * @return false if the file can't be written
     */
    public boolean saveToPath(ItemIdentifier[] items, String path, boolean onBizDirectory) {
        if (items == null || items.length == 0) {
            return write(path, null);
        }
        return write(path, items);
    }

    private boolean write(String path, ItemIdentifier[] items) {
        try {
            Document doc = XMLHelper.newDBFactoryNonValidating().newDocumentBuilder().newDocument();
            Element root = doc.createElement(DocumentLoader.WALLET);
            doc.appendChild(root);
            root.setAttribute("uid", wallet.getUid());
            root.setAttribute("lastedit", String.valueOf(wallet.getLastEdit()));
            root.setAttribute("name", wallet.getName());
            root.setAttribute("city", wallet.getCity());
            root.setAttribute("device", wallet.getDeviceId());
            root.setAttribute("author", wallet.getAuthor());
            root.setAttribute("lastsync", String.valueOf(wallet.getLastSyncDate()));
            for (int i = 0; i < wallet.getScheduleList().size(); i++) {
                root.appendChild(wallet.getScheduleList().elementAt(i).save(doc));
            }
            for (int i = 0; i < flows.size(); i++) {
                FlowProperties flow = flows.elementAt(i);
                if (items == null) {
                    root.appendChild(flow.save(doc, null));
                    continue;
                }
                boolean whole = false;
                Vector<Integer> onlyItems = new Vector<Integer>();
                for (int j = 0; j < items.length; j++) {
                    ItemIdentifier id = items[j];
                    if (id == null) {
                        continue;
                    }
                    if (id.isWallet()) {
                        whole = true;
                    }
                    else if (flow.getUniqueId().equals(id.getFlowId())) {
                        if (id.isHistoryItem()) {
                            onlyItems.add(Integer.valueOf(id.getFlowHistoryItemId()));
                        }
                        else {
                            whole = true;
                        }
                    }
                }
                if (whole) {
                    root.appendChild(flow.save(doc, null));
                }
                else if (!onlyItems.isEmpty()) {
                    root.appendChild(flow.save(doc, onlyItems));
                }
            }
            XMLWriter writer = new XMLWriter();
            writer.setDocument(doc);
            return writer.writeDoc(path);
        }
        catch (Exception e) {
            MessageStack.getInstance().addException(e);
            MessageInfo info = new MessageInfo(2, "ERR-DD-XML002", "$err.ProblemSavingXML", path);
            info.addDetail(String.valueOf(e.getMessage()));
            MessageStack.getInstance().addMessage(info);
            return false;
        }
    }

    /* ---------------------------------------------------------------- wallet */

    /** @return the wallet's own properties */
    public WalletProperties getWallet() {
        return wallet;
    }

    /** @return the identifier of the wallet */
    public ItemIdentifier getWalletId() {
        return new ItemIdentifier(wallet.getUid());
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /* ---------------------------------------------------------------- flows */

    public int getFlowCount() {
        return flows.size();
    }

    /**
     * @param index position of a flow
     * @return its identifier
     */
    public ItemIdentifier getFlowId(int index) {
        return new ItemIdentifier(wallet.getUid(), flows.elementAt(index).getUniqueId());
    }

    /**
     * @param id identifier of a flow (or of one of its history items)
     * @return its position, -1 if it is not in the wallet
     */
    public int indexOfFlow(ItemIdentifier id) {
        if (id == null || id.getFlowId() == null) {
            return -1;
        }
        for (int i = 0; i < flows.size(); i++) {
            if (flows.elementAt(i).getUniqueId().equals(id.getFlowId())) {
                return i;
            }
        }
        return -1;
    }

    public Iterator<FlowProperties> getFlowIterator() {
        return flows.iterator();
    }

    /**
     * @param id identifier of a flow (or of one of its history items)
     * @return the flow, null if it is not in the wallet
     */
    public FlowProperties getFlow(ItemIdentifier id) {
        int index = indexOfFlow(id);
        return (index < 0) ? null : flows.elementAt(index);
    }

    /**
     * @param id identifier of a flow
     * @return a copy of the flow with a new uid, not yet in the wallet (see addFlow), null if unknown
     */
    public FlowProperties copyFlow(ItemIdentifier id) {
        FlowProperties flow = getFlow(id);
        return (flow == null) ? null : new FlowProperties(newUid("f"), flow);
    }

    /**
     * Make a new flow from a flow of the repository and add it at the end of the wallet.
     * @return the new flow
     */
    public FlowProperties addNewFlow(FlowReference reference) {
        FlowProperties flow = new FlowProperties(newUid("f"), reference);
        addFlow(flow, -1);
        return flow;
    }

    /**
     * @param flow flow to add
     * @param index its position, -1 (or out of range) for the end
     */
    public void addFlow(FlowProperties flow, int index) {
        if (flow == null || flows.contains(flow)) {
            return;
        }
        if (index < 0 || index > flows.size()) {
            flows.add(flow);
        }
        else {
            flows.add(index, flow);
        }
        changed = true;
    }

    /**
     * @param flow flow to take out of the wallet
     */
    public void deleteFlow(FlowProperties flow) {
        if (flows.remove(flow)) {
            changed = true;
        }
    }

    /**
     * @param flow flow to move
     * @param direction -1 up, 1 down
     */
    public void moveFlow(FlowProperties flow, int direction) {
        int index = flows.indexOf(flow);
        int newIndex = index + direction;
        if (index < 0 || newIndex < 0 || newIndex >= flows.size()) {
            return;
        }
        flows.remove(index);
        flows.add(newIndex, flow);
        changed = true;
    }

    /* ---------------------------------------------------------------- history */

    /**
     * @param id identifier of a history item
     * @return the item, null if unknown
     */
    public FlowHistoryItemProperties getFlowHistoryItem(ItemIdentifier id) {
        FlowProperties flow = getFlow(id);
        if (flow == null || id == null || !id.isHistoryItem()) {
            return null;
        }
        return flow.getHistoryItem(id.getFlowHistoryItemId());
    }

    /**
     * Take the history the engine built for a flow (the items already known keep selection and custom title).
     * @param id identifier of the flow
     * @param history the engine's history (FlowInstance.getHistory())
     */
    public void setNewFlowHistory(ItemIdentifier id, FlowHistory history) {
        FlowProperties flow = getFlow(id);
        if (flow != null && history != null) {
            flow.setNewHistory(history);
            changed = true;
        }
    }

    /**
     * @param id identifier of a history item
     * @param forSync whether it is selected for the next synchronisation
     */
    public void setItemForSync(ItemIdentifier id, boolean forSync) {
        FlowHistoryItemProperties item = getFlowHistoryItem(id);
        if (item != null && item.isSelected() != forSync) {
            item.setSelected(forSync);
            changed = true;
        }
    }

    /**
     * @param id identifier of a history item
     * @param file its local file, as the engine rendered it (downloaded episode, media file)
     */
    public void setItemFile(ItemIdentifier id, String file) {
        FlowHistoryItemProperties item = getFlowHistoryItem(id);
        if (item != null) {
            item.getItem().setFile(file);
        }
    }

    /**
     * The item was copied: its presence on the device is checked again at the next display.
     */
    public void resetStatusOnDevice(ItemIdentifier id) {
        FlowHistoryItemProperties item = getFlowHistoryItem(id);
        if (item != null) {
            item.getStatus().resetOnDevice();
        }
    }
}
