package com.galretia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;

/** What a refresh of a feed does to the history of its flow (the selection the next sync downloads). */
public class FlowHistoryTest {

    private static RSSChannel feed(String... titles) {
        RSSChannel channel = new RSSChannel();
        for (int i = 0; i < titles.length; i++) {
            RSSItem item = new RSSItem();
            item.setTitle(titles[i]);
            item.setGuid(titles[i]);
            item.setDate(new Date(1700000000000L + i * 86400000L));
            channel.addItem(item);
        }
        return channel;
    }

    @Test
    public void aRefreshKeepsKnownItemsAndSelectsOnlyNewOnes() {
        FlowHistory history = new FlowHistory();
        history.update(feed("one", "two"), false);
        assertEquals(1, history.getSelectedItemUIDs().size());
        FlowHistoryItem two = history.getItems().get(0);
        assertTrue(two.isSelected());
        two.setSelected(false);
        FlowHistoryItem one = history.getItems().get(1);

        RSSChannel later = feed("one", "two", "three");
        later.getRssItems().remove(0);
        history.update(later, false);
        assertEquals(2, history.getItems().size());
        assertEquals("three", history.getItems().get(0).getTitle());
        assertTrue(history.getItems().get(0).isSelected());
        assertEquals(two.getUid(), history.getItems().get(1).getUid());
        assertFalse(history.getItems().get(1).isSelected());
        assertNull(history.getItem(one.getUid()));

        // with "keep source", the items the feed dropped stay
        history.update(feed("four"), true);
        assertEquals(3, history.getItems().size());
        assertEquals("two", history.getItem(two.getUid()).getTitle());
    }
}
