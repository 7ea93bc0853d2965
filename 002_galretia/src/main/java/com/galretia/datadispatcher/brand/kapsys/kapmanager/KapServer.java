package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.StateListener;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.brand.kapsys.events.KapsyncEvent;
import com.galretia.userinterface.brand.kapsys.events.KapsyncListener;
import com.galretia.utils.Base64;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * In-process synchronisation client of the Kapsys web server (used instead of
 * the Kapsync program when useKapsyncBridge is not true). The server address is
 * the UIProperties value "KapServer"; requests go to &lt;KapServer&gt;action/:
 * <ul>
 * <li>register.php?kn=KN: registration page of a device (shown by RegisterMyKapsysDialog);</li>
 * <li>isregistered.php?kn=KN: answers 1 when the device is registered, 0 otherwise;</li>
 * <li>synclogin.php?kn=KN&amp;id=ID: answers OK, NEWUSER, BADPASSWORD, REJECTED or RETRY;</li>
 * <li>synctree.php (POST kn, id, tree): sends the content of the device, one line
 * "path&lt;TAB&gt;size&lt;TAB&gt;last modified" per file; answers OK followed by the files to
 * put on the device, one line "url&lt;TAB&gt;path on the device" each (url absolute
 * or relative to KapServer).</li>
 * </ul>
 * ID is Base64(md5(KN + password)) without its trailing '=' (as the MyKapsys
 * web login). One synchronisation runs per startServer(): login, tree upload,
 * download of the files; listeners get KapsyncEvents and ProgressEvents.
 */
public final class KapServer {

    private static final String KAPSERVERKEY = "KapServer";

    private static final String ACTIONPATH = "action/";

    private static final String REGISTERPAGE = "register.php";

    private static final String ISREGISTEREDPAGE = "isregistered.php";

    private static final String LOGINPAGE = "synclogin.php";

    private static final String TREEPAGE = "synctree.php";

    private static final String ANSWEROK = "OK";

    private static final String ANSWERNEWUSER = "NEWUSER";

    private static final String ANSWERBADPASSWORD = "BADPASSWORD";

    private static final String ANSWERREJECTED = "REJECTED";

    private static final String ANSWERRETRY = "RETRY";

    private static final String SYSTEMFOLDER = "system";

    private static final long RETRYDELAY = 5000;

    private static final int PERCENT = 100;

    private static KapServer instance = null;

    private String knId = null;

    private String dataDir = null;

    private String password = null;

    private Thread worker = null;

    private boolean stopRequested = false;

    private final Object lock = new Object();

    private Vector<KapsyncListener> kapsyncListeners = new Vector<KapsyncListener>();

    private Vector<StateListener> progressListeners = new Vector<StateListener>();

    private KapServer() {
    }

    /**
     * @return the single client instance
     */
    public static synchronized KapServer getInstance() {
        if (instance == null) {
            instance = new KapServer();
        }
        return instance;
    }

    /**
     * Ask the server whether a device is registered.
     * 
     * @param kn the Kapsys number of the device
     * @return 1 if registered, 0 if not, -1 when the server can not tell
     */
    public static int isUserRegistered(String kn) {
        if (kn == null || kn.length() == 0) {
            return -1;
        }
        try {
            byte[] answer = DownloadFileFromURL.download(getActionURL() + ISREGISTEREDPAGE + "?kn="
                    + HTTPUtils.urlEncode(kn));
            if (answer == null) {
                return -1;
            }
            return Integer.parseInt(new String(answer, "UTF-8").trim());
        } catch (ExceptionCantDownloadFile e) {
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public void setKnId(String kn) {
        this.knId = kn;
    }

    public void setDatadir(String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Set the password of the user; wakes up a login waiting for it.
     */
    public void setPassword(String password) {
        synchronized (lock) {
            this.password = password;
            lock.notifyAll();
        }
    }

    /**
     * @return the registration page of the current device (setKnId first)
     */
    public String getRegisterPageURL() {
        String url = getActionURL() + REGISTERPAGE;
        if (knId != null) {
            url += "?kn=" + HTTPUtils.urlEncode(knId);
        }
        return url;
    }

    public void addProgressListener(ProgressListener listener) {
        if (listener != null) {
            progressListeners.add(listener);
        }
    }

    public void addKapsyncListener(KapsyncListener listener) {
        if (listener != null) {
            kapsyncListeners.add(listener);
        }
    }

    /**
     * Start a synchronisation of the current device, unless one is running.
     */
    public void startServer() {
        synchronized (lock) {
            if (worker != null && worker.isAlive()) {
                return;
            }
            stopRequested = false;
            worker = new Thread(new Runnable() {
                public void run() {
                    synchronise();
                }
            }, "KapServer");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Stop the running synchronisation, if any.
     */
    public void stopServer() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    /************************************** Private methods **********************************************/

    private static String getActionURL() {
        return getServerURL() + ACTIONPATH;
    }

    /** the KapServer address of the settings, ending with '/' when it is set */
    private static String getServerURL() {
        String server = UIProperties.getInstance().getValue(KAPSERVERKEY);
        if (server == null) {
            server = "";
        }
        if (server.length() > 0 && !server.endsWith("/")) {
            server += "/";
        }
        return server;
    }

    private boolean isStopped() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    private void fire(int type) {
        fire(type, false);
    }

    private void fire(int type, boolean result) {
        KapsyncEvent event = new KapsyncEvent(this, type);
        event.result = result;
        event.fire(kapsyncListeners);
    }

    private void fireProgress(String description, long value) {
        ProgressEvent event = new ProgressEvent(this, null, null);
        event.setProgressDescription(description);
        event.setProgressValue(value);
        event.setProgressType(1);
        event.fire(progressListeners);
    }

    /**
     * Identifier of the user: Base64(md5(KN + password)) without trailing '='.
     */
    private String getUserId(String pwd) {
        String digest = FileHelper.md5FromString(knId + pwd);
        if (digest == null) {
            return null;
        }
        String id = Base64.encodeString(digest, null);
        while (id != null && id.length() > 1 && id.endsWith("=")) {
            id = id.substring(0, id.length() - 1);
        }
        return id;
    }

    /**
     * Report a failed request: no connection when the request did not reach the server.
     */
    private void fireRequestError(ExceptionCantDownloadFile e) {
        if (e.getCause() instanceof IOException) {
            fire(KapsyncEvent.NOCONNECTION_E01);
        } else {
            fire(KapsyncEvent.SERVERERROR);
        }
    }

    /**
     * One synchronisation: login, tree upload, downloads.
     */
    private void synchronise() {
        String kn = knId;
        String dir = dataDir;
        if (kn == null || dir == null || !FileHelper.folderExist(dir)) {
            fire(KapsyncEvent.LOGINERROR);
            return;
        }
        dir = FileHelper.ensureLastFSEP(dir);

        String id = login(kn);
        if (id == null) {
            return;
        }

        // send the content of the device, get the files to put on it
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("kn", kn);
        parameters.put("id", id);
        parameters.put("tree", buildTree(new File(dir), ""));
        String[] lines;
        try {
            byte[] answer = DownloadFileFromURL.post(getActionURL() + TREEPAGE, parameters, (String) null, null);
            lines = answer == null ? new String[0] : new String(answer, "UTF-8").split("[\\n\\r]+");
        } catch (ExceptionCantDownloadFile e) {
            fire(KapsyncEvent.TREEUPLOADFINISHED, false);
            return;
        } catch (ExceptionInterrupt e) {
            fire(KapsyncEvent.INTERRUPTED);
            return;
        } catch (IOException e) {
            fire(KapsyncEvent.TREEUPLOADFINISHED, false);
            return;
        }
        if (lines.length == 0 || !lines[0].trim().equals(ANSWEROK)) {
            fire(KapsyncEvent.TREEUPLOADFINISHED, false);
            return;
        }

        Vector<String[]> files = new Vector<String[]>();
        for (int i = 1; i < lines.length; i++) {
            String[] item = lines[i].split("\t");
            if (item.length == 2 && item[0].trim().length() > 0 && item[1].trim().length() > 0) {
                files.add(new String[] { item[0].trim(), item[1].trim() });
            }
        }
        if (files.size() == 0) {
            // nothing to put on the device: the synchronisation ends with the tree
            fire(KapsyncEvent.TREEUPLOADFINISHED, true);
            return;
        }

        fire(KapsyncEvent.SYNCSTARTED);
        boolean success = true;
        for (int i = 0; i < files.size(); i++) {
            if (isStopped()) {
                fire(KapsyncEvent.INTERRUPTED);
                return;
            }
            String url = files.get(i)[0];
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = getServerURL() + url;
            }
            String relativePath = files.get(i)[1].replace('\\', '/');
            String localPath = dir + relativePath.replace('/', File.separatorChar);
            // files are put inside the data folder of the device only
            if (relativePath.startsWith("/") || relativePath.contains("../")) {
                success = false;
                continue;
            }
            String name = FileHelper.getFileNameFromPath(localPath);
            fireProgress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.DownloadingFile",
                    new String[] { name }), (long) i * PERCENT / files.size());
            FileHelper.checkAndCreate(FileHelper.getParentFolderPath(localPath));
            try {
                DownloadFileFromURL.download(url, localPath, 0, null, false);
            } catch (ExceptionCantDownloadFile e) {
                MessageStack.getInstance().addText("KapServer: unable to download " + url);
                success = false;
            } catch (ExceptionInterrupt e) {
                fire(KapsyncEvent.INTERRUPTED);
                return;
            }
        }
        fireProgress("", PERCENT);
        fire(KapsyncEvent.SYNCFINISHED, success);
    }

    /**
     * Log in, asking again for the password while the server refuses it.
     * 
     * @return the user identifier, or null when the synchronisation can not go on
     */
    private String login(String kn) {
        while (!isStopped()) {
            String pwd;
            synchronized (lock) {
                pwd = password;
                password = null;
            }
            if (pwd == null) {
                // the listeners ask the user, then call setPassword() or stopServer()
                fire(KapsyncEvent.LOGINBADPASSWORD);
                if (!waitForPassword()) {
                    fire(KapsyncEvent.INTERRUPTED);
                    return null;
                }
                continue;
            }
            String id = getUserId(pwd);
            String answer;
            try {
                byte[] data = DownloadFileFromURL.download(getActionURL() + LOGINPAGE + "?kn="
                        + HTTPUtils.urlEncode(kn) + "&id=" + HTTPUtils.urlEncode(id));
                answer = data == null ? "" : new String(data, "UTF-8").trim();
            } catch (ExceptionCantDownloadFile e) {
                fireRequestError(e);
                return null;
            } catch (IOException e) {
                fire(KapsyncEvent.SERVERERROR);
                return null;
            }
            if (answer.startsWith(ANSWEROK)) {
                synchronized (lock) {
                    // keep the password for the next synchronisation
                    if (password == null) {
                        password = pwd;
                    }
                }
                fire(KapsyncEvent.LOGINOK);
                return id;
            } else if (answer.startsWith(ANSWERNEWUSER)) {
                fire(KapsyncEvent.LOGINNEWUSER);
                return null;
            } else if (answer.startsWith(ANSWERBADPASSWORD)) {
                fire(KapsyncEvent.LOGINBADPASSWORD);
                if (!waitForPassword()) {
                    fire(KapsyncEvent.INTERRUPTED);
                    return null;
                }
            } else if (answer.startsWith(ANSWERREJECTED)) {
                fire(KapsyncEvent.LOGINREJECTED);
                return null;
            } else if (answer.startsWith(ANSWERRETRY)) {
                fire(KapsyncEvent.LOGINRETRY);
                synchronized (lock) {
                    password = pwd;
                    try {
                        lock.wait(RETRYDELAY);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            } else {
                fire(KapsyncEvent.LOGINERROR);
                return null;
            }
        }
        fire(KapsyncEvent.INTERRUPTED);
        return null;
    }

    /**
     * Wait until setPassword() or stopServer() is called.
     * 
     * @return true when a password has been given
     */
    private boolean waitForPassword() {
        synchronized (lock) {
            while (password == null && !stopRequested) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !stopRequested;
        }
    }

    /**
     * Content of the device, one line per file, the system folder left out.
     */
    private String buildTree(File folder, String prefix) {
        StringBuffer tree = new StringBuffer();
        File[] files = folder.listFiles();
        if (files == null) {
            return "";
        }
        for (int i = 0; i < files.length; i++) {
            String path = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                if (!(prefix.length() == 0 && files[i].getName().equalsIgnoreCase(SYSTEMFOLDER))) {
                    tree.append(buildTree(files[i], path + "/"));
                }
            } else {
                tree.append(path).append('\t').append(files[i].length()).append('\t')
                        .append(files[i].lastModified()).append('\n');
            }
        }
        return tree.toString();
    }
}
