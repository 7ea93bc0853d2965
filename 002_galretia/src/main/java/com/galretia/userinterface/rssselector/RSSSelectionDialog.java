package com.galretia.userinterface.rssselector;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * RSS selection dialog.
 */
public final class RSSSelectionDialog extends OKCancelDialog {

    /** Minimum width of the dialog */
    private static final int DIALOGMINWIDTH = 400;

    /** Minimum height of the dialog */
    private static final int DIALOGMINHEIGHT = 320;

    /** Dialog width */
    private static final int DIALOGWIDTH = 700;

    /** Dialog height */
    private static final int DIALOGHEIGHT = 500;

    /** True for the manager mode */
    private boolean managerMode = false;

    /** RSS URL to open directly in the add dialog */
    private String directRSSAdd = null;

    /** The RSS selector */
    private RSSSelector rssSelector = new RSSSelector();

    /**
     * Constructor.
     * @param shell A shell
     * @param repositories The repositories
     */
    public RSSSelectionDialog(Shell shell, AllRepositories repositories) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.RSSSelection"), "dialog.rss");
        // Failed feeds are hidden by default; only setManagerMode(true) shows them.
        rssSelector.setShowFailed(false);
    }

    /**
     * Build the dialog content.
     */
    @Override
    protected void createDialog(Composite parent) {
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        // OK closes only in manager mode or when the first selected feed loaded without error;
        // otherwise the click does nothing. Directory changes are saved before downloads are
        // cancelled and the dialog closes.
        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (managerMode || isSelectedRSSValid()) {
                    if (rssSelector.getRssDir().isChanged()) {
                        rssSelector.getRssDir().save();
                    }
                    // Same action code as the double-click path below.
                    setAction(32);
                    rssSelector.cancelDownloads();
                    close();
                }
            }
        });

        getCancelButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Cancel drops unsaved directory changes by reloading the directory from its saved
                // state.
                rssSelector.cancelDownloads();
                if (rssSelector.getRssDir().isChanged()) {
                    rssSelector.getRssDir().reload();
                }
            }
        });

        rssSelector.createUI(parent);

        rssSelector.getRssList().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectionChange();
            }
        });

        // managerMode is read only here, at build time, so setManagerMode must be called before
        // the dialog is created.
        if (!managerMode) {
            // Outside manager mode, a double click acts like a click on "OK"
            rssSelector.getRssList().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDoubleClick(MouseEvent e) {
                    if (isSelectedRSSValid()) {
                        if (rssSelector.getRssDir().isChanged()) {
                            rssSelector.getRssDir().save();
                        }
                        setAction(32);
                        rssSelector.cancelDownloads();
                        close();
                    }
                }
            });
        }

        // Sets the initial OK button state before any selection event arrives.
        selectionChange();

        setSize(DIALOGWIDTH, DIALOGHEIGHT);

        // The add dialog is opened last, once the list exists and the size is set.
        if (directRSSAdd != null) {
            rssSelector.openAddDialog(directRSSAdd);
        }
    }

    /**
     * @return Returns the managerMode.
     */
    public boolean isManagerMode() {
        return managerMode;
    }

    /**
     * @param aManagerMode The managerMode to set.
     */
    public void setManagerMode(boolean aManagerMode) {
        managerMode = aManagerMode;
        // Turning manager mode off does not hide failed feeds again.
        if (managerMode) {
            rssSelector.setShowFailed(true);
        }
    }

    /**
     * Select a RSS.
     * @param rssURL The RSS URL
     */
    public void select(String rssURL) {
        rssSelector.select(rssURL);
    }

    /**
     * @return The RSS reference
     */
    public RSSReference getSelectedRSS() {
        Vector<RSSReference> refs = rssSelector.getSelectedRSSs();
        // With several feeds selected, only the first is returned. With none, the result is null.
        if (refs.size() > 0) {
            // In a case of a multiple selection, only the first is returned.
            return refs.get(0);
        } else {
            return null;
        }
    }

    /**
     * @return True if a RSS is selected and it has been downloaded successfully
     */
    public boolean isSelectedRSSValid() {
        Vector<RSSReference> refs = rssSelector.getSelectedRSSs();
        // Only the first selected feed is checked: it must be downloaded and not in error.
        return refs != null && refs.size() > 0 && refs.get(0).isLoaded() && !refs.get(0).isError();
    }

    /**
     * The panel selection has changed
     */
    public void selectionChange() {
        boolean bEnable = managerMode || isSelectedRSSValid();
        // The OK button may not exist yet when this is called before the dialog is built.
        if (getOkButton() != null) {
            getOkButton().setEnabled(bEnable);
        }
    }

    /**
     * @param string The RSS URL to open directly in the add dialog
     */
    public void setDirectRSSAdd(String string) {
        directRSSAdd = string;
    }

}
