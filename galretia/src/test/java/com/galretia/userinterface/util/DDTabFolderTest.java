package com.galretia.userinterface.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** The main tab folder as MainEditorUI builds it: one DDTabItem per main tab, switched by the user or by the program. */
public class DDTabFolderTest {

    @ClassRule
    public static TemporaryFolder icons = new TemporaryFolder();

    private static Display display;
    private Shell shell;
    private DDTabFolder folder;
    private final List<String> switched = new ArrayList<String>();

    @BeforeClass
    public static void startProgram() {
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        Configuration.setConfig();
        ApplicationProperties.getInstance().setValue("ICONDIR", icons.getRoot().getAbsolutePath() + File.separator);
        display = new Display();
        saveIcon("24-tab.png", new RGB(0, 0, 255));
        saveIcon("24-tab-selected.png", new RGB(255, 0, 0));
    }

    @AfterClass
    public static void stopDisplay() {
        display.dispose();
    }

    @Before
    public void openShell() {
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
    }

    @After
    public void closeShell() {
        shell.dispose();
    }

    /** As MainEditorUI.mainInterface/drawMainPane: the repository's first three tabs, each with its pane composite. */
    private void buildFolder(int tabStyle) {
        folder = new DDTabFolder(shell, SWT.NO_BACKGROUND, tabStyle);
        Skinner.getInstance().skinThis("main", folder.getComposite());
        for (int i = 0; i < 3; i++) {
            MainTab repoTab = UIRepository.getInstance().getMainTab(i);
            MainTab tab = new MainTab(repoTab.getId(), repoTab.getTitle(), "24-tab.png", "", "24-tab-selected.png",
                    repoTab.getClassName(), null, null);
            Composite pane = new Composite(folder.getComposite(), SWT.NONE);
            folder.addTab(new DDTabItem(folder, SWT.NONE, i, tab, pane));
        }
        folder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                switched.add(folder.getTabItem(event.item).getTab().getId());
            }
        });
        shell.setSize(400, 300);
        shell.open();
        settle();
        // GTK reports the first tab selected when the folder is shown
        switched.clear();
    }

    private static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            while (display.readAndDispatch()) {
                // dispatch
            }
        }
    }

    private static RGB colourOf(Image image) {
        ImageData data = image.getImageData();
        return data.palette.getRGB(data.getPixel(1, 1));
    }

    private static void saveIcon(String name, RGB colour) {
        Image image = new Image(display, 4, 4);
        GC gc = new GC(image);
        gc.setBackground(new Color(display, colour));
        gc.fillRectangle(0, 0, 4, 4);
        gc.dispose();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        loader.save(new File(icons.getRoot(), name).getPath(), SWT.IMAGE_PNG);
        image.dispose();
    }

    @Test
    public void theProgramAndTheUserSwitchTabs() {
        buildFolder(0);
        TabItem[] items = folder.getTabFolderClassic().getItems();
        assertEquals(3, items.length);
        // kapmanager: MYKAPSYS, WALLET, PODCASTS; titles are the skin-decorated messages
        assertEquals("Podcasts", items[2].getText());

        // MainEditorUI.switchTab
        folder.setSelection(2);
        settle();
        assertEquals(2, folder.getSelectionIndex());
        assertTrue(items[2].getControl().isVisible());
        assertFalse(items[0].getControl().isVisible());

        // a click on a tab: the listener gets the DDTabItem of the tab clicked
        folder.getTabFolderClassic().setSelection(1);
        Event click = new Event();
        click.item = items[1];
        folder.getTabFolderClassic().notifyListeners(SWT.Selection, click);
        assertEquals("[WALLET]", switched.toString());
        assertEquals(1, folder.getSelectionIndex());
    }

    @Test
    public void iconTabsShowTheSelectedIconAndSurviveAStyleChange() {
        buildFolder(3);
        CTabItem[] items = folder.getTabFolderAlternative().getItems();
        folder.getTabFolderAlternative().setSelection(items[0]);
        folder.getItem(0).updateTabTitleAndIcon(false);

        // the user selects the second tab: it shows its selected icon, the first one its plain icon
        folder.getTabFolderAlternative().setSelection(items[1]);
        Event click = new Event();
        click.item = items[1];
        folder.getTabFolderAlternative().notifyListeners(SWT.Selection, click);
        assertEquals("[WALLET]", switched.toString());
        assertEquals(new RGB(255, 0, 0), colourOf(items[1].getImage()));
        assertEquals(new RGB(0, 0, 255), colourOf(items[0].getImage()));

        // the skin changes to classic tabs: the folder is made again with its tabs and selection
        folder.changeTabStyle(0);
        settle();
        assertEquals(3, folder.getTabFolderClassic().getItemCount());
        assertEquals(1, folder.getSelectionIndex());
        assertEquals("Podcasts", folder.getTabFolderClassic().getItem(2).getText());
        assertTrue(folder.getTabFolderClassic().getItem(1).getControl().isVisible());
    }
}
