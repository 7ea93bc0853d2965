/*
 * Shows a media list as a scrollable grid of thumbnails inside an SWT composite, with a separate
 * native vertical scrollbar and mouse, wheel and keyboard navigation. Only one window of media
 * indices is backed by Thumbnail widgets: it starts at thumbsStartIndex and is thumbsCapacity
 * long. The row just above and the row just below are held as ready images in vPreImages and
 * vPostImages, so a one-row scroll moves images between slots instead of reloading them.
 * Thumbnails not yet in the cache get a placeholder and a load task on a thread pool. The task's
 * result is handed to the UI thread, which swaps it in wherever that placeholder now sits.
 * Selection is stored in the media library and only mirrored here, and setThumbs and scrollTo need
 * the widgets and layout that createUI creates.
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
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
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

/** Internal class that manages the creation of the UI necessary to display a thumbnail table view
 **/
public final class ThumbnailViewer {

    // scrolling modes
    private static final int SCROLLDOWN = 1;
    private static final int SCROLLNONE = 0;
    private static final int SCROLLUP = -1;
    /**
     * These spacings are the grid layout gaps, and computeCapacity also subtracts them when it
     * works out how many cells fit.
     */
    private static final int HMINSPACING = 4;
    private static final int VMINSPACING = 2;
    private MediaLib mediaLib;
    private Composite              dialogContent;
    private Composite thumbComp;
    /**
     * Holds the images for the row above the visible window, one per column, with null where that
     * row would start before media 0. The viewer disposes them when they are replaced or rebuilt.
     */
    private Vector<Image> vPreImages=new Vector<Image>();
    /**
     * Holds one Thumbnail widget per visible slot, in row-major order matching the grid layout.
     * After rebuildThumbs its size equals thumbsCapacity.
     */
    private Vector<Thumbnail> vThumbs=new Vector<Thumbnail>();
    /**
     * Holds the images for the row below the visible window, one per column, with null past the
     * end of the list.
     */
    private Vector<Image> vPostImages = new Vector<Image>();
    private ScrollBar vBar;
    private GridLayout      gridLayout;
    private Vector<MediaReference> medias=new Vector<MediaReference>();
    /**
     * currentSelected is the media index of the focused item, and previousSelected is the anchor
     * used for Shift range selection.
     */
    private int currentSelected=0;
    private int previousSelected=0;
    private int picturesCount=0;
    /**
     * These are the number of columns and visible rows; thumbsCapacity is their product.
     */
    private int widthCapacity=0;
    private int heightCapacity=0;
    private int thumbsCapacity=0;
    /**
     * Media index shown in slot 0. computeCapacity and the scroll paths keep it a multiple of
     * widthCapacity.
     */
    private int thumbsStartIndex=0;
    /**
     * scrollCount is the largest row index the view may scroll to, as computed in computeCapacity.
     * scrollIndex is the row currently at the top.
     */
    private int scrollCount=0;
    private int scrollIndex=0;
    private ToolTipTracker tooltip;
    private static final int MAXTHREADPOOLSIZE = 4;
    private static final int DEFAULTWAITDELAY = 5;
    private static final int INITTHREADPOOLSIZE = 4;
    private ThreadPoolExecutor tpExec;
    /**
     * Pending row delta for updateThumbnails. Only SCROLLDOWN and SCROLLUP take the shift path,
     * and any other non-zero value forces a full rebuild.
     */
    private int scrolling=0;
    private String sUnavailable = "96-unknown.png";

    /** Builds a new thumbnail viewer
     * @param mediaLib the media library associated to this thumbnail viewer
     * */
    public ThumbnailViewer(MediaLib mediaLib) {
        this.mediaLib = mediaLib;
        // Core and maximum size are equal and the queue is unbounded, so at most
        // INITTHREADPOOLSIZE load tasks run at once and the rest wait in order.
        tpExec = new ThreadPoolExecutor(INITTHREADPOOLSIZE, INITTHREADPOOLSIZE, DEFAULTWAITDELAY, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /** Builds a new thumbnail viewer
     * @param mediaLib the media library associated to this thumbnail viewer
     * @param poolSize the thread pool size used to create/load thumbnails
     * */
    public ThumbnailViewer(MediaLib mediaLib, int poolSize) {
        this.mediaLib = mediaLib;
        // poolSize must be at least 1, because ThreadPoolExecutor throws IllegalArgumentException
        // for a zero or negative maximum size.
        tpExec = new ThreadPoolExecutor(poolSize, poolSize, DEFAULTWAITDELAY, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Lays the parent out in two columns: the thumbnail area, which fills and grows, and a narrow
     * composite whose only job is to supply the scrollbar.
     */
    public void createUI(Composite parent) {
        this.dialogContent = parent;
        GridLayout layout = new GridLayout(2, false);

        layout.horizontalSpacing = 0;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;

        dialogContent.setLayout(layout);
        // A single tooltip tracker per shell is shared by every Thumbnail created later in
        // createButton.
        tooltip=ToolTipTracker.getInstance(dialogContent.getShell());
        thumbComp = new Composite(dialogContent, 0);
        Skinner.getInstance().skinThis(".thumbnails",thumbComp);
        thumbComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Registers the paint, focus, wheel and traversal listeners on the grid composite before
        // any thumbnails exist.
        doTraverse();

        // Create the gridLayout that will layout the thumbnail composite

        gridLayout = new GridLayout();
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = HMINSPACING;
        gridLayout.verticalSpacing = VMINSPACING;
        thumbComp.setLayout(gridLayout);
        // On resize, capacity is recomputed without forcing. Slots are rebuilt only when the cell
        // count changes, so a resize that keeps the same cell count just reflows the existing
        // widgets.
        thumbComp.addListener(SWT.Resize,new Listener(){

            public void handleEvent(Event e) {
                updateThumbnails(true,false,false);
            }

        });



        // The V_SCROLL style is used only to get a native ScrollBar. widthHint 2 keeps the
        // composite itself as narrow as the layout allows.
        Composite vSlidBar=new Composite(dialogContent,SWT.V_SCROLL);
        Skinner.getInstance().skinThis(null,vSlidBar);
        GridData gd=new GridData(SWT.END,SWT.FILL, false, true);
        gd.minimumWidth=0;
        gd.widthHint=2;
        vSlidBar.setLayoutData(gd);
        vBar=vSlidBar.getVerticalBar();
        // Scrollbar units are rows: one step is one row, the thumb is one row, and computeCapacity
        // sets the page increment to heightCapacity.
        vBar.setIncrement(1);
        vBar.setThumb(1);
        vBar.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {

                // The bar's selection is a row number, and multiplying by widthCapacity gives the
                // row's first media index, which scrollTo turns back into a row. For example, with
                // 5 columns, selection 3 gives scrollTo(15), which gives row 3.
                int selection=vBar.getSelection();
                switch (e.detail) {

                      case SWT.DRAG: 
                      case SWT.ARROW_UP: 
                      case SWT.ARROW_DOWN:
                      case SWT.PAGE_DOWN: 
                      case SWT.PAGE_UP:   { 
                          scrollTo(selection*widthCapacity);
                            break; 
                      }

                  }

            }
            
        });

        dialogContent.layout();

    }

    /** Scrolls the view to the target media to display it
     * @param mediaAt the index of the media to display
     * */
    public void scrollTo(int mediaAt){

        // Indices outside the list are ignored silently. For any index in range, widthCapacity
        // must be positive or the division below throws.
        if (mediaAt<0||mediaAt>=medias.size()){

            return;
        }

        int currentRow = mediaAt/widthCapacity;
        // The bar is synced first because keyboard navigation reaches here without touching the
        // bar.
        vBar.setSelection(currentRow);

        if (currentRow!=scrollIndex){
            // The delta decides the redraw strategy: 1 or -1 shifts images by one row, while a
            // jump such as row 2 to row 7 (delta 5) makes updateThumbnails rebuild every slot.
            scrolling= currentRow -scrollIndex;

            scrollIndex=currentRow;
            thumbsStartIndex=scrollIndex*widthCapacity;
            updateThumbnails(false,false,false);
        }


    }

    /** Retrieves the current UI total border width
     * @return the current UI total border width
     * */
    public int getTotalBorderWidth(){

        // Doubled to cover the border on both sides.
        return 2 * thumbComp.getBorderWidth();

    }

    /** Sets the medias lists to be displayed by this thumbnail view and compute the main display 
     * @param medias the media list to use to load the UI
     * */
    public void setThumbs(Vector<MediaReference> medias){

        // The given vector is kept as is, so later changes to it by the caller are seen here.
        this.medias=medias;
        picturesCount = this.medias.size();

        // If the list shrank below the current start, the view jumps to the last page. rows =
        // ceil(count/width) and the start row = rows - height, clamped at 0; for example 23 items,
        // 5 columns and 3 rows give 5 rows, start row 2 and start index 10.
        if (widthCapacity>0 && picturesCount > 0 && thumbsStartIndex >= picturesCount) {
            int currentRow = picturesCount / widthCapacity;

            if (picturesCount % widthCapacity != 0) {
                currentRow++;
            }
            int possibleRowScroll = currentRow - heightCapacity;

            if (possibleRowScroll < 0) {
                possibleRowScroll = 0;
            }

            scrollCount = possibleRowScroll;
            scrollIndex = scrollCount;
            thumbsStartIndex = (scrollCount) * widthCapacity;
        }
        // All three flags are true, so capacity, scrollbar and every slot are recomputed.
        updateThumbnails(true,true,true);

    }

    /** allows to manually compute the view capacity (column/row)
     * @param force if true, the capacity is recomputed even if it did not change
     * @param updateScrolling if true, the scrolling is updated to match the current capacity
     * @return true if the capacity has been recomputed, false otherwise
     * */
    private boolean computeCapacity(boolean force,boolean updateScrolling){

        // Each thumbnail cell is sized as 100 by 122 pixels.
        final int WIDTH = 100;
        final int HEIGHT = 122;
        Rectangle r=dialogContent.getClientArea();

        // The first pass ignores spacing and only estimates how many gaps to subtract, and the
        // second pass divides what is left. For example, width 505 gives 5 columns, then 505 - 6*4
        // = 481, which fits 4 columns; height 370 gives 3 rows, then 370 - 4*2 = 362, which fits 2
        // rows.
        widthCapacity=(r.width-getTotalBorderWidth())/WIDTH;
        heightCapacity=(r.height-getTotalBorderWidth())/HEIGHT;
        int widthSpaceLeft=(r.width-getTotalBorderWidth())-(widthCapacity+1)*HMINSPACING;
        int heightSpaceLeft= (r.height-getTotalBorderWidth())-(heightCapacity+1)*VMINSPACING;
        widthCapacity=widthSpaceLeft/WIDTH;
        heightCapacity=heightSpaceLeft/HEIGHT;
        // The column count follows the capacity so that vThumbs index j lands at row j/width,
        // column j%width.
        gridLayout.numColumns=widthCapacity;

        // now, computes the capacity

        boolean ret = false;

        // Only the product is compared, so a change of shape with the same cell count, such as 4x3
        // to 6x2, recomputes nothing unless force or updateScrolling is set.
        if (thumbsCapacity!=widthCapacity*heightCapacity||force||updateScrolling){


            thumbsCapacity=widthCapacity*heightCapacity;
            ret=true;

            if (thumbsCapacity>0){

                // Snaps the start down to a row boundary. For example, start 13 with 5 columns
                // becomes 10, and scrollIndex becomes 2.
                thumbsStartIndex=(thumbsStartIndex/widthCapacity)*widthCapacity;
                scrollIndex=thumbsStartIndex/widthCapacity;
                int currentRow=picturesCount/widthCapacity;
                if (picturesCount%widthCapacity!=0){
                    currentRow++;
                }
                // The result is rows - (height - 1). With a scrollbar thumb of 1, the reachable
                // selections are 0 to rows - height. For example, 23 items, 5 columns and 3 rows
                // give maximum 3 and selections 0 to 2. A value of at most 1 means every row fits,
                // so the bar is disabled and the view is reset to the top.
                int possibleRowScroll=(currentRow)-(heightCapacity-1);

                if (possibleRowScroll<=1){
                    possibleRowScroll=0;
                    vBar.setEnabled(false);
                    thumbsStartIndex=0;
                    scrollIndex=0;
                }else{
                    vBar.setEnabled(true);
                }
                vBar.setMaximum(possibleRowScroll);
                vBar.setSelection(scrollIndex);
                vBar.setPageIncrement(heightCapacity);
                // The wheel handler uses scrollCount as its upper bound for scrollIndex.
                scrollCount=possibleRowScroll;

            }else{
                // With no room for even one cell, the bar is given an empty range. rebuildThumbs
                // then disposes every slot.
                vBar.setValues(0, 0, 0, 1, 1, 1);
            }

        }



        return ret;
    }

    /**
     * Creates one grid slot. The listeners look up the slot's current position in vThumbs at event
     * time, so they stay correct after slots are removed.
     */
    private Thumbnail createButton(Composite parent){

        int style=Skinner.getInstance().getStyleBits(".thumbnail",parent,0);
        Thumbnail t=new Thumbnail(parent,style);
        t.addMouseListener(new MouseAdapter() {

            public void mouseDown(MouseEvent e) {
                // Takes focus on the grid composite so arrow keys and the focus rectangle apply to
                // it.
                thumbComp.forceFocus();
                int pos=vThumbs.indexOf((Thumbnail) e.widget);

                MediaReference media= getMediaReference(getMediaIndex(pos));

                // A left click always changes the selection. Other buttons change it only on an
                // item that is not yet selected, so a right click on a selected item keeps a
                // multi-selection for the context menu.
                if (e.button == 1 || !mediaLib.getSelection().contains(media)) {
                    selectThumb(getMediaIndex(pos),e.stateMask); 
                }                
            }

            public void mouseDoubleClick(MouseEvent e) {
                if (e.button == 1){
                    mediaLib.launchCurrent(); 
                }
            }

        });

        if (mediaLib.getContextMenu() != null) {
            t.setMenu(mediaLib.getContextMenu()); 
        }

        t.activateHoverHelp(tooltip);


        return t;
    }

    private void selectThumb(int selected, int stateMask){

        boolean ctrl = (stateMask & SWT.CONTROL) != 0;
        // Shift counts only when Control is not held, so Ctrl+Shift acts as a plain Ctrl toggle.
        boolean shift = (stateMask & SWT.SHIFT) != 0 & !ctrl;

        currentSelected = selected;
        // Without Shift the anchor moves to the clicked item, so the range below is that single
        // item.
        if (!shift) {
            previousSelected = currentSelected; 
        }
        boolean doIt=false;

        // Without Ctrl the selection is replaced. doIt is forced true so the UI refreshes even if
        // the clicked item was already the only one selected.
        if (!ctrl) {
            clearSelection();
            doIt=true;
        }

        MediaReference mediaReference;
        // Each item in the anchor-to-current range is added if absent, or removed when Ctrl is
        // held. For example, a plain click on 7 selects {7}, then Shift-click on 10 selects 7 to
        // 10, and Ctrl-click on 8 removes 8.
        int start=Math.min(previousSelected, currentSelected);
        int end=Math.max(previousSelected, currentSelected);

        for (int i=start;i<=end;i++){

            mediaReference= getMediaReference(i);

            if (mediaReference != null) {
                if (!mediaLib.getSelection().contains(mediaReference)) {
                    mediaLib.getSelection().add(mediaReference); 
                    doIt=true;
                } else if (ctrl) {
                    mediaLib.getSelection().remove(mediaReference); 
                    doIt=true;
                }
            }

        }

        if (doIt){
            mediaLib.updateUIFromSelection();
            mediaLib.selectionChange();
            // No capacity flag and usually no pending scroll, so in practice this only redraws the
            // selection marks.
            updateThumbnails(false,false,false);
        }


    }

    private void clearSelection(){
        // Replaces the selection with a new empty vector instead of clearing the current one.
        mediaLib.setSelection(new Vector<MediaReference>()); 
    }

    /**
     * Rebuilds the window from scratch. It disposes every image held in slots and in both
     * neighbour rows, resizes the widget pool to thumbsCapacity, then reloads all slots and both
     * neighbour rows for the current start.
     */
    private void rebuildThumbs() {

        Image i;
        for (int j=0;j<vThumbs.size();j++){
            i=vThumbs.get(j).getImage();
            if (i!=null){

                // Image and tooltip are detached before disposal so no widget is left pointing at
                // a disposed image.
                vThumbs.get(j).setImage(null);
                vThumbs.get(j).setToolTipThumb(null);
                i.dispose();
            }
            vThumbs.get(j).setVisible(true);
        }

        if (thumbsCapacity>vThumbs.size()){

            for (int j=vThumbs.size();j<thumbsCapacity;j++){
                vThumbs.add(createButton(thumbComp));
            }

        }else{

            // Removes from the end so lower indices stay valid. The menu is detached first because
            // SWT disposes a control's menu along with the control, and this menu is shared by all
            // slots.
            for (int j=vThumbs.size()-1;j>=thumbsCapacity;j--){
                Thumbnail t=vThumbs.remove(j);
                t.setMenu(null);
                t.dispose();
            }

        }

        for (int j=vPreImages.size()-1;j>=0;j--){
            i=vPreImages.remove(j);
            if (i!=null&&!i.isDisposed()){
                i.dispose();
            }
        }


        for (int j=vPostImages.size()-1;j>=0;j--){
            i=vPostImages.remove(j);
            if (i!=null&&!i.isDisposed()){
                i.dispose();
            }
        }

        int index;

        // Slots receive consecutive media indices. Slots past the end of the list are hidden by
        // updateThumbnailButton.
        int mediaIndex = thumbsStartIndex;

        for (int j = 0; j < thumbsCapacity; j++) {

            // must update button and images
            updateThumbnailButton(vThumbs.get(j),getImage(mediaIndex),mediaIndex);
            mediaIndex++;
        }

        // The row above starts one row before the window. Columns before media 0 hold null, so the
        // vector always has widthCapacity entries for scrollDown and scrollUp to set().
        index= thumbsStartIndex -widthCapacity;

        for (int j = 0; j < widthCapacity; j++) {

            if (index>=0){
                i=getImage(index);
                vPreImages.add(j, i);

            }else{
                vPreImages.add(j, null);
            }
            index++;
        }

        // The row below starts right after the window, with null for indices at or past
        // picturesCount.
        index= thumbsStartIndex +thumbsCapacity;

        for (int j = 0; j < widthCapacity; j++) {

            if (index<picturesCount){
                i=getImage(index);
                vPostImages.add(i);
            }else{
                vPostImages.add(j, null);
            }
            index++;

        }

    }

    /**
     * Returns a new image for one media. A cached thumbnail is styled at 96, falling back to the
     * cache's empty image if styling yields null. Otherwise it returns the placeholder icon, or a
     * 1x1 image if the icon file is missing, and queues a load that will replace that exact Image
     * object.
     */
    private Image getImage(int mediaIndex){

        MediaReference mediaReference = getMediaReference(mediaIndex);
        Display d=dialogContent.getShell().getDisplay();
        Image img;
        if (ThumbnailsCache.getInstance().hasThumbnail(mediaReference)){

            img=GCUtils.styleThumbnail(d,ThumbnailsCache.getInstance().getThumbnail(d, mediaReference),96,true);
            if (img==null){

                img=GCUtils.styleThumbnail(d,ThumbnailsCache.getInstance().getNewEmptyImage(d, mediaReference),96,true);
            }

        }else{


            String fullName=UIUtil.getIconFullName(sUnavailable);
            if (FileHelper.fileExist(fullName)){
                img=new Image(d,fullName);
            }else{
                img=new Image(d,1,1);
            }

            // The placeholder is passed in so the completion callback can find it by identity,
            // wherever scrolling has moved it.
            launchThumbnailLoadTask(mediaReference,img);

        }
        return img;

    }

    private MediaReference getMediaReference(int index){

        // Out-of-range indices give null, which callers use to hide slots and stop loads.
        if (index<0||index>=medias.size()){

            return null;
        }

        MediaReference mediaReference = medias.get(index);

        // Tags are loaded on first access only. A parse failure is printed and the reference is
        // still returned.
        if (!mediaReference.hasTagsLoaded()){

            try {
                mediaReference.loadTags(false);
            } catch (ExceptionCantParseMediaFile e) {
                e.printStackTrace();
            }
        }

        return medias.get(index);

    }

    private void launchThumbnailLoadTask(MediaReference mediaReference,Image img){

        if (mediaReference==null) {
            return; 
        }

        // checkBeforeStart always allows the task to run.
        ThumbnailLoadTask t=new ThumbnailLoadTask(dialogContent.getDisplay(),mediaReference,img){

            public boolean checkBeforeStart() {
                return true;
            }
        };

        t.addEventListener(new ProgressAdapter(){

            public void progressDone(final ProgressEvent e, final boolean bError) {

                if (thumbComp.isDisposed()) {
                    return; 
                }
                // Widgets and the image vectors are touched only inside asyncExec, which runs on
                // the display's UI thread.
                dialogContent.getDisplay().asyncExec(new Runnable(){

                    public void run() {

                        // Conditions are checked again on the UI thread, because the grid may be
                        // disposed or the pool shut down after the task posted. On error the
                        // placeholder stays in place.
                        if (tpExec==null||tpExec.isShutdown()||thumbComp.isDisposed()||bError){
                            return;
                        }else{
                            ThumbnailLoadTask pet=(ThumbnailLoadTask) e.getExecCtx();
                            Image tempImg=pet.getTempImage();
                            Image currentImg=pet.getNewImage();
                            if (currentImg!=null){

                                Image img=GCUtils.styleThumbnail(dialogContent.getShell().getDisplay(),currentImg,96,true);
                                // The placeholder is searched in the row below, then the visible
                                // slots, then the row above, because scrolling may have moved it.
                                // When it is found, the styled image takes its place and the
                                // placeholder is disposed.
                                int idx=vPostImages.indexOf(tempImg);
                                if (idx>-1){
                                    vPostImages.remove(tempImg);
                                    vPostImages.insertElementAt(img, idx);
                                    tempImg.dispose();
                                }else{
                                    for (Thumbnail t:vThumbs){
                                        if (!t.isDisposed()&&t.getImage()==tempImg){
                                            t.setImage(img);
                                            tempImg.dispose();
                                            return;
                                        }
                                    }
                                    idx=vPreImages.indexOf(tempImg);
                                    if (idx>-1){
                                        vPreImages.remove(tempImg);
                                        vPreImages.insertElementAt(img, idx);
                                        tempImg.dispose();
                                    }else if (img!=null){
                                        img.dispose();
                                    }
                                }

                            }
                        }
                    }});
            }
        });

        // Queued on the pool, where it waits behind earlier loads once all threads are busy.
        tpExec.execute(t);

    }

    /**
     * Converts a slot position into a media index by offsetting from the window start.
     */
    private int getMediaIndex(int index){

        return thumbsStartIndex+index;

    }

    private MediaReference getMediaReferenceFromButton(int index){

        return getMediaReference(thumbsStartIndex+index);

    }

    /**
     * Fills one slot: a disposed image is shown as none, and the tooltip lists localized headers
     * with title, folder for image references, or artist, album and genre for type 1, then size,
     * date and type name.
     */
    private void updateThumbnailButton(Thumbnail b,Image i,int index){

        if (i!=null&&i.isDisposed()){

            b.setImage(null);
        }else{
            b.setImage(i);
        }

        MediaReference mediaReference = getMediaReference(index);

        if (mediaReference!=null){
            String s = mediaReference.getTitle();
            if (mediaReference instanceof ImageMediaReference) {
                s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.FolderHeader") + ": " + ((ImageMediaReference) mediaReference).getFolder();
            } else {
                if (mediaReference.getType() == 1) {
                    s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader") + ": " + mediaReference.getArtist();
                    s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader") + ": " + mediaReference.getAlbum();
                    s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader") + ": " + mediaReference.getGenre();
                }
            }

            s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader") + ": "+ LocaleMessageManager.getInstance().getShortSize(mediaReference.getFileSize());
            s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.DateHeader") + ": " +  LocaleMessageManager.getInstance().getUserDateTimeString(new Date(mediaReference.getFileDate()));
            s = s + "\n" + LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader") + ": "+ mediaReference.getTypeName();

            b.setToolTipThumb(s);
            // Sets the caption text and the status icon below the image.
            updateThumbnailStatus(b, mediaReference, mediaReference.getTitle());

            b.setVisible(true);
        }else{
            // Indices past the list end, such as a partial last row, leave the slot hidden.
            b.setToolTipText(null);
            b.setVisible(false);
        }

    }

    /**
     * Called after thumbsStartIndex has moved down one row. For example, with 5 columns and 3
     * rows, moving from start 0 to 5 sends media 0 to 4 images to the row above, moves the images
     * of slots 5 to 14 into slots 0 to 9, puts media 15 to 19 from the row below into slots 10 to
     * 14, and loads 20 to 24 as the new row below.
     */
    private void scrollDown() {

        Image i;
        int index = 0;

        for (int j = 0; j < widthCapacity; j++) {

            i=null;

            if (vPreImages.get(j)!=null){
                i= vPreImages.get(j);
            }

            // The top row's images move into the row above, and the old ones there are disposed,
            // so every image stays held in exactly one place.
            vPreImages.set(j, vThumbs.get(j).getImage());

            if (i!=null){
                i.dispose();}
        }

        // Goes top-down so each row reads the row below it before that row is overwritten.
        for (int j = 0; j < heightCapacity - 1; j++) {

            for (int k = 0; k < widthCapacity; k++) {

                index = j * widthCapacity + k;
                updateThumbnailButton(vThumbs.get(index),vThumbs.get((j+1)*widthCapacity+k).getImage(), thumbsStartIndex + index);

            }

        }
        index = thumbsCapacity - widthCapacity;
        int mediaIndex = thumbsStartIndex + index;
        for (int j = 0; j < widthCapacity; j++) {
            updateThumbnailButton(vThumbs.get(index),vPostImages.get(j), mediaIndex);
            mediaIndex++;
            index++;
        }

        index=thumbsStartIndex+thumbsCapacity;
        for (int j=0;j<widthCapacity;j++){

            if (index<picturesCount){
                i=getImage(index);
                vPostImages.set(j,i);
            }else{
                vPostImages.set(j,null);
            }
            index++;
        }

    }
    /**
     * Mirror of scrollDown for a move up one row. The bottom row's images go to the row below,
     * rows shift down, and the top row takes the held images of the row above.
     */
    private void scrollUp() {

        Image i;
        int index=thumbsCapacity-widthCapacity;

        for (int j = 0; j < widthCapacity; j++) {

            i=null;

            if (vPostImages.get(j)!=null){
                i= vPostImages.get(j);
            }

            if (vThumbs.get(index).getImage()!=null){
                vPostImages.set(j, vThumbs.get(index).getImage());
            }else{
                vPostImages.set(j, null);
            }

            if (i!=null) {
                i.dispose();
            }

            index++;
        }

        // Goes bottom-up so each row reads the row above it before that row is overwritten.
        for (int j = heightCapacity - 1; j >0; j--) {

            for (int k = 0; k < widthCapacity; k++) {

                index = j * widthCapacity + k;
                int mediaIndex = index + thumbsStartIndex;
                updateThumbnailButton(vThumbs.get(index),vThumbs.get((j-1)*widthCapacity+k).getImage(), mediaIndex);

            }

        }
        index = 0;
        int mediaIndex = thumbsStartIndex + index;
        for (int j = 0; j < widthCapacity; j++) {
            updateThumbnailButton(vThumbs.get(index),vPreImages.get(j), mediaIndex);
            index++;
            mediaIndex++;
        }

        // Reloads the row above for the new start, or leaves null where it would fall before media
        // 0.
        index=thumbsStartIndex-widthCapacity;
        for (int j=0;j<widthCapacity;j++){

            if (index>=0){
                i=getImage(index);
                vPreImages.set(j,i);
            }else{
                if (vPreImages.get(j)!=null){

                    vPreImages.set(j,null);
                }
            }
            index++;
        }
    }

    /**
     * Central refresh path. It optionally recomputes capacity, then rebuilds every slot when
     * capacity changed or a flag asks for it, otherwise applies a pending one-row shift. It always
     * ends by redrawing the selection marks.
     */
    private void updateThumbnails(boolean computeThumbsCapacity,boolean rebuildThumbs,boolean updateScrolling){

        // Redraw is turned off during slot updates so the grid repaints once at the end.
        thumbComp.setRedraw(false);

        boolean newCapa=false;

        if (computeThumbsCapacity||updateScrolling){
            newCapa=computeCapacity(rebuildThumbs,updateScrolling);
        }

        if (newCapa||rebuildThumbs||updateScrolling){
            rebuildThumbs();
        }else{

            if (scrolling!=SCROLLNONE){

                if (scrolling==SCROLLDOWN){
                    scrollDown();
                }else if (scrolling==SCROLLUP){
                    scrollUp();
                }else{
                    rebuildThumbs();
                }
                // Reset so the next refresh does not repeat the same shift.
                scrolling=SCROLLNONE;
            }

        }

        displaySelection();
        thumbComp.setRedraw(true);    

    }

    /**
     * Marks each visible slot selected or not from the media library's selection.
     */
    private void displaySelection(){

        thumbComp.setRedraw(false);

        for (int i=0;i<thumbsCapacity;i++){
            vThumbs.get(i).setSelected(mediaLib.getSelection().contains(getMediaReferenceFromButton(i)));
        }

        thumbComp.setRedraw(true);    

    }

    private void doTraverse(){

        thumbComp.addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent e) {
                // The focus rectangle is drawn one pixel outside the current item's widget, only
                // while the grid has focus and only if that item is in the visible window.
                if (thumbComp.isFocusControl()) {
                    GC gc = e.gc;

                    Thumbnail b=getThumbnailAt(currentSelected);
                    if(b != null){
                        Point location = b.getLocation();
                        Point bSize=b.getSize();
                        int w=1;
                        int h=1;
                        gc.drawFocus(location.x-w , location.y-h, bSize.x+2, bSize.y+2);    
                    }
                }
            }
        });

        thumbComp.addFocusListener(new FocusAdapter() {

            private Event mapEvent(FocusEvent e) {
                Event event = new Event();
                event.time = e.time;
                event.display = e.display;
                event.widget = e.widget;
                event.data = e.data;
                return event;
            }
            public void focusGained(FocusEvent e) {

                displaySelection();

                Event evt=mapEvent(e);
                evt.type=SWT.FocusIn;

                // Focus changes of the grid are re-sent to its parent as FocusIn and FocusOut
                // events, so listeners on the parent see them.
                thumbComp.getParent().notifyListeners(SWT.FocusIn,evt);

            }

            public void focusLost(FocusEvent e) {

                displaySelection();
                Event evt=mapEvent(e);
                evt.type=SWT.FocusOut;

                thumbComp.getParent().notifyListeners(SWT.FocusOut,evt);

            }

        });

        thumbComp.addListener(SWT.MouseWheel, new Listener() {

            public void handleEvent(Event event) {

                scrolling=SCROLLNONE;
                // Without Control the wheel moves one row per notch. With Control it moves one
                // page of heightCapacity rows, clamped between 0 and scrollCount; for example,
                // scrollIndex 1 with height 3 and scrollCount 3 moves down to 3.
                boolean wheelMode=(event.stateMask & SWT.CONTROL) == 0;

                if (wheelMode){
                    if (event.count<0){
                        if (scrollIndex<scrollCount){
                            scrollIndex++;
                            scrolling= SCROLLDOWN;
                        }
                    }else{
                        if (scrollIndex>0){
                            scrollIndex--;
                            scrolling= SCROLLUP;
                        }}
                    vBar.setSelection(scrollIndex);

                    if (scrolling!=SCROLLNONE){
                        thumbsStartIndex =scrollIndex* widthCapacity;
                        updateThumbnails(false,false,false);
                    }
                }else{
                    if (event.count<0){
                        if (scrollIndex<scrollCount){
                            scrollIndex+=heightCapacity;
                            if (scrollIndex>scrollCount){
                                scrollIndex=scrollCount;
                            }
                            scrolling= SCROLLDOWN;
                        }
                    }else{
                        if (scrollIndex>0){
                            scrollIndex-=heightCapacity;
                            if (scrollIndex<0){
                                scrollIndex=0;
                            }
                            scrolling= SCROLLUP;
                        }}
                    vBar.setSelection(scrollIndex);
                    if (scrolling!=SCROLLNONE){
                        thumbsStartIndex =scrollIndex* widthCapacity;
                        // A page jump still sets scrolling to plus or minus 1, so updateScrolling
                        // is passed to force a full rebuild instead of a one-row shift.
                        updateThumbnails(true,false,true);
                    }

                }

            }
        });

        thumbComp.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent event) {
                // default tab on
                // if it's an arrow key, moves the current element
                int newSelected = currentSelected;
                // Tab and other traversals keep their default. Arrow and page keys set detail to
                // TRAVERSE_NONE so focus stays inside the grid.
                event.doit = true;

                switch (event.detail) {

                      case SWT.TRAVERSE_ARROW_PREVIOUS: { 
                        if (event.keyCode == SWT.ARROW_UP) {
                            event.detail = SWT.TRAVERSE_NONE;
                            if (newSelected - widthCapacity >= 0) {
                                newSelected -= widthCapacity; 
                            }
                        } else if (event.keyCode == SWT.ARROW_LEFT) {
                            event.detail = SWT.TRAVERSE_NONE;
                            if (newSelected - 1 >= 0) {
                                newSelected -= 1; 
                            }
                        } else if (event.keyCode == SWT.PAGE_UP) {
                            event.detail = SWT.TRAVERSE_NONE;
                            // PageUp moves one full window back, clamped to 0. For example, with 5
                            // columns and 3 rows, index 12 minus 15 is below 0, so it goes to 0.
                            if (newSelected - widthCapacity * heightCapacity >= 0) {
                                newSelected -= widthCapacity * heightCapacity;
                            } else {
                                newSelected = 0;
                            }
                        }
                        break; 
                    }

                      case SWT.TRAVERSE_ARROW_NEXT: { 
                        if (event.keyCode == SWT.ARROW_DOWN) {
                            event.detail = SWT.TRAVERSE_NONE;
                            // Down and Right move only if the target exists. PageDown clamps to
                            // the last item.
                            if (newSelected + widthCapacity < medias.size()) {
                                newSelected += widthCapacity; 
                            }
                        } else if (event.keyCode == SWT.ARROW_RIGHT) {
                            event.detail = SWT.TRAVERSE_NONE;
                            if (newSelected + 1 < medias.size()) {
                                newSelected += 1; 
                            }
                        } else if (event.keyCode == SWT.PAGE_DOWN) {
                            event.detail = SWT.TRAVERSE_NONE;
                            if (newSelected + widthCapacity * heightCapacity < medias.size()) {
                                newSelected += widthCapacity * heightCapacity;
                            } else {
                                newSelected = medias.size() - 1;
                            }
                        }
                    }
                }

                if (newSelected != currentSelected) {
                    currentSelected = newSelected;
                    // The key's modifiers are passed on, so Shift with an arrow key extends the
                    // range from the anchor.
                    selectThumb(currentSelected,event.stateMask);
                    // Scrolls only when the new item is outside the visible window.
                    if (currentSelected < thumbsStartIndex || currentSelected >= thumbsStartIndex +thumbsCapacity) {
                        scrollTo(currentSelected); 
                    }
                }

            }
        });


        thumbComp.addKeyListener(new KeyAdapter() {
        }); 
    }

    /**
     * Gets the current selection
     *
     * @return current selection
     */

    public Vector<MediaReference> getSelection() {
        // Delegates to the media library; the viewer keeps no selection of its own.
        return mediaLib.getSelection();
    }

    /** Updates the current selection 
     * */
    public void selectionChange() {

        // Redraws only the selection marks; capacity and images are untouched.
        displaySelection();

    }

    private Thumbnail getThumbnailAt(int index){
        // Returns null for media outside the visible window.
        int currentIndex = index - thumbsStartIndex;
        if (currentIndex >= 0 && currentIndex < thumbsCapacity) {
            return vThumbs.get(currentIndex); 
        }
        return null;
    }

    /**
     * Has the library check the item against the current device, then picks a status icon: warning
     * and error for statuses 1 and 2, waiting for 4, and for 5 an icon chosen by phase. Any other
     * status gets the device icon when the item is on the device, the ok icon for status 0, and no
     * icon otherwise.
     */
    private void updateThumbnailStatus(Thumbnail tb,MediaReference mediaReference,String title){

        mediaLib.checkItemOnCurrentDevice(mediaReference,false);

        StatusInfo si= mediaLib.getMediaStatus(mediaReference);
        Image icon=null;
        String details="";

        switch (si.getStatus()) {

              case 1: { 
                icon=UIUtil.getIcon(tb.getDisplay(),"16-status-warning.png");
                   details=LocaleMessageManager.getInstance().getMessage("$ui.Warning");
                   // The cause is looked up as a message key, while the details text is appended
                   // as is.
                   if (!si.getMessageInfo().getCause().equals("")){
                       details+="\n"+LocaleMessageManager.getInstance().getMessage(si.getMessageInfo().getCause());
                   }
                   if (!si.getMessageInfo().getDetails().equals("")){
                       details+="\n"+si.getMessageInfo().getDetails();
                   }
            break; }

              case 2: { 
                icon=UIUtil.getIcon(tb.getDisplay(),"16-status-error.png");
                   details=LocaleMessageManager.getInstance().getMessage("$ui.Error");
                   if (!si.getMessageInfo().getCause().equals("")){
                       details+="\n"+LocaleMessageManager.getInstance().getMessage(si.getMessageInfo().getCause());
                   }
                   if (!si.getMessageInfo().getDetails().equals("")){
                       details+="\n"+si.getMessageInfo().getDetails();
                   }
            break; }

              case 4: { 
                icon=UIUtil.getIcon(tb.getDisplay(),"16-status-waiting.png");
                   details=LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
            break; }

              case 5: { 
                switch (si.getPhase()) {
                      case 16: { 
                        icon=UIUtil.getIcon(tb.getDisplay(),"16-status-waiting.png");
                        details=LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
                        break; 
                    }
                      case 256: { 
                        icon=UIUtil.getIcon(tb.getDisplay(),"16-status-refresh.png");
                        details=LocaleMessageManager.getInstance().getMessage("$ui.Downloading");
                        break; 
                    }
                      case 4096: { 
                        icon=UIUtil.getIcon(tb.getDisplay(),"16-status-transform.png");
                        details=LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
                        break; 
                    }
                      case 65536: { 
                        icon=UIUtil.getIcon(tb.getDisplay(),"16-status-transform.png");
                        details=LocaleMessageManager.getInstance().getMessage("$ui.Transforming");  
                        break; 
                    }
                      case 1048576: { 
                        icon=UIUtil.getIcon(tb.getDisplay(),"16-sync.png");
                        details=LocaleMessageManager.getInstance().getMessage("$ui.Copying");
                        break; 
                    }
                      default: { 
                        icon=UIUtil.getIcon(tb.getDisplay(),"16-status-unknown.png");
                        break; 
                    }
                }
            break; }

              default: { 
                if (si.isOnDevice()){
                    icon=UIUtil.getIcon(tb.getDisplay(),"16-status-sync.png");
                    details=LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
                }else if (si.getStatus() == 0){
                    icon=UIUtil.getIcon(tb.getDisplay(),"16-status-ok.png");
                    details=LocaleMessageManager.getInstance().getMessage("$ui.OK");
                }
            break; }
        }

        // The hidden flag is passed along with the caption and icon.
        tb.setCaptionTextAndIcon(title,icon, mediaReference.isHidden());

    }

    public void updateItemStatus(MediaReference mediaReference,String title){

        // An empty or null title falls back to the media's own title.
        if ((title==null||title.equals("")) && mediaReference!=null){
            title=mediaReference.getTitle();
        }

        if (mediaReference!=null){

            // The position comes from the library's media list, and only a slot currently in the
            // visible window is updated.
            int indexInTable=mediaLib.getMedias().indexOf(mediaReference);

            if (indexInTable>-1) {
                Thumbnail tb=getThumbnailAt(indexInTable);
                if (tb!=null){
                    updateThumbnailStatus(tb,mediaReference,title);
                }
            }
        }


    }

    public boolean isFocusControl() {
        // Checks disposal first, since SWT throws when isFocusControl is called on a disposed
        // widget.
        if (!thumbComp.isDisposed()) {
            return thumbComp.isFocusControl();
        }
        return false;
    }

    public boolean forceFocus() {
        return thumbComp.forceFocus();
    }

    public void initDragAndDrop(Dropable dropable) {

        // Registers the thumbnail area as a drop target that accepts move operations only.
        dropable.createDropTarget(thumbComp, DND.DROP_MOVE);

    }

    public void addCustomKeyListener(KeyListener keyListener) {

        // Extra key listeners are attached to the grid composite, which is the control that holds
        // focus.
        thumbComp.addKeyListener(keyListener);
    }



}
