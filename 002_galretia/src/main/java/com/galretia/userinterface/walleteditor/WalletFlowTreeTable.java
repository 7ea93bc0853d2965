package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.engine.FlowInstance;
import com.galretia.events.ProgressEvent;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Main view of the wallet editor: a tree of the wallet, its flows and their history items, with the date,
 * the status (and progress) of each item and whether it is on the current device.
 * <p>
 * The check box of a history item tells whether it is selected for the next synchronisation;
 * the one of a flow (or of the wallet) selects or unselects all its items.
 * When the wallet has no flow, the tree is replaced by a link to the podcast directory.
 */
public final class WalletFlowTreeTable {

    private static final int COLNAME = 0;
    private static final int COLDATE = 1;
    private static final int COLSTATUS = 2;
    private static final int COLDEVICE = 3;

    private static final int DATECOLWIDTH = 130;
    private static final int STATUSCOLWIDTH = 110;
    private static final int DEVICECOLWIDTH = 70;

    private WalletEditorUI editor;
    private WalletModel walletModel;

    /** The pane holding the tree and the empty wallet panel */
    private Composite pane;
    private StackLayout paneLayout;
    private Tree tree;
    private Composite emptyPanel;
    private CLabel emptyLabel;
    private Menu contextMenu;

    private TreeItem walletItem;
    private Hashtable<String, TreeItem> flowItems = new Hashtable<String, TreeItem>();

    /** Status of the flows and of the wallet (their progress while refreshing) */
    private Hashtable<ItemIdentifier, StatusInfo> statusByNode = new Hashtable<ItemIdentifier, StatusInfo>();

    /** Progress text of the items being processed */
    private Hashtable<ItemIdentifier, String> progressTexts = new Hashtable<ItemIdentifier, String>();

    private DropTarget treeDropTarget;
    private DropTarget emptyDropTarget;

    private TreeEditor renameEditor;

    /**
     * Constructor.
     */
    public WalletFlowTreeTable() {
    }

    /**
     * Create the tree in the wallet editor.
     *
     * @param walletEditor the wallet editor
     * @param parent the parent of the pane
     */
    public void createUI(WalletEditorUI walletEditor, Composite parent) {
        this.editor = walletEditor;
        pane = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, pane);
        paneLayout = new StackLayout();
        pane.setLayout(paneLayout);

        tree = new Tree(pane, SWT.MULTI | SWT.FULL_SELECTION | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
        Skinner.getInstance().skinThis(".list", tree);
        tree.setHeaderVisible(true);
        for (int i = 0; i <= COLDEVICE; i++) {
            TreeColumn column = new TreeColumn(tree, SWT.NONE);
            column.setMoveable(false);
        }
        tree.getColumn(COLDATE).setWidth(DATECOLWIDTH);
        tree.getColumn(COLSTATUS).setWidth(STATUSCOLWIDTH);
        tree.getColumn(COLDEVICE).setWidth(DEVICECOLWIDTH);
        setColumnTitles();

        ToolTipTracker.getInstance(tree.getShell()).activateHoverHelp(tree);
        renameEditor = new TreeEditor(tree);
        renameEditor.horizontalAlignment = SWT.LEFT;
        renameEditor.grabHorizontal = true;

        createEmptyPanel();
        createContextMenu();
        addListeners();

        paneLayout.topControl = emptyPanel;
    }

    /**
     * Panel shown instead of the tree when the wallet has no flow: a link to the podcast directory.
     */
    private void createEmptyPanel() {
        emptyPanel = new Composite(pane, SWT.NONE);
        Skinner.getInstance().skinThis(null, emptyPanel);
        emptyPanel.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));
        emptyLabel = new CLabel(emptyPanel, SWT.NONE);
        Skinner.getInstance().skinThis(".grayed", emptyLabel);
        emptyLabel.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.CENTER, SWT.CENTER, true, true));
        emptyLabel.setImage(UIUtil.getIcon(emptyLabel.getDisplay(), "16-poddir.png"));
        emptyLabel.setCursor(CursorStock.getCursor(emptyLabel.getDisplay(), SWT.CURSOR_HAND));
        setEmptyLabelText();
        emptyLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                editor.getTopUI().switchTab("PODCASTS", null);
            }
        });
    }

    private void setEmptyLabelText() {
        // the menu text of the podcast directory, without its shortcut and mnemonic
        String text = LocaleMessageManager.getInstance().getMessage("$ui.PodcastDir");
        int tabIndex = text.indexOf('\t');
        if (tabIndex > 0) {
            text = text.substring(0, tabIndex);
        }
        emptyLabel.setText(text.replace("&", ""));
    }

    private void setColumnTitles() {
        LocaleMessageManager lm = LocaleMessageManager.getInstance();
        tree.getColumn(COLNAME).setText(lm.getMessage("$ui.NameHeader"));
        tree.getColumn(COLDATE).setText(lm.getMessage("$ui.DateHeader"));
        tree.getColumn(COLSTATUS).setText(lm.getMessage("$ui.Status"));
        tree.getColumn(COLDEVICE).setText(lm.getMessage("$ui.OnDevice"));
    }

    private void addListeners() {
        tree.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                sizeColumns();
            }
        });
        tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.detail == SWT.CHECK) {
                    itemChecked((TreeItem) e.item);
                }
                editor.selectionChange();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                ItemIdentifier[] selection = getSelectedItems();
                if (selection.length != 1) {
                    return;
                }
                if (selection[0].isHistoryItem()) {
                    if (editor.getWalletAction().isPlayEnabled()) {
                        editor.playerPlay();
                    }
                }
                else {
                    editor.editCurrent();
                }
            }
        });
        tree.addListener(SWT.Expand, new Listener() {
            public void handleEvent(Event event) {
                sizeColumnsLater();
            }
        });
        tree.addFocusListener(editor.getFocusListenerHelper());
    }

    private void sizeColumnsLater() {
        tree.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!tree.isDisposed()) {
                    sizeColumns();
                }
            }
        });
    }

    /**
     * The name column takes the room the other columns leave.
     */
    private void sizeColumns() {
        int width = tree.getClientArea().width;
        for (int i = 1; i <= COLDEVICE; i++) {
            width -= tree.getColumn(i).getWidth();
        }
        tree.getColumn(COLNAME).setWidth(Math.max(width, DATECOLWIDTH));
    }

    private void createContextMenu() {
        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        contextMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                fillContextMenu();
            }
        });
        tree.setMenu(contextMenu);
    }

    private MenuItem addMenuItem(String key, String icon, boolean enabled, SelectionAdapter action) {
        MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(item, key, SWT.NONE);
        if (icon != null) {
            item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), icon));
        }
        item.setEnabled(enabled);
        item.addSelectionListener(action);
        return item;
    }

    private void fillContextMenu() {
        MenuItem[] items = contextMenu.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].dispose();
        }
        WalletActiveAction action = editor.getWalletAction();
        boolean running = action.isRefreshing() || action.isSyncing();
        addMenuItem("$ui.Play", "16-play.png", action.isPlayEnabled(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editor.playerPlay();
            }
        });
        new MenuItem(contextMenu, SWT.SEPARATOR);
        addMenuItem("$ui.Refresh", "16-status-refresh.png", action.isRefreshEnabled() && !running,
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    editor.refreshCurrent();
                }
            });
        addMenuItem("$ui.TransferToDevice", "16-sync.png", action.isSyncEnabled() && !action.isSyncing(),
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    editor.syncCurrent(true, false);
                }
            });
        addMenuItem("$ui.RemoveFromDevice", null, action.getSelectedItems() > 0, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editor.removeSelectionFromTargetDevice();
            }
        });
        new MenuItem(contextMenu, SWT.SEPARATOR);
        addMenuItem("$ui.RenameButton", null, action.isRenameEnabled(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                renameCurrentItem();
            }
        });
        addMenuItem("$ui.Delete", "16-delete.png", action.isDeleteEnabled(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editor.deleteCurrent();
            }
        });
        addMenuItem("$ui.Properties", "16-properties.png", action.isEditEnabled(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editor.editCurrent();
            }
        });
    }

    /**
     * @return the pane of the tree (laid out by the wallet editor)
     */
    public Composite getPane() {
        return pane;
    }

    /**
     * @return the context menu of the tree (also used by the side list of flows)
     */
    public Menu getContextMenu() {
        return contextMenu;
    }

    /**
     * @return the tree
     */
    public Tree getTableTree() {
        return tree;
    }

    /**
     * Show a wallet.
     *
     * @param model the wallet
     */
    public void displayWallet(WalletModel model) {
        walletModel = model;
        statusByNode.clear();
        progressTexts.clear();
        flowItems.clear();
        tree.setRedraw(false);
        tree.removeAll();
        walletItem = new TreeItem(tree, SWT.NONE);
        walletItem.setData(walletModel.getWalletId());
        updateWalletItem();
        Iterator<FlowProperties> it = walletModel.getFlowIterator();
        while (it.hasNext()) {
            createFlowItem(it.next(), -1);
        }
        walletItem.setExpanded(true);
        updateCheck(walletItem);
        tree.setRedraw(true);
        sizeColumns();
        if (walletModel.getFlowCount() > 0) {
            showTree();
        }
        else {
            hideTree();
        }
    }

    private void updateWalletItem() {
        walletItem.setText(COLNAME, getWalletName());
        walletItem.setImage(COLNAME, UIUtil.getIcon(tree.getDisplay(), "16-new-wallet.png"));
        long lastSync = walletModel.getWallet().getLastSyncDate();
        walletItem.setText(COLDATE, lastSync > 0
            ? LocaleMessageManager.getInstance().getUserDateTimeString(new Date(lastSync)) : "");
        updateStatus(walletItem, walletModel.getWalletId());
    }

    /**
     * @return the name of the wallet shown, the default wallet name if it has none
     */
    public String getWalletName() {
        if (walletModel != null && walletModel.getWallet().getName() != null
            && walletModel.getWallet().getName().length() > 0) {
            return walletModel.getWallet().getName();
        }
        return LocaleMessageManager.getInstance().getMessage("$ui.WalletDefault");
    }

    private ItemIdentifier flowIdOf(FlowProperties flow) {
        return new ItemIdentifier(walletModel.getWalletId(), flow.getUniqueId());
    }

    /**
     * Create the item of a flow and of its history items.
     *
     * @param flow the flow
     * @param index its position among the flows, -1 at the end
     * @return the item
     */
    private TreeItem createFlowItem(FlowProperties flow, int index) {
        TreeItem item;
        if (index < 0 || index > walletItem.getItemCount()) {
            item = new TreeItem(walletItem, SWT.NONE);
        }
        else {
            item = new TreeItem(walletItem, SWT.NONE, index);
        }
        item.setData(flowIdOf(flow));
        flowItems.put(flow.getUniqueId(), item);
        updateFlowItem(item, flow, true);
        return item;
    }

    private void updateFlowItem(TreeItem item, FlowProperties flow, boolean withHistory) {
        item.setText(COLNAME, flow.getName() == null ? "" : flow.getName());
        String icon = "16-item-other.png";
        if (FlowInstance.PODCAST.equals(flow.getRefId())) {
            icon = "16-podcast.png";
        }
        else if (FlowInstance.RSS.equals(flow.getRefId())) {
            icon = "16-rss.png";
        }
        item.setImage(COLNAME, UIUtil.getIcon(tree.getDisplay(), icon));
        Date date = flow.getDate();
        item.setText(COLDATE, date == null ? "" : LocaleMessageManager.getInstance().getUserDateTimeString(date));
        updateStatus(item, (ItemIdentifier) item.getData());
        if (withHistory) {
            TreeItem[] children = item.getItems();
            for (int i = 0; i < children.length; i++) {
                children[i].dispose();
            }
            ItemIdentifier flowId = (ItemIdentifier) item.getData();
            List<FlowHistoryItemProperties> history = flow.getHistoryItems();
            for (int i = 0; i < history.size(); i++) {
                FlowHistoryItemProperties hitem = history.get(i);
                TreeItem child = new TreeItem(item, SWT.NONE);
                child.setData(new ItemIdentifier(flowId.getWalletId(), flowId.getFlowId(), hitem.getUid()));
                updateHistoryItem(child, hitem);
            }
        }
        updateCheck(item);
    }

    private void updateHistoryItem(TreeItem item, FlowHistoryItemProperties hitem) {
        String title = hitem.getCustomTitle();
        if (title == null) {
            title = hitem.getTitle();
        }
        if (title == null && hitem.getRssItem().getSubtitle() != null) {
            title = hitem.getRssItem().getSubtitle();
        }
        item.setText(COLNAME, title == null ? "" : title);
        item.setImage(COLNAME, UIUtil.blendIcon(tree, hitem.getIcon16Name()));
        Date date = hitem.getRssItem().getDate();
        item.setText(COLDATE, date == null ? "" : LocaleMessageManager.getInstance().getUserDateTimeString(date));
        item.setChecked(hitem.isSelected());
        ItemIdentifier id = (ItemIdentifier) item.getData();
        boolean onDevice = checkOnDevice(hitem);
        String progress = progressTexts.get(id);
        UIUtil.updateStatusColumn(item, COLSTATUS, hitem.getStatus(), progress == null ? "" : progress);
        if (onDevice) {
            item.setImage(COLDEVICE, UIUtil.blendIcon(tree, UIUtil.FLOWSTATUSICON_ONDEVICE));
            item.setData("TIP_TEXT" + COLDEVICE, LocaleMessageManager.getInstance().getMessage("$ui.OnDevice"));
        }
        else {
            item.setImage(COLDEVICE, null);
            item.setData("TIP_TEXT" + COLDEVICE, null);
        }
    }

    /**
     * Tell (and remember in its status) whether the file of a history item is on the current device.
     */
    private boolean checkOnDevice(FlowHistoryItemProperties hitem) {
        StatusInfo status = hitem.getStatus();
        DeviceInstance device = editor.getTargetDeviceInstance();
        if (device == null) {
            status.setOnDevice(false);
            return false;
        }
        if (status.isTestedOnDevice()) {
            return status.isOnDevice();
        }
        MediaReference media = hitem.getMediaReference();
        boolean onDevice = (media != null) && device.hasItem(media);
        status.setOnDevice(onDevice);
        return onDevice;
    }

    /**
     * Status column of the wallet or a flow: the progress of their refresh.
     */
    private void updateStatus(TreeItem item, ItemIdentifier id) {
        StatusInfo status = statusByNode.get(id);
        if (status == null) {
            item.setImage(COLSTATUS, null);
            item.setText(COLSTATUS, "");
            item.setData("TIP_TEXT" + COLSTATUS, null);
            return;
        }
        String progress = progressTexts.get(id);
        UIUtil.updateStatusColumn(item, COLSTATUS, status, progress == null ? "" : progress);
    }

    /**
     * Check box of a flow or the wallet: checked when all its items are, grayed when only some are.
     */
    private void updateCheck(TreeItem item) {
        int full = 0;
        int partial = 0;
        TreeItem[] children = item.getItems();
        for (int i = 0; i < children.length; i++) {
            if (!((ItemIdentifier) children[i].getData()).isHistoryItem()) {
                updateCheck(children[i]);
            }
            if (children[i].getChecked()) {
                if (children[i].getGrayed()) {
                    partial++;
                }
                else {
                    full++;
                }
            }
        }
        boolean any = (full + partial) > 0;
        item.setChecked(any);
        item.setGrayed(any && full < children.length);
    }

    /**
     * The check box of an item was clicked: select (or unselect) it, or all the items under it,
     * for the next synchronisation.
     */
    private void itemChecked(TreeItem item) {
        boolean checked = item.getChecked();
        setChecked(item, checked);
        walletModel.setChanged(true);
        updateCheck(walletItem);
    }

    private void setChecked(TreeItem item, boolean checked) {
        ItemIdentifier id = (ItemIdentifier) item.getData();
        if (id.isHistoryItem()) {
            walletModel.setItemForSync(id, checked);
            item.setChecked(checked);
        }
        else {
            item.setGrayed(false);
            item.setChecked(checked);
            TreeItem[] children = item.getItems();
            for (int i = 0; i < children.length; i++) {
                setChecked(children[i], checked);
            }
        }
    }

    /**
     * Show the tree (the wallet has flows).
     */
    public void showTree() {
        if (paneLayout.topControl != tree) {
            paneLayout.topControl = tree;
            pane.layout();
        }
    }

    /**
     * Hide the tree (the wallet has no flow): show the link to the podcast directory instead.
     */
    public void hideTree() {
        if (paneLayout.topControl != emptyPanel) {
            paneLayout.topControl = emptyPanel;
            pane.layout();
        }
    }

    /**
     * @return the identifiers of the selected items (empty if none)
     */
    public ItemIdentifier[] getSelectedItems() {
        if (tree == null || tree.isDisposed()) {
            return new ItemIdentifier[0];
        }
        TreeItem[] selection = tree.getSelection();
        ItemIdentifier[] ids = new ItemIdentifier[selection.length];
        for (int i = 0; i < selection.length; i++) {
            ids[i] = (ItemIdentifier) selection[i].getData();
        }
        return ids;
    }

    /**
     * @return the number of wallets, flows and history items selected (3 elements)
     */
    public Vector<Integer> getSelectedType() {
        int wallets = 0;
        int flows = 0;
        int items = 0;
        ItemIdentifier[] selection = getSelectedItems();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i].isWallet()) {
                wallets++;
            }
            else if (selection[i].isFlow()) {
                flows++;
            }
            else if (selection[i].isHistoryItem()) {
                items++;
            }
        }
        Vector<Integer> types = new Vector<Integer>();
        types.add(Integer.valueOf(wallets));
        types.add(Integer.valueOf(flows));
        types.add(Integer.valueOf(items));
        return types;
    }

    /**
     * Select every item of the tree.
     */
    public void selectAll() {
        tree.selectAll();
        editor.selectionChange();
    }

    /**
     * Select flows (from the side list of flows).
     *
     * @param flowIds the flows to select
     */
    public void selectFlows(ItemIdentifier[] flowIds) {
        Vector<TreeItem> items = new Vector<TreeItem>();
        for (int i = 0; i < flowIds.length; i++) {
            if (flowIds[i] != null) {
                TreeItem item = flowItems.get(flowIds[i].getFlowId());
                if (item != null && !item.isDisposed()) {
                    items.add(item);
                }
            }
        }
        tree.setSelection(items.toArray(new TreeItem[items.size()]));
        if (!items.isEmpty()) {
            tree.showItem(items.get(0));
        }
    }

    /**
     * Add a new flow, made from a flow of the repository, at the end of the wallet.
     *
     * @param flowRef the flow of the repository
     * @return the new flow
     */
    public FlowProperties addNewFlow(FlowReference flowRef) {
        if (flowRef == null) {
            return null;
        }
        FlowProperties flow = walletModel.addNewFlow(flowRef);
        TreeItem item = createFlowItem(flow, -1);
        flowAdded(item);
        return flow;
    }

    /**
     * Put a flow (back) in the wallet.
     *
     * @param flow the flow
     * @param index its position, -1 at the end
     */
    public void addFlow(FlowProperties flow, int index) {
        if (flow == null) {
            return;
        }
        walletModel.addFlow(flow, index);
        TreeItem item = createFlowItem(flow, walletModel.indexOfFlow(flowIdOf(flow)));
        flowAdded(item);
    }

    private void flowAdded(TreeItem item) {
        walletItem.setExpanded(true);
        updateCheck(walletItem);
        showTree();
        tree.setSelection(item);
        tree.showItem(item);
        editor.selectionChange();
    }

    /**
     * Take a flow out of the wallet.
     *
     * @param flow the flow
     */
    public void deleteFlow(FlowProperties flow) {
        if (flow == null) {
            return;
        }
        walletModel.deleteFlow(flow);
        TreeItem item = flowItems.remove(flow.getUniqueId());
        if (item != null && !item.isDisposed()) {
            item.dispose();
        }
        updateCheck(walletItem);
        if (walletModel.getFlowCount() == 0) {
            hideTree();
        }
        editor.selectionChange();
    }

    /**
     * Move a flow up or down in the wallet.
     *
     * @param flow the flow
     * @param direction -1 up, 1 down
     */
    public void moveElement(FlowProperties flow, int direction) {
        if (flow == null) {
            return;
        }
        TreeItem old = flowItems.get(flow.getUniqueId());
        boolean expanded = (old != null) && !old.isDisposed() && old.getExpanded();
        walletModel.moveFlow(flow, direction);
        if (old != null && !old.isDisposed()) {
            old.dispose();
        }
        TreeItem item = createFlowItem(flow, walletModel.indexOfFlow(flowIdOf(flow)));
        item.setExpanded(expanded);
        tree.setSelection(item);
        tree.showItem(item);
        editor.selectionChange();
    }

    /**
     * Update the row of a flow.
     *
     * @param flowId the uid of the flow
     * @param withHistory true to rebuild its history items too (the history changed)
     */
    public void updateFlowColumn(String flowId, boolean withHistory) {
        TreeItem item = flowItems.get(flowId);
        if (item == null || item.isDisposed()) {
            return;
        }
        FlowProperties flow = walletModel.getFlow((ItemIdentifier) item.getData());
        if (flow == null) {
            return;
        }
        boolean expanded = item.getExpanded();
        updateFlowItem(item, flow, withHistory);
        item.setExpanded(expanded);
        updateCheck(walletItem);
    }

    /**
     * Update the row of a history item.
     *
     * @param itemId the history item
     */
    public void updateFlowHistoryItemColumn(ItemIdentifier itemId) {
        TreeItem item = findItem(itemId);
        FlowHistoryItemProperties hitem = walletModel.getFlowHistoryItem(itemId);
        if (item == null || hitem == null) {
            return;
        }
        updateHistoryItem(item, hitem);
        updateCheck(walletItem);
    }

    /**
     * Update every row (the device changed: presence on it is checked again).
     */
    public void updateAllItems() {
        if (walletModel == null || tree.isDisposed()) {
            return;
        }
        tree.setRedraw(false);
        updateWalletItem();
        TreeItem[] flows = walletItem.getItems();
        for (int i = 0; i < flows.length; i++) {
            FlowProperties flow = walletModel.getFlow((ItemIdentifier) flows[i].getData());
            if (flow == null) {
                continue;
            }
            updateFlowItem(flows[i], flow, false);
            TreeItem[] children = flows[i].getItems();
            for (int j = 0; j < children.length; j++) {
                FlowHistoryItemProperties hitem = walletModel.getFlowHistoryItem((ItemIdentifier) children[j].getData());
                if (hitem != null) {
                    hitem.getStatus().resetOnDevice();
                    updateHistoryItem(children[j], hitem);
                }
            }
        }
        updateCheck(walletItem);
        tree.setRedraw(true);
    }

    /**
     * @return the row of an item, null if not shown
     */
    private TreeItem findItem(ItemIdentifier itemId) {
        if (itemId == null || walletItem == null || walletItem.isDisposed()) {
            return null;
        }
        if (itemId.isWallet()) {
            return walletItem;
        }
        TreeItem flowItem = flowItems.get(itemId.getFlowId());
        if (flowItem == null || flowItem.isDisposed()) {
            return null;
        }
        if (itemId.isFlow()) {
            return flowItem;
        }
        TreeItem[] children = flowItem.getItems();
        for (int i = 0; i < children.length; i++) {
            if (itemId.equals(children[i].getData())) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * Show the progress of the processing of an item (refresh of a flow, download, transform, copy of an item).
     *
     * @param itemId the item
     * @param phase the phase (16 waiting, 256 download, 4096 / 65536 transform, 1048576 copy)
     * @param value the progress (percent, or a size when the type has bit 2)
     * @param type bit 2: value is a size, bit 4: done, bit 8: error or cancelled
     * @param execCtx the execution context (its last exception tells the error)
     */
    public void setProgress(ItemIdentifier itemId, int phase, long value, int type, IExecutionContext execCtx) {
        if (walletModel == null || itemId == null || tree.isDisposed()) {
            return;
        }
        StatusInfo status;
        FlowHistoryItemProperties hitem = null;
        if (itemId.isHistoryItem()) {
            hitem = walletModel.getFlowHistoryItem(itemId);
            if (hitem == null) {
                return;
            }
            status = hitem.getStatus();
        }
        else {
            status = statusByNode.get(itemId);
            if (status == null) {
                status = new StatusInfo();
                statusByNode.put(itemId, status);
            }
        }

        String progressText = "";
        switch (phase) {
            case 16:
                progressText = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
                break;
            case 256:
                progressText = LocaleMessageManager.getInstance().getMessage("$ui.Downloading");
                break;
            case 4096:
            case 65536:
                progressText = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
                break;
            case 1048576:
                progressText = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
                break;
            default:
                break;
        }
        int statusFlag = StatusInfo.WAITING;
        if (value > 0) {
            statusFlag = StatusInfo.RUNNING;
            if ((type & 2) == 2) {
                progressText = LocaleMessageManager.getInstance().getShortSize(value);
            }
            else {
                progressText = value + "%";
            }
        }
        MessageInfo msgInfo = null;
        boolean done = (type & 4) == 4;
        if (done) {
            if ((type & 8) == 8) {
                if (execCtx != null && execCtx.getLastException() != null) {
                    msgInfo = execCtx.getLastException().getMessageInfo();
                }
                statusFlag = (msgInfo != null) ? StatusInfo.ERROR : StatusInfo.WARNING;
            }
            else {
                statusFlag = StatusInfo.OK;
            }
            progressText = "";
            progressTexts.remove(itemId);
            if ((phase & 1048576) == 1048576) {
                // copied: check again whether it is on the device
                status.resetOnDevice();
            }
        }
        else {
            progressTexts.put(itemId, progressText);
        }
        status.setMessageInfo(msgInfo);
        status.setStatus(statusFlag);
        status.setPhase(phase);

        if (hitem != null) {
            ProgressEvent event = new ProgressEvent(itemId, itemId, execCtx);
            event.setProgressValue(value);
            event.setProgressDescription(progressText);
            event.setProgressPhase(phase);
            event.setProgressType(type);
            MainProgress.getInstance().fireProgressEvent(event);
        }

        TreeItem item = findItem(itemId);
        if (item == null || item.isDisposed()) {
            return;
        }
        if (hitem != null) {
            updateHistoryItem(item, hitem);
        }
        else {
            updateStatus(item, itemId);
        }
    }

    /**
     * Edit the title of the selected history item in place (its custom title; empty for the title of the feed).
     */
    public void renameCurrentItem() {
        TreeItem[] selection = tree.getSelection();
        if (selection.length != 1) {
            return;
        }
        final TreeItem item = selection[0];
        final ItemIdentifier id = (ItemIdentifier) item.getData();
        final FlowHistoryItemProperties hitem = walletModel.getFlowHistoryItem(id);
        if (hitem == null) {
            return;
        }
        final Text text = new Text(tree, SWT.SINGLE | SWT.BORDER);
        text.setText(item.getText(COLNAME));
        text.selectAll();
        renameEditor.setEditor(text, item, COLNAME);
        text.setFocus();
        final boolean[] finished = new boolean[] { false };
        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    finish(true);
                    event.doit = false;
                }
                else if (event.detail == SWT.TRAVERSE_ESCAPE) {
                    finish(false);
                    event.doit = false;
                }
            }

            private void finish(boolean keep) {
                endRename(text, item, hitem, keep, finished);
            }
        });
        text.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                endRename(text, item, hitem, true, finished);
            }
        });
    }

    private void endRename(Text text, TreeItem item, FlowHistoryItemProperties hitem, boolean keep,
        boolean[] finished) {
        if (finished[0] || text.isDisposed()) {
            return;
        }
        finished[0] = true;
        if (keep && !item.isDisposed()) {
            String newTitle = text.getText().trim();
            String oldTitle = hitem.getCustomTitle();
            if (newTitle.equals(hitem.getTitle())) {
                newTitle = "";
            }
            if (!newTitle.equals(oldTitle == null ? "" : oldTitle)) {
                hitem.setCustomTitle(newTitle);
                MediaReference media = hitem.getMediaReference();
                if (media != null && hitem.getCustomTitle() != null) {
                    media.setTitle(hitem.getCustomTitle());
                }
                walletModel.setChanged(true);
            }
            updateHistoryItem(item, hitem);
        }
        text.dispose();
    }

    /**
     * Accept drops on the tree (and on the empty wallet panel).
     *
     * @param types the transfers accepted
     * @param operations the operations accepted
     * @param listener the drop listener
     */
    public void setDropTarget(Transfer[] types, int operations, DropTargetListener listener) {
        if (treeDropTarget == null) {
            treeDropTarget = new DropTarget(tree, operations);
        }
        treeDropTarget.setTransfer(types);
        treeDropTarget.addDropListener(listener);
        if (emptyDropTarget == null) {
            emptyDropTarget = new DropTarget(emptyPanel, operations);
        }
        emptyDropTarget.setTransfer(types);
        emptyDropTarget.addDropListener(listener);
    }

    /**
     * Update the texts after a language change.
     */
    public void changeLanguage() {
        setColumnTitles();
        setEmptyLabelText();
        emptyPanel.layout();
        updateAllItems();
    }
}
