/*
 * Shows a read-only summary of one podcast: a header with its icon and title, a grid of its
 * properties with an optional website button, and a virtual table of its episodes read from its
 * feed. createDialog stacks the three groups in a one-column grid and then applies a window size
 * that the static block picks once per run from the platform check. Every group builder reads the
 * podRef field, so setPodRef must be called before createDialog. The episode table fills its rows
 * lazily through SWT.SetData events from the rssList field. A resize listener keeps the name
 * column filling whatever width the date column leaves.
 */
package com.galretia.userinterface.podcastselector;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Podcasts' properties dialog box, giving details about the current podcasts.
 *
 */
public class PodcastDetailsDialog extends CloseDialog {

    /**
     * Margin of each group's grid layout, shared by all three groups.
     */
    public static final int MARGIN = 8;
    private static final int VSPACING = 10;
    private static final int LISTHEIGHT = 200;

    /**
     * Default window size; the Mac size below is 50 pixels taller.
     */
    private static final Point DIALOG_SIZE_WIN = new Point(600, 500);
    private static final Point DIALOG_SIZE_MAC = new Point(600, 550);

    /**
     * Lower bound on the shell size, applied in createDialog so the user cannot shrink the window
     * below 400 by 400.
     */
    private static final int DIALOGMINWIDTH = 400;
    private static final int DIALOGMINHEIGHT = 400;
    
    /**
     * Starts at the default size; the static block below swaps in the Mac size, so the pair is
     * fixed once the class loads.
     */
    private static int iDIALOGWIDTH = DIALOG_SIZE_WIN.x;
    private static int iDIALOGHEIGHT = DIALOG_SIZE_WIN.y;
    static {
    	if(SystemProperties.isMac()) {
    		iDIALOGWIDTH = DIALOG_SIZE_MAC.x;
    		iDIALOGHEIGHT = DIALOG_SIZE_MAC.y;
    	}
    }
    
    /**
     * Narrowest width sizeColumns gives the name column when the date column leaves less room than
     * this.
     */
    private static final int MINCOLNAMEWIDTH = 50;
    private static final int TITLEFONTHEIGHT = 12;

    private PodcastReference podRef;
    /**
     * Feed episodes in sorted order, or null when the feed could not be loaded; entry i of this
     * list is row i of the virtual table.
     */
    private List<RSSItem> rssList;
    private Table itemList;
    /**
     * Kept in a field so sizeColumns can remove and re-add this same listener around its own width
     * changes.
     */
    private ControlAdapter itemListResizeListener;

    /**
     * Unscaled icon loaded from the podcast's big icon name; the label shows a scaled copy of it,
     * not this image.
     */
    private Image podcastsIcon;

    /**
     * Constructs a new details dialog.
     * 
     * @param shell
     *            the top level shell
     */
    public PodcastDetailsDialog(Shell shell) {
        // The podcast is not passed here; it must be set with setPodRef before the dialog content
        // is built.
        super(shell,
                LocaleMessageManager.getInstance().getMessage("$ui.PodcastDetailsDialog"), //$NON-NLS-1$
                "dialog.podcastdetails"); //$NON-NLS-1$
    }

    /**
     * Creates Icon, title
     * 
     * @param parent
     *            the parent composite
     */
    protected final void createIconTitleGroup(final Composite parent) {

        // Two-column header: the icon label on the left, the wrapping title label on the right.
        Composite iconTitleGroup = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, iconTitleGroup);
        iconTitleGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
                false, 1, 1));

        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = MARGIN;
        layout.marginWidth = MARGIN;
        layout.verticalSpacing = VSPACING;
        iconTitleGroup.setLayout(layout);

        final Label podcastsIconLabel = new Label(iconTitleGroup, SWT.NONE);
        Skinner.getInstance().skinThis(".logo", podcastsIconLabel);
        // Tries the podcast's own big icon first; when the name is null, the load returns null or
        // SWT throws while loading, the label is left without an image and the stock icon below is
        // used.
        if (podRef.getBigIconName(parent.getDisplay()) != null) {
            try {
                podcastsIcon = UIUtil.getIcon(iconTitleGroup.getDisplay(), podRef
                        .getBigIconName(iconTitleGroup.getDisplay()), false);
                if (podcastsIcon != null) {

                    // The scaled copy is the image actually shown, and the dispose listener below
                    // frees it when the label is disposed.
                    final Image scaledImage = GCUtils.scaleImage(iconTitleGroup
                            .getDisplay(), podcastsIcon, 64, 3);
                    podcastsIconLabel.setImage(scaledImage);

                    podcastsIconLabel.addDisposeListener(new DisposeListener() {

                        public void widgetDisposed(DisposeEvent arg0) {
                            if (scaledImage != null && !scaledImage.isDisposed()) {
                                scaledImage.dispose();
                            }
                        }
                    });

                } else {
                    podcastsIconLabel.setImage(null);
                }
            } catch (SWTException e) {
                podcastsIconLabel.setImage(null);
            }
        }

        // One fallback covers every failure path above, since each leaves the label without an
        // image.
        if (podcastsIconLabel.getImage() == null) {
            podcastsIconLabel.setImage(UIUtil.getIcon(
                    podcastsIconLabel.getDisplay(), "64-podcast.png"));//$NON-NLS-1$
        }

        Label titleLabel = new Label(iconTitleGroup, SWT.WRAP);
        FontData data = new FontData();
        data.setHeight(TITLEFONTHEIGHT);
        data.setStyle(SWT.BOLD);
        // Bold title font of height 12, built from a blank FontData.
        titleLabel.setFont(new Font(titleLabel.getDisplay(), data));

        Skinner.getInstance().skinThis(".title", titleLabel);
        titleLabel.setText(podRef.getTitle());

    }

    /**
     * Creates Properties group: description, language, explicit, URL and website.
     * 
     * @param parent
     *            Parent composite
     */
    protected final void createPropertiesGroup(final Composite parent) {
        // Four-column grid of label and value pairs: the description and feed URL rows hold a
        // label plus a value spanning three columns (1 + 3 = 4), while language and explicit share
        // one row as two pairs (1 + 1 + 1 + 1 = 4).
        GroupDD propertiesGroup = new GroupDD(parent, SWT.NONE, null);
        propertiesGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
                false, 1, 1));
        propertiesGroup.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Properties")); //$NON-NLS-1$

        GridLayout layout = new GridLayout(4, false);
        layout.marginHeight = MARGIN;
        layout.marginWidth = MARGIN;
        layout.verticalSpacing = VSPACING;
        propertiesGroup.setLayout(layout);

        Label descriptionLabel = new Label(propertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, descriptionLabel);
        descriptionLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.DescriptionLabel")); //$NON-NLS-1$
        descriptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false));

        Text description = new Text(propertiesGroup.getGroup(), SWT.MULTI
                | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
        Skinner.getInstance().skinThis(null, description);
        description.setText(podRef.getDescription());
        description.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));

        Label languageLabel = new Label(propertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, languageLabel);
        languageLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.LanguageLabel")); //$NON-NLS-1$
        languageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false));

        Text language = new Text(propertiesGroup.getGroup(), SWT.MULTI
                | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
        Skinner.getInstance().skinThis(null, language);
        // The stored language code is shown as a readable language name from the locale manager.
        language.setText(LocaleMessageManager.getInstance().getLanguageFromCode(
                podRef.getLanguage()));
        language.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

        Label explicitLabel = new Label(propertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, explicitLabel);
        explicitLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ExplicitLabel")); //$NON-NLS-1$
        explicitLabel
                .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Text explicit = new Text(propertiesGroup.getGroup(), SWT.MULTI
                | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
        Skinner.getInstance().skinThis(null, explicit);
        // Maps "yes" to the localized Explicit text and "clean" to the Clean text; null or any
        // other value, for example "no", leaves the field blank.
        String expValue = ""; //$NON-NLS-1$
        if (podRef.getExplicit() != null) {
            String explicitStr = podRef.getExplicit();
            if (explicitStr.equals("yes")) { //$NON-NLS-1$
                expValue = LocaleMessageManager.getInstance().getMessage(
                        "$ui.Explicit"); //$NON-NLS-1$
            } else if (explicitStr.equals("clean")) { //$NON-NLS-1$
                expValue = LocaleMessageManager.getInstance().getMessage(
                        "$ui.Clean"); //$NON-NLS-1$
            }
        }

        explicit.setText(expValue);
        explicit.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

        Label podcastURLLabel = new Label(propertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, podcastURLLabel);
        podcastURLLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.PodcastURLLabel")); //$NON-NLS-1$
        podcastURLLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false));

        Text podcastURL = new Text(propertiesGroup.getGroup(), SWT.MULTI | SWT.READ_ONLY
                | SWT.WRAP | SWT.BORDER);
        Skinner.getInstance().skinThis(null, podcastURL);
        podcastURL.setText(podRef.getRssURL());
        podcastURL.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));

        // if html URL, create a managed button to open the browser on this URL
        if ((podRef.getHtmlURL() != null) && (HTTPUtils.isValidURL(podRef.getHtmlURL()))) {
            // This label gets no text; it only fills the first column so the button lines up under
            // the value fields.
            Label podcastWebsiteLabel = new Label(propertiesGroup.getGroup(),
                    SWT.NONE);
            Skinner.getInstance().skinThis(null, podcastWebsiteLabel);
            podcastWebsiteLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                    false, false));

            Button podcastWebsite = new Button(propertiesGroup.getGroup(),
                    SWT.PUSH);
            Skinner.getInstance().skinThis(null, podcastWebsite);
            podcastWebsite.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Website")); //$NON-NLS-1$
            podcastWebsite.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    try {
                        // Reads the URL again at click time; a browser launch failure is shown to
                        // the user in an info dialog and not thrown.
                        UIUtil.openBrowser(podRef.getHtmlURL());
                    } catch (ExceptionCantOpenBrowser ecob) {
                        new MessageInfoDialog(getShell(), ecob.getMessageInfo()).showDialog();
                    }
                }
            });
        }

    }

    /**
     * Creates Episode list group.
     * 
     * @param parent
     *            Parent composite
     */
    private void createItemsGroup(final Composite parent) {

        // This group grabs space in both directions, so extra window height goes to the episode
        // list rather than to the groups above.
        GroupDD groupEpisodes = new GroupDD(parent, SWT.NONE, null);
        groupEpisodes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
                1, 1));
        groupEpisodes.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.PodcastEpisodes")); //$NON-NLS-1$

        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = MARGIN;
        layout.marginWidth = MARGIN;
        layout.verticalSpacing = VSPACING;
        groupEpisodes.setLayout(layout);

        GridData glist = new GridData(SWT.FILL, SWT.FILL, true, true);
        glist.heightHint = LISTHEIGHT;

        // With SWT.VIRTUAL the rows start empty and are filled only when SWT asks for them,
        // through the SetData listener below.
        itemList = new Table(groupEpisodes.getGroup(), SWT.V_SCROLL | SWT.VIRTUAL
                | SWT.BORDER | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(".list", itemList);
        itemList.setLayoutData(glist);
        itemList.setHeaderVisible(true);

        // Columns

        TableColumn column = new TableColumn(itemList, SWT.NONE);
        // Both columns are fixed in place and size; their widths come only from sizeColumns.
        column.setMoveable(false);
        column.setResizable(false);
        column.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader")); //$NON-NLS-1$

        TableColumn column1 = new TableColumn(itemList, SWT.NONE);
        column1.setMoveable(false);
        column1.setResizable(false);
        column1.setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")); //$NON-NLS-1$

        // resize of columns
        itemListResizeListener = new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // Recomputes both column widths on every resize of the table.
                sizeColumns();
            }
        };
        itemList.addControlListener(itemListResizeListener);

        // The feed is loaded here, while the wait cursor from createDialog is showing. A load
        // failure is pushed to the shared MessageStack and leaves rssList null, which gives an
        // empty table.
        RSSChannel xchannel = null;
        try {
            xchannel = podRef.loadRSS(null);
        } catch (ExceptionCantLoadFlowHistory ecl) {
            xchannel = null;
            MessageStack.getInstance().addException(ecl);
        }
        if (xchannel != null) {
            rssList = xchannel.getSortedRssItems();
        } else {
            rssList = null;
        }

        // virtual table: rows are filled on demand
        itemList.addListener(SWT.SetData, new Listener() {

            // e.index is the row SWT needs; an index past the end of the list leaves that row
            // blank.
            public void handleEvent(Event e) {
                TableItem item = (TableItem) e.item;
                int index = e.index;
                if (index < rssList.size()) {
                    RSSItem rssItem = rssList.get(index);
                    updateVirtualItem(item, rssItem);
                }
            }

        });

        // The item count tells the virtual table how many rows to request; it is zero when the
        // feed did not load.
        if (rssList != null)
            itemList.setItemCount(rssList.size());
        else
            itemList.setItemCount(0);
    }

    /**
     * Column 0 shows the title with a 16-pixel icon built from the item's icon base name, or else
     * the subtitle, or else the summary, and these two have no icon. If all three are null, column
     * 0 stays empty. Column 1 gets the localized date only when one is present.
     */
    private void updateVirtualItem(TableItem item, RSSItem rssItem) {
        if (rssItem.getTitle() != null) {
            item.setImage(UIUtil.blendIcon(itemList, "16-"
                    + rssItem.getIconBaseName()));
            item.setText(0, rssItem.getTitle());
        } else if (rssItem.getSubtitle() != null) {
            item.setText(0, rssItem.getSubtitle());
        } else if (rssItem.getSummary() != null) {
            item.setText(0, rssItem.getSummary());
        }
        if (rssItem.getDate() != null)
            item.setText(1, LocaleMessageManager.getInstance().getUserDateTimeString(
                    rssItem.getDate()));
    }

    /**
     * sizes columns of part list.
     */
    private void sizeColumns() {
        // The listener is detached while widths change, so the changes made here cannot re-enter
        // this method through controlResized; it is re-attached at the end.
        itemList.removeControlListener(itemListResizeListener);
        int width = 0;
        // The date column packs to its content and the name column takes the rest of the client
        // width, floored at MINCOLNAMEWIDTH. For example, client 560 and date 140 give a name
        // width of 420, while client 170 and date 140 give 30, raised to 50.
        itemList.getColumn(1).pack();
        width += itemList.getClientArea().width - itemList.getColumn(1).getWidth();
        if (width >= MINCOLNAMEWIDTH) {
            itemList.getColumn(0).setWidth(width);
        } else {
            itemList.getColumn(0).setWidth(MINCOLNAMEWIDTH);
        }
        itemList.addControlListener(itemListResizeListener);
    }

    @Override
    public final void createDialog(final Composite parent) {
        // The minimum size is set on the shell before any content is built.
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        parent.setLayout(new GridLayout(1, false));

        // The wait cursor spans the building of all groups, including the feed load in
        // createItemsGroup.
        CursorStock.startWaitCursor(getShell());

        createIconTitleGroup(parent);
        createPropertiesGroup(parent);
        createItemsGroup(parent);

        // Applies the platform-chosen size picked in the static block.
        setSize(iDIALOGWIDTH, iDIALOGHEIGHT);
        
        CursorStock.stopWaitCursor(getShell());
    }

    /**
     * Nothing extra is done on close; the scaled header icon is freed by its label's dispose
     * listener.
     */
    @Override
    protected void specificClose(ShellEvent shellEvent) {
    }

    @Override
    protected void dialogCreated() {
    }

    /**
     * @return Returns the podRef.
     */
    public final PodcastReference getPodRef() {
        return podRef;
    }

    /**
     * @param podRef
     *            The podRef to set.
     */
    public final void setPodRef(final PodcastReference podRef) {
        // The dialog keeps this reference and reads it again later, for instance when the website
        // button is clicked.
        this.podRef = podRef;
    }
}
