package com.galretia.userinterface.dualtransferpane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDButton;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.inputplugins.medialibs.MediaLibScanTask;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/**
 * The dual-pane transfer tab, built by MainEditorUI from a uirepository XML tab whose two sub-tabs are the audio
 * library and the player (a folder, a favourite FILESYS device): a song of the library sent to the player with
 * the centre button lands in the player's folder, and sent back from the player it lands in the program's documents
 * folder, which the library lists.
 */
public class DualPaneTransferUITest {

    private static final long WAIT = 30000L;

    private static OnlineWindow window;
    private static File player;
    private static File song;
    private static DualPaneTransferUI dualUI;

    @BeforeClass
    public static void startProgram() throws Exception {
        // the program folder, with a main window holding one dual-pane tab: the audio library and the player;
        // the vendor's servers answer nothing here; the user has a documents folder
        new File(System.getProperty("user.home"), "Documents").mkdirs();
        window = new OnlineWindow("KAPSYS", "uirepository_kapmanager.xml", new String[0], "<maintab id=\"TRANSFER\" title=\"$ui.DeviceTabTitle\" "
            + "class=\"com.galretia.userinterface.dualtransferpane.DualPaneTransferUI\">"
            + "<subtab id=\"AUDIO\" title=\"$ui.AudioTab\" class=\"com.galretia.userinterface.medialibs.audio.AudioLibUI\"/>"
            + "<subtab id=\"DEVICE\" title=\"$ui.DeviceTabTitle\" class=\"com.galretia.userinterface.devicepane2.DeviceUI2\"/>"
            + "</maintab>", null);

        // the audio library: a folder of the user, scanned
        File home = new File(System.getProperty("user.home"));
        File music = new File(home, "Music");
        song = new File(music, "song.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-metadata", "title=Sine Song",
            "-metadata", "artist=Tone Maker", song.getPath());
        AudioLibDirectory library = AudioLibDirectory.getInstance();
        library.updateFolders(new HashSet<String>(Arrays.asList(music.getPath(),
            SystemProperties.getInstance().getUserDocumentsPath())));
        new MediaLibScanTask(library).run();

        // the player: a favourite USB mass storage device whose folder is a folder of the test
        player = new File(home, "player");
        OnlineWindow.favouritePlayer(player, "false");

        window.open(1000, 700, null);
        dualUI = (DualPaneTransferUI) window.editor.getEditorFromId("TRANSFER");
        assertNotNull(dualUI);
        window.dispatch(500);
    }

    @AfterClass
    public static void stopProgram() {
        if (window != null) {
            window.dispatch(300);
            window.close();
        }
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        Collections.addAll(cmd, "ffmpeg", "-loglevel", "error", "-y");
        Collections.addAll(cmd, args);
        new File(args[args.length - 1]).getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** a click on a button of the program (mouse down and up inside it) */
    private static void click(DDButton button) {
        Rectangle area = button.getClientArea();
        Event down = new Event();
        down.button = 1;
        down.x = area.width / 2;
        down.y = area.height / 2;
        button.notifyListeners(SWT.MouseDown, down);
        Event up = new Event();
        up.button = 1;
        up.x = down.x;
        up.y = down.y;
        button.notifyListeners(SWT.MouseUp, up);
    }

    /** the centre button of the tooltip given */
    private static DDButton centreButton(String tooltip) {
        for (DDButton button : OnlineWindow.find(dualUI.getPaneContent(), DDButton.class)) {
            if (LocaleMessageManager.getInstance().getMessage(tooltip).equals(button.getToolTipText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + tooltip);
    }

    @Test
    public void aSongOfTheLibraryIsSentToThePlayerAndBack() {
        assertTrue(dualUI.getEditors()[0] instanceof AudioLibUI);
        assertTrue(dualUI.getEditors()[1] instanceof DeviceUI2);
        final MediaLib library = ((AudioLibUI) dualUI.getEditors()[0]).getMediaLib();
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return library.getMedias().size() == 1;
            }
        }, WAIT));

        // the user selects the song in the library pane...
        library.getMediaList().forceFocus();
        Vector<MediaReference> selection = new Vector<MediaReference>(library.getMedias());
        library.setSelection(selection);
        library.getMediaList().notifyListeners(SWT.Selection, new Event());
        window.dispatch(200);

        // ... and presses the centre button "transfer to the device"
        DDButton toDevice = centreButton("$ui.TransferToDevice");
        assertTrue(toDevice.isEnabled());
        click(toDevice);

        final File copied = new File(player, "MUSIC" + File.separator + song.getName());
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return copied.isFile() && copied.length() == song.length();
            }
        }, WAIT));

        // and the player pane shows it
        final DeviceUI2 playerPane = (DeviceUI2) dualUI.getEditors()[1];
        final TreeItem[] shown = new TreeItem[1];
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                for (Tree tree : OnlineWindow.find(playerPane.getPaneContent(), Tree.class)) {
                    if (tree.isVisible() && tree.getItemCount() == 1) {
                        TreeItem root = tree.getItem(0);
                        root.getText();
                        for (TreeItem folder : root.getItems()) {
                            if ("MUSIC".equals(folder.getText())) {
                                for (TreeItem file : folder.getItems()) {
                                    if (song.getName().equals(file.getText())) {
                                        shown[0] = file;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
        }, WAIT));

        // the user selects it in the player pane and presses "transfer to the computer": it comes back to the
        // program's documents folder and the library lists it
        Tree tree = shown[0].getParent();
        tree.forceFocus();
        tree.setSelection(shown[0]);
        tree.notifyListeners(SWT.Selection, new Event());
        window.dispatch(200);
        DDButton toComputer = centreButton("$ui.TransferToPC");
        assertTrue(toComputer.isEnabled());
        click(toComputer);
        final String back = new File(SystemProperties.getInstance().getUserDocumentsPath(), song.getName()).getPath();
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                for (MediaReference media : library.getMedias()) {
                    if (back.equals(media.getPath())) {
                        return true;
                    }
                }
                return false;
            }
        }, WAIT));
    }
}
