package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.FreshProgram;
import com.galretia.testutil.Widgets;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/** The EULA at start-up (MainSWTUI.showEULA → acceptLicense), before any registration. */
public class LicenseValidatorTest {

    private Display display;
    private Shell shell;

    @Before
    public void start() {
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        SystemProperties.getInstance().setLaunchPath(FreshProgram.distFolder());
        Configuration.setConfig();
        display = new Display();
        SystemProperties.getInstance().load();
        shell = new Shell(display);
    }

    @After
    public void dispose() {
        display.dispose();
    }

    @Test
    public void showsTheEnglishEulaAndDeclineEndsTheStart() {
        assertTrue(SystemProperties.getInstance().hasFeatureAcceptLicenseToContinue());
        final String[] shown = new String[1];
        display.timerExec(1000, new Runnable() {
            public void run() {
                LocaleMessageManager messages = LocaleMessageManager.getInstance();
                Shell d = Widgets.dialog(display, messages.getMessage("$ui.LicenseDialog"));
                Control[] band = ((org.eclipse.swt.widgets.Composite) d.getChildren()[0]).getChildren();
                shown[0] = ((Text) band[0]).getText();
                Widgets.click(Widgets.button(d, messages.getMessage("$ui.DisagreeLicense")));
            }
        });
        // as MainSWTUI.acceptLicense: anything but OK makes showEULA call System.exit(0)
        LicenseValidator validator = new LicenseValidator(shell);
        validator.setCentered(true);
        assertNotEquals(SWT.OK, validator.open());
        assertTrue(shown[0], shown[0].startsWith("GALRETIA END USER LICENSE AGREEMENT"));
    }
}
