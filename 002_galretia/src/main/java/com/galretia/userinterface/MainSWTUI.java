/*
 * Drives the application's whole lifetime on SWT. launchUI creates the Display, loads system and
 * then application properties, increments the launch counter, derives a persistent UID and sets
 * the UI locale. It then queues a startup sequence that runs once the event loop starts: load
 * repositories, clean folders, build the Shell, pass the license, registration, password and
 * update gates, contact the check server, optionally show a readme, and finally hand the Shell to
 * the main editor while a splash screen shows progress. Listeners persist window geometry, and
 * doClose decides between hiding the window and shutting down.
 */
package com.galretia.userinterface;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.BrowserDialog;
import com.galretia.userinterface.dialogs.LicenseValidator;
import com.galretia.userinterface.dialogs.PasswordDialog;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Brand;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;

/*******************************************************************************
 * Class for the GUI itself
 */
public final class MainSWTUI {

    /**
     * Fraction of the screen used for the default window size when none is saved; a 1920-wide
     * display gives a default width of (int)(1920 * 0.8) = 1536.
     */
    private static final double DEFAULTSCREENSIZEPERCENT = 0.8;
    // ratio 16:10 (le rapport 10/16 est 0.625)
    private static final double SCREENRATIO1610 = 0.625;

    /**
     * Property keys that initUI reads at startup and that the resize and move listeners rewrite,
     * so the next launch reopens with the same geometry.
     */
    private static final String APPWIDTH = "APPWIDTH";
    private static final String APPHEIGHT = "APPHEIGHT";
    private static final String APPPOSX = "APPPOSX";
    private static final String APPPOSY = "APPPOSY";
    private static final String APPMAXIMIZED = "APPMAXIMIZED";

    /**
     * Step count given to the SplashScreen, which sizes its progress display with it.
     */
    private static final int MAXPROGRESSELEMENT = 7;

    /**
     * Multiplied by HISTORYKEEPDAYS only after a cast to long. In int arithmetic, 25 days would
     * give 2,160,000,000, which is past Integer.MAX_VALUE (2,147,483,647).
     */
    private static final int DAYSTOMS = /* 24 * 60 * 60 * 1000 ms per day */86400000;

    /**
     * display is created in launchUI and shell in initUI; both are used later by callbacks that
     * run on the UI thread.
     */
    private Display display;
    private Shell shell;

    /**
     * Set by the startup runnable before initUI. callMummy and launchMainEditor read it, so they
     * must run after the repositories are loaded.
     */
    private AllRepositories allRepo;
    private String propertiesFile;
    private SplashScreen splash;

    /**
     * Created by launchMainEditor near the end of startup; doClose asks it to close or forces it
     * closed.
     */
    private MainEditorUI editor;

    /**
     * Only stores the path. Properties are loaded later in launchUI, because ApplicationProperties
     * must be loaded after SystemProperties.
     */
    public MainSWTUI(String propertiesFile) {
        this.propertiesFile = propertiesFile;

        // First message: SWT platform and version
        MessageStack.getInstance().addText("SWT Platform / version: " + SWT.getPlatform() + " / " + SWT.getVersion());
    }

    /**
     * Prompts only when LICENSEACCEPTED is absent, so a user who has accepted once is not asked
     * again. Refusing ends the process with status 0 before any further startup step runs.
     */
    private void showEULA() {
        if (ApplicationProperties.getInstance().getValue("LICENSEACCEPTED") == null) {
            // Hide splashscreen during eula
            splash.hide();

            if (!acceptLicense()) {
                // Don't accept license so do nothing ==> exit application
                System.exit(0);
            }

            // Restore splashscreen after eula
            splash.show();
        }

        // Written on every call, including when the flag is already present, so the accepted state
        // is kept in the saved properties.
        ApplicationProperties.getInstance().setValue("LICENSEACCEPTED", String.valueOf(true));
    }

    /**
     * Builds a registration workflow with two callbacks. On expiration it shows the expired alert
     * and exits the process. When the form is about to prompt, it hides the splash so the form is
     * not covered. The splash is shown again after execute returns, whether or not the prompt ran.
     */
    private void showRegister() {
        RegisterWorkflow rgw = RegisterManager.getInstance().newRegisterWorkflow();
        rgw.setExecOnExpiration(new Runnable() {
            public void run() {
                rgw.alertRegisterExpired(shell);
                System.exit(0);
            }
        });
        rgw.setExecOnPrompt(new Runnable() {
            public void run() {
                // Hide splashscreen during registration
                splash.hide();
            }
        });

        rgw.execute(shell, allRepo, false);

        // Restore splashscreen after registration
        splash.show();
    }

    /**
     * Pre-fills the dialog with the global password from SystemProperties; any result other than
     * SWT.OK exits the process.
     */
    private void showPassword() {
        // Hide splashscreen during password
        splash.hide();

        PasswordDialog dialog = new PasswordDialog(shell);
        dialog.setPassword(SystemProperties.getInstance().getGlobalPassword());
        if (dialog.open() != SWT.OK) {
            // Password not given so do nothing ==> exit application
            System.exit(0);
        }

        // Restore splashscreen after password
        splash.show();
    }

    /**
     * A download failure is treated as "no update", so startup continues. When an update URL
     * exists and the user accepts it, the process exits, on Mac after an information box. If the
     * user declines, the splash returns and startup goes on.
     */
    private void checkForUpdate() {
        // Check for update
        UpdateManager manager = new UpdateManager();
        String url;
        try {
            url = manager.checkForUpdate();
        } catch (ExceptionCantDownloadFile e) {
            url = null;
        }

        if (url != null) {
            // Hide splashscreen during update
            splash.hide();

            if (manager.askUI(shell)) {
                // Update accepted and done
                if (SystemProperties.isMac()) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                    box.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdatedDoneTitle"));
                    box.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.UpdateManagerAutoExit"));
                    box.open();
                }

                // Exit application
                System.exit(0);
            }

            // Restore splashscreen after update
            splash.show();
        }
    }

    /**
     * Main play cycle : launch the UI and wait for the end through event queue
     * 
     * @param sWalletFile String wallet file opened at startup
     * @param bStartMinimized boolean minimized if true
     */
    public void launchUI(final String sWalletFile, final boolean bStartMinimized) {
        // The Display must exist before the SplashScreen, the Shell and the asyncExec below can be
        // created or used.
        display = new Display();

        // Load system properties
        final SystemProperties systemProperties = SystemProperties.getInstance();
        systemProperties.load();

        // Load application properties (need systemProperties)
        final ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
        applicationProperties.load(propertiesFile);

        // LAUNCHCOUNT defaults to 0, so the first launch stores 1; callMummy later sends the
        // stored value as lc.
        int count = ApplicationProperties.getInstance().getIntValue(0, "LAUNCHCOUNT");
        ApplicationProperties.getInstance().setValue("LAUNCHCOUNT", String.valueOf(++count));

        // The UID is generated once and then kept in the properties. The seed is the first-run
        // date in milliseconds, or now if none, and rand is the first nextLong of a Random seeded
        // with it. Both are written in base 36 (Character.MAX_RADIX) and joined; a seed of 1000
        // gives "rs" as its first part. The same first-run date always yields the same UID, and a
        // negative rand adds a '-' in the middle.
        String uid = ApplicationProperties.getInstance().getValue("", "UID");
        if ((uid == null) || (uid.length() == 0)) {
            Date date = SystemProperties.getInstance().getFirstRunDate();
            if (date == null) {
                date = new Date();
            }
            long seed = date.getTime();
            long rand = new Random(seed).nextLong();
            uid = Long.toString(seed, Character.MAX_RADIX) + Long.toString(rand, Character.MAX_RADIX);
            ApplicationProperties.getInstance().setValue("UID", uid);
        }

        // Initialize the locale messages
        Locale defaultlocale = LocaleMessageManager.getInstance().getLocale();
        String defaultlang = defaultlocale.getLanguage();
        // UILANG overrides the system language, and only a language code is used, so any country
        // part of the default locale is dropped.
        Locale locale = new Locale(ApplicationProperties.getInstance().getValue(defaultlang, "UILANG"));
        LocaleMessageManager.getInstance().setLocale(locale);

        // SHOWSPLASHSCREEN defaults to true; the flag is passed to SplashScreen, which still
        // receives the advance, hide and show calls below.
        boolean showSplash = ApplicationProperties.getInstance().getBooleanValue(true, "SHOWSPLASHSCREEN");
        splash = new SplashScreen(display, MAXPROGRESSELEMENT, showSplash);

        // execute when we have an idle
        display.asyncExec(new Runnable() {
            // Runs on the UI thread once the dispatch loop below starts. Each step reports 0
            // before and 1 after its work. Nothing after initUI runs unless it returns true, which
            // the shown initUI always does.
            public void run() {
                LocaleMessageManager messages = LocaleMessageManager.getInstance();

                splash.advance(messages.getMessage("$ui.LoadingRepo"), 0);
                allRepo = AllRepositories.getInstance(); // Load internal data resources (when instance)
                splash.advance(messages.getMessage("$ui.LoadingRepo"), 1);

                splash.advance(messages.getMessage("$ui.CleanTempFolder"), 0);
                cleanTempFolder(); // Remove files in temp folder and old history files
                splash.advance(messages.getMessage("$ui.CleanTempFolder"), 1);

                splash.advance(messages.getMessage("$ui.InitUI"), 0);
                if (initUI(bStartMinimized)) { // Create UI
                    splash.advance(messages.getMessage("$ui.InitUI"), 1);

                    // The gates run in order: license, then registration, then password. Each one
                    // can end the process, so later gates and the main window are reached only
                    // when the earlier ones pass.
                    if (SystemProperties.getInstance().hasFeatureAcceptLicenseToContinue()) {
                        showEULA(); // Accept LICENSE
                    }

                    if (SystemProperties.getInstance().isRegisterRequired()) {
                        showRegister(); // Show register form
                    }

                    if (SystemProperties.getInstance().isUseGlobalPassword()) {
                        showPassword(); // Ask the program password
                    }

                    // Only actively registered users check for updates; others get a single splash
                    // advance instead.
                    if (RegisterManager.getInstance().isUserRegisteredActive()) {
                        splash.advance(messages.getMessage("$ui.CheckingUpdates"), 0);
                        checkForUpdate(); // Check if updated needed
                        splash.advance(messages.getMessage("$ui.CheckingUpdates"), 1);
                    }
                    else {
                        // Skip the advance
                        splash.advance(messages.getMessage("$ui.LoadingApp"), 1);
                    }

                    splash.advance(messages.getMessage("$ui.LoadingApp"), 0);
                    // Must come after the UID is set and allRepo is loaded, and before
                    // isShowReadMe, because a README= line in the server reply fills readmeURL.
                    callMummy(); // Notify the check server
                    splash.advance(messages.getMessage("$ui.LoadingApp"), 1);

                    // forceCheck is true here, so the readme is skipped when LASTREADMEVERSION
                    // already sorts at or after the current version.
                    if (MainSWTUI.isShowReadMe(true)) {
                        splash.hide();
                        MainSWTUI.showReadMe(shell);
                        splash.show();
                    }

                    maintenance(); // Ensure launch at startup said by the user

                    splash.advance(messages.getMessage("$ui.LoadingApp"), 1);
                    launchMainEditor(sWalletFile); // Create SWT UI
                    splash.advance(messages.getMessage("$ui.LoadingApp"), 1);

                    // The splash closes before the main window is shown or hidden, so the two
                    // never overlap.
                    splash.close();

                    if (bStartMinimized) {
                        shell.setVisible(false); // Start minimized in tray icon
                    }
                    else {
                        showConsole(); // Show main window
                    }
                }
            }
        });

        // Launch the waiter loop dispatching display events to workers
        while (applicationProperties.isRunning()) {
            // The outer loop restarts dispatching after an exception, so a failing listener is
            // logged instead of ending the application. It ends when isRunning turns false
            // (doClose sets this) or the display is disposed.
            try {
                while (applicationProperties.isRunning() && !display.isDisposed()) {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
            }
            catch (SWTException e) {
                MessageStack.getInstance().addException(e);
            }
            catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
            if (display.isDisposed()) {
                break;
            }
        }

        // The display is disposed only if still alive. MessageStack is closed last, so exceptions
        // raised during shutdown are still recorded.
        try {
            if (!display.isDisposed()) {
                display.dispose();
            }
        }
        catch (SWTException e) {
            MessageStack.getInstance().addException(e);
        }

        MessageStack.getInstance().close();
    }

    /*******************************************************************************
     * Accept the LICENSE Terms
     */
    private boolean acceptLicense() {
        // Returns true only when the dialog closes with SWT.OK.
        LicenseValidator validator = new LicenseValidator(shell);
        validator.setCentered(true);

        return validator.open() == SWT.OK;
    }

    /*******************************************************************************
     * Initialize the user interface
     */
    private boolean initUI(final boolean startMinimized) {
        // Worked example for a 1920x1200 display at y=0: the default size is 1536x960, the
        // height/width ratio is 0.625 (not below the threshold), and the centered position is
        // (192, 120). At 1920x1080 the ratio is 0.5625, so a default width of 1536 is halved to
        // 768.
        Rectangle bounds = display.getBounds();

        int defaultWidth = (int) (bounds.width * DEFAULTSCREENSIZEPERCENT);
        // Height includes bounds.y, so it measures down to the bottom edge of the display area
        // rather than only its height.
        int defaultHeight = (int) ((bounds.height + bounds.y) * DEFAULTSCREENSIZEPERCENT);

        int appWidth = ApplicationProperties.getInstance().getIntValue(defaultWidth, APPWIDTH);
        int appHeight = ApplicationProperties.getInstance().getIntValue(defaultHeight, APPHEIGHT);
        int appPosX = (bounds.width - appWidth) / 2;
        int appPosY = (bounds.height + bounds.y - appHeight) / 2;
        // Keeps the computed centered position. If the stored position equals it, the window is
        // treated as having no saved position, including when a saved position happens to match.
        int bufferX = appPosX;
        int bufferY = appPosY;
        appPosX = ApplicationProperties.getInstance().getIntValue(appPosX, APPPOSX);
        appPosY = ApplicationProperties.getInstance().getIntValue(appPosY, APPPOSY);

        boolean maximized = ApplicationProperties.getInstance().getBooleanValue(false, APPMAXIMIZED);

        // Halving applies only while the width is still the default, so a saved width is never
        // shrunk.
        if ((appWidth == defaultWidth) && (((double) (bounds.height + bounds.y) / bounds.width) < SCREENRATIO1610)) {
            appWidth /= 2;
        }

        shell = new Shell(display);
        UIUtil.setShellIcon(shell);
        final String productName = SystemProperties.getInstance().getProductName();
        shell.setText(productName);
        shell.setSize(appWidth, appHeight);
        // The size is written back at once, so a halved default persists before any resize event
        // fires.
        ApplicationProperties.getInstance().setValue(APPWIDTH, Integer.toString(appWidth));
        ApplicationProperties.getInstance().setValue(APPHEIGHT, Integer.toString(appHeight));
        // No saved position: center the window
        if ((appPosX == bufferX) && (appPosY == bufferY)) {
            // On wide screens the window is centered within the left half: at 1920x1080 with width
            // 768, x = (960 - 768) / 2 = 96 and y = (1080 - 864) / 2 = 108.
            if (((double) (bounds.height + bounds.y) / bounds.width) < SCREENRATIO1610) {
                appPosX = (bounds.width / 2 - appWidth) / 2;
            }
            else {
                appPosX = (bounds.width - appWidth) / 2;
            }
            appPosY = (bounds.height + bounds.y - appHeight) / 2;
        }
        shell.setLocation(appPosX, appPosY);

        // A saved maximized state is ignored when starting minimized; the minimized start also
        // hides the shell.
        if (maximized && !startMinimized) {
            shell.setMaximized(true);
        }
        else if (startMinimized) {
            shell.setMinimized(true);
            shell.setVisible(false);
        }

        // Add close listener
        if (SystemProperties.isMac()) {
            // On OS X call only when application closed (Command+Q)
            shell.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent event) {
                    doClose();
                }
            });
        }
        else {
            // On Windows call when application closed, but maybe just hiding in tray
            shell.addListener(SWT.Close, new Listener() {
                // Setting doit to the result of doClose lets a false return cancel the close, so
                // the window only hides.
                public void handleEvent(Event event) {
                    event.doit = doClose();
                }
            });
        }

        // Add resize listener
        shell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                // Size is saved only while not maximized, so restoring from maximized returns to
                // the last normal size; the maximized flag is saved on every resize.
                Shell widget = (Shell) event.widget;

                if (!shell.getMaximized()) {
                    ApplicationProperties.getInstance().setValue(APPWIDTH, Integer.toString(widget.getBounds().width));
                    ApplicationProperties.getInstance().setValue(APPHEIGHT, Integer.toString(widget.getBounds().height));
                }
                ApplicationProperties.getInstance().setValue(APPMAXIMIZED, Boolean.toString(shell.getMaximized()));
            }
        });

        // Add move listener
        shell.addListener(SWT.Move, new Listener() {
            public void handleEvent(Event event) {
                // Every move event overwrites the saved position with the shell's current
                // location.
                ApplicationProperties.getInstance().setValue(APPPOSX, Integer.toString(shell.getLocation().x));
                ApplicationProperties.getInstance().setValue(APPPOSY, Integer.toString(shell.getLocation().y));
            }
        });
        return true;
    }

    /*******************************************************************************
     * Do the close
     */
    private boolean doClose() {
        // When the application is no longer running, it returns true and the close proceeds.
        // Otherwise it shuts down only if QUITWHENCLOSE is set (its default comes from
        // isMediaCatcherOnly), a stop is in progress, or the platform is Mac. In every other case
        // it hides the window and cancels the close.
        if (ApplicationProperties.getInstance().isRunning()) {
            if (ApplicationProperties.getInstance().getBooleanValue(SystemProperties.getInstance().isMediaCatcherOnly(), "QUITWHENCLOSE")
                    || ApplicationProperties.getInstance().isStopping()
                    || SystemProperties.isMac()) {

                boolean makeClose;
                int countProgressPlugin = 0;

                // On Mac the editor is closed without the chance to refuse. Elsewhere editor.close
                // may refuse; then the stop request is reset, running is restored and the close is
                // cancelled.
                if (SystemProperties.isMac()) {
                    editor.closeNow();
                    makeClose = true;
                }
                else {
                    makeClose = editor.close();
                }

                if (!makeClose) {
                    ApplicationProperties.getInstance().resetStop();
                    ApplicationProperties.getInstance().setRunning(true);
                    return false;
                }

                // Properties are saved before running is cleared, because clearing it lets the
                // dispatch loop in launchUI end.
                ApplicationProperties.getInstance().save();

                ApplicationProperties.getInstance().setRunning(false);
                shell.setVisible(false);
                cleanOnExit();

                // The tray is disposed last so its icon disappears once cleanup has run.
                Tray systemTray = shell.getDisplay().getSystemTray();
                if (systemTray != null) {
                    systemTray.dispose();
                }
            }
            else {
                shell.setVisible(false);
                return false;
            }
        }
        return true;
    }

    /*******************************************************************************
     * Launch editor when the splash is closing
     */
    private void launchMainEditor(String sWalletFile) {
        // Gets the startup wallet file passed through from launchUI, and builds its interface into
        // the existing shell.
        editor = new MainEditorUI(shell, allRepo, sWalletFile);
        editor.mainInterface(null);
    }

    public boolean isRunning() {
        return ApplicationProperties.getInstance().isRunning();
    }

    public boolean needUpdate() {
        return ApplicationProperties.getInstance().needUpdate();
    }

    /**
     * Clean things before exiting.
     * Check history folder !
     */
    public void cleanOnExit() {
        // The cache is cleaned before it is saved, and then the temp and history folders are
        // pruned as at startup.
        MessageStack.getInstance().addText("cleanOnExit...");
        CacheManager.getInstance().clean();
        CacheManager.getInstance().saveCache();
        cleanTempFolder();
        MessageStack.getInstance().addText("done");

        // Debug check for skin not disposed with group (by ex, color sample)
        Skinner.getInstance().debugList();
    }

    /*******************************************************************************
     * Clean the TEMP folder.
     */
    private void cleanTempFolder() {
        // Empties the temp folder, then deletes history files older than HISTORYKEEPDAYS, which
        // defaults to 20. With 20 days the limit is now minus 1,728,000,000 ms.
        FileHelper.cleanFolder(SystemProperties.getInstance().getTempPath(), false, SystemProperties.TEMPPATH);
        long dateLimit = new Date().getTime() - ApplicationProperties.getInstance().getIntValue(20, "HISTORYKEEPDAYS") * (long) DAYSTOMS;
        FileHelper.cleanFolderOlderThan(SystemProperties.getInstance().getHistoryPath(), dateLimit, false, SystemProperties.HISTORYPATH);
    }

    public void showConsole() {
        // Posted through asyncExec so it runs on the UI thread. It shows the window, restores it
        // from minimized, raises it and gives it focus, in that order.
        display.asyncExec(new Runnable() {
            public void run() {
                shell.setVisible(true);
                shell.setMinimized(false);
                shell.moveAbove(null);
                shell.setActive();
            }
        });
    }

    private static final int BASE36 = 36;

    public static boolean isShowReadMe(boolean forceCheck) {

        // The stored and current versions are compared as strings with compareTo, which is
        // lexicographic rather than numeric.
        String lastReadme = ApplicationProperties.getInstance().getValue("0000b0000", "LASTREADMEVERSION");

        String version;
        try {
            // If the Version class cannot be loaded, no readme is offered.
            version = Version.VERSION;
        }
        catch (NoClassDefFoundError e) {
            // Version unavailable
            return false;
        }

        // Check if readme already shown
        if (forceCheck && lastReadme.compareTo(version) >= 0) {
            return false;
        }

        // With no cached URL, it builds server path + "readme_" + version + "_" + language code +
        // ".html" and asks the server for the response headers. A null or empty header map means
        // no readme. Otherwise the URL is cached and true is returned. If the server path is null,
        // readmeURL stays null, so the next call probes again.
        if (readmeURL == null) {
            // Check if readme exists on the server
            String serverProductPath;
            if ((serverProductPath = UpdateManager.getServerProductPath()) != null) {
                String url = serverProductPath + "readme_" + version + "_" + LocaleMessageManager.getInstance().getLangCode() + ".html";

                Map<?, ?> map = DownloadFileFromURL.getHTTPResponseHead(url);
                if ((map == null) || (map.size() == 0)) {
                    // this product hasn't a README
                    return false;
                }
                readmeURL = url;

                // Yes we have a README, show it
                return true;
            }
        }
        else if (readmeURL.length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * null means the readme is not yet known. callMummy sets it from a README= reply line, and
     * isShowReadMe sets it after a successful header probe.
     */
    private static String readmeURL = null;

    /**
     * Opens only when readmeURL is set and passes HTTPUtils.isValidURL. LASTREADMEVERSION is
     * recorded after the dialog returns, so the same version's readme is not offered again.
     */
    public static void showReadMe(Shell shell) {
        String version;
        try {
            version = Version.VERSION;
        }
        catch (NoClassDefFoundError e) {
            return;
        }

        if ((readmeURL != null) && HTTPUtils.isValidURL(readmeURL)) {
            new BrowserDialog(shell, LocaleMessageManager.getInstance().getMessage("$ui.ReadMeTitle"), readmeURL).open();

            ApplicationProperties.getInstance().setValue("LASTREADMEVERSION", version);
        }
    }

    /**
     * Create or remove the startup shortcut according to the user setting
     */
    private void maintenance() {
        // Applies to a single product ID only. For that product, each launch creates or removes
        // the startup shortcut to match OPENONWINDOWSSTART, which defaults to false.
        if (SystemProperties.getInstance().getProductID().equalsIgnoreCase("djixmedia")) {
            if (ApplicationProperties.getInstance().getBooleanValue(false, "OPENONWINDOWSSTART")) {
                JNIUtils.createStartupShortcut();
            }
            else {
                JNIUtils.removeStartupShortcut();
            }
        }
    }

    /**
     * Sends one GET to the check server. The query holds product, lang, version ("unknown" when
     * the Version class is missing), ts carrying the UID, lc carrying the launch count, os only on
     * Windows or Mac, and productid only when a default device exists. A download failure is only
     * logged.
     */
    private void callMummy() {
        String url = getMummyURL();

        if (url != null) {
            String productID = SystemProperties.getInstance().getProductID();
            String query = "?product=" + HTTPUtils.urlEncode(productID);

            String lang = LocaleMessageManager.getInstance().getLangCode();
            query += "&lang=" + lang;

            String version;
            try {
                version = Version.VERSION;
            }
            catch (NoClassDefFoundError e) {
                version = "unknown";
            }

            query += "&version=" + HTTPUtils.urlEncode(version);

            String uid = ApplicationProperties.getInstance().getValue("UID");
            query += "&ts=" + HTTPUtils.urlEncode(uid);

            int count = ApplicationProperties.getInstance().getIntValue(0, "LAUNCHCOUNT");
            query += "&lc=" + HTTPUtils.urlEncode(String.valueOf(count));

            if (SystemProperties.isWindows()) {
                query += "&os=win";
            }
            else if (SystemProperties.isMac()) {
                query += "&os=mac";
            }

            String deviceId = allRepo.getFavoriteDeviceRepository().getDefaultDeviceId();
            if (deviceId != null) {
                query += "&productid=" + HTTPUtils.urlEncode(deviceId);
            }

            try {
                byte[] contents = DownloadFileFromURL.download(url + query);
                if ((contents != null) && (contents.length > 0)) {
                    // The reply is decoded with the platform default charset and split on
                    // newlines. Lines are trimmed, so CRLF endings still match. A later README=
                    // line overrides an earlier one, and ERROR lines are logged as warnings.
                    String[] cTab = new String(contents).split("\n");
                    for (int i = 0; i < cTab.length; i++) {
                        String c = cTab[i].trim();
                        if (c.startsWith("README=")) {
                            readmeURL = c.substring("README=".length());
                        }
                        else if (c.startsWith("ERROR")) {
                            MessageStack.getInstance().addText("Warning: Check failed " + c);
                        }
                    }
                }
            }
            catch (ExceptionCantDownloadFile e) {
                MessageStack.getInstance().addText("Warning: Check failed");
            }
        }
    }

    /**
     * Builds the check URL from the brand's register URL by cutting it at the last "register.php"
     * and appending "check.php", so ".../register/register.php" becomes ".../register/check.php".
     * Without a register URL, it builds a fixed host path with the lowercased manufacturer and
     * "/register/", then appends "check.php".
     */
    private String getMummyURL() {

        String url = Brand.getInstance().getRegisterURL();
        String old = "register.php";

        if ((url == null) || (url.length() == 0)) {
            url = "http://www.vendor.example/";
            url += SystemProperties.getInstance().getManufacturer().toLowerCase();
            url += "/register/";
        }
        else {
            int i = url.lastIndexOf(old);
            url = url.substring(0, i);
        }

        url += "check.php";

        return url;
    }
}
