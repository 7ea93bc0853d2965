package com.galretia.userinterface.medialibs.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.thumbnail.Thumbnail;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The Photo tab of MP-Manager Plus (the brand whose configuration has it), started within its trial as the user
 * does ("buy later"): ~/Pictures holds a red JPEG, shown as a thumbnail.
 */
public class PhotoLibUITest {

    private static final long WAIT = 30000L;

    private static HttpServer server;
    private static Display display;
    private static Shell shell;
    private static MainEditorUI mainUI;

    private interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty(UIProperties.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        File home = new File(System.getProperty("user.home")).getAbsoluteFile();
        File pictures = new File(home, "Pictures");
        assertTrue(pictures.mkdirs());
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=320x240",
                "-frames:v", "1", new File(pictures, "red.jpg").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        // the program folder, with a main window holding the Photo tab only
        File dist = new File(home, "dist");
        copy(new File("target/dist"), dist);
        File uiRepo = new File(dist, "resources/config/uirepository_mpmanagerplus.xml");
        String xml = new String(Files.readAllBytes(uiRepo.toPath()), "UTF-8");
        xml = xml.replaceAll("(?s)<maintab id=\"(?!PHOTO\")[^\"]*\"[^>]*?(/>|>.*?</maintab>)", "");
        Files.write(uiRepo.toPath(), xml.getBytes("UTF-8"));

        SystemProperties.getInstance().setLaunchPath(dist.getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "MPMAN_PLUS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserConfigPath() + "application.properties");

        display = new Display();
        shell = new Shell(display);
        shell.setSize(1000, 700);
        AllRepositories allRepo = AllRepositories.getInstance();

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
                    for (Button b : findAll(s, Button.class)) {
                        if (s.isVisible() && later.equals(b.getText())) {
                            b.notifyListeners(SWT.Selection, new Event());
                            return;
                        }
                    }
                }
                display.timerExec(500, this);
            }
        });
        rgw.execute(shell, allRepo, false);
        assertTrue("within the trial", !expired[0]);

        mainUI = new MainEditorUI(shell, allRepo, null);
        mainUI.mainInterface(null);
        shell.open();
        dispatch(300);
    }

    @AfterClass
    public static void stopProgram() {
        if (mainUI != null) {
            mainUI.closeNow();
        }
        if (display != null) {
            display.dispose();
        }
        server.stop(0);
        System.clearProperty(UIProperties.SERVER_PROPERTY);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static void dispatch(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!display.readAndDispatch()) {
                sleep();
            }
        }
        return true;
    }

    private static <T extends Control> List<T> findAll(Composite root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control c : root.getChildren()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(findAll((Composite) c, type));
            }
        }
        return found;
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
        final PhotoLibUI photoUI = (PhotoLibUI) mainUI.getEditorFromId("PHOTO");
        assertNotNull(photoUI);
        // the background scan of the first showing
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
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


        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                for (Thumbnail t : findAll(photoUI.getMediaLib().getThumbComp(), Thumbnail.class)) {
                    if (t.isVisible() && red(t.getImage())) {
                        return true;
                    }
                }
                return false;
            }
        }, WAIT));
    }
}
