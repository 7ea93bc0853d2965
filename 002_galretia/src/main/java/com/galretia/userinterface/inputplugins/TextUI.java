/*
 * A single-line text field used as a flow parameter input. setParameter fills it with the
 * parameter's default value. When the parameter sets a maximum length or a set of allowed
 * characters, it adds a verify listener that rejects edits breaking either rule. It fires no flow
 * events and never auto-runs.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Free text input for a flow parameter.
 * 
 */
public final class TextUI extends Text implements IParameterUI
{
    
    private IInputParameter param;

    public TextUI(Composite pParent, AllRepositories pRepo)
    {
        // pRepo is accepted for the shared constructor shape of parameter UIs but is not stored.
        super(pParent, SWT.BORDER | SWT.SINGLE);
        
    }

    /**
     * Empty implementation to allow subclassing of this class
     */
    protected void checkSubclass()
    {
    }


  
    /**
     * Only fills in the default value. Unlike setParameter, it neither stores the parameter nor
     * adds input checks.
     */
    public void setText(IInputParameter pParam)
    {
        setText(pParam.getDefaultValue());
    }

    
    public void addFlowInputListener(UIFlowInputListener pFlowInputListener)
    {
        // Nothing
    }

    public boolean isAutoRun()
    {
        return false;
    }

    public void autoRun()
    {
        // nothing to do

    }

    public String getDefaultTitle()
    {
        // The current text doubles as the default title.
        return getText();
    }
    
    public void setParameter(final IInputParameter pParam)
    {
        param = pParam;
        setText(pParam.getDefaultValue());
        // The listener is added only when there is a length limit above zero or a non-empty set of
        // allowed characters.
        if (pParam.getLength() > 0 || (pParam.getAllowedChars() != null && pParam.getAllowedChars().length() > 0))
        {
            addVerifyListener(new VerifyListener()
            {
                
                /* (non-Javadoc)
                 * @see org.eclipse.swt.events.VerifyListener#verifyText(org.eclipse.swt.events.VerifyEvent)
                 */
                public void verifyText(VerifyEvent pE)
                {
                    // Each edit is allowed unless a check below rejects it.
                    pE.doit=true;
                    // In case of delete key
                    if (UIUtil.isAccelerator(pE, UIConstant.ACCEL_DEL))
                    {
                        // The delete key skips both checks, so deletions always go through.
                        return;
                    }
                    
                    // Check the max length in case of getLength != 0
                    if (pParam.getLength() > 0 && getText().length() - (pE.end - pE.start) + pE.text.length() > pParam.getLength())
                    {
                        // The resulting length is the current length minus the replaced span plus
                        // the inserted text. For example, "abcd" with chars 1 to 3 replaced by
                        // "xyz" gives 4 - 2 + 3 = 5, which is rejected when the limit is 4.
                        pE.doit=false;
                        return;
                    }
                    
                    // Check the allowed chars
                    if (pParam.getAllowedChars() != null && pParam.getAllowedChars().length() > 0 && !pParam.getAllowedChars().contains(String.valueOf(pE.character)))
                    {
                        // Only the typed character, pE.character, is checked against the allowed
                        // set.
                        pE.doit=false;
                        return;
                    }
                }
            });
        }
    }
    
    public IInputParameter getParameter()
    {
        return param;
    }
    
    public void sendEvent(){
    }
}
