/*
 * Shows image references from a photo library directory in a virtual SWT tree with six columns,
 * and keeps its view settings in ApplicationProperties: show-all flag, list visibility, sort
 * column and direction, and column order. The constructor picks the directory and restores the
 * show-all and list-visible flags. createListComp then builds the tree, and its SetData listener
 * fills rows lazily from getMedias(). isMediaVisible applies the folder, search and type filters,
 * and sortMedias orders getMedias() by the current sort column. saveSettings writes the state back
 * under the keys read at startup, and a double-click opens the selected image in a viewer created
 * once.
 */
package com.galretia.userinterface.inputplugins.medialibs.photo;

import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medias.ImageMediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.PhotoLibEvent;
import com.galretia.userinterface.imageviewer.ImageViewDialog;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public final class PhotoLib extends MediaLib
{
	// different columns positions in the table
	private static final int COLFOLDER          = 0;
	private static final int COLNAME            = 1;
	private static final int COLSTATUS          = 2;
	private static final int COLSIZE            = 3;
	private static final int COLDATE            = 4;
	private static final int COLEXT             = 5;
	/**
	 * NBCOLUMNS sizes the array built in createListComp, and changeLanguageNoFill indexes
	 * getColumns() with these constants, so the indices must stay 0 to 5 in creation order.
	 */
	private static final int NBCOLUMNS          = 6;
	
	/**
	 * Each default width below is passed with its property name to addTableColumn when the column
	 * is created.
	 */
	private static final int COLFOLDERDEFAULTWIDTH = 200;
	private static final String COLFOLDERATTNAME = "PL_FOLDERCOLSIZE";
	
	private static final int COLNAMEDEFAULTWIDTH = 250;
	private static final String COLNAMEATTNAME = "PL_NAMECOLSIZE";
	
	private static final int COLSTATUSDEFAULTWIDTH = 70;
	private static final String COLSTATUSATTNAME = "PL_STATUSCOLSIZE";
	
	private static final int COLSIZEDEFAULTWIDTH = 70;
	private static final String COLSIZEATTNAME = "PL_SIZECOLSIZE";
	
	private static final int COLDATEDEFAULTWIDTH = 150;
	private static final String COLDATEATTNAME = "PL_DATECOLSIZE";
	
	private static final int COLEXTDEFAULTWIDTH = 75;
	private static final String COLEXTATTNAME = "PL_EXTCOLSIZE";
	
	/**
	 * Read in createListComp and written by saveSettings as decimal strings.
	 */
	private static final String SORTCOLATTNAME = "PL_SORTCOL";
	private static final String SORTDIRATTNAME = "PL_SORTDIR";
	/**
	 * Both keys are read in init, with defaults false and true, and written back by saveSettings.
	 */
	public static final String PHOTOLIBSHOWALL = "PHOTOLIBSHOWALL";
	public static final String PHOTOLIBLISTVISIBLE = "PHOTOLIBLISTVISIBLE";
	/**
	 * Stored as comma-separated column indices with no brackets or spaces, as built in
	 * saveSettings.
	 */
	private static final String PHOTOLIBCOLSORDER = "PL_COLSORDER";
	/**
	 * Null until the first showImageViewer call, then reused for every later image.
	 */
	private ImageViewDialog imageViewDialog;
	
	public PhotoLib()
	{
        super(0, 128);
		init(PhotoLibDirectory.getInstance());
	}
	
	public PhotoLib(PhotoLibDirectory photoLibDir)
	{
        super(0, 128);
		init(photoLibDir);
	}

	private void init(PhotoLibDirectory photoLibDir)
    {
		setMediaDir(photoLibDir);
		setShowAll(ApplicationProperties.getInstance().getBooleanValue(false, PHOTOLIBSHOWALL));
		
		// The list is forced visible when thumbnails are unavailable, whatever value was stored.
		setListVisible(ApplicationProperties.getInstance().getBooleanValue(true, PHOTOLIBLISTVISIBLE) || !SystemProperties.getInstance().hasFeatureThumbnails());
	}
	
    /**
     * Slot 0 of the type filter has the empty value for all types, which isMediaVisible treats as
     * no extension check; with extensions ["jpg","png"] the data is ["", "jpg", "png"] and the
     * labels are [AllTypes, "JPG", "PNG"].
     */
    protected void fillFilterGroup()
    {
        String[] searchData = {LocaleMessageManager.getInstance().getMessage("$ui.AllFields"),
                LocaleMessageManager.getInstance().getMessage("$ui.FolderHeader"),
                LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"),
                LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")};
        Vector<String> exts = AllowedExtensions.getImage();
        String[] filterTypesData = new String[exts.size() + 1];
        String[] filterTypesLabels = new String[exts.size() + 1];
        filterTypesData[0] = "";
        filterTypesLabels[0] = LocaleMessageManager.getInstance().getMessage("$ui.AllTypes");
        // Starts at 1 and reads exts at i-1 because slot 0 is taken by the all-types entry.
        for (int i = 1; i < filterTypesLabels.length; i++)
        {
            filterTypesData[i] = exts.get(i-1);
            filterTypesLabels[i] = exts.get(i-1).toUpperCase();
        }
        fillFilterGroup(searchData, filterTypesData,filterTypesLabels);
    }
    
	protected void createListComp(final Composite comp)
	{
		ToolTipTracker toolTipTracker = ToolTipTracker.getInstance(comp.getShell());
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        int topStyle = Skinner.getInstance().getStyleBits(".list", comp, 0);
		// SWT.VIRTUAL makes the tree ask for row contents only when rows are shown, through the
		// SetData listener below.
		Tree tree = new Tree(comp, topStyle | SWT.V_SCROLL | SWT.MULTI | 0x40000 | SWT.FULL_SELECTION | SWT.VIRTUAL);
		Skinner.getInstance().skinThis(".list", tree);
		setMediaList(tree);
	    tree.setLayoutData(gridData);
		// creation of the different columns
		tree.setHeaderVisible(true);

        // event.index is the row position in getMedias(); a row past the end of that list is left
        // blank.
        tree.addListener (SWT.SetData, new Listener () {
			public void handleEvent (Event event) {
				TreeItem item = (TreeItem) event.item;
				int index = event.index;
				if (index < getMedias().size())
				{
					MediaReference ref = getMedias().get(index);
					updateVirtualItem(item, ref);
				}
			}
		});

		TreeColumn[] tablecolumns = new TreeColumn[NBCOLUMNS];

		tablecolumns[COLFOLDER] = addTableColumn(tree, 0, COLFOLDERDEFAULTWIDTH, COLFOLDERATTNAME);
		tablecolumns[COLFOLDER].setText(LocaleMessageManager.getInstance().getMessage("$ui.FolderHeader"));

		tablecolumns[COLNAME] = addTableColumn(tree, 0, COLNAMEDEFAULTWIDTH, COLNAMEATTNAME);
		tablecolumns[COLNAME].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));

		tablecolumns[COLSTATUS] = addTableColumn(tree, 0, COLSTATUSDEFAULTWIDTH, COLSTATUSATTNAME);
		tablecolumns[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));

		tablecolumns[COLSIZE] = addTableColumn(tree, SWT.RIGHT, COLSIZEDEFAULTWIDTH, COLSIZEATTNAME);
		tablecolumns[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));

		tablecolumns[COLDATE] = addTableColumn(tree, 0, COLDATEDEFAULTWIDTH, COLDATEATTNAME);
		tablecolumns[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));

		tablecolumns[COLEXT] = addTableColumn(tree, 0, COLEXTDEFAULTWIDTH, COLEXTATTNAME);
		tablecolumns[COLEXT].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));

		// create sort indicator
		int proposedSortCol = ApplicationProperties.getInstance().getIntValue(getSortColumn(), SORTCOLATTNAME);
		// Falls back to the current sort column when nothing is stored; the value indexes
		// tablecolumns below, so it must be between 0 and 5.
		setSortColumn(proposedSortCol);
		int proposedSortDir = ApplicationProperties.getInstance().getIntValue(getSortDir(), SORTDIRATTNAME);
		setSortDir(proposedSortDir);
				
	    String colsOrder = ApplicationProperties.getInstance().getValue(PHOTOLIBCOLSORDER);
	    // Runs after all six columns exist, so the stored order refers to real columns.
	    applyColumnsOrder(colsOrder);
	    
		tree.setSortColumn (tablecolumns[getSortColumn()]);
		tree.setSortDirection (getSortDir());

		// Both single and default selection go to selectionChange.
		tree.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected(SelectionEvent e) 
			{
				selectionChange();
			}
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				selectionChange();
			}
		});

		tree.addMouseListener (new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				launchCurrent();
			}
		});
		
		initContextMenu(tree);
		toolTipTracker.activateHoverHelp(tree);
        
	}
	
    /**
     * Relabels columns through getColumns(), which SWT returns in creation order even if the user
     * reordered them, then rebuilds the filter labels and lays out the dialog again.
     */
    protected void changeLanguageNoFill()
    {
        TreeColumn[] tablecolumns = getMediaList().getColumns();
        tablecolumns[COLFOLDER].setText(LocaleMessageManager.getInstance().getMessage("$ui.FolderHeader"));
        tablecolumns[COLNAME].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
        tablecolumns[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
        tablecolumns[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));
        tablecolumns[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));;
        tablecolumns[COLEXT].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));
        fillFilterGroup();
        getDialogContent().layout(true, true);
    }
    
	/**
	 * Has three stages: a missing file is hidden at once; then the folder filter runs, where a
	 * null folder shows everything, "Virtual" shows only dropped files, and any other folder must
	 * be a parent of the file; then the search and type filters run.
	 */
	protected boolean isMediaVisible(MediaReference ref){
		if (!FileHelper.fileExist(ref.getPath()))
		{// handle the case of files that have been deleted
			return false;
		}
		boolean visible=true;
		FilterTree filterTree = getFilterTree();
		if (filterTree != null)
		{// check if it matches browsing filter
			String pathToLookFor = filterTree.getCurrentFolder();
			Collection<?> dropped = getMediaDir().getFiles("Virtual");
			visible = pathToLookFor==null ||
					(pathToLookFor.equals("Virtual") && dropped!=null && dropped.contains(ref)) || 
					FileHelper.isParentFolder(new File(pathToLookFor), new File(ref.getPath()));
		}
		if (!visible)
		{// don't check this file if it is not in folder visible by user
			// (optimisation)
			return false;
		}
		// check if it matches search filter
		String filtervalue = getSearchFilter().getFilterTypeValue();
		// The search filter sees folder, title and formatted date; the cast requires every
		// reference here to be an ImageMediaReference.
		String[] tocheck = {((ImageMediaReference)ref).getFolder(),ref.getTitle(), LocaleMessageManager.getInstance().getUserDateTimeString(new Date(ref.getFileDate()))};
		// The extension is compared ignoring case, so filter "jpg" accepts extension "JPG".
		visible &= getSearchFilter().match(tocheck) && (filtervalue.length()==0 || ref.getFileExt().equalsIgnoreCase(filtervalue));
		return visible;		
	}
	
	/**
	 * Fills every column, and stores tooltip text under "TIP_TEXT" plus the column number, except
	 * the folder column, which uses "TIP_TEXT".
	 */
	protected void updateItem(TreeItem item, MediaReference ref)
	{
		String folderShort = ((ImageMediaReference)ref).getFolder();
		// The cell shows the short folder, while the tooltip gets the path with its last segment
		// removed and its final character dropped; substring needs a non-empty result.
		String folder=FileHelper.removeLastFolder(((ImageMediaReference)ref).getPath());
		folder = folder.substring(0, folder.length()-1);
		item.setText(COLFOLDER, folderShort);
		item.setData("TIP_TEXT", folder);
		
		// Gives "16-item-image.png", or "16-item-image-disable.png" with grey text for hidden
		// media.
		String icone = "16-item-image";
		if (ref.isHidden())
		{
			icone+="-disable";
			item.setForeground(item.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
		icone+=".png";
		item.setImage(COLNAME, UIUtil.getIcon(getMediaList().getDisplay(), icone));

		
		// only titles of imported images, else file name
		String title = ref.getTitle();
		// Untitled references show their file name instead.
		if (title.equals(""))
		{
			title = (new File(ref.getPath())).getName();
		}
		item.setText(COLNAME, title);
		item.setData("TIP_TEXT0", title);

        // The status column and its tooltip are filled by the shared updateItemStatus helper.
        updateItemStatus(item, ref, "");

		String shortSize = LocaleMessageManager.getInstance().getShortSize(ref.getFileSize())	;	
		item.setText(COLSIZE, shortSize);
		item.setData("TIP_TEXT3", shortSize);

		String fulldate = LocaleMessageManager.getInstance().getUserDateTimeString(new Date(ref.getFileDate()));
		item.setText(COLDATE, fulldate);
		item.setData("TIP_TEXT4", fulldate);

		// The extension is shown in upper case, with "jpg" becoming "JPG".
		String ext = ref.getFileExt().toUpperCase();
		if (ext == null) ext = "";
		ext = ext.toUpperCase();
		item.setText(COLEXT, ext);
		item.setData("TIP_TEXT5", ext);
	}

	// sort medias with given field and direction
	protected void sortMedias()
	{
		// Most columns use the inherited sort helpers; only the folder column is sorted here.
		if (getSortColumn() == COLNAME)
		{
			sortOnTitle();
		}
		else if (getSortColumn() == COLSTATUS)
		{
			sortOnStatus();
		}
		else if (getSortColumn() == COLSIZE)
		{
			sortOnSize();
		}
		else if (getSortColumn() == COLDATE)
		{
			sortOnDate();
		}
		else if (getSortColumn() == COLEXT)
		{
			sortOnType();
		}
		else if (getSortColumn() == COLFOLDER)
		{
			//reverse is done internaly
			Collections.sort(getMedias(), new Comparator<MediaReference>() {
				public int compare(MediaReference object1, MediaReference object2) {
					int res = compareStrings(((ImageMediaReference)object1).getFolder(), ((ImageMediaReference)object2).getFolder());
					// SWT.UP keeps the compareStrings order; any other direction negates it.
					if (getSortDir()==SWT.UP)
					{
						return res;
					}
					else
					{
						return -res;
					}
				}
			});
		}
	}

	/**
	 * Builds the menu in this order: synchronize, send-to if the feature is on, a separator and
	 * show/hide if that feature is on, then remove from dropped files.
	 */
	protected void updateContextMenu(){
		addSynchronizeItem(getContextMenu());
		if (SystemProperties.getInstance().hasFeatureSendTo())
		{
			addSendToItem(getContextMenu());
		}
		if (SystemProperties.getInstance().hasFeatureShowHideMedia())
		{
			new MenuItem(getContextMenu(), SWT.SEPARATOR);
			addShowHideItem(getContextMenu());
		}
		addRemoveFromDroppedFilesItem(getContextMenu());
	}

	/**
	 * The dialog is built lazily with the directory's media filter and opened on the media's path.
	 */
	public void showImageViewer(MediaReference media){
		if (imageViewDialog==null)
		{// instantiate image viewer on demand
			imageViewDialog = new ImageViewDialog(getParentUI().getTopUI().getShell(), getMediaDir().getMediaFilter());
		}
		imageViewDialog.show(media.getPath());
	}

	/**
	 * Writes every setting read in init and createListComp, so the next start restores the same
	 * view.
	 */
	protected void saveSettings()
	{
		ApplicationProperties.getInstance().setValue(SORTCOLATTNAME, String.valueOf(getSortColumn()));
		ApplicationProperties.getInstance().setValue(SORTDIRATTNAME, String.valueOf(getSortDir()));
		ApplicationProperties.getInstance().setValue(PHOTOLIBLISTVISIBLE, String.valueOf(isListVisible()));
		ApplicationProperties.getInstance().setValue(PHOTOLIBSHOWALL, Boolean.toString(isShowAll()));
        // A column order of [1, 0, 2, 3, 4, 5] becomes "[1,0,2,3,4,5]", and the substring below
        // strips the brackets to store "1,0,2,3,4,5".
        String order=Arrays.toString(getMediaList().getColumnOrder()).replace(", ", ",");
        ApplicationProperties.getInstance().setValue(PHOTOLIBCOLSORDER, order.substring(1, order.length()-1));
	}

	@Override
	public Vector<String> getAllowedExtensions() {
		// only image types in PhotoLib
		return AllowedExtensions.getImage();
	}

	/**
	 * Photo media can only be output as images.
	 */
	@Override
	public Vector<OutputType> getPossibleOutputs() {
		Vector<OutputType> res = new Vector<OutputType>();
		res.add(OutputType.Image);
		return res;
	}

	@Override
	public void launchCurrent() {
		if (getMediaList().getSelection().length==1)
		{
			showImageViewer(getMedias().get(getMediaList().indexOf(getMediaList().getSelection()[0])));
		}			
	}

	@Override
	public String getManageFolderText() {
		return LocaleMessageManager.getInstance().getMessage("$ui.ManageFoldersImages");
	}

	/**
	 * Gives the inherited code the status column index.
	 */
	@Override
	protected int getCOLSTATUS() {
		return COLSTATUS;
	}
	/**
	 * The event carries this library as its source along with the given id.
	 */
	@Override
    public MediaLibEvent getMediaLibEvent(int id)
    {
	    return new PhotoLibEvent(this, id);
    }
}
