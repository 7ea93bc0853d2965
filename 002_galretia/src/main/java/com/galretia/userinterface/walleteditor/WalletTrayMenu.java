package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Icon of the program in the system tray, with its menu: show the main window, quit.
 * <p>
 * Closing the main window may only hide it (the program keeps running for the planned
 * synchronisations): the tray icon brings it back. Nothing is done when the desktop has no system tray.
 */
public final class WalletTrayMenu {

    /** The main window */
    private Shell shell;

    /** The tray icon, null without system tray */
    private TrayItem trayItem = null;

    /** The menu of the tray icon */
    private Menu menu = null;

    private MenuItem itemOpen;
    private MenuItem itemExit;

    /**
     * Create the tray icon and its menu.
     *
     * @param shell the main window
     */
    public WalletTrayMenu(Shell shell) {
        this.shell = shell;
        Tray tray = shell.getDisplay().getSystemTray();
        if (tray == null) {
            return;
        }
        trayItem = new TrayItem(tray, SWT.NONE);
        Image image = shell.getImage();
        if (image == null && shell.getImages() != null && shell.getImages().length > 0) {
            image = shell.getImages()[0];
        }
        if (image != null) {
            trayItem.setImage(image);
        }
        trayItem.setToolTipText(SystemProperties.getInstance().getProductName());

        menu = new Menu(shell, SWT.POP_UP);
        itemOpen = new MenuItem(menu, SWT.PUSH);
        itemOpen.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showShell();
            }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        itemExit = new MenuItem(menu, SWT.PUSH);
        itemExit.setImage(UIUtil.getIcon(shell.getDisplay(), "16-quit.png"));
        itemExit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                quit();
            }
        });
        menu.setDefaultItem(itemOpen);
        changeLanguage();

        trayItem.addListener(SWT.MenuDetect, new Listener() {
            public void handleEvent(Event event) {
                if (!menu.isDisposed()) {
                    menu.setVisible(true);
                }
            }
        });
        // a click on the icon shows the main window
        trayItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                showShell();
            }
        });
        trayItem.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                showShell();
            }
        });
    }

    /**
     * Show the main window again.
     */
    private void showShell() {
        if (shell.isDisposed()) {
            return;
        }
        shell.setVisible(true);
        shell.setMinimized(false);
        shell.forceActive();
    }

    /**
     * Quit the program (not only hide its window).
     */
    private void quit() {
        if (shell.isDisposed()) {
            return;
        }
        ApplicationProperties.getInstance().stop();
        shell.close();
    }

    /**
     * Update the texts after a language change.
     */
    public void changeLanguage() {
        if (menu == null || menu.isDisposed()) {
            return;
        }
        itemOpen.setText(LocaleMessageManager.getInstance().getMessage("$ui.Open"));
        itemExit.setText(LocaleMessageManager.getInstance().getMessage("$ui.Exit"));
        if (trayItem != null && !trayItem.isDisposed()) {
            trayItem.setToolTipText(SystemProperties.getInstance().getProductName());
        }
    }
}
