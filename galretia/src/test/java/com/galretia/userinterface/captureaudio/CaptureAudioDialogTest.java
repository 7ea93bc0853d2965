package com.galretia.userinterface.captureaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/** The audio recorder: on a computer without any audio input, and with a player plugged while it is open. */
public class CaptureAudioDialogTest {

    private Display display;

    @Before
    public void startProgram() {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        display = new Display();
    }

    @After
    public void stopProgram() {
        display.dispose();
        // the next test starts without any device
        AllRepositories.getInstance().getFavoriteDeviceRepository().clear();
        ApplicationProperties.getInstance().setValue(MainEditorUI.LASTDEVICE, null);
    }

    private static Control find(Composite parent, Class<?> type, int index) {
        int[] count = { index };
        return find(parent, type, count);
    }

    private static Control find(Composite parent, Class<?> type, int[] count) {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i]) && count[0]-- == 0) {
                return children[i];
            }
            if (children[i] instanceof Composite) {
                Control found = find((Composite) children[i], type, count);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the audio recorder of the main window, which has no device */
    private CaptureAudioDialog recorderWithoutDevice() {
        Shell shell = new Shell(display);
        MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);
        topUI.mainInterface(null);
        assertEquals(null, topUI.getCurrentDeviceInstance());
        return new CaptureAudioDialog(shell, topUI);
    }

    /** @return the shell of the audio recorder, null while it is not open */
    private Shell recorderShell() {
        Shell[] shells = display.getShells();
        Shell recorder = null;
        for (int i = 0; i < shells.length; i++) {
            if (shells[i].getText().equals(LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTitle"))) {
                recorder = shells[i];
            }
        }
        return recorder;
    }

    @Test
    public void recordingWithoutInputShowsTheErrorOnTheTrack() throws Exception {
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        Assume.assumeFalse("this computer has an audio input",
                AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, format)));

        final CaptureAudioDialog dialog = recorderWithoutDevice();
        final LocaleMessageManager messages = LocaleMessageManager.getInstance();
        final String[] tip = { null };
        final long end = System.currentTimeMillis() + 30000;
        display.timerExec(200, new Runnable() {
            boolean started = false;

            public void run() {
                Shell recorder = recorderShell();
                if (recorder != null && !started) {
                    // file name, then Record
                    ((Text) find(recorder, Text.class, 0)).setText("vinyl");
                    Button record = (Button) find(recorder, Button.class, 0);
                    assertEquals(messages.getMessage("$ui.CaptureAudioStart"), record.getText());
                    record.notifyListeners(SWT.Selection, null);
                    started = true;
                } else if (recorder != null) {
                    Tree tree = (Tree) find(recorder, Tree.class, 0);
                    if (tree.getItemCount() > 0 && tree.getItem(0).getData("TIP_TEXT2") != null
                            || System.currentTimeMillis() > end) {
                        tip[0] = tree.getItemCount() > 0 ? (String) tree.getItem(0).getData("TIP_TEXT2") : null;
                        recorder.close();
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
        dialog.open();

        assertTrue(tip[0], tip[0] != null && tip[0].startsWith(messages.getMessage("$ui.Error"))
                && tip[0].contains(messages.getMessage("$err.NoCaptureDevice")));
    }

    @Test
    public void aPlayerPluggedWhileTheDialogIsOpenIsOfferedForSync() throws Exception {
        final CaptureAudioDialog dialog = recorderWithoutDevice();
        final LocaleMessageManager messages = LocaleMessageManager.getInstance();
        final int[] formats = { -1 };
        final long end = System.currentTimeMillis() + 30000;
        display.timerExec(200, new Runnable() {
            boolean plugged = false;

            public void run() {
                Shell recorder = recorderShell();
                if (recorder == null) {
                    display.timerExec(200, this);
                    return;
                }
                Button sync = Widgets.button(recorder, messages.getMessage("$ui.CaptureSyncToDevice"));
                if (!plugged) {
                    // the user adds the player, which is plugged in
                    OnlineWindow.favouritePlayer(new File(System.getProperty("user.home"), "player"), null);
                    plugged = true;
                } else if (sync.isEnabled() || System.currentTimeMillis() > end) {
                    Widgets.click(sync);
                    formats[0] = ((Combo) Widgets.field(recorder, messages.getMessage("$ui.Format"))).getItemCount();
                    recorder.close();
                    return;
                }
                display.timerExec(200, this);
            }
        });
        dialog.open();
        // what the plugged player left to do runs while the widgets are there
        long settled = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < settled) {
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }

        assertEquals(1, formats[0]);
    }
}
