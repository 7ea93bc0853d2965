package com.galretia.userinterface.brand.kapsys;

import com.galretia.datadispatcher.brand.kapsys.kapmanager.KapServer;
import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the MyKapsys registration page of the connected device. When the dialog is closed,
 * the server is asked whether the device (kn parameter of the page address) is now registered.
 */
public final class RegisterMyKapsysDialog extends CloseDialog {

    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;

    private String url;
    private boolean regOK = false;

    /**
     * @param shell parent shell
     * @param url address of the registration page (with kn=&lt;Kapsys number&gt;)
     */
    public RegisterMyKapsysDialog(Shell shell, String url) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$mfkapsys.RegisterTitle"), "dialog.register");
        this.url = url;
    }

    protected void createDialog(Composite comp) {
        comp.setLayout(new FillLayout());
        try {
            Browser browser = new Browser(comp, SWT.NONE);
            Skinner.getInstance().skinThis(".browser", browser);
            browser.setUrl(url);
        } catch (SWTError e) {
            // no browser on this system
            MessageStack.getInstance().addException(e);
            Label label = new Label(comp, SWT.WRAP);
            Skinner.getInstance().skinThis(".label", label);
            label.setText(url);
        }
        setSize(WIDTH, HEIGHT);
    }

    protected void dialogCreated() {
        // the page is loading
    }

    protected void specificClose(ShellEvent e) {
        regOK = (KapServer.isUserRegistered(getKN()) == 1);
    }

    /**
     * @return the Kapsys number given in the page address, or null
     */
    private String getKN() {
        int i = url.indexOf("kn=");
        if (i < 0) {
            return null;
        }
        String kn = url.substring(i + "kn=".length());
        int end = kn.indexOf('&');
        if (end >= 0) {
            kn = kn.substring(0, end);
        }
        try {
            return URLDecoder.decode(kn, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return kn;
        }
    }

    /**
     * @return true if the device was registered (checked when the dialog closed)
     */
    public boolean isRegOK() {
        return regOK;
    }
}
