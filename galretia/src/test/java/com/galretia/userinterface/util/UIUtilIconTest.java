package com.galretia.userinterface.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** Icon look-up: manufacturer skin folder, skin folder, manufacturer folder, icon folder, else the "?" placeholder; a picture scaled to a list icon. */
public class UIUtilIconTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Display display;

    @BeforeClass
    public static void startProgram() {
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        Configuration.setConfig();
        ApplicationProperties.getInstance().setValue("ICONDIR", tmp.getRoot().getAbsolutePath() + File.separator);
        display = new Display();
    }

    @AfterClass
    public static void stopDisplay() {
        display.dispose();
    }

    /** Writes a 4x4 PNG of one colour. */
    private void icon(String folder, String name, RGB colour) {
        File dir = new File(tmp.getRoot(), folder);
        dir.mkdirs();
        Image image = new Image(display, 4, 4);
        GC gc = new GC(image);
        gc.setBackground(new org.eclipse.swt.graphics.Color(display, colour));
        gc.fillRectangle(0, 0, 4, 4);
        gc.dispose();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        loader.save(new File(dir, name).getPath(), SWT.IMAGE_PNG);
        image.dispose();
    }

    private RGB colourOf(String name) {
        ImageData data = UIUtil.getIcon(display, name).getImageData();
        return data.palette.getRGB(data.getPixel(1, 1));
    }

    @Test
    public void theMostSpecificFolderWins() {
        assertEquals("default", UIRepository.getInstance().getSkin().getId());
        RGB manufSkin = new RGB(255, 0, 0), skin = new RGB(0, 255, 0), manuf = new RGB(0, 0, 255), root = new RGB(255, 255, 0);
        for (String name : new String[] { "a.png", "b.png", "c.png", "d.png" }) {
            icon("", name, root);
        }
        for (String name : new String[] { "a.png", "b.png", "c.png" }) {
            icon("kapsys", name, manuf);
        }
        for (String name : new String[] { "a.png", "b.png" }) {
            icon("skindefault", name, skin);
        }
        icon("kapsys/skindefault", "a.png", manufSkin);

        assertEquals(manufSkin, colourOf("a.png"));
        assertEquals(skin, colourOf("b.png"));
        assertEquals(manuf, colourOf("c.png"));
        assertEquals(root, colourOf("d.png"));
        // loaded once, then kept
        assertSame(UIUtil.getIcon(display, "c.png"), UIUtil.getIcon(display, "c.png"));
    }

    @Test
    public void aMissingIconGivesThePlaceholder() {
        Image missing = UIUtil.getIcon(display, "24-no-such-icon.png");
        assertEquals(new Rectangle(0, 0, 32, 32), missing.getBounds());
    }

    @Test
    public void aPictureScaledToAListIconKeepsItsColours() throws Exception {
        icon("pictures", "red.png", new RGB(255, 0, 0));
        File scaled = new File(tmp.getRoot(), "red_32.png");
        assertTrue(GCUtils.scaleImage(display, new File(tmp.getRoot(), "pictures/red.png").getPath(), scaled.getPath(), 32,
                GCUtils.SKIN));
        assertEquals(0xFF0000, ImageIO.read(scaled).getRGB(16, 16) & 0xFFFFFF);
    }
}
