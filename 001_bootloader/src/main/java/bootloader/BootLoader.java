package bootloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class BootLoader {

    // quando serve un update, il task viene ripulito e ricaricato con un nuovo classloader
    private static final boolean ALLOWRESTART = true;
    private BootInterface task = null;
    private Thread mainThread = null;
    private static final int POLLTIME = 1000;
    private String jarName = null;
    private String[] args = null;

    public BootLoader() {
    }

    public synchronized void start(String jar, final String[] args) {
        jarName = jar;
        this.args = args;
        if (this.initThread()) {
            // parte il loop, ed attenderla
            mainloop();
        }
        task = null;
        System.gc();
    }

    public synchronized void secondStart(String[] args) {
        task.secondStart(args);
    }

    private void mainloop() {
        try {
            boolean flag = true;
            while (flag) {
                while (task.isRunning()) {
                    wait(POLLTIME);
                }
                if (task.needUpdate()) {
                    restarttask();
                } else {
                    flag = false;
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public boolean initThread() {
        try {
            updateSoftware();
        } catch (IOException e) {

            System.out.println("Error update software");
        }
        JarClassLoader ldr = new JarClassLoader(jarName);
        try {
            Object loadClass = ldr.publicLoadClass("boot.MainAppThread", true).newInstance();

            if (loadClass instanceof BootInterface) {
                task = (BootInterface) loadClass;
                task.init(args, MainVariable.getApplicationDir(), MainVariable.getUpdateDir());
            } else {
                return false;
            }

            // lo faccio partire in un altro thread
            mainThread = new Thread(task);
            mainThread.setContextClassLoader(ldr);
            mainThread.start();

            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    private void restarttask() {
        System.out.println("Restart Task");
        if (ALLOWRESTART) {
            task.cleanUp();
            task = null;
            mainThread = null;
            System.gc();
        }
        try {
            updateSoftware();
        } catch (IOException e) {
        }
        if (ALLOWRESTART) {
            System.out.println("Init Thread");
            initThread();
        }
    }

    /**
     * Prende i file dalla temp ed effettua l'update della schede
     */
    private void updateSoftware() throws IOException {
        File updDir = new File(MainVariable.getUpdateDir());
        // create a temp upddatetable directory
        updDir.mkdir();

        String appDir = MainVariable.getApplicationDir();
        File appDirFile = new File(appDir);
        if (appDirFile.canWrite()) {
            appDirFile.mkdir();

            copyRecursiveDir(updDir, appDir);

            // remove the temp upddatetable directory
            updDir.delete();
        }
    }

    private void copyRecursiveDir(File sourceDir, String destinationPath) throws IOException {
        if (sourceDir == null) {
            return;
        }
        File[] list = sourceDir.listFiles();
        for (int i = 0; i < list.length; i++) {
            File currDestination = new File(destinationPath + list[i].getName());
            if (list[i].isDirectory()) {
                currDestination.mkdir();
                copyRecursiveDir(list[i], destinationPath + list[i].getName() + File.separator);
            } else {
                copy(list[i], currDestination);
            }
        }
    }

    private void copy(File source, File destination) throws IOException {
        FileChannel FcSrc = null, FcDst = null;
        FileInputStream FisSrc = null;
        FileOutputStream FosDst = null;
        try {
            FisSrc = new FileInputStream(source);
            FcSrc = FisSrc.getChannel();

            FosDst = new FileOutputStream(destination);
            FcDst = FosDst.getChannel();

            FcSrc.transferTo(0, FcSrc.size(), FcDst);
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != FisSrc) {
                FisSrc.close();
            }
            if (null != FosDst) {
                FosDst.close();
            }
        }
    }
}
