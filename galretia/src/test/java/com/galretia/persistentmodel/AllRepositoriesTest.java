package com.galretia.persistentmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;

import com.galretia.basetype.DeviceFormat;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** The repositories the program loads at start, from the files it ships. */
public class AllRepositoriesTest {

    @Test
    public void startLoadsShippedDevicesTransportsAndFlows() throws Exception {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();

        AllRepositories all = AllRepositories.getInstance();

        DeviceRepository devices = all.getDeviceRepository();
        assertTrue(devices.getDeviceById("dd_local_comp").isHidden());
        assertNotNull(devices.getDeviceById("DD_CDRIP"));
        boolean usbPlayer = false;
        for (Iterator<String> it = devices.getKeyIterator(); it.hasNext();) {
            DeviceFormat device = devices.getDeviceByName(it.next());
            usbPlayer |= !device.isHidden() && "FILESYS".equals(device.getDefaultTransportID());
        }
        assertTrue(usbPlayer);

        TransportRepository transports = all.getTransportRepository();
        assertNotNull(transports.getTransport("FILESYS"));
        assertNotNull(transports.getTransport("LOCALFILESYS"));
        // Windows-only plug-ins that cannot load here are left out, not fatal
        assertNull(transports.getTransport("NOSUCH"));

        assertEquals("1", all.getFlowRepository().getFlowById("1").getId());
        assertNotNull(all.getFlowRepository().getFlowById("7"));
        assertTrue(all.getFlowRepository().getFlowById("9").isHidden());

        // the local computer, as the main window makes it: its defaults come from the device model
        // and its transport; saved to the favourites and read back at the next start
        DeviceInstance local = new DeviceInstance(all);
        local.setId(DeviceInstance.LOCAL_COMPUTER_DEVICE_ID);
        assertEquals("LOCALFILESYS", local.getTransportId());
        all.getFavoriteDeviceRepository().add(local);
        local.updateTransportDataDir(File.separator);
        all.getFavoriteDeviceRepository().save();

        FavoriteDeviceRepository reread = new FavoriteDeviceRepository(all);
        reread.loadRepository();
        DeviceInstance again = reread.getFavoriteDevice(DeviceInstance.LOCAL_COMPUTER_DEVICE_ID);
        assertNotNull(again);
        assertTrue(again.isLocalComputer());
        assertEquals("LOCALFILESYS", again.getTransportId());

        // the media players' device, shipped as a favourite
        assertNotNull(all.getFavoritePlayerDeviceRepository().getFavoriteDevice("dd_player"));
    }
}
