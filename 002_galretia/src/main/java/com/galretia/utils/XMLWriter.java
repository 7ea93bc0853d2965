package com.galretia.utils;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document to a file (UTF-8, indented).
 */
public class XMLWriter {

    private Document document = null;

    public XMLWriter() {
    }

    /**
     * @param document the document to write
     */
    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Write the document to a file.
     * @param path the file path
     * @return true if the document was written
     */
    public boolean writeDoc(String path) {
        if (document == null || path == null)
            return false;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
            return true;
        } catch (TransformerException e) {
            MessageInfo info = new MessageInfo(2, "ERR-DD-XML002", "$err.ProblemSavingXML", path);
            info.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(info);
            return false;
        }
    }
}
