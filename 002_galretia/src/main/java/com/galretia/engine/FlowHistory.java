package com.galretia.engine;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.utils.XMLHelper;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * History of a flow: the channel of its feed and the items known so far, with their selection.
 * Kept in the wallet documents under the &lt;History&gt; element of each &lt;Flow&gt;:
 * a &lt;Channel&gt; element and one &lt;Item&gt; element an item.
 */
public final class FlowHistory {

    public static final String HISTORY = "History";
    public static final String CHANNEL = "Channel";

    /** channel of the feed (never null; empty for media flows) */
    private RSSChannel channel = new RSSChannel();

    private Vector<FlowHistoryItem> items = new Vector<FlowHistoryItem>();

    /** uid given to the next new item */
    private int nextUid = 1;

    public FlowHistory() {
    }

    /**
     * @param copy history to copy (items copied, channel shared)
     */
    public FlowHistory(FlowHistory copy) {
        this.channel = copy.channel;
        this.nextUid = copy.nextUid;
        for (int i = 0; i < copy.items.size(); i++) {
            items.add(new FlowHistoryItem(copy.items.elementAt(i)));
        }
    }

    public RSSChannel getChannel() {
        return channel;
    }

    public void setChannel(RSSChannel channel) {
        this.channel = (channel == null) ? new RSSChannel() : channel;
    }

    /**
     * @return the items, in the order of the feed
     */
    public Vector<FlowHistoryItem> getItems() {
        return items;
    }

    /**
     * @param uid uid of an item
     * @return the item, null if unknown
     */
    public FlowHistoryItem getItem(int uid) {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).getUid() == uid) {
                return items.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Add an item with a new uid.
     * @return the new item
     */
    public FlowHistoryItem addItem() {
        FlowHistoryItem item = new FlowHistoryItem(nextUid++);
        items.add(item);
        return item;
    }

    /**
     * Add an item with a given uid (media flows: the file is item 0).
     */
    public void addItem(FlowHistoryItem item) {
        items.add(item);
        if (item.getUid() >= nextUid) {
            nextUid = item.getUid() + 1;
        }
    }

    /**
     * @return the uids (Integer) of the items selected for the synchronisation
     */
    public Collection<Integer> getSelectedItemUIDs() {
        Vector<Integer> uids = new Vector<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).isSelected()) {
                uids.add(Integer.valueOf(items.elementAt(i).getUid()));
            }
        }
        return uids;
    }

    /**
     * Take a newly read channel: the items already known keep their uid, selection, custom title and file;
     * new items get a new uid and are selected, except at the first reading of the feed where only the newest
     * one is. Items no longer in the feed are kept only if keepSource.
     * @param newChannel the channel just read
     * @param keepSource keep the items the feed dropped
     */
    public void update(RSSChannel newChannel, boolean keepSource) {
        boolean firstReading = items.isEmpty();
        Vector<FlowHistoryItem> newItems = new Vector<FlowHistoryItem>();
        Vector<FlowHistoryItem> oldItems = new Vector<FlowHistoryItem>(items);
        List<RSSItem> feedItems = newChannel.getSortedRssItems();
        for (int i = 0; i < feedItems.size(); i++) {
            RSSItem rss = feedItems.get(i);
            FlowHistoryItem known = null;
            for (int j = 0; j < oldItems.size() && known == null; j++) {
                if (oldItems.elementAt(j).isSameAs(rss)) {
                    known = oldItems.remove(j);
                }
            }
            if (known == null) {
                known = new FlowHistoryItem(nextUid++);
                known.setSelected(!firstReading || newItems.isEmpty());
            }
            known.setRssItem(rss);
            newItems.add(known);
        }
        if (keepSource) {
            newItems.addAll(oldItems);
        }
        items = newItems;
        channel = newChannel;
    }

    /**
     * Read the content of a &lt;History&gt; element.
     */
    public void load(Element history) {
        Element channelElement = XMLHelper.getFirstChildElementByName(history, CHANNEL);
        channel = new RSSChannel();
        if (channelElement != null) {
            channel.setTitle(channelElement.getAttribute("title"));
            channel.setLink(channelElement.getAttribute("link"));
            channel.setDescription(channelElement.getAttribute("description"));
            channel.setLanguage(channelElement.getAttribute("language"));
            String image = channelElement.getAttribute("image");
            channel.setImage(image.length() > 0 ? image : null);
        }
        items.clear();
        Vector<Element> elements = XMLHelper.getChildElementsByName(history, FlowHistoryItem.ITEM);
        for (int i = 0; i < elements.size(); i++) {
            addItem(FlowHistoryItem.load(elements.elementAt(i)));
        }
        nextUid = Math.max(nextUid, XMLHelper.getIntegerAttribute(history, "nextuid", 1));
    }

    /**
     * Write the content of this history in a &lt;History&gt; element.
     */
    public void save(Document doc, Element history) {
        history.setAttribute("nextuid", String.valueOf(nextUid));
        Element channelElement = doc.createElement(CHANNEL);
        setAttribute(channelElement, "title", channel.getTitle());
        setAttribute(channelElement, "link", channel.getLink());
        setAttribute(channelElement, "description", channel.getDescription());
        setAttribute(channelElement, "language", channel.getLanguage());
        setAttribute(channelElement, "image", channel.getImage());
        history.appendChild(channelElement);
        for (int i = 0; i < items.size(); i++) {
            history.appendChild(items.elementAt(i).save(doc));
        }
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null && value.length() > 0) {
            element.setAttribute(name, value);
        }
    }
}
