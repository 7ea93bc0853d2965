package com.galretia.userinterface.medialibs.mediainfo;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Side tab item showing the details of the selected medias: title, artist, album,
 * genre, duration, size, date and type of one media, or the count, total duration
 * and total size of several medias.
 */
public final class MediaDetails extends SideTabItem {

	/** Composite holding the detail lines */
	private Composite detailsComp;
	/** Medias shown */
	private Vector<MediaReference> medias = new Vector<MediaReference>();

	/**
	 * @param mainPane the pane owning the side tab
	 * @param sideTab the side tab holding this item
	 */
	public MediaDetails(MainPane mainPane, SideTab sideTab) {
		super(mainPane, sideTab);
	}

	/**
	 * {@inheritDoc}
	 */
	public void createUI() {
		if (!(getControl() instanceof Composite)) {
			return;
		}
		Composite parent = getControl();
		GridLayout parentLayout = new GridLayout(1, false);
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parent.setLayout(parentLayout);

		detailsComp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, detailsComp);
		detailsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 1;
		detailsComp.setLayout(layout);
	}

	/**
	 * Show the details of one media (none if null).
	 * 
	 * @param media the media
	 */
	public void fillDetails(MediaReference media) {
		Vector<MediaReference> selection = new Vector<MediaReference>();
		if (media != null) {
			selection.add(media);
		}
		fillDetails(selection);
	}

	/**
	 * Show the details of the selected medias.
	 * 
	 * @param selection the selected medias
	 */
	public void fillDetails(Vector<MediaReference> selection) {
		medias = new Vector<MediaReference>();
		if (selection != null) {
			medias.addAll(selection);
		}
		showDetails();
	}

	/**
	 * Rebuild the detail lines from the medias shown.
	 */
	private void showDetails() {
		if (detailsComp == null || detailsComp.isDisposed()) {
			return;
		}
		Control[] children = detailsComp.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}

		LocaleMessageManager messages = LocaleMessageManager.getInstance();
		if (medias.size() == 1) {
			MediaReference media = medias.get(0);
			String title = media.getTitle();
			if (title == null || title.length() == 0) {
				title = FileHelper.getFileNameFromPath(media.getPath());
			}
			addLine("$ui.NameHeader", title); //$NON-NLS-1$
			if (media.getType() == 1) {
				addLine("$ui.ArtistHeader", media.getArtist()); //$NON-NLS-1$
				addLine("$ui.AlbumHeader", media.getAlbum()); //$NON-NLS-1$
				addLine("$ui.GenreHeader", media.getGenre()); //$NON-NLS-1$
			}
			if (media.getDuration() > 0) {
				addLine("$ui.Duration", formatDuration(media.getDuration())); //$NON-NLS-1$
			}
			addLine("$ui.SizeHeader", messages.getShortSize(media.getFileSize())); //$NON-NLS-1$
			addLine("$ui.DateHeader", messages.getUserDateTimeString(new Date(media.getFileDate()))); //$NON-NLS-1$
			addLine("$ui.TypeHeader", media.getFileExt().toUpperCase()); //$NON-NLS-1$
		}
		else if (medias.size() > 1) {
			long size = 0;
			int duration = 0;
			for (MediaReference media : medias) {
				size += media.getFileSize();
				duration += media.getDuration();
			}
			addLine("$ui.MediaFiles", String.valueOf(medias.size())); //$NON-NLS-1$
			if (duration > 0) {
				addLine("$ui.Duration", formatDuration(duration)); //$NON-NLS-1$
			}
			addLine("$ui.SizeHeader", messages.getShortSize(size)); //$NON-NLS-1$
		}
		detailsComp.layout(true, true);
	}

	/**
	 * Add a line "name: value" (nothing if the value is empty).
	 * 
	 * @param nameKey message key of the name
	 * @param value the value
	 */
	private void addLine(String nameKey, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		Label name = new Label(detailsComp, SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", name); //$NON-NLS-1$
		name.setText(LocaleMessageManager.getInstance().getMessage(nameKey));
		name.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		Label text = new Label(detailsComp, SWT.NONE);
		Skinner.getInstance().skinThis(".label", text); //$NON-NLS-1$
		text.setText(value.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
		text.setToolTipText(value);
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * @param seconds a duration in seconds
	 * @return the duration as h:mm:ss or m:ss
	 */
	private String formatDuration(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		String result = ((secs < 10) ? ":0" : ":") + secs; //$NON-NLS-1$ //$NON-NLS-2$
		if (hours > 0) {
			return hours + ((minutes < 10) ? ":0" : ":") + minutes + result; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return minutes + result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle() {
		return LocaleMessageManager.getInstance().getMessage("$ui.Details"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public void changeLanguage() {
		showDetails();
	}

	/**
	 * {@inheritDoc}
	 */
	public void update() {
		showDetails();
	}

	/**
	 * Details never have the focus.
	 */
	public boolean hasFocus() {
		return false;
	}

	/**
	 * No drop on the details.
	 */
	public DropTarget getDropTarget() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled() {
		return true;
	}
}
