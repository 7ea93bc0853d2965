package com.galretia.userinterface.medialibs.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.thumbnail.Thumbnail;
import com.galretia.utils.LocaleMessageManager;

/**
 * The Photo tab of MP-Manager Plus (the brand whose configuration has it), started within its trial as the user
 * does ("buy later"): ~/Pictures holds a red JPEG, shown as a thumbnail.
 */
public class PhotoLibUITest {

    private static final long WAIT = 30000L;

    private static OnlineWindow window;

    @BeforeClass
    public static void startProgram() throws Exception {
        // the program folder, with a main window holding the Photo tab only
        window = new OnlineWindow("MPMAN_PLUS", "uirepository_mpmanagerplus.xml", new String[] { "PHOTO" }, "", null);
        final Display display = window.display;

        File home = new File(System.getProperty("user.home")).getAbsoluteFile();
        File pictures = new File(home, "Pictures");
        assertTrue(pictures.mkdirs());
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=320x240",
                "-frames:v", "1", new File(pictures, "red.jpg").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        // first start, in the trial: the purchase dialog is answered "later", as MainSWTUI.showRegister runs it
        final boolean[] expired = new boolean[1];
        RegisterWorkflow rgw = RegisterManager.getInstance().newRegisterWorkflow();
        rgw.setExecOnExpiration(new Runnable() {
            public void run() {
                expired[0] = true;
            }
        });
        display.timerExec(1000, new Runnable() {
            public void run() {
                String later = LocaleMessageManager.getInstance().getMessage("$ui.buy_later_days", new String[] {"30"});
                for (Shell s : display.getShells()) {
                    for (Button b : OnlineWindow.find(s, Button.class)) {
                        if (s.isVisible() && later.equals(b.getText())) {
                            b.notifyListeners(SWT.Selection, new Event());
                            return;
                        }
                    }
                }
                display.timerExec(500, this);
            }
        });
        window.shell.setSize(1000, 700);
        rgw.execute(window.shell, AllRepositories.getInstance(), false);
        assertTrue("within the trial", !expired[0]);

        window.open(1000, 700, null);
        window.dispatch(300);
    }

    @AfterClass
    public static void stopProgram() {
        if (window != null) {
            window.close();
        }
    }

    /** true when the middle of the image is red */
    private static boolean red(Image image) {
        if (image == null || image.isDisposed()) {
            return false;
        }
        ImageData data = image.getImageData();
        RGB rgb = data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
        return rgb.red > 200 && rgb.green < 60 && rgb.blue < 60;
    }

    @Test
    public void theThumbnailsViewShowsTheJpegOfThePicturesFolder() {
        final PhotoLibUI photoUI = (PhotoLibUI) window.editor.getEditorFromId("PHOTO");
        assertNotNull(photoUI);
        // the background scan of the first showing
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return !photoUI.getMediaLib().isScanning() && photoUI.getMediaLib().getMediaList().getItemCount() == 1;
            }
        }, WAIT));

        // the thumbnails button of the tool bar
        ToolItem thumbnails = null;
        for (ToolItem item : photoUI.getToolbarUI().getToolBar().getItems()) {
            if (LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails").equals(item.getToolTipText())) {
                thumbnails = item;
            }
        }
        assertNotNull(thumbnails);
        thumbnails.setSelection(true);
        thumbnails.notifyListeners(SWT.Selection, new Event());
        assertTrue(photoUI.getMediaLib().getThumbComp().isVisible());


        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                for (Thumbnail t : OnlineWindow.find(photoUI.getMediaLib().getThumbComp(), Thumbnail.class)) {
                    if (t.isVisible() && red(t.getImage())) {
                        return true;
                    }
                }
                return false;
            }
        }, WAIT));
    }
}
