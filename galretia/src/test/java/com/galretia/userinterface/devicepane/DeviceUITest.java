package com.galretia.userinterface.devicepane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/**
 * The Device tab of the Kapsys main window, built by MainEditorUI from the brand's uirepository XML, with a
 * player that is a folder (a favourite FILESYS device): its files listed, deleted, renamed, a new folder, and
 * the device summary and the firmware check against a firmware server of the test.
 */
public class DeviceUITest {

    private static final long WAIT = 20000L;

    private static OnlineWindow window;
    private static File player;
    private static Display display;
    private static Shell shell;
    private static MainEditorUI mainUI;
    private static DeviceUI deviceUI;

    @BeforeClass
    public static void startProgram() throws Exception {
        // the program folder, with a main window holding only the Device tab (the shipped one opens web tabs)
        window = new OnlineWindow("KAPSYS", "uirepository_kapmanager.xml", new String[] { "DEVICE" }, "", null);
        // the vendor's servers: here only the firmware server knows the Kapten, and offers a newer firmware
        window.serve("/kapsys/firmware/kapten/010203/version.txt", "text/plain", "010102 0123 plain\n010204 4567 plain\n");
        window.serve("/kapsys/firmware/error.php", "text/plain", "OK");

        // the player: a favourite USB mass storage device whose folder is a folder of the test
        player = new File(System.getProperty("user.home"), "player");
        OnlineWindow.write(new File(player, "MUSIC/song.mp3"), "music");
        OnlineWindow.write(new File(player, "readme.txt"), "read me");
        OnlineWindow.write(new File(player, "notes.txt"), "notes");
        OnlineWindow.write(new File(player, "old.txt"), "old");
        OnlineWindow.write(new File(player, "system/kn.txt"), "1234567890123456789");
        OnlineWindow.write(new File(player, "system/settings/settings.xml"), "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
            + "<settings><configKapnav><technical><fwVer>01.02.03</fwVer></technical></configKapnav></settings>\n");
        OnlineWindow.favouritePlayer(player, "false");

        window.open(900, 600, null);
        display = window.display;
        shell = window.shell;
        mainUI = window.editor;
        deviceUI = (DeviceUI) mainUI.getEditorFromId(MainEditorUI.TABDEVICE);
        assertNotNull(deviceUI);
        mainUI.switchTab(MainEditorUI.TABDEVICE, null);
        window.dispatch(300);
    }

    @AfterClass
    public static void stopProgram() {
        if (window != null) {
            window.dispatch(300);
            window.close();
        }
    }

    private static Tree explorerTree() {
        for (Tree tree : OnlineWindow.find(deviceUI.getPaneContent(), Tree.class)) {
            if (tree.isVisible()) {
                return tree;
            }
        }
        throw new AssertionError("no device explorer tree shown");
    }

    private static TreeItem child(TreeItem parent, String name) {
        for (TreeItem item : parent.getItems()) {
            if (name.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }

    private static List<String> names(TreeItem parent) {
        List<String> names = new ArrayList<String>();
        for (TreeItem item : parent.getItems()) {
            names.add(item.getText());
        }
        return names;
    }

    private static TreeItem root() {
        Tree tree = explorerTree();
        assertEquals(1, tree.getItemCount());
        TreeItem root = tree.getItem(0);
        root.getText();
        root.setExpanded(true);
        return root;
    }

    private static void select(TreeItem item) {
        item.getParent().setSelection(item);
        item.getParent().notifyListeners(SWT.Selection, new Event());
    }

    /** Types a name into the next dialog of the program holding a text field and presses its first button (OK). */
    private static void typeIntoDialog(final String text) {
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog != shell && dialog.isVisible() && !OnlineWindow.find(dialog, Text.class).isEmpty()) {
                        OnlineWindow.find(dialog, Text.class).get(0).setText(text);
                        OnlineWindow.find(dialog, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
    }

    @Test
    public void theDeviceTabListsThePlayersFiles() {
        TreeItem root = root();
        // the folder of the program's own files on the player (FILESYS.HiddenPath) is not shown
        assertTrue(names(root).toString(), names(root).containsAll(Arrays.asList("MUSIC", "readme.txt")));
        assertFalse(names(root).toString(), names(root).contains("system"));
        TreeItem music = child(root, "MUSIC");
        music.setExpanded(true);
        assertTrue(names(music).toString(), names(music).contains("song.mp3"));
    }

    @Test
    public void filesAreDeletedAndRenamedOnThePlayerAndANewFolderIsMade() {
        // rename: F2 opens an editor on the item, Enter applies the name typed
        select(child(root(), "notes.txt"));
        deviceUI.renameCurrent();
        Text editor = OnlineWindow.find(explorerTree(), Text.class).get(0);
        editor.setText("memo.txt");
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        editor.notifyListeners(SWT.KeyDown, enter);
        assertTrue(new File(player, "memo.txt").isFile());
        assertFalse(new File(player, "notes.txt").exists());

        // delete, confirmed
        select(child(root(), "old.txt"));
        Widgets.answerMessageBox(display, SWT.OK, null);
        deviceUI.deleteCurrent();
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return !new File(player, "old.txt").exists();
            }
        }, WAIT));
        assertTrue(new File(player, "memo.txt").isFile());

        // new folder, from the context menu
        select(child(root(), "MUSIC"));
        Menu menu = explorerTree().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem newFolder = menu.getItem(menu.getItemCount() - 1);
        assertTrue(newFolder.isEnabled());
        typeIntoDialog("Podcasts");
        newFolder.notifyListeners(SWT.Selection, new Event());
        assertTrue(new File(player, "MUSIC/Podcasts").isDirectory());
    }

    @Test
    public void theDeviceSummaryShowsTheDevicesNameAndFormat() {
        List<String> texts = new ArrayList<String>();
        for (Label label : OnlineWindow.find(deviceUI.getSummary().getGroupSummary(), Label.class)) {
            texts.add(label.getText());
        }
        assertTrue(texts.toString(), texts.contains("Kapsys"));
        assertTrue(texts.toString(), texts.contains("Kapten"));
    }

    private static Shell dialogTitled(String title) {
        for (Shell dialog : display.getShells()) {
            if (dialog != shell && !dialog.isDisposed() && dialog.isVisible() && title.equals(dialog.getText())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void theFirmwareCheckOffersTheNewerVersionAndItsDetailsOpen() {
        final IDeviceSummary summary = deviceUI.getSummary();
        final Button upgrade = summary.getFirmwareUpgradeButton();
        // checked when the player was found: a newer (not critical) firmware enables the upgrade button
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return upgrade.isEnabled();
            }
        }, WAIT));
        // a device event redrawing the summary after the check leaves the new button as the check did
        summary.redrawSummary();
        assertTrue(summary.getFirmwareUpgradeButton().isEnabled());

        // the upgrade asks first, naming the firmware of the player and the one offered
        final String[] asked = new String[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                Shell confirm = dialogTitled(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"));
                if (confirm == null) {
                    display.timerExec(200, this);
                    return;
                }
                StringBuilder texts = new StringBuilder();
                for (Label label : OnlineWindow.find(confirm, Label.class)) {
                    texts.append(label.getText()).append('\n');
                }
                asked[0] = texts.toString();
                Widgets.answerMessageBox(display, SWT.OK, null);
                Widgets.button(confirm, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"))
                    .notifyListeners(SWT.Selection, new Event());
            }
        });
        summary.getFirmwareUpgradeButton().notifyListeners(SWT.Selection, new Event());
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return asked[0] != null;
            }
        }, WAIT));
        assertTrue(asked[0], asked[0].contains("01.02.03") && asked[0].contains("01.02.04"));

        // the details of the firmware of the player
        final boolean[] shown = new boolean[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                Shell details = dialogTitled(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetailsBut"));
                if (details == null) {
                    display.timerExec(200, this);
                    return;
                }
                shown[0] = true;
                details.close();
            }
        });
        Button detailsButton = Widgets.button(summary.getGroupSummary(),
            LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetailsBut"));
        assertTrue(detailsButton.isEnabled());
        detailsButton.notifyListeners(SWT.Selection, new Event());
        assertTrue(shown[0]);
    }

    @Test
    public void aFailedUpgradeReportedByThePlayerIsSentToTheVendorAndCleared() throws Exception {
        // the player kept the firmware it could not install and wrote why
        final File failed = new File(player, "system/updates/010203_010204.err");
        OnlineWindow.write(failed, "flash failed");
        OnlineWindow.write(new File(player, "system/updates/010203_010204.kmj"), "firmware");

        // plugged again: before checking for firmware, the program offers to send the report
        final String send = LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorSend");
        final boolean[] offered = new boolean[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog != shell && !dialog.isDisposed() && dialog.isVisible()) {
                        for (Button button : OnlineWindow.find(dialog, Button.class)) {
                            if (send.equals(button.getText())) {
                                offered[0] = true;
                                button.notifyListeners(SWT.Selection, new Event());
                                return;
                            }
                        }
                    }
                }
                display.timerExec(200, this);
            }
        });
        mainUI.getCheckDeviceTask().notifyPlugDevice(
            AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten"));
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return !failed.exists();
            }
        }, WAIT));
        assertTrue(offered[0]);
        assertFalse(new File(player, "system/updates/010203_010204.kmj").exists());
        String report = null;
        for (String request : window.asked) {
            if (request.startsWith("/kapsys/firmware/error.php?")) {
                report = request;
            }
        }
        assertNotNull(window.asked.toString(), report);
        assertTrue(report, report.contains("kn=1234567890123456789") && report.contains("currentfwversion=01.02.03")
            && report.contains("filename=010203_010204") && report.contains("errorcontent=flash+failed"));
    }

    @Test
    public void theConfigurationSetsThePlayerToBeFoundByItsFolderAndIsSaved() throws Exception {
        final String ok = LocaleMessageManager.getInstance().getMessage("$ui.OK");
        final String title = LocaleMessageManager.getInstance().getMessage("$ui.ConfigurationDevice");
        final boolean[] refused = new boolean[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                Shell dialog = dialogTitled(title);
                if (dialog == null) {
                    display.timerExec(200, this);
                    return;
                }
                Text folder = OnlineWindow.find(dialog, Text.class).get(0);
                assertEquals(player.getAbsolutePath() + File.separator, folder.getText());
                // a folder that does not exist is refused
                folder.setText(new File(player, "missing").getPath());
                Widgets.button(dialog, ok).notifyListeners(SWT.Selection, new Event());
                refused[0] = !dialog.isDisposed();
                folder.setText(player.getPath());
                for (Button check : OnlineWindow.find(dialog, Button.class)) {
                    if ((check.getStyle() & SWT.CHECK) != 0) {
                        check.setSelection(true);
                    }
                }
                Widgets.button(dialog, ok).notifyListeners(SWT.Selection, new Event());
            }
        });
        Widgets.button(deviceUI.getSummary().getGroupSummary(), title).notifyListeners(SWT.Selection, new Event());
        assertTrue(refused[0]);

        // found by its folder from now on: the folder holds the device's signature, the favourites say so
        assertTrue(new File(player, "kapten.conf").isFile());
        DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten");
        assertEquals("true", device.getTransportParameters().get("1"));
        assertTrue(device.isReadyToSynchronize());
        String saved = new String(Files.readAllBytes(new File(SystemProperties.getInstance().getUserConfigPath(),
            "favoritedevicesrepository.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("<Parameter id=\"1\" value=\"true\""));
    }
}
