/*
 * A composite for picking an RSS feed. It shows a read-only field with the feed URL, a Select
 * button that is omitted in pod-catcher-only mode and opens RSSSelectionDialog, and a Details
 * button. setText resolves the URL in RSSDirectory, sets filledRSS and enables Details only when
 * the feed is known and loads. Listeners added through addFlowInputListener receive inputChanged
 * after a different feed is chosen, or inputCancelled when the dialog ends without OK.
 * setParameter fills the field from the parameter's default value.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.RSSDirectory;
import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputEvent;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.rssselector.RSSDetailsDialog;
import com.galretia.userinterface.rssselector.RSSSelectionDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Input parameter UI to select a RSS feed by its URL.
 *
 */
public final class RSSSelectionUI extends Composite implements IParameterUI
{
    // ---- Constantes ----
    private static final int MINIMUMFIELDWIDTH = 200;

    // ---- Variables ----

    private Text        field;
    /**
     * Handed to the selection dialog and not used otherwise.
     */
    private AllRepositories allRepo;
    /**
     * Starts true before any setText call. After one, it is true only for a URL known to
     * RSSDirectory, and getText and getDefaultTitle return null while it is false.
     */
    private boolean     filledRSS    = true;
    private RSSDirectory rssDir = RSSDirectory.getInstance();
    /**
     * Written only by setText, and null when the URL is not in the directory. An empty or null URL
     * keeps the previous reference.
     */
    private RSSReference rssRef  = null;
    private Button      butDetails;
    private IInputParameter param;

    /**
     * Listeners are called in insertion order.
     */
    private Vector<UIFlowInputListener> eventListeners = new Vector<UIFlowInputListener>();

    /**
     * Constructor
     * 
     * @param pParent the parent composite
     * @param pRssRepo the repositories used by the selection dialog
     */
    public RSSSelectionUI(Composite pParent, AllRepositories pRssRepo)
    {
        super(pParent, SWT.NONE);

        allRepo = pRssRepo;
        GridLayout gl;
        // Must agree with the check around the Select button: three grid columns when that button
        // exists, two otherwise.
        if (!SystemProperties.getInstance().isPodCatcherOnly()){
            gl = new GridLayout(3, false);
        }
        else{
            gl = new GridLayout(2, false);
        }
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;

        setLayout(gl);

        field = new Text(this, SWT.BORDER | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, field);

        // The field fills the spare room in its cell, with a floor of MINIMUMFIELDWIDTH pixels.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);

        gd.minimumWidth = MINIMUMFIELDWIDTH;

        field.setLayoutData(gd);

        if (!SystemProperties.getInstance().isPodCatcherOnly()){
            Button but = new Button(this, SWT.PUSH);
            Skinner.getInstance().skinThis(null, but);
            but.setText(LocaleMessageManager.getInstance().getMessage("$ui.select")); // $NON-NLS
            but.addSelectionListener(new SelectionAdapter()
            {

                public void widgetSelected(SelectionEvent pE)
                {
                    openRSSDirectory();
                }
            });
        }

        butDetails = new Button(this, SWT.PUSH);
        Skinner.getInstance().skinThis(null, butDetails);
        butDetails.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details")); // $NON-NLS
        // Stays disabled until setText finds the feed and loads it.
        butDetails.setEnabled(false);
        butDetails.addSelectionListener(new SelectionAdapter()
        {

            public void widgetSelected(SelectionEvent pE)
            {
                // Uses the rssRef field as it is at click time, which is non-null whenever the
                // button is enabled.
                RSSDetailsDialog rssDetailsDialog = new RSSDetailsDialog(
                        pParent.getShell());
                rssDetailsDialog.setRssRef(rssRef);
                rssDetailsDialog.open();

            }
        });

    }

    /**
     * Open a dialogue box to select a RSS
     */
    private void openRSSDirectory()
    {
        RSSSelectionDialog pd = new RSSSelectionDialog(
                getParent().getShell(), allRepo);
        // Passes null when no known feed is set, because getText never returns the placeholder.
        pd.select(getText());
        
        // Closing the dialog with anything but OK fires inputCancelled.
        if (pd.open() == SWT.OK)
        {
            // This local shadows the rssRef field. The field is updated only through setText
            // below.
            RSSReference rssRef = pd.getSelectedRSS();
            if (rssRef != null)
            {
                String rssUrl = rssRef.getRssURL();
                // If RSS not set correctly
                if (field.getText()== null || !field.getText().equals(rssUrl))
                {
                    // Runs only for a URL different from the field. Choosing the current feed
                    // again fires nothing, while choosing after "no selection" always fires, since
                    // the placeholder never matches a URL.
                    setText(rssUrl);
                    
                    // First the field text is set cause this UI is observer
                    // of the event
                    notifyInputChange();

                }
            }
        }
        else
        {
            notifyInputCancel();
        }
    }
    
    /**
     * The RSS have changed
     */
    private void notifyInputChange()
    {
        // Type 0 is routed to inputChanged by fireEvent.
        fireEvent(new UIFlowInputEvent(this, 0));
    }
	
    /**
     * The RSS selection was cancelled
     */
    private void notifyInputCancel()
    {
        // Type 1 is routed to inputCancelled by fireEvent.
        fireEvent(new UIFlowInputEvent(this, 1));
    }

    /**
     * Set the text url for the edited field
     * 
     * @param pUrl the url
     */
    public void setText(String pUrl)
    {
        String displayText = pUrl;
        // Null and "" are treated alike and replaced by the localized "no RSS selection" message.
        if (pUrl == null || pUrl.length() == 0)
        {
            filledRSS = false;
            displayText = LocaleMessageManager.getInstance().getMessage("$ui.NoRSSSelection"); // $NON-NLS
            butDetails.setEnabled(false);
        }
        else
        {
        	// The match is on the exact URL string. An unknown URL is displayed but marked as not
        	// filled.
        	rssRef = rssDir.getRSSByURL(displayText);
            if (rssRef == null)
            {
                filledRSS = false;
                butDetails.setEnabled(false);
            }
            else
            {
                filledRSS = true;
                try
                {
                    // On a load failure filledRSS stays true and getText still returns the URL.
                    // Only the Details button is turned off.
                    rssRef.loadRSS(null);
                    butDetails.setEnabled(true);
                }
                catch (ExceptionCantLoadFlowHistory e)
                {
                    butDetails.setEnabled(false);
                }
            }
        }
        field.setText(displayText);
    }

    /**
     * Get the text url for the edited field
     * 
     * @return the url
     */
    public String getText()
    {
        if (filledRSS)
        {
            return field.getText();
        }
        else
        {
            // Returns null rather than the placeholder text.
            return null;
        }
    }

    /**
     * Get whether a known RSS is selected
     * 
     * @return filledRSS
     */
    
    public boolean isFilledRSS()
    {
        return filledRSS;
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.dialogs.IParameterUI#addFlowInputListener(com.galretia.userinterface.dialogs.UIFlowInputListener)
     */
    public void addFlowInputListener(UIFlowInputListener pListener)
    {
        // Null listeners are dropped. Duplicates are kept and notified once per registration.
        if (pListener != null)
        {
            eventListeners.add(pListener);
        }
    }

    /**
     * Fires the specified event.
     * 
     * @param pEvent The event to be fired.
     */
    private void fireEvent(UIFlowInputEvent pEvent)
    {
        for (int i = 0; i < eventListeners.size(); i++)
        {
            // Any event type other than 0 or 1 is delivered to nobody.
            switch(pEvent.getType())
            {
            case 0: // input selected
                eventListeners.elementAt(i).inputChanged(pEvent);
                break;
            case 1: // input cancelled
                eventListeners.elementAt(i).inputCancelled(pEvent);
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.dialogs.IParameterUI#isAutoRun()
     */
    public boolean isAutoRun()
    {
        // Returning true makes the caller run autoRun, which opens the RSS dialog at once.
        return true;
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.dialogs.IParameterUI#autoRun()
     */
    public void autoRun()
    {
        openRSSDirectory();
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.dialogs.IParameterUI#getDefaultTitle()
     */
    public String getDefaultTitle()
    {
        if (filledRSS)
        {
            // Assumes rssRef was set by a successful lookup whenever filledRSS is true after
            // setText.
            return rssRef.getTitle();
        }
        return null;
    }

    public void setParameter(IInputParameter pParam)
    {
        param = pParam;
        // Routing the default through setText applies the same lookup and button rules as a manual
        // choice.
        setText(pParam.getDefaultValue());
    }

    public IInputParameter getParameter()
    {
        return param;
    }
    
    public void sendEvent(){
    }
}
