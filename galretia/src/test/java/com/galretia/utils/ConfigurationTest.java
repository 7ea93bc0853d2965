package com.galretia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.galretia.testutil.FreshProgram;

/** Brand selection with -DQUICKCFG_IDS, and the messages each brand gets. */
public class ConfigurationTest {

    private Object start(String brand) throws Exception {
        System.setProperty("QUICKCFG_IDS", brand);
        FreshProgram program = new FreshProgram();
        Object sp = program.call("com.galretia.utils.SystemProperties", "getInstance");
        FreshProgram.invoke(sp, "setLaunchPath", FreshProgram.distFolder());
        program.call("com.galretia.utils.Configuration", "setConfig");
        return program;
    }

    private static Object props(Object program) throws Exception {
        return ((FreshProgram) program).call("com.galretia.utils.SystemProperties", "getInstance");
    }

    private static String message(Object program, String id, String... params) throws Exception {
        Object lmm = ((FreshProgram) program).call("com.galretia.utils.LocaleMessageManager", "getInstance");
        return (String) FreshProgram.invoke(lmm, "getMessage", id, params);
    }

    @After
    public void clearBrand() {
        System.clearProperty("QUICKCFG_IDS");
    }

    @Test
    public void eachBrandKeyGivesItsProductAndFeatures() throws Exception {
        Object mpman = start("MPMAN");
        assertEquals("MP-Manager", FreshProgram.invoke(props(mpman), "getProductName"));
        assertEquals(Boolean.FALSE, FreshProgram.invoke(props(mpman), "hasFeatureWalletTab"));
        assertEquals(Boolean.TRUE, FreshProgram.invoke(props(mpman), "isRegisterRequired"));

        Object plus = start("MPMAN_PLUS");
        assertEquals("MP-Manager Plus", FreshProgram.invoke(props(plus), "getProductName"));
        assertEquals("com.galretia.userinterface.brand.mpman.BuyWorkflowMPManPlus",
                FreshProgram.invoke(props(plus), "getCustomProperty", "RegWorkflowClass"));

        Object kapsys = start("KAPSYS");
        assertEquals("kapmanager", FreshProgram.invoke(props(kapsys), "getProductID"));
        assertEquals(Boolean.FALSE, FreshProgram.invoke(props(kapsys), "isRegisterRequired"));
        assertEquals(Boolean.FALSE, FreshProgram.invoke(props(kapsys), "hasFeatureRadioTab"));

        Object dv = start("KAPSYS_DV");
        assertEquals("Kapmanager MOBILITY", FreshProgram.invoke(props(dv), "getProductName"));
        assertEquals(Boolean.FALSE, FreshProgram.invoke(props(dv), "hasFeatureCdRip"));
        String config = (String) FreshProgram.invoke(props(dv), "getConfigPath");
        assertTrue(config, config.endsWith("target/dist/resources/config/"));
    }

    @Test
    public void messagesTakeTheirParametersAndTheBrandText() throws Exception {
        Object mpman = start("MPMAN");
        String text = message(mpman, "$ui.UpdatedDone", "Galretia", "2.0");
        assertTrue(text, text.contains("Galretia") && text.contains("2.0") && !text.contains("%1"));
        String generic = message(mpman, "$ui.FirmwareUpgradeSucceeded");

        Object kapsys = start("KAPSYS");
        String branded = message(kapsys, "$ui.FirmwareUpgradeSucceeded");
        assertFalse(branded.equals(generic));
        assertEquals(branded, message(kapsys, "$mfkapsys.FirmwareUpgradeSucceeded"));
        // an unknown id shows its key
        assertEquals("NoSuchKey", message(kapsys, "$ui.NoSuchKey"));
    }
}
