package com.galretia.persistentmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.basetype.RSSChannel;
import com.galretia.utils.Configuration;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The shipped podcast catalogue, its feeds fetched from the vendor's server, the user's additions. */
public class PodcastDirectoryTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServerAndProgram() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcasts/news/feed.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = ("<rss version=\"2.0\"><channel><title>News Served</title>"
                    + "<link>http://127.0.0.1/news/</link><description>Served here</description>"
                    + "<item><title>Today</title><link>http://127.0.0.1/news/today.html</link>"
                    + "<enclosure url=\"http://127.0.0.1/news/today.mp3\" length=\"10\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // as the README says: the vendor's addresses of the shipped files go to this server
        System.setProperty("VENDOR_SERVER", base);

        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("VENDOR_SERVER");
    }

    @Test
    public void shippedPodcastLoadsItsFeedAndUserAdditionsAreKept() throws Exception {
        PodcastDirectory dir = PodcastDirectory.getInstance();
        assertTrue(dir.getCategories().contains("Music"));
        Iterator<PodcastReference> news = dir.getSortedPodcastIteratorByCategories(new String[] { "News" },
                PodcastDirectory.TITLECOMPARATOR);
        assertEquals("Tech Weekly", news.next().getTitle());
        PodcastReference podcast = news.next();
        assertEquals(base + "/podcasts/news/feed.xml", podcast.getRssURL());

        RSSChannel channel = podcast.loadRSS(null);
        assertEquals(1, channel.getRssItems().size());
        assertTrue(podcast.isLoaded());
        assertEquals("News Served", podcast.getTitle());
        assertEquals("http://127.0.0.1/news/", podcast.getHtmlURL());

        // a podcast the user adds, as the podcast selector does, in a new category
        String url = base + "/mine.xml";
        PodcastReference mine = new PodcastReference();
        mine.setCategory("Mine");
        mine.setRssURL(url);
        mine.setId(FileHelper.md5FromString(url));
        dir.addCategory("Mine", "");
        dir.addPodcast("Mine", mine);
        dir.removePodcast("Music", dir.getSortedPodcastIteratorByCategories(new String[] { "Music" },
                PodcastDirectory.TITLECOMPARATOR).next());
        dir.save();

        dir.reload();
        assertFalse(dir.isChanged());
        PodcastReference again = dir.getPodcastByURL(url);
        assertNotNull(again);
        assertTrue(dir.isInCategory(again, "Mine"));
        Iterator<PodcastReference> music = dir.getSortedPodcastIteratorByCategories(new String[] { "Music" },
                PodcastDirectory.TITLECOMPARATOR);
        music.next();
        assertFalse(music.hasNext());
        assertNull(dir.getPodcastByURL(base + "/nowhere.xml"));
    }
}
