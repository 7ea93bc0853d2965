package com.galretia.persistentmodel.medialibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.medialibs.audiovideo.AudioVideoLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medias.ImageMediaReference;
import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.inputplugins.medialibs.MediaLibScanTask;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** The media libraries: folder scan, saved file, reload, play lists. */
public class MediaLibDirectoryTest {

    private static File folder;

    @BeforeClass
    public static void startProgramAndFillFolder() throws Exception {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();

        folder = new File("target/home/Music").getAbsoluteFile();
        new File(folder, "album").mkdirs();
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-metadata", "title=Sine Song",
                "-metadata", "artist=Tone Maker", "-metadata", "album=Test Tones", "-metadata", "track=3",
                new File(folder, "album/song.mp3").getPath());
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=32x32", "-frames:v", "1", new File(folder, "picture.jpg").getPath());
        // a spelling the folder filter takes as jpg, but that makes no media reference
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=32x32", "-frames:v", "1", "-f", "image2", new File(folder, "picture.jpe").getPath());
        write(new File(folder, "album/song.lrc"), "[00:00.00]la la");
        write(new File(folder, "notes.txt"), "not a media");
        write(new File(folder, "broken.mp3"), "not an mp3 either");
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add("ffmpeg");
        cmd.add("-loglevel");
        cmd.add("error");
        cmd.add("-y");
        for (String arg : args) {
            cmd.add(arg);
        }
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** as MediaLib.promptFolders and its scan task do: the user adds a folder, the library is scanned */
    private static void addFolderAndScan(MediaLibDirectory lib) {
        Set<String> folders = new HashSet<String>(lib.getFolders());
        folders.add(folder.getPath());
        lib.updateFolders(folders);
        new MediaLibScanTask(lib).run();
    }

    @Test
    public void scanFindsTheMediasOfItsKindAndReloadsThemFromItsFile() throws Exception {
        String song = new File(folder, "album/song.mp3").getPath();
        String broken = new File(folder, "broken.mp3").getPath();

        AudioVideoLibDirectory audio = AudioVideoLibDirectory.getInstance();
        addFolderAndScan(audio);
        MediaReference ref = audio.getMediaFromPath(song);
        assertTrue(ref instanceof MP3MediaReference);
        assertEquals("Sine Song", ref.getTitle());
        assertEquals("Tone Maker", ref.getArtist());
        assertEquals(3, ref.getTrackNum());
        assertEquals(1, ref.getAttachments("file", new String[] { "lyrics" }).size());
        // a file that cannot be read is still listed, under its name
        assertEquals("broken.mp3", audio.getMediaFromPath(broken).getTitle());
        assertEquals(2, audio.getMediasByFolder(folder.getPath()).size());
        assertFalse(audio.isChanged());

        // a second scan finds nothing new
        new MediaLibScanTask(audio).run();
        assertEquals(1, audio.getMediaFromPath(song).getAttachments("file", new String[] { "lyrics" }).size());
        assertEquals(2, audio.getMediasByFolder(folder.getPath()).size());

        PhotoLibDirectory photos = PhotoLibDirectory.getInstance();
        addFolderAndScan(photos);
        assertEquals(1, photos.getMediasByFolder(folder.getPath()).size());
        ImageMediaReference picture = (ImageMediaReference) photos.getMediaFromPath(new File(folder, "picture.jpg").getPath());
        assertEquals(MediaReference.TYPE_IMAGE, picture.getType());
        assertEquals("Music", picture.getFolder());

        // the next start reads the saved files
        AudioVideoLibDirectory reread = new AudioVideoLibDirectory("medialibdir");
        assertTrue(reread.isDefined());
        MediaReference again = reread.getMediaFromPath(song);
        assertTrue(again instanceof MP3MediaReference);
        assertEquals("Sine Song", again.getTitle());
        assertEquals("Test Tones", again.getAlbum());
        assertTrue(again.hasTagsLoaded());
        assertNull(reread.getMediaFromPath(new File(folder, "picture.jpg").getPath()));
        assertNotNull(new PhotoLibDirectory("photolibdir").getMediaFromPath(picture.getPath()));
    }

    @Test
    public void playListAddRemoveSurvivesSaveAndReload() throws Exception {
        AudioVideoLibDirectory lib = new AudioVideoLibDirectory("playlisttest");
        addFolderAndScan(lib);
        MediaReference song = lib.getMediaFromPath(new File(folder, "album/song.mp3").getPath());
        MediaReference broken = lib.getMediaFromPath(new File(folder, "broken.mp3").getPath());

        IPlaylistDirectory playlists = lib;
        playlists.addPlaylist("Road");
        playlists.addMediaToPlaylist("Road", broken);
        playlists.addMediaToPlaylist("Road", song);
        playlists.addPlaylist("Empty");
        playlists.save();

        lib.reload();
        assertEquals(new HashSet<String>(java.util.Arrays.asList("Road", "Empty")), playlists.getPlaylists());
        List<MediaReference> road = new ArrayList<MediaReference>(playlists.getMediasByPlaylist("Road"));
        assertEquals(2, road.size());
        assertEquals(broken.getPath(), road.get(0).getPath());
        // the play list holds the library's own media, not a copy
        assertTrue(road.get(1) == lib.getMediaFromPath(song.getPath()));

        playlists.removeMediaFromPlaylist("Road", road.get(0));
        playlists.removePlaylist("Empty");
        playlists.renamePlaylist("Road", "Trip");
        playlists.save();

        lib.reload();
        assertEquals(1, playlists.getPlaylists().size());
        assertFalse(playlists.isMediaInPlaylist("Trip", broken));
        assertTrue(playlists.isMediaInPlaylist("Trip", song));
        // the media stays in the library
        assertNotNull(lib.getMediaFromPath(broken.getPath()));
    }
}
