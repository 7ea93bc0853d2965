/*
 * Drives an SWT panel that shows podcast categories in a tree and the podcasts of the selected
 * categories in a virtual table, backed by the shared PodcastDirectory. Category selection, the
 * search filter and column sort clicks all lead to fillPodcast, which rebuilds the podcasts vector
 * that row indices map into. The table's SetData events then fill rows on demand and queue RSS
 * loads on a small thread pool. Load completions come back to the UI thread through waitingItems
 * and tasksMap, which fillPodcast and cancelDownloads reset together. setMultiSelect,
 * setShowCategoryTree and setParentUI take effect only if called before createUI, which builds the
 * widgets and does the first fill; showFilter needs createUI to have run.
 */
package com.galretia.userinterface.podcastselector;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IRunCancel;
import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.podcastselector.dnd.PodcastReferenceTransfer;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.util.controls.SearchFilter;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DDURLTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Class that has all the functions to manage a list of categories and a list of podcasts
 */
public final class PodcastSelector
{
    public static final int MARGIN = 5;
    /**
     * Relative shares of the category tree and the podcast list inside the sash: 20 parts for the
     * tree, 80 for the list.
     */
    private static final int ITWEIGHTS[] = { 20, 80 };
    private static final int LISTHEIGHT = 200;
    private static final int LISTMINWIDTH = 200;
    private static final int CATEMINWIDTH = 100;
    private static final int CATHEIGHT = 200;
    // extended podcast look and feel
    private static final boolean STYLE_ADV = SystemProperties.getInstance().hasFeaturePodcastsDisplayAdvanced();
    /**
     * Read from the same feature query as STYLE_ADV. With the feature on, the score column is
     * added and the rating column is dropped; with it off, the reverse.
     */
    private static final boolean SHOWSCORE = SystemProperties.getInstance().hasFeaturePodcastsDisplayAdvanced();

    /**
     * Running counter for the column indices below. Static fields initialise in textual order, so
     * each constant that takes colCount++ gets the next free index, and a disabled column gets -1
     * without using one. With the feature on: title 0, score 1, date 2, type 3, category 4,
     * language 5. With it off: title 0, date 1, type 2, category 3, rating 4, language 5. In both
     * cases NBCOLUMNS ends at 6.
     */
    private static int colCount = 0;
    private static final int COLTITLE = colCount++;
    private static final int COLSCORE = (SHOWSCORE ? colCount++ : -1);
    private static final int COLDATE = colCount++;
    private static final int COLTYPE = colCount++;
    private static final int COLCATEGORY = colCount++;
    private static final int COLRATING = (STYLE_ADV ? -1 : colCount++);
    private static final int COLLANG = colCount++;
    private static final int NBCOLUMNS = colCount;
    /**
     * Application property names under which the last sort column index and sort direction are
     * kept between sessions.
     */
    private static final String SORTCOLATTNAME = "PODL_SORTCOL";
    private static final String SORTDIRATTNAME = "PODL_SORTDIR";
    /**
     * Delay passed to UIUtil.latchedExec before the columns are resized after a table resize or
     * refill.
     */
    private static final int LATCHCOLSIZEDELAY = 100;

    private Shell shell;
    /**
     * Read only when the table is created in createListComp, so it must be set before createUI to
     * have any effect.
     */
    private boolean multiSelect = false;
    /**
     * When false, failed podcasts are left out by fillPodcast, and rows whose background load
     * reports an error are removed.
     */
    private boolean showFailed = true;
    private boolean showCategoryTree = true;
    private int sortDir = SWT.UP;
    /**
     * Index among the column constants, not a TableColumn; getComparator turns it into a
     * PodcastDirectory comparator.
     */
    private int sortColumn = COLTITLE;

    /**
     * System category keys of the non-empty categories, in the same order as the tree items, so a
     * tree item's index is also its index here.
     */
    private final Vector<String> categories = new Vector<String>();
    /**
     * System keys of the categories whose podcasts are listed. updateCategories keeps it a subset
     * of categories, which updateCategoryTree relies on when it looks each key up by index.
     */
    private final Vector<String> selectedCategories = new Vector<String>();
    private Tree categoryTree;
    // category list
    private Menu categContextMenu;
    /**
     * Kept so sizeCategColumns can detach it while it changes the column width.
     */
    private ControlAdapter categorylistResizeListener;

    private Composite dialogContent;
    // podcast list
    private Table podcastList;
    /**
     * Podcasts backing the virtual table: row i shows podcasts.get(i). Every place that disposes a
     * row also removes its reference here, so that row indices and vector indices stay aligned.
     */
    private final Vector<PodcastReference> podcasts = new Vector<PodcastReference>();
    /**
     * Rebuilt from the table selection by selectionChange and emptied by fillPodcast.
     */
    private final Vector<PodcastReference> selectedPodcasts = new Vector<PodcastReference>();
    private ControlAdapter podcastlistResizeListener;

    // filter   
    private boolean showFilter;
    private SearchFilter searchFilter;
    /**
     * Form data of the search filter and of the directory group, kept so showFilter can re-attach
     * the directory group when the filter is shown or hidden.
     */
    private FormData fdFilterComp;
    private FormData fdDirComp;

    private PodcastDirectory podDir;

    /**
     * Images created by updateItem for the title cells. fillPodcast disposes them all before a
     * refill, since each holds a native resource.
     */
    private Vector<Image> icons;

    // thread pool loading the podcasts in background
    private static final int MAXTHREADPOOLSIZE = 4;
    /**
     * Core and maximum size are both 4 and the queue is an unbounded LinkedBlockingQueue, so at
     * most four podcasts load at once and the rest wait in the queue. DEFAULTWAITDELAY is the
     * keep-alive time in seconds.
     */
    private static final int INITTHREADPOOLSIZE = 4;
    private static final int DEFAULTWAITDELAY = 5;

    /**
     * Created by cancelDownloads, which fillPodcast calls before the table can request any row, so
     * a pool exists by the time launchPodcastLoadTask runs.
     */
    private ThreadPoolExecutor tpExec;
    /**
     * Maps a podcast to the row waiting for its load. A completion only touches a row still listed
     * here, and fillPodcast clears the map, so completions from an earlier fill are ignored.
     */
    private Hashtable<PodcastReference, TableItem> waitingItems = new Hashtable<PodcastReference, TableItem>();
    /**
     * Maps a row to its queued load task, so cleanPendingLoadTasks can pull loads for rows that
     * scrolled out of view. Accesses lock on the map itself because completions remove entries
     * from pool threads.
     */
    private Hashtable<TableItem, PodcastLoadTask> tasksMap = new Hashtable<TableItem, PodcastLoadTask>();
    /**
     * Optional host, null until setParentUI. The side tab, focus tracking and wallet calls check
     * it for null first.
     */
    private PodcastSelectorUI parentUI;

    /**
     * Fonts and colours for the custom-drawn title and description. Either may be null, in which
     * case drawPodcastInfo keeps the current GC settings.
     */
    private Skinner.SkinStyle skinStyleGrayedBold;
    private Skinner.SkinStyle skinStyleGrayedSmall;

    /**
     * Icon for a loaded podcast that has no icon of its own, and the fallback when an icon file
     * cannot be opened. The gray one marks podcasts that are not loaded yet.
     */
    private static final String DEFAULTPODICON = "32-podcast.png";
    private static final String DEFAULTPODICON_UNKNOWN = "32-unknown-gray.png";
    private final static int COLUMNMARGIN = 4;
    /**
     * Fixed width of the score column, also used as the clip width when its star image is drawn.
     */
    private final static int SCORECOLWIDTH = 88;
    /**
     * Icon width assumed when a row has no image; drawPodcastInfo also adds it when placing the
     * explicit label.
     */
    private final static int PODCASTICONSIZE = 32;
    /**
     * Pixel spacing for the custom drawing: the gap between text lines, the top padding, and the
     * left padding inside the title cell.
     */
    private final static int TEXTVSPACE = 2;
    private final static int TEXTTOP = 2;
    private final static int TEXTLEFT = 2;

    /**
     * Only binds the shared directory; no widget exists until createUI.
     */
    public PodcastSelector()
    {
        podDir = PodcastDirectory.getInstance();
        icons = new Vector<Image>();
    }

    /**
     * Builds a reference from the URL, using the MD5 of the URL as its id, and adds it only if its
     * RSS loads. On failure loadPodcast has already shown the message, and null is returned with
     * the directory untouched. A non-empty category is resolved to a system key before the list is
     * refreshed. A null or empty category adds the podcast to each selected category, and to none
     * when no category is selected.
     */
    protected PodcastReference addPodcast(String urlInit, String categoryName)
    {
    	PodcastReference pr = new PodcastReference();
    	pr.setCategory(categoryName);
    	pr.setRssURL(urlInit);
    	pr.setId(FileHelper.md5FromString(urlInit));
    	
        if (loadPodcast(pr))
        {
            if ((categoryName != null) && (!categoryName.equals("")))
            {
                // if the user has typed a category name in the PodcastAddDialog
                // the categoryName is a finder/tag name but we may have to translate it
                // to fit with the system category name
                String finder = categoryName;
                Set<String> dirCategories = podDir.getCategories();
                // check if that category previousely exists 
                if (!dirCategories.contains(categoryName))
                {
                    // maybe this is not the system name but the finder name of the category 
                    boolean found = false;
                    // Compares case-insensitively against each key's localized name. Typing "news"
                    // matches a key whose message is "News", and the podcast then goes under that
                    // key. With no match, the typed text becomes a new category.
                    for (Iterator iKeys = dirCategories.iterator(); iKeys.hasNext() && !found; )
                    {
                        String sysCat = (String) iKeys.next();
                        // is user categoryName is the finder name of an existing category?
                        if (categoryName.compareToIgnoreCase(LocaleMessageManager.getInstance().getMessage(sysCat)) == 0)
                        {
                            // yes, use the system category name instead of typed finder name
                            finder = sysCat;
                            // the loop will be stopped 
                            found = true;
                        }
                    }

                    // no existing category with that name, add it as a new one
                    if (!found)
                        podDir.addCategory(finder, "");
                }
                // finder is now the typed name, an existing key found above, or a newly added
                // category, so the podcast lands in a category that exists in the directory.
                podDir.addPodcast(finder, pr);
                categoryName = finder;

                // The category now holds at least this podcast, so updateCategories keeps it and
                // the tree has an item for it before selectCategories selects it.
                updateCategories();
                fillCategoryTree();
                // refill podcasts only if the destination category is the current category 
                // else, category selection change will fill podcast list automatically 
                if ((selectedCategories.size() == 1) && selectedCategories.contains(categoryName))
                    fillPodcast();
                else
                    selectCategories(new String[] { categoryName});
            }
            else
            {
                // With no category given, the podcast goes into every selected category; the list
                // is refilled because those are the categories on display.
                for (Iterator iterator = selectedCategories.iterator(); iterator.hasNext();)
                {
                    String categ = (String) iterator.next();
                    podDir.addPodcast(categ, pr);
                }
                fillPodcast();
            }
            return pr;
        }
        else
        {
            return null;
        }
    }

    /** Force shutdown of pending tasks and cancel them, then recreate the thread pool */
    public void cancelDownloads()
    {
        // shutdownNow returns the tasks that never started; each is cast to IRunCancel and told to
        // cancel, so queued loads are dropped rather than run. A fresh pool is then built in every
        // case, including the first call when none exists yet.
        if (tpExec != null)
        {
            tpExec.shutdown();
            tpExec.purge();
            List<Runnable> cancelled = tpExec.shutdownNow();
            for (Iterator iterator = cancelled.iterator(); iterator.hasNext();)
            {
                IRunCancel toCancel = (IRunCancel) iterator.next();
                tpExec.remove(toCancel);
                toCancel.cancel();
            }
        }
        tpExec = new ThreadPoolExecutor(INITTHREADPOOLSIZE, MAXTHREADPOOLSIZE,
                                        DEFAULTWAITDELAY, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    /**
     * Builds a single-column, multi-select tree inside its own composite. A plain selection turns
     * the selected tree items into category keys and passes them to selectCategories. A default
     * selection only re-reads the podcast selection. The context menu is rebuilt each time it is
     * about to show.
     */
    protected void createCategoryComp(Composite parent)
    {
        // category composite
        Composite compCat = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, compCat);
        GridLayout layoutCat = new GridLayout(1, false);
        layoutCat.marginHeight = 0;
        layoutCat.marginWidth = 0;
        compCat.setLayout(layoutCat);
        compCat.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // category list
        GridData gdME = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdME.heightHint = PodcastSelector.CATHEIGHT;
        gdME.minimumWidth = PodcastSelector.CATEMINWIDTH;
        int style = Skinner.getInstance().getStyleBits(".categories", compCat,
                                                       SWT.BORDER);
        style |= SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION;
        categoryTree = new Tree(compCat, style);
        Skinner.getInstance().skinThis(".categories", categoryTree);
        categoryTree.setHeaderVisible(true);
        TreeColumn col = new TreeColumn(categoryTree, SWT.NONE, 0);
        col.setMoveable(false);
        col.setResizable(false);
        col.setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
        categoryTree.setLayoutData(gdME);

        // Keeps the single column at least as wide as the tree each time the tree is resized.
        categorylistResizeListener = new ControlAdapter()
        {
            public void controlResized(ControlEvent e)
            {
                sizeCategColumns();
            }
        };

        categoryTree.addControlListener(categorylistResizeListener);

        categoryTree.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                selectCategories(getSelectedCategsFromTree());
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                selectionChange();
            }
        });

        // context menu for category list
        categContextMenu = new Menu(shell, SWT.POP_UP);
        categContextMenu.addMenuListener(new MenuAdapter()
        {
            public void menuShown(MenuEvent e)
            {
                updateCategContextMenu();
            }
        });
        categoryTree.setMenu(categContextMenu);
    }

    /**
     * With the tree shown, the tree and the list share a horizontal sash and the form data goes on
     * the sash. Without it, the list composite takes the form data directly. Either way, one child
     * of the parent carries fdDirComp.
     */
    protected void createDirectoryGroup(Composite parent, FormData layoutData)
    {
        if (showCategoryTree)
        {
            SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
            Skinner.getInstance().skinThis(null, sash);
            sash.setLayoutData(layoutData);

            // category composite
            createCategoryComp(sash);

            // podcasts composite             
            createListComp(sash, null);

            // Applied after both children exist, because SashForm.setWeights needs one weight per
            // child.
            sash.setWeights(ITWEIGHTS);
        }
        else
            createListComp(parent, layoutData);
    }

    protected void createFilterGroup(Composite parent, FormData layoutData)
    {
        // search & filter composite
        searchFilter = new SearchFilter(parent, SWT.NONE);
        searchFilter.setLayoutData(layoutData);
        fillFilterGroup();
    }

    /**
     * Gives the search filter its field keys, language values and type values, each as a value
     * array paired with a display array, and hooks list refreshes to it. Index 0 of each value
     * array is the empty string, labelled with the "all" message. With three language codes, for
     * example, the arrays hold four entries. changeLanguage calls this again to relabel the
     * choices.
     */
    private void fillFilterGroup()
    {
        int nLang = LocaleMessageManager.LANG_CODES.length;
        String[] vLangs = new String[nLang + 1];
        String[] tLangs = new String[nLang + 1];
        vLangs[0] = "";
        tLangs[0] = LocaleMessageManager.getInstance().getMessage("$ui.AllLanguages");
        for (int iLang = 0; iLang < nLang; iLang++)
        {
            vLangs[iLang + 1] = LocaleMessageManager.LANG_CODES[iLang];
            tLangs[iLang + 1] = LocaleMessageManager.getInstance().getLanguageFromCode(LocaleMessageManager.LANG_CODES[iLang]);
        }
        // Values 1, 2 and 3 are the type codes that updateItem labels as audio, image and video;
        // isPodcastVisible compares them as strings with the podcast's type.
        String[] vTypes = { "",
        String.valueOf(1), String.valueOf(2), String.valueOf(3)
        };

        String[] tTypes = { LocaleMessageManager.getInstance().getMessage("$ui.AllTypes"),
        LocaleMessageManager.getInstance().getMessage("$ui.Audio"),
        LocaleMessageManager.getInstance().getMessage("$ui.Image"),
        LocaleMessageManager.getInstance().getMessage("$ui.Video")
        };
        // Field keys offered by the filter. After "all", they follow the same order as the values
        // isPodcastVisible passes to match.
        String[] keys = { "all",
        "title", "description",
        "category", "date", "language"
        };
        searchFilter.setFilterFields(keys, false);
        searchFilter.setFilterLangValues(vLangs, tLangs);
        searchFilter.setFilterTypeValues(vTypes, tTypes);
        searchFilter.fillFilter();

        // Text edits refill the list through UIUtil.latchedExec on the filter, while the filter's
        // selection events refill it at once.
        searchFilter.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                UIUtil.latchedExec(searchFilter, new Runnable()
                {
                    public void run()
                    {
                        fillPodcast();
                    }
                });
            }
        });
        SelectionAdapter fillPodcastSA = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                fillPodcast();
            }
        };
        searchFilter.addSelectionListener(fillPodcastSA);
    }

    /**
     * Creates the podcast table as SWT.VIRTUAL: fillPodcast only sets the item count, and rows are
     * filled when SWT asks for them through SetData. Columns are created in index order with the
     * column constants, so a column's table index equals its constant. The saved sort column and
     * direction are then applied, and resizing, selection, sorting, drag and tooltips are
     * attached.
     */
    protected void createListComp(Composite parent, FormData layoutData)
    {
        // podcast composite
        Composite compDir = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, compDir);
        GridLayout layoutDir = new GridLayout(1, false);
        layoutDir.marginHeight = 0;
        layoutDir.marginWidth = 0;
        compDir.setLayout(layoutDir);
        if (layoutData != null)
            compDir.setLayoutData(layoutData);

        skinStyleGrayedBold = Skinner.getInstance().getStyleFromId(".grayedbold");
        skinStyleGrayedSmall = Skinner.getInstance().getStyleFromId(".grayedsmall");

        ToolTipTracker m_tooltipTracker = ToolTipTracker.getInstance(parent.getShell());

        // podcast list
        GridData gdMT = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdMT.heightHint = PodcastSelector.LISTHEIGHT;
        gdMT.minimumWidth = PodcastSelector.LISTMINWIDTH;
        int style = Skinner.getInstance().getStyleBits(".list", parent,
                                                       SWT.NONE)
                     | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.VIRTUAL;
        if (multiSelect)
            style |= SWT.MULTI;
        podcastList = new Table(compDir, style);
        Skinner.getInstance().skinThis(".list", podcastList);
        podcastList.setLayoutData(gdMT);
        podcastList.setHeaderVisible(true);

        // the executed task on virtual update
        podcastList.addListener(SWT.SetData, new Listener()
        {
            // First drops queued loads for rows that scrolled away, then fills the requested row.
            // An index past the end of podcasts leaves the row unfilled.
            public void handleEvent(Event event)
            {
                cleanPendingLoadTasks();
                TableItem item = (TableItem) event.item;
                int index = event.index;
                if (index > -1 && index < podcasts.size())
                {
                    PodcastReference pr = podcasts.get(index);
                    updateVirtualItem(item, pr);
                }
            }
        });

        // In advanced mode, the title and score cells are drawn by paintTitleColumnItem and
        // paintScoreColumnItem instead of showing plain text.
        if (STYLE_ADV) addCustomColumnPaintListener();

        TableColumn[] columns = new TableColumn[NBCOLUMNS];
        columns[COLTITLE] = new TableColumn(podcastList, SWT.NONE, COLTITLE);
        columns[COLTITLE].setMoveable(false);
        columns[COLTITLE].setResizable(false);
        columns[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));

        if (SHOWSCORE)
        {
            columns[COLSCORE] = new TableColumn(podcastList, SWT.NONE, COLSCORE);
            columns[COLSCORE].setMoveable(false);
            columns[COLSCORE].setResizable(false);
            columns[COLSCORE].setWidth(SCORECOLWIDTH);
            columns[COLSCORE].setText(LocaleMessageManager.getInstance().getMessage("$ui.ScoreHeader"));
        }

        columns[COLDATE] = new TableColumn(podcastList, SWT.NONE, COLDATE);
        columns[COLDATE].setMoveable(false);
        columns[COLDATE].setResizable(false);
        columns[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
        columns[COLTYPE] = new TableColumn(podcastList, SWT.NONE, COLTYPE);
        columns[COLTYPE].setMoveable(false);
        columns[COLTYPE].setResizable(false);
        columns[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));
        columns[COLCATEGORY] = new TableColumn(podcastList, SWT.NONE, COLCATEGORY);
        columns[COLCATEGORY].setMoveable(false);
        columns[COLCATEGORY].setResizable(false);
        columns[COLCATEGORY].setText(LocaleMessageManager.getInstance().getMessage("$ui.CategoryHeader"));
        if (!STYLE_ADV)
        {
            columns[COLRATING] = new TableColumn(podcastList, SWT.NONE, COLRATING);
            columns[COLRATING].setMoveable(false);
            columns[COLRATING].setResizable(false);
            columns[COLRATING].setText(LocaleMessageManager.getInstance().getMessage("$ui.ExplicitHeader"));
        }
        columns[COLLANG] = new TableColumn(podcastList, SWT.NONE, COLLANG);
        columns[COLLANG].setMoveable(false);
        columns[COLLANG].setResizable(false);
        columns[COLLANG].setText(LocaleMessageManager.getInstance().getMessage("$ui.LanguageHeader"));
        // Restores the saved sort column before it is used as an index into columns.
        loadSortColumn();
        podcastList.setSortColumn(columns[sortColumn]);
        podcastList.setSortDirection(sortDir);
        // compute columns size                    
        podcastlistResizeListener = new ControlAdapter()
        {
            public void controlResized(ControlEvent e)
            {
                latchedSizeColumns();
            }
        };
        podcastList.addControlListener(podcastlistResizeListener);
        podcastList.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                selectionChange();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                selectionChange();
            }
        });
        setSortListeners();
        // Drag & Drop support
        createFilesDragSource(podcastList);

        // hover tooltips on the podcast list
        m_tooltipTracker.activateHoverHelp(podcastList);
    }

    /**
     * Refills the list for the new categories, then rebuilds selectedPodcasts, which fillPodcast
     * has just emptied.
     */
    private void categorySelected()
    {
        // clear text in search field when the category changes, do not erase selections
        searchFilter.setFilterText("");
        fillPodcast();
        selectionChange();
    }

    /** called on key enter from podlist, detail not visible */
    public void openPodcastDetails()
    {
        // The selection index is also an index into podcasts. Only loaded podcasts without a load
        // error open the modal details dialog.
        int nIndex = podcastList.getSelectionIndex();
        if (nIndex >= 0)
        {
        	PodcastReference pr = podcasts.get(nIndex);
            if ((pr != null) && (pr.isLoaded()) && (!pr.isError()))
            {
                PodcastDetailsDialog dlg = new PodcastDetailsDialog(shell);
                dlg.setPodRef(pr);
                dlg.open(); // modal
            }
        }
    }

    /**
     * Treats the argument as a set: the same categories in any order change nothing, and no refill
     * happens. When they differ, the selection is replaced, the tree is resynchronised and the
     * list is refilled through categorySelected. Every name must be a key present in categories,
     * because updateCategoryTree looks each one up by index.
     */
    public void selectCategories(String[] categories)
    {
        Vector newCategories = new Vector();
        for (int iCat = 0; iCat < categories.length; iCat++)
            newCategories.add(categories[iCat]);

        // category changed
        if ((newCategories.size() != selectedCategories.size())
            || (!newCategories.containsAll(selectedCategories)))
        {
            selectedCategories.clear();
            selectedCategories.addAll(newCategories);
            updateCategoryTree();
            // updates sideTab names if available
            if (parentUI != null)
                parentUI.updateSideTab();
            categorySelected();
        }
    }

    /**
     * Maps each selected tree item back to its key by position, which works because
     * fillCategoryTree creates the items in the order of categories.
     */
    private String[] getSelectedCategsFromTree()
    {
        TreeItem[] selectedTreeItems = categoryTree.getSelection();
        String[] result = new String[selectedTreeItems.length];
        for (int iItem = 0; iItem < selectedTreeItems.length; iItem++)
        {
            int idx = categoryTree.indexOf(selectedTreeItems[iItem]);
            result[iItem] = categories.get(idx);
        }
        return result;
    }

    /* select an item in the PodcastSelectorDialog from an external event
     */
    public void select(String item)
    {
        return;
    }

    /**
     * Deletes podcasts when the list has focus and has a selected row. Whatever else has focus, it
     * deletes the selected categories, if any. Both paths ask for confirmation first.
     */
    public void delSelection()
    {
        // podcast list has focus
        if (podcastList.isFocusControl())
        {
            if (podcastList.getSelectionCount() > 0)
                delSelectedPodcasts();
        }
        else
        // category tree has focus  
        if (!podcastList.isFocusControl())
        {
            if (selectedCategories.size() > 0)
                delSelectedCategories();
        }
    }

    /**
     * After confirmation, each selected row's podcast is removed from every selected category, but
     * not from other categories. modified becomes true only when there is at least one selected
     * row and one selected category. Categories are then reloaded first, so emptied ones drop out
     * of the tree and the selection before the side tab and the list are refreshed.
     */
    public void delSelectedPodcasts()
    {
        MessageBox dlg = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        dlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsTitle"));
        dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsMessage"));
        int confirm = dlg.open();
        switch (confirm)
        {
            case SWT.OK:

                // delete selected podcasts from selected category(ies)
                boolean modified = false;
                int[] selectedIndices = podcastList.getSelectionIndices();
                for (int iSel = 0; iSel < selectedIndices.length; iSel++)
                {
                	PodcastReference podRef = podcasts.get(selectedIndices[iSel]);
                    // remove from all selected categories
                    for (Iterator iterator = selectedCategories.iterator(); iterator.hasNext();)
                    {
                        String categ = (String) iterator.next();
                        podDir.removePodcast(categ, podRef);
                        modified = true;
                    }
                }

                if (modified)
                {
                    updateCategories();
                    fillCategoryTree();
                    // updates sideTab names if available
                    if (parentUI != null)
                        parentUI.updateSideTab();

                    fillPodcast();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels pending loads before removing the categories, so no queued load is left for a row of
     * a deleted category. It then refreshes categories, tree, side tab and list in the same order
     * as podcast deletion.
     */
    public void delSelectedCategories()
    {
        MessageBox dlg = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        dlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeleteCategoriesTitle"));
        dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeleteCategoriesMessage"));
        int confirm = dlg.open();
        switch (confirm)
        {
            case SWT.OK:
                cancelDownloads();
                boolean modified = false;
                for (Iterator iterator = selectedCategories.iterator(); iterator.hasNext();)
                {
                    String categ = (String) iterator.next();
                    podDir.removeCategory(categ);
                    modified = true;
                }
                if (modified)
                {
                    updateCategories();
                    fillCategoryTree();
                    // updates sideTab names if available
                    if (parentUI != null)
                        parentUI.updateSideTab();

                    fillPodcast();
                }
                break;
            default:
                break;
        }
    }

    /**
     * reload the non-empty categories from the podcast directory
     */
    private void updateCategories()
    {
        categories.clear();
        categories.addAll(podDir.getSortedNonEmptyCategories());
        // remove from selected the purged categories, not to have problems with sel tree
        selectedCategories.retainAll(categories);
    }

    /**
     * Rebuilds one tree item per key, in the order of categories and with the localized name, then
     * restores the selection. Returns early when the tree was never created because
     * showCategoryTree was false.
     */
    private void fillCategoryTree()
    {
        if (categoryTree == null)
            return;
        categoryTree.removeAll();
        for (Iterator iCats = categories.iterator(); iCats.hasNext();)
        {
            String sysKey = (String) iCats.next();
            String catName = LocaleMessageManager.getInstance().getMessage(sysKey);
            TreeItem newItem = new TreeItem(categoryTree, SWT.NONE);
            newItem.setImage(0,
                             UIUtil.getIcon(shell.getDisplay(),
                                            "16-podcast.png"));
            newItem.setText(catName);
            newItem.setText(0, catName);
        }
        updateCategoryTree();
    }

    /**
     * refresh the selected category(ies)
     */
    private void updateCategoryTree()
    {
        if (categoryTree == null)
            return;
        Vector selectedItems = new Vector();
        for (Iterator iSC = selectedCategories.iterator(); iSC.hasNext();)
        {
            Object sysKey = iSC.next();
            int idx = categories.indexOf(sysKey);
            // indexOf gives -1 for a key that is not in categories, so this step depends on
            // selectedCategories being a subset of categories.
            selectedItems.add(categoryTree.getItem(idx));
        }
        categoryTree.setSelection((TreeItem[]) selectedItems.toArray(new TreeItem[0]));
    }

    /**
     * Rebuilds the whole list. The pool is reset and all load bookkeeping cleared first, so
     * completions from the previous fill find nothing in waitingItems and are ignored. Podcasts
     * come from the directory already sorted by getComparator. Each is kept only if it is not
     * hidden, is in a selected category, passes the filter, and has not failed unless showFailed
     * is set. The table gets only the count; rows are filled later through SetData.
     */
    private void fillPodcast()
    {
        if (podcastList.isDisposed())
            return;
        CursorStock.startWaitCursor(podcastList.getShell());
        podcastList.setRedraw(false);

        // reset threadpool 
        cancelDownloads();
        // free resources 
        for (Image image : icons)
        {
            if (!image.isDisposed())
                image.dispose();
        }
        icons.clear();
        icons = new Vector<Image>();
        podcastList.removeAll();
        podcasts.removeAllElements();
        selectedPodcasts.removeAllElements();
        waitingItems.clear();
        tasksMap.clear();

        int nIndex = 0;

        String[] cats = selectedCategories.toArray(new String[0]);
        for (Iterator iPodcasts = podDir.getSortedPodcastIteratorByCategories(cats, getComparator());
             iPodcasts.hasNext();)
        {
        	PodcastReference podRef = (PodcastReference) iPodcasts.next();
            boolean hidden = podRef.isHidden();
            boolean undisplayedByFilter = !isPodcastInSelectedCategories(podRef) || !isPodcastVisible(podRef);
            if ((!hidden)
                && (!undisplayedByFilter)
                && ((showFailed) || (!podRef.isError())))
            {
                nIndex++;
                podcasts.add(podRef);
            }
        }
        // tell the table how many items we have
        podcastList.setItemCount(nIndex);

        // Column sizing is deferred through latchedSizeColumns, and drawing resumes right after.
        latchedSizeColumns();
        podcastList.setRedraw(true);
        CursorStock.stopWaitCursor(podcastList.getShell());
    }

    /**
     * Stops at the first selected category that contains the podcast. With no category selected it
     * returns false, so nothing is listed.
     */
    private boolean isPodcastInSelectedCategories(PodcastReference podRef)
    {
        boolean isPodInSelCat = false;
        for (Iterator iterator = selectedCategories.iterator();
             iterator.hasNext() && !isPodInSelCat;)
        {
            String categ = (String) iterator.next();
            isPodInSelCat = podDir.isInCategory(podRef, categ);
        }
        return isPodInSelCat;
    }

    /**
     * Tests the text filter against the title, description, localized category, user-formatted
     * date and language name, then the language filter, then the type filter. A type value of "2"
     * keeps type-2 podcasts plus the always-passing types, and the empty value keeps every type. A
     * podcast that passes is still hidden when parental control is on and its explicit flag is
     * exactly "yes". A flag of "clean", any other value, or null lets it show.
     */
    private boolean isPodcastVisible(PodcastReference podRef)
    {
        String type = searchFilter.getFilterTypeValue();
        String podType = String.valueOf(podRef.getType());
        String[] toMatch = new String[] {
                                        podRef.getTitle(),
                                        podRef.getDescription(),
                                        LocaleMessageManager.getInstance().
                                        getMessage(podRef.getCategory()),
                                        LocaleMessageManager.getInstance().
                                        getUserDateTimeString(podRef.getDate()),
                                        LocaleMessageManager.getInstance().
                                        getLanguageFromCode(podRef.getLanguage())
        };
        // types 4, 0 and -1 always pass the type filter
        if (searchFilter.match(toMatch)
            && searchFilter.matchLang(podRef.getLanguage())
            && (type.length() == 0
                || podType.equals("" + type)
                || podType.equals(String.valueOf(4))
                || podType.equals(String.valueOf(0))
                || podType.equals(String.valueOf(-1))))
        {
            // specific to explicit detection 
            boolean explicit = false;
            if (podRef.getExplicit() != null)
                explicit = podRef.getExplicit().equals("yes");
            // show if not explicit OR parental control not used
            boolean displayIt = !SystemProperties.getInstance().isUseParentalControl() 
            	|| !explicit;
            return displayIt;
        }
        else
        {
            return false;
        }
    }

    /**
     * Works out the visible row range. For each row outside it whose task is still queued, it
     * takes the task off the pool, clears the row so SWT requests it again through SetData, and
     * drops it from both maps. Example: top index 10, client height 200 and item height 36 give
     * ceil(5.56) = 6, so rows 10 to 16 keep their loads. Tasks already running stay, since
     * ThreadPoolExecutor.remove returns false for them.
     */
    private synchronized void cleanPendingLoadTasks()
    {
        synchronized (tasksMap)
        {
            if (tasksMap.isEmpty())
                return;
            int topIndex = podcastList.getTopIndex();
            int bottomIndex = topIndex + (int) Math.ceil((double) podcastList.getClientArea().height / podcastList.getItemHeight());
            Vector toRemove = new Vector();
            for (Iterator iterator = tasksMap.keySet().iterator(); iterator.hasNext();)
            {
                TableItem item = (TableItem) iterator.next();
                int itemIndex = podcastList.indexOf(item);
                if (((itemIndex < topIndex) || (itemIndex > bottomIndex))
                    && (tpExec.remove((Runnable) tasksMap.get(item))))
                {
                    podcastList.clear(itemIndex);
                    waitingItems.remove(tasksMap.get(item).getPodcastReference());
                    toRemove.add(item);
                }
            }
            // Removal happens after the loop so the key set is not changed while it is being
            // iterated.
            for (Iterator inner = toRemove.iterator(); inner.hasNext();)
            {
                Object next = inner.next();
                tasksMap.remove(next);
            }
        }
    }

    /**
     * Submit to the thread pool an Task to be executed ASAP. 
     * When finished the update of the matching item is done.
     */
    private void launchPodcastLoadTask(final PodcastReference pr, TableItem ti)
    {
        // The load runs on a pool thread. Its completion looks the row up again by podcast instead
        // of using ti, so a row that was cleaned or refilled in the meantime is skipped.
        PodcastLoadTask plt = new PodcastLoadTask(shell.getDisplay(), pr, true);
        plt.addEventListener(new ProgressAdapter()
        {
            /**
             * End of the load of a podcast rss file
             */
            public void progressDone(ProgressEvent pe, boolean bError)
            {

            	final PodcastReference ref = ((PodcastLoadTask) pe.getExecCtx()).getPodcastReference();
                final TableItem ti = waitingItems.get(ref);
                if (ti != null)
                {
                    synchronized (tasksMap)
                    {
                        tasksMap.remove(ti);
                    }
                    if (!podcastList.isDisposed())
                    {
                        // Row changes must happen on the UI thread, so the rest runs through
                        // syncExec, which blocks the pool thread until it finishes. The checks
                        // inside are repeated because a refill or dispose can happen before the
                        // runnable executes; fillPodcast clears waitingItems, so a stale
                        // completion finds no key.
                        shell.getDisplay().syncExec(
                                                    new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            if ((tpExec != null)
                                                                && (!tpExec.isShutdown())
                                                                && (!podcastList.isDisposed())
                                                                && waitingItems.containsKey(ref))
                                                            {
                                                                // When a load fails and showFailed is off, the
                                                                // podcast leaves both the data and the table.
                                                                // Otherwise the row is refreshed, or removed if the
                                                                // loaded data no longer passes the categories or the
                                                                // filter.
                                                                if (!showFailed && bError)
                                                                {
                                                                    TableItem failed = waitingItems.remove(ref);
                                                                    podcasts.remove(ref);
                                                                    failed.dispose();
                                                                }
                                                                else
                                                                {
                                                                    TableItem toUp = waitingItems.remove(ref);
                                                                    if (!isPodcastInSelectedCategories(ref)
                                                                        || !isPodcastVisible(ref))
                                                                    {
                                                                        podcasts.remove(ref);
                                                                        toUp.dispose();
                                                                    }
                                                                    else
                                                                        updateItem(toUp, ref);
                                                                }
                                                            }
                                                        }
                                                    });
                    }
                }
            }

        });
        // Recorded per row so cleanPendingLoadTasks can take it back out of the queue if the row
        // scrolls out of view.
        tpExec.execute(plt);
        synchronized (tasksMap)
        {
            tasksMap.put(ti, plt);
        }
    }

    /** load the rss of the podcast, showing the failure message if any */
    protected boolean loadPodcast(PodcastReference pr)
    {
        // Loads synchronously on the calling thread. On failure, the wait cursor started by
        // openAddDialog is stopped before the message dialog shows, and false tells addPodcast to
        // add nothing. A failure with no message info returns false without a dialog.
        try
        {
            pr.loadRSS(null);
            return true;
        }
        catch (ExceptionCantLoadFlowHistory ex)
        {
            CursorStock.stopWaitCursor(shell);
            MessageInfo mi = ex.getMessageInfo();
            if (mi != null)
                new MessageInfoDialog(shell, mi).showDialog();
            return false;
        }
    }

    /**
     * Resize events and refills route here; sizeColumns is passed to UIUtil.latchedExec on the
     * table with LATCHCOLSIZEDELAY.
     */
    private synchronized void latchedSizeColumns()
    {
        UIUtil.latchedExec(podcastList, PodcastSelector.LATCHCOLSIZEDELAY, new Runnable()
        {
            public void run()
            {
                sizeColumns();
            }
        });
    }

    /**
     * Packs every column except title and score to its content; score keeps its fixed
     * SCORECOLWIDTH. The title then gets whatever client width is left: a client width of 600 with
     * date 120, type 60, category 90, language 70 and score 88 leaves 172 for the title. The
     * resize listener is detached meanwhile, so these width changes do not re-enter sizing through
     * controlResized.
     */
    private synchronized void sizeColumns()
    {
        podcastList.setRedraw(false);
        podcastList.removeControlListener(podcastlistResizeListener);

        podcastList.getColumn(COLLANG).pack();
        podcastList.getColumn(COLCATEGORY).pack();
        if (!STYLE_ADV)
            podcastList.getColumn(COLRATING).pack();
        podcastList.getColumn(COLTYPE).pack();
        podcastList.getColumn(COLDATE).pack();
        // the title column takes the remaining width
        int w = podcastList.getClientArea().width
                - podcastList.getColumn(COLDATE).getWidth()
                - podcastList.getColumn(COLTYPE).getWidth()
                - podcastList.getColumn(COLCATEGORY).getWidth()
                - podcastList.getColumn(COLLANG).getWidth();

        if (SHOWSCORE)
            w -= podcastList.getColumn(COLSCORE).getWidth();

        if (!STYLE_ADV)
            w -= podcastList.getColumn(COLRATING).getWidth();

        podcastList.getColumn(COLTITLE).setWidth(w);
        podcastList.addControlListener(podcastlistResizeListener);
        podcastList.setRedraw(true);
    }

    /**
     * Packs the column to its text, then widens it to the client width if it is narrower; a wider
     * column keeps its packed width and scrolls. The listener is detached for the same reason as
     * in sizeColumns.
     */
    private synchronized void sizeCategColumns()
    {
        categoryTree.removeControlListener(categorylistResizeListener);

        categoryTree.getColumn(0).pack();
        int w = categoryTree.getClientArea().width;
        if (categoryTree.getColumn(0).getWidth() < w)
            categoryTree.getColumn(0).setWidth(w);

        categoryTree.addControlListener(categorylistResizeListener);

    }

    /**
     * Fills every cell of one row from the reference and stores the reference under PODREF for the
     * painters. The icon is the gray unknown one while the podcast is unloaded, its own icon when
     * loaded and available, and the default otherwise. An unreadable file falls back to the
     * default, and each image goes into icons to be disposed on the next fill. Tooltip texts are
     * stored per column under keys such as TIP_TEXT0 for the title.
     */
    private void updateItem(TableItem item, PodcastReference pr)
    {
        String iconName;
        iconName = UIUtil.getIconFullName(PodcastSelector.DEFAULTPODICON);
        
        if (!pr.isLoaded())
        {
            iconName = UIUtil.getIconFullName(PodcastSelector.DEFAULTPODICON_UNKNOWN);
        }
        else
        {
            if (pr.getIconName(item.getDisplay()) != null) iconName = pr.getIconName(item.getDisplay());
        }
        
        Image img;
        try
        {
            img = new Image(podcastList.getDisplay(), iconName);
        }
        catch (SWTException e)
        {
            MessageStack.getInstance().addText("PodcastSelector.java:824 Image not found " + iconName);
            img = new Image(podcastList.getDisplay(), UIUtil.getIconFullName(PodcastSelector.DEFAULTPODICON));
        }
        item.setImage(COLTITLE, img);
        icons.add(img);

        // A loaded title uses the list foreground. An unloaded one gets an error or downloading
        // suffix in dark gray or gray, the same states drawPodcastInfo paints in advanced mode.
        String tiptext = pr.getTitle();
        if (pr.isLoaded())
        {
            item.setForeground(COLTITLE, podcastList.getForeground());
        }
        else
        {
            if (pr.isError())
            {
                item.setForeground(COLTITLE, item.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
                tiptext += " [" + LocaleMessageManager.getInstance().getMessage("$ui.Error") + "]";
            }
            else
            {
                item.setForeground(COLTITLE, item.getDisplay().getSystemColor(SWT.COLOR_GRAY));
                tiptext += " [" + LocaleMessageManager.getInstance().getMessage("$ui.Downloading") + "]";
            }
        }
        // No text in the title cell if advance display since custom drawing is used 
        if (STYLE_ADV)
            item.setText(COLTITLE, "");
        else
            item.setText(COLTITLE, tiptext);
        String TipText = tiptext;
        String descriptionValue = pr.getDescription();
        // The description is added to the title tooltip on a new line only when it is present and
        // differs from the title text.
        if ((descriptionValue != null) 
        	&& (!descriptionValue.equals(""))
            && (descriptionValue.compareTo(TipText) != 0))
            TipText += "\n" + descriptionValue;
        item.setData("TIP_TEXT" + COLTITLE, TipText);

        String dateValue = LocaleMessageManager.getInstance().getUserDateTimeString(pr.getDate());
        if ((dateValue != null) && (!dateValue.equals("")))
            item.setText(COLDATE, dateValue);
        if (SHOWSCORE)
        {
        	//no need for text with column image display 
            item.setText(COLSCORE, "");
            // rounded percentage value
            int pcentVal = (int) Math.round(pr.getScore() * 100.0);
            // A score of 0.456 becomes round(45.6) = 46, and the tooltip reads 46%. The cell
            // itself is drawn by paintScoreColumnItem.
            item.setData("TIP_TEXT" + COLSCORE, String.valueOf(pcentVal) + "%");
        }

        String typeText = "";
        // Type codes outside 1 to 4 leave the type cell and its tooltip empty.
        switch (pr.getType())
        {
            case 1:
                typeText = LocaleMessageManager.getInstance().getMessage("$ui.Audio");
                break;
            case 2:
                typeText = LocaleMessageManager.getInstance().getMessage("$ui.Image");
                break;
            case 3:
                typeText = LocaleMessageManager.getInstance().getMessage("$ui.Video");
                break;
            case 4:
                typeText = LocaleMessageManager.getInstance().getMessage("$ui.Mixed");
                break;
        }
        item.setText(COLTYPE, typeText);
        item.setData("TIP_TEXT" + COLTYPE, typeText);

        String categoryTextSys = pr.getCategory();
        if (categoryTextSys != null)
        {
            String categoryText = LocaleMessageManager.getInstance().getMessage(categoryTextSys);
            item.setText(COLCATEGORY, categoryText);
            item.setData("TIP_TEXT" + COLCATEGORY, categoryText);
        }
        if (!STYLE_ADV)
        {
            // Only "yes" and "clean" get a label, in red and in green. Any other value sets an
            // empty cell with no tooltip.
            if (pr.getExplicit() != null)
            {
                String explicit = pr.getExplicit();
                String explicitText = "";
                if (explicit.equals("yes"))
                {
                    explicitText = LocaleMessageManager.getInstance().getMessage("$ui.Explicit");
                    item.setForeground(COLRATING, item.getDisplay().getSystemColor(SWT.COLOR_RED));
                }
                else if (explicit.equals("clean"))
                {
                    explicitText = LocaleMessageManager.getInstance().getMessage("$ui.Clean");
                    item.setForeground(COLRATING, item.getDisplay().getSystemColor(SWT.COLOR_GREEN));
                }
                item.setText(COLRATING, explicitText);
                if (!explicitText.equals(""))
                    item.setData("TIP_TEXT" + COLRATING, explicitText);
            }
        }
        if (pr.getLanguage() != null)
        {
            String langText = LocaleMessageManager.getInstance().getLanguageFromCode(pr.getLanguage());
            item.setText(COLLANG, langText);
            item.setData("TIP_TEXT" + COLLANG, langText);
        }
        item.setData("PODREF", pr);
    }

    /**
     * fill a virtual item, launching the load of its podcast if needed
     * 
     * @param podRef
     */
    private void updateVirtualItem(TableItem item, PodcastReference podRef)
    {
        // A podcast already waiting for a load, or one that no longer passes the categories or
        // filter, loses its row both here and in podcasts, so indices stay aligned.
        if (waitingItems.containsKey(podRef)
            || !isPodcastInSelectedCategories(podRef)
            || !isPodcastVisible(podRef))
        {
            // podcast already loading or filtered out
        	podcasts.remove(podRef);
            item.dispose();
        }
        else
        {
            // Loaded podcasts are shown directly. An unloaded one with filled properties and a
            // still-valid RSS cache is shown as it is, without a load. All others are shown in
            // their unloaded state, registered in waitingItems and queued for loading, and the
            // directory is marked changed so saveIfNeeded will write it.
            if (podRef.isLoaded())
            {
                updateItem(item, podRef);
            }
            else
            {
                boolean updated = true;
                if (podRef.hasPropertiesFilled())
                {
                    if (CacheManager.getInstance().isCacheValid(podRef.getRssURL()))
                    {
                        // valid cache: only refresh the item
                        updated = false;
                        updateItem(item, podRef);
                    }
                    else
                        updated = true;
                }

                if (updated)
                {
                    updateItem(item, podRef);
                    // update        
                    waitingItems.put(podRef, item);
                    launchPodcastLoadTask(podRef, item);
                    podDir.setChanged(true);
                }
            }
        }
    }

    /**
     * One listener handles MeasureItem, EraseItem and PaintItem and dispatches by column.
     * EraseItem events reach the painters, but neither acts on that type.
     */
    private void addCustomColumnPaintListener()
    {
        Listener m_listenerCustomDraw = new Listener()
        {
            public void handleEvent(Event event)
            {
                if (event.index == COLTITLE)
                    paintTitleColumnItem(event);
                else if (SHOWSCORE && event.index == COLSCORE)
                    paintScoreColumnItem(event);
            }
        };

        podcastList.addListener(SWT.EraseItem, m_listenerCustomDraw);
        podcastList.addListener(SWT.PaintItem, m_listenerCustomDraw);
        podcastList.addListener(SWT.MeasureItem, m_listenerCustomDraw);
    }

    /**
     * Skips disposed rows and rows that updateItem has not filled yet, which have no PODREF.
     * MeasureItem sets the width to the column width less COLUMNMARGIN and, except on GTK, the
     * height to the table's item height. PaintItem clips to the area right of the icon: a
     * 300-pixel column with a 32-pixel icon leaves 264 pixels, starting 32 pixels right of
     * event.x.
     */
    private void paintTitleColumnItem(Event event)
    {
        TableItem it = (TableItem) event.item;
        if (it.isDisposed())
            return;

        PodcastReference pr = (PodcastReference) it.getData("PODREF");
        if (pr == null)
            return;
        int imgWidth = PodcastSelector.PODCASTICONSIZE;
        if (it.getImage() != null)
            imgWidth = it.getImage().getBounds().width;

        switch (event.type)
        {
            case SWT.MeasureItem:
            	// does not take border into account
                // on GTK getItemHeight measures the items again (this event): keep the measured height
                if (!"gtk".equals(SWT.getPlatform()))
                    event.height = podcastList.getItemHeight();
                event.width = podcastList.getColumn(0).getWidth() - COLUMNMARGIN;
                break;

            case SWT.PaintItem:

                // Setup clipping area to the available draw space for this cell.
                if (pr != null)
                {
                    int availableWidth = podcastList.getColumn(0).getWidth() - COLUMNMARGIN - imgWidth;
                    int x = event.x + imgWidth;
                    event.gc.setClipping(x, event.y, availableWidth, event.height);
                    // The SELECTED bit of event.detail tells drawPodcastInfo to use the selection
                    // text colour.
                    drawPodcastInfo(event.gc, x, event.y, availableWidth, event.height, pr, ((event.detail & SWT.SELECTED) != 0));
                }
                break;
        }
    }

    /**
     * Draws up to three pieces inside the clipped cell: an explicit or clean label at the right,
     * the title on the first line, and the description on the next, each shortened to fit. vOffset
     * grows by each drawn line's height plus TEXTVSPACE, which places the description below the
     * title.
     */
    private void drawPodcastInfo(GC gc, int x, int y, int width, int height, PodcastReference pr, boolean isSelRow)
    {
        int vOffset = 0;

        Display display = podcastList.getDisplay();

        // explicit label
        int lblWidth = 0;
        if (pr.isLoaded())
        {
            if (pr.getExplicit() != null)
            {
                String explicit = pr.getExplicit();
                String explicitText = "";
                if (explicit.equals("yes"))
                {
                    explicitText = LocaleMessageManager.getInstance().getMessage("$ui.Explicit");
                    gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
                }
                else if (explicit.equals("clean"))
                {
                    explicitText = LocaleMessageManager.getInstance().getMessage("$ui.Clean");
                    gc.setBackground(display.getSystemColor(SWT.COLOR_GREEN));
                }
                if (!explicitText.equals(""))
                {
                    if (skinStyleGrayedSmall != null)
                        gc.setFont(skinStyleGrayedSmall.getFont());
                    Point extent = gc.textExtent(explicitText);
                    // Label placement: a 40-pixel text gives lblWidth 42 and, with width 264, lx =
                    // 264 - 42 + 32 = 254. The filled rectangle reaches TEXTLEFT past the text on
                    // each side and one pixel above and below it.
                    lblWidth = extent.x + TEXTLEFT;

                    int lx = width - lblWidth + PODCASTICONSIZE;
                    int ly = y + vOffset + TEXTTOP;
                    gc.fillRectangle(lx - TEXTLEFT, ly - TEXTVSPACE / 2, extent.x + TEXTLEFT * 2, extent.y + TEXTVSPACE);
                    gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
                    gc.drawText(explicitText, lx, ly, true);
                }
            }
        }
        // then draw the title, leaving room for the explicit tag if any
        if (skinStyleGrayedBold != null)
        {
            if (skinStyleGrayedBold.getForegroundColor() != null)
                gc.setForeground(skinStyleGrayedBold.getForegroundColor());
            gc.setFont(skinStyleGrayedBold.getFont());
        }
        String ptapTitle = pr.getTitle();
        if (ptapTitle != null)
        {
            if (pr.isLoaded())
            {
                if (isSelRow && podcastList.isFocusControl())
                    gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
                else
                    gc.setForeground(podcastList.getForeground());
            }
            else
            {
                if (pr.isError())
                {
                    gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
                    ptapTitle += " [" + LocaleMessageManager.getInstance().getMessage("$ui.Error") + "]";
                }
                else
                {
                    gc.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
                    ptapTitle += " [" + LocaleMessageManager.getInstance().getMessage("$ui.Downloading") + "]";
                }
            }
            // The title is shortened to width minus TEXTLEFT minus lblWidth, which leaves room for
            // the label.
            String shortText = GCUtils.shortenText(gc, ptapTitle, width - TEXTLEFT - lblWidth);
            gc.drawText(shortText, x + TEXTLEFT, y + vOffset + TEXTTOP, true);
            Point extent = gc.textExtent(shortText);
            vOffset += extent.y + TEXTVSPACE;
        }

        // then complete with description
        String description = pr.getDescription();
        // Line breaks become spaces and carriage returns are removed, so the description fits on
        // one line before it is shortened.
        if (description != null)
        {
            if (skinStyleGrayedSmall != null)
            {
                if (skinStyleGrayedSmall.getForegroundColor() != null)
                    gc.setForeground(skinStyleGrayedSmall.getForegroundColor());
                gc.setFont(skinStyleGrayedSmall.getFont());
            }
            // draw the description on a single line
            String shortText = GCUtils.shortenText(gc,
                                                   description.replace('\n', ' ')
                                                   .replace("\r", ""),
                                                   width - TEXTLEFT);
            gc.drawText(shortText, x + TEXTLEFT, y + vOffset + TEXTTOP, true);
            Point extent = gc.textExtent(shortText);
            vOffset += extent.y + TEXTVSPACE;
        }
    }

    /** draw the star rank image matching the score */
    private void paintScoreColumnItem(Event event)
    {
        TableItem it = (TableItem) event.item;
        if (it.isDisposed())
            return;

        PodcastReference pr = (PodcastReference) it.getData("PODREF");
        if (pr == null)
            return;

        switch (event.type)
        {
            case SWT.MeasureItem:
                if (!"gtk".equals(SWT.getPlatform()))
                    event.height = podcastList.getItemHeight();
                break;

            case SWT.PaintItem:
                {
                    // round to 0.1 then set scale to [0..100]
                    int rank = (int) (Math.round(10 * pr.getScore()) * 10);
                    // A score of 0.76 gives round(7.6) = 8, times 10 is 80, so 16-starrank-80.png
                    // is drawn COLUMNMARGIN pixels in and centred vertically. The rank in the name
                    // is always a multiple of ten.
                    String iconName = "16-starrank-"
                                      + rank + ".png";
                    Image img = UIUtil.getIcon(event.display, iconName);
                    event.gc.setClipping(event.x, event.y, SCORECOLWIDTH, event.height);
                    event.gc.drawImage(img, event.x + COLUMNMARGIN, event.y
                                                                    + (event.height - img.getBounds().height) / 2);
                }
        }
    }

    /**
     * A localized directory is saved if changed and then reloaded. Headers, filter choices,
     * category names and the side tab are relabelled and the list is refilled. The final deep
     * layout lets the widgets resize to the new text lengths.
     */
    public void changeLanguage()
    {
        if (podDir.isLocalized())
        {
            saveIfNeeded();
            podDir.reload();
        }

        LocaleMessageManager lm = LocaleMessageManager.getInstance();

        TableColumn[] columns = podcastList.getColumns();
        columns[COLTITLE].setText(lm.getMessage("$ui.NameHeader"));
        columns[COLDATE].setText(lm.getMessage("$ui.DateHeader"));
        if (SHOWSCORE)
            columns[COLSCORE].setText(lm.getMessage("$ui.ScoreHeader"));
        columns[COLTYPE].setText(lm.getMessage("$ui.TypeHeader"));
        columns[COLCATEGORY].setText(lm.getMessage("$ui.CategoryHeader"));
        if (!STYLE_ADV)
            columns[COLRATING].setText(lm.getMessage("$ui.ExplicitHeader"));
        columns[COLLANG].setText(lm.getMessage("$ui.LanguageHeader"));

        fillFilterGroup();
        updateCategories();
        if (categoryTree != null)
        {
            fillCategoryTree();
            categoryTree.getColumn(0).setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
        }
        // updates sideTab names if available
        if (parentUI != null)
            parentUI.updateSideTab();
        fillPodcast();
        dialogContent.layout(true, true);
    }

    /**
     * A null file name means the dialog was cancelled, and nothing changes. Otherwise the import
     * runs under a progress dialog, and the category data, tree and side tab are refreshed
     * afterwards.
     */
    public void promptImportOPML()
    {
        FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
        fileDialog.setFilterNames(new String[]
        { "OPML directory files", "All Files (*.*)"
        });
        fileDialog.setFilterExtensions(new String[]
        { "*.opml", "*.*"
        });
        final String podDirFilename = fileDialog.open();
        if (podDirFilename == null)
        {
            return;
        }
        importOPML(podDirFilename);
        updateCategories();
        fillCategoryTree();
        if (parentUI != null)
            parentUI.updateSideTab();
    }

    /**
     * Wraps the directory import in an indeterminate task; the interrupt check lets an interrupt
     * that arrives before the import skip it entirely.
     */
    private void importOPML(final String opmlFilename)
    {
    	// create an indeterminate progress task
        AbstractProgressTask task = new AbstractProgressTask()
        {
            protected void execute()
            {
            	// indeterminated task
            	setProgressMax(-1);
            	
                progress(0, 0, 2);
                if (isInterrupted())
                    return;
                podDir.importOPML(opmlFilename);
                progress(0, 100, 6);
            }
        };
        task.setIndeterminate(true);
        ProgressDialog pd = new ProgressDialog(shell, LocaleMessageManager.getInstance().getMessage("$ui.ImportingOPML"), task);
        pd.open();
    }

    /** 
     * opens the add dialog then adds the typed podcast
     */
    public void openAddDialog(String defURL)
    {
        // The dialog lists the directory's categories and preselects the first selected category.
        PodcastAddDialog dlg = new PodcastAddDialog(shell, podDir.getCategories(), defURL);
        dlg.setLabel(LocaleMessageManager.getInstance().getMessage("$ui.PodcastURLLabel"));
        if (selectedCategories.size() > 0) 
        		dlg.setCategory(selectedCategories.get(0));

        // True when the host is the top UI's current editor.
        boolean bInMainUI =
        	(parentUI != null) && (parentUI == parentUI.getTopUI().getCurrentEditor());
        // browse button only outside the main UI, when there is a podcast tab to go to
        dlg.setEnableBrowse(!bInMainUI && (parentUI != null));
        
        int buttonDlgRes = dlg.open();
        
		// On OK, the podcast is added under the wait cursor. It is passed to the host's wallet
		// action only when it was added and the dialog's wallet option is set.
		if (buttonDlgRes == SWT.OK)
        {
            CursorStock.startWaitCursor(shell);
            PodcastReference pr = addPodcast(dlg.getText(),
            								 dlg.getCategory());
            if (pr != null)
            {
            	// add to wallet
                if (dlg.isAddToWallet() && (parentUI != null))
                    parentUI.launchAddPodcastToWallet(pr);
            }
            CursorStock.stopWaitCursor(shell);
        }
		// browse selected outside the main UI: navigate to the podcasts tab
        else if (buttonDlgRes == 1234)
        {
            if (!bInMainUI)
            {
                parentUI.getTopUI().switchTab("PODCASTS", null);
            }
        }
    }

    /**
     * refresh the selected podcasts from the list selection
     */
    public void selectionChange()
    {
        // Each selection index maps to podcasts by position; nothing happens once the table is
        // disposed.
        if (!podcastList.isDisposed())
        {
            selectedPodcasts.clear();
            if (podcastList.getSelectionCount() > 0)
            {
                int[] sels = podcastList.getSelectionIndices();
                for (int iSel = 0; iSel < sels.length; iSel++)
                {
                    selectedPodcasts.add(podcasts.get(sels[iSel]));
                }
            }
        }
    }

    /**
     * Returns the field itself, which selectionChange and fillPodcast clear and refill in place.
     */
    public Vector<PodcastReference> getSelectedPodcasts()
    {
        return selectedPodcasts;
    }

    /**
     * Builds the filter first and the directory group second, so the content's children are the
     * filter at index 0 and the directory widget at index 1. The form attachments below and
     * showFilter both refer to these indices. It then loads categories, sets the filter's
     * visibility, connects focus tracking to the host, and does the first fill.
     */
    public void createUI(Composite parent)
    {
        dialogContent = parent;
        shell = dialogContent.getShell();
        FormLayout topFormLay = new FormLayout();
        dialogContent.setLayout(topFormLay);

        fdFilterComp = new FormData();
        createFilterGroup(dialogContent, fdFilterComp);
        fdDirComp = new FormData();
        createDirectoryGroup(dialogContent, fdDirComp);

        // layout data init with formData
        fdFilterComp.top = new FormAttachment(0);
        fdFilterComp.left = new FormAttachment(0);
        // The filter's bottom is attached to the directory widget; the directory's own top is set
        // by showFilter.
        fdFilterComp.bottom = new FormAttachment(dialogContent.getChildren()[1], 1);
        fdFilterComp.right = new FormAttachment(100);

        // The directory fills the whole content for now; showFilter moves its top below the filter
        // when the filter is visible.
        fdDirComp.top = new FormAttachment(0);
        fdDirComp.left = new FormAttachment(0);
        fdDirComp.bottom = new FormAttachment(100);
        fdDirComp.right = new FormAttachment(100);

        updateCategories();
        fillCategoryTree();

        // The filter is visible unless the search-switchable feature is on.
        showFilter(!SystemProperties.getInstance().hasFeatureSearchSwitchable());

        // Add focus listener so that other UI handles can update current sel
        if (podcastList != null && parentUI != null)
            podcastList.addFocusListener(parentUI.getFocusListenerHelper());

        if (searchFilter != null && parentUI != null)
            searchFilter.addFocusListener(parentUI.getFocusListenerHelper());

        // updates sideTab names if available
        if (parentUI != null)
            parentUI.updateSideTab();

        fillPodcast();

        selectionChange();
    }

    public PodcastDirectory getPodDir()
    {
        return podDir;
    }

    public Table getPodcastList()
    {
        return podcastList;
    }

    /**
     * Writes the directory only when it is marked changed, and returns true in every case.
     */
    public boolean saveIfNeeded()
    {
        if (podDir.isChanged())
            podDir.save();
        return true;
    }

    public boolean isMultiSelect()
    {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect)
    {
        this.multiSelect = multiSelect;
    }

    public boolean isShowFailed()
    {
        return showFailed;
    }

    /**
     * Applies from the next fillPodcast, and to load completions that arrive afterwards.
     */
    public void setShowFailed(boolean showFailed)
    {
        this.showFailed = showFailed;
    }

    /** rebuild the category context menu */
    private void updateCategContextMenu()
    {
        // Old items are disposed each time the menu shows, so the delete entry exists only while
        // the tree has a selection.
        MenuItem[] menuItems = categContextMenu.getItems();
        // first, clean the menu
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i].dispose();
        }
        // then add data to it
        if (categoryTree.getSelectionCount() > 0)
        {
            MenuItem delSelMI = new MenuItem(categContextMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(delSelMI, "$ui.DelButton", UIConstant.ACCEL_DEL);
            delSelMI.setImage(UIUtil.getIcon(categContextMenu.getDisplay(), "16-delete.png"));
            delSelMI.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent event)
                {
                    delSelectedCategories();
                }
            });
        }
    }

    /**
     * set a listener to monitor column selection
     */
    protected void setSortListeners()
    {
        // Clicking the current sort column flips the direction; clicking another column makes it
        // the sort column, ascending. The choice is saved and the list refilled, which is how
        // sorting happens, since fillPodcast reads the directory through getComparator. The index
        // from indexOf matches the column constants because the columns cannot be moved.
        for (int i = 0; i < podcastList.getColumns().length; i++)
        {
            podcastList.getColumns()[i].addListener(SWT.Selection, new Listener(){

                             public void handleEvent(Event e)
                             {
                                 TableColumn sel = (TableColumn) e.widget;
                                 int idx = podcastList.indexOf(sel);
                                 if (sortColumn == idx)
                                 {
                                     if (sortDir == SWT.UP)
                                         sortDir = SWT.DOWN;
                                     else
                                         sortDir = SWT.UP;
                                 }
                                 else
                                 {
                                     sortColumn = idx;
                                     sortDir = SWT.UP;
                                 }
                                 podcastList.setSortColumn(sel);
                                 podcastList.setSortDirection(sortDir);
                                 saveSortColumn();
                                 fillPodcast();
                             }

                         });
        }
    }

    /**
     * save sort column to be restored in session
     */
    private void saveSortColumn()
    {
        // Stored as decimal strings of the column index and of the SWT direction constant.
        ApplicationProperties.getInstance().setValue(PodcastSelector.SORTCOLATTNAME, 
        		String.valueOf(sortColumn));
        ApplicationProperties.getInstance().setValue(PodcastSelector.SORTDIRATTNAME, 
        		String.valueOf(sortDir));
    }

    /**
     * read in properties the last sort column to be displayed in session
     */
    private void loadSortColumn()
    {
        // The current field values, COLTITLE and SWT.UP on first use, are passed along with the
        // property names.
        sortColumn = ApplicationProperties.getInstance().getIntValue(sortColumn,
                                                                     PodcastSelector.SORTCOLATTNAME);
        sortDir = ApplicationProperties.getInstance().getIntValue(sortDir,
                                                                  PodcastSelector.SORTDIRATTNAME);
    }

    /**
     * Maps the sort column to an ascending or descending directory comparator. On Mac the
     * ascending one is returned whatever sortDir holds. Score and rating are matched only when
     * their feature flag enables them, and any unmatched index falls back to ascending title
     * order.
     */
    private Comparator<PodcastReference> getComparator()
    {
        if (sortColumn == COLTITLE)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.TITLECOMPARATOR;
            else
                return PodcastDirectory.TITLECOMPARATOR_DEC;
        }
        else if (sortColumn == COLDATE)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.DATECOMPARATOR;
            else
                return PodcastDirectory.DATECOMPARATOR_DEC;
        }
        else if (SHOWSCORE && sortColumn == COLSCORE)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.SCORECOMPARATOR;
            else
                return PodcastDirectory.SCORECOMPARATOR_DEC;
        }
        else if (sortColumn == COLCATEGORY)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.CATEGCOMPARATOR;
            else
                return PodcastDirectory.CATEGCOMPARATOR_DEC;
        }
        else if (sortColumn == COLTYPE)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.TYPECOMPARATOR;
            else
                return PodcastDirectory.TYPECOMPARATOR_DEC;
        }
        else if (sortColumn == COLLANG)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.LANGCOMPARATOR;
            else
                return PodcastDirectory.LANGCOMPARATOR_DEC;
        }
        else if (!STYLE_ADV && sortColumn == COLRATING)
        {
            if (sortDir == SWT.UP || SystemProperties.isMac())
                return PodcastDirectory.RATINGCOMPARATOR;
            else
                return PodcastDirectory.RATINGCOMPARATOR_DEC;
        }
        return PodcastDirectory.TITLECOMPARATOR;
    }

    public Vector<String> getCategories()
    {
        return categories;
    }

    public Vector<String> getSelectedCategories()
    {
        return selectedCategories;
    }

    public boolean isShowCategoryTree()
    {
        return showCategoryTree;
    }

    // to be set before createUI
    public void setShowCategoryTree(boolean showCategoryTree)
    {
        this.showCategoryTree = showCategoryTree;
    }

    /**
     * Needs to be set before createUI for focus tracking to be connected there.
     */
    public void setParentUI(PodcastSelectorUI ui)
    {
        parentUI = ui;
    }

    /**
     * Needs createUI to have run, since it uses searchFilter, fdDirComp and dialogContent. When
     * hiding, the directory fills the content, and any search text is reset with a refill so no
     * invisible filter keeps narrowing the list. When showing, the directory's top is attached
     * below child 0, the filter.
     */
    public void showFilter(boolean visible)
    {
        showFilter = visible;
        searchFilter.setVisible(showFilter);

        if (!showFilter)
        {
            fdDirComp.top = new FormAttachment(0);
            fdDirComp.left = new FormAttachment(0);
            fdDirComp.bottom = new FormAttachment(100);
            fdDirComp.right = new FormAttachment(100);
            dialogContent.layout();
            if (!searchFilter.isEmpty()) // reset text shown when filter hidden
            {
                searchFilter.resetSearch();
                fillPodcast();
            }
        }
        else
        {
            fdDirComp.top = new FormAttachment(dialogContent.getChildren()[0]);
            fdDirComp.left = new FormAttachment(0);
            fdDirComp.bottom = new FormAttachment(100);
            fdDirComp.right = new FormAttachment(100);
            dialogContent.layout();
        }

    }

    public boolean isShowFilter()
    {
        return showFilter;
    }

    public SearchFilter getSearchFilter()
    {
        return searchFilter;
    }

    /**
     * create the drag source exporting the selected podcasts
     * as podcast references or as rss URLs
     * @param list
     */
    private void createFilesDragSource(Composite list)
    {
        // Supports move and copy. The podcasts are offered both as references and as RSS URLs, and
        // dragSetData answers whichever type the drop target asks for.
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] dndTypes = new Transfer[]
                                           {
                                            PodcastReferenceTransfer.getInstance(),
                                            DDURLTransfer.getInstance()
        };
        DragSource dgRDrag = new DragSource(list, operations);
        dgRDrag.setTransfer(dndTypes);
        dgRDrag.addDragListener(new DragSourceListener(){
            // Snapshot of the dragged podcasts, taken at dragStart so that later selection changes
            // do not alter the dragged data; emptied when the drag finishes.
            private Vector currentSelection = new Vector();

            // A drag starts only when at least one row is selected.
            public void dragStart(DragSourceEvent event)
            {
                currentSelection.clear();
                if (podcastList.getSelectionCount() > 0)
                {
                    event.doit = true;
                    int[] sels = podcastList.getSelectionIndices();
                    for (int iSel = 0; iSel < sels.length; iSel++)
                        currentSelection.add(podcasts.get(sels[iSel]));
                }
                else
                    event.doit = false;
            }

            /**
             * method use to provide data to the drop target
             * <p>
             * the drag source either has a PodcastReferenceTransfer.getInstance() or DDURLTransfer.getInstance()
             */
            public void dragSetData(DragSourceEvent event)
            {
                // The drop target is asking for PodcastReference array in a PodcastReferenceTransfer
                if (PodcastReferenceTransfer.getInstance().isSupportedType(event.dataType))
                {
                    dragSetDataPodcatsReferenceTransfer(event);
                }
                else
                // The drop target is asking for URLs in DDURLTransfer
                if (DDURLTransfer.getInstance().isSupportedType(event.dataType))
                {
                    dragSetDataDDURLTransfer(event);
                }
            }

            /**
             * the source data is set in an array of rss URLs
             * @param event
             */
            private void dragSetDataDDURLTransfer(DragSourceEvent event)
            {
                // An empty selection yields the single string invalid_data; podcasts without an
                // RSS URL are skipped.
                String[] rssUrl = null;
                if (currentSelection.size() > 0)
                {
                    rssUrl = new String[currentSelection.size()];
                    int i = 0;
                    for (Iterator iter = currentSelection.iterator(); iter.hasNext();)
                    {
                    	PodcastReference pod = (PodcastReference) iter.next();
                        if ((pod != null) && (pod.getRssURL() != null) && (pod.getRssURL().length() > 0))
                        {
                            rssUrl[i++] = pod.getRssURL();
                        }
                    }
                }
                else
                {
                    rssUrl = new String[]
                                        { "invalid_data"
                    };
                }
                event.data = rssUrl;
            }

            /**
             * the source data is set in a PodcastReference array
             * @param event
             */
            private void dragSetDataPodcatsReferenceTransfer(DragSourceEvent event)
            {
            	// Filters like the URL case, but an empty selection yields an empty array.
            	PodcastReference[] dataSet = null;
                if (currentSelection.size() > 0)
                {
                    dataSet = new PodcastReference[currentSelection.size()];
                    int i = 0;
                    for (Iterator iter = currentSelection.iterator(); iter.hasNext();)
                    {
                    	PodcastReference pod = (PodcastReference) iter.next();
                        if ((pod != null) && (pod.getRssURL() != null) && (pod.getRssURL().length() > 0))
                        {
                        	dataSet[i++] = pod;
                        }
                    }
                }
                else
                {
                	dataSet = new PodcastReference[] {};
                }
                event.data = dataSet;
            }

            public void dragFinished(DragSourceEvent event)
            {
                currentSelection.clear();
            }
        });

    }

}
