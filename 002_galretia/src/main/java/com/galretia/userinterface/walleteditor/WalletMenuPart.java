package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The wallet menu of the main menu bar: properties, schedule, filter and history of the selection,
 * move, delete, refresh, synchronize, stop, remove from the device.
 */
public final class WalletMenuPart implements IMainMenuPart {

    private WalletEditorUI walletUI;

    private MenuItem menuWallet;
    private MenuItem itemProperties;
    private MenuItem itemWalletProperties;
    private MenuItem itemSchedule;
    private MenuItem itemFilter;
    private MenuItem itemHistory;
    private MenuItem itemUp;
    private MenuItem itemDown;
    private MenuItem itemDelete;
    private MenuItem itemRefresh;
    private MenuItem itemSync;
    private MenuItem itemSyncSelection;
    private MenuItem itemStop;
    private MenuItem itemRemoveFromDevice;

    /**
     * Constructor.
     *
     * @param walletUI the wallet editor
     */
    public WalletMenuPart(WalletEditorUI walletUI) {
        this.walletUI = walletUI;
    }

    private MenuItem createItem(Menu menu, String key, String icon, SelectionAdapter action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(item, key, SWT.NONE);
        if (icon != null) {
            item.setImage(UIUtil.getIcon(menu.getDisplay(), icon));
        }
        item.addSelectionListener(action);
        return item;
    }

    public void populateMenuPart(Menu bar) {
        menuWallet = new MenuItem(bar, SWT.CASCADE);
        menuWallet.setText(LocaleMessageManager.getInstance().getMessage("$ui.WalletMenu"));
        Menu menu = new Menu(menuWallet);
        menuWallet.setMenu(menu);

        itemProperties = createItem(menu, "$ui.Properties", "16-properties.png", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.editCurrent();
            }
        });
        itemWalletProperties = createItem(menu, "$ui.WalletProperties", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.editWallet(0, false);
            }
        });
        itemSchedule = createItem(menu, "$ui.WFP_Schedule", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.scheduleWallet();
            }
        });
        itemFilter = createItem(menu, "$ui.WFP_Filter", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.filterCurrent();
            }
        });
        itemHistory = createItem(menu, "$ui.WFP_History", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.editHistoryCurrent();
            }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        itemUp = createItem(menu, "$ui.MoveUp", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.upCurrent();
            }
        });
        itemDown = createItem(menu, "$ui.MoveDown", "16-down.png", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.downCurrent();
            }
        });
        itemDelete = createItem(menu, "$ui.Delete", "16-delete.png", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.deleteCurrent();
            }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        itemRefresh = createItem(menu, "$ui.Refresh", "16-status-refresh.png", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.refreshCurrent();
            }
        });
        itemSync = createItem(menu, "$ui.Synchronize", "16-sync.png", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.syncCurrent(false, false);
            }
        });
        itemSyncSelection = createItem(menu, "$ui.TransferToDevice", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.syncCurrent(true, false);
            }
        });
        itemStop = createItem(menu, "$ui.Stop", "16-stop.png", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.stopAll();
            }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        itemRemoveFromDevice = createItem(menu, "$ui.RemoveFromDevice", null, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                walletUI.removeSelectionFromTargetDevice();
            }
        });
    }

    private static void enable(MenuItem item, boolean enabled) {
        if (item != null && !item.isDisposed()) {
            item.setEnabled(enabled);
        }
    }

    public void selectionChange(AbstractActiveAction action) {
        if (menuWallet == null || menuWallet.isDisposed()) {
            return;
        }
        if (!(action instanceof WalletActiveAction) || action.getSourceTab() != walletUI) {
            // another pane has the selection
            menuWallet.setEnabled(false);
            return;
        }
        menuWallet.setEnabled(true);
        WalletActiveAction walletAction = (WalletActiveAction) action;
        boolean running = walletAction.isRefreshing() || walletAction.isSyncing();
        boolean hasFlows = walletUI.getWalletModel() != null && walletUI.getWalletModel().getFlowCount() > 0;
        enable(itemProperties, walletAction.isEditEnabled());
        enable(itemWalletProperties, walletUI.getWalletModel() != null);
        enable(itemSchedule, walletUI.getWalletModel() != null);
        enable(itemFilter, walletAction.isFilterEnabled());
        enable(itemHistory, walletAction.isFilterEnabled());
        enable(itemUp, walletAction.isUpEnabled());
        enable(itemDown, walletAction.isDownEnabled());
        enable(itemDelete, walletAction.isDeleteEnabled());
        enable(itemRefresh, walletAction.isRefreshEnabled() && !running);
        enable(itemSync, hasFlows && !walletAction.isSyncing());
        enable(itemSyncSelection, walletAction.isSyncEnabled() && !walletAction.isSyncing());
        enable(itemStop, running);
        enable(itemRemoveFromDevice, walletAction.getSelectedItems() > 0);
    }
}
