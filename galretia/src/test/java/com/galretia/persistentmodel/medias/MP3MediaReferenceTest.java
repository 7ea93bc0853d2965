package com.galretia.persistentmodel.medias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/** MP3 tags edited as the tag editor does: written to the file, read back. */
public class MP3MediaReferenceTest {

    private static File folder;

    @BeforeClass
    public static void startProgram() {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        folder = new File("target/home/tags").getAbsoluteFile();
        folder.mkdirs();
    }

    private static void ffmpeg(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-loglevel";
        cmd[2] = "error";
        cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @Test
    public void tagsWrittenAreReadBack() throws Exception {
        String path = new File(folder, "untagged.mp3").getPath();
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-map_metadata", "-1", path);
        String cover = new File(folder, "cover.jpg").getPath();
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=64x64", "-frames:v", "1", cover);

        MediaReference ref = new MediaReferenceFactory().newMediaReference(path);
        ref.loadTags(true);
        assertEquals("untagged.mp3", ref.getTitle());
        assertEquals(2, ref.getDuration());
        assertFalse(ref.hasInlineImage());

        ref.setTitle("Written Title");
        ref.setArtist("Written Artist");
        ref.setAlbum("Written Album");
        ref.setGenre(MP3MediaReference.GENRES[8]);
        ref.setTrackNum(7);
        ref.setImage(cover);
        ref.saveTags();

        MediaReference read = new MP3MediaReference(path);
        read.loadTags(true);
        assertEquals("Written Title", read.getTitle());
        assertEquals("Written Artist", read.getArtist());
        assertEquals("Written Album", read.getAlbum());
        assertEquals("Jazz", read.getGenre());
        assertEquals(7, read.getTrackNum());
        assertTrue(read.hasInlineImage());
        assertEquals(new File(path).lastModified(), ref.getFileDate());

        String extracted = new File(folder, "extracted.jpg").getPath();
        read.extractAttachedPicture(extracted);
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File(cover).toPath()),
                java.nio.file.Files.readAllBytes(new File(extracted).toPath())));
    }

    @Test
    public void fileThatIsNoMp3CannotBeWritten() throws Exception {
        File fake = new File(folder, "fake.mp3");
        FileOutputStream out = new FileOutputStream(fake);
        out.write("no audio here".getBytes("UTF-8"));
        out.close();
        MediaReference ref = new MP3MediaReference(fake.getPath());
        ref.setTitle("x");
        try {
            ref.saveTags();
            fail();
        } catch (ExceptionCantWriteMediaFile e) {
            assertEquals("ERR-DD-FIL002", e.getMessageInfo().getCode());
            // the tag editor shows this message
            String text = LocaleMessageManager.getInstance().getMessage(e.getMessageInfo().getCause());
            assertFalse(text, text.startsWith("CantWriteMediaFile"));
        }
        assertEquals(13, fake.length());
    }
}
