/*
 * Shows the flows of a wallet as a one-column SWT table: each row has a thumbnail icon, with the
 * flow name, channel description and date drawn by hand. displayWallet syncs the table rows with
 * the model's flow iterator and keeps row i tied to flow i, so selectionChange, getSelection and
 * updateSelection can map between table indices and flow identifiers. Icons come from a disk cache
 * first, then a waiting icon, while a task on a thread pool fetches the real image and swaps it in
 * on the UI thread. createUI must run before the other UI methods, because they use the table and
 * label it builds.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Displays a list of flows in a wallet
 */
public final class WalletFlows extends SideTabItem {

    /**
     * Single-column table holding one item per flow, in the same order as the wallet model's
     * flows.
     */
    private Table table = null;
    /**
     * Wallet last passed to displayWallet; index lookups in the selection methods go through it.
     */
    private WalletModel walletModel = null;

    private Menu contextMenu = null;

    /**
     * Clickable label at the bottom of the tab that switches the top UI to the podcasts tab.
     */
    private DDCLabel podcastDirLabel;

    /**
     * Pool that runs the background icon loading tasks started by loadIcon.
     */
    private ThreadPool tPool = new ThreadPool();
    private DropTarget dropTarget;
    /**
     * Data key under which each TableItem stores the FlowProperties it shows; matching by it uses
     * object identity, not equals.
     */
    private static final String FLOWPROP = "FLOWPROP";

    /**
     * Height in pixels of the bottom strip used by the podcast directory label; the table stops
     * this far above the bottom.
     */
    private static final int ADDBUTTONSIZE = 18;
    /**
     * Pixels taken off the column width for item width and text width in the paint listener.
     */
    private static final int COLUMNMARGIN = 8;

    /** icon displayed when a flow icon is loading  */
    private static final String WAITINGICON = "96-unknown.png";
    /**
     * Fallback icon name passed to the background task as the alternate image.
     */
    private static final String DEFAULTICON = "64-podcast.png";
    /**
     * Edge size given to thumbnails, and the icon width assumed when an item has no image yet.
     */
    private final static int FLOWICONSIZE = 64;
    private static final int TEXTVSPACE = 2;
    private static final int TEXTTOP = 2;
    private static final int TEXTLEFT = 2;


    /**
     * create a new WalletFlows
     */
    public WalletFlows() {
        super();
    }

    /**
     * create a new WalletFlows
     *
     * @param parentUI
     * @param tab
     */
    public WalletFlows(WalletEditorUI parentUI, SideTab tab) {
        super(parentUI, tab);

    }


    @Override
	public void changeLanguage() {
        // Needs createUI to have run first, since the label is created there; pack and layout let
        // the label resize to the new text length.
        setPodcastDirLabelText();
        podcastDirLabel.pack();
        podcastDirLabel.getParent().layout();
    }

    /**
     * creates the UI
     *
     * @see com.galretia.userinterface.util.SideTabItem#createUI()
     */
    @Override
	public void createUI() {
        // Without a Composite there is nowhere to build the widgets, so the tab stays empty and
        // table remains null.
        if (!(getControl() instanceof Composite))
            return;
        Composite mainComposite = getControl();
        mainComposite.setLayout(new FormLayout());
        // main component zone is a list
        this.table = new Table(mainComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
        		| SWT.FULL_SELECTION);

        Skinner.getInstance().skinThis(".flows",this.table);
        // The column is always sized to the client width by sizeColumns, so a horizontal bar is
        // never needed.
        this.table.getHorizontalBar().setEnabled(false);
        this.table.getHorizontalBar().setVisible(false);

        // The table fills the tab except an ADDBUTTONSIZE strip at the bottom, which the label
        // below takes.
        FormData tiData = new FormData();
        tiData.top = new FormAttachment(0);
        tiData.bottom = new FormAttachment(100,-1 *ADDBUTTONSIZE);
        tiData.left = new FormAttachment(0);
        tiData.right = new FormAttachment(100);
        this.table.setLayoutData(tiData);

        // A single hidden-header column; its contents are painted by the listener added in
        // addItemBgPaintListener.
        this.table.setHeaderVisible(false);
        TableColumn column = new TableColumn(this.table, SWT.NONE, 0);
        column.setMoveable(false);
        column.setResizable(false);

        // Hover help here can read the TIP_TEXT0 data that updateFlow sets on each item.
        ToolTipTracker.getInstance(this.table.getShell()).activateHoverHelp(this.table);

        this.podcastDirLabel = new DDCLabel(mainComposite, SWT.NONE);
        Skinner.getInstance().skinThis(".grayed", this.podcastDirLabel);
        setPodcastDirLabelText();
        this.podcastDirLabel.setCursor(CursorStock.getCursor(this.podcastDirLabel.getDisplay(), SWT.CURSOR_HAND));
        this.podcastDirLabel.setImage(UIUtil.getIcon(this.podcastDirLabel.getDisplay(), "16-poddir.png"));
        this.podcastDirLabel.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseUp(MouseEvent mEvent) {
                getWalletEditorUI().getTopUI().switchTab("PODCASTS", null);
            }
        });

        // The label is pinned to the bottom-right corner, in the same 18-pixel strip the table
        // leaves free.
        FormData podcastDirData = new FormData();
        podcastDirData.top = new FormAttachment(100, -1*ADDBUTTONSIZE);
        podcastDirData.bottom = new FormAttachment(100);
        podcastDirData.right = new FormAttachment(100);
        this.podcastDirLabel.setLayoutData(podcastDirData);
        // listeners
        addListeners();
        // drag & drop
        this.dropTarget = new DropTarget(this.table, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
    }

    /**
     * sets the podcast directory label from the menu text, without its shortcut and mnemonic
     */
    private void setPodcastDirLabelText() {
        String menuText = LocaleMessageManager.getInstance().getMessage("$ui.PodcastDir");
        // The text is cut at the tab only when the tab is past position 0, and every ampersand is
        // then removed, so "&Podcast directory\tCtrl+P" becomes "Podcast directory".
        int tabIndex = menuText.indexOf("\t");
        if (tabIndex > 0)
            menuText = menuText.substring(0, tabIndex);
        menuText = menuText.replace("&", "");
        this.podcastDirLabel.setText(menuText);
    }

    /**
     * Fill views with the Flows form the given wallet
     * update immediately
     *
     * @param newWalletModel The wallet to display.
     */
    public void displayWallet(WalletModel newWalletModel) {
        // Items are reused by position: a row is kept only if the item at the same index already
        // holds the very same FlowProperties object; otherwise a new item is inserted there.
        this.walletModel = newWalletModel;
        // Redraw stays off while rows are inserted and removed, and is turned back on at the end.
        this.table.setRedraw(false);

        // populate the table with the flows of the wallet
        int indexTable = 0;
        for (Iterator<FlowProperties> it = this.walletModel.getFlowIterator(); it.hasNext();) {
            FlowProperties current = it.next();
            // the current flow must be at indexTable:
            // keep the existing item if it already shows this flow,
            // or add a new one if not
            TableItem currentItem;
            // Inserting instead of replacing shifts stale items down. With table [A,B] and flows
            // [B], index 0 holds A, so a new B is inserted giving [B,A,B], and the trailing two
            // items are then removed.
            if ((indexTable < table.getItemCount()) &&
                (table.getItem(indexTable).getData(FLOWPROP) == current)) {
            } else {
                // creates and initialize a new TableItem
                currentItem = new TableItem(this.table,SWT.NONE,indexTable);
                currentItem.setData(FLOWPROP, current);
                // Each item's image is disposed together with the item, since setImage makes each
                // item the owner of the image it shows.
                currentItem.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent disposeEvent) {
                        TableItem disposedItem = (TableItem) disposeEvent.widget;
                        if (disposedItem.getImage(0) != null)
                            disposedItem.getImage().dispose();
                    }
                });
                // Only newly created items get their icon and tooltip set here; reused items keep
                // theirs until updateFlow(FlowProperties) is called.
                updateFlow(currentItem, current);
            }
            indexTable++;
        }

        // Items beyond the last flow belong to flows no longer in the wallet, so they are removed
        // in one range call.
        if (indexTable < table.getItemCount())
            table.remove(indexTable, table.getItemCount() - 1);


        // Selection is reapplied from the editor because rows may have been inserted or removed.
        updateSelection();
        this.table.setRedraw(true);
    }

    /**
     * @param currentItem
     * @param current
     */
    private void updateFlow(TableItem currentItem, FlowProperties current) {
        // Column text is blank on purpose: the name and other lines are drawn by drawFlowInfo
        // during PaintItem.
        currentItem.setText(0, "");
        loadIcon(currentItem, current);
        // The tooltip is the flow name, plus the channel description on a second line when it is
        // non-empty and differs from the name; a null name gives the description alone.
        String name = current.getName(); 
        if (current.getHistory().getRssChannel() != null) {
            String subTitle = current.getHistory().getRssChannel().getDescription();
            if (subTitle != null &&
                !subTitle.equals("") &&
                !subTitle.equals(name)) {
                name = (name == null) ? subTitle : name + "\n" + subTitle;
            }
        }
        currentItem.setData("TIP_TEXT0",name);
    }

    /**
     * callback for the draw the content of the flow
     * @param gc
     * @param x
     * @param y
     * @param width
     * @param height
     * @param flow
     * @param selected 
     */
    private void drawFlowInfo(GC gc,int x,int y,int width,int height, FlowProperties flow,boolean selected) {
        // Draws up to three rows, each starting TEXTVSPACE pixels below the previous row's text
        // height: the name in the bold style, then the channel description and the date in the
        // small style. Each line is shortened to fit width minus TEXTLEFT.
        int yOffset = 0;
        // displays the flow name on the first row
        Skinner.SkinStyle style = Skinner.getInstance().getStyleFromId(".grayedbold");
        if(style != null) {
            if (style.getForegroundColor() != null)
                gc.setForeground(style.getForegroundColor());
            gc.setFont(style.getFont());
        }
        // The style colour set just above is overridden for the name: selection text colour when
        // the row is selected and the table has focus, the table foreground otherwise.
        String text = flow.getName();
        // the name can be null
        if (text != null) {
            if (selected && table.isFocusControl())
                gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            else
                gc.setForeground(table.getForeground());
            text = GCUtils.shortenText(gc, text, width - TEXTLEFT);
            gc.drawText(text, x + TEXTLEFT, y + yOffset + TEXTTOP, true);
            yOffset += (gc.textExtent(text).y + TEXTVSPACE);
        }

		// Description and date use the small style's font and colour; if the style is missing, the
		// previous font and colour stay in effect.
		Skinner.SkinStyle smallstyle = Skinner.getInstance().getStyleFromId(".grayedsmall");
		if (smallstyle != null) {
			if (smallstyle.getForegroundColor() != null)
				gc.setForeground(smallstyle.getForegroundColor());
			gc.setFont(smallstyle.getFont());
		}
		// displays the channel description
        text = (flow.getHistory().getRssChannel() != null) ? flow.getHistory().getRssChannel().getDescription() : null;
        if (text != null) {
            text = GCUtils.shortenText(gc, text, width - TEXTLEFT);
            gc.drawText(text, x + TEXTLEFT, y + yOffset + TEXTTOP, true);
            yOffset += gc.textExtent(text).y + TEXTVSPACE;
        }

		Skinner.SkinStyle versionstyle = Skinner.getInstance().getStyleFromId(".grayedsmall");
		if (versionstyle != null) {
			if (versionstyle.getForegroundColor() != null)
				gc.setForeground(versionstyle.getForegroundColor());
			gc.setFont(versionstyle.getFont());
		}
        // displays the flow date on the last row 
        text = LocaleMessageManager.getInstance().getUserDateTimeString(flow.getDate());
        if (text != null) {
            text = GCUtils.shortenText(gc, text, width - TEXTLEFT);
            gc.drawText(text, x +TEXTLEFT , y + yOffset + TEXTTOP, true);
            yOffset += (gc.textExtent(text).y + TEXTVSPACE);
        }
    }

    /**
     * sets the cached flow icon if present, otherwise a waiting icon,
     * and loads the flow icon in the background
     * @param titem
     * @param flowProp
     */
    private void loadIcon(TableItem titem, FlowProperties flowProp) {
        // Icon sources are tried in order: cached picture file, waiting icon, then a background
        // task whose result replaces whatever is shown.
        String pictureFileName = null;
        String cachedUniqueName = flowProp.getUniqueId();
        String flowIconURL = (flowProp.getHistory().getRssChannel() != null)
            ? flowProp.getHistory().getRssChannel().getImage() : null;
        // The cached file name is built from the flow's unique id in the podcache directory, e.g.
        // id "abc" gives "i_abc.png" there.
        pictureFileName = SystemProperties.getInstance().getPodcachePath()
            + "i_" + cachedUniqueName + ".png";
        //alternate (waiting) cached name
        String waitingIconName = UIUtil.getIconFullName(WAITINGICON);
        //final alternate cached name
        String alternateIconName = UIUtil.getIconFullName(DEFAULTICON);

        // try to load the picture
        if (pictureFileName != null && FileHelper.fileExist(pictureFileName)) {
            try {
                Image waitImage = new Image(titem.getDisplay(), pictureFileName);
                setImage(titem, GCUtils.styleThumbnail(
                        getControl().getShell().getDisplay(), waitImage, FLOWICONSIZE, true));
                return;
            } catch (SWTException swte) {
                MessageStack.getInstance().addText("Impossible to load picture: "+pictureFileName);
                MessageStack.getInstance().addException(swte);
            }
        }
        // if it is not possible to load the flowpicture, so for the moment set
        // in the table an alternate image.
        if (waitingIconName != null && FileHelper.fileExist(waitingIconName)) {
            Image waitImage  = UIUtil.getIcon(titem.getDisplay(), WAITINGICON);
            setImage(titem, GCUtils.styleThumbnail(
                    getControl().getShell().getDisplay(), waitImage, FLOWICONSIZE, false));
        }

        // load the picture background
        FlowIconLoadTask pTask = new FlowIconLoadTask(
                titem,
                flowIconURL,
                pictureFileName,
                alternateIconName);
        // progressDone may run off the UI thread, so the widget check happens here and again
        // inside syncExec, where the item may have been disposed meanwhile.
        pTask.addEventListener(new ProgressAdapter () {
            @Override
			public void progressDone(final ProgressEvent progressEvent, boolean state) {
                FlowIconLoadTask myTask = (FlowIconLoadTask)progressEvent.getExecCtx();
                final TableItem itemTemp = (TableItem)myTask.getWidget();
                if(itemTemp == null || itemTemp.isDisposed()) return;
                itemTemp.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        if(!itemTemp.isDisposed()) {
                            Image newImage = myTask.getNewImage();
                            if(newImage != null) {
                                Image realIcon = GCUtils.styleThumbnail(
                                        getControl().getShell().getDisplay(), newImage, FLOWICONSIZE, true);
                                // The new thumbnail goes through setImage, which disposes the
                                // waiting or cached image it replaces.
                                setImage(titem, realIcon);
                            }
                        }
                    }
                });
            }
            });
        tPool.execute(pTask);
    }

    /**
     * Handle the image switch and dispose de the old image if needed
     * @param item
     * @param currentImage
     */
    private void setImage(TableItem item, Image currentImage) {
        // The old image is disposed only after the new one is set, so the item never shows an
        // image that has been disposed.
        Image oldImage = null;
        if(item.getImage(0) != null) 
            oldImage = item.getImage(0);
        item.setImage(0,currentImage);
        //dispose the old image as it is now replaced
        if(oldImage != null) oldImage.dispose();
    }

    /**
     * adds control listeners
     */
    private void addListeners() {
        // Resizing the column in sizeColumns can itself fire a resize on the table, hence the
        // listener is detached during the call.
        this.table.addControlListener(new ControlAdapter() {
            @Override
			public void controlResized(ControlEvent controlEvent) {
                // not to loop
                table.removeControlListener(this);
                sizeColumns();
                table.addControlListener(this);
            }
        });

        this.table.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent selectionEvent) {
                // Any selection change, by mouse or keyboard, is pushed to the wallet editor as
                // flow identifiers.
                selectionChange();
            }
        });
        // add focus listeners
        this.attachFocusListeners(this.table);
        // add a listeners to paint a background for each item
        addItemBgPaintListener();
    }

    /**
     * A single listener handles MeasureItem, PaintItem and EraseItem; only MeasureItem and
     * PaintItem do anything, and only for column 0.
     */
    private void addItemBgPaintListener() {
        // adds paint management to the table
        Listener updPaint = new Listener() {
            public void handleEvent(Event event) {
                // for each event we have to react only when the item is the first one
                // as we draw that time all the row ...
                if (event.index == 0) {
                    TableItem item=(TableItem) event.item;
                    FlowProperties flowProp = (FlowProperties) item.getData(FLOWPROP);

                    // Text starts right after the icon; without an image, FLOWICONSIZE is assumed
                    // so text stays aligned with rows whose icon is loaded.
                    int iconWidth = FLOWICONSIZE;
                    if (item.getImage() != null) {
                        iconWidth = item.getImage().getBounds().width;
                    }
                    switch (event.type) {
                        case SWT.MeasureItem:
                            // on GTK getItemHeight measures the items again (this event): keep the measured height
                            if (!"gtk".equals(SWT.getPlatform()))
                                event.height = table.getItemHeight();
                            // Item width is the column width minus COLUMNMARGIN, e.g. 300 becomes
                            // 292.
                            event.width = table.getColumn(0).getWidth() - COLUMNMARGIN;
                            break;

                        case SWT.PaintItem:
                            if (flowProp != null) {
                                // With a 300-pixel column and a 64-pixel icon, text is clipped to
                                // 228 pixels starting 64 pixels right of the item's x.
                                int textWidth = table.getColumn(0).getWidth() - iconWidth - COLUMNMARGIN;
                                int xPos = event.x + iconWidth;
                                event.gc.setClipping(xPos, event.y, textWidth, event.height);
                                drawFlowInfo(event.gc, xPos, event.y, textWidth, event.height, flowProp,((event.detail & SWT.SELECTED) != 0 ));
                            }
                            break;
                        default :;
                    }
                }
            }
        };

        // attach the listeners to the table
        this.table.addListener(SWT.MeasureItem, updPaint);
        this.table.addListener(SWT.PaintItem, updPaint);
        this.table.addListener(SWT.EraseItem, updPaint);
    }

    /**
     * called when selection changes
     */
    private void selectionChange() {
        // Table index i maps to the wallet's flow i; this holds because displayWallet keeps rows
        // in the model's flow order.
        int[] indices = table.getSelectionIndices();

        ItemIdentifier[] newSelection = new ItemIdentifier[indices.length];
        for (int i=0;i<indices.length;i++) {
            int index = indices[i];
            newSelection[i] = this.walletModel.getFlowId(index);
        }

        // The editor receives the new selection, which can be empty when nothing is selected.
        getWalletEditorUI().selectFlows(newSelection);
    }

    /**
     * size columns
     */
    private synchronized void sizeColumns() {
        // Packing and then setting the width to the client area makes the only column fill the
        // visible width exactly.
        table.setRedraw(false);
        TableColumn column0 = table.getColumn(0);
        column0.pack();

        int clientWidth = table.getClientArea().width;
        column0.setWidth(clientWidth);
        table.setRedraw(true);
    }

    @Override
	public String getTitle() {
         // The title comes from the locale messages, so it follows the current language.
         return LocaleMessageManager.getInstance().getMessage("$ui.WalletDefault");
    }

    /**
     * @return boolean
     * @see com.galretia.userinterface.util.SideTabItem#hasFocus()
     */
    @Override
	public boolean hasFocus() {
        // Before createUI or after disposal the tab reports no focus.
        if (this.table != null && !this.table.isDisposed()) {
            return this.table.isFocusControl();
        }
        return false;
    }

    private WalletEditorUI getWalletEditorUI() {
        return (WalletEditorUI)getMainPaneUI();
    }

    @Override
	public void update() {
        // Re-reads the wallet from the editor and resyncs rows, reusing items that still match.
        displayWallet(getWalletEditorUI().getWalletModel());
    }

    /**
     * update the selection indicators to reflact the documentUI selection object
     */
    public void updateSelection() {
        // Safe to call before createUI; it just returns without a table.
        if (this.table == null || this.table.isDisposed())
            return;
        // Only flow identifiers are turned into row indices; other selected item kinds are
        // skipped.
        ItemIdentifier[] itemSelected = getWalletEditorUI().getSelectedItems();
        Vector<Integer> indexSelected = new Vector<Integer>();

        if (itemSelected != null) {
            for (int i=0;i<itemSelected.length;i++) {
                if(itemSelected[i].isFlow())
                    indexSelected.add(Integer.valueOf(walletModel.indexOfFlow(itemSelected [i])));
            }
        }

        // The Vector is copied into an int array for Table.setSelection, which replaces the whole
        // selection.
        int[] indexArray = new int[indexSelected.size()];
        int i=0;
        for (Iterator<Integer> ite = indexSelected.iterator(); ite.hasNext();) {
            int integer = ite.next();
            indexArray[i++] = integer;
        }
        this.table.setSelection(indexArray);
    }

    /**
     * this method allows to know if this tab is a drop target or not. Return null if it is not the case
     * @return DropTarget
     * @see com.galretia.userinterface.util.SideTabItem#getDropTarget()
     */
    @Override
	public DropTarget getDropTarget() {
        // Null until createUI has created the drop target on the table.
        return this.dropTarget;
    }

    /**
     * get the table
     * @return Table
     */
    public Table getTable() {
        return this.table;
    }

    /**
     * 
     * @return List
     */
    public List<ItemIdentifier> getSelection() {
    	// Each selected item is mapped back to its flow through its table index, relying on the
    	// row order kept by displayWallet.
    	List<ItemIdentifier> list = new ArrayList<ItemIdentifier>();
    	for (TableItem item:this.table.getSelection()) {
            int tableIndex = this.table.indexOf(item);
            list.add(walletModel.getFlowId(tableIndex));
            }
        return list;
	}

    /**
     * 
     * @param i
     */
    public void selectFlow(int i) {
    	// Adds row i to the selection without clearing other selected rows and without notifying
    	// selection listeners.
    	this.table.select(i);
    }
    
    /**
     * 
     * @param flowProp
     */
    public void updateFlow(FlowProperties flowProp) {
    	// Matches by object identity, so only items created for this exact FlowProperties instance
    	// get refreshed.
    	for (int i=0; i < this.table.getItemCount(); i++) {
    		TableItem item = this.table.getItems()[i];
    		if (flowProp == (FlowProperties)item.getData(FLOWPROP))
    			updateFlow(item, flowProp);
    	}
	}
	public void setContextMenu(Menu flowsMenu) {
		contextMenu = flowsMenu;
		// The menu is attached to the table, so a right-click anywhere on the list opens it.
		table.setMenu(contextMenu);
		
	}

	@Override
	public boolean isEnabled() {
		// Before createUI or after disposal the tab reports itself enabled.
		if(table != null && !table.isDisposed())
			return table.isEnabled();
		return true;
	}

	@Override
	public void setEnabled(boolean b) {
		// Enables or disables both the table and the podcast directory label, skipping either one
		// if missing or disposed.
		if(table != null && !table.isDisposed())
			table.setEnabled(b);
		if(podcastDirLabel != null && !podcastDirLabel.isDisposed())
			podcastDirLabel.setEnabled(b);
	}

}
