package boot;

import bootloader.BootInterface;

import com.galretia.userinterface.MainSWTUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

/**
 * Entry class of galretia.jar: the boot loader loads it by name, calls init() on its own thread,
 * then runs it in a new thread and polls isRunning() / needUpdate().
 */
public class MainAppThread implements BootInterface {

    /** Extension of the wallet documents that can be given on the command line */
    private static final String WALLETEXTENSION = ".iwt";

    /** Name of the user settings file (in the user config folder) */
    private static final String PROPERTIESFILE = "application.properties";

    private MainSWTUI ui = null;
    private String walletFile = null;
    private boolean startMinimized = false;
    private volatile boolean uiLaunched = false;

    public MainAppThread() {
        // created by the boot loader through reflection
    }

    /**
     * Prepare the program before its thread is started: paths, brand configuration, arguments.
     * No SWT object is created here (the display belongs to the thread of run()).
     */
    public void init(String[] args, String applicationDirectory, String updateDirectory) {
        SystemProperties sp = SystemProperties.getInstance();
        if (applicationDirectory != null) {
            sp.setLaunchPath(applicationDirectory);
        }
        if (updateDirectory != null) {
            sp.setTempUpdatePath(updateDirectory);
        }

        // Brand configurator and home / user / documents paths
        Configuration.setConfig();

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg == null) {
                    continue;
                }
                if (arg.equalsIgnoreCase("-minimized") || arg.equalsIgnoreCase("/minimized")) {
                    startMinimized = true;
                } else if (arg.toLowerCase().endsWith(WALLETEXTENSION)) {
                    walletFile = arg;
                }
            }
        }

        ui = new MainSWTUI(sp.getUserConfigPath() + PROPERTIESFILE);
    }

    /**
     * Launch the user interface and wait for its end
     */
    public void run() {
        try {
            uiLaunched = true;
            ui.launchUI(walletFile, startMinimized);
        } catch (RuntimeException e) {
            MessageStack.getInstance().addException(e);
        } catch (Error e) {
            MessageStack.getInstance().addException(e);
        } finally {
            uiLaunched = false;
            // ends the loop of the boot loader
            ApplicationProperties.getInstance().setRunning(false);
        }
    }

    /**
     * The program was started again while running: show the main window
     */
    public void secondStart(String[] args) {
        if (ui != null && uiLaunched) {
            try {
                ui.showConsole();
            } catch (RuntimeException e) {
                // display not created yet or already gone
                MessageStack.getInstance().addException(e);
            }
        }
    }

    public boolean isRunning() {
        if (ui == null) {
            return ApplicationProperties.getInstance().isRunning();
        }
        return ui.isRunning();
    }

    public boolean needUpdate() {
        if (ui == null) {
            return ApplicationProperties.getInstance().needUpdate();
        }
        return ui.needUpdate();
    }

    /**
     * Stop the worker threads before the boot loader restarts the program in place
     */
    public void cleanUp() {
        SystemProperties sp = SystemProperties.getInstance();
        try {
            sp.getSyncherSync().kill();
            sp.getSyncherCopy().kill();
            sp.getSyncherPlay().kill();
        } catch (RuntimeException e) {
            MessageStack.getInstance().addException(e);
        }
        ui = null;
        walletFile = null;
    }
}
