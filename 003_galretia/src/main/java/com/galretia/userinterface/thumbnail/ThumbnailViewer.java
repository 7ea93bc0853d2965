/*
 * Displays a scrollable grid of media thumbnails in an SWT composite. It sizes the grid from the
 * client area and maps a window of media indices, starting at thumbsStartIndex, onto a reused pool
 * of Thumbnail buttons. createUI must run before setThumbs or any scrolling, because it creates
 * the composite, grid layout and scroll bar the other methods use. A one-row scroll reuses the
 * existing images and keeps one prefetched row above and one below the view; other changes rebuild
 * every button. Thumbnails not yet cached show a placeholder while a pool thread loads them, and
 * ThumbnailLoaded swaps the result in on the UI thread.
 */
package com.galretia.userinterface.thumbnail;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.persistentmodel.medias.ImageMediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public final class ThumbnailViewer {

	/**
	 * Values for scrolling. setScrollIndex stores the raw difference of row indices, so
	 * updateThumbnails treats only exactly 1 or -1 as a single-row shift and does a full rebuild
	 * for anything else.
	 */
	private static final int SCROLLDOWN = 1;
	private static final int SCROLLNONE = 0;
	private static final int SCROLLUP = -1;
	
	/**
	 * Pixel gaps between grid cells, used both as GridLayout spacing and in computeCapacity's cell
	 * count.
	 */
	private static final int HMINSPACING = 4;
	private static final int VMINSPACING = 2;
		
	private MediaLib mediaLib = null;

	private Composite dialogContent = null;
	
	private Composite thumbComp = null;
	
	/**
	 * vPreImages holds the row just above the visible window and vPostImages the row just below,
	 * widthCapacity entries each, with null where no media exists. vThumbs holds the
	 * thumbsCapacity buttons in row order.
	 */
	private Vector<Image> vPreImages = new Vector<Image>();
	private Vector<Thumbnail> vThumbs = new Vector<Thumbnail>();
	private Vector<Image> vPostImages = new Vector<Image>();
	
	private ScrollBar vBar = null;
	
	private GridLayout gridLayout = null;
	
	/**
	 * Indices into this vector are the media indices used throughout. setThumbs replaces the whole
	 * vector.
	 */
	private Vector<MediaReference> medias = new Vector<MediaReference>();
	
	/**
	 * currentSelected is the last clicked or keyed index and is also where the focus rectangle is
	 * drawn. previousSelected is the anchor for Shift range selection.
	 */
	private int currentSelected = 0;
	private int previousSelected = 0;
	
	/**
	 * Visible columns and rows computed by computeCapacity; thumbsCapacity is their product. A
	 * widthCapacity of zero makes the scroll paths return early, since they divide by it.
	 */
	private int widthCapacity = 0;
	private int heightCapacity = 0;
	private int thumbsCapacity = 0;
	
	/**
	 * thumbsStartIndex is the media index shown by the first button and is kept equal to
	 * scrollIndex*widthCapacity. scrollIndex is the top visible row and doubles as the scroll bar
	 * selection.
	 */
	private int thumbsStartIndex = 0;
	private int scrollIndex = 0;
	

	private ToolTipTracker tooltip = null;
	// TODO : parameterize ? 
	private static final int MAXTHREADPOOLSIZE = 4;
	private static final int DEFAULTWAITDELAY = 5;
	private static final int INITTHREADPOOLSIZE = MAXTHREADPOOLSIZE;
	/**
	 * Runs ThumbnailLoadTask instances off the UI thread. Its queue is unbounded, so every load
	 * request is accepted and waits for a free thread.
	 */
	private ThreadPoolExecutor tpExec = null;
	
	/**
	 * Set by setScrollIndex or the mouse wheel, then read and reset to zero by updateThumbnails.
	 */
	private int scrolling = SCROLLNONE;

	/**
	 * Icon cloned as a placeholder for each thumbnail that is still loading.
	 */
	private static final String UNAVAILABLE_ICON = "96-unknown.png";

	
	public ThumbnailViewer(MediaLib mediaLib)
	{
		super();
		// needed to get a specific popup on buttons
		this.mediaLib = mediaLib;		

		// Core and maximum sizes are equal, so the pool stays at a fixed size and extra tasks wait
		// in the queue.
		this.tpExec = new ThreadPoolExecutor(INITTHREADPOOLSIZE, INITTHREADPOOLSIZE, DEFAULTWAITDELAY, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	}
	
	/**
	 * Same as the other constructor but with a caller-chosen pool size. nbThreads must be
	 * positive, or ThreadPoolExecutor throws IllegalArgumentException.
	 */
	public ThumbnailViewer(MediaLib mediaLib, int nbThreads)
	{
		super();
		// needed to get a specific popup on buttons
		this.mediaLib = mediaLib;		

		this.tpExec = new ThreadPoolExecutor(nbThreads, nbThreads, DEFAULTWAITDELAY, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	}
	
	/**
	 * Builds a two-column layout: the thumbnail grid fills the left cell and a narrow scroll bar
	 * composite sits on the right. It also stores dialogContent and the tooltip tracker, which
	 * later methods use.
	 */
	public void createUI(Composite dialogContent)
	{
		this.dialogContent = dialogContent;

		GridLayout gl_dialogContent = new GridLayout(2, false);
		gl_dialogContent.horizontalSpacing = 0;
		gl_dialogContent.marginBottom = 0;
		gl_dialogContent.marginHeight = 0;
		gl_dialogContent.marginLeft = 0;
		gl_dialogContent.marginRight = 0;
		gl_dialogContent.marginTop = 0;
		gl_dialogContent.marginWidth = 0;
		gl_dialogContent.verticalSpacing = 0;
		this.dialogContent.setLayout(gl_dialogContent);

		tooltip = ToolTipTracker.getInstance(this.dialogContent.getShell());
		
		// Double buffering avoids flicker while the whole grid is redrawn.
		thumbComp = new Composite(this.dialogContent, SWT.DOUBLE_BUFFERED);
		
		Skinner.getInstance().skinThis(".thumbnails", this.thumbComp);

		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.thumbComp.setLayoutData(tableGridData);
		
		// Must come after thumbComp exists, since it attaches the paint, focus, wheel, traverse
		// and key listeners to it.
		doTraverse();
		
		this.gridLayout = new GridLayout();
		this.gridLayout.makeColumnsEqualWidth = true;
		this.gridLayout.marginWidth = 0;
		this.gridLayout.marginHeight = 0;
		this.gridLayout.horizontalSpacing = HMINSPACING;
		this.gridLayout.verticalSpacing = VMINSPACING;
		this.thumbComp.setLayout(this.gridLayout);

		// Every resize re-runs computeCapacity. A rebuild follows only when the column or row
		// count changes.
		thumbComp.addListener( SWT.Resize, new org.eclipse.swt.widgets.Listener() {

			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				
				updateThumbnails(true, false, false);
			}
		});

		Composite vBarComp = new Composite(dialogContent, SWT.V_SCROLL);
		Skinner.getInstance().skinThis(null, vBarComp);
		GridData gridData = new GridData(SWT.RIGHT, SWT.FILL, false, true);
		gridData.minimumWidth = 0;
		gridData.widthHint = 2;
		vBarComp.setLayoutData(gridData);
		
		// Scroll bar values are counted in rows: the selection equals scrollIndex and the thumb is
		// one row.
		vBar = vBarComp.getVerticalBar ();
		vBar.setIncrement(1);
		vBar.setThumb(1);
		vBar.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event)
			{
				final int vValue = vBar.getSelection();
				switch (event.detail) {
					case SWT.DRAG:	
					case SWT.ARROW_UP:
					case SWT.ARROW_DOWN:
					case SWT.PAGE_UP:
					case SWT.PAGE_DOWN : {
						// Converts the row back to a media index so scrollTo applies the same
						// bounds and clamping as other paths. For example, selection 3 with 5
						// columns requests start 15.
						scrollTo(vValue*widthCapacity);
					}	break;					
				}
			}
		});
		
		dialogContent.layout();
	}
	
	/**
	 * Scrolls only when the row of mediaIndex lies outside the visible rows. Example: 5 columns, 3
	 * rows, scrollIndex 2. Index 27 is in row 5, which is at least 2+3, so row 5 is requested and
	 * setScrollIndex may clamp it.
	 */
	public void scrollToView(int mediaIndex)
	{
		if ((mediaIndex < 0) || (mediaIndex >= this.medias.size()) || (this.widthCapacity == 0)) return;
		int reqScroll = mediaIndex/this.widthCapacity;
		if ( (reqScroll < this.scrollIndex) || reqScroll >= this.scrollIndex+this.heightCapacity) {
			if (setScrollIndex(reqScroll)) {
				vBar.setSelection(scrollIndex);
				updateThumbnails(false, false, false);
			}
		}
	}

	/**
	 * Clamps the requested top row so the last media row can reach the bottom but no further.
	 * Example: 23 media, 5 columns, 3 rows gives last row 22/5=4 and maximum top row 4-2=2, so a
	 * request of 4 becomes 2. Callers guard against negatives and a zero widthCapacity. Returns
	 * whether the row changed.
	 */
	private boolean setScrollIndex(int reqScroll)
	{
		final int maxFullScroll = Math.max((this.medias.size()-1)/this.widthCapacity - (this.heightCapacity - 1) , 0);		
		final int newScrollIndex = Math.min(reqScroll, maxFullScroll);
		if (newScrollIndex != this.scrollIndex) {
			// A one-row move yields exactly 1 or -1, which enables the incremental shift; larger
			// jumps give other values and lead to a full rebuild.
			this.scrolling = newScrollIndex - this.scrollIndex;
			this.scrollIndex =  newScrollIndex;
			this.thumbsStartIndex = this.scrollIndex*this.widthCapacity;
			return (true);
		}
		return (false);
	}
	
	/**
	 * reqStart is a media index and must lie within medias.
	 */
	private void scrollTo(int reqStart)
	{
		if ((reqStart < 0) || (reqStart >= this.medias.size()) || (this.widthCapacity == 0)) return;
		if (setScrollIndex(reqStart/this.widthCapacity)) {
			vBar.setSelection(scrollIndex);
			updateThumbnails(false, false, false);
		}
	}
	
	public int getTotalBorderWidth()
	{
		// The border is counted once on each side.
		return (2*this.thumbComp.getBorderWidth());
	}
	
	/**
	 * If the new list is shorter than the current start index, the view first moves to the list's
	 * last row, which setScrollIndex clamps further. The update then forces a full rebuild,
	 * because the old images belong to the previous list.
	 */
	public void setThumbs(Vector<MediaReference> medias)
	{
		this.medias = medias;
		final int size = this.medias.size();
		if ((this.widthCapacity > 0) && (size > 0) && (this.thumbsStartIndex >= size)) {
			setScrollIndex((size - 1)/this.widthCapacity);
		}
		updateThumbnails(true, true, true);
	} 

	/**
	 * Works in two passes: it first guesses counts without spacing, then subtracts the gaps for
	 * guess+1 spacings and divides again. Example: width 530 and border 0 give a guess of 5, then
	 * 530-6*4=506 gives 5 columns. Height 400 gives a guess of 3, then 400-4*2=392 gives 3 rows.
	 * Returns true when the counts changed or a rebuild was forced.
	 */
	private boolean computeCapacity(boolean rebuildForced, boolean layoutForced)
	{
		// Fixed cell width and height in pixels assumed for each thumbnail button.
		int buttonSize = 100;
		int totalHEltSize = 122;

		final Rectangle clArea = this.dialogContent.getClientArea();

		int guessedWidthCapacity = (clArea.width - getTotalBorderWidth())/buttonSize;
		int guessedHeightCapacity = (clArea.height - getTotalBorderWidth())/totalHEltSize;

		int realWidth = clArea.width - getTotalBorderWidth() - (guessedWidthCapacity + 1) * HMINSPACING;
		int realHeight = clArea.height - getTotalBorderWidth() - (guessedHeightCapacity + 1) * VMINSPACING;

		int	newWidthCapacity = realWidth / buttonSize;
		int	newHeightCapacity = realHeight / totalHEltSize;

		boolean capacityChange = false;
		if ( (newWidthCapacity != this.widthCapacity) || (newHeightCapacity != this.heightCapacity) ) {
			capacityChange = true;
		}
		this.widthCapacity = newWidthCapacity;
		this.heightCapacity = newHeightCapacity;

		
		// Keeps the grid's column count equal to widthCapacity, so buttons wrap into rows matching
		// the index arithmetic.
		this.gridLayout.numColumns = this.widthCapacity;
		
		if ((this.thumbsCapacity != this.widthCapacity*this.heightCapacity) || capacityChange || rebuildForced || layoutForced) {
			this.thumbsCapacity = this.widthCapacity*this.heightCapacity;
			capacityChange = true;
			if (thumbsCapacity > 0) {
				// Re-snaps the start to a row boundary for the new column count. For example,
				// start 17 with 4 columns becomes row 4, start 16.
				this.setScrollIndex(this.thumbsStartIndex/this.widthCapacity);
				final int maxFullScroll = Math.max((this.medias.size()-1)/this.widthCapacity - (this.heightCapacity - 1) , 0);
				vBar.setEnabled(maxFullScroll > 0);
				// Adding the thumb size lets the selection reach maxFullScroll exactly.
				vBar.setMaximum(maxFullScroll+vBar.getThumb());
				vBar.setSelection(this.scrollIndex);
				vBar.setPageIncrement(heightCapacity);
			} else {
				// When no cell fits, the scroll bar is reset to a zero range.
				vBar.setValues(0, 0, 0, 1, 1, 1);
			}
		}
		return (capacityChange);
	}

	/**
	 * Creates one grid button. Its listeners look up the button's position in vThumbs at event
	 * time, so the same button can show different media as the view scrolls.
	 */
	private Thumbnail createButton(Composite comp)
	{
		// ATTENZIONE utilizzare la versione a 2 parametri di Thumbnail
		Thumbnail btn = new Thumbnail(comp, Skinner.getInstance().getStyleBits(".thumbnail", comp, SWT.NORMAL));
		
  	    btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// I' creato un composite per garantire questo tocco di focus
				thumbComp.forceFocus();
				
				// A non-left click on an item that is already selected leaves the selection alone,
				// so the context menu acts on the whole selection. Any other click selects the
				// item.
				Thumbnail eventThumb = (Thumbnail)e.widget;
				int idx = vThumbs.indexOf(eventThumb);
				MediaReference mediaRef = getMediaReference(getMediaIndex(idx)); 
				if ( (e.button == 1) || (!mediaLib.getSelection().contains(mediaRef)) ) {
					selectThumb(getMediaIndex(idx), e.stateMask);
				}
				
			}
		
			@Override
			public void mouseDoubleClick(MouseEvent e) { 
				if (e.button == 1) {
						// mouseDown has already selected the item, so MediaLib's current item is
						// the one double-clicked.
						mediaLib.launchCurrent();
				}
			}
		
		});
		
		if (this.mediaLib.getContextMenu() != null) {
			btn.setMenu(this.mediaLib.getContextMenu());			
		} 
  	  
		btn.activateHoverHelp(this.tooltip);		

		return (btn);
	}

	/**
	 * Plain selection replaces everything with one item, Ctrl toggles, and Shift without Ctrl
	 * selects from the anchor to idx. Example: anchor 3, then Shift-click 7 clears the selection
	 * and adds 3 through 7.
	 */
	private void selectThumb(int idx, int stateMask)
	{
		boolean ctlKey = (stateMask & SWT.CTRL) != 0;
		boolean shiftKey = ((stateMask & SWT.SHIFT) != 0) & !ctlKey;
		
		currentSelected = idx;
		// Without Shift the anchor moves to idx, so the loop below covers just that one item.
		if (!shiftKey) {
			previousSelected = currentSelected;
		}

		boolean changed = false;

		// Ctrl keeps the existing selection. Otherwise it is cleared, and that counts as a change
		// even if the same item is added back.
		if (!ctlKey) {
			clearSelection();
			changed = true;
		}

		for (int i=Math.min(previousSelected, currentSelected) ; i<=Math.max(previousSelected, currentSelected) ; i++)
		{
			MediaReference mediaRef = getMediaReference(i);
			if (mediaRef != null)
			{
				if (!mediaLib.getSelection().contains(mediaRef))
				{
					mediaLib.getSelection().add(mediaRef);
					changed = true;
				} else if (ctlKey)
				{
					mediaLib.getSelection().remove(mediaRef);
					changed = true;
				}
			}
		}
		
		// MediaLib is notified first. The refresh that follows does no scrolling and only redraws
		// selection marks.
		if (changed) {
			this.mediaLib.updateUIFromSelection();
			this.mediaLib.selectionChange();
			
			updateThumbnails(false, false, false);
		}

	}
	
	private void clearSelection()
	{
		mediaLib.setSelection(new Vector<MediaReference>());

	}
	
	/**
	 * Full refresh: drops every button image, resizes the button pool to thumbsCapacity, and
	 * discards the prefetched rows. It then loads images for the visible window and for the rows
	 * above and below. Each getImage call returns either a styled cached thumbnail or a
	 * placeholder with a queued load.
	 */
	private void rebuildThumbs()
	{
		for (int i=0 ; i<this.vThumbs.size() ; i++)
		{
			// The viewer owns these images. The button and its tooltip image are cleared before
			// disposal, so neither points at a disposed image.
			Image img = ((Thumbnail)vThumbs.get(i)).getImage();
			if ( img != null ) {

				((Thumbnail)vThumbs.get(i)).setImage(null);
				((Thumbnail)vThumbs.get(i)).setToolTipThumb(null);
				img.dispose();

			}
			((Thumbnail)vThumbs.get(i)).setVisible(true);
		}
		// Grows the pool by appending buttons, or shrinks it by disposing buttons from the end.
		if (this.thumbsCapacity > vThumbs.size()) {
			for (int i=vThumbs.size() ; i<this.thumbsCapacity ; i++) {
				vThumbs.add(createButton(this.thumbComp));
			}
		} else {
			for (int i=vThumbs.size() -1; i >= this.thumbsCapacity ; i--) {
				Thumbnail thumb = this.vThumbs.remove(i);
				thumb.setMenu(null);
				// Association bouton-contextmenu : trouver le bon disposeListener pour desassocier les menus
				thumb.dispose();
			}
		}
		
		for (int i=vPreImages.size() -1; i>=0 ; i--) {
			Image img = this.vPreImages.remove(i);
			if (img != null && !img.isDisposed()) { 
				img.dispose();
			}
		}
		for (int i=vPostImages.size() -1; i>=0 ; i--) {
			Image img = this.vPostImages.remove(i);
			if (img != null && !img.isDisposed()) { 
				img.dispose();
			}
		}
		
		// Button i shows media thumbsStartIndex+i. Indices past the end have no media reference,
		// so updateThumbnailButton hides those buttons.
		for (int i=0, mediaIndex = this.thumbsStartIndex ; i<this.thumbsCapacity ; i++, mediaIndex++)
		{
			this.updateThumbnailButton((Thumbnail)this.vThumbs.get(i), getImage(mediaIndex), mediaIndex);
		}

		// images cache
		for (int i=0, mediaIndex = this.thumbsStartIndex - this.widthCapacity ; i<this.widthCapacity ; i++, mediaIndex++)
		{
			// Slots before media index 0 hold null.
			if (mediaIndex >= 0) {
				this.vPreImages.add(i, this.getImage(mediaIndex));
			} else {
				this.vPreImages.add(i, null);
			}
		}
		final int size = this.medias.size();
		for (int i=0, mediaIndex = this.thumbsStartIndex + this.thumbsCapacity ; i<this.widthCapacity ; i++, mediaIndex++)
		{
			// Slots past the end of the list hold null.
			if (mediaIndex < size) {
				this.vPostImages.add(this.getImage(mediaIndex));
			} else {
				this.vPostImages.add(i, null);
			}
		}
	}
	
	/**
	 * Returns an image the viewer later disposes: a styled cached thumbnail, or a placeholder (a
	 * cloned icon, or a 1x1 image when the icon is missing). The placeholder is also handed to the
	 * load task, so ThumbnailLoaded can find whichever slot still holds it.
	 */
	private Image getImage(int mediaIndex)
	{
		MediaReference mediaRef = getMediaReference(mediaIndex);
		Display d = this.dialogContent.getShell().getDisplay();
		if (ThumbnailsCache.getInstance().hasThumbnail(mediaRef))
		{
			Image img = ThumbnailsCache.getInstance().getThumbnail(d, mediaRef);
			return (styleThumbnail(d, img, mediaRef));
		} else {

			Image tempImg = null;
			// TODO prevoir l'icone associe au type de file quand il n'est pas image
			if (UIUtil.iconExist(UNAVAILABLE_ICON)) {
				tempImg = UIUtil.getCloneIcon(d, UNAVAILABLE_ICON);
			} else {
				tempImg = new Image(d, 1, 1);
			}
			launchThumbnailLoadTask(mediaRef, tempImg, mediaIndex);
		    return(tempImg);
		}
		
	}
	
	/**
	 * Styles the image at size 96. If styling yields null, it falls back to the cache's empty
	 * image, styled with the flag off. The result can still be null.
	 */
	private Image styleThumbnail(Display d, Image img, MediaReference mediaRef)
	{
    	Image styledImg = null;
		styledImg = GCUtils.styleThumbnail(d, img, 96, true);
		if (styledImg == null) {
			Image emptyImg = ThumbnailsCache.getInstance().getEmptyImage(d, mediaRef);
			if (emptyImg != null)
			{
		    	styledImg = GCUtils.styleThumbnail(d, emptyImg, 96, false);
			}
		}
		return (styledImg);
	}
	
	/**
	 * Returns null out of range. Tags are loaded on first access so the tooltip and status fields
	 * have data. A parse failure is printed and the reference is still returned.
	 */
	private MediaReference getMediaReference(int mediaIndex)
	{
		MediaReference mediaRef = null;
		if ((mediaIndex < 0) || (mediaIndex >= this.medias.size())) {
			return (mediaRef);
		}
		mediaRef = this.medias.get(mediaIndex);
		if (!mediaRef.hasTagsLoaded()) {
			try {
				mediaRef.loadTags(false);
			} catch (ExceptionCantParseMediaFile e) {
				e.printStackTrace();
			}
		}
		return (this.medias.get(mediaIndex));
	}

	private void launchThumbnailLoadTask(final MediaReference mediaRef, final Image tempImg, 
									   final int mediaIndex)
	{
		// No task is queued for an index without media.
		if (mediaRef == null) {return;} 
		ThumbnailLoadTask tLoadTask = new ThumbnailLoadTask(this.dialogContent.getDisplay(), mediaRef, tempImg) {
			// Start only while the temporary image is still alive
			@Override public boolean checkBeforeStart() {
				return (!tempImg.isDisposed());
			}
		};
		tLoadTask.addEventListener(new ProgressAdapter() {
		    @Override
		    public void progressDone(final ProgressEvent event, boolean bError) {
		    	if (ThumbnailViewer.this.thumbComp.isDisposed()) {return;}
		    	final ThumbnailLoadTask tLoadTask = (ThumbnailLoadTask)event.getExecCtx();
		    	Image img = ThumbnailViewer.this.styleThumbnail(
		    			ThumbnailViewer.this.dialogContent.getDisplay(), tLoadTask.getNewImage(), mediaRef);
		    	if (img != null) {
		    		ThumbnailViewer.this.dialogContent.getDisplay().
		    			asyncExec(new ThumbnailLoaded(tLoadTask.getTempImage(), img, bError));
		    	}
		    }
		});
		
		tpExec.execute(tLoadTask);
	}
	
	// Here idx Thumb to current mediaindex
	private int getMediaIndex(int idx)
	{
		return (this.thumbsStartIndex + idx);
	}
	
	private MediaReference getMediaReferenceFromButton(int idx)
	{
		return getMediaReference(this.thumbsStartIndex + idx);
	}
	
	/**
	 * Shows img, or nothing if it is already disposed. It builds a multi-line tooltip from the
	 * media fields, updates the caption and status icon, and shows the button only when mediaIndex
	 * has a media.
	 */
	private void updateThumbnailButton(Thumbnail thumb, Image img, int mediaIndex)
	{
		if (img != null && img.isDisposed()) {
			thumb.setImage(null);
		} else {
			thumb.setImage(img);
		}
		MediaReference mediaRef = getMediaReference(mediaIndex ); 
		if ( mediaRef != null) {
			String toolTipTxt = mediaRef.getTitle();
			if (mediaRef instanceof ImageMediaReference) {
				// Image media add a folder line, and media whose type is 1 add artist, album and
				// genre lines. Every media adds size, date and type.
				toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.FolderHeader") + ": " + ((ImageMediaReference)mediaRef).getFolder());
			} else if (mediaRef.getType() == 1 ) {
				toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader") + ": " + mediaRef.getArtist());
				toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader") + ": " + mediaRef.getAlbum());
				toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader") + ": " + mediaRef.getGenre());
			} 
			toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader") + ": "+ LocaleMessageManager.getInstance().getShortSize(mediaRef.getFileSize()) );
			toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.DateHeader") + ": "+ 
				LocaleMessageManager.getInstance().getUserDateTimeString(new Date(mediaRef.getFileDate())) );
			toolTipTxt += ("\n" + LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader") + ": "+ mediaRef.getTypeName() );

			thumb.setToolTipThumb(toolTipTxt);
			this.updateThumbnailStatus(thumb, mediaRef, mediaRef.getTitle());
			thumb.setVisible(true);
		} else {
			thumb.setToolTipText(null);
			thumb.setVisible(false);
		}
	}
	
	/**
	 * Shifts the view down one row without reloading. The top row's images move into vPreImages,
	 * each row takes the images of the row below, the last row takes vPostImages, and a new row
	 * below is fetched. thumbsStartIndex must already point one row further down.
	 */
	private void scrollDown()
	{
		// save preceding images
		// Remplacer par un + uniquement et un -(widthCapacity) while < 0
		for (int j=0; j<this.widthCapacity ; j++)
		{
			Image memcpy = null;
			if (this.vPreImages.get(j) != null) {
				memcpy = this.vPreImages.get(j);
			}
			// The top row's image becomes the new row above. The image previously stored there is
			// no longer referenced anywhere and is disposed.
			this.vPreImages.set(j , this.vThumbs.get(j).getImage());
			if (memcpy != null) {
				memcpy.dispose();
			}
		}
		for (int i=0;i<this.heightCapacity-1; i++)
		{
			for (int j=0; j<this.widthCapacity ; j++)
			{
				// Images move by reference from button i+widthCapacity to button i. Only the
				// displaced pre-row images are disposed.
				updateThumbnailButton(
						(Thumbnail)this.vThumbs.get(i*this.widthCapacity + j), 
						((Thumbnail)this.vThumbs.get((i+1)*this.widthCapacity + j)).getImage(), this.thumbsStartIndex + i*this.widthCapacity + j);
			}
		}
		
		// set last images
		for (int i=0, last = this.thumbsCapacity - this.widthCapacity ; i<this.widthCapacity ; i++, last++)
		{
			// The prefetched row fills the bottom. A load still pending for one of these
			// placeholders finds it later, because ThumbnailLoaded also searches the buttons.
			this.updateThumbnailButton((Thumbnail)this.vThumbs.get(last), this.vPostImages.get(i), this.thumbsStartIndex + last);
		}
		
		// create post scroll images 
		final int size = this.medias.size();
		// Fetches the new row below. Its earlier entries now belong to the bottom buttons, so they
		// are overwritten, not disposed.
		for (int i=0, mediaIndex = this.thumbsStartIndex + this.thumbsCapacity ; i<this.widthCapacity ; i++, mediaIndex++)
		{
			if (mediaIndex < size) {
				this.vPostImages.set(i, this.getImage(mediaIndex));
			} else {
				this.vPostImages.set(i, null);
			}
		}
	}
	
	/**
	 * Mirror of scrollDown for a move of one row up. thumbsStartIndex must already point one row
	 * higher.
	 */
	private void scrollUp()
	{
		// save post images
		for (int j=0,i=this.thumbsCapacity - this.widthCapacity; j<this.widthCapacity ; j++, i++)
		{
			Image memcpy = null;
			if (this.vPostImages.get(j) != null) {
				memcpy = this.vPostImages.get(j);
			}
			if (this.vThumbs.get(i).getImage() != null) {
				this.vPostImages.set(j, this.vThumbs.get(i).getImage());
			} else {
				this.vPostImages.set(j, null);
			}
			if (memcpy != null) {
				memcpy.dispose();
			}
		}
		
	
		// Rows are processed from the bottom up, so each row copies from the row above before that
		// row is overwritten.
		for (int i=this.heightCapacity-1 ; i>0 ; i--)
		{
			for (int j=0; j<this.widthCapacity ; j++)
			{
				updateThumbnailButton(
						(Thumbnail)this.vThumbs.get(i*this.widthCapacity + j), 
						((Thumbnail)this.vThumbs.get((i-1)*this.widthCapacity + j)).getImage(), 
						this.thumbsStartIndex + i*this.widthCapacity + j
						);
			}
		}
		// replace by preImages : Thumbnail button itself not cleaned up
		for (int j=0; j<this.widthCapacity ; j++)
		{
			// The prefetched row above fills the top row.
			this.updateThumbnailButton((Thumbnail)this.vThumbs.get(j), this.vPreImages.get(j), this.thumbsStartIndex + j);
		}
				
		// create pre scroll images 
		for (int i=0, mediaIndex = this.thumbsStartIndex - this.widthCapacity ; i<this.widthCapacity ; i++, mediaIndex++)
		{
			if ((mediaIndex >= 0)) {
				this.vPreImages.set(i, this.getImage(mediaIndex));
			} else {
				if (this.vPreImages.get(i) != null) {
					this.vPreImages.set(i, null);
				}
			}
		}
		
	}

	/**
	 * Central refresh. It hides the tooltip and suspends layout and redraw, optionally recomputes
	 * capacity, then rebuilds fully or shifts one row, and always redraws the selection. Capacity
	 * must come first so a rebuild uses the new counts. scrolling is cleared afterwards so a later
	 * call does not shift again.
	 */
	private void updateThumbnails(boolean capacityCheck, boolean rebuildForced, boolean layoutForced)
	{
		tooltip.hideTooltip();
		thumbComp.setLayoutDeferred(true);
		thumbComp.setRedraw(false);
		boolean rebuildDone = false;
		
		if (capacityCheck || layoutForced) {
			rebuildDone = computeCapacity(rebuildForced, layoutForced);
		}
		if (rebuildDone || rebuildForced || layoutForced) {
			this.rebuildThumbs();
		} else if (this.scrolling != 0) {
			if (this.scrolling == SCROLLDOWN) {
				this.scrollDown();
			} else if (this.scrolling == SCROLLUP) {
		    	this.scrollUp();
		    } else {
		    	this.rebuildThumbs();
		    }
		}
		this.scrolling = 0;
		// Selection séparée de la gestion du scrolling
		displaySelection();
		
		thumbComp.setLayoutDeferred(false);
		thumbComp.setRedraw(true);
	}

	/**
	 * Marks each visible button by whether its media is in MediaLib's selection. Buttons past the
	 * list map to a null reference.
	 */
	private void displaySelection()
	{
		thumbComp.setRedraw(false);
		for (int i=0 ; i<this.thumbsCapacity ; i++)
		{
			this.vThumbs.get(i).setSelected(mediaLib.getSelection().contains(getMediaReferenceFromButton(i)));
		}
		thumbComp.setRedraw(true);
	}

	/**
	 * Attaches focus painting, focus forwarding, wheel scrolling, traversal and keyboard
	 * navigation to thumbComp.
	 */
	@SuppressWarnings("boxing")
	private void doTraverse()
	{
		thumbComp.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent event) {
		        // we only draw the focus if we are focus control and if the current thumbnail is visible
				
				if (thumbComp.isFocusControl()) {
					GC gc = event.gc;
					// The focus rectangle is drawn one pixel outside the button for
					// currentSelected. Nothing is drawn when that index is off screen.
					Thumbnail currentFocusThumb = getThumbnailAt(currentSelected);
					if (currentFocusThumb != null) {
						Point loc = currentFocusThumb.getLocation();
						Point size = currentFocusThumb.getSize();
						gc.drawFocus(loc.x-1, loc.y-1, size.x+2, size.y+2);
					}
				}
			}
		});
		
		// Focus changes are copied into plain Events and re-fired on the parent, so listeners
		// there see focus moving in and out of the grid.
		thumbComp.addFocusListener(new FocusAdapter() {
			 
			 private Event mapEvent(FocusEvent e) {
				 Event event = new Event();
				 event.time = e.time;
				 event.display = e.display;
				 event.widget = e.widget;
				 event.data = e.data;
				 return (event);
			 }
			 
			@Override
			public void focusGained(FocusEvent e)
			{
				displaySelection();
				Event event = this.mapEvent(e);
				event.type = SWT.FocusIn;
				thumbComp.getParent().notifyListeners(SWT.FocusIn, event);
			}
		
			@Override
			public void focusLost(FocusEvent e)
			{
				displaySelection();
				Event event = this.mapEvent(e);
				event.type = SWT.FocusOut;
				thumbComp.getParent().notifyListeners(SWT.FocusOut, event);
			}
		});

	// One wheel step scrolls one row, or a page of heightCapacity rows with Ctrl, clamped to
	// between 0 and maxFullScroll. A negative count scrolls down. Example: maximum 10, index 8,
	// page 3 gives 11, clamped to 10.
	thumbComp.addListener(SWT.MouseWheel,
			new Listener () {
				@Override
				public void handleEvent (Event event) {
			        if (widthCapacity == 0) {
			        	return;
			        }
			        final int maxFullScroll = Math.max((medias.size()-1)/widthCapacity - (heightCapacity - 1) , 0);
			        // Reset first, so a step at either end leaves scrolling at none and triggers
			        // no update.
			        scrolling = SCROLLNONE;
			        //TODO salter des lignes
					if ((event.stateMask & SWT.CTRL) == 0) { // Standard navigation
				        if (event.count < 0) {
				        	if (scrollIndex < maxFullScroll) {
				        		scrollIndex++;
				        		scrolling = SCROLLDOWN;
				        	}
				        } else {
				        	if (scrollIndex > 0) {
				        		scrollIndex--; 
				        		scrolling = SCROLLUP;
				        	}
				        }
					    // The scroll bar is synced even when nothing moved.
					    vBar.setSelection(scrollIndex);	
						if (scrolling != SCROLLNONE) {
							thumbsStartIndex = scrollIndex*widthCapacity;
							updateThumbnails(false, false, false);
						}
					} else { // CTRL pressed: scroll by a page
				        if (event.count < 0) {
				        	if (scrollIndex < maxFullScroll) {
				        		scrollIndex += heightCapacity;
				        		if (scrollIndex > maxFullScroll) {scrollIndex = maxFullScroll;}
				        		scrolling = SCROLLDOWN;
				        	}
				        } else {
				        	if (scrollIndex > 0) {
				        		scrollIndex -= heightCapacity;
				        		if (scrollIndex < 0) {scrollIndex = 0;}
				        		scrolling = SCROLLUP;
				        	}
				        }
						vBar.setSelection(scrollIndex);	
						if (scrolling != SCROLLNONE) {
							thumbsStartIndex = scrollIndex*widthCapacity;
							// A page move is still labelled SCROLLDOWN or SCROLLUP, so
							// layoutForced is passed to make updateThumbnails rebuild instead of
							// shifting one row.
							updateThumbnails(true, false, true);
						}
						
					}
					
				}
			});
		
		thumbComp.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent event)
			{
				// doit set to true lets traversal keys such as Tab move focus out of the grid.
				event.doit = true;
			}
		});
		
		// Arrow keys move one item or one row, and Page keys move a screen
		// (widthCapacity*heightCapacity), clamped to the list. Example: 5 columns at index 12,
		// ARROW_UP gives 7. The new index goes through selectThumb with the modifier mask, so
		// Shift extends a range, then scrollToView brings it on screen.
		thumbComp.addKeyListener( new KeyAdapter () {
			@Override
			public void keyPressed (KeyEvent e)
			{
				int newIdx = currentSelected;
				switch (e.keyCode) {
				case SWT.ARROW_UP : {
					newIdx = Math.max(newIdx-widthCapacity, 0);
				} break;
				case SWT.ARROW_DOWN : {
					newIdx = Math.min(newIdx+widthCapacity, medias.size()-1);
				} break;
				case SWT.ARROW_LEFT : {
					newIdx = (newIdx > 0) ? (newIdx-1) : newIdx;
				} break;
				case SWT.ARROW_RIGHT : {
					newIdx = (newIdx < medias.size()-1) ? (newIdx+1) : newIdx;
				} break;
				
				case SWT.PAGE_UP : {
					newIdx = Math.max(newIdx-widthCapacity*heightCapacity, 0);
				} break;
				case SWT.PAGE_DOWN : {
					newIdx = Math.min(newIdx+widthCapacity*heightCapacity, medias.size()-1);
				} break;
				}
				if (newIdx != currentSelected) {
					currentSelected = newIdx;
					selectThumb(currentSelected, e.stateMask);
					scrollToView(currentSelected);
				}
			}
		} );
	
	}

	public Vector<MediaReference> getSelection()
	{
		// Returns MediaLib's selection vector itself, not a copy made here.
		return (mediaLib.getSelection());
	}

	public void selectionChange()
	{
		this.displaySelection();
	}
	
	/**
	 * Maps a media index to its button, or null when the index is outside the visible window.
	 */
	private Thumbnail getThumbnailAt(int mediaIndex)
	{
		mediaIndex -= this.thumbsStartIndex;
		if ((mediaIndex < 0) || (mediaIndex >= this.thumbsCapacity)) { return (null);}
		return (this.vThumbs.get(mediaIndex));
	}
	
	/**
	 * Refreshes the device check, then turns MediaLib's status into an icon and a text for one
	 * button. It sets the caption, icon and hidden flag.
	 */
	private void updateThumbnailStatus(final Thumbnail thumb, MediaReference mediaRef, String caption)
	{
		Image img = null;
		String statusText = "";
		mediaLib.checkItemOnCurrentDevice(mediaRef, false);
		StatusInfo statInfo = mediaLib.getMediaStatus(mediaRef);
		switch (statInfo.getStatus())
		{
		// Status codes 1 and 2 use the warning and error icons. Each appends the cause, looked up
		// as a message key, and the details when they are not empty.
		case 1: {
			img = UIUtil.getIcon(thumb.getDisplay(), "16-status-warning.png");
			statusText = LocaleMessageManager.getInstance().getMessage("$ui.Warning");
			if (!statInfo.getMessageInfo().getCause().equals("")) {
				statusText += ("\n" + LocaleMessageManager.getInstance().getMessage(
						statInfo.getMessageInfo().getCause()));
			}
			if (!statInfo.getMessageInfo().getDetails().equals("")) {
				statusText += ("\n" + statInfo.getMessageInfo().getDetails());
			}
		} break;
		case 2: {
			img = UIUtil.getIcon(thumb.getDisplay(), "16-status-error.png");
			statusText = LocaleMessageManager.getInstance().getMessage("$ui.Error");
			if (!statInfo.getMessageInfo().getCause().equals("")) {
				statusText += ("\n" + LocaleMessageManager.getInstance().getMessage(
						statInfo.getMessageInfo().getCause()));
			}
			if (!statInfo.getMessageInfo().getDetails().equals("")) {
				statusText += ("\n" + statInfo.getMessageInfo().getDetails());
			}
		} break;
		case 4: {
			img = UIUtil.getIcon(thumb.getDisplay(), "16-status-waiting.png");
			statusText = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
		} break;
		case 5: 
			// Under status 5 the phase code picks the icon and label. Unlisted phases get the
			// unknown icon.
			switch (statInfo.getPhase())
			{
			case 16: {
				img = UIUtil.getIcon(thumb.getDisplay(), "16-status-waiting.png");
				statusText = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
			} break;
			case 256: {
				img = UIUtil.getIcon(thumb.getDisplay(), "16-status-refresh.png");
				statusText = LocaleMessageManager.getInstance().getMessage("$ui.Downloading");
			} break;
			case 1048576: {
				img = UIUtil.getIcon(thumb.getDisplay(), "16-sync.png");
				statusText = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
			} break;
			case 4096: {
				img = UIUtil.getIcon(thumb.getDisplay(), "16-status-transform.png");
				statusText = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
			} break;
			case 65536: {
				img = UIUtil.getIcon(thumb.getDisplay(), "16-status-transform.png");
				statusText = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
			} break;
			default : // should not happen
				img = UIUtil.getIcon(thumb.getDisplay(), "16-status-unknown.png");
				statusText = "";
				break;
			}
		break;
		// For other statuses, being on the device takes priority. Otherwise status 0 gets the OK
		// icon and anything else gets no icon.
		default : {
			if (statInfo.isOnDevice()) {
				img = UIUtil.getIcon(thumb.getDisplay(), "16-status-sync.png");
				statusText = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
			} else {
				if (statInfo.getStatus() == 0) {
					img = UIUtil.getIcon(thumb.getDisplay(), "16-status-ok.png");
					statusText = LocaleMessageManager.getInstance().getMessage("$ui.OK");
				} else {
					img = null; // Not on device
					statusText = "";
				}
			}
		}// No Activity though maybe on device
		} // End switch
	   thumb.setCaptionTextAndIcon(caption, img, mediaRef.isHidden());
	}
	
	/**
	 * Updates the caption and status of one media, and only if it is currently on screen. A null
	 * or empty caption falls back to the title. The position found in mediaLib.getMedias() is used
	 * as a media index for this viewer's window.
	 */
	public void updateItemStatus(MediaReference mediaRef, String caption)
	{
		boolean setText = (caption != null) && !(caption.equals(""));
		
		if (mediaRef != null) {
			int idx = mediaLib.getMedias().indexOf(mediaRef);
			if (idx > -1) {
				Thumbnail thumb = getThumbnailAt(idx);
				if (thumb != null) {
					
					updateThumbnailStatus(thumb, mediaRef, setText ? caption : mediaRef.getTitle());
					
				}
			}

		}
	}
	
	public boolean isFocusControl()
	{
		// Returns false once disposed, where calling isFocusControl would throw.
		if (!thumbComp.isDisposed()) {			
			return (this.thumbComp.isFocusControl());
		} else {
			return (false);
		}
	}
	
	public boolean forceFocus()
	{
		return (this.thumbComp.forceFocus());
	}

	public void initDragAndDrop(Dropable dropableContainer)
	{
		// Registers the grid as a drop target that accepts move operations.
		dropableContainer.createDropTarget(thumbComp, DND.DROP_MOVE);
	}
	
	public void addCustomKeyListener(KeyListener listener)
	{
		this.thumbComp.addKeyListener(listener);
	}
	
	/**
	 * Runs on the UI thread. It puts the loaded image into whichever slot still holds the
	 * placeholder: the row below, a visible button, or the row above. If no slot holds it, the
	 * loaded image is disposed.
	 */
	private class ThumbnailLoaded implements Runnable {
		
		private Image tmpImg = null;
		private Image newImg = null;
		private boolean bError = false;
		
		public ThumbnailLoaded(Image tmpImg, Image newImg, boolean bError) {
			this.tmpImg = tmpImg;
			this.newImg = newImg;
			this.bError = bError;
		}
		
		public void run()
		{
			// exec asynchrone : ca devrait assurer la synchro 'asynchrone' 
			if ((ThumbnailViewer.this.tpExec == null) || ThumbnailViewer.this.tpExec.isShutdown()
					|| ThumbnailViewer.this.thumbComp.isDisposed() || this.bError) {this.newImg.dispose(); return;}
			boolean attached = false;
			try {
				int idx = -1;
				
				// Inserting at the same index keeps the prefetched row aligned with its columns.
				if ((idx = ThumbnailViewer.this.vPostImages.indexOf(this.tmpImg)) > -1) {
					ThumbnailViewer.this.vPostImages.remove(this.tmpImg);
					ThumbnailViewer.this.vPostImages.insertElementAt(this.newImg, idx);
					attached = true;
				} else {
					Iterator<Thumbnail> i = ThumbnailViewer.this.vThumbs.iterator();
					while (i.hasNext()) {
						Thumbnail thumb = i.next();
						if (thumb.isDisposed() || (thumb.getImage() != this.tmpImg)) {continue;}
						thumb.setImage(this.newImg);
						attached = true;
						// Stops at the first matching button. The finally block still runs and
						// disposes the placeholder, which the button no longer shows.
						return;
					}
				
					if ((idx = ThumbnailViewer.this.vPreImages.indexOf(this.tmpImg)) > -1) {
						ThumbnailViewer.this.vPreImages.remove(this.tmpImg);
						ThumbnailViewer.this.vPreImages.insertElementAt(this.newImg, idx);
						attached = true;
					} 
				}
			
			} finally {
				if (!attached) {
					this.newImg.dispose();
				}
				// Past the initial check, the placeholder is disposed on every path, since its
				// slot now holds the loaded image or no longer exists.
				this.tmpImg.dispose();
			}
		}
		
	}	
}
