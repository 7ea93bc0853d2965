package com.galretia.basetype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** An RSS 2.0 podcast feed read into its channel and items. */
public class RSSParserDOMTest {

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
        + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>\n"
        + "<title>Test Cast</title><link>http://127.0.0.1/cast/</link><description>A test podcast</description>\n"
        + "<language>en-us</language><itunes:explicit>clean</itunes:explicit>\n"
        + "<itunes:image href=\"http://127.0.0.1/cast/logo.jpg\"/>\n"
        + "<pubDate>Tue, 02 Jun 2009 08:00:00 GMT</pubDate>\n"
        + "<item><title>Episode 1</title><link>http://127.0.0.1/cast/ep1.html</link><guid>ep1</guid>\n"
        + "  <pubDate>Mon, 01 Jun 2009 08:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>\n"
        + "  <enclosure url=\"http://127.0.0.1/cast/ep1.mp3\" length=\"12345\" type=\"audio/mpeg\"/></item>\n"
        + "<item><title>Episode 2</title><link>http://127.0.0.1/cast/ep2.html</link><guid>ep2</guid>\n"
        + "  <pubDate>Tue, 02 Jun 2009 08:00:00 GMT</pubDate>\n"
        + "  <media:content url=\"http://127.0.0.1/cast/ep2.mp4\" fileSize=\"999\" type=\"video/mp4\" duration=\"90\"/></item>\n"
        + "<item><title></title><guid>untitled</guid></item>\n"
        + "</channel></rss>\n";

    @BeforeClass
    public static void startProgram() {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
    }

    private static File write(String name, String text) throws Exception {
        File file = new File("target/home", name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void feedGivesChannelAndItemsWithEnclosures() throws Exception {
        RSSChannel channel = new RSSChannel();
        new RSSParserDOM(channel).parse(write("feed.xml", FEED), "http://127.0.0.1/cast/feed.xml");

        assertEquals("Test Cast", channel.getTitle());
        // the items' links do not replace the channel's
        assertEquals("http://127.0.0.1/cast/", channel.getLink());
        assertEquals("A test podcast", channel.getDescription());
        assertEquals("http://127.0.0.1/cast/logo.jpg", channel.getImage());
        assertEquals("clean", channel.getExplicit());
        assertNotNull(channel.getPubDate());

        // the untitled item is left out
        assertEquals(2, channel.getRssItems().size());
        RSSItem first = channel.getRssItems().get(0);
        assertEquals("http://127.0.0.1/cast/ep1.html", first.getLink());
        assertEquals("http://127.0.0.1/cast/ep1.mp3", first.getEnclosureURL());
        assertEquals(12345L, first.getEnclosureLength());
        assertEquals("audio/mpeg", first.getEnclosureTypeString());
        assertEquals(3723000, first.getDuration());
        assertEquals("audio.png", first.getIconBaseName());

        RSSItem second = channel.getRssItems().get(1);
        assertEquals("http://127.0.0.1/cast/ep2.mp4", second.getEnclosureURL());
        assertEquals(999L, second.getEnclosureLength());
        assertEquals(90000, second.getDuration());
        assertEquals("video.png", second.getIconBaseName());

        List<RSSItem> newestFirst = channel.getSortedRssItems();
        assertEquals("Episode 2", newestFirst.get(0).getTitle());
        assertEquals(second.getDate(), channel.getLastDate());
    }

    @Test
    public void aDateGivenInUniversalTimeIsRead() throws Exception {
        RSSChannel channel = new RSSChannel();
        new RSSParserDOM(channel).parse(write("utc.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\"><channel><title>UTC Cast</title>\n"
            + "<item><title>Episode</title><guid>utc1</guid><pubDate>2009-06-01T08:00:00Z</pubDate></item>\n"
            + "</channel></rss>\n"), "http://127.0.0.1/utc.xml");
        assertEquals(1243843200000L, channel.getRssItems().get(0).getDate().getTime());
    }

    @Test
    public void documentsThatAreNoFeedFailToLoad() throws Exception {
        String[] bad = { "<html><body>moved</body></html>", "<rss><channel><title>cut" };
        for (int i = 0; i < bad.length; i++) {
            RSSChannel channel = new RSSChannel();
            try {
                new RSSParserDOM(channel).parse(write("bad" + i + ".xml", bad[i]), "http://127.0.0.1/bad");
                fail(bad[i]);
            } catch (ExceptionCantLoadFlowHistory e) {
                assertNotNull(e.getMessageInfo());
                assertTrue(channel.getError() == e.getMessageInfo());
            }
        }
    }
}
