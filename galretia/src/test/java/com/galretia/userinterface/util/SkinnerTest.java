package com.galretia.userinterface.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** Styles of the skin file applied to widgets by Skinner. */
public class SkinnerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Display display;
    private Shell shell;

    @BeforeClass
    public static void startProgram() throws Exception {
        File config = new File(tmp.getRoot(), "resources/config");
        config.mkdirs();
        OutputStream out = new FileOutputStream(new File(config, "uirepository.xml"));
        out.write(("<uirepository><skin id=\"test\" default=\"true\">"
                + "<style id=\"dialog\" bgcolor=\"#102030\" fgcolor=\"white\" font=\"bold 13pt\" margin-left=\"7\"/>"
                + "<style id=\".title\" fgcolor=\"#FF0000\" font=\"italic\"/>"
                + "<style id=\".frame\" bgcolor=\"#FFFFFF\" border=\"3px #00FF00\"/>"
                + "<style id=\".list\" border=\"no\"/>"
                + "</skin></uirepository>").getBytes("UTF-8"));
        out.close();
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        SystemProperties.getInstance().setLaunchPath(tmp.getRoot().getAbsolutePath() + File.separator);
        Configuration.setConfig();
        display = new Display();
    }

    @AfterClass
    public static void stopDisplay() {
        display.dispose();
    }

    @Before
    public void openShell() {
        shell = new Shell(display);
    }

    @After
    public void closeShell() {
        shell.dispose();
    }

    @Test
    public void aStyleGivesColoursFontMarginsAndBorder() {
        shell.setLayout(new GridLayout());
        Skinner.getInstance().skinThis("dialog", shell);
        assertEquals(new RGB(0x10, 0x20, 0x30), shell.getBackground().getRGB());
        assertEquals(new RGB(255, 255, 255), shell.getForeground().getRGB());
        assertEquals(13, shell.getFont().getFontData()[0].getHeight());
        assertTrue((shell.getFont().getFontData()[0].getStyle() & SWT.BOLD) != 0);
        assertEquals(7, ((GridLayout) shell.getLayout()).marginLeft);

        // a custom border is drawn in the background image of the widget
        Composite frame = new Composite(shell, SWT.NONE);
        frame.setSize(40, 30);
        Skinner.getInstance().skinThis(".frame", frame);
        Image background = frame.getBackgroundImage();
        assertNotNull(background);
        ImageData data = background.getImageData();
        assertEquals(new RGB(0, 255, 0), data.palette.getRGB(data.getPixel(1, 15)));
        assertEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(20, 15)));

        // border="no" and a drawn border take the native border away, another style adds it, no style changes nothing
        assertEquals(0, Skinner.getInstance().getStyleBits(".list", shell, SWT.BORDER) & SWT.BORDER);
        assertEquals(0, Skinner.getInstance().getStyleBits(".frame", shell, SWT.BORDER) & SWT.BORDER);
        assertEquals(SWT.BORDER, Skinner.getInstance().getStyleBits(".title", shell, SWT.NONE) & SWT.BORDER);
        assertEquals(SWT.V_SCROLL, Skinner.getInstance().getStyleBits(".nostyle", shell, SWT.V_SCROLL));
    }

    @Test
    public void aChildKeepsWhatItsOwnStyleDoesNotSet() {
        Skinner.getInstance().skinThis("dialog", shell);
        Label title = new Label(shell, SWT.NONE);
        // ".title" under the "dialog" shell is "dialog.title", found by its end
        Skinner.getInstance().skinThis(".title", title);
        assertEquals(new RGB(255, 0, 0), title.getForeground().getRGB());
        assertEquals(new RGB(0x10, 0x20, 0x30), title.getBackground().getRGB());
        int fontStyle = title.getFont().getFontData()[0].getStyle();
        assertTrue((fontStyle & SWT.ITALIC) != 0);
        assertFalse((fontStyle & SWT.BOLD) != 0);

        // a style id the skin does not know takes all from the parent
        Label plain = new Label(shell, SWT.NONE);
        Skinner.getInstance().skinThis(".unknown", plain);
        assertEquals(new RGB(255, 255, 255), plain.getForeground().getRGB());
        assertEquals(13, plain.getFont().getFontData()[0].getHeight());
    }
}
