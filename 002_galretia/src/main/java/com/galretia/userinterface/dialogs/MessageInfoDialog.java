/*
 * Shows a MessageInfo in a modal SWT MessageBox. The severity picks the icon and a localized
 * title, and the localized cause becomes the message text, followed by the details if there are
 * any. The button that was pressed is then turned into a boolean, and the raw id is kept for
 * getResult.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Class that warap the creation and and display of a message box dialog linked
 * to a message info object.
 *
 */
public final class MessageInfoDialog
{

    private Shell shell;
    private MessageInfo messageInfo;
    /**
     * Button style bits to OR into the MessageBox; only the three-argument constructor changes
     * this default.
     */
    private int style = SWT.YES;
    private int result;
    private boolean showDetails = true;

    public MessageInfoDialog(Shell shell, MessageInfo messageInfo)
    {
        this.shell = shell;
        this.messageInfo = messageInfo;
    }

    public MessageInfoDialog(Shell shell, int style, MessageInfo messageInfo )
    {
        this.shell = shell;
        this.messageInfo = messageInfo;
        this.style = style;
    }

    final public boolean showDialog()
    {
        int typeStyle = 0;
        String title = null;
        // set image regarding severity
        switch (messageInfo.getSeverity())
        {
            case 1:
                typeStyle = SWT.ICON_INFORMATION;
                title = LocaleMessageManager.getInstance().getMessage("$ui.Info");
                break;
            case 2:
                typeStyle = SWT.ICON_ERROR;
                title = LocaleMessageManager.getInstance().getMessage("$ui.Error");
                break;
            case 0:
                typeStyle = SWT.ICON_WARNING;
                title = LocaleMessageManager.getInstance().getMessage("$ui.Warning");
                break;
            // Any severity other than 0, 1 or 2 falls back to the error icon and title.
            default:
                typeStyle = SWT.ICON_ERROR;
                title = LocaleMessageManager.getInstance().getMessage("$ui.Error");
                break;
        }
        MessageBox dialog = new MessageBox(shell, typeStyle | SWT.APPLICATION_MODAL | style);
        dialog.setText(title);

        String text = LocaleMessageManager.getInstance().getMessage(messageInfo.getCause());
        String details = messageInfo.getDetails();
        // Details go on a new line only when showDetails is set and the details are non-null and
        // non-empty.
        if ( showDetails && details != null && details.length() > 0)
        	text += "\n" + details;
        dialog.setMessage(text);

        result = dialog.open();

        // YES, OK and RETRY give true; every other id gives false, including an id for a box
        // closed without a listed button.
        switch (result)
        {
            case SWT.YES:
            case SWT.OK:
            case SWT.RETRY:
                return true;
            case SWT.NO:
            case SWT.CANCEL:
            case SWT.ABORT:
            case SWT.IGNORE:
                return false;
            default:
                return false;
        }
    }

    /**
     * Holds the raw button id from the last showDialog call, or 0 if it was never called.
     */
    public int getResult()
    {
        return result;
    }

    public boolean isShowDetails()
    {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails)
    {
        this.showDetails = showDetails;
    }
}
