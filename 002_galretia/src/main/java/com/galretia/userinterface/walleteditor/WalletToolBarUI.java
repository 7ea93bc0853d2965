package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool bar of the wallet editor: edit the selected flow (properties, delete, move),
 * refresh, synchronize (all or the selection) and stop.
 */
public final class WalletToolBarUI extends AbstractToolBarUI {

    private WalletEditorUI walletUI;

    private ToolItem itemProperties;
    private ToolItem itemDelete;
    private ToolItem itemUp;
    private ToolItem itemDown;
    private ToolItem itemRefresh;
    private ToolItem itemSync;
    private ToolItem itemSyncSelection;
    private ToolItem itemStop;

    /**
     * Constructor.
     *
     * @param topUI the main editor
     * @param walletUI the wallet editor
     */
    public WalletToolBarUI(MainEditorUI topUI, WalletEditorUI walletUI) {
        super(topUI, walletUI);
        this.walletUI = walletUI;
        setPlayerControls(true);
        setDeviceSelelectorControls(true);
    }

    private ToolItem createItem(ToolBar toolBar, String icon, boolean disabledIcon, String tooltipKey) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setImage(UIUtil.blendIcon(toolBar, icon + ".png"));
        if (disabledIcon) {
            item.setDisabledImage(UIUtil.blendIcon(toolBar, icon + "-disabled.png"));
        }
        UIUtil.setHotImage(toolBar, item, icon + "-hot.png");
        item.setToolTipText(LocaleMessageManager.getInstance().getMessage(tooltipKey));
        return item;
    }

    /**
     * Edition of the selected flow: properties, delete, move up and down.
     */
    private void createEditElement(ToolBar toolBar) {
        itemProperties = createItem(toolBar, "24-properties", true, "$ui.Properties");
        itemProperties.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.editCurrent();
            }
        });

        itemDelete = createItem(toolBar, "24-delete", true, "$ui.Delete");
        itemDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.deleteCurrent();
            }
        });

        itemUp = createItem(toolBar, "24-up", true, "$ui.MoveUp");
        itemUp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.upCurrent();
            }
        });

        itemDown = createItem(toolBar, "24-down", true, "$ui.MoveDown");
        itemDown.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.downCurrent();
            }
        });
    }

    /**
     * Execution of the wallet: refresh, synchronize, stop.
     */
    private void createProcessElement(ToolBar toolBar) {
        itemRefresh = createItem(toolBar, "24-refresh", true, "$ui.Refresh");
        itemRefresh.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.refreshCurrent();
            }
        });

        itemSync = createItem(toolBar, "24-sync", true, "$ui.Synchronize");
        itemSync.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.syncCurrent(false, false);
            }
        });

        itemSyncSelection = createItem(toolBar, "24-selectionsync", true, "$ui.TransferToDevice");
        itemSyncSelection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.syncCurrent(true, false);
            }
        });

        itemStop = createItem(toolBar, "24-stop", true, "$ui.Stop");
        itemStop.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.stopAll();
            }
        });
    }

    @Override
    public void populateToolBar(ToolBar toolBar) {
        createEditElement(toolBar);
        addSeparator(toolBar);
        createProcessElement(toolBar);
    }

    @Override
    public void selectionChange(AbstractActiveAction action) {
        if (action instanceof WalletActiveAction && action.getSourceTab() == walletUI) {
            selectionChange((WalletActiveAction) action);
        }
        selectionChangeCommonBar(action);
    }

    private static void enable(ToolItem item, boolean enabled) {
        if (item != null && !item.isDisposed()) {
            item.setEnabled(enabled);
        }
    }

    private void selectionChange(WalletActiveAction action) {
        boolean running = action.isRefreshing() || action.isSyncing();
        enable(itemProperties, action.isEditEnabled());
        enable(itemDelete, action.isDeleteEnabled());
        enable(itemUp, action.isUpEnabled());
        enable(itemDown, action.isDownEnabled());
        enable(itemRefresh, action.isRefreshEnabled() && !running);
        enable(itemSync, !action.isSyncing() && walletUI.getWalletModel() != null
            && walletUI.getWalletModel().getFlowCount() > 0);
        enable(itemSyncSelection, action.isSyncEnabled() && !action.isSyncing());
        enable(itemStop, running);
    }
}
