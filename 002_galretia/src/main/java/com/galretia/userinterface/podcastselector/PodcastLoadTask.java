package com.galretia.userinterface.podcastselector;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.MessageStack;

import org.eclipse.swt.widgets.Display;

/**
 * Podcast loading: reads the RSS of a podcast (and its icon) in the background and reports the progress.
 *
 */
final class PodcastLoadTask extends AbstractProgressTask {

    /** The podcast reference */
    private PodcastReference podcastReference;

    /** True to download the icon */
    private boolean downloadIcon = false;

    /** Name of the downloaded icon */
    private String iconName;

    /** The display to download the icon */
    private Display display;

    /**
     * Build the task.
     * @param display The display
     * @param podcastReference The podcast to load
     * @param downloadIcon True to download the icon as well, false otherwise
     */
    PodcastLoadTask(Display display, PodcastReference podcastReference, boolean downloadIcon) {
        this.podcastReference = podcastReference;
        this.downloadIcon = downloadIcon;
        this.display = display;
    }

    /**
     * Load the RSS of the podcast and, if requested, its icon.
     */
    @Override
    public void execute() {
        if (podcastReference != null) {
            try {
                podcastReference.loadRSS(this);
            } catch (ExceptionCantLoadFlowHistory ec) {
                MessageStack.getInstance().addException(ec);
                addException(ec);
                progress(getCurrentPhase(), 100L, 12);
                return;
            }

            if (!isInterrupted() && downloadIcon) {
                iconName = podcastReference.getIconName(display);
            }
            progress(16, 100L, 4);
        }
    }

    /**
     * @return Returns the iconName.
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * @return Returns the podcastReference.
     */
    public PodcastReference getPodcastReference() {
        return podcastReference;
    }

}
