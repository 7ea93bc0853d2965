/*
 * Checks a remote update server for a newer product version, fetches an update list, and then
 * either downloads the listed files into the temporary update folder or sends the user to an
 * installer. Callers run checkForUpdate first, which stores the remote major and build numbers.
 * They then call askUI with a shell; it prompts the user, downloads and loads update.xml through
 * downloadUpdateList and loadXMLUpdate, and then takes the installer path or runs
 * downloadAllFiles. The installer, popup URL, force-install flag and file list are instance state
 * that loadXMLUpdate fills and the rest of askUI reads. Every version string uses a fixed layout:
 * a four-character major at positions 0-3 and a four-character build at positions 5-8.
 */
package com.galretia.userinterface;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.dialogs.CustomBrowserDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.XMLHelper;
import com.galretia.version.Version;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * GalreTia update manager
 * 
 */
public final class UpdateManager
{

    /**
     * Substring bounds for version text, end exclusive: characters 0-3 hold the major and 5-8 the
     * build, with character 4 skipped as a separator. For 0012B0345 this yields major 12 and build
     * 345.
     */
    private static final int STARTMAJOR = 0;
    private static final int ENDMAJOR = 4;
    private static final int STARTBUILD =5;
    private static final int ENDBUILD=9;
    // The new available versions
    private int newMajor = 0;
    private int newBuild = 0;
    /**
     * Installer attribute of update.xml, either a full URL or a name under the server's install
     * folder; null when absent or empty.
     */
    private String installer = null;
    /**
     * Path relative to the server product path, opened in a browser dialog when the popup feature
     * is on; null when absent or empty.
     */
    private String popupUrl = null;
    /**
     * Set by loadXMLUpdate when an installer is declared and either there is no temp update path,
     * the platform is Mac, or a file entry demands it; askUI then routes to the installer instead
     * of downloading files.
     */
    private boolean forceInstall = false;
    /**
     * Names of files newer than the running version, used as paths relative to both the server's
     * last folder and the local temporary update folder; duplicate names are skipped.
     */
    private Vector<String> newFiles = new Vector<String>();
    /**
     * Parent for every dialog; set by askUI, so the private dialog methods must only run after it.
     */
    private Shell shell;

    /**
     * Default constructor
     */
    public UpdateManager()
    {
        // Clean temp update folder
        this.cleanTempUpdate();
    }

    /**
     * Get last build following a remote check.
     *
     * @return last build number
     */
    public int getNewBuild()
    {
        return this.newBuild;
    }

    /**
     * Get last Major following a remote check.
     *
     * @return last Major number
     */
    public int getNewMajor()
    {
        return this.newMajor;
    }


    /**
     * Get remote server product path
     *
     * @return the remote server path, <code>null</code> on error
     */
    public static String  getServerProductPath()
    {
        // Returns null when no update server is configured, which callers treat as updates being
        // unavailable.
        String remoteServer = UIProperties.getInstance().getValue("updateServer");

        if (remoteServer == null || remoteServer.equals(""))
        {
            return null;
        }

        // The server value is used as a prefix with no separator added, so it must end with a
        // slash. For example, server S and product Foo give S + foo/, and on a Mac S + foo/mac/.
        String url = remoteServer + HTTPUtils.encodeSpecific(SystemProperties.getInstance().getProductName().toLowerCase()) + "/";

        if (SystemProperties.isMac())
        {
            url += "mac/";
        }

        return url;
    }

    /**
     * Check remote service for a possible new update and set NewMAJOR and NewBuild if need.
     *
     * @return the new build information
     * @throws ExceptionCantDownloadFile
     */
    public String checkForUpdate() throws ExceptionCantDownloadFile
    {
        // Returns null when no server is configured or the remote version is not newer; download
        // failures propagate as ExceptionCantDownloadFile.
        String serverProductURL = getServerProductPath();

        if (serverProductURL != null)
        {
            String NewVersion = null;
            String serverFile = "version.txt";

            // A custom property can replace version.txt with another file or script path under the
            // product path.
            String custom = SystemProperties.getInstance().getCustomProperty("update.VersionTxtScript");

            if (custom != null)
            {
                serverFile = custom;
            }

            serverFile = serverProductURL + serverFile;

            Object retour = null;

            try
            {
                byte[] byteVersionDownloaded = DownloadFileFromURL.download(serverFile);
                // The bytes are decoded with the platform default charset.
                NewVersion = new String(byteVersionDownloaded);
            } catch (ExceptionCantDownloadFile e)
            {
               throw e;
            }

            // needUpdate parses the same positions and returns false when they are not numbers, so
            // the parse below only runs on text that has already parsed once.
            if (this.needUpdate(NewVersion))
            {
                try
                {
                    newMajor  = Integer.parseInt(NewVersion.substring(STARTMAJOR, ENDMAJOR));
                    newBuild = Integer.parseInt(NewVersion.substring(STARTBUILD, ENDBUILD));
                }
                catch (Exception e)
                {
                    newMajor  = 0;
                    newBuild = 0;
                }

                // Returns the whole downloaded text, not just its first nine characters.
                return NewVersion;
            }
        }

        return null;
    }

    /**
     * Clean previous update
     */
    private void cleanTempUpdate()
    {
        // Null means there is no temporary update location, and nothing is cleaned.
        String TempUpdatePath = SystemProperties.getInstance().getTempUpdatePath();

        if (TempUpdatePath != null)
        {
            if (FileHelper.checkAndCreate(TempUpdatePath) != null)
            {
                // clean temporary update folder
                FileHelper.cleanFolder(TempUpdatePath, false, SystemProperties.TEMPUPDATEPATH);
            }
        }
    }

    /**
     * Download and load xml update list
     *
     * @return <code>true</code> if the XML update list has correctly been downloaded and loaded
     */
    private boolean downloadUpdateList()
    {
        // Returns false when no server is configured, the download fails or is interrupted, or the
        // file does not load.
        String serverProductURL = getServerProductPath();

        if (serverProductURL != null)
        {
            String serverFile = "update.xml";
            // Uses the same override pattern as version.txt, with update.UpdateXmlScript as the
            // property.
            String custom = SystemProperties.getInstance().getCustomProperty("update.UpdateXmlScript");
            if (custom != null)
            {
                serverFile = custom;
            }
            serverFile = serverProductURL + serverFile;

            // create local path directories if need
            String localPath = SystemProperties.getInstance().getTempPath();
            FileHelper.checkAndCreate(localPath);
            // Saved as update.xml under the general temp path, separate from the temporary update
            // folder that downloadAllFiles clears.
            String localFile = localPath + "update.xml";
            try
            {
                DownloadFileFromURL.download(serverFile, localFile, false);
            } catch (ExceptionCantDownloadFile e)
            {
                return false;
            } catch (ExceptionInterrupt e)
            {
                return false;
            }

            return loadXMLUpdate(localFile);
        }
        return false;
    }

    /**
     * Load the update file list xml
     *
     * @param localXmlFile the file path of the xml to load
     *
     * @return <code>true</code> on success
     */
    private boolean loadXMLUpdate(String localXmlFile)
    {
        // Load the XML
        DocumentBuilderFactory dbf = XMLHelper.newDBFactoryNonValidating();
        // A parser configuration failure, an unreadable file, malformed XML or a wrong root
        // element each queue an error message and return false.
        DocumentBuilder db = null;
        try
        {
            db = dbf.newDocumentBuilder();

            File file = new File(localXmlFile);

            try
            {
                Document doc = db.parse(file);

                Element elem = doc.getDocumentElement();
                // The root element must be named update.
                if (!elem.getNodeName().equals("update"))
                {
                    MessageInfo info = new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag", "update.xml");
                    MessageStack.getInstance().addMessage(info);
                    return false;
                }

                // Load installer tag
                installer = elem.getAttribute("installer");
                // Per DOM, getAttribute returns an empty string for a missing attribute, so
                // absence is mapped to null here.
                if (installer.equals(""))
                {
                    installer = null;
                }

                // check if have to open an alternate installer directly due to the absence of a temp update path
                if (installer != null && (SystemProperties.getInstance().getTempUpdatePath() == null || SystemProperties.isMac()))
                {
                    // Without a temp update path, downloadAllFiles would return false, and on a
                    // Mac this route is always taken when an installer is declared.
                    forceInstall = true;
                }

                // load popupUrl
                popupUrl = elem.getAttribute("popupUrl");
                if (popupUrl != null && popupUrl.equals(""))
                {
                    popupUrl = null;
                }

                //add all files
                NodeList nodefiles = elem.getElementsByTagName("file");
                // getElementsByTagName matches file elements at any depth under the root, in
                // document order.
                for (int i = 0; i < nodefiles.getLength(); i++)
                {
                    Element node = (Element) nodefiles.item(i);

                    String fileName = node.getAttribute("name");
                    // Each file carries its own version in the same layout; a missing or malformed
                    // version makes needUpdate return false, so the file is skipped. For example,
                    // with running version 12B345, version 0012B0346 is included and 0012B0345 is
                    // not.
                    if (needUpdate(node.getAttribute("version")))
                    {
                        // check for force install
                        if (installer != null)
                        {
                            String attributeCheckForceInstall = node.getAttribute("forceinstall");
                            // Only honored when an installer exists, because askUI takes the
                            // force-install route only when it has one.
                            if (attributeCheckForceInstall != null && attributeCheckForceInstall.equalsIgnoreCase("true"))
                            {
                                forceInstall = true;
                            }
                        }

                        // Keeps the list free of repeated names, even when a file appears twice or
                        // loadXMLUpdate runs again on the same instance.
                        if (newFiles.contains(fileName) == false)
                        {
                            newFiles.add(fileName);
                        }
                    }
                }
            } catch (IOException e)
            {
                MessageInfo info = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", "update.xml");
                info.addDetail(e.getMessage());
                MessageStack.getInstance().addMessage(info);
                return false;
            } catch (SAXException e)
            {
                MessageInfo info = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", "update.xml");
                info.addDetail(e.getMessage());
                MessageStack.getInstance().addMessage(info);
                return false;
            }
        } catch (ParserConfigurationException e)
        {
            MessageInfo info = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
            MessageStack.getInstance().addMessage(info);
            return false;
        }
        // Reaching here means the root and all file entries were read; an empty file list still
        // counts as success.
        return true;
    }

    /**
     * Check if an update is needed
     *
     * @param info the information string (major#B build)
     * @return <code>true</code> if we need to update
     */
    private boolean needUpdate(String info)
    {
        int CurrentMajor = 0;
        int CurrentBuild = 0;
        try
        {
            // If the Version class is missing at runtime, no update is reported.
            CurrentMajor = Version.MAJOR;
            CurrentBuild = Version.BUILD;
        } catch (NoClassDefFoundError e)
        {
            return false;
        }

        int newInstalledMajor = 0;
        int newInstalledBuild = 0;

        // Null, short or non-numeric text fails parsing and is treated as not newer.
        try
        {
            newInstalledMajor = Integer.parseInt(info.substring(STARTMAJOR, ENDMAJOR));
            newInstalledBuild = Integer.parseInt(info.substring(STARTBUILD, ENDBUILD));
        } catch (Exception e)
        {
            return false;
        }

        // A higher major wins regardless of build; with equal majors the build decides, because
        // the higher-major case has already returned. With current 12B345, 0013B0001 gives true,
        // 0012B0400 gives true and 0011B0999 gives false.
        if (newInstalledMajor > CurrentMajor)
        {
            return true;
        } else if (newInstalledMajor >= CurrentMajor && newInstalledBuild > CurrentBuild)
        {
            return true;
        }
        return false;
    }

    /**
     * Download all file with progress bar
     */
    private boolean downloadAllFiles()
    {
        // setup server url
        String serverProductURL = getServerProductPath();
        if (serverProductURL == null)
        {
            return false;
        }

        // Files are fetched from the last folder under the product path.
        final String serverURL = serverProductURL + "last/";

        // setup out folder
        final String outputDir = SystemProperties.getInstance().getTempUpdatePath();
        if (outputDir == null)
        {
            return false;
        }
        // Starts from an empty folder, so files from an earlier attempt do not mix with this one.
        if (FileHelper.checkAndCreate(outputDir) != null)
        {
            // clean temporary update folder
            FileHelper.cleanFolder(outputDir, false, SystemProperties.TEMPUPDATEPATH);
        }

        // Runs inside the ProgressDialog opened below; errors are recorded with addException
        // instead of thrown, and the dialog exposes them through getLastException.
        AbstractProgressTask task = new AbstractProgressTask()
        {

            @Override
            protected void execute()
            {

                try
                {
                    String[] args = new String[2];
                    args[0] = "";
                    // Message arguments: args[0] is the 1-based file index and args[1] the total,
                    // for example 2 and 5 while the second of five files downloads.
                    args[1] = String.valueOf(newFiles.size());

                    for (int i = 0; i < newFiles.size(); i++)
                    {

                        String src = serverURL + newFiles.elementAt(i);
                        String tgt = outputDir + newFiles.elementAt(i);
                        // create last folder if need
                        FileHelper.checkAndCreate(FileHelper.removeLastFolder(tgt));

                        // The per-file maximum is reset before each download, and the download
                        // receives this task to report its progress.
                        setProgressMax(100);

                        args[0] = String.valueOf(i + 1);
                        this.progress(LocaleMessageManager.getInstance().getMessage("$ui.UpdateDownloadingFile", args), 0, 1);
                        DownloadFileFromURL.download(src, tgt, 0L, this, false);
                        this.progress(0, 100, 1);
                    }

                } catch (ExceptionCantDownloadFile ein)
                {
                    // The first failure stops the loop, and later files are not fetched.
                    this.addException(ein);
                    this.progress(0, 100, 13);
                    return;
                } catch (ExceptionInterrupt e)
                {
                    this.addException(e);
                    this.progress(0, 100, 13);
                    return;
                }
                this.progress(0, 100, 5);
            }

        };

        task.setIndeterminate(true);

        ProgressDialog progressDialog = new ProgressDialog(shell, LocaleMessageManager.getInstance().getMessage("$ui.UpdateTitle"), task);
        progressDialog.setShowDetails("$ui.DownloadingValue", true);
        progressDialog.open();

        // A recorded failure cleans the output folder again, this time passing true where the
        // start of the method passed false, and the method reports failure.
        if (progressDialog.getLastException() != null)
        {
            FileHelper.cleanFolder(outputDir, true, SystemProperties.TEMPUPDATEPATH);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Open installer
     */
    private boolean forceInstall()
    {
        String softwareVersion = null;

        try
        {
            // A missing Version class means no installer prompt and a false result.
            softwareVersion = Version.VERSION;
        } catch (NoClassDefFoundError e)
        {
            return false;
        }

        MessageBox mb1 = new MessageBox(this.shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
        mb1.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateTitle"));

        // Shown as major B build, for example 12B346; both numbers are 0 when checkForUpdate has
        // not set them.
        String newValue = this.newMajor + "B" + this.newBuild;

        String url = null;

        // A full URL is used as is, a bare name is resolved under the install folder of the server
        // product path, and no installer at all returns false.
        if (this.installer != null && HTTPUtils.isValidURL(this.installer))
        {
            url = this.installer;
        } else if (this.installer != null)
        {
            // compute the url
            url = getServerProductPath() + "install/" + this.installer;
        } else
        {
            return false;
        }

        String[] args = new String[4];
        args[0] = SystemProperties.getInstance().getProductName();
        args[1] = softwareVersion;
        args[2] = newValue;
        args[3] = url;

        mb1.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.NewInstallerAvailable", args));
        int resultStatus = mb1.open();

        // Any answer other than No, including closing the box, opens the installer in the browser.
        // The result is true even when the browser cannot be opened, because that failure is only
        // printed.
        if (resultStatus != SWT.NO)
        {
            try
            {
                // open generic installer
                UIUtil.openBrowser(url);
            } catch (ExceptionCantOpenBrowser e)
            {
                e.printStackTrace();
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * update UI
     */
    public boolean askUI(Shell shell)
    {
        // Stored for every dialog opened during this call, including those in the private helpers.
        this.shell = shell;

        // ask question
        int resultQuestion = SWT.YES;

        // check if we must prompt user.
        if (!SystemProperties.getInstance().isAutoUpdate())
        {
            String softwareVersion = null;

            try
            {
                softwareVersion = Version.VERSION;
            } catch (NoClassDefFoundError e)
            {
                return false;
            }

            MessageBox mb1 = new MessageBox(this.shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
            mb1.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateTitle"));

            String newValue = this.newMajor + "B" + this.newBuild;

            String[] args = new String[3];
            args[0] = SystemProperties.getInstance().getProductName();
            args[1] = softwareVersion;
            args[2] = newValue;

            mb1.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.NewVersionAvailable", args));
            resultQuestion = mb1.open();
        }

        // Only an explicit No ends here; with auto-update on, resultQuestion keeps its initial
        // Yes.
        if (resultQuestion == SWT.NO)
        {
            return false;
        }

        // Stays false if update.xml could not be fetched or loaded, which leads to the error box
        // below.
        boolean result = false;
        // if down list has been correctly download or not
        if (this.downloadUpdateList())
        {
            // check if we have an installer so we must force uncompress process about update
            if (forceInstall && installer != null)
            {
                // check if we must popup on new update available
                if (SystemProperties.getInstance().hasFeaturePopupOnAutoUpdate())
                {
                    // The popup appears before the installer prompt; the installer route returns
                    // forceInstall's result directly and skips the done and error boxes below.
                    popupOnAutoUpdate();
                }

                // force installation process
                return this.forceInstall();
            }
            // open popup on new update available
            if (SystemProperties.getInstance().hasFeaturePopupOnAutoUpdate())
            {
                popupOnAutoUpdate();
            }

            // download all files with a progressDialog
            result = this.downloadAllFiles();
        }

        if (result)
        {
            MessageBox mb1 = new MessageBox(this.shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
            mb1.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdatedDoneTitle"));

            String newValue = this.newMajor + "B" + this.newBuild;

            String[] args = new String[2];
            args[0] = SystemProperties.getInstance().getProductName();
            args[1] = newValue;

            mb1.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.UpdatedDone", args));

            mb1.open();

            // After success, properties are saved and the running flag is cleared before returning
            // true.
            ApplicationProperties.getInstance().save();
            ApplicationProperties.getInstance().setRunning(false);

            return true;
        }
        else
        {
            // Shown when the list or file download failed; a No at the first prompt has already
            // returned without this box.
            MessageBox mb1 = new MessageBox(this.shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
            mb1.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateErrorTitle"));

            String newValue = this.newMajor + "B" + this.newBuild;

            String[] args = new String[2];
            args[0] = SystemProperties.getInstance().getProductName();
            args[1] = newValue;

            mb1.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.UpdateError", args));

            mb1.open();
        }
        return false;
    }

    /**
     * open a popup on current UI if need.
     */
    private void popupOnAutoUpdate()
    {
        // With no popupUrl in update.xml, no dialog is shown.
        if (this.popupUrl == null)
        {
            return;
        }

        // compute the real url
        String url = getServerProductPath() + this.popupUrl;

        // open the dialog box
        CustomBrowserDialog cbd = new CustomBrowserDialog(this.shell.getShell(), LocaleMessageManager.getInstance().getMessage("$ui.SoftUpdateMenu"), url);
        // The dialog loads the popup path resolved against the server product path, and the
        // product name is the only argument of its message.
        cbd.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradePopupMessage", new String[]
                {
                    SystemProperties.getInstance().getProductName()
                }));
        cbd.open();
    }
}
