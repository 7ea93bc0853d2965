package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Reads an RSS feed file into the channel given to the parser.
 */
public interface RSSParser {

    /**
     * Parses a feed file.
     * @param source the downloaded feed file
     * @param sender the feed address (for error messages)
     * @throws ExceptionCantLoadFlowHistory the feed cannot be read
     */
    void parse(File source, String sender) throws ExceptionCantLoadFlowHistory;

    /**
     * Reads one &lt;item&gt; of the feed.
     * @param item the item to fill
     * @param element the &lt;item&gt; element
     */
    void readItem(RSSItem item, Element element);
}
