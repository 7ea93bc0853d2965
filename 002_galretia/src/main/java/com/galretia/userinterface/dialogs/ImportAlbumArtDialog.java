/*
 * Shows a dialog that finds album art from one of two sources and writes a resized copy to a
 * destination path chosen by the caller. The Amazon group has a link that opens a search page in
 * the system browser and a button that downloads a large image to a temporary file. The local
 * group prompts for an image file on disk. Both import buttons go through importAlbumArt, which
 * resizes the source into destinationPath. On success they set the success flag and close the
 * dialog. The caller sets destinationPath, artist and album before opening the dialog and reads
 * isSuccess afterwards.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AlbumArtAWS;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog Import Album Art
 * 
 */
public final class ImportAlbumArtDialog extends CloseDialog {
	// Constants
	private static final Point DIALOG_SIZE_WIN = new Point(400, 300);
	/**
	 * The Mac size is 50 pixels taller than the Windows one. Only the static block below picks
	 * between them.
	 */
	private static final Point DIALOG_SIZE_MAC = new Point(400, 350);
	private static final int DIALOGMINWIDTH = 400;
	private static final int DIALOGMINHEIGHT = 300;
	/**
	 * These start at the Windows size and are overwritten once, when the class loads, if the
	 * platform is Mac.
	 */
	private static int iDIALOGWIDTH = DIALOG_SIZE_WIN.x;
	private static int iDIALOGHEIGHT = DIALOG_SIZE_WIN.y;
	private static final int VSPACING = 10;
	/**
	 * Passed to resizeAlbumArt as the target size for every imported image, whichever source it
	 * comes from.
	 */
	private static final int ALBUMARTSIZE_2 = 300;

	static {
		if (SystemProperties.isMac()) {
			iDIALOGWIDTH = DIALOG_SIZE_MAC.x;
			iDIALOGHEIGHT = DIALOG_SIZE_MAC.y;
		}

	}
	// Destination of the imported AlbumArt
	private String destinationPath = null;
	// Success
	private boolean success = false;
	// Albums information
	private String artist = "";
	/**
	 * The artist and album values only seed the text fields when the Amazon group is built. Later
	 * typing in those fields never writes back to them.
	 */
	private String album = "";

	/**
	 * These are null until createAmazonSearchGroup runs, which is why the link listener checks
	 * them for null and disposal.
	 */
	private Text artistText = null;
	private Text albumText = null;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public ImportAlbumArtDialog(Shell parent) {
		super(parent, LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArt"), "dialog.importalbumart"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void createDialog(final Composite mainContainer) {
		// The minimum size matches the Windows default, so on Mac the starting height of 350
		// leaves 50 pixels of room to shrink.
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);
		mainContainer.setLayout(new GridLayout(1, false));

		Label labelDesc = new Label(mainContainer, SWT.WRAP);
		Skinner.getInstance().skinThis(".label", labelDesc); //$NON-NLS-1$
		labelDesc.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtDesc")); //$NON-NLS-1$

		// The Amazon group is built first, so it appears above the local group in the
		// single-column layout.
		createAmazonSearchGroup(mainContainer);
		createLocalBrowseGroup(mainContainer);

		setSize(iDIALOGWIDTH, iDIALOGHEIGHT);
		getShell().pack();

	}

	private void createAmazonSearchGroup(Composite parent) {
		GroupDD amazonGroup = new GroupDD(parent, 0, null);
		amazonGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		amazonGroup.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtFromAmazonGroup")); //$NON-NLS-1$
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 8;
		gl.marginWidth = 8;
		gl.verticalSpacing = VSPACING;
		amazonGroup.setLayout(gl);

		Link descLabel = new Link(amazonGroup.getGroup(), SWT.WRAP);
		Skinner.getInstance().skinThis(".label", descLabel); //$NON-NLS-1$
		descLabel
				.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		descLabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtAmazonDesc")); //$NON-NLS-1$
		// The link does not import anything. It only opens a search page built from whatever is
		// currently in the two text fields.
		descLabel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {

				AlbumArtAWS amazonAlbumArt = new AlbumArtAWS();

				String ctArtist = null;
				String ctAlbum = null;
				// TODO: use extra (track name for example ??? )
				String ctTitle = null;
				// If a field is missing or already disposed, its value stays null and is passed on
				// as null.
				if (null != artistText && !artistText.isDisposed()) {
					ctArtist = artistText.getText();
				}
				if (null != albumText && !albumText.isDisposed()) {
					ctAlbum = albumText.getText();
				}
				// The title argument is always null here, so only artist and album shape the
				// search.
				String searchUrl = amazonAlbumArt.getSearchURL(ctArtist,
						ctAlbum, ctTitle);
				// open the url in system web browser
				try {
					UIUtil.openBrowser(searchUrl);
				} catch (ExceptionCantOpenBrowser e) {
					// If the browser cannot be opened, the exception's message info is shown in a
					// MessageInfoDialog, and the dialog stays open.
					MessageInfoDialog mid = new MessageInfoDialog(
							getShell(), e.getMessageInfo());
					mid.showDialog();
				}
			}
		});

		// This inner two-column composite pairs each label with its text field. It sits in the
		// first column of the group's grid, and the button composite sits in the second.
		Composite artistalbum = new Composite(amazonGroup.getGroup(), 0);
		Skinner.getInstance().skinThis(null, artistalbum); //$NON-NLS-1$
		artistalbum.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gl2 = new GridLayout(2, false);
		gl2.marginHeight = 0;
		gl2.marginWidth = 0;
		gl2.horizontalSpacing = 8;
		artistalbum.setLayout(gl2);

		Label alabel = new Label(artistalbum, SWT.NONE);
		Skinner.getInstance().skinThis(null, alabel);
		alabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ArtistHeader")); //$NON-NLS-1$
		artistText = new Text(artistalbum, SWT.BORDER);
		Skinner.getInstance().skinThis(null, artistText);
		artistText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The field is prefilled from the artist value, so setArtist only has an effect if it is
		// called before the dialog is created.
		artistText.setText(artist);

		Label title = new Label(artistalbum, SWT.NONE);
		Skinner.getInstance().skinThis(null, title);
		title.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.AlbumHeader")); //$NON-NLS-1$
		albumText = new Text(artistalbum, SWT.BORDER);
		Skinner.getInstance().skinThis(null, albumText);
		albumText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		albumText.setText(album);

		Composite abuttoncomposite = new Composite(amazonGroup.getGroup(), 0);
		Skinner.getInstance().skinThis(null, abuttoncomposite); //$NON-NLS-1$
		abuttoncomposite.setLayout(new GridLayout(1, false));
		abuttoncomposite.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false,
				false));

		Button amazonImport = new Button(abuttoncomposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, amazonImport);
		amazonImport.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtFromAmazon")); //$NON-NLS-1$

		// The download runs on the UI thread between the wait-cursor calls. Its returned temporary
		// path goes straight to importAlbumArt, which rejects a null path.
		amazonImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// start wait
				CursorStock.startWaitCursor(getShell());
				// download image in temp directory
				String tempalbumArt = AlbumArtManager.getInstance()
						.downloadMusicImageFromAmazon(null, artistText.getText(),
								albumText.getText(), null,
								AlbumArtManager.ALBUMARTSIZE.LARGE, null);
				// stop wait
				CursorStock.stopWaitCursor(getShell());

				// import the art to CovDir
				if (importAlbumArt(tempalbumArt)) {
					// set success
					success = true;
					// close dialog
					close();
				} else {
					// Unlike the local-file path, a failed Amazon import keeps the dialog open and
					// tells the user with a modal error box.
					success = false;
					// alert user for fast response
					MessageBox mb = new MessageBox(getShell(), SWT.APPLICATION_MODAL
							| SWT.ICON_ERROR | SWT.OK);
					mb
							.setText(LocaleMessageManager.getInstance()
									.getMessage("$ui.ImportAlbumArt")); //$NON-NLS-1$
					mb
							.setMessage(LocaleMessageManager.getInstance()
									.getMessage("$err.AmazonImportArtError")); //$NON-NLS-1$
					mb.open();
				}
			}
		});
	}

	/**
	 * Create the Local file browse group
	 * 
	 * @param parent
	 */
	private void createLocalBrowseGroup(Composite parent) {
		// It has the same grid settings as the Amazon group: two columns, 8-pixel margins and
		// VSPACING between rows. The description fills the first column and the browse button
		// trails in the second.
		GroupDD fromlocal = new GroupDD(parent, 0, null);
		fromlocal.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		fromlocal.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtFromLocalGroup")); //$NON-NLS-1$

		GridLayout flayout = new GridLayout(2, false);
		flayout.marginHeight = 8;
		flayout.marginWidth = 8;
		flayout.verticalSpacing = VSPACING;
		fromlocal.setLayout(flayout);

		Label lfilelabel = new Label(fromlocal.getGroup(), SWT.WRAP);
		Skinner.getInstance().skinThis(".label", lfilelabel); //$NON-NLS-1$
		lfilelabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		lfilelabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtFromLocalDesc")); //$NON-NLS-1$

		Button browse = new Button(fromlocal.getGroup(), SWT.PUSH);
		Skinner.getInstance().skinThis(null, browse);
		browse.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false));
		browse.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.ImportAlbumArtFromLocal")); //$NON-NLS-1$

		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Prompt for local file
				String localFile = AlbumArtManager.getInstance()
						.promptImportImageFile(getShell());
				// Import the file
				if (importAlbumArt(localFile)) {
					// set success to true
					success = true;
					// close dialog
					close();
				} else {
					// A failed local import only clears the flag, shows no message and leaves the
					// dialog open for another try.
					success = false;
				}
			}

		});

	}

	/**
	 * These overrides are empty: the dialog needs no extra work after creation or on close.
	 */
	@Override
	protected void dialogCreated() {

	}

	@Override
	protected void specificClose(ShellEvent event) {

	}

	/**
	 * Import an album art image to the Digiver Cover directory
	 * 
	 * @param imported
	 *            source image to be imported
	 * @return success
	 */
	private boolean importAlbumArt(String imported) {

		// Shall import source image to destinationpath
		if (null != imported && null != destinationPath
				&& FileHelper.fileExist(imported)) {
			// The source file is resized to ALBUMARTSIZE_2 and written to destinationPath. A
			// non-null image is taken to mean the write worked.
			Image image = AlbumArtManager.getInstance().resizeAlbumArt(
					getShell().getDisplay(), imported, destinationPath,
					ALBUMARTSIZE_2);
			// The image is disposed right away because only the file on disk is needed, and SWT
			// images hold native resources until disposed.
			if (null != image) {
				// Implicit: image has been successfully written to disk.
				// we dispose the image (it's not cool to keep it open in java)
				image.dispose();
				return true;
			}
		}

		// It returns false when the source is null, when destinationPath was never set, when the
		// source file does not exist, or when the resize returns null.
		return false;
	}

	/**
	 * @return the destinationPath
	 */
	public String getDestinationPath() {
		return destinationPath;
	}

	/**
	 * @param destinationPath
	 *            the destinationPath to set
	 */
	public void setDestinationPath(String destinationPath) {
		// This must be set before either import button is used. Otherwise every import returns
		// false.
		this.destinationPath = destinationPath;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @see album
	 * @return the album
	 */
	public String getAlbum() {
		// This returns the value given to setAlbum, not text the user typed into the album field.
		return album;
	}

	/**
	 * @see album
	 * @param album
	 *            the album to set
	 */
	public void setAlbum(String album) {
		// It only affects the album field if it is called before createDialog builds it.
		this.album = album;
	}

	/**
	 * @see artist
	 * @return the artist
	 */
	public String getArtist() {
		return artist;
	}

	/**
	 * @see artist
	 * @param artist
	 *            the artist to set
	 */
	public void setArtist(String artist) {
		this.artist = artist;
	}

}
