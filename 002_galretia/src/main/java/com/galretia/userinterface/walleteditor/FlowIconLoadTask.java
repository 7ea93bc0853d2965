package com.galretia.userinterface.walleteditor;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.CacheManager;
import com.galretia.utils.CacheResource;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.MessageStack;

import java.util.Date;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;

/**
 * Helper class to load asynchronously an icon for a flow on a wallet.
 */
public class FlowIconLoadTask extends AbstractProgressTask {

    // Default is one hour
    private static final long ICONVALIDITYDELAY = 1000 * 60 * 60;

    /**
     * Either a URL to fetch or, when it is not a valid URL, a local file path used as-is.
     */
    private String iconURL;

    private String localImageFile;

    private String defaultImageFile;

    private Widget widget;

    private Image newImage;

    public FlowIconLoadTask(final Widget widgetToSet, final String iconURLp,
	    final String localImageFilep, String defaultImageFilep) {
	widget = widgetToSet;
	iconURL = iconURLp;
	localImageFile = localImageFilep;
	defaultImageFile = defaultImageFilep;
    }

    /**
     * The third argument to progress differs between a successful and a failed load.
     */
    @Override
    protected void execute() {
	final boolean loadSuccess = loadIcon();

	if (loadSuccess) {
	    progress(getCurrentPhase(), 100, 4);
	} else {
	    progress(getCurrentPhase(), 100, 12);
	}

    }

    public final Image getNewImage() {
	return newImage;
    }

    /**
     * Returns false only when the download or the creation of an image failed. With a null or
     * disposed widget no image is built, so newImage stays null.
     */
    private boolean loadIcon() {
	boolean failed = false;
	if ((localImageFile == null) || (!FileHelper.fileExist(localImageFile))) {
	    if (HTTPUtils.isValidURL(iconURL)) {
		try {
		    downloadIcon();
		} catch (final GalreTiaException e1) {
		    // Default icon
		    MessageStack.getInstance().addText(
			    "IconLoadTask icon not found at " + iconURL
				    + " (defaulting) to " + defaultImageFile);
		    // Clearing the local name skips the first image attempt, so only the default file is
		    // tried.
		    localImageFile = null;
		    failed = true;
		}
	    } else {
		// An icon reference that is not a valid URL is treated as a local file path.
		localImageFile = iconURL;
	    }
	}

	if ((widget != null) && !(widget.isDisposed())) {
	    if ((localImageFile != null) && (FileHelper.fileExist(localImageFile))) {
		try {
		    newImage = new Image(widget.getDisplay(), localImageFile);
		} catch (final SWTException e) {
		    failed = true;
		    newImage = null;
		    MessageStack.getInstance().addText(
			    "Impossible to load flow icon : " + localImageFile
				    + "\n(" + e.getMessage() + ")");
		}
	    }

	    // The default file is used only when the first attempt left no image.
	    if ((newImage == null) && (defaultImageFile != null)
		    && (FileHelper.fileExist(defaultImageFile))) {
		try {
		    newImage = new Image(widget.getDisplay(), defaultImageFile);
		} catch (final SWTException e) {
		    failed = true;
		    newImage = null;
		    MessageStack.getInstance().addText(
			    "Impossible to load flow icon : "
				    + defaultImageFile + "\n(" + e.getMessage() + ")");
		}
	    }
	}
	return !failed;
    }

    /**
     * Use the CacheManager to get a cached local copy of the data provided by
     * the IconURL and affect the variable localImageFile with the local file
     * name.
     * Note: This method uses the ICONVALIDITYDELAY constants to establish
     *       if an icon that is already present has passed it's validity or not.
     * 
     * @see com.galretia.utils.CacheManager
     * @throws ExceptionCantDownloadFile
     *             something went wrong while downloading the file
     * @throws ExceptionInterrupt
     *             this method was interrupted by the main application or the
     *             invoker
     */
    private synchronized void downloadIcon()
	    throws ExceptionCantDownloadFile, ExceptionInterrupt {

	// Try to use our existing cache resource
	final CacheResource cacheResource =
		CacheManager.getInstance().getCacheResource(iconURL);

	// A cached copy is reused when it was accessed within the last hour. For example, an access 30
	// minutes ago is reused, while one 90 minutes ago is downloaded again.
	if (cacheResource != null) {
	    final long dateNow = new Date().getTime();

	    if ((cacheResource.getLastAccessDate()) >= dateNow
		    - ICONVALIDITYDELAY) {
		// We use the cache resource
		localImageFile = cacheResource.getLocalFileName();
		return;
	    }
	}

	// Without a local name the cache manager chooses the file name; otherwise the download goes
	// into the given file.
	if (localImageFile == null) {
	    localImageFile =
		    CacheManager.getInstance().download(iconURL, this, false);

	} else {
	    CacheManager.getInstance().download(iconURL, localImageFile, this,
		    false);

	}
    }

    /**
     * Property getter
     */
    public final Widget getWidget() {
	return widget;
    }

}
