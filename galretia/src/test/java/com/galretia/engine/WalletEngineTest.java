package com.galretia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.FFmpegInfoTool;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.uimain.TrackCopyTask;
import com.galretia.utils.Configuration;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;
import com.galretia.utils.XMLWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Wallet documents run by the engine as the wallet editor and the media library run them (temporary .iwt,
 * DocumentLoader, DDDocument flags, execute on the sync queue), their results copied to a Kapten (MP3 only)
 * whose data folder is a folder of the test, as the main window copies them.
 */
public class WalletEngineTest {

    private static AllRepositories repos;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new Vector<String>());
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private File deviceFolder;
    private DeviceInstance kapten;

    @BeforeClass
    public static void startProgram() {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        repos = AllRepositories.getInstance();
        // what MainEditorUI.addSynchersListeners does with the end of a sync job: copy its stream to the device
        SystemProperties.getInstance().getSyncherSync().addEventListener(new SyncherAdapter() {
            public void syncherEndJob(SyncherEvent event) {
                ISyncable job = (ISyncable) event.getSource();
                IExecutionContext ctx = job.getExecCtxt();
                if (!job.wasCanceled() && ctx != null && ctx.isSuccess() && ctx.getFinalResult() != null) {
                    Stream stream = (Stream) ctx.getFinalResult().getValue();
                    PlayListTrack track = new PlayListTrack(ctx.getPos(), stream.getMediaReference(), job.getItemId());
                    track.setProgressIndicator(ctx);
                    SystemProperties.getInstance().getSyncherCopy().executeJob(new TrackCopyTask(ctx.getDevice(), track));
                }
            }
        });
    }

    @Before
    public void startServerAndDevice() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                byte[] body = served.get(path);
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        deviceFolder = tmp.newFolder("kapten");
        kapten = new DeviceInstance(repos);
        kapten.setId("kapten");
        kapten.getTransportParameters().put("3", deviceFolder.getAbsolutePath() + File.separator);
        assertTrue(kapten.isReadyToSynchronize());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Listens to a document as the wallet editor does and waits for its end. */
    private static final class Run {
        final List<String> events = Collections.synchronizedList(new Vector<String>());
        final CountDownLatch end = new CountDownLatch(1);
        volatile FlowHistory history;
        volatile DataResultUnit rendered;
        volatile ErrorStateEvent error;

        Run(DDDocument doc, final boolean sync) {
            doc.addEventListener(new DocumentStateAdapter() {
                public void flowHistoryUpdated(DocumentStateEvent e) {
                    history = e.getExecCtx().getFlowInstance().getHistory();
                    events.add("flowHistoryUpdated");
                }
                public void itemRendered(DocumentStateEvent e) {
                    rendered = e.getExecCtx().getFinalResult();
                    events.add("itemRendered");
                    if (!sync) {
                        end.countDown();
                    }
                }
                public void itemSynched(DocumentStateEvent e) {
                    events.add("itemSynched");
                }
                public void flowSynched(DocumentStateEvent e) {
                    events.add("flowSynched");
                }
                public void walletSynched(DocumentStateEvent e) {
                    events.add("walletSynched");
                    end.countDown();
                }
            });
            doc.addEventListener(new ErrorStateAdapter() {
                public void errorOccured(ErrorStateEvent e) {
                    error = e;
                    events.add("error");
                    end.countDown();
                }
            });
        }

        void await() throws InterruptedException {
            assertTrue("no end of the document: " + events, end.await(60, TimeUnit.SECONDS));
        }
    }

    /** WalletEditorUI.executeTemp: the wallet saved to a temporary .iwt, loaded and executed for the device. */
    private Run execute(WalletModel wallet, boolean forSync) throws Exception {
        String path = SystemProperties.getInstance().getTempPath() + new Date().getTime() + ".iwt";
        new File(SystemProperties.getInstance().getTempPath()).mkdirs();
        assertTrue(wallet.saveToPath(null, path, false));
        DDDocument doc = DocumentLoader.loadDocument(repos, path);
        Run run = new Run(doc, forSync);
        doc.setForRefresh(true);
        doc.setForSync(forSync);
        doc.setSyncAllWallet(forSync);
        doc.execute(kapten);
        new File(path).delete();
        return run;
    }

    private static byte[] makeAudio(File file, String... codecArgs) throws Exception {
        List<String> cmd = new Vector<String>();
        Collections.addAll(cmd, "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        Collections.addAll(cmd, codecArgs);
        cmd.add(file.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void aPodcastFlowIsRefreshedThenItsSelectedEpisodeGoesToTheDevice() throws Exception {
        byte[] older = makeAudio(tmp.newFile("older.mp3"), "-b:a", "64k");
        byte[] newer = makeAudio(tmp.newFile("newer.mp3"), "-b:a", "96k");
        served.put("/ep1.mp3", older);
        served.put("/ep2.mp3", newer);
        served.put("/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test cast</title>"
                + "<link>http://example.org/</link><description>d</description>"
                + item("Episode one", "ep1", "Mon, 01 Jan 2024 10:00:00 GMT", older.length)
                + item("Episode two", "ep2", "Tue, 02 Jan 2024 10:00:00 GMT", newer.length)
                + "</channel></rss>").getBytes("UTF-8"));

        // PodcastSelectorUI.addPodcastToWallet: a copy of flow "1" with the feed URL as parameter
        WalletModel wallet = new WalletModel();
        FlowReference podcast = new FlowReference(repos.getFlowRepository().getFlowById("1"));
        podcast.setName("Test cast");
        podcast.setParameter(url("/feed.xml"));
        FlowProperties flow = wallet.addNewFlow(podcast);

        // refresh: the feed is read, the newest episode selected and fetched, the history handed to the editor
        Run refresh = execute(wallet, false);
        refresh.await();
        assertEquals(null, refresh.error);
        wallet.setNewFlowHistory(wallet.getFlowId(0), refresh.history);
        List<FlowHistoryItemProperties> items = flow.getHistoryItems();
        assertEquals(2, items.size());
        assertEquals("Episode two", items.get(0).getTitle());
        assertTrue(items.get(0).isSelected());
        assertFalse(items.get(1).isSelected());

        // the user takes the older episode instead, then syncs
        items.get(0).setSelected(false);
        items.get(1).setSelected(true);
        requests.clear();
        Run sync = execute(wallet, true);
        sync.await();
        assertEquals(null, sync.error);
        assertTrue(sync.events.toString(), sync.events.contains("itemSynched"));
        assertTrue(sync.events.toString(), sync.events.contains("flowSynched"));
        assertFalse(requests.contains("/ep2.mp3"));
        assertTrue(requests.toString(), requests.contains("/ep1.mp3"));

        Stream stream = (Stream) sync.rendered.getValue();
        assertArrayEquals(older, Files.readAllBytes(new File(stream.getFileReference()).toPath()));
        File copied = findFile(deviceFolder, ".mp3");
        assertNotNull("nothing copied to the device", copied);
        assertArrayEquals(older, Files.readAllBytes(copied.toPath()));
    }

    @Test
    public void aWavMediaFileIsTranscodedToMp3ForADeviceThatTakesOnlyMp3() throws Exception {
        File wav = tmp.newFile("tone \u00e9t\u00e9.wav");
        makeAudio(wav, "-ac", "2", "-ar", "44100", "-metadata", "title=La tonalit\u00e9", "-metadata", "artist=Moi");
        // MediaLibUI.saveAsWallet: one flow "9" a media, its file as input 1
        Document xml = XMLHelper.newDBFactoryNonValidating().newDocumentBuilder().newDocument();
        Element root = xml.createElement("Wallet");
        xml.appendChild(root);
        root.setAttribute("uid", "medialib");
        root.setAttribute("device", "kapten");
        Element flow = xml.createElement("Flow");
        flow.setAttribute("uid", "m1");
        flow.setAttribute("refid", "9");
        flow.setAttribute("name", "Tone");
        flow.setAttribute("file", "flow_medialib.xml");
        Element history = xml.createElement("History");
        history.setAttribute("KeepSource", "false");
        flow.appendChild(history);
        Element input = xml.createElement("Input");
        input.setAttribute("id", "1");
        input.setAttribute("value", wav.getAbsolutePath());
        flow.appendChild(input);
        root.appendChild(flow);
        File iwt = tmp.newFile("media.iwt");
        XMLWriter writer = new XMLWriter();
        writer.setDocument(xml);
        assertTrue(writer.writeDoc(iwt.getPath()));

        DDDocument doc = DocumentLoader.loadDocument(repos, iwt.getPath());
        Run run = new Run(doc, true);
        doc.setForRefresh(true);
        doc.setForSync(true);
        doc.execute(kapten);
        run.await();
        assertEquals(null, run.error);

        File copied = findFile(deviceFolder, ".mp3");
        assertNotNull("nothing copied to the device: " + run.events, copied);
        MediaFileContainer info = new FFmpegInfoTool().getFileContainer(new Stream(copied.getPath()));
        assertEquals(OutputType.Audio, info.getMediaType());
        assertEquals("mp3", info.getAudioCodec());
        assertTrue(info.getStreamDuration() > 1.5f);
        MediaReference tags = new MediaReferenceFactory().newMediaReference(copied.getPath());
        tags.loadTags(false);
        assertEquals("La tonalit\u00e9", tags.getTitle());
        assertEquals("Moi", tags.getArtist());
    }

    @Test
    public void aFeedThatIsNotFoundEndsInAnError() throws Exception {
        WalletModel wallet = new WalletModel();
        FlowReference podcast = new FlowReference(repos.getFlowRepository().getFlowById("1"));
        podcast.setParameter(url("/gone.xml"));
        wallet.addNewFlow(podcast);
        Run sync = execute(wallet, true);
        sync.await();
        assertNotNull(sync.error);
        assertNotNull(sync.error.getException().getMessageInfo());
        assertEquals(wallet.getFlowId(0), sync.error.getItemId());
        assertFalse(sync.events.toString(), sync.events.contains("walletSynched"));
    }

    @Test
    public void stoppingASyncDuringADownloadEndsItAsInterrupted() throws Exception {
        final CountDownLatch downloading = new CountDownLatch(1);
        server.createContext("/slow.mp3", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                downloading.countDown();
                exchange.sendResponseHeaders(200, 100 * 4096);
                OutputStream out = exchange.getResponseBody();
                try {
                    for (int i = 0; i < 100; i++) {
                        out.write(new byte[4096]);
                        out.flush();
                        Thread.sleep(100);
                    }
                    out.close();
                } catch (Exception e) {
                    // the client went away
                }
            }
        });
        served.put("/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Slow</title>"
                + "<item><title>Long one</title><guid>slow</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + url("/slow.mp3") + "\" length=\"409600\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8"));
        WalletModel wallet = new WalletModel();
        FlowReference podcast = new FlowReference(repos.getFlowRepository().getFlowById("1"));
        podcast.setParameter(url("/feed.xml"));
        wallet.addNewFlow(podcast);
        Run sync = execute(wallet, true);
        assertTrue(downloading.await(30, TimeUnit.SECONDS));
        // MainEditorUI.stopSync(walletId)
        SystemProperties.getInstance().getSyncherSync().cancelChildJobs(wallet.getWalletId());
        SystemProperties.getInstance().getSyncherCopy().cancelChildJobs(wallet.getWalletId());
        sync.await();
        assertTrue(String.valueOf(sync.error.getException()), sync.error.getException() instanceof ExceptionInterrupt);
        assertNull(findFile(deviceFolder, ".mp3"));
    }

    private String item(String title, String id, String date, int length) {
        return "<item><title>" + title + "</title><guid>" + id + "</guid><pubDate>" + date + "</pubDate>"
                + "<enclosure url=\"" + url("/" + id + ".mp3") + "\" length=\"" + length + "\" type=\"audio/mpeg\"/></item>";
    }

    private static File findFile(File folder, String ext) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                File found = findFile(files[i], ext);
                if (found != null) {
                    return found;
                }
            } else if (files[i].getName().endsWith(ext)) {
                return files[i];
            }
        }
        return null;
    }
}
