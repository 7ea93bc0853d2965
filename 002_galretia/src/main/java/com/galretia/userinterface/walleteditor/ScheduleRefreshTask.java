package com.galretia.userinterface.walleteditor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Task the {@link Scheduler} runs at the planned times of a wallet: a planned synchronisation
 * of the whole wallet, started on the UI thread.
 */
final class ScheduleRefreshTask implements Runnable {

    /** The scheduler running this task */
    private Scheduler scheduler;

    /** The wallet editor */
    private IWalletUI walletUI;

    /**
     * Constructor.
     *
     * @param scheduler the scheduler running this task
     * @param walletUI the wallet editor
     */
    ScheduleRefreshTask(Scheduler scheduler, IWalletUI walletUI) {
        this.scheduler = scheduler;
        this.walletUI = walletUI;
    }

    /**
     * Start the planned synchronisation of the whole wallet on the UI thread.
     */
    public void run() {
        final Shell shell = walletUI.getShell();
        if (shell == null || shell.isDisposed() || scheduler.isStopped()) {
            return;
        }
        Display display = shell.getDisplay();
        display.asyncExec(new Runnable() {
            public void run() {
                if (!shell.isDisposed() && !scheduler.isStopped() && walletUI.getWalletModel() != null) {
                    walletUI.syncCurrent(false, true);
                }
            }
        });
    }
}
