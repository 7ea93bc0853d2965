package com.galretia.userinterface.home;

import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Presentation of the home interface, an HTML page shown in an embedded browser.
 *
 * <br>
 * startURL = the parameter holding the URL of the HTML page to load <br>
 * A page title starting with SWITCHTAB switches to the tab whose id follows the keyword,
 * as does an anchor ("#") in a visited location.
 *
 */
public final class HomeUI extends MainPane
{
    
    /**
     * Key looked up in the parameters given to initParameters. When present, its value replaces
     * the URL chosen in initObjects.
     */
    private static final String PARAMURL ="startURL"; // NON-NLS
    /**
     * Title prefix that asks for a tab switch. One separator character follows it, then the tab
     * id.
     */
    private static final String TITLETOKEN_SWITCHTAB ="SWITCHTAB"; // NON-NLS
    /**
     * In a visited location, everything after the first occurrence of this character is taken as a
     * tab id.
     */
    private static final String ANCHORCHAR = "#"; // NON-NLS
    
    private Browser browser;
    private String  startURL = ""; // NON-NLS
    private boolean initialized = false;
    private boolean sideTabVisible = true;

    public HomeUI()
    {
    	super();
    }

    
    public HomeUI(MainEditorUI pMain, Composite pParent)
    {
        super(pMain, pParent);
        initObjects();
    }
    
    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#initObjects()
     */
    public void initObjects()
    {
        // The active action is set before anything else so that selectionChange always has an
        // action to pass to the top UI.
        setActiveAction(new HomeActiveAction(this));
        String fName = "home";
        String brand = Brand.getInstance().getName();
        if (brand != null)
        {
            // Brand "X" gives "home_x". Without a brand the plain "home" name is used.
            fName += '_' + brand.toLowerCase();
        }
        // No separator is added here, so the application directory is expected to end with one.
        startURL = SystemProperties.getApplicationDir() + fName + ".html";
        if (!FileHelper.fileExist(startURL))
        {
            // Falls back to the generic page when no page exists for this brand.
            startURL = SystemProperties.getApplicationDir() + "home.html";
        }
    }
    
    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#mainInterface(boolean)
     */
    public void mainInterface(boolean pUseLastLayout)
    {
        
        // Main interface
        getParent().setLayout(new FormLayout());
        
        // Side tab
        addDefaultSideTabIfNeeded( 170, 0);

        drawBrowser();
        
        
    }

    
    protected void fillSideTab()
    {
        
    }
    

    private void drawBrowser()
    {
        // The browser is the only content of this pane, and getPaneContent returns it.
        browser = new Browser (getParent(), 262144);
        
        // title Listener to switch tab with inner link
        browser.addTitleListener(new TitleListener()
                                 {

                                     public void changed(TitleEvent pEvent)
                                     {
                                         if (pEvent.title.indexOf(TITLETOKEN_SWITCHTAB)==0)
                                         {
                                             // The keyword and one separator character are
                                             // dropped, then the rest is trimmed. For example,
                                             // "SWITCHTAB podcasts" gives "podcasts".
                                             String nextTab = pEvent.title.substring(TITLETOKEN_SWITCHTAB.length()+1).trim();
                                             getTopUI().switchTab(nextTab, null);
                                         }
                                         
                                     }
                                     
                                 } );
        
        // Location changer to select the sidemenu on local location change
        browser.addLocationListener(new LocationListener()
        {

            /* (non-Javadoc)
             * @see org.eclipse.swt.browser.LocationListener#changed(org.eclipse.swt.browser.LocationEvent)
             */
            public void changed(LocationEvent pEvent)
            {
                // The top UI is told about the selection before and after each navigation, so its
                // toolbar follows the page.
                selectionChange();
                if (pEvent.location.indexOf(ANCHORCHAR) >= 0)
                {
                    // For example, "home.html#rss" gives "rss". Any page link with an anchor
                    // therefore switches tabs.
                    String nextTab = pEvent.location.substring(pEvent.location.indexOf(ANCHORCHAR)+1).trim();
                    getTopUI().switchTab(nextTab, null);
                    
                }
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.browser.LocationListener#changing(org.eclipse.swt.browser.LocationEvent)
             */
            public void changing(LocationEvent pEvent)
            {
                selectionChange();
            }}
                                                );
                                                
        // Open a new browser on each window opening
        browser.addOpenWindowListener(new OpenWindowListener()
        {

            /* (non-Javadoc)
             * @see org.eclipse.swt.browser.OpenWindowListener#open(org.eclipse.swt.browser.WindowEvent)
             */
            public void open(WindowEvent pEvent)
            {
                // Each window the page opens gets its own shell holding a new browser. SWT loads
                // the new window's content into the browser assigned to pEvent.browser.
                Shell shell = new Shell(browser.getDisplay());
                shell.setLayout(new FillLayout());
                UIUtil.setShellIcon(shell);
                pEvent.browser = new Browser(shell, SWT.NONE);
                shell.open();
            }
            
        });

        // Attached at 0% and 100% on every side, so the browser fills the whole parent.
        FormData fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        fd.top = new FormAttachment(0, 0);
        fd.bottom = new FormAttachment(100, 0);
        browser.setLayoutData(fd);
        
        
    }
    
    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#changeLanguage()
     */
    public void changeLanguage()
    {

    }

    /**
     * Can be closed
     * 
     * @return boolean
     */
    public boolean canClose()
    {
        return true;
    }

    /**
     * Close for real
     */
    public void close()
    {
        // Stops any load in progress. Browser.clearSessions discards session cookies for every
        // browser in the process, not only this one.
        browser.stop();
        Browser.clearSessions();
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#initParameters(java.util.Hashtable)
     */
    protected void initParameters(Hashtable<String, String> pParams)
    {
        if (pParams!=null && pParams.containsKey(PARAMURL))
        {
            startURL = pParams.get(PARAMURL);
        }
        
        // Clearing the flag makes the next onTabSwitch load the URL, which may now be the new one.
        initialized = false;
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#onTabSwitch()
     */
    public void onTabSwitch()
    {
        // The page is loaded only on the first switch after creation or after new parameters.
        // Later switches keep the current page and its navigation.
        if (!initialized)
        {
            updateTab();
            initialized = true;
        }
        
        selectionChange();        
    }
    

    /**
     * Load the start URL in the browser
     */
    private void updateTab()
    {
        browser.setUrl(startURL);        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#getPaneContent()
     */
    public Composite getPaneContent()
    {
        return browser;
    }

    /**
     * Launched this when the selection change to allow some interact between the brower and the UI.
     * Invokes the selectionChange method on the Top UI.
     */
    public void selectionChange()
    {
        getTopUI().selectionChange(getActiveAction());
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#playerPause()
     */
    public void playerPause()
    {
        // Nothing
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#playerPlay()
     */
    public void playerPlay()
    {
        // Nothing
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#playerStop()
     */
    public void playerStop()
    {
        // Nothing
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#changeDevice(java.lang.String)
     */
    public void changeDevice(String pName)
    {
        // Nothing
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#changeDisk()
     */
    public void changeDisk()
    {
        // Nothing
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#selectAll()
     */
    public void selectAll()
    {
        // Nothing

    }

    
    public IMainMenuPart getMainMenuPart()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#deleteCurrent()
     */
    public void deleteCurrent()
    {
        // Nothing
        
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#renameCurrent()
     */
    public void renameCurrent()
    {
        // Nothing
        
    }



    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#refreshCurrent()
     */
    public void refreshCurrent()
    {
        // Nothing
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#isAllowed()
     */
    public boolean isAllowed()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#copyCurrent()
     */
    public void copyCurrent()
    {
        // Nothing

    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#pasteClipboard()
     */
    public void pasteClipboard()
    {
        // Nothing

    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#search()
     */
    public void search()
    {
        // Nothing
        
    }


    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#isSideTabVisible()
     */
    public boolean isSideTabVisible()
    {
        return this.sideTabVisible ;
    }
    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#setSideTabVisible(boolean)
     */
    public void setSideTabVisible(boolean pSideTabVisible)
    {
        this.sideTabVisible  = pSideTabVisible;
    }

    /* (non-Javadoc)
     * @see com.galretia.userinterface.uimain.MainPane#getWalletId()
     */
    public String getWalletId()
    {
        return null;
    }

}
