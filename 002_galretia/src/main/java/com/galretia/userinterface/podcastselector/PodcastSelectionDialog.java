package com.galretia.userinterface.podcastselector;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.PodcastReference;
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
 * Podcast selection dialog: the podcast directory (categories and list) in a dialog,
 * to pick the podcast of a wallet flow input.
 */
public final class PodcastSelectionDialog extends OKCancelDialog {

    /** Minimum width of the dialog */
    private static final int DIALOGMINWIDTH = 400;

    /** Minimum height of the dialog */
    private static final int DIALOGMINHEIGHT = 320;

    /** Dialog width */
    private static final int DIALOGWIDTH = 700;

    /** Dialog height */
    private static final int DIALOGHEIGHT = 500;

    /** The podcast selector (with its own category tree, no parent pane) */
    private PodcastSelector podcastSelector = new PodcastSelector();

    /**
     * Constructor.
     * @param shell A shell
     * @param repositories The repositories
     */
    public PodcastSelectionDialog(Shell shell, AllRepositories repositories) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.PodcastDir"), "dialog.podcast");
        podcastSelector.setShowFailed(false);
    }

    /**
     * Build the dialog content.
     */
    @Override
    protected void createDialog(Composite parent) {
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (isSelectedPodcastValid()) {
                    validate();
                }
            }
        });

        getCancelButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                podcastSelector.cancelDownloads();
                if (podcastSelector.getPodDir().isChanged()) {
                    podcastSelector.getPodDir().reload();
                }
            }
        });

        podcastSelector.createUI(parent);

        podcastSelector.getPodcastList().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectionChange();
            }
        });

        // a double click acts like a click on "OK"
        podcastSelector.getPodcastList().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                if (isSelectedPodcastValid()) {
                    validate();
                }
            }
        });

        selectionChange();

        setSize(DIALOGWIDTH, DIALOGHEIGHT);
    }

    /**
     * Save the directory if needed and close the dialog with OK.
     */
    private void validate() {
        if (podcastSelector.getPodDir().isChanged()) {
            podcastSelector.getPodDir().save();
        }
        setAction(32);
        podcastSelector.cancelDownloads();
        close();
    }

    /**
     * Select a podcast.
     * @param rssURL The RSS URL of the podcast
     */
    public void select(String rssURL) {
        podcastSelector.select(rssURL);
    }

    /**
     * @return The selected podcast (the first one of a multiple selection), null if none
     */
    public PodcastReference getSelectedPodcast() {
        Vector<PodcastReference> refs = podcastSelector.getSelectedPodcasts();
        if (refs.size() > 0) {
            return refs.get(0);
        } else {
            return null;
        }
    }

    /**
     * @return True if a podcast is selected and its RSS has been loaded successfully
     */
    public boolean isSelectedPodcastValid() {
        Vector<PodcastReference> refs = podcastSelector.getSelectedPodcasts();
        return refs != null && refs.size() > 0 && refs.get(0).isLoaded() && !refs.get(0).isError();
    }

    /**
     * The selection has changed
     */
    public void selectionChange() {
        if (getOkButton() != null) {
            getOkButton().setEnabled(isSelectedPodcastValid());
        }
    }

}
