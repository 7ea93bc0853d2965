package com.galretia.userinterface.uimain;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Balloon messages of the system tray icon (device plugged / unplugged, synchronization...).
 * <p>
 * Called from worker threads (device check timer, synchers): the balloon is shown on the UI thread.
 * When the desktop has no system tray, the message only goes to the log.
 */
public final class SystemTrayNotification {

    private Shell shell;
    private TrayItem ownItem = null;
    private ToolTip balloon = null;

    /**
     * @param shell the main window
     */
    public SystemTrayNotification(Shell shell) {
        this.shell = shell;
    }

    /**
     * @return true if the brand shows tray notifications
     */
    public boolean hasFeature() {
        return SystemProperties.getInstance().hasFeatureSystemTrayNotification();
    }

    /**
     * A device was plugged.
     *
     * @param deviceName name of the device
     * @param transportName name of its transport
     * @param show true to show the balloon
     */
    public void devicePlugged(String deviceName, String transportName, boolean show) {
        if (!show || !hasFeature()) {
            return;
        }
        String[] args = new String[] { deviceName, transportName };
        setBallonText(SystemProperties.getInstance().getProductName(),
                LocaleMessageManager.getInstance().getMessage("$ui.DevicePluggedTray", args), false);
    }

    /**
     * A device was unplugged.
     *
     * @param deviceName name of the device
     * @param show true to show the balloon
     */
    public void deviceUnPlugged(String deviceName, boolean show) {
        if (!show || !hasFeature()) {
            return;
        }
        String[] args = new String[] { deviceName };
        setBallonText(SystemProperties.getInstance().getProductName(),
                LocaleMessageManager.getInstance().getMessage("$ui.DeviceUnpluggedTray", args), false);
    }

    /**
     * Show a balloon on the tray icon.
     *
     * @param title title of the balloon
     * @param text message
     * @param warning true for a warning icon, else an information icon
     */
    public void setBallonText(final String title, final String text, final boolean warning) {
        if (shell == null || shell.isDisposed()) {
            return;
        }
        final Display display = shell.getDisplay();
        Runnable show = new Runnable() {
            public void run() {
                showBalloon(display, title, text, warning);
            }
        };
        if (display.getThread() == Thread.currentThread()) {
            show.run();
        } else {
            display.asyncExec(show);
        }
    }

    private void showBalloon(Display display, String title, String text, boolean warning) {
        if (shell.isDisposed()) {
            return;
        }
        Tray tray = display.getSystemTray();
        if (tray == null) {
            // No tray on this desktop: keep the message in the log only
            MessageStack.getInstance().addText("Tray: " + title + " - " + text);
            return;
        }
        TrayItem item = null;
        if (tray.getItemCount() > 0) {
            item = tray.getItem(0);
        } else {
            if (ownItem == null || ownItem.isDisposed()) {
                ownItem = new TrayItem(tray, SWT.NONE);
                ownItem.setImage(shell.getImage());
                ownItem.setToolTipText(SystemProperties.getInstance().getProductName());
            }
            item = ownItem;
        }
        if (balloon != null && !balloon.isDisposed()) {
            balloon.dispose();
        }
        balloon = new ToolTip(shell, SWT.BALLOON | (warning ? SWT.ICON_WARNING : SWT.ICON_INFORMATION));
        balloon.setText(title == null ? "" : title);
        balloon.setMessage(text == null ? "" : text);
        item.setToolTip(balloon);
        balloon.setVisible(true);
    }
}
