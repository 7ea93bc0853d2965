package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.ISyncActiveAction;

/**
 * State of the wallet editor commands, read by its toolbar and its menu.
 */
public final class WalletActiveAction extends AbstractActiveAction implements ISyncActiveAction {

    private boolean syncEnabled = false;
    private boolean editEnabled = false;
    private boolean upEnabled = false;
    private boolean downEnabled = false;
    private boolean filterEnabled = false;
    private int selectedItems = 0;
    private boolean refreshing = false;
    private boolean syncing = false;

    /**
     * Constructor.
     *
     * @param editor the wallet editor
     */
    public WalletActiveAction(WalletEditorUI editor) {
        super(editor);
        setSelectAllEnabled(true);
    }

    /**
     * Flows can be copied when they can be deleted: the selection holds flows only.
     */
    @Override
    public boolean isCopyEnabled() {
        return super.isCopyEnabled() || isDeleteEnabled();
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * @return true if the properties of the selection (one wallet or one flow) can be edited
     */
    public boolean isEditEnabled() {
        return editEnabled;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    public boolean isUpEnabled() {
        return upEnabled;
    }

    public void setUpEnabled(boolean upEnabled) {
        this.upEnabled = upEnabled;
    }

    public boolean isDownEnabled() {
        return downEnabled;
    }

    public void setDownEnabled(boolean downEnabled) {
        this.downEnabled = downEnabled;
    }

    /**
     * @return true if the filter (and schedule / history) of the selected flow can be edited
     */
    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    /**
     * @return the number of items selected in the wallet tree
     */
    public int getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(int selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * @return true while a refresh of the wallet runs
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * @return true while a synchronisation of the wallet runs
     */
    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }
}
