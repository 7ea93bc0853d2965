package com.galretia.userinterface.uimain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.util.DeviceSelector;
import com.galretia.utils.LocaleMessageManager;

/**
 * Plugging the favourite USB player (its folder appears): the device check of the main window
 * fires the plugged event and the device state of the window shows it.
 */
public class CheckDeviceTaskTest {

    private File player;
    private OnlineWindow window;

    @Before
    public void openWithThePlayerUnplugged() throws Exception {
        player = new File(System.getProperty("user.home"), "player");
        window = MainWindow.open(player);
    }

    @After
    public void close() {
        window.close();
    }

    /** @return the tool tips of the state labels of the device selectors of the window */
    private static void deviceStates(Control control, List<String> states) {
        if (control instanceof DeviceSelector) {
            Control[] children = ((DeviceSelector) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof Label && children[i].getToolTipText() != null) {
                    states.add(children[i].getToolTipText());
                }
            }
        } else if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                deviceStates(children[i], states);
            }
        }
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        deviceStates(window.shell, states);
        return states;
    }

    @Test
    public void pluggingThePlayerFiresTheEventAndTheWindowShowsIt() throws Exception {
        final Vector<String> plugged = new Vector<String>();
        window.editor.addDeviceEventListener(new DeviceAdapter() {
            public void devicePlugged(DeviceEvent event) {
                plugged.add(((DeviceInstance) event.getSource()).getId());
            }
        });
        assertEquals("kapten", window.editor.getCurrentDevice());
        assertFalse(window.editor.getCurrentDeviceInstance().isReadyToSynchronize());
        final String notPlugged = LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPlugged");
        assertTrue(states().toString(), states().contains(notPlugged));

        player.mkdirs();
        assertTrue("no plugged event", window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return plugged.contains("kapten");
            }
        }, 25000));
        final String shown = LocaleMessageManager.getInstance().getMessage("$ui.StatusBarReady");
        window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return states().contains(shown);
            }
        }, 5000);
        assertTrue(states().toString(), states().contains(shown));
    }
}
