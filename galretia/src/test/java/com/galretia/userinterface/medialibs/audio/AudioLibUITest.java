package com.galretia.userinterface.medialibs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.inputplugins.medialibs.NoMediaPanel;
import com.galretia.userinterface.medialibs.MediaLibActiveAction;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.userinterface.medialibs.PlaylistTree;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;

/**
 * The Audio and Video tabs of the Kapsys main window: the user's ~/Music holds two tagged MP3s, ~/Videos is
 * empty; the player is a favourite USB mass storage device whose folder is a folder of the test.
 * The tests run in the order of their names (the tag test renames a song).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioLibUITest {

    private static final long WAIT = 30000L;

    private static OnlineWindow window;
    private static File music;
    private static File playerFolder;
    private static Display display;
    private static Shell shell;
    private static MainEditorUI mainUI;
    private static AudioLibUI audioUI;

    @BeforeClass
    public static void startProgram() throws Exception {
        // the program folder, with a main window holding the Audio and Video tabs only;
        // the vendor's servers (album art) are asked here; nothing found
        window = new OnlineWindow("KAPSYS", "uirepository_kapmanager.xml", new String[] { "AUDIO", "VIDEO" }, "", null);
        display = window.display;
        shell = window.shell;

        File home = new File(System.getProperty("user.home")).getAbsoluteFile();
        music = new File(home, "Music");
        new File(music, "rock").mkdirs();
        mp3(new File(music, "rock/one.mp3"), "First Song", "Alpha Band", "Rock Album", "1");
        mp3(new File(music, "two.mp3"), "Second Song", "Beta Singer", "Pop Album", "2");
        assertTrue(new File(home, "Videos").mkdirs());

        playerFolder = new File(home, "player");
        OnlineWindow.favouritePlayer(playerFolder, null);

        // the first tab (Audio) is shown: its folders are scanned
        window.open(1000, 700, null);
        mainUI = window.editor;
        audioUI = (AudioLibUI) mainUI.getEditorFromId("AUDIO");
        assertNotNull(audioUI);
        window.dispatch(300);
    }

    @AfterClass
    public static void stopProgram() {
        if (window != null) {
            window.close();
        }
    }

    private static void mp3(File file, String title, String artist, String album, String track) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=1", "-metadata", "title=" + title, "-metadata", "artist=" + artist,
                "-metadata", "album=" + album, "-metadata", "track=" + track, "-id3v2_version", "3",
                file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private static String msg(String key) {
        return LocaleMessageManager.getInstance().getMessage(key);
    }

    private static MediaLib lib() {
        return audioUI.getMediaLib();
    }

    /** Types in the search bar and lets the list follow (it is refilled a moment after the last key) */
    private static void search(String text) {
        lib().getSearchFilter().setFilterText(text);
        window.dispatch(1300);
    }

    /** the rows of the media list: title, artist, album */
    private static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        Tree list = lib().getMediaList();
        for (int i = 0; i < list.getItemCount(); i++) {
            TreeItem item = list.getItem(i);
            rows.add(item.getText(0) + "|" + item.getText(2) + "|" + item.getText(3));
        }
        return rows;
    }

    /** Selects all rows of the list as the user does (focus on the list) */
    private static void selectAllRows() {
        Tree list = lib().getMediaList();
        shell.forceActive();
        window.dispatch(200);
        list.forceFocus();
        window.dispatch(200);
        list.selectAll();
        list.notifyListeners(SWT.Selection, new Event());
        window.dispatch(100);
    }

    /** Opens a context menu and clicks the item of the given text (in a cascade if path has two parts) */
    private static void clickMenu(Menu menu, String... path) {
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            if (path[0].equals(item.getText().replace("&", ""))) {
                if (path.length > 1) {
                    for (MenuItem sub : item.getMenu().getItems()) {
                        if (path[1].equals(sub.getText())) {
                            sub.notifyListeners(SWT.Selection, new Event());
                            return;
                        }
                    }
                    throw new AssertionError("no menu item " + path[1]);
                }
                item.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no menu item " + path[0]);
    }

    @Test
    public void t1TheScannedMp3sAreListedWithTheirTagsAndTheSearchAndTheArtistFilterNarrowTheList() {
        assertEquals(2, lib().getMediaList().getItemCount());
        List<String> rows = rows();
        assertTrue(rows.toString(), rows.contains("First Song|Alpha Band|Rock Album"));
        assertTrue(rows.toString(), rows.contains("Second Song|Beta Singer|Pop Album"));

        // filter tree: Artists > Alpha Band
        Tree tree = lib().getFilterTree().getTree();
        TreeItem alpha = null;
        for (TreeItem branch : tree.getItems()) {
            if (branch.getText().startsWith(msg("$ui.Artists"))) {
                for (TreeItem artist : branch.getItems()) {
                    if ("Alpha Band".equals(artist.getText())) {
                        alpha = artist;
                    }
                }
            }
        }
        assertNotNull("artist in the filter tree", alpha);
        tree.setSelection(alpha);
        Event e = new Event();
        e.item = alpha;
        tree.notifyListeners(SWT.Selection, e);
        assertEquals(Collections.singletonList("First Song|Alpha Band|Rock Album"), rows());
        tree.deselectAll();
        tree.notifyListeners(SWT.Selection, new Event());
        assertEquals(2, lib().getMediaList().getItemCount());

        // search bar, typed while the rows are shown anew: the first row no longer matches and goes (no GTK abort)
        search("beta");
        assertEquals(Collections.singletonList("Second Song|Beta Singer|Pop Album"), rows());
        search("");
        assertEquals(2, lib().getMediaList().getItemCount());
    }

    @Test
    public void t2ATitleEditedInTheTagDialogIsWrittenToTheMp3() throws Exception {
        // the one row "Second Song" is selected and its properties opened from the context menu
        search("Second");
        assertEquals(1, lib().getMediaList().getItemCount());
        selectAllRows();
        final String[] shownTitle = new String[1];
        display.timerExec(1000, new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    if (s.isVisible() && msg("$ui.MediaTagEditorTitle").equals(s.getText())) {
                        Text title = OnlineWindow.find(s, Text.class).get(0);
                        shownTitle[0] = title.getText();
                        title.setText("Renamed Song");
                        for (Button b : OnlineWindow.find(s, Button.class)) {
                            if (msg("$ui.OK").equals(b.getText())) {
                                b.notifyListeners(SWT.Selection, new Event());
                                return;
                            }
                        }
                    }
                }
                display.timerExec(500, this);
            }
        });
        clickMenu(lib().getContextMenu(), msg("$ui.PropertiesMenu"));
        assertEquals("Second Song", shownTitle[0]);
        File two = new File(music, "two.mp3");
        assertEquals("Renamed Song", AudioFileIO.read(two).getTag().getFirst(FieldKey.TITLE));
        assertEquals("Beta Singer", AudioFileIO.read(two).getTag().getFirst(FieldKey.ARTIST));
        search("");
        assertTrue(rows().toString(), rows().contains("Renamed Song|Beta Singer|Pop Album"));
    }

    @Test
    public void t3APlaylistMadeInThePlaylistTreeHoldsItsTracksAfterAReload() {
        PlaylistTree playlists = lib().getPlaylistTree();
        assertNotNull(playlists);
        // New playlist from its context menu (the in-place editor keeps the proposed name)
        clickMenu(playlists.getList().getMenu(), msg("$ui.New").replace("&", ""));
        window.dispatch(100);
        String name = playlists.getCurrentPlayList();
        assertNotNull(name);
        playlists.deselectAll();
        lib().fillMediaList();

        // both tracks added from the context menu of the list
        selectAllRows();
        clickMenu(lib().getContextMenu(), msg("$ui.AddToPlaylist"), name);

        // the saved library, read again
        AudioLibDirectory reloaded = new AudioLibDirectory("audiolibdir");
        assertEquals(2, reloaded.getMediasByPlaylist(name).size());

        // selecting the playlist shows its tracks
        playlists.initPlaylistTree();
        playlists.selectPlaylist(name);
        assertEquals(2, lib().getMediaList().getItemCount());
        playlists.deselectAll();
        lib().fillMediaList();
    }

    @Test
    public void t4TheSelectionSentToTheDeviceLandsInItsMusicFolder() {
        selectAllRows();
        ToolItem sync = null;
        for (ToolItem item : audioUI.getToolbarUI().getToolBar().getItems()) {
            if (msg("$ui.Synchronize").equals(item.getToolTipText())) {
                sync = item;
            }
        }
        assertNotNull(sync);
        assertTrue("sync enabled", sync.getEnabled());
        sync.notifyListeners(SWT.Selection, new Event());
        final File musicOnPlayer = new File(playerFolder, "MUSIC");
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return count(musicOnPlayer) == 2;
            }
        }, WAIT));
        // the end of the synchronisation reaches the tab
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return !((MediaLibActiveAction) audioUI.getActiveAction()).isSyncing();
            }
        }, WAIT));
        window.dispatch(500);
    }

    private static int count(File folder) {
        File[] files = folder.listFiles();
        int n = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            n += files[i].isDirectory() ? count(files[i]) : (files[i].getName().endsWith(".mp3") ? 1 : 0);
        }
        return n;
    }

    @Test
    public void t5TheVideoTabOfAnEmptyFolderShowsTheNoMediaPanelWhoseFolderDialogAddsAFolder() throws Exception {
        assertTrue(mainUI.switchTab("VIDEO", null));
        window.dispatch(300);
        final MediaLibUI videoUI = (MediaLibUI) mainUI.getEditorFromId("VIDEO");
        NoMediaPanel panel = OnlineWindow.find(videoUI.getPaneContent(), NoMediaPanel.class).get(0);
        assertNotNull(panel);
        assertTrue(panel.isVisible());
        assertFalse(videoUI.getMediaLib().getMediaList().getParent().isVisible());

        // "Manage folders": the roots of this computer are offered (/ and the home folder), the Desktop is checked
        File desktop = new File(music.getParentFile(), "Desktop");
        assertTrue(desktop.mkdirs());
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", new File(desktop, "clip.avi").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        final List<String> offered = new ArrayList<String>();
        display.timerExec(1000, new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    if (s.isVisible() && videoUI.getMediaLib().getManageFolderText().equals(s.getText())) {
                        Tree folders = OnlineWindow.find(s, Tree.class).get(0);
                        for (TreeItem item : folders.getItems()) {
                            offered.add(item.getText());
                            if ("Desktop".equals(item.getText())) {
                                item.setChecked(true);
                                Event check = new Event();
                                check.item = item;
                                check.detail = SWT.CHECK;
                                folders.notifyListeners(SWT.Selection, check);
                            }
                        }
                        for (Button b : OnlineWindow.find(s, Button.class)) {
                            if (msg("$ui.OK").equals(b.getText())) {
                                b.notifyListeners(SWT.Selection, new Event());
                                return;
                            }
                        }
                    }
                }
                display.timerExec(500, this);
            }
        });
        OnlineWindow.find(panel, Link.class).get(0).notifyListeners(SWT.Selection, new Event());
        assertTrue(offered.toString(), offered.contains("Desktop"));
        assertTrue(offered.toString(), offered.contains(music.getParentFile().getName()));
        assertTrue(offered.toString(), offered.contains("/") || offered.contains(""));
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return videoUI.getMediaLib().getMediaList().getItemCount() == 1;
            }
        }, WAIT));
        assertFalse(panel.isVisible());
        assertTrue(mainUI.switchTab("AUDIO", null));
    }
}
