/*
 * Launches an external Kapsync program for a device's data directory and tracks it by polling
 * window titles that start with "Kapsync". Commands reach the program as empty marker files in the
 * data directory's system/in/ folder. After launch, a main timer maps each recognised title prefix
 * to a numbered KapsyncEvent that is fired to the registered listeners. When the E12 title
 * appears, a second timer reads sync progress out of the title. All state is static and shared
 * between callers and both timer threads, and commands do nothing until startKapsync has stored a
 * process.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.userinterface.brand.kapsys.events.KapsyncEvent;
import com.galretia.userinterface.brand.kapsys.events.KapsyncListener;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Every member except the empty commandStart is static, so the bridge state is shared across the
 * whole JVM.
 */
public final class KapsyncBridge {
    
    public static final String SYSTEMPATH = "system/";

    /**
     * Resolved against the device data directory, so a START command becomes the file dataDir +
     * "system/in/START".
     */
    public static final String INPATH = SYSTEMPATH + "in/";

    public static final String COMMANDESTART = "START";

    public static final String COMMANDESTOP = "STOP";

    public static final String COMMANDEKILL = "KILL";
    
    /**
     * These prefixes are compared with startsWith against the polled window title; only MSGE12 is
     * public.
     */
    private static final String MSGE01 = "Kapsync - E01";

    private static final String MSGE02 = "Kapsync - E02";

    private static final String MSGE03 = "Kapsync - E03";

    private static final String MSGE04 = "Kapsync - E04";

    private static final String MSGE05 = "Kapsync - E05";

    private static final String MSGE06 = "Kapsync - E06";

    private static final String MSGE07 = "Kapsync - E07";

    private static final String MSGE11 = "Kapsync - E11";

    public static final String MSGE12 = "Kapsync - E12";

    private static final String MSGE13 = "Kapsync - E13";

    private static final String MSGE14 = "Kapsync - E14";

    /**
     * Used as both the initial delay and the period of the main title poll, in milliseconds.
     */
    public static final int MAINTIMERDELAY = 800;

    /**
     * Initial delay and period of the progress poll, in milliseconds.
     */
    private static final int TIMERKAPSYNCONSYNCDELAY = 500;

    private static final int TIMERKAPSYNCONKILLDELAY = 2000;

    private static final String PREFIX = "Kapsync";

    /**
     * Written by writePassword into the data directory and passed to Kapsync as a launch argument.
     */
    private static final String PASSFILENAME = "kap.tmp";

    private static final String KAPSYNCOPTIONSILENCE = "-s";

    /**
     * Gives each step 100 units in computeProgress.
     */
    private static final int HUNDRED = 100;
	
    /**
     * Pause after launching Kapsync and after the E01 kill, in milliseconds.
     */
    private static final long KSBRIDGE_SLEEPTIMEAFTERREGISTER = 2000;

    private static TimerTask mainTimerTask = null;

    private static Timer mainTimer = null;

    private static Timer syncTimer = null;

    private static TimerTask syncTask = null;

    /**
     * Set by startKapsync and cleared only by a KILL command; isRunning and every command depend
     * on it being non-null.
     */
    private static Process process = null;

    /**
     * The msgE flags latch so that a title repeated on every poll fires its event once;
     * startKapsync clears them all, while startSync and the E12 title clear only E11, E13 and E14.
     */
    private static boolean msgE06 = false;

    private static boolean msgE07 = false;

    private static boolean msgE11 = false;

    private static boolean syncStarted = false;

    private static boolean msgE13 = false;

    private static boolean msgE14 = false;

    /**
     * Each parsed value/maximum pair is compared with these, and a progress event fires only when
     * one of them differs.
     */
    private static int progressValue = -1;

    private static int progressMax = -1;

    /**
     * Vector is synchronized, which matters because events are fired from timer threads while
     * callers may add listeners.
     */
    private static Vector<KapsyncListener> listeners = new Vector<KapsyncListener>();
    
    /**
     * KILL clears the process and cancels both timers before the device check, so polling stops
     * even if no marker file can be written; START and STOP only cancel progress polling, which a
     * later E12 title restarts.
     */
    private static boolean kapsyncCommand(final IDeviceInstance iDeviceInstance, String command) {
        if (process == null) {
            return false;
        }

        if (command.equals(COMMANDEKILL)) {
            process = null;
            stopSyncTimer();
            stopMainTimer();
        }

        if (command.equals(COMMANDESTOP) || command.equals(COMMANDESTART)) {
            stopSyncTimer();
        }

        if (iDeviceInstance == null) {
            return false;
        }
        String dataDir = KapsysUtils.getDataDir(iDeviceInstance);
        // Returns true once creation was attempted in an existing folder, even if createNewFile
        // threw (the exception is logged) or the marker already existed.
        if (dataDir != null && FileHelper.folderExist(dataDir)) {
            // Commands are passed to Kapsync as marker files in its input folder
            File file = new File(dataDir + INPATH + command);
            try {
                file.createNewFile();
            } catch (IOException e) {
                MessageStack.getInstance().addException(e);
            }
        } else {
            return false;
        }
        
        return true;
    }
    
    public static boolean killKapsync(IDeviceInstance iDeviceInstance) {
        return kapsyncCommand(iDeviceInstance, COMMANDEKILL);
    }

    /**
     * Clearing the E11, E13 and E14 latches lets those outcomes be reported again for this new
     * sync.
     */
    public static void startSync(IDeviceInstance instance) {
                
        kapsyncCommand(instance, COMMANDESTART);
        msgE11 = false;
        msgE13 = false;
        msgE14 = false;
    }

    public static void stopSync(IDeviceInstance iDeviceInstance) {
        kapsyncCommand(iDeviceInstance, COMMANDESTOP);
    }

    /**
     * An interrupt is printed to stderr and swallowed, so the caller just returns early.
     */
    public static void sleep(long i) {
        try {
            Thread.sleep(i);
        } catch (java.lang.InterruptedException ie) {
            System.err.println("Sleep interrupted");
        }
    }

    /**
     * Only builds the task; startMainTimer schedules it. Each tick reads the title once and
     * handles only the first matching prefix.
     */
    private static void createMainTimerTask(final IDeviceInstance di) {
        mainTimerTask = new TimerTask() {
            public void run() {
                // Kapsync reports its state through its window title
                String titre = JNIUtils
                        .getFullWindowTitleByPrefix(PREFIX);
                // No Kapsync window, or an empty title: this tick does nothing.
                if (titre == null || titre.length() == 0) {
                    return;
                }
                if (titre.startsWith(MSGE01)) {
                    // Runs on the main timer thread; the kill cancels this timer, so no further
                    // ticks follow, then the register status is cleared after a 2 s wait.
                    KapsyncBridge.kapsyncCommand(di, COMMANDEKILL);
                    sleep(KSBRIDGE_SLEEPTIMEAFTERREGISTER);
                    KaptenSettings.setRegisterStatus(di, 0);
                    fire(new KapsyncEvent(this, 0));
                } else if (titre.startsWith(MSGE02)) {
                    KaptenSettings.setRegisterStatus(di, 0);
                    fire(new KapsyncEvent(this, 1));
                } else if (titre.startsWith(MSGE03)) {
                    fire(new KapsyncEvent(this, 2));
                } else if (titre.startsWith(MSGE04)) {
                    fire(new KapsyncEvent(this, 3));
                } else if (titre.startsWith(MSGE05)) {
                    fire(new KapsyncEvent(this, 4));
                } else if (titre.startsWith(MSGE06)) {
                    if (!msgE06) {
                        msgE06 = true;
                        msgE06();
                        fire(new KapsyncEvent(this, 5));
                    }
                } else if (titre.startsWith(MSGE07)) {
                    if (!msgE07) {
                        msgE07 = true;
                        msgE07();
                        fire(new KapsyncEvent(this, 6));
                    }
                } else if (titre.startsWith(MSGE11)) {
                    if (!msgE11) {
                        msgE11 = true;
                        syncStarted = false;
                        msgE11();
                        fire(new KapsyncEvent(this, 7));
                    }
                } else if (titre.startsWith(MSGE12)) {
                    msgE11 = false;
                    msgE13 = false;
                    msgE14 = false;
                    msgE12();
                } else if (titre.startsWith(MSGE13)) {
                    if (!msgE13) {
                        syncStarted = false;
                        msgE13 = true;
                        msgE13();
                        fire(new KapsyncEvent(this, 9));
                    }
                } else if (titre.startsWith(MSGE14)) {
                    if (!msgE14) {
                        syncStarted = false;
                        msgE14 = true;
                        msgE14();
                        fire(new KapsyncEvent(this, 10));
                    }
                }
            }
        };
    }

    /**
     * A TimerTask can be scheduled only once, so createMainTimerTask must run before each call, as
     * startKapsync does.
     */
    private static void startMainTimer() {
        mainTimer = new Timer();
        mainTimer.schedule(mainTimerTask, MAINTIMERDELAY, MAINTIMERDELAY);
    }

    private static void stopMainTimer() {
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer = null;
        }
    }
    
    /**
     * Clears the stored secure user info and persists the properties at once.
     */
    public static void resetPassword() {
        SystemProperties.getInstance().setSecUserInfo(null);
        SystemProperties.getInstance().save();
    }

    /**
     * Overwrites dataDir + "kap.tmp" with the password bytes in the platform default charset.
     * Returns false for a null or empty directory, a null password, or any open, write or close
     * failure.
     */
    public static boolean writePassword(IDeviceInstance iDeviceInstance, String password) {
        boolean result = true;
        String dataDir = KapsysUtils.getDataDir(iDeviceInstance);
        if (dataDir == null || dataDir.length() == 0 || password == null) {
            return false;
        }
        File file = new File(dataDir + PASSFILENAME);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(new String(password).getBytes());
        } catch (FileNotFoundException e) {
            MessageStack.getInstance().addException(e);
            result = false;
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
            result = false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                MessageStack.getInstance().addException(e);
                result = false;
            }
        }
        return result;
    }

    private static void msgE06() {
        resetPassword();
    }

    private static void msgE07() {
        resetPassword();
    }

    private static void msgE11() {
        stopSyncTimer();
    }

    /**
     * The task is created only when none exists. stopSyncTimer nulls both the task and the timer,
     * so a fresh task is built after every stop, because a cancelled task cannot be rescheduled.
     */
    private static void msgE12() {
        if (syncTask == null) {
            syncTask = new TimerTask() {
                public void run() {
                    String str = JNIUtils
                            .getFullWindowTitleByPrefix(PREFIX);
                    if (str == null || str.length() == 0) {
                        return;
                    }

                    // computeProgress fills index 2; indices 0 and 1 stay -1 when the title has
                    // too few tokens.
                    Object[] param = new Object[3];
                    param[0] = new Integer(-1);
                    param[1] = new Integer(-1);
                    computeProgress(str, param);
                    if ((((Integer) param[0]).intValue() != progressValue)
                            || ((Integer) param[1]).intValue() != progressMax) {
                        // Event 8 carries the array {value, maximum, step text}.
                        KapsyncEvent event = new KapsyncEvent(this, 8);
                        event.setData(param);
                        fire(event);
                    }
                    // Set after the first poll that reads a title, even if it held no progress.
                    syncStarted = true;
                }
            };
        }
        startSyncTimer();
    }

    /**
     * Expects syncTask to have been built by msgE12; it does nothing while a timer already exists.
     */
    public static void startSyncTimer() {
        if (syncTimer == null) {
            syncTimer = new Timer();
            syncTimer.schedule(syncTask, TIMERKAPSYNCONSYNCDELAY,
                    TIMERKAPSYNCONSYNCDELAY);
        }
    }

    /**
     * The task is dropped together with its timer so that msgE12 builds a new one.
     */
    public static void stopSyncTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
            syncTask = null;
        }
    }

    /**
     * Parses the progress shown in the window title into param:
     * [0] current value, [1] maximum, [2] text from "Step" on.
     */
    private static void computeProgress(String str, Object[] param) {
        int pos = str.indexOf("Step");
        if (pos > -1) {
            param[2] = str.substring(pos);
        } else {
            param[2] = null;
        }
        if (str == null || str.length() == 0) {
            return;
        }
        // Splitting on space, '%' and '/' makes adjacent delimiters yield empty tokens, and these
        // count toward the fixed indices used below.
        String[] s = str.split("[ %/]");
        if (s == null || s.length == 0) {
            return;
        }
        if (s.length < 8) {
            return;
        }
        // Example: if tokens 6 and 7 are "2" and "3", value = 100 * (2 - 1) = 100 and max = 300.
        int step1 = (Integer.valueOf(s[6]).intValue()) - 1;
        int value1 = Integer.valueOf(s[7]);
        param[0] = new Integer(HUNDRED * step1);
        param[1] = new Integer(HUNDRED * value1);
        if (s.length < 14) {
            return;
        }
        // Continuing the example with tokens 10, 11 and 13 being "1", "4" and "50": max = 300 +
        // 400 = 700 and value = 100 + 0 + 50 = 150.
        int step2 = (Integer.valueOf(s[10]).intValue()) - 1;
        int value2 = Integer.valueOf(s[11]);
        param[1] = new Integer(((Integer) param[1]).intValue()
                + (HUNDRED * value2));
        param[0] = new Integer(((Integer) param[0]).intValue()
                + (HUNDRED * step2));
        int value3 = Integer.valueOf(s[13]);
        param[0] = new Integer(((Integer) param[0]).intValue()
                + value3);
    }

    private static void msgE13() {
        stopSyncTimer();
    }

    private static void msgE14() {
        stopSyncTimer();
    }

    /**
     * Null is ignored; a listener added twice is notified twice.
     */
    public static void addKapsyncListener(KapsyncListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private static void fire(KapsyncEvent evt) {
        evt.fire(listeners);
    }

    public void commandStart() {
    }

    /**
     * Reflects only the stored reference, not whether the operating-system process is still alive.
     */
    public static boolean isRunning() {
        return process != null;
    }

    /**
     * Prefers kapsync.exe in the data directory and falls back to kapsync_emul.jar run by a JVM;
     * returns false when neither file exists or the launch throws.
     */
    public static boolean startKapsync(IDeviceInstance iDeviceInstance) {
        msgE06 = false;
        msgE07 = false;
        msgE11 = false;
        msgE13 = false;
        msgE14 = false;
        syncStarted = false;
        String dataDir = KapsysUtils.getDataDir(iDeviceInstance);
        if (dataDir == null || dataDir.length() == 0) {
            System.err.println("ERROR: unable to get dataDir: " + dataDir); //$NON-NLS-1$
            return false;
        }
        File file = new File(dataDir);
        CommandLineArgs args;
        try {
            String exeName = "kapsync.exe";
            
            File fichier = new File(dataDir + exeName);
            if ( !fichier.exists()) {
                // Fall back to the emulator
                exeName = "kapsync_emul.jar";
                fichier = new File(dataDir + exeName);
                if (!fichier.exists()) {
                    return false;
                }
            }

            // On macOS a fixed system java is used with -XstartOnFirstThread. Elsewhere the
            // bundled jre/bin/javaw.exe under the application directory is used if present, else
            // javaw from the PATH. The jar also receives the absolute data directory after the
            // password file.
            if (exeName.indexOf(".jar") > -1) { //$NON-NLS-1$
            	if (SystemProperties.isMac()) {
            		args = new CommandLineArgs("/System/Library/Frameworks/JavaVM.framework/Versions/CurrentJDK/Commands/java");
            		args.appendArg("-XstartOnFirstThread");
            	} else {
            		String javaPath = SystemProperties.getApplicationDir() + "jre/bin/javaw.exe";
	            		if (FileHelper.fileExist(javaPath)) {
	            			args = new CommandLineArgs(javaPath);
	            		} else {
	            			args = new CommandLineArgs("javaw");
	            		}
            	}
                args.appendArg("-jar");//$NON-NLS-1$
                args.appendArg(dataDir + exeName);
                args.appendArg(KAPSYNCOPTIONSILENCE);
                args.appendArg(dataDir + PASSFILENAME);
                args.appendArg(file.getAbsolutePath());
            } else if (exeName.indexOf(".exe") > -1 || exeName.indexOf(".app") > -1) {
                // The native executable gets only the silence option and the password file path.
                args = new CommandLineArgs(dataDir + exeName);
                args.appendArg(KAPSYNCOPTIONSILENCE);
                args.appendArg(dataDir + PASSFILENAME);
            } else {
                return false;
            }
            args.print();
            process = args.exec();
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
            return false;
        }
        // Kapsync gets 2 s to start; the first title poll then comes 800 ms after scheduling.
        sleep(KSBRIDGE_SLEEPTIMEAFTERREGISTER);
        createMainTimerTask(iDeviceInstance);
        startMainTimer();
        return process != null;
    }

    public static boolean syncStarted() {
        return syncStarted;
    }
}
