package com.galretia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.testutil.OnlineWindow;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Names of a CD from a CDDB (freedb) server, asked with the table of contents of the mounted CD. */
public class CddbFreeDBTest {

    /** CDDB command -> answer of the server */
    private final Map<String, String> answers = new HashMap<String, String>();
    private HttpServer server;
    private CdInfo cd;

    @Before
    public void startProgram() throws Exception {
        server = OnlineWindow.vendorServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String cmd = URLDecoder.decode(query.replaceAll("^.*cmd=([^&]*).*$", "$1"), "UTF-8");
                String answer = answers.containsKey(cmd) ? answers.get(cmd) : "500 Command syntax error\r\n";
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();

        // an audio CD of two tracks (2 and 3 seconds) mounted as a folder
        File folder = new File(System.getProperty("user.home"), "Audio CD");
        folder.mkdirs();
        writeSilence(new File(folder, "1 Audio Track.aiff"), 2, AudioFileFormat.Type.AIFF);
        writeSilence(new File(folder, "2 Audio Track.aiff"), 3, AudioFileFormat.Type.AIFF);
        cd = new CdInfo(folder.getPath());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(UIProperties.SERVER_PROPERTY);
    }

    private static void writeSilence(File file, int seconds, AudioFileFormat.Type type) throws IOException {
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, true);
        byte[] data = new byte[seconds * 44100 * 4];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, seconds * 44100), type, file);
    }

    @Test
    public void aCompilationGetsOneArtistPerTrackFromTheFirstOfSeveralMatches() throws Exception {
        answers.put("cddb query 06000502 2 150 300 7",
                "210 Found exact matches, list follows (until terminating `.')\r\n"
                + "misc 06000502 Various / Summer Hits\r\nrock 06000502 Other / Disc\r\n.\r\n");
        answers.put("cddb read misc 06000502", "210 misc 06000502 CD database entry follows\r\n# xmcd\r\n"
                + "DTITLE=Various / Summer \r\nDTITLE=Hits\r\nDYEAR=1999\r\nDGENRE=\r\n"
                + "TTITLE0=Artist A / Sun\r\nTTITLE1=Artist B / Sea\\nSide\r\n.\r\n");

        CddbFreeDB cddb = new CddbFreeDB(cd);
        assertEquals(200, cddb.categorySearch(null));
        assertEquals(210, cddb.doCddbFreeDB(null));
        assertEquals("Summer Hits", cd.getAlbumName());
        assertEquals("Various", cd.getAlbumArtist());
        assertEquals("[Artist A, Artist B]", Arrays.toString(cd.getArtistNames()));
        assertEquals("[Sun, Sea\nSide]", Arrays.toString(cd.getTrackNames()));
        assertTrue(cd.isVarious());
        assertEquals("1999", cd.getAlbumYear());
        assertEquals("misc", cd.getAlbumGenre());
    }

    @Test
    public void aServerErrorCodeIsReportedAndTheCdKeepsNoNames() throws Exception {
        answers.put("cddb query 06000502 2 150 300 7", "200 rock 06000502 Test Artist / Test Album\r\n");
        answers.put("cddb read rock 06000502", "401 rock 06000502 No such CD entry in database\r\n");

        CddbFreeDB cddb = new CddbFreeDB(cd);
        assertEquals(200, cddb.categorySearch(null));
        assertEquals(401, cddb.doCddbFreeDB(null));
        assertNull(cd.getAlbumName());
        assertEquals(0, cd.getTrackNames().length);

        answers.clear();
        assertEquals(500, new CddbFreeDB(cd).categorySearch(null));
    }
}
