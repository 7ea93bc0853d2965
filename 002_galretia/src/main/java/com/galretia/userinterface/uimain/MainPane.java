package com.galretia.userinterface.uimain;

import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * MainPane
 * 
 * Abstract base class of main panes of tabs in MainEditor.
 * 
 * 
   Layout MODE 1 : toolbar is full width panel and sidetab is on the left under toolbar
    ----------------------------------------
    |  Toolbar                             |
    |---------------------------------------
    |  side  side    |       main          |
    |  tab   tab     |       content       |
    |  content icons |                     |
    |-------------------------------------|

  Layout MODE 2 :  sidetab is on the left and takes the full height,
 the toolbar is on top of the main content, right of the sidetab.
    ----------------------------------------
    |  side  side    |  toolbar            |
    |  tab   tab     |---------------------|
    |  content icons |    main             |
    |                |    content          |
    |----------------------------------------

 */
public abstract class MainPane
{

    // defaults margins
    public static final int MARGINTOP = 0;
    public static final int MARGINLEFT = 0;
    public static final int MARGINBOTTOM = 0;
    public static final int MARGINRIGHT = 0;

    public static final int MINIMUMSIDEWIDTH = 170;

    /**
     * Parameter key naming the class of a default side tab item. setParameters copies its value to
     * sideItemClassName, and addDefaultSideTabIfNeeded uses it once.
     */
    private static final Object PARAMSIDEITEM = "SideItem";

    // editor containing this pane
    private MainEditorUI topUI;
    private Composite parent;
    private Shell shell;
    private AbstractToolBarUI toolbarUI;
    private boolean showToolbar = true;

    private SideTab sideTab; // SideTab div
    private Sash sash; // separation SideTab/Content
    /**
     * Sash data key holding the clamped sash x position as an Integer. The layout methods and
     * getShashPos unbox it, so addSideTab must set it before any layout runs.
     */
    private static final String SASHPOS = "SASHPOS";

    private Vector<IUIPlugin> plugins = new Vector<IUIPlugin>();

    private boolean focus = false; // pane has focus flag
    /**
     * Subclasses register this on their controls through getFocusListenerHelper. Gaining focus
     * sets the flag and refreshes menu item state through selectionChange.
     */
    private FocusListener focusListenerHelper = new FocusAdapter() {
	public void focusGained(FocusEvent e)
	{
	    focus = true; // we have focus
	    selectionChange(); // set menu items state
	}

	/**
	 * Sent when a control loses focus.
	 *
	 * @param e an event containing information about the focus change
	 */
	public void focusLost(FocusEvent e)
	{
	    focus = false; // we have lost the focus
	}
    };

    private Hashtable<String, String> parameters;

    private String sideItemClassName = null;

    private AbstractActiveAction activeAction;

    private Vector<String> clipboard = new Vector<String>();

    /**
     * Empty constructor for creation of object by reflexion
     */
    public MainPane()
    {
	// nothing to do in constructor
    }

    /**
     * Constructor.
     * 
     * @param mainEditorUI Editor which contains this pane.
     * @param composite Parent composite for pane.
     */
    public MainPane(MainEditorUI mainEditorUI, Composite composite)
    {
	// Here the shell is taken from the composite, so a null composite throws NullPointerException.
	// With the no-argument constructor, topUI, parent and shell stay null until setTopUI and
	// setParent are called.
	topUI = mainEditorUI;
	parent = composite; // parent for controls
	shell = parent.getShell();
    }

    public abstract boolean isAllowed();

    /**
     * Get editor containing this pane.
     * 
     * @return Editor containing this pane.
     */
    public final MainEditorUI getTopUI()
    {
	return topUI;
    }

    /**
     * @return the parent
     */
    public final Composite getParent()
    {
	return parent;
    }

    /**
     * @param parent the parent to set
     */
    public final void setParent(Composite parent)
    {
	this.parent = parent;
	// The shell always follows the new parent.
	shell = parent.getShell();
    }

    /**
     * Set editor containing this pane and load plugins.
     * 
     */
    public final void setTopUI(MainEditorUI mainEditorUI)
    {
	this.topUI = mainEditorUI;

	// Plugins are appended and never cleared, so each call adds the brand plugin again if one is
	// found.
	loadPlugins();
    }

    /**
     * @return the parent shell.
     */
    public final Shell getShell()
    {
	return this.shell;
    }

    public final void arrangeLayout(boolean showToolbar)
    {
	// Store the flag before layoutPane, because both layout modes read isShowToolbar to decide
	// what the content and side tab attach to.
	this.showToolbar = showToolbar;

	if (getToolbarUI() != null)
	    getToolbarUI().getUIBar().setVisible(showToolbar);
	layoutPane();
    }

    /*-----------------------------------------------------------
     * Methods to be implemented by extending classes.
     *-----------------------------------------------------------*/

    /**
     * Initialize objects used by GUI.
     */
    public abstract void initObjects();

    /**
     * Switch main interface on or off.
     * 
     */
    public abstract void mainInterface(boolean on);

    /**
     * Get the main part of main menu.
     * 
     * @return IMainMenuPart containing the main menu.
     */
    public abstract IMainMenuPart getMainMenuPart();

    /**
     * Called to change language.
     * <p>
     * This method is called to change the language of
     * the main menu, contextual menu and other
     * items of the UI.
     */
    public abstract void changeLanguage();

    /**
     * called when we want to close the pane.
     * <p>
     * If unable to close, means that pane should be active again.
     * 
     * @return true when we can close the pane.
     */
    public abstract boolean canClose();

    /**
     * real closing of pane.
     * 
     * This can be called only if canClose() returned true.
     */
    public abstract void close();

    /**
     * Set parameters for pane.
     * 
     * @param parameters Hashtable containing parameters for pane.
     */
    public final void setParameters(Hashtable<String, String> parameters)
    {
	// set parameters
	this.parameters = parameters;

	// initiate parameters in subclass
	initParameters(this.parameters);

        // get sideItem parameter and save it in special attribute
        if (getParameters().containsKey(PARAMSIDEITEM))
            sideItemClassName = getParameters().get(PARAMSIDEITEM);
        
    }

    /**
     * Initialize the specified property with the parameter received by this pane.
     * If property already contains a value, it is NOT changed.
     * @param propertyName Name of property to be set.
     */
    protected final void initDefaultParameterProperty(String propertyName)
    {
        // Requires setParameters to have run first. A value already held by ApplicationProperties
        // takes precedence over the pane parameter.
        if (parameters.containsKey(propertyName) && !ApplicationProperties.getInstance().hasValue(propertyName))
            ApplicationProperties.getInstance().setValue(propertyName, parameters.get(propertyName));
    }
    
    /**
     * Initialize objects with parameters.
     * 
     * @param parameters Hashtable containing parameters.
     */
    protected abstract void initParameters(Hashtable<String, String> parameters);

    // define controller event sinks that are common to
    // all MainEditor child panes.....
    /**
     * on change tab event.
     * This method informs pane derivated from MainPane that
     * it has become active.
     */
    public abstract void onTabSwitch();

    /**
     * get composite that is the content of the pane.
     * 
     * @return Composite that is the content of the pane
     */
    public abstract Composite getPaneContent();

    /**
     * Update UI after a selection on lists.
     * 
     */
    public abstract void selectionChange();

    /**
     * Select all elements in active list.
     * 
     */
    public abstract void selectAll();

    /**
     * Search in the content of the pane all elements that match the user pattern.
     */
    public abstract void search();

    /**
     * Delete selected elements from lists.
     */
    public abstract void deleteCurrent();

    /**
     * Rename the selected element.
     * 
     */
    public abstract void renameCurrent();

    /**
     * Refresh list or current metadata.
     */
    public abstract void refreshCurrent();

    /**
     * Copy current selection into the clipboard.
     * 
     */
    public abstract void copyCurrent();

    /**
     * Paste clipboard contents.
     * 
     */
    public abstract void pasteClipboard();

    /**
     * Set player in playing mode
     */
    public abstract void playerPlay();

    /**
     * Set player in pause mode
     */
    public abstract void playerPause();

    /**
     * Set player in stop mode
     */
    public abstract void playerStop();

    /**
     * This methods is called when the current device changes.
     * 
     * @param path The path of device that has been selected or null
     *            for none device.
     */
    public abstract void changeDevice(String path);

    /**
     * Changes the "current song".
     */
    public abstract void changeDisk();

    /**
     * @return True when we have to show the toolbar UI
     */
    public final boolean isShowToolbar()
    {
	return showToolbar;
    }

    /**
     * @return the sideTab
     */
    public final SideTab getSideTab()
    {
	return sideTab;
    }

    /**
     * @param sideTab the sideTab to set
     */
    public final void setSideTab(SideTab sideTab)
    {
	this.sideTab = sideTab;
    }

    /**
     * Update menu and side bar.
     */
    public final void updateSideTab()
    {
	if (sideTab != null)
	    sideTab.updateAll();
    }

    /**
     * Toggle sidetab visibility. Fire a SideBarEvent telling whether the side bar was opened or closed.
     */
    public void toggleSideTab()
    {
	if (getSideTab() != null)
	{
	    // The subclass flag is flipped before layoutPane, because the content and toolbar attach
	    // to the sash only while isSideTabVisible() is true.
	    boolean onOff = !isSideTabVisible();
	    setSideTabVisible(onOff);
	    getSideTab().setVisible(onOff);
	    sash.setVisible(onOff);
	    layoutPane();
	    SideBarEvent event = null;
	    if (onOff == true)
	    {
		// inform that the side bar is just open
		event = new SideBarEvent(this, 3);
	    } else
	    {
		// inform that the side bar is just closed
		event = new SideBarEvent(this, 2);
	    }
	    getSideTab().fireSideBarEvent(event);
	}
    }

    public abstract void setSideTabVisible(boolean isVisible);

    public abstract boolean isSideTabVisible();

    /**
     * Add the side tab to the specified position.
     * 
     * @param sashPos Position of sash between side tab and content.
     *            It is kept between the minimum and maximum side tab widths of the skin.
     * @param position Position of side tab.
     */
    protected final void addSideTab(int sashPos, int position)
    {
	// Each call creates a new SideTab and Sash in the parent. addDefaultSideTabIfNeeded calls this
	// only while sideTab is null.
	setSideTab(new SideTab(getParent(), position, ".sidetab"));

	// add sash
	sash = new Sash(getParent(), SWT.VERTICAL);
	Skinner.getInstance().skinThis(".sidesash", sash);
	int minimum = UIRepository.getInstance().getSkin().getMinSideTabWidth();
	int maximum = UIRepository.getInstance().getSkin().getMaxSideTabWidth();
	// Equal minimum and maximum means a fixed width, so the sash cannot be dragged.
	if (maximum == minimum)
	{
	    sash.setEnabled(false);
	}

	// Example with minimum 150 and maximum 300: 100 becomes 150 and 400 becomes 300. A maximum of
	// 0 or less means no upper bound.
	int w = sashPos;
	if (w < minimum)
	    w = minimum;
	if (maximum > 0)
	{
	    if (w > maximum)
		w = maximum;
	}

	sash.setData(SASHPOS, w);

	// The drag handler keeps at least minimum pixels for the content on the right. Example: client
	// width 800, sash width 4, minimum 170 gives right = 626. A drag to 700 becomes 626 and a drag
	// to 50 becomes 170. When right is below minimum, minimum wins, and the maximum is applied
	// last.
	sash.addListener(SWT.Selection, new Listener() {
	    public void handleEvent(Event e)
	    {
		Rectangle sashRect = sash.getBounds();
		Rectangle shellRect = getParent().getClientArea();
		final int right = shellRect.width - sashRect.width - minimum;
		e.x = Math.max(Math.min(e.x, right), minimum);
		if (maximum > 0)
		{
		    e.x = Math.min(e.x, maximum);
		}
		// Store and relayout only when the position really changed. Updating SASHPOS lets later
		// layoutPane calls keep the dragged width.
		if (e.x != sashRect.x)
		{
		    sash.setData(SASHPOS, e.x);
		    // This relies on layoutPane having already given the sash its FormData.
		    FormData data1 = (FormData) sash.getLayoutData();
		    data1.left = new FormAttachment(0, e.x);
		    getParent().layout(false);
		}
	    }
	});

	// Initial visibility of the sash and side tab follows the subclass flag.
	sash.setVisible(isSideTabVisible());
	getSideTab().setVisible(isSideTabVisible());

    }

    /**
     * Add default sidetab if it is specified in parameter.
     * Add sidetab if not existing.
     * 
     * @param sashPos Position of sash between side tab and content.
     * @param position Position of side tab.
     */
    protected final void addDefaultSideTabIfNeeded(int sashPos, int position)
    {
	String defTopItem = null;
	// top sidetabitem
	defTopItem = UIRepository.getInstance().getTopSideItemClassName();
	// The top item comes first and is added on every call. The parameter item is added once,
	// because sideItemClassName is cleared afterwards. Either one creates the side tab on demand.
	if (defTopItem != null)
	{
	    if (sideTab == null)
	    {
		addSideTab(sashPos, position);
	    }
	    addDefaultSideTabItem(defTopItem, true);
	    sideTab.setTopItemVisible(true);
	}

	// default sidetabitem
	if (sideItemClassName != null)
	{
	    if (sideTab == null)
	    {
		addSideTab(sashPos, position);
	    }
	    addDefaultSideTabItem(sideItemClassName, false);
	    sideItemClassName = null;
	}

	// Called even when no side tab was created, so fillSideTab may find getSideTab() null.
	fillSideTab();
    }

    /**
     * Fill side tab.
     * <p>
     * add tree item to side tab with
     * sideTab.addItem
     */
    protected abstract void fillSideTab();

    /**
     * Method to add specific item to side tab.
     * 
     * @param className Class name of item to add.
     * @param top If true, item is top item.
     * @return Added side tab item, or null
     */
    private SideTabItem addDefaultSideTabItem(String className, boolean top)
    {
	try
	{
	    // The class needs a public no-argument constructor. Instantiation and lookup failures are
	    // reported to MessageStack, and null is returned.
	    SideTabItem item = (SideTabItem) Class.forName(className).newInstance();
	    item.setParameters(this.parameters);
	    if (item == null)
		return null;

	    item.setMainPaneUI(this);
	    item.setSideTab(this.getSideTab());

	    item.setTopItem(top);

	    Composite control = null;
	    // A top item draws directly into the side tab's container. Other items get their own
	    // skinned composite.
	    if (top == true)
		control = getSideTab().getParentForControls(top);
	    else
	    {
		control = new Composite(getSideTab().getParentForControls(top), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", control);
	    }

	    // The control must be set before createUI, which builds the item's widgets in it.
	    item.setControl(control);
	    item.createUI();
	    getSideTab().addItem(item, item.getTitle(), null, SWT.DEFAULT);

	    return item;

	} catch (InstantiationException e)
	{
	    MessageStack.getInstance().addException(e);
	} catch (IllegalAccessException e)
	{
	    MessageStack.getInstance().addException(e);
	} catch (ClassNotFoundException e)
	{
	    MessageStack.getInstance().addException(e);
	}
	return null;
    }

    /**
     * Layout events
     * 
     * After add/removal of side tab, call this method.
     * 
     * This method is used where we have to align content with side tab. It uses :
     * - getPaneContent() for display area
     * - getSideTab() for side tab items
     */
    protected final void layoutPane()
    {
	// Only a Topright toolbar position selects mode 2. Every other position uses mode 1.
	if (UIRepository.getInstance().getSkin().getToolbarPosition() == PositionType.PositionID.Topright)
	    layoutPaneMode2();
	else
	    layoutPaneMode1();
    }

    /**
     * Mode 1 gives the toolbar the full width, and the side tab and sash start below it when it is
     * shown.
     */
    private void layoutPaneMode1()
    {
	Composite pane = getPaneContent();
	if (pane != null)
	{
	    // Define layout for elements === pane =================================================
	    FormData data1 = new FormData();
	    // Content attaches to the sash only when the sash and side tab exist and the side tab is
	    // visible. Otherwise it starts at the left edge.
	    if (sash != null && getSideTab() != null && isSideTabVisible())
		data1.left = new FormAttachment(sash, 0);
	    else
		data1.left = new FormAttachment(0, 0);
	    data1.right = new FormAttachment(100, 0);
	    if (toolbarUI != null && toolbarUI.getUIBar() != null && this.isShowToolbar())
	    {
		data1.top = new FormAttachment(toolbarUI.getUIBar(), 0);
	    } else
		data1.top = new FormAttachment(0, 0);
	    data1.bottom = new FormAttachment(100, 0);
	    pane.setLayoutData(data1);
	}

	// toolbar
	Composite toolbar = null;
	if (toolbarUI != null && toolbarUI.getUIBar() != null && this.isShowToolbar())
	{
	    toolbar = toolbarUI.getUIBar();
	    // Define layout for toolbar ==============================================================
	    FormData data1 = new FormData();
	    data1.top = new FormAttachment(0, 0);
	    data1.left = new FormAttachment(0, 0);
	    data1.right = new FormAttachment(100, 0);
	    toolbar.setLayoutData(data1);
	}
	if (sash != null && getSideTab() != null && isSideTabVisible())
	{
	    // Define layout for side tab ============================================================
	    FormData data1 = new FormData();
	    if (toolbar != null && this.isShowToolbar())
		data1.top = new FormAttachment(toolbar, 0);
	    else
		data1.top = new FormAttachment(0, 0);
	    data1.left = new FormAttachment(0, 0);
	    data1.right = new FormAttachment(sash, 0);
	    data1.bottom = new FormAttachment(100, 0);
	    getSideTab().setLayoutData(data1);

	    // Define layout for sash ================================================================
	    FormData data2 = new FormData();
	    // Offset 0 with numerator 0 places the sash at an absolute w pixels from the left edge.
	    int w = (Integer) sash.getData(SASHPOS);
	    data2.left = new FormAttachment(0, w);
	    if (toolbar != null && this.isShowToolbar())
		data2.top = new FormAttachment(toolbar, 0);
	    else
		data2.top = new FormAttachment(0, 0);
	    data2.bottom = new FormAttachment(100, 0);
	    sash.setLayoutData(data2);
	}
	// layout(false) repositions the children without flushing their cached sizes.
	getParent().layout(false);
    }

    /**
     * Mode 2 gives the side tab and sash the full height, and the toolbar starts right of the
     * sash.
     */
    private void layoutPaneMode2()
    {
	Composite pane = getPaneContent();
	if (pane != null)
	{
	    // Define layout for elements === pane =================================================
	    FormData data1 = new FormData();
	    if (sash != null && getSideTab() != null && isSideTabVisible())
		data1.left = new FormAttachment(sash, 0);
	    else
		data1.left = new FormAttachment(0, 0);
	    data1.right = new FormAttachment(100, 0);
	    if (toolbarUI != null && toolbarUI.getUIBar() != null && this.isShowToolbar())
	    {
		data1.top = new FormAttachment(toolbarUI.getUIBar(), 0);
	    } else
		data1.top = new FormAttachment(0, 0);
	    data1.bottom = new FormAttachment(100, 0);
	    pane.setLayoutData(data1);
	}

	// toolbar
	Composite toolbar = null;
	if (toolbarUI != null && toolbarUI.getUIBar() != null && this.isShowToolbar())
	{
	    toolbar = toolbarUI.getUIBar();
	    // Define layout for toolbar ==============================================================
	    FormData data1 = new FormData();
	    data1.top = new FormAttachment(0, 0);
	    if (sash != null && getSideTab() != null && isSideTabVisible())
		data1.left = new FormAttachment(sash, 0);
	    else
		data1.left = new FormAttachment(0, 0);
	    data1.right = new FormAttachment(100, 0);
	    toolbar.setLayoutData(data1);
	}
	if (sash != null && getSideTab() != null && isSideTabVisible())
	{
	    // Define layout for side tab ============================================================
	    FormData data1 = new FormData();
	    data1.top = new FormAttachment(0, 0);
	    data1.left = new FormAttachment(0, 0);
	    data1.right = new FormAttachment(sash, 0);
	    data1.bottom = new FormAttachment(100, 0);

	    getSideTab().setLayoutData(data1);

	    // Define layout for sash ================================================================
	    FormData data2 = new FormData();
	    int w = (Integer) sash.getData(SASHPOS);
	    data2.left = new FormAttachment(0, w);
	    data2.top = new FormAttachment(0, 0);
	    data2.bottom = new FormAttachment(100, 0);
	    sash.setLayoutData(data2);
	}
	getParent().layout(false);
    }

    protected final Sash getSash()
    {
	return sash;
    }

    protected final int getShashPos()
    {
	// Without a side tab there is no sash, so 0 is returned.
	if (sash != null)
	    return (Integer) sash.getData(SASHPOS);
	else
	    return 0;
    }

    /**
     * @return the toolbarUI
     */
    public final AbstractToolBarUI getToolbarUI()
    {
	return toolbarUI;
    }

    /**
     * Set the toolbarUI and create its toolbar in the parent.
     * 
     * @param toolbarUI the toolbarUI to set
     */
    public final void addToolbarUI(AbstractToolBarUI toolbarUI)
    {
	this.toolbarUI = toolbarUI;
	// Unlike setToolbarUI, this also builds the toolbar widgets, so the parent must already be
	// set.
	this.toolbarUI.createToolBar(getParent());
    }

    /**
     * @param toolbarUI the toolbarUI to set
     */
    public final void setToolbarUI(AbstractToolBarUI toolbarUI)
    {
	this.toolbarUI = toolbarUI;
    }

    /**
     * @return the parameters
     */
    protected final Hashtable<String, String> getParameters()
    {
	return parameters;
    }

    /**
     * @return the plugins
     */
    public final Vector<IUIPlugin> getPlugins()
    {
	return plugins;
    }

    /**
     * Load the UI plugin of the device manufacturer's brand, if there is one.
     */
    protected void loadPlugins()
    {
	// brand.<manufacturer>.<productID>.UIPlugin, else brand.<manufacturer>.UIPlugin
	IUIPlugin plugin = BrandElementFactory.getUIPlugin(this);
	// A null result means no brand plugin exists, and nothing is added.
	if (plugin != null)
	    plugins.add(plugin);
    }

    /**
     * @return the clipboard
     */
    public final Vector<String> getClipboard()
    {
	return clipboard;
    }

    /**
     * @param clipboard the clipboard to set
     */
    public final void setClipboard(Vector<String> clipboard)
    {
	this.clipboard = clipboard;
    }

    /**
     * @return the activeAction
     */
    public final AbstractActiveAction getActiveAction()
    {
	return activeAction;
    }

    /**
     * @param activeAction the activeAction to set
     */
    public final void setActiveAction(AbstractActiveAction activeAction)
    {
	this.activeAction = activeAction;
    }

    /**
     * getWalletId
     * 
     * @return the Id of the wallet if any
     */
    public abstract String getWalletId();

    /**
     * @return the focus
     */
    public final boolean isFocus()
    {
	return focus;
    }

    /**
     * @return the focusListenerHelper
     */
    public final FocusListener getFocusListenerHelper()
    {
	return focusListenerHelper;
    }

    /**
     * Register listener for this pane to listen on device changes.
     */
    public final void initDeviceChangeListeners()
    {
	// Each call registers another listener on topUI. The pane content is told of the device before
	// the toolbar is.
	topUI.addMainEditorEventListener(new MainEditorListener() {

	    public void deviceChanged(MainEditorEvent event)
	    {
		changeDevice(topUI.getCurrentDevice());
		// update the toolbar
		if (getToolbarUI() != null)
		    getToolbarUI().setCurrentDevice(topUI.getCurrentDevice());
	    }

	    public void tabChanged(MainEditorEvent event)
	    {
	    }
	});
    }

}
