package com.galretia.userinterface.radioselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.RadioDirectory;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.utils.LocaleMessageManager;

/**
 * The radio directory pane, built in the Kapsys main window as MainEditorUI builds a tab of class
 * RadioSelectorUI (Kapmanager has no radio tab; the products with one need registration).
 */
public class RadioSelectorUITest {

    private OnlineWindow window;

    @Before
    public void openWindow() throws Exception {
        window = new OnlineWindow("WALLET");
    }

    @After
    public void closeWindow() {
        window.close();
    }

    /** The radio pane as MainEditorUI.drawMainPane and mainInterface build a tab */
    private RadioSelectorUI radioTab() throws Exception {
        MainPane pane = (MainPane) Class.forName("com.galretia.userinterface.radioselector.RadioSelectorUI").newInstance();
        pane.setTopUI(window.editor);
        pane.initObjects();
        pane.setParameters(new Hashtable<String, String>());
        Composite tab = new Composite(window.shell, SWT.NONE);
        FormData data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(0);
        data.bottom = new FormAttachment(100);
        tab.setLayoutData(data);
        pane.setParent(tab);
        pane.initDeviceChangeListeners();
        pane.mainInterface(true);
        tab.moveAbove(null);
        window.shell.layout(true, true);
        pane.onTabSwitch();
        return (RadioSelectorUI) pane;
    }

    private static List<String> rows(RadioSelectorUI tab) {
        Table list = tab.getRadioSelector().getRadioList();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getItemCount(); i++) {
            titles.add(list.getItem(i).getText(0));
        }
        return titles;
    }

    @Test
    public void aStationAddedIsSavedAndListedAfterAReload() throws Exception {
        RadioSelectorUI tab = radioTab();
        assertEquals("Music", tab.getRadioSelector().getSelectedCategories().get(0));
        final String stream = window.base + "/radio/test.mp3";
        window.whenDialogOpens(new OnlineWindow.DialogAction() {
            public boolean handle(Shell dialog) {
                List<Text> fields = OnlineWindow.find(dialog, Text.class);
                if (fields.size() < 2) {
                    return false;
                }
                fields.get(0).setText("Test FM");
                fields.get(1).setText(stream);
                Button ok = Widgets.button(dialog, LocaleMessageManager.getInstance().getMessage("$ui.OK"));
                assertTrue(ok.isEnabled());
                Widgets.click(ok);
                return true;
            }
        });
        String tip = LocaleMessageManager.getInstance().getMessage("$ui.AddRadio");
        for (ToolBar bar : OnlineWindow.find(tab.getParent(), ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                if (tip.equals(item.getToolTipText())) {
                    item.notifyListeners(SWT.Selection, new Event());
                }
            }
        }
        assertTrue(rows(tab).toString(), rows(tab).contains("Test FM"));

        // the program closes: the directory is saved; the next start reads it again
        tab.close();
        assertFalse(RadioDirectory.getInstance().isChanged());
        RadioDirectory.getInstance().reload();
        RadioSelectorUI again = radioTab();
        assertTrue(rows(again).toString(), rows(again).contains("Test FM"));
        assertTrue(rows(again).toString(), rows(again).contains("Vendor Pop"));
    }

    /** Delete of the context menu: the list is filled again and still follows the categories */
    @Test
    public void aStationDeletedLeavesTheListWorking() throws Exception {
        RadioSelectorUI tab = radioTab();
        assertEquals("[Vendor Jazz, Vendor Pop]", rows(tab).toString());
        tab.getRadioSelector().getRadioList().setFocus();
        tab.getRadioSelector().getRadioList().setSelection(0);
        window.dispatch(500);
        Widgets.answerMessageBox(window.display, SWT.OK, null);
        tab.getRadioSelector().delSelectedRadios();
        assertEquals("[Vendor Pop]", rows(tab).toString());
        tab.getRadioSelector().selectCategories(new String[] { "Talk" });
        assertEquals("[Vendor Talk]", rows(tab).toString());
    }
}
