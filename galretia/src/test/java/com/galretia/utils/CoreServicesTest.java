package com.galretia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The user settings file, the download cache, the job queue and the cancel of a task. */
public class CoreServicesTest {

    @Test
    public void settingsSurviveSaveAndReload() throws Exception {
        File file = new File(System.getProperty("user.home"), "settings-test.properties");
        ApplicationProperties props = ApplicationProperties.getInstance();
        props.load(file.getPath());
        assertTrue(props.isRunning());
        props.setValue("APPWIDTH", "812");
        props.save();
        props.setValue("APPWIDTH", "1");
        props.load(file.getPath());
        assertEquals(812, props.getIntValue(100, "APPWIDTH"));
        assertEquals(7, props.getIntValue(7, "APPHEIGHT"));
    }

    /** A server on 127.0.0.1 that sends the whole body to every request of the path, and counts them. */
    private static HttpServer serve(String path, final String body, final AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] data = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void aSecondDownloadComesFromTheCache() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve("/feed.xml", "<rss version=\"2.0\"/>", requests);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            String first = CacheManager.getInstance().download(url);
            String second = CacheManager.getInstance().download(url);
            assertEquals(first, second);
            assertEquals(1, requests.get());
            assertTrue(new File(first).length() > 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aResumedDownloadThatTheServerSendsWholeIsNotDoubled() throws Exception {
        // the server ignores the range asked for
        HttpServer server = serve("/episode.mp3", "0123456789abcdefghij", new AtomicInteger());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
            // a download of that address stopped after its first bytes
            String uncomplete = CacheManager.getInstance().getCachePath() + "uncomplete";
            FileHelper.checkAndCreate(uncomplete);
            FileHelper.writeFile(uncomplete + File.separator + FileHelper.md5FromString(url), "01234".getBytes("UTF-8"));
            File dest = new File(System.getProperty("user.home"), "episode.mp3");
            DownloadFileFromURL.download(url, dest.getPath(), true);
            assertEquals("0123456789abcdefghij", FileHelper.readTextFile(dest.getPath()).trim());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theJobQueueRunsJobsInOrderAndTellsItsListeners() throws Exception {
        final List<String> log = Collections.synchronizedList(new Vector<String>());
        final CountDownLatch empty = new CountDownLatch(1);
        Syncher queue = new Syncher("test");
        queue.addEventListener(new SyncherAdapter() {
            public void syncherAddedJob(SyncherEvent e) {
                log.add("added " + e.getSource());
            }

            public void syncherEndJob(SyncherEvent e) {
                log.add("end " + e.getSource());
            }

            public void syncherEmpty(SyncherEvent e) {
                empty.countDown();
            }
        });
        queue.executeJob(new Job("a", log));
        queue.executeJob(new Job("b", log));
        assertTrue(empty.await(10, TimeUnit.SECONDS));
        List<String> runs = new Vector<String>(log);
        runs.remove("added a");
        runs.remove("added b");
        assertEquals("[run a, end a, run b, end b]", runs.toString());
        assertTrue(log.indexOf("added a") < log.indexOf("run a"));
        assertTrue(log.indexOf("added b") < log.indexOf("run b"));
    }

    @Test
    public void aListenerThatFailsDoesNotStopTheJobQueue() throws Exception {
        final List<String> log = Collections.synchronizedList(new Vector<String>());
        final CountDownLatch empty = new CountDownLatch(1);
        Syncher queue = new Syncher("test");
        queue.addEventListener(new SyncherAdapter() {
            public void syncherEndJob(SyncherEvent e) {
                if ("a".equals(e.getSource().toString())) {
                    throw new IllegalStateException("listener failed");
                }
            }

            public void syncherEmpty(SyncherEvent e) {
                empty.countDown();
            }
        });
        queue.executeJob(new Job("a", log));
        queue.executeJob(new Job("b", log));
        assertTrue(empty.await(10, TimeUnit.SECONDS));
        assertEquals("[run a, run b]", log.toString());
    }

    @Test
    public void aCancelledTaskStopsWaiting() throws Exception {
        AbstractProgressTask task = new AbstractProgressTask() {
            protected void execute() {
                isInterrupted(60000);
            }
        };
        task.start();
        Thread.sleep(500);
        task.cancel();
        task.join(5000);
        assertFalse(task.isAlive());
    }

    private static class Job implements ISyncable {
        private final String name;
        private final List<String> log;

        Job(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        public void run() {
            log.add("run " + name);
        }

        public void cancel() {
        }

        public IExecutionContext getExecCtxt() {
            return null;
        }

        public ItemIdentifier getItemId() {
            return null;
        }

        public boolean wasCanceled() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public String toString() {
            return name;
        }
    }
}
