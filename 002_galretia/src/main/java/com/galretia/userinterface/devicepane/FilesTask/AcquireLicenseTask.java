/*
 * Acquires playback licenses for a list of media references as a background task, one item at a
 * time. Each item's work is pushed onto the SWT display thread with syncExec, so the native
 * license call and every dialog it opens run on the UI thread while the worker thread waits. The
 * native call may supply an HTML page, which is shown in a browser dialog. When it reports that
 * individualization is needed, the user is asked to confirm, individualization runs under a modal
 * progress dialog, and on success the acquisition is tried once more; otherwise the failure is
 * shown in an error box.
 */
package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.JNINonSilentAcquisition;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.BrowserDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ErrorHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class AcquireLicenseTask extends AbstractFilesTask
{
    /**
     * Media to process in list order; null entries are skipped, but the vector itself must not be
     * null because the constructor reads its size.
     */
    private Vector<MediaReference> vMedias = null;
    /**
     * Supplies the shell that parents every dialog and the display whose thread runs each
     * acquisition.
     */
    private MainEditorUI topUI;

    /**
     * Status codes compared with the value returned by MTPLib.acquireLicense; only
     * ACQUISITION_STATUS_INDIV leads to further steps in this class.
     */
    public static final int ACQUISITION_STATUS_SUCCESS          = 0;
    public static final int ACQUISITION_STATUS_FAILED           = 1;
    public static final int ACQUISITION_STATUS_INDIV            = 2;
    public static final int ACQUISITION_STATUS_DLLISSUE         = 3;
    public static final int ACQUISITION_STATUS_UNKNOWNEXCEPTION = 4;

    public AcquireLicenseTask(MainEditorUI topUI, Vector<MediaReference> vMedias )
    {
        this.topUI = topUI;
        this.vMedias = vMedias;
        // The progress maximum set in doOperation is taken from this count.
        setFilesCount ( vMedias.size() );
    }


    @Override
    protected final void doOperation()
    {
        setProgressMax(getFilesCount());
        progress ( 0, 0L, 2 );
        // isInterrupted is checked before each item, so a stop request takes effect between items,
        // not during one; the index i is the progress position and also counts skipped null
        // entries.
        for(int i = 0; i < vMedias.size() && !isInterrupted(); i++)
        {
            final MediaReference mediaRef = vMedias.get(i);
            if(mediaRef == null)
            {
                continue;
            }
            progress ( mediaRef.getTitle(), i, 2 );
            // syncExec blocks the worker until the runnable finishes on the UI thread, so items
            // are handled strictly one after another and all dialogs are built on the thread SWT
            // requires.
            topUI.getShell().getDisplay().syncExec (new Runnable()
            {
                @Override
                public void run()
                {
                    // Callback passed to the native call; when it supplies HTML, the page is shown
                    // in a centered browser dialog titled with the localized acquisition label.
                    JNINonSilentAcquisition o = new JNINonSilentAcquisition()
                    {
                        @Override
                        public void doAcquisition(String sHtmlCode)
                        {
                            BrowserDialog dialog = new BrowserDialog(AcquireLicenseTask.this.topUI.getShell(), LocaleMessageManager.getInstance().getMessage("$ui.AcquireLicense"),null);
                            dialog.setHtmlCode(sHtmlCode);
                            dialog.setCentered(true);
                            dialog.open();
                        }
                    };
                    int iStatus = MTPLib.acquireLicense ( mediaRef.getPath(), o );
                    // For example, a first call returning 2 starts individualization; if that
                    // yields INDIV_ERROR_NONE, the same callback is reused for one more
                    // acquisition attempt.
                    if ( iStatus == ACQUISITION_STATUS_INDIV )
                    {
                        // launch the individualization and then launch again the acquisition
                        String sStatus = individualization(mediaRef.getPath());
                        if ( sStatus != null && sStatus.equals ( "INDIV_ERROR_NONE" ) )
                        {
                            // doit again
                            MTPLib.acquireLicense ( mediaRef.getPath(), o );
                        }
                        else
                        {
                            // A null result is mapped to INDIV_ERROR_UNKNOWN so ErrorHelper always
                            // receives a key to look up.
                            if ( sStatus == null )
                            {
                                sStatus = "INDIV_ERROR_UNKNOWN";

                            }
                            String sErrorMsg = ErrorHelper.getMessage ( sStatus );
                            MessageBox dialogBox = new MessageBox(AcquireLicenseTask.this.topUI.getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
                            dialogBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationTitle"));
                            dialogBox.setMessage(sErrorMsg);
                            dialogBox.open();
                        }
                    }
                }
            });
        }
        progress ( 0, 100L, 5 );
    }

    /**
     * Asks the user to confirm individualization for sPath and, if confirmed, runs
     * MTPLib.individualization inside a modal progress dialog that cannot be cancelled. Returns
     * the native status string, which may be null, or INDIV_ERROR_CANCEL when the user declines.
     */
    private String individualization ( final String sPath )
    {
        MessageBox dialogBox = new MessageBox(topUI.getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
        dialogBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationTitle"));
        dialogBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationMessage"));
        // open a modal dialog box that say what we will do
        final String sRet[] = new String[1];
        if ( dialogBox.open() == SWT.OK )
        {
            // The anonymous task writes its result into the one-element array sRet, because a
            // captured local variable must be effectively final.
            AbstractProgressTask o = new AbstractProgressTask()
            {

                @Override
                protected void execute() {
                    setProgressMax(100L);
                    progress(1048576, 0L, 1);
                    sRet[0] = MTPLib.individualization ( this, sPath );
                    progress(1048576, 100L, 5);
                }
            };
            // open and launch the individualization
            ProgressDialog progressDialog = new ProgressDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationTitle"), o);
            progressDialog.setWindowTrim ( SWT.BORDER | SWT.TITLE | SWT.CLOSE );
            progressDialog.setModality(SWT.APPLICATION_MODAL);
            progressDialog.setNoTopWindow ( false );
            progressDialog.setAllowCancel ( false );
            progressDialog.setCentered(true);
            progressDialog.setShowDetails("", false);
            progressDialog.open();
        }
        else
        {
            // Declining skips the native call; the caller then shows the error message for this
            // cancel key.
            sRet[0] = "INDIV_ERROR_CANCEL";
        }
        return ( sRet[0] );
    }
}
