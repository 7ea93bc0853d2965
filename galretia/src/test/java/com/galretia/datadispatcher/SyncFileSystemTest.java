package com.galretia.datadispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.utils.Configuration;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

/**
 * A USB mass-storage player is a folder: a favourite device with transport FILESYS and its data
 * folder set, reached as the program reaches it (AllRepositories, DeviceInstance, Transport, SyncFileSystem).
 */
public class SyncFileSystemTest {

    private static File player;
    private static File missing;

    @BeforeClass
    public static void startProgramWithTwoFavouriteDevices() throws Exception {
        File home = new File(System.getProperty("user.home"));
        player = new File(home, "player");
        player.mkdirs();
        missing = new File(home, "unplugged" + System.currentTimeMillis());
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        // user folders and settings, as MainSWTUI reads them at start
        SystemProperties.getInstance().load();
        // the favourites the user configured, as the program saved them
        File favourites = new File(SystemProperties.getInstance().getUserConfigPath(), "favoritedevicesrepository.xml");
        favourites.getParentFile().mkdirs();
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(favourites), "utf-8");
        out.write("<FavoriteDevices>\n"
            + device("kapten", player) + device("mpcs155", missing)
            + "</FavoriteDevices>");
        out.close();
    }

    private static String device(String id, File folder) {
        return "<Device id=\"" + id + "\"><Transport id=\"FILESYS\">"
            + "<Parameter id=\"1\" value=\"false\"/>"
            + "<Parameter id=\"3\" value=\"" + folder.getAbsolutePath() + File.separator + "\"/>"
            + "</Transport></Device>\n";
    }

    private static PlayListTrack track(String name, String title) throws Exception {
        File file = new File(System.getProperty("user.home"), "music" + File.separator + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(("not really " + name).getBytes("UTF-8"));
        out.close();
        MP3MediaReference media = new MP3MediaReference(file.getAbsolutePath());
        media.setTitle(title);
        media.setArtist("Band");
        return new PlayListTrack(name, media, null);
    }

    @Test
    public void aPlaylistIsCopiedToThePlayerFolderAndRemovedFromIt() throws Exception {
        DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten");
        assertTrue(device.isReadyToSynchronize());

        PlayList playList = new PlayList("Road trip");
        PlayListTrack first = track("one.mp3", "One");
        PlayListTrack second = track("two.mp3", "Two");
        device.transfer(first);
        playList.addTrack(first);
        device.transfer(second);
        playList.addTrack(second);
        device.writePlayListFile(playList);

        // the kapten format: audio and playlists in MUSIC, playlist as m3u
        File music = new File(player, "MUSIC");
        assertTrue(new File(music, "one.mp3").isFile());
        assertEquals("not really two.mp3", FileHelper.readTextFile(new File(music, "two.mp3").getPath()).trim());
        String m3u = FileHelper.readTextFile(new File(music, "Road trip.m3u").getPath());
        assertTrue(m3u, m3u.startsWith("#EXTM3U\n#EXTINF:-1,Band - One\none.mp3\n"));
        assertTrue(m3u, m3u.contains("\ntwo.mp3\n"));
        assertTrue(device.hasItem(first.getMediaReference()));
        assertTrue(device.hasPlaylistOnDevice("Road trip"));

        device.remove(first);
        device.remove(second);
        device.removePlayListFile("Road trip");
        assertFalse(new File(music, "one.mp3").exists());
        assertFalse(new File(music, "two.mp3").exists());
        assertFalse(new File(music, "Road trip.m3u").exists());
        assertFalse(device.hasItem(first.getMediaReference()));
    }

    @Test
    public void aFavouriteWhoseFolderIsMissingIsNotReady() throws Exception {
        DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("mpcs155");
        assertTrue(device.isConfigured());
        assertFalse(device.isReadyToSynchronize());
        assertEquals(0, device.getRoots().length);
        assertFalse(device.hasItem(track("one.mp3", "One").getMediaReference()));

        // found automatically ("1"): the folder is the device only once it holds <device id>.conf
        missing.mkdirs();
        device.getTransportParameters().put("1", "true");
        device.getTransportParameters().put("6", missing.getAbsolutePath());
        assertFalse(device.isReadyToSynchronize());
        Transport transport = AllRepositories.getInstance().getTransportRepository().getTransport("FILESYS");
        transport.addConfFile(device);
        assertTrue(new File(missing, "mpcs155.conf").isFile());
        assertTrue(device.isReadyToSynchronize());
    }
}
