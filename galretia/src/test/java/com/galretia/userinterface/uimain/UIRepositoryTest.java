package com.galretia.userinterface.uimain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galretia.testutil.FreshProgram;

/** The main window description each brand ships: its tabs in order and the skin in use. */
public class UIRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearBrand() {
        System.clearProperty("QUICKCFG_IDS");
    }

    /** Starts the brand as MainAppThread.init does, with the program folder given, and SKINID set if not null. */
    private static Object repository(String brand, String launchPath, String skinId) throws Exception {
        System.setProperty("QUICKCFG_IDS", brand);
        FreshProgram program = new FreshProgram();
        Object sp = program.call("com.galretia.utils.SystemProperties", "getInstance");
        FreshProgram.invoke(sp, "setLaunchPath", launchPath);
        program.call("com.galretia.utils.Configuration", "setConfig");
        if (skinId != null) {
            Object props = program.call("com.galretia.utils.ApplicationProperties", "getInstance");
            FreshProgram.invoke(props, "setValue", "SKINID", skinId);
        }
        return program.call("com.galretia.userinterface.uimain.UIRepository", "getInstance");
    }

    private static List<String> tabIds(Object repository) throws Exception {
        List<String> ids = new ArrayList<String>();
        int count = (Integer) FreshProgram.invoke(repository, "mainTabsCount");
        for (int i = 0; i < count; i++) {
            ids.add((String) FreshProgram.invoke(FreshProgram.invoke(repository, "getMainTab", i), "getId"));
        }
        return ids;
    }

    private static String skinId(Object repository) throws Exception {
        Object skin = FreshProgram.invoke(repository, "getSkin");
        assertNotNull(skin);
        return (String) FreshProgram.invoke(skin, "getId");
    }

    @Test
    public void eachBrandLoadsItsOwnTabsInOrder() throws Exception {
        String dist = FreshProgram.distFolder();
        Object mpman = repository("MPMAN", dist, null);
        assertEquals(Arrays.asList("AUDIO", "VIDEO", "RADIO", "DEVICE"), tabIds(mpman));
        assertEquals("default", skinId(mpman));

        Object plus = repository("MPMAN_PLUS", dist, null);
        assertEquals(Arrays.asList("WALLET", "ONLINE", "AUDIO", "VIDEO", "PHOTO", "PLAYER", "DEVICE", "TRANSFER"),
                tabIds(plus));
        assertEquals("com.galretia.userinterface.medialibs.photo.PhotoLibUI",
                FreshProgram.invoke(FreshProgram.invoke(plus, "getMainTab", 4), "getClassName"));

        Object kapsys = repository("KAPSYS", dist, null);
        assertEquals(Arrays.asList("MYKAPSYS", "WALLET", "PODCASTS", "RSS", "AUDIO", "VIDEO", "DEVICE", "EASYSTORE",
                "SUPPORT"), tabIds(kapsys));
        Object support = FreshProgram.invoke(kapsys, "getMainTab", 8);
        assertEquals("$ui.SupportTab", FreshProgram.invoke(support, "getTitle"));
        assertEquals("true", ((java.util.Map<?, ?>) FreshProgram.invoke(support, "getParameters")).get("AllowPopup"));

        Object dv = repository("KAPSYS_DV", dist, null);
        assertEquals(Arrays.asList("MYKAPSYS", "DEVICE", "EASYSTORE", "SUPPORT"), tabIds(dv));
        assertEquals("default", skinId(dv));
    }

    @Test
    public void theSkinIsTheSavedOneElseTheDefaultOne() throws Exception {
        File config = new File(tmp.getRoot(), "resources/config");
        config.mkdirs();
        write(new File(config, "uirepository_kapmanager.xml"), "<uirepository>"
                + "<skin id=\"light\" name=\"$ui.SkinLight\"/>"
                + "<skin id=\"blue\" name=\"$ui.SkinBlue\" default=\"true\" tabstyle=\"3\"><style id=\"main\" bgcolor=\"#0000FF\"/></skin>"
                + "<skin id=\"dark\" name=\"$ui.SkinDark\"><style id=\"main\" bgcolor=\"#000000\"/></skin>"
                + "<maintab id=\"DEVICE\" title=\"$ui.DeviceTabTitle\" class=\"com.galretia.userinterface.devicepane.DeviceUI\">"
                + "<param name=\"type\" value=\"audiolib\"/></maintab>"
                + "</uirepository>");
        String launch = tmp.getRoot().getAbsolutePath() + File.separator;

        Object byDefault = repository("KAPSYS", launch, null);
        assertEquals("blue", skinId(byDefault));
        assertEquals("#0000FF", ((java.util.Map<?, ?>) FreshProgram.invoke(byDefault, "getSkinStyles")).get("main.bgcolor"));
        assertEquals(3, FreshProgram.invoke(FreshProgram.invoke(byDefault, "getSkin"), "getTabStyle"));
        assertEquals(Arrays.asList("DEVICE"), tabIds(byDefault));

        Object saved = repository("KAPSYS", launch, "dark");
        assertEquals("dark", skinId(saved));
        assertEquals("#000000", ((java.util.Map<?, ?>) FreshProgram.invoke(saved, "getSkinStyles")).get("main.bgcolor"));

        // a saved skin that no longer exists: the first skin of the file
        assertEquals("light", skinId(repository("KAPSYS", launch, "gone")));
    }

    @Test
    public void withoutAFileTheWindowStillHasAPaneAndASkin() throws Exception {
        new File(tmp.getRoot(), "resources/config").mkdirs();
        Object repository = repository("KAPSYS", tmp.getRoot().getAbsolutePath() + File.separator, null);
        assertEquals(Arrays.asList("HOME"), tabIds(repository));
        assertEquals("com.galretia.userinterface.home.HomeUI",
                FreshProgram.invoke(FreshProgram.invoke(repository, "getMainTab", 0), "getClassName"));
        assertNotNull(FreshProgram.invoke(repository, "getSkinStyles"));
    }

    private static void write(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
