package com.galretia.engine;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads a wallet document (.iwt) for execution:
 * <pre>
 * &lt;Wallet uid lastedit name city device author&gt;
 *   &lt;Flow uid refid name file&gt;
 *     &lt;History KeepSource KeepOutput Refresh&gt; [&lt;Channel .../&gt; &lt;Item .../&gt;...] &lt;/History&gt;
 *     &lt;Input id value/&gt;...
 *   &lt;/Flow&gt;...
 * &lt;/Wallet&gt;
 * </pre>
 * A media file flow (refid 9) without items gets one item, uid 0, the file of its input 1, selected.
 */
public final class DocumentLoader {

    public static final String WALLET = "Wallet";
    public static final String FLOW = "Flow";
    public static final String INPUT = "Input";

    private DocumentLoader() {
    }

    /**
     * @param allRepo the repositories (the flows of the document are looked up in the flow repository)
     * @param path the .iwt file
     * @return the document; if the file can't be read, a document without flows whose execution reports the error
     */
    public static DDDocument loadDocument(AllRepositories allRepo, String path) {
        Element root;
        try {
            DocumentBuilder builder = XMLHelper.newDBFactoryNonValidating().newDocumentBuilder();
            Document xml = builder.parse(new File(path));
            root = xml.getDocumentElement();
            if (!WALLET.equals(root.getNodeName())) {
                return failed(path, "ERR-DD-XML003", "$err.BadRootTag", null);
            }
        }
        catch (Exception e) {
            return failed(path, "ERR-DD-XML001", "$err.MalformedXML", e);
        }

        // the wallet id is interned: the editors compare it with their own id constants by identity
        DDDocument doc = new DDDocument(root.getAttribute("uid").intern());
        doc.setName(root.getAttribute("name"));
        doc.setDeviceId(root.getAttribute("device"));

        Vector<Element> flowElements = XMLHelper.getChildElementsByName(root, FLOW);
        for (int i = 0; i < flowElements.size(); i++) {
            Element flowElement = flowElements.elementAt(i);
            String refId = flowElement.getAttribute("refid");
            FlowReference reference = null;
            if (allRepo != null && allRepo.getFlowRepository() != null) {
                reference = allRepo.getFlowRepository().getFlowById(refId);
            }
            FlowInstance flow = new FlowInstance(new ItemIdentifier(doc.getWalletId(), flowElement.getAttribute("uid")),
                    refId, reference);
            flow.setName(flowElement.getAttribute("name"));

            Vector<Element> inputs = XMLHelper.getChildElementsByName(flowElement, INPUT);
            for (int j = 0; j < inputs.size(); j++) {
                flow.setInput(inputs.elementAt(j).getAttribute("id"), inputs.elementAt(j).getAttribute("value"));
            }

            Element history = XMLHelper.getFirstChildElementByName(flowElement, FlowHistory.HISTORY);
            if (history != null) {
                flow.setKeepSource(XMLHelper.getBooleanAttribute(history, "KeepSource"));
                flow.setKeepOutput(XMLHelper.getBooleanAttribute(history, "KeepOutput"));
                flow.getHistory().load(history);
            }
            if (FlowInstance.MEDIAFILE.equals(refId) && flow.getHistory().getItems().isEmpty()) {
                FlowHistoryItem item = new FlowHistoryItem(0);
                String file = flow.getInput(FlowInstance.MAININPUT);
                RSSItem rss = new RSSItem();
                rss.setTitle(flow.getName().length() > 0 ? flow.getName() : FileHelper.getFileNameFromPath(file));
                item.setRssItem(rss);
                item.setFile(file);
                item.setSelected(true);
                flow.getHistory().addItem(item);
            }
            doc.addFlow(flow);
        }
        return doc;
    }

    private static DDDocument failed(String path, String code, String cause, Exception e) {
        MessageInfo info = new MessageInfo(2, code, cause, path);
        if (e != null) {
            MessageStack.getInstance().addException(e);
            info.addDetail(String.valueOf(e.getMessage()));
        }
        MessageStack.getInstance().addMessage(info);
        ExceptionCantLoadFlowHistory ex = new ExceptionCantLoadFlowHistory();
        ex.setMessageInfo(info);
        if (e != null) {
            ex.initCause(e);
        }
        DDDocument doc = new DDDocument("");
        doc.setLoadError(ex);
        return doc;
    }
}
