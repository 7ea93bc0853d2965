package com.galretia.userinterface.rssselector;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.MessageStack;

import org.eclipse.swt.widgets.Display;

/**
 * RSS loading reports the current RSS progress.
 *
 */
final class RSSLoadTask extends AbstractProgressTask {

    /** The RSS reference */
    private RSSReference rssReference;

    /** True to download the icon */
    private boolean downloadIcon = false;

    /** Name of the downloaded icon */
    private String iconName;

    /** The display to download the icon */
    private Display display;

    /**
     * Build the RSS.
     * @param display The display
     * @param rssReference The RSS to load
     * @param downloadIcon True to download the icon as well, false otherwise
     */
    RSSLoadTask(Display display, RSSReference rssReference, boolean downloadIcon) {
        this.rssReference = rssReference;
        this.downloadIcon = downloadIcon;
        this.display = display;
    }

    /**
     * Load the RSS and, if requested, its icon.
     */
    @Override
    public void execute() {
        // With a null reference the task does nothing and reports no progress.
        if (rssReference != null) {
            try {
                // Passing this lets loadRSS report its progress through this task.
                rssReference.loadRSS(this);
            } catch (ExceptionCantLoadFlowHistory ec) {
                MessageStack.getInstance().addException(ec);
                addException(ec);
                // On failure, progress is reported for the current phase and the task returns, so
                // the icon is never fetched.
                progress(getCurrentPhase(), 100L, 12);
                return;
            }

            // The icon is skipped when the task was interrupted or the icon was not requested.
            // iconName then stays null.
            if (!isInterrupted() && downloadIcon) {
                iconName = rssReference.getIconName(display);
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
     * @return Returns the rssReference.
     */
    public RSSReference getRssReference() {
        return rssReference;
    }

}
