package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.utils.Configuration;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

/** The settings of a Kapten, kept in system/settings/settings.xml of the device folder. */
public class KaptenSettingsTest {

    private static File kapten;

    @BeforeClass
    public static void startKapsysWithAKaptenFolder() throws Exception {
        File home = new File(System.getProperty("user.home"));
        kapten = new File(home, "kapten");
        OnlineWindow.write(new File(kapten, "system/kn.txt"), "1234567890123456789\n");
        OnlineWindow.write(new File(kapten, "system/settings/settings.xml"), "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
            + "<settings><configKapnav><functional><navigation><defaultMode>2</defaultMode></navigation>"
            + "<beeps>1</beeps><lengthUnits>0</lengthUnits></functional>"
            + "<technical><hwVer>3</hwVer><fwVer>01.02.03</fwVer></technical></configKapnav>"
            + "<configKapSync><user><registerstatus value=\"0\"/></user></configKapSync></settings>\n");
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        OnlineWindow.favouriteDevice("KAPSYS", kapten);
    }

    @Test
    public void theConfigureButtonReadsAndWritesTheDeviceSettings() throws Exception {
        DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten");
        // as UIPlugin's Configure: the form, the values of the device, then the values saved
        NodeList form = KaptenSettings.getNodeList(SystemProperties.getInstance().getConfigPath()
            + "kapsyssettingsuiparameters.xml");
        assertTrue(form.getLength() > 0);
        HashMap<String, String> values = KaptenSettings.readSettings(device);
        assertEquals("2", values.get("defaultMode"));
        assertEquals("true", values.get("beeps"));
        assertEquals("01.02.03", KaptenSettings.getFirmwareVersion(device));

        values.put("beeps", "false");
        values.put("lengthUnits", "1");
        assertTrue(KaptenSettings.saveSettings(device, values));
        assertTrue(KaptenSettings.setRegisterStatus(device, 1));

        String xml = FileHelper.readTextFile(new File(kapten, "system/settings/settings.xml").getPath());
        assertTrue(xml, xml.contains("<beeps>0</beeps>") && xml.contains("<lengthUnits>1</lengthUnits>"));
        HashMap<String, String> again = KaptenSettings.readSettings(device);
        assertEquals("false", again.get("beeps"));
        assertEquals("2", again.get("defaultMode"));
        assertEquals("01.02.03", again.get("fwVer"));
        assertEquals(1, KaptenSettings.getRegisterStatus(device));
    }

    @Test
    public void aFolderWithoutAKaptenNumberHasNoKaptenSettings() throws Exception {
        // a ready folder device, but no system/kn.txt of 19 characters in it
        DeviceInstance other = new DeviceInstance(AllRepositories.getInstance());
        other.setId("kapten");
        other.setTransportId("KAPSYS");
        other.getTransportParameters().put("1", "false");
        other.getTransportParameters().put("3", new File(kapten, "system").getAbsolutePath() + File.separator);
        assertTrue(other.isReadyToSynchronize());
        assertEquals(0, KaptenSettings.readSettings(other).size());
        assertFalse(KaptenSettings.saveSettings(other, new HashMap<String, String>()));
        assertEquals(-1, KaptenSettings.getRegisterStatus(other));
    }
}
