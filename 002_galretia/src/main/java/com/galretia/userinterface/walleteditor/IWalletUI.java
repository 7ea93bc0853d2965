package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.models.WalletModel;

import org.eclipse.swt.widgets.Shell;

/**
 * What the wallet editor offers to the tasks working on it (the scheduler's refresh task).
 */
public interface IWalletUI {

    /**
     * Synchronize the wallet (or its selection) to the current device.
     *
     * @param onlySelected only the selected items
     * @param planned true when started by the scheduler (no prompt if the device is missing)
     */
    void syncCurrent(boolean onlySelected, boolean planned);

    /**
     * Refresh the wallet (or its selection).
     *
     * @param onlySelected only the selected items
     */
    void refreshCurrent(boolean onlySelected);

    /**
     * @return the wallet shown
     */
    WalletModel getWalletModel();

    /**
     * @return the shell of the editor
     */
    Shell getShell();
}
