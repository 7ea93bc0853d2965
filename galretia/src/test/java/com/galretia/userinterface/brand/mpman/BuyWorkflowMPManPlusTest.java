package com.galretia.userinterface.brand.mpman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

import com.galretia.testutil.FreshProgram;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** MPMAN Plus: the offline check of the purchase code the brand registers (BuyWorkflowMPManPlus.getRegChecker). */
public class BuyWorkflowMPManPlusTest {

    /** The saved settings of an earlier install holding this registration, read as the start reads them */
    private static void savedRegistration(String registration) throws Exception {
        Properties p = new Properties();
        p.setProperty("registration", registration);
        File file = new File(SystemProperties.getInstance().getUserConfigPath(), "system.properties");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();
        SystemProperties.getInstance().load();
    }

    @Test
    public void madeUpPurchaseCodesAreNotAnActiveRegistration() throws Exception {
        System.setProperty("QUICKCFG_IDS", "MPMAN_PLUS");
        SystemProperties.getInstance().setLaunchPath(FreshProgram.distFolder());
        Configuration.setConfig();

        // a code of the right shape <sha1>-<id>-<hard> that the vendor never issued
        savedRegistration("id=4242&email=ann.lee%40example.org"
                + "&activation=0123456789abcdef0123456789abcdef01234567-4242-1A2B3C4D");
        assertTrue(RegisterManager.getInstance().isUserRegistered());
        assertFalse(RegisterManager.getInstance().isUserRegisteredActive());

        // a generic 4 character code (as MPMAN's) is not a purchase code
        savedRegistration("id=4242&email=ann.lee%40example.org&activation=AB12");
        assertFalse(RegisterManager.getInstance().isUserRegisteredActive());
    }
}
