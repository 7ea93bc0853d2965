package com.galretia.userinterface.uimain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.basetype.PlayListTrack;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.testutil.OnlineWindow;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/**
 * Copying a track to the player when its file is already there: the main window asks
 * (overwrite prompt) and the copy obeys the answer.
 */
public class TrackCopyTaskTest {

    private File player;
    private OnlineWindow window;
    private final Vector<Object> ended = new Vector<Object>();
    private final Vector<String> asked = new Vector<String>();

    @Before
    public void openWithThePlayerPlugged() throws Exception {
        player = new File(System.getProperty("user.home"), "player");
        write(new File(player, "MUSIC/one.mp3"), "old one");
        window = MainWindow.open(player);
        SystemProperties.getInstance().getSyncherCopy().addEventListener(new SyncherAdapter() {
            public void syncherEndJob(SyncherEvent event) {
                ended.add(event.getSource());
            }
        });
    }

    @After
    public void close() {
        window.close();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static Button button(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText())) {
            return (Button) control;
        }
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                Button found = button(children[i], text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Copy the track and answer the overwrite prompt with the button of that text */
    private void copyAnswering(PlayListTrack track, final String answer) {
        final int count = ended.size();
        window.display.timerExec(100, new Runnable() {
            public void run() {
                Shell[] shells = window.display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    Button button = button(shells[i], answer);
                    if (button != null && shells[i] != window.shell) {
                        asked.add(shells[i].getText());
                        button.notifyListeners(SWT.Selection, null);
                        return;
                    }
                }
                window.display.timerExec(100, this);
            }
        });
        window.editor.transferToDevice(track, window.editor.getCurrentDeviceInstance());
        assertTrue("copy not ended", window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return ended.size() > count;
            }
        }, 20000));
    }

    @Test
    public void anExistingFileIsKeptOrOverwrittenAsTheUserAnswers() throws Exception {
        File source = new File(System.getProperty("user.home"), "music/one.mp3");
        write(source, "new one");
        PlayListTrack track = new PlayListTrack("one.mp3", new MP3MediaReference(source.getAbsolutePath()), null);
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        String title = messages.getMessage("$ui.PromptOverwriteTitle");

        copyAnswering(track, messages.getMessage("$ui.Skip"));
        assertEquals("[" + title + "]", asked.toString());
        assertEquals("old one", FileHelper.readTextFile(new File(player, "MUSIC/one.mp3").getPath()).trim());

        copyAnswering(track, messages.getMessage("$ui.Overwrite"));
        assertEquals(2, asked.size());
        assertEquals("new one", FileHelper.readTextFile(new File(player, "MUSIC/one.mp3").getPath()).trim());
    }
}
