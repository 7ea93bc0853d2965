/*
 * A toolbar for the home pane that hides the player and device-selector controls. On a selection
 * change it runs home-specific handling only for actions raised by its own HomeUI, then always
 * refreshes the common bar.
 */
package com.galretia.userinterface.home;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;

import org.eclipse.swt.widgets.ToolBar;

/**
 * The {@link ToolBar} displayed when the home {@link com.galretia.userinterface.uimain.MainPane} is
 * selected.
 *
 */
public final class HomeToolBarUI extends AbstractToolBarUI
{

    private HomeUI homeUI;


    public HomeToolBarUI(MainEditorUI pMain, HomeUI pUi)
    {
        super(pMain, pUi); 
        homeUI = pUi;
        // Both flags are switched off after the base constructor has run, so the base toolbar is
        // already built with this pane and main editor when they are applied.
        setPlayerControls(false);
        setDeviceSelelectorControls(false);
    }
    
    private void createProcessElement(ToolBar bar)
    {        
    }
    
    
    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.AbstractToolBarUI#selectionChange(AbstractActiveAction)
     */
    public void selectionChange(AbstractActiveAction pAction)
    {
        // An action from another pane, or from a different HomeUI, skips the home-specific branch.
        // The common-bar update below still runs for every action.
        if (pAction instanceof HomeActiveAction && ((HomeActiveAction)pAction).getSourceTab()==homeUI)
        {
            selectionChange((HomeActiveAction)pAction);
        }
        
        selectionChangeCommonBar(pAction);
                
    }
    
    private void selectionChange(HomeActiveAction pAction)
    {
        
    }
    

    public void populateToolBar(ToolBar pToolbar)
    {
        createProcessElement(pToolbar);    
    }

}
