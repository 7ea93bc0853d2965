package com.galretia.userinterface.dialogs;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.persistentmodel.medias.ASFMediaReference;
import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.thumbnail.ThumbnailsCache;
import com.galretia.userinterface.util.AlbumArtLoadTask;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AlbumArtAWS;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Boite de dialogue de l'édition des tags ID3
 */
public final class MediaTagsDialog extends OKCancelDialog
{
	/**
	 * This size is passed to GCUtils.styleThumbnail for the album-art preview.
	 */
	private static final int THUMBALBUMARTSIZE = 96;
	/**
	 * This is null until setMedias is called. In that case the dialog shows no tag tab.
	 */
	private Vector<MediaReference> medias = null;

	// objet sur la page d'onglet 'MediaTagsEditoe'
	private Text titleText, artistText, albumText, tracknumText, genreText;
	private Button titleCheck, artistCheck, albumCheck, tracknumCheck, genreCheck;
	private Combo artistCombo, albumCombo, genreCombo;
	private Spinner tracknumSpinner;
	private Label albumArtLabel;
	private Button albumArtCheck;
	private Link amazonLink;
	/**
	 * This is the image written on OK. It is null when there is none.
	 */
	private String imagePath = null;

	private static final int DIALOGMINWIDTH = 400;
	private static final int DIALOGHEIGHT = 275;

	// objet sur la page d'onglet 'DRM Properties'
	private Text playText, collaPlayText, copyText, burnText, saveText;

	/**
	 * This is started only for a single protected ASF media. OK and Cancel interrupt it.
	 */
	private AbstractProgressTask drmTask;
	/**
	 * This is the current background album-art loader. At most one runs at a time.
	 */
	private AlbumArtLoadTask albumArtTask;

	/**
	 * L'unique constructeur
	 * @param parent la shell parent
	 */
	public MediaTagsDialog(Shell parent)
	{
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.MediaTagEditorTitle"),  "dialog.mediatagseditor"); //$NON-NLS-1$
	}

	@Override
	protected void createDialog(final Composite dialogcontent)
	{		
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGHEIGHT);
		dialogcontent.setLayout(new FillLayout());

		final TabFolder tabFolder = new TabFolder(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, tabFolder);

		// media ajoutée?
		if (medias != null)
		{
			TabItem tabMedia = new TabItem(tabFolder, SWT.NONE);
			tabMedia.setText(LocaleMessageManager.getInstance().getMessage("$ui.MediaTagEditorTitle")); //$NON-NLS-1$
			final Composite composite = new Composite(tabFolder, SWT.NONE);
			Skinner.getInstance().skinThis(null, composite);
			composite.setLayout(new GridLayout(2, false));
			tabMedia.setControl(composite);

			if (medias.size() == 1)
			{
				// création du tagseditor sur un seul média
				createSingleMedia(composite);

				// en plus, s'il est protégeable, on affiche la page DRM
				MediaReference oMediaRef = medias.get(0);
				// The DRM tab is shown only for a single protected ASF media, and only when the
				// native MTP library is loaded.
				if (oMediaRef instanceof ASFMediaReference && oMediaRef.hasProtection() && MTPLib.isLoaded())
				{
					TabItem tabDRM = new TabItem(tabFolder, SWT.NONE);
					tabDRM.setText(LocaleMessageManager.getInstance().getMessage("$ui.DRMContentRights")); //$NON-NLS-1$
					final Composite compDRM = new Composite(tabFolder, SWT.NONE);
					Skinner.getInstance().skinThis(null, compDRM);
					tabDRM.setControl(compDRM);

					// The DRM tab is filled lazily the first time it is selected. The listener
					// then removes itself, so the native DRM queries run at most once per dialog.
					tabFolder.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent e)
						{
							TabItem[] selection = tabFolder.getSelection();
							if (selection != null && selection.length == 1)
							{
								// The DRM tab is always the second tab, because it is only added
								// after the tag tab.
								if (tabFolder.indexOf(selection[0]) == 1)
								{
									createDRMProperties(compDRM);
									tabFolder.removeSelectionListener(this);
								}
							}
						}
					});
				}

				// en appuyant sur OK, on ecrit les tags dans la media
				getOkButton().addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						boolean bClose = true;
						// Only MP3 media are written. Other single media close without writing,
						// because their fields are read-only.
						if (medias.get(0) instanceof MP3MediaReference)
							bClose = applyToSingleMedia();
						
						if (bClose) 
						{
							setAction(SWT.OK);
							close();
						}
					}
				});
			}
			else
			{
				// création du tagseditor sur plusieurs média
				createMultipleMedia(composite);

				// en appuyant sur OK, on ecrit les tags dans la media
				getOkButton().addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						if(drmTask != null)
							drmTask.interrupt();

						if(applyToMultipleMedia())
						{
							setAction(SWT.OK);
							close();
						}
					}
				});
			}

			getCancelButton().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if(drmTask != null)
						drmTask.interrupt();
				}
			});

			// This stops the DRM query on OK in both modes. The single-media OK handler above does
			// not interrupt it itself.
			getOkButton().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if(drmTask != null)
						drmTask.interrupt();
				}
			});
		}
		
		// The content is laid out again on every resize so the tabs follow the dialog size.
		dialogcontent.addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				dialogcontent.layout();
			}
		});
		
	}

	/**
	 * Écriture des tags d'information dans la media
	 * @param oMediaRef la media, sur laquelle sera écrit les tages
	 * @param sTitle le titre
	 * @param sArtist l'artiste
	 * @param sAlbum l'album
	 * @param sGenre le genre
	 * @param nTrackNum le numéro de track
	 * @param sImage l'image de l'album
	 * @throws ExceptionCantWriteMediaFile
	 */
	private void writeMediaTags(MediaReference oMediaRef, String sTitle, String sArtist, String sAlbum, String sGenre, int nTrackNum, String sImage)
    throws ExceptionCantWriteMediaFile
	{
		// A null string or a negative track number means "leave this tag as it is". The apply
		// methods use that for unchecked fields and for fields missing in multi-media mode.
		boolean bModified = false;

		if (sTitle != null)
		{
			if (!sTitle.equals(oMediaRef.getTitle()))
			{
				oMediaRef.setTitle(sTitle);
				bModified = true;
			}
		}

		if (sArtist != null)
		{
			if (!sArtist.equals(oMediaRef.getArtist()))
			{
				oMediaRef.setArtist( sArtist);
				bModified = true;
			}
		}

		if (sAlbum != null)
		{
			if (!sAlbum.equals(oMediaRef.getAlbum()))
			{
				oMediaRef.setAlbum( sAlbum);
				bModified = true;
			}
		}

		if (sGenre != null)
		{
			if (!sGenre.equals(oMediaRef.getGenre()))
			{
				oMediaRef.setGenre(sGenre);
				bModified = true;
			}
		}

		if (nTrackNum >= 0)
		{
			if (nTrackNum != oMediaRef.getTrackNum())
			{
				oMediaRef.setTrackNum(nTrackNum);
				bModified = true;
			}
		}

		if (sImage != null )
		{
			if (!sImage.equals(oMediaRef.getImage()))
			{
				if (oMediaRef.getType() != 3) // pour le type 3, l'ancienne image de l'album est gardée
				{
					// The old album-art file is deleted only when its path differs from the new
					// image. When an import wrote to that same path, the fresh file is kept.
					String sImagePath = AlbumArtManager.getInstance().getAlbumArtPath(oMediaRef, false);
					if (sImagePath != null && sImagePath.compareTo(sImage) != 0) // faut effacer la suite la vielle image
						if (FileHelper.fileExist(sImagePath) == true)
							FileHelper.fileDelete(sImagePath);
				}

				// The cached thumbnail is deleted so that the next request builds it again from
				// the new image.
				String sThumbPath = ThumbnailsCache.getInstance().getThumbnailPath(oMediaRef, false);
				if (sThumbPath != null && FileHelper.fileExist(sThumbPath) == true)
					FileHelper.fileDelete(sThumbPath);

				oMediaRef.setImage(sImage);
				bModified = true;
			}
		}

		// Tags are saved only when at least one value really changed, so an untouched file is not
		// rewritten.
		if (bModified)
			oMediaRef.saveTags();
	}

	/**
	 * Création de la boite de dialogue de l'édition des tags d'une seule média
	 * @param composite la composite, qui contiendra la boite de dialogue
	 */
	private void createSingleMedia(final Composite composite)
	{
		int nColCount = 2;
		MediaReference oMediaRef = medias.get(0);

		// Tags are editable only for a writable MP3 file. Anything else is shown read-only,
		// without check boxes.
		boolean bWriteTags = (new File(oMediaRef.getPath())).canWrite() && (oMediaRef instanceof MP3MediaReference);
		int nTxtStyle = SWT.BORDER;
		if (bWriteTags == true)
		{
			// The third column holds the per-field "write this tag" check boxes.
			nColCount = 3;
			Label lblDesc = new Label(composite, SWT.WRAP);
			Skinner.getInstance().skinThis(null, lblDesc);
			lblDesc.setText(LocaleMessageManager.getInstance().getMessage("$ui.MediaTagEditorDesc")); //$NON-NLS-1$
			lblDesc.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, nColCount, 1));
		}

		createThumbnailArt(composite, bWriteTags);

		Composite compZone = new Composite(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, compZone);
		compZone.setLayout(new GridLayout(nColCount, false));
		compZone.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		if (!bWriteTags)
			nTxtStyle |= SWT.READ_ONLY;

		Label lblTitle = new Label(compZone, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblTitle);
		lblTitle.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader")); //$NON-NLS-1$
		titleText = new Text(compZone, nTxtStyle);
		Skinner.getInstance().skinThis(null, titleText);

		titleText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		if (oMediaRef.getTitle() != null)
			titleText.setText(oMediaRef.getTitle());

		if (bWriteTags)
		{
			titleCheck = new Button(compZone, SWT.CHECK);
			titleCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$

			// Editing a field ticks its check box. The listener is added after the initial
			// setText, so filling the field does not tick it.
			titleText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					titleCheck.setSelection(true);
				}
			});
		}

		Label lblArtist = new Label(compZone, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblArtist);
		lblArtist.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader")); //$NON-NLS-1$
		artistText = new Text(compZone, nTxtStyle);
		Skinner.getInstance().skinThis(null, artistText);
		artistText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		if (oMediaRef.getArtist() != null)
			artistText.setText(oMediaRef.getArtist());

		if (bWriteTags)
		{
			artistCheck = new Button(compZone, SWT.CHECK);
			artistCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$

			artistText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					artistCheck.setSelection(true);
				}
			});
		}

		Label lblAlbum = new Label(compZone, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblAlbum);
		lblAlbum.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader")); //$NON-NLS-1$
		albumText = new Text(compZone, nTxtStyle);
		Skinner.getInstance().skinThis(null, albumText);
		albumText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		if (oMediaRef.getAlbum() != null)
			albumText.setText(oMediaRef.getAlbum());

		if (bWriteTags)
		{
			albumCheck = new Button(compZone, SWT.CHECK);
			albumCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$
			albumText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					albumCheck.setSelection(true);
				}
			});
		}

		// Les tags ID3 et ..., écrivable et non écrivable sont différents
		if (bWriteTags)
		{
			// les tags d'un fichier ID3
			createGenreCombo(compZone, bWriteTags);
			genreCheck = new Button(compZone, SWT.CHECK);
			genreCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$
			genreCombo.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					genreCheck.setSelection(true);
				}
			});
		}
		else
		{
			// les tags d'un fichier qui ce ne peut pas être écrit
			Label lblGenre = new Label(compZone, SWT.NONE);
			Skinner.getInstance().skinThis(null, lblGenre);
			lblGenre.setText(LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader")); //$NON-NLS-1$
			genreText = new Text(compZone, nTxtStyle);
			Skinner.getInstance().skinThis(null, genreText);

			genreText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			if (oMediaRef.getGenre() != null)
				genreText.setText(oMediaRef.getGenre());
		}

		// avec ou sans un spinner, le numéro de track est toujours dans la même position
		if (bWriteTags)
		{
			Label lblTrackNumNum = new Label(compZone, SWT.NONE);
			Skinner.getInstance().skinThis(null, lblTrackNumNum);
			lblTrackNumNum.setText(LocaleMessageManager.getInstance().getMessage("$ui.TrackNumHeader")); //$NON-NLS-1$

			tracknumSpinner = new Spinner(compZone, nTxtStyle);
			Skinner.getInstance().skinThis(null, tracknumSpinner);

			// The initial value is set before the modify listener is added, so loading it does not
			// tick the check box. The spinner keeps SWT's default range of 0 to 100.
			tracknumSpinner.setSelection(oMediaRef.getTrackNum());
			tracknumSpinner.setMinimum(0);

			tracknumCheck = new Button(compZone, SWT.CHECK);
			tracknumCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$

			tracknumSpinner.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					tracknumCheck.setSelection(true);
				}
			});
		}
		else
		{
			Label lblTrackNumNum = new Label(compZone, SWT.NONE);
			Skinner.getInstance().skinThis(null, lblTrackNumNum);
			lblTrackNumNum.setText(LocaleMessageManager.getInstance().getMessage("$ui.TrackNumHeader")); //$NON-NLS-1$

			tracknumText = new Text(compZone, nTxtStyle);
			Skinner.getInstance().skinThis(null, tracknumText);
			tracknumText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			tracknumText.setText(String.valueOf(oMediaRef.getTrackNum()));
		}
	}

	/**
	 * Création de la boite de dialogue montrant l'information de DRM certain média supporté
	 * @param composite la composite, qui contiendra la boite de dialogue
	 */
	private void createDRMProperties(final Composite composite)
	{
		int nColCount = 2;
		// bWriteTags is always false here, so every DRM field is read-only.
		boolean bWriteTags = false;
		int nTxtStyle = SWT.BORDER;

		if (!bWriteTags)
			nTxtStyle |= SWT.READ_ONLY;

		composite.setLayout(new GridLayout(nColCount, false));

		// le playback etc
		Label lblPlayCount = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblPlayCount);
		lblPlayCount.setText(LocaleMessageManager.getInstance().getMessage("$ui.Playback")); //$NON-NLS-1$
		playText= new Text(composite, nTxtStyle | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, playText);
		playText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label lblCollaPlayMode = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblCollaPlayMode);
		lblCollaPlayMode.setText(LocaleMessageManager.getInstance().getMessage("$ui.DRMCollaborativePlay")); //$NON-NLS-1$
		collaPlayText= new Text(composite, nTxtStyle | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, collaPlayText);
		collaPlayText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label lblSyncMode = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblSyncMode);
		lblSyncMode.setText(LocaleMessageManager.getInstance().getMessage("$ui.Synchronization")); //$NON-NLS-1$
		copyText= new Text(composite, nTxtStyle | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, copyText);
		copyText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label lblBurn = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblBurn);
		lblBurn.setText(LocaleMessageManager.getInstance().getMessage("$ui.DRMBurn")); //$NON-NLS-1$
		burnText= new Text(composite, nTxtStyle | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, burnText);
		burnText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label lblSaveAble = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, lblSaveAble);
		lblSaveAble.setText(LocaleMessageManager.getInstance().getMessage("$ui.DRMBackup")); //$NON-NLS-1$
		saveText= new Text(composite, nTxtStyle | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, saveText);
		saveText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// The fields are created and laid out before the query starts, so the asynchronous updates
		// always find them.
		composite.layout();

		// Les parties ci-dessus, avant, juste la structure
		// les parties ci-dessous, après, ce sont les données s'y affichent

		startCheckDRM(composite);
	}

	/**
	 * Création de la partie de l'affichage de la vignette. En plus, il donne la posibilité au changement de la vignette
	 * @param composite la composite parent, sur lequel, vont s'afficher l'affichage
	 * @param bWriteTags vrai si le média peut changer l'information des tags ID3
	 */
	private void createThumbnailArt(Composite composite, boolean bWriteTags)
	{
		int nColCount = 1;
		if (bWriteTags == true)
			nColCount = 2;

		Composite compThumbnail = new Composite(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, compThumbnail);
		compThumbnail.setLayout(new GridLayout(nColCount, false));
		compThumbnail.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

		// entourer par un label
		albumArtLabel = new Label(compThumbnail, SWT.NONE);
		Skinner.getInstance().skinThis(null, albumArtLabel);
		albumArtLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		// The label owns its image and disposes it together with itself.
		albumArtLabel.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				if (albumArtLabel.getImage() != null)
					albumArtLabel.getImage().dispose();
			}
		});

		if (bWriteTags == true)
		{
			// l'import du image ...
			albumArtCheck = new Button(compThumbnail, SWT.CHECK);
			GridData oGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			albumArtCheck.setLayoutData(oGridData);
			albumArtLabel.setCursor(CursorStock.getCursor(albumArtCheck.getDisplay(), SWT.CURSOR_HAND));

			albumArtLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtTooltip")); //$NON-NLS-1$
			albumArtLabel.addMouseListener(new MouseAdapter()
			{
				public void mouseDown(MouseEvent e)
				{
					ImportAlbumArtDialog oDlg = new ImportAlbumArtDialog(getShell());

					// The target path is computed from the current, unsaved field values before
					// the import dialog opens.
					String sPathToSave = getAlbumArtFilePath();
					oDlg.setDestinationPath(sPathToSave);
					oDlg.setAlbum(getCurrentAlbumFromUI());
					oDlg.setArtist(getCurrentArtistFromUI());
					oDlg.open();
					// The check box is ticked only if the imported file actually exists.
					if (oDlg.isSuccess() == true)
						if (importAlbumArt(sPathToSave))
							albumArtCheck.setSelection(true);
				}
			});
		}

		// Un autre méthode d'importer le thumbnail
		amazonLink = new Link(compThumbnail, SWT.NONE | SWT.WRAP);
		Skinner.getInstance().skinThis(null, amazonLink);
		amazonLink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, nColCount, 1));
		amazonLink.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtAmazonLink")); //$NON-NLS-1$
		// The small font is created here, and the link disposes it when the link itself is
		// disposed.
		FontData[] fontData = amazonLink.getDisplay().getSystemFont().getFontData();
		fontData[0].setHeight(UIConstant.SMALLFONTHEIGHT);
		Font font = new Font(amazonLink.getDisplay(), fontData);
		amazonLink.setFont(font);
		amazonLink.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				amazonLink.getFont().dispose();
			}
		});
		
		amazonLink.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				AlbumArtAWS aws = new AlbumArtAWS();
				String sArtist = null;
				String sAlbum = null;
				String sTitle = null;
				
				// Each combo is read after its text field, so the combo value wins if both exist.
				// The title is only available in single mode.
				if (artistText != null && !artistText.isDisposed())
					sArtist = artistText.getText(); 
				if (artistCombo != null && !artistCombo.isDisposed())
					sArtist = artistCombo.getText();
				if (albumText != null && !albumText.isDisposed())
					 sAlbum = albumText.getText();
				if (albumCombo != null && !albumCombo.isDisposed())
					sAlbum = albumCombo.getText();
				if (titleText != null && !titleText.isDisposed())
					sTitle = titleText.getText();
				
				String sURL = aws.getSearchURL(sArtist, sAlbum, sTitle);
				
				try 
				{					
					UIUtil.openBrowser(sURL);
				}
				catch (ExceptionCantOpenBrowser e1)
				{
					new MessageInfoDialog(getShell(), e1.getMessageInfo()).showDialog();
				}
			}
		});
		
		// demander d'importer le image du fichier media par le GalreTia
		updateAlbumArt();
	}

	/**
	 * Retourne la artist à partir de la boite de dialogue
	 * @return la artist
	 */
	private String getCurrentArtistFromUI()
	{
		// Single mode fills the Text fields and multi mode fills the combos. The other kind is
		// null.
		if (medias.size() == 1)
			return artistText.getText();
		return artistCombo.getText();
	}

	/**
	 * Retourne l'album à partir de la boite de dialogue
	 * @return l'album
	 */
	private String getCurrentAlbumFromUI()
	{
		if (medias.size() == 1)
			return albumText.getText();
		return albumCombo.getText();
	}

	/**
	 * Retourne le chemin du image du couverture à partir de chemin du media et aussi les informations de la boite de dialogue (car maybe n'a pas encore sauvegardé)
	 * @return le chemin du image du couverture
	 */
	private String getAlbumArtFilePath()
	{
		String sTitle = null;
		String sArtist = null;
		String sAlbum = null;

		// Only a single media contributes its title to the file name. In multi mode it stays null.
		if (medias.size() == 1)
			sTitle = titleText.getText();

		sAlbum = getCurrentAlbumFromUI();
		sArtist = getCurrentArtistFromUI();
		// The first media's folder is used for every media.
		String sMediaDirectory = FileHelper.getParentFolderName(medias.get(0).getPath());

		String sFileName = AlbumArtManager.getInstance().getAlbumArtFileName(sMediaDirectory, sTitle, sArtist, sAlbum);

		// The file name is resolved inside the thumbnail cache directory.
		return ThumbnailsCache.getInstance().getCachePath() + sFileName;
	}

	/**
	 * Effectue l'import du image dans boite de dialogue à partir de chemin du couverture
	 * @param sAlbumArtFilePath le chemin du image du couvertur à importer
	 * @return vrai si il y a une image à partir du chemin donné
	 */
	private boolean importAlbumArt(String sAlbumArtFilePath)
	{
		if (sAlbumArtFilePath != null)
		{
			if (FileHelper.fileExist(sAlbumArtFilePath))
			{
				// imagePath changes only when the file exists. This path is what OK writes as the
				// new image.
				imagePath = sAlbumArtFilePath;
				setImage(new Image(albumArtLabel.getDisplay(), imagePath));
				return true;
			}
		}
		return false;
	}

	/**
	 * Lance un thread qui vérifie les informations du DRM (le License state)
	 * Lorsqu'il y a des update, ça va envoyer les messages à la fenêtre, pour faire l'update, avec la méthode updateText
	 * @param composite la composite, en utilisant, ça tombe dans SWT thread, et alors le createDRMProperties a été fini
	 */
	private void startCheckDRM(final Composite composite)
	{
		// Only the first media is queried, because the DRM tab exists only when a single media is
		// edited.
		final MediaReference mediaRef = medias.get(0);
		drmTask =  new AbstractProgressTask()
		{
			protected void execute()
			{
				try
				{
					// A value of -1 is shown as unlimited. Any other value is shown as a count.
					// The sync and burn queries below use the same rule.
					int nLicenseState = MTPLib.getLicenseStatePlayback(mediaRef.getPath());

					// Interruption is checked after each native call, so a closed dialog gets no
					// further updates. Each query has its own try block: a failure shows the error
					// text only in its own field, and the others still run.
					if (isInterrupted())
						return;

					if (nLicenseState == -1)
						updateText(composite, playText, LocaleMessageManager.getInstance().getMessage("$ui.Unlimited")); //$NON-NLS-1$
					else
						updateText(composite, playText, String.valueOf(nLicenseState));
				}
				catch (ExceptionJNI e)
				{
					String sErrorMsg = LocaleMessageManager.getInstance().getMessage("$ui.Error"); //$NON-NLS-1$
					updateText(composite, playText, sErrorMsg);
				}

				try
				{
					boolean bCollaborative = MTPLib.isCollaborativePlayAllowed(mediaRef.getPath());

					if (isInterrupted())
						return;

					if (bCollaborative)
						updateText(composite, collaPlayText, LocaleMessageManager.getInstance().getMessage("$ui.Allowed")); //$NON-NLS-1$
					else
						updateText(composite, collaPlayText, LocaleMessageManager.getInstance().getMessage("$ui.Forbidden")); //$NON-NLS-1$;
				}
				catch (ExceptionJNI e)
				{
					String sErrorMsg = LocaleMessageManager.getInstance().getMessage("$ui.Error"); //$NON-NLS-1$
					updateText(composite, collaPlayText, sErrorMsg);
				}

				try
				{
					int nCoptyCounts = MTPLib.getLicenseStateSync(mediaRef.getPath());

					if (isInterrupted())
						return;

					if (nCoptyCounts == -1)
						updateText(composite, copyText, LocaleMessageManager.getInstance().getMessage("$ui.Unlimited")); //$NON-NLS-1$
					else
						updateText(composite, copyText, String.valueOf(nCoptyCounts));
				}
				catch (ExceptionJNI e)
				{
					String sErrorMsg = LocaleMessageManager.getInstance().getMessage("$ui.Error"); //$NON-NLS-1$
					updateText(composite, copyText, sErrorMsg);
				}

				try
				{
					int nBurnCounts = MTPLib.getLicenseStateBurn(mediaRef.getPath());

					if (isInterrupted())
						return;

					if (nBurnCounts == -1)
						updateText(composite, burnText, LocaleMessageManager.getInstance().getMessage("$ui.Unlimited")); //$NON-NLS-1$
					else
						updateText(composite, burnText, String.valueOf(nBurnCounts));
				}
				catch (ExceptionJNI e)
				{
					String sErrorMsg = LocaleMessageManager.getInstance().getMessage("$ui.Error"); //$NON-NLS-1$
					updateText(composite, burnText, sErrorMsg);
				}

				try
				{
					boolean bSaveAble = MTPLib.isLicenseBackupAllowed(mediaRef.getPath());

					if (isInterrupted())
						return;

					if (bSaveAble)
						updateText(composite, saveText, LocaleMessageManager.getInstance().getMessage("$ui.Allowed")); //$NON-NLS-1$
					else
						updateText(composite, saveText, LocaleMessageManager.getInstance().getMessage("$ui.Forbidden")); //$NON-NLS-1$
				}
				catch (ExceptionJNI e)
				{
					String sErrorMsg = LocaleMessageManager.getInstance().getMessage("$ui.Error"); //$NON-NLS-1$
					updateText(composite, saveText, sErrorMsg);
				}
			}
		};

		drmTask.start();
	}

	/**
	 * Effectuer l'update sur l'interface de dialogue EN ASYNCHRONE VIA SHELL.
	 * NE PAS APPLELER directement!
	 * @param container le container qui contient text
	 * @param text le text à l'intérieur le container pour updater
	 * @param sValue la nouvelle valeur à afficher sur le text
	 */
	private void updateText(final Composite container, final Text text, final String sValue)
	{
		// asyncExec queues the change for the UI thread and does not wait for it. By the time it
		// runs, the dialog may be gone, hence the dispose checks.
		getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if (!text.isDisposed())
				{
					text.setText(sValue);
					if (!container.isDisposed())
						container.update();
				}
			}
		});
	}

	/**
	 * Verifie les donnees si il faut effectuer l'ecriture des informations de tag id3 dans la media
	 * appelle apres que l'utilisateur appuie sur le bouton 'OK' de cette dialogue
	 * @return vrai si il n'y a pas d'erreur, pour fermer la boite de dialogue
	 */
	private boolean applyToSingleMedia()
	{
		// The wait cursor is stopped on both the error path and the success path.
		CursorStock.startWaitCursor(getShell());
		String sTitle = null, sArtist = null, sAlbum = null, sGenre = null, sImage = null;
		// An unchecked field stays null, or -1 for the track number, so writeMediaTags leaves it
		// unchanged.
		int nTrackNum = -1;
		if (titleCheck != null && titleText != null && titleCheck.getSelection() == true)
			sTitle = titleText.getText();

		if (artistCheck != null && artistText != null && artistCheck.getSelection() == true)
			sArtist = artistText.getText();

		if (albumCheck != null && albumText != null && albumCheck.getSelection() == true)
			sAlbum = albumText.getText();

		// In single mode the writable genre is read from the combo, not from genreText.
		if (genreCheck != null && genreCombo != null && genreCheck.getSelection() == true)
			sGenre = genreCombo.getText();

		if (tracknumCheck != null && tracknumSpinner != null && tracknumCheck.getSelection() == true)
			nTrackNum = tracknumSpinner.getSelection();

		if (albumArtCheck != null && imagePath != null && albumArtCheck.getSelection() == true)
			sImage = imagePath;

		try
		{
			writeMediaTags(medias.get(0), sTitle, sArtist, sAlbum, sGenre, nTrackNum, sImage);
		}
		catch (ExceptionCantWriteMediaFile e)
		{
			CursorStock.stopWaitCursor(getShell());
			new MessageInfoDialog(getShell(), e.getMessageInfo()).showDialog();
			return false;
		}
		CursorStock.stopWaitCursor(getShell());

		return true;
	}

	/**
	 * Création de la boite de dialogue de l'édition des tags de plusieurs médias
	 * @param composite la composite, qui contiendra la boite de dialogue
	 */
	private void createMultipleMedia(Composite composite)
	{
		int nColCount = 2;
		boolean bWriteTags = false;
		// Editing is allowed when at least one of the media is a writable MP3 file.
		for(MediaReference oMediaRef :  medias)
			bWriteTags = bWriteTags | ((new File(oMediaRef.getPath())).canWrite() && (oMediaRef instanceof MP3MediaReference));

		if (bWriteTags == true)
		{
			nColCount = 3;
			Label lblDesc = new Label(composite, SWT.NONE);
			Skinner.getInstance().skinThis(null, lblDesc);
			lblDesc.setText(LocaleMessageManager.getInstance().getMessage("$ui.MediaTagEditorDesc")); //$NON-NLS-1$
			lblDesc.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, nColCount, 1));
		}

		createThumbnailArt(composite, bWriteTags);

		Composite compZone = new Composite(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, compZone);
		compZone.setLayout(new GridLayout(nColCount, false));
		compZone.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		createArtistCombo(compZone, bWriteTags);
		if (bWriteTags)
		{
			artistCheck = new Button(compZone, SWT.CHECK);
			artistCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$

			artistCombo.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					artistCheck.setSelection(true);
				}
			});
		}

		createAlbumCombo(compZone, bWriteTags);
		if (bWriteTags)
		{
			albumCheck = new Button(compZone, SWT.CHECK);
			albumCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$

			albumCombo.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					albumCheck.setSelection(true);
				}
			});
		}

		createGenreCombo(compZone, bWriteTags);
		if (bWriteTags)
		{
			genreCheck = new Button(compZone, SWT.CHECK);
			genreCheck.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CheckToWriteTag")); //$NON-NLS-1$

			genreCombo.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					genreCheck.setSelection(true);
				}
			});
		}
	}

	/**
	 * Verifie les donnees si il faut effectuer l'ecriture des informations de tag id3 dans la media
	 * appelle apres que l'utilisateur appuie sur le bouton 'OK' de cette dialogue
	 * @return vrai si il n'y a pas d'erreur, pour fermer la boite de dialogue
	 */
	private boolean applyToMultipleMedia()
	{

		String sArtist = null;
		String sAlbum = null;
		String sGenre = null;
		String sImage = null;

		if (artistCheck != null && artistCombo != null && artistCheck.getSelection() == true)
			sArtist = artistCombo.getText();

		if (albumCheck != null && albumCombo != null && albumCheck.getSelection() == true)
			sAlbum = albumCombo.getText();

		if (genreCheck != null && genreCombo != null && genreCheck.getSelection() == true)
			sGenre = genreCombo.getText();

		if (albumArtCheck != null && imagePath != null && albumArtCheck.getSelection() == true)
			sImage = imagePath;

		final String fsArtist = sArtist;
		final String fsAlbum = sAlbum;
		final String fsGenre = sGenre;
		final String fsImage = sImage;

		AbstractProgressTask writeProgressTask = new AbstractProgressTask()
		{
			protected void execute()
			{
				// The progress maximum is the number of media, and each one advances it by one.
				setProgressMax(medias.size());
				progress(0, 0L, 2);

				int nDone = 0;
				boolean bError = false;

				Iterator<MediaReference> it = medias.iterator();
				while (it.hasNext() && !isInterrupted())
				{
					MediaReference oMediaRef = it.next();
					try
					{
						// The title is null and the track number is -1, so each file keeps its own
						// title and track.
						writeMediaTags(oMediaRef, null, fsArtist, fsAlbum, fsGenre, -1, fsImage);
					}
					catch (final ExceptionCantWriteMediaFile e)
					{
						bError = true;
						// the dialog must be opened by the UI thread
						MediaTagsDialog.this.getShell().getDisplay().syncExec(new Runnable()
						{
							public void run()
							{
								CursorStock.stopWaitCursor(MediaTagsDialog.this.getShell());
								new MessageInfoDialog(MediaTagsDialog.this.getShell(), e.getMessageInfo()).showDialog();
							}
						});
					}

					// Failed media count as done too, so the progress always reaches the number of
					// media unless the task is interrupted.
					nDone++;
					progress(0, nDone, 2);
				}

				// état final différent selon qu'une écriture a échoué ou non
				if (bError)
					progress(0, 100L, 14);
				else
					progress(0, 100L, 6);
			}
		};

		ProgressDialog oDlg = new ProgressDialog(getShell(), LocaleMessageManager.getInstance().getMessage("$ui.WritingMediaTags"), writeProgressTask, true); //$NON-NLS-1$
		oDlg.setShowDetails(LocaleMessageManager.getInstance().getMessage("$ui.WritingMediaTagsDesc"), true); //$NON-NLS-1$
		oDlg.setWindowTrim(SWT.TITLE | SWT.BORDER);
		oDlg.setCentered(true);
		oDlg.open();
		// Any exception keeps the dialog open by returning false. An interruption also cancels the
		// write task.
		GalreTiaException e = oDlg.getLastException();

		if (e != null)
		{
			if (e instanceof ExceptionInterrupt)
				writeProgressTask.cancel();
			return false;
		}

		return true;
	}

	/**
	 * Crée un combo qui contenir un artiste
	 * @param composite la composite, sur lequel, ça va s'afficher
	 * @param bEditable vrai si cet artiste peut être modifier
	 */
	private void createArtistCombo(Composite composite, boolean bEditable)
	{
		String sCommonValue = ""; //$NON-NLS-1$
		Vector<String> vDistinctValue = new Vector<String>();

		MediaReference oFirstRef = medias.get(0);
		// The common value is the first media's artist, cleared as soon as any non-null artist
		// differs. Artists "A", null and "A" give "A". Artists "A" and "B" give "" with the list
		// [A, B]. Empty and null artists never enter the list.
		sCommonValue = oFirstRef.getArtist();

		if (sCommonValue == null)
			sCommonValue = ""; //$NON-NLS-1$

		if (medias.size() > 1)
		{
			Iterator<MediaReference> it = medias.iterator();
			while (it.hasNext())
			{
				MediaReference oMediaRef = it.next();
				String sArtist = oMediaRef.getArtist();
				if (sArtist != null)
				{
					if (sArtist.compareTo(sCommonValue) != 0)
						sCommonValue = ""; //$NON-NLS-1$

					if (sArtist.equals("") == false && vDistinctValue.contains(sArtist) == false) //$NON-NLS-1$
						vDistinctValue.add(sArtist);
				}
			}
		}
		else
		{
			// With a single media, no combo is created and artistCombo stays null. Single mode
			// uses the text fields instead.
			return;
		}

		Collections.sort(vDistinctValue);
		String[] sDistinctValues = new String[vDistinctValue.size()];
		vDistinctValue.copyInto(sDistinctValues);

		artistCombo = UIUtil.createCombo(composite, sDistinctValues, sDistinctValues, sCommonValue, "$ui.ArtistHeader", bEditable); //$NON-NLS-1$
		artistCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Crée un combo qui contenir un album
	 * @param composite la composite, sur lequel, ça va s'afficher
	 * @param bEditable vrai si cet album peut être modifier
	 */
	private void createAlbumCombo(Composite composite, boolean bEditable)
	{
		String sCommonValue = ""; //$NON-NLS-1$
		Vector<String> vDistinctValue = new Vector<String>();

		MediaReference oFirstRef = medias.get(0);
		sCommonValue = oFirstRef.getAlbum();

		if (sCommonValue == null)
			sCommonValue = ""; //$NON-NLS-1$

		if (medias.size() > 1)
		{
			Iterator<MediaReference> it = medias.iterator();
			while (it.hasNext())
			{
				MediaReference oMediaRef = it.next();
				String sAlbum = oMediaRef.getAlbum();
				if (sAlbum != null)
				{
					if (sAlbum.compareTo(sCommonValue) != 0)
						sCommonValue = ""; //$NON-NLS-1$

					if (sAlbum.equals("") == false && vDistinctValue.contains(sAlbum) == false) //$NON-NLS-1$
						vDistinctValue.add(sAlbum);
				}
			}
		}
		else
		{
			// As with the artist combo, albumCombo stays null for a single media.
			return;
		}

		Collections.sort(vDistinctValue);
		String[] sDistinctValues = new String[vDistinctValue.size()];
		vDistinctValue.copyInto(sDistinctValues);

		albumCombo = UIUtil.createCombo(composite, sDistinctValues, sDistinctValues, sCommonValue, "$ui.AlbumHeader", bEditable); //$NON-NLS-1$
		albumCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Crée un combo qui contenir un genre
	 * @param composite la composite, sur lequel, ça va s'afficher
	 * @param bEditable ignoré, le combo du genre est toujours modifiable
	 */
	private void createGenreCombo(Composite composite, boolean bEditable)
	{
		// les valeurs possible sont toujours l'ensemble de tous les valeurs possibles. Donc la liste doit être ajoutée par les nouveau valeur
		String[] sGenres = MP3MediaReference.GENRES;
		Vector<String> vDistinctValue = new Vector<String>();
		// The list always holds every entry of GENRES, without duplicates, plus any media genre
		// not already among them. It is sorted before display.
		for (int i = 0; i < sGenres.length; i++)
			if (vDistinctValue.contains(sGenres[i]) == false)
				vDistinctValue.add(sGenres[i]);

		String sCommonValue = ""; //$NON-NLS-1$

		MediaReference oMediaRef = medias.get(0);
		sCommonValue = oMediaRef.getGenre();
		if (sCommonValue == null)
			sCommonValue = ""; //$NON-NLS-1$

		if (medias.size() > 1)
		{
			Iterator<MediaReference> it = medias.iterator();
			while (it.hasNext())
			{
				oMediaRef = it.next();
				String sGenre = oMediaRef.getGenre();
				if (sGenre != null)
				{
					if (sGenre != null && sGenre.compareTo(sCommonValue) != 0)
						sCommonValue = ""; //$NON-NLS-1$

					if (sGenre.equals("") == false && vDistinctValue.contains(sGenre) == false) //$NON-NLS-1$
						vDistinctValue.add(sGenre);
				}
			}
		}

		Collections.sort(vDistinctValue);
		String[] sGenresValue = new String[vDistinctValue.size()];
		vDistinctValue.copyInto(sGenresValue);

		// The genre combo is always editable, whatever bEditable says.
		genreCombo = UIUtil.createCombo(composite, sGenresValue, sGenresValue, sCommonValue, "$ui.GenreHeader", true); //$NON-NLS-1$
		genreCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Donner la ou les media à éditer par ce dialogue
	 * @param vMedias ou les media à éditer par ce dialogue
	 */
	public void setMedias(Vector<MediaReference> vMedias)
	{
		// This must be called before the dialog content is created. If medias is null, no tag tab
		// is built.
		this.medias = vMedias;
	}

	/**
	 * Met à jour l'image (chemin du couverture) en utilisant la technique d'asynchrone, et positionne le location du fichier à image
	 */
	private void updateAlbumArt()
	{
		Display display = getShell().getDisplay();
		// The waiting image is shown and imagePath is cleared first, so OK cannot write an image
		// left over from before.
		setImage(ThumbnailsCache.getInstance().getNewWaitingImage(display));
		imagePath = null;

		if (medias != null && medias.size() == 1)
		{
			updateAlbumArt( medias.get(0));
		}
		else if(medias != null && medias.size() > 1) // S'il y a plusier fichier, accepter que s'il y a le même album dans la collection
		{
			// This takes the first media that already has album art or an inline image. If none
			// has, the loop ends on the last media, and that one is loaded instead.
			if (isSameAlbum())
			{
				MediaReference oCandidate = null;
				Iterator<MediaReference>it = medias.iterator();
				while( it.hasNext())
				{
					oCandidate = it.next();
					if( AlbumArtManager.getInstance().hasAlbumArt( oCandidate) || oCandidate.hasInlineImage())
						break;
				}

				updateAlbumArt( oCandidate);
			}
			else
			{
				setImage(ThumbnailsCache.getInstance().getNewEmptyImage(display, medias.get(0)));
				imagePath = null;
			}
		}
		else
		{
			setImage( ThumbnailsCache.getInstance().getNewEmptyImage( display, null));
			imagePath = null;
		}
	}



	/**
	 * @return true if all of the medias to edit are contributions of the same album
	 */
	private boolean isSameAlbum()
	{
		boolean bSame = true;

		// With fewer than two media, the result is true.
		if(medias.size() > 1)
		{
			MediaReference oCandidate = medias.get(0);
			String sArtist = oCandidate.getArtist();
			if(sArtist == null)
				sArtist = "";

			String sAlbum = oCandidate.getAlbum();
			if(sAlbum == null)
				sAlbum = "";

			// The loop starts again at the first media and compares only the album. A null album
			// anywhere makes the result false. For example, albums "X", "X" and null give false.
			Iterator<MediaReference> it = medias.iterator();
			while( it.hasNext() && bSame)
			{
				oCandidate = it.next();
				String sTstAlbum = oCandidate.getAlbum();
				if(sTstAlbum != null)
					bSame = sTstAlbum.compareTo(sAlbum) == 0;
				else
					bSame = false;
			}

		}
		return bSame;
	}

	/**
	 * Affiche le image dans composante à le label
	 * @param _image le image à afficher
	 */
	private void setImage(Image _image)
	{
		// si le boite de dialogue n'exist plus, ça ne sert à rien
		if (getShell().isDisposed())
			return;

		// prendre l'ancien image au cas veut supprimer
		Image old = albumArtLabel.getImage();

		// prendre le image qui peut être affiché
		Image image = GCUtils.styleThumbnail(getShell().getDisplay(), _image, THUMBALBUMARTSIZE, true);

		// depuis quelque menu avant, le label n'exist plus! Ça ne sert à rien dans le suit
		if (albumArtLabel.isDisposed())
			return;

		// afficher le image et supprimer le l'ancien
		albumArtLabel.setImage(image);
		// The previous label image is disposed unless it is the very object passed in.
		if ( old != null && _image != old)
		{
			old.dispose();
			old = null;
		}

		// The parent is laid out again because the styled image may change the label size.
		albumArtLabel.getParent().layout();
	}

	private void updateAlbumArt(final MediaReference oMediaRef)
	{
		// Art the manager already knows is shown right away. Otherwise it is loaded in the
		// background.
		if (AlbumArtManager.getInstance().hasAlbumArt(oMediaRef))
		{
			final Display display = getShell().getDisplay();
			// If the resolved file is missing, an empty image is shown, but imagePath keeps the
			// resolved value.
			imagePath = AlbumArtManager.getInstance().getAlbumArtFile(oMediaRef, null, true);
			if (imagePath != null && FileHelper.fileExist(imagePath))
				setImage(ThumbnailsCache.getInstance().getThumbnail(display, oMediaRef, null, false));
			else
				setImage(ThumbnailsCache.getInstance().getNewEmptyImage(display, oMediaRef));
		}
		else
		{
			// Only one loader runs at a time. A still-running earlier load is cancelled, so its
			// result cannot replace the newer one.
			if (albumArtTask != null && albumArtTask.isAlive())
			{
				albumArtTask.cancel();
				albumArtTask = null;
			}

			// A null media leaves the waiting image in place and starts no loader.
			if (oMediaRef == null)
				return;

			albumArtTask = new AlbumArtLoadTask(oMediaRef)
			{
				public boolean checkBeforeStart()
				{
					return true;
				}
			};

			albumArtTask.addEventListener(new ProgressAdapter()
			{
				public void progressDone(ProgressEvent e, boolean bUnlock)
				{
					// progressDone may arrive on the loader thread. The shell is checked before
					// touching the display, and the widgets are changed only inside syncExec.
					if (!getShell().isDisposed())
					{
						AlbumArtLoadTask oTask = (AlbumArtLoadTask) e.getExecCtx();
						// imagePath is set before the UI update, so OK uses the loaded file even
						// while the preview is still being drawn.
						imagePath = oTask.getNewImage();

						final Display display = getShell().getDisplay();
						display.syncExec(new Runnable()
						{
							public void run()
							{
								if (imagePath != null && FileHelper.fileExist(imagePath))
									setImage(ThumbnailsCache.getInstance().getThumbnail(display, oMediaRef, albumArtTask, false));
								else
									setImage( ThumbnailsCache.getInstance().getNewEmptyImage(display, oMediaRef));
							}
						});
					}
				}
			});

			albumArtTask.start();
		}
	}
}
