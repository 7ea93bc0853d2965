/*
 * Shows the details of one RSS feed in a close-only dialog: a header with the feed icon and title,
 * a read-only properties group, and an episode table. setRssRef must be called before the dialog
 * content is built, because each of the three group builders reads rssRef. createDialog builds the
 * header, properties and episode groups in that order, then applies the window size. The episode
 * group loads the channel synchronously, keeps its sorted items in rssList and fills table rows
 * only when SWT asks for them. A resize listener recomputes the column widths each time the table
 * changes size.
 */
package com.galretia.userinterface.rssselector;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.persistentmodel.RSSReference;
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
 * RSS details dialog.
 * 
 */
public class RSSDetailsDialog extends CloseDialog {

    /** Standard margin */
    public static final int MARGIN = 8;

    /** Standard vertical spacing */
    private static final int VSPACING = 10;

    /** Default list height */
    private static final int LISTHEIGHT = 200;

    /** Default window size in points */
    private static final Point DIALOG_SIZE_WIN = new Point(600, 500);

    /** Default window size in points on mac. */
    private static final Point DIALOG_SIZE_MAC = new Point(600, 550);

    /** Minimum width of the dialog */
    private static final int DIALOGMINWIDTH = 400;

    /** Minimum height of the dialog */
    private static final int DIALOGMINHEIGHT = 400;

    /** Dialog window width */
    private static int iDIALOGWIDTH = DIALOG_SIZE_WIN.x;

    /** Dialog window height */
    private static int iDIALOGHEIGHT = DIALOG_SIZE_WIN.y;

    /** Minimum size for the name column */
    private static final int MINCOLNAMEWIDTH = 50;

    /** RSS feed title font height */
    private static final int TITLEFONTHEIGHT = 12;

    static {
        // The default size is chosen once, when the class loads, and shared by every instance:
        // 600x550 on Mac, 600x500 elsewhere.
        if (SystemProperties.isMac()) {
            iDIALOGWIDTH = DIALOG_SIZE_MAC.x;
            iDIALOGHEIGHT = DIALOG_SIZE_MAC.y;
        }
    }

    /** List of the RSS items */
    private Table itemList;

    /** The RSS to display */
    private RSSReference rssRef;

    /** Listener to resize the columns */
    private ControlAdapter itemListResizeListener;

    /** Icon of the RSS feed */
    private Image rssIcon;

    /** Current RSS feed list */
    private List<RSSItem> rssList;

    /**
     * Constructor.
     * @param shell A shell
     */
    public RSSDetailsDialog(Shell shell) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.RSSDetailsDialog"), "dialog.rssdetails");
    }

    /**
     * Create the icon/title group.
     * @param parent A composite
     */
    protected final void createIconTitleGroup(Composite parent) {
        Composite g = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, g);
        g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = MARGIN;
        gl.marginWidth = MARGIN;
        gl.verticalSpacing = VSPACING;
        g.setLayout(gl);

        // if the RSS is selected, it is downloaded and the icon is present
        Label l = new Label(g, SWT.NONE);
        Skinner.getInstance().skinThis(".logo", l);
        // Image(Display, String) reads the image from the file named by the big icon name; a file
        // that cannot be read raises SWTException and leaves the label without an image.
        if (rssRef.getBigIconName(parent.getDisplay()) != null) {
            try {
                rssIcon = new Image(g.getDisplay(), rssRef.getBigIconName(parent.getDisplay()));
                if (rssIcon != null) {
                    // The scaled copy is a separate image that the label shows, so it needs its
                    // own disposal tied to the label's lifetime.
                    final Image bbImage = GCUtils.scaleImage(g.getDisplay(), rssIcon, 64, 3);
                    l.setImage(bbImage);
                    l.addDisposeListener(new DisposeListener() {
                        @Override
                        public void widgetDisposed(DisposeEvent e) {
                            if ((bbImage != null) && (!bbImage.isDisposed())) {
                                bbImage.dispose();
                            }
                        }
                    });
                } else {
                    l.setImage(null);
                }
            } catch (SWTException e) {
                l.setImage(null);
            }
        }
        // if no icon could be loaded, the default RSS icon is used
        if (l.getImage() == null) {
            l.setImage(UIUtil.getIcon(l.getDisplay(), "64-rss.png"));
        }

        // the title
        Label t = new Label(g, SWT.WRAP);
        FontData fd = new FontData();

        // The title uses a 12-point bold font, and its label is created with SWT.WRAP so long feed
        // titles can wrap.
        fd.setHeight(TITLEFONTHEIGHT);
        fd.setStyle(SWT.BOLD);
        t.setFont(new Font(t.getDisplay(), fd));
        Skinner.getInstance().skinThis(".title", t);
        t.setText(rssRef.getTitle());
    }

    /**
     * Create all fields panel.
     * @param parent A composite
     */
    protected final void createPropertiesGroup(Composite parent) {
        GroupDD wallGroup = new GroupDD(parent, SWT.NONE, null);
        wallGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        wallGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.Properties"));
        // The grid has four columns. Description and RSS URL span three columns beside their
        // label, so each fills a row. Language and explicit take one column each, so they share
        // one row as label, text, label, text.
        GridLayout gl = new GridLayout(4, false);
        gl.marginHeight = MARGIN;
        gl.marginWidth = MARGIN;
        gl.verticalSpacing = VSPACING;
        wallGroup.setLayout(gl);

        // description
        Label l = new Label(wallGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, l);
        l.setText(LocaleMessageManager.getInstance().getMessage("$ui.DescriptionLabel"));
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        Text txt = new Text(wallGroup.getGroup(), SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, txt);
        txt.setText(rssRef.getDescription());
        txt.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));

        // language
        l = new Label(wallGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, l);
        l.setText(LocaleMessageManager.getInstance().getMessage("$ui.LanguageLabel"));
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        txt = new Text(wallGroup.getGroup(), SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, txt);
        txt.setText(LocaleMessageManager.getInstance().getLanguageFromCode(rssRef.getLanguage()));
        txt.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

        // explicit
        l = new Label(wallGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, l);
        l.setText(LocaleMessageManager.getInstance().getMessage("$ui.ExplicitLabel"));
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        txt = new Text(wallGroup.getGroup(), SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, txt);
        // Only the exact values "yes" and "clean" are translated; null or any other value leaves
        // the field empty.
        String sExp = "";
        if (rssRef.getExplicit() != null) {
            String sStr = rssRef.getExplicit();
            if (sStr.equals("yes")) {
                sExp = LocaleMessageManager.getInstance().getMessage("$ui.Explicit");
            } else if (sStr.equals("clean")) {
                sExp = LocaleMessageManager.getInstance().getMessage("$ui.Clean");
            }
        }
        txt.setText(sExp);
        txt.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

        // rss url
        l = new Label(wallGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, l);
        l.setText(LocaleMessageManager.getInstance().getMessage("$ui.RSSURLLabel"));
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        txt = new Text(wallGroup.getGroup(), SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, txt);
        txt.setText(rssRef.getRssURL());
        txt.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));

        // web site
        if (rssRef.getHtmlURL() != null && HTTPUtils.isValidURL(rssRef.getHtmlURL())) {
            l = new Label(wallGroup.getGroup(), SWT.NONE);
            Skinner.getInstance().skinThis(null, l);
            l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            Button b = new Button(wallGroup.getGroup(), SWT.PUSH);
            Skinner.getInstance().skinThis(null, b);
            b.setText(LocaleMessageManager.getInstance().getMessage("$ui.Website"));
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // A browser failure is reported to the user in a message dialog instead of
                    // leaving the handler.
                    try {
                        UIUtil.openBrowser(rssRef.getHtmlURL());
                    } catch (ExceptionCantOpenBrowser ex) {
                        MessageInfoDialog mid = new MessageInfoDialog(getShell(), ex.getMessageInfo());
                        mid.showDialog();
                    }
                }
            });
        }
    }

    /**
     * Create the RSS episodes table.
     * @param parent A composite.
     */
    private void createItemsGroup(Composite parent) {
        GroupDD itemsGroup = new GroupDD(parent, SWT.NONE, null);
        itemsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        itemsGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.RSSEpisodes"));
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = MARGIN;
        gl.marginWidth = MARGIN;
        gl.verticalSpacing = VSPACING;
        itemsGroup.setLayout(gl);

        // The list of the RSS items
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = LISTHEIGHT;
        // SWT.VIRTUAL creates rows lazily, and the SetData listener below fills each row as it
        // becomes visible.
        itemList = new Table(itemsGroup.getGroup(), SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(".list", itemList);
        itemList.setLayoutData(gd);
        itemList.setHeaderVisible(true);

        // name
        TableColumn colName = new TableColumn(itemList, SWT.NONE);
        colName.setMoveable(false);
        // Users cannot resize the columns; sizeColumns alone decides their widths.
        colName.setResizable(false);
        colName.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));

        // date
        colName = new TableColumn(itemList, SWT.NONE);
        colName.setMoveable(false);
        colName.setResizable(false);
        colName.setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));

        // The listener is kept in a field so sizeColumns can detach it and attach it again.
        itemListResizeListener = new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent ce) {
                sizeColumns();
            }
        };

        itemList.addControlListener(itemListResizeListener);

        RSSChannel someChannel;
        try {
            // The load runs on the UI thread with no progress task. On failure, the exception goes
            // to the message stack and the table is left with zero rows.
            someChannel = rssRef.loadRSS(null);
        } catch (ExceptionCantLoadFlowHistory ec) {
            someChannel = null;
            MessageStack.getInstance().addException(ec);
        }
        if (someChannel != null) {
            rssList = someChannel.getSortedRssItems();
        } else {
            rssList = null;
        }

        // the table is virtual: rows are filled on demand
        itemList.addListener(SWT.SetData, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // rssList is non-null whenever this runs, because a null list sets the item count
                // to zero, so there are no rows to request. The index check still guards against
                // an index past the list's end.
                TableItem item = (TableItem) event.item;
                int index = event.index;
                if (index < rssList.size()) {
                    RSSItem rssItem = rssList.get(index);
                    updateVirtualItem(item, rssItem);
                }
            }
        });

        // The item count is set after the SetData listener is added, so every row requested from
        // then on has a handler to fill it.
        if (rssList != null) {
            itemList.setItemCount(rssList.size());
        } else {
            itemList.setItemCount(0);
        }
    }

    /**
     * Update the table item.
     * @param item A TableItem
     * @param rssItem The RSS item
     */
    private void updateVirtualItem(TableItem item, RSSItem rssItem) {
        // The name cell uses the title, or else the subtitle, or else the summary, and is left
        // blank if all three are null. The icon is set only when a title exists.
        if (rssItem.getTitle() != null) {
            // The icon name is the "16-" prefix followed by the item's base icon name.
            item.setImage(UIUtil.blendIcon(itemList, "16-" + rssItem.getIconBaseName()));
            item.setText(0, rssItem.getTitle());
        } else {
            if (rssItem.getSubtitle() != null) {
                item.setText(0, rssItem.getSubtitle());
            } else {
                if (rssItem.getSummary() != null) {
                    item.setText(0, rssItem.getSummary());
                }
            }
        }
        // An item without a date leaves the second column blank.
        if (rssItem.getDate() != null) {
            item.setText(1, LocaleMessageManager.getInstance().getUserDateTimeString(rssItem.getDate()));
        }
    }

    private void sizeColumns() {
        // The listener is detached while the widths change, so those changes cannot re-enter this
        // method through a resize event.
        itemList.removeControlListener(itemListResizeListener);
        int i = 0;
        // pack the date column, the name column takes the remaining width
        for (int j = 1; j < 2; j++) {
            itemList.getColumn(j).pack();
            i += itemList.getClientArea().width - itemList.getColumn(j).getWidth();
        }

        if (i >= MINCOLNAMEWIDTH) {
            itemList.getColumn(0).setWidth(i);
        } else {
            itemList.getColumn(0).setWidth(MINCOLNAMEWIDTH);
        }
        itemList.addControlListener(itemListResizeListener);
    }

    @Override
    public final void createDialog(Composite dialogArea) {
        // The user cannot shrink the window below 400x400.
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        // Panel layout
        dialogArea.setLayout(new GridLayout(1, false));

        // The wait cursor covers building all three groups, including the synchronous feed load
        // inside createItemsGroup.
        CursorStock.startWaitCursor(getShell());

        // In the one-column layout only the episode group grabs extra vertical space, so the
        // header and properties stay at the top and the table takes up any resizing.
        createIconTitleGroup(dialogArea);
        createPropertiesGroup(dialogArea);
        createItemsGroup(dialogArea);
        // The size comes from the static values set once for the platform.
        setSize(iDIALOGWIDTH, iDIALOGHEIGHT);

        CursorStock.stopWaitCursor(getShell());
    }

    //
    // Mandatory actions
    //

    /**
     * {@inheritDoc} 
     * @see com.galretia.userinterface.dialogs.CloseDialog#dialogCreated()
     */
    @Override
    protected void dialogCreated() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     * @see com.galretia.userinterface.dialogs.CloseDialog#specificClose(org.eclipse.swt.events.ShellEvent)
     */
    @Override
    protected void specificClose(ShellEvent e) {
        // nothing to do
    }

    /**
     * @return The RSS to display.
     */
    public final RSSReference getRssRef() {
        return rssRef;
    }

    /**
     * @param rssRef The RSS to display.
     */
    public final void setRssRef(RSSReference rssRef) {
        // This must be called before the dialog content is created, because the header, properties
        // and episode groups all read this reference.
        this.rssRef = rssRef;
    }
}
