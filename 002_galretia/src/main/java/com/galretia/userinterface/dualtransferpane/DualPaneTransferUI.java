/*
 * Builds a two-pane transfer view that hosts two sub-editors side by side in a three-column grid,
 * with a centre toolbar between the two rounded boxes that hold them. setSubTabs must run first:
 * it creates the editors by reflection from the tab class names and pairs them with subTabs by
 * index. mainInterface then lays out the boxes, and each editor draws itself into its own box.
 * Most commands go to whichever editor has focus, and selectionChange merges the action states of
 * both editors into this pane's DualPaneTransferActiveAction. The static maxPaneIndex records
 * which pane is maximised. Syncher copy events queue file paths for the opposite pane, and those
 * files are selected after that pane's media library finishes a scan.
 */
package com.galretia.userinterface.dualtransferpane;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.devicepane2.DeviceMediaLibExplorer;
import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.medialibs.AudioLibListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.PhotoLibListener;
import com.galretia.userinterface.events.medialibs.VideoLibListener;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.inputplugins.medialibs.audio.AudioLib;
import com.galretia.userinterface.inputplugins.medialibs.photo.PhotoLib;
import com.galretia.userinterface.inputplugins.medialibs.video.VideoLib;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.ISubTabs;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.MainProgressTrackable;
import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.TrackCopyTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The UI for the dualpane transfer
 *
 */
public final class DualPaneTransferUI extends MainPane implements ISubTabs, MainProgressTrackable, Dropable
{
    /** The property key to set the sash side */
    private static final String DUALPANESASHSIDE        = "DUALPANESASHSIDE";        //$NON-NLS-1$

    /** The property key to set the side tab visibility */
    protected static final String DUALPANESIDEVISIBLE   = "DUALPANESIDEVISIBLE";     //$NON-NLS-1$

    /** Parameter for disabling the second sashform */
    private static final String PARAMMONOSIDETAB 		= "monosidetab";				//$NON-NLS-1$

    /** The default width for one pane */
    private static final int DEFAULTWIDTHHINT = 100;

    /** The maximized pane, -1 means none are maximized */
    private static int maxPaneIndex = -1;

    /** The subtabs */
    private Vector<MainTab> subTabs = null;

    /** The two editor */
    private MainPane[] editors = new MainPane[2];

    /** The toolbars for both editors */
    private IDualPaneUIComponent[] toolbars = new IDualPaneUIComponent[2];

    /** Is the ui initialized */
    private boolean initialized = false;

    /** The two rounded box surrounding the composites */
    private DDRoundedBox[] comps;

    /** The local devices infos panel */
    private DeviceInfoPanel compLocalDeviceInfo;

    /** The remote devices infos panel */
    private DeviceInfoPanel compRemoteDeviceInfo;

    /** The main composite */
    private Composite compMain;

    /** The dualpane header and toolbar */
    private IDualPaneUIComponent dualHeader, dualToolbar;

    /** The dualpane component factory */
    private DualPaneComponentFactory dualPaneComponentFactory;

	/**
	 * No-argument form that suits creation through Class.newInstance, as setSubTabs does for
	 * sub-editors. No top UI or parent is set here and initObjects is not called, so whoever
	 * creates the pane must supply those before mainInterface runs.
	 */
	public DualPaneTransferUI()
	{
		super();
        // Built in both constructors because mainInterface, drawSubTabs and drawPaneUI all call
        // the factory to create the header, the centre toolbar and the per-pane sub toolbars.
        dualPaneComponentFactory = new DualPaneComponentFactory(this);
	}

	public DualPaneTransferUI(MainEditorUI topUI, Composite parent)
	{
		super(topUI, parent);
		initObjects();
		dualPaneComponentFactory = new DualPaneComponentFactory(this);
	}

	public void initObjects()
	{
		// selectionChange casts getActiveAction() to this type and writes the merged enable flags
		// into it, so this must be installed before any selection change.
		setActiveAction(new DualPaneTransferActiveAction(this));
	}

    /**
     * Requires setSubTabs to have filled editors and subTabs. With inEditor true, a toolbar UI is
     * added and the header, device info panels, sub toolbars and device-progress listener are
     * skipped; with false, it is the other way round.
     */
    public void mainInterface(boolean inEditor)
    {
        // Use a formlayout for the top composite
        getParent().setLayout(new FormLayout());

        addDefaultSideTabIfNeeded(170, 2);

        // Toolbar
        if (inEditor)
        {
        	DualPaneTransferToolbarUI toolbarUI = new DualPaneTransferToolbarUI(getTopUI(), this);
        	// CD rip controls are turned on only when pane 0 holds an AudioLibUI, which is known
        	// only because setSubTabs has already filled editors.
        	if (editors[0] != null && editors[0] instanceof AudioLibUI)
        		toolbarUI.setCdRipControls(true);
        	this.addToolbarUI(toolbarUI);
		}

        // Main composite
        compMain = new Composite(getParent(), SWT.NONE);

	    // uses a gridlayout
        GridLayout gl = new  GridLayout(3, false);
        // Spacing and margins are all zero, so box 0, the centre toolbar and box 1 in the three
        // columns sit edge to edge.
        gl.horizontalSpacing=0;
        gl.verticalSpacing=0;
        gl.marginWidth=0;
        gl.marginHeight=0;
        compMain.setLayout(gl);
        Skinner.getInstance().skinThis(null, compMain);

        layoutPane();

        if (!inEditor)
        {
        	// The header is created before drawSubTabs, so as the first child of compMain it takes
        	// the first grid row. A horizontalSpan of 3 stretches it over the box, toolbar and box
        	// columns below.
        	dualHeader = dualPaneComponentFactory.newDualPaneHeader(compMain, 0);
        	if(dualHeader != null){
        		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        		gridData.horizontalSpan = 3;
        		dualHeader.getComposite().setLayoutData(gridData);
        	}
        }

        // The argument is negated, so device info panels and sub toolbars appear only when the
        // view is not inside an editor.
        drawSubTabs(!inEditor);

        if (!inEditor) {
			// Registered only in the same case in which drawPaneUI creates the two info panels,
			// because the async updates write straight into those panels.
			initCheckDeviceTask();
        }

        // auto max pane
        if (SystemProperties.getInstance().hasFeatureAutoMaxPanelOnDeviceEvent())
        {
	        // With no current device, or one that is not ready to synchronise, the view starts
	        // with pane 0 maximised. This must follow drawSubTabs because it uses comps.
	        if(getTopUI().getCurrentDeviceInstance() == null || !getTopUI().getCurrentDeviceInstance().isReadyToSynchronize())
	        	maxPaneOnDeviceUnplugged();
	        // Each callback ignores devices other than the current one, checks that the shell is
	        // not disposed, and hands the layout change to the display thread through asyncExec.
	        getTopUI().addDeviceEventListener(new DeviceAdapter()
	        {
	        	public void devicePlugged(final DeviceEvent event)
	        	{
	        		if(getTopUI().isCurrentDevice((DeviceInstance)event.getSource()) && !getShell().isDisposed())
	        			getShell().getDisplay().asyncExec(new Runnable(){
			            	public void run(){
			            		showPaneOnDevicePlugged();
			            	}
			            });
	        	}

	        	public void deviceUnplugged(DeviceEvent event)
		        {
	        		if(getTopUI().isCurrentDevice((DeviceInstance)event.getSource()) && !getShell().isDisposed())
	        			getShell().getDisplay().asyncExec(new Runnable(){
			            	public void run(){
			            		maxPaneOnDeviceUnplugged();
			            	}
			            });
		        }
	        });
        }
    }

    /**
     * Adds a left side tab only when the monosidetab parameter equals "true" (case ignored) and no
     * side tab exists yet. Its width comes from getIntValue with 170 and the DUALPANESASHSIDE key.
     */
    @Override
    protected void fillSideTab()
	{
		// We create one sidetab on the left side if no sidetab have been previously set
    	// if a parameter disabling the second sidetab is set to true
    	if ("true".equalsIgnoreCase(getParameters().get(PARAMMONOSIDETAB)) && getSideTab() == null) //$NON-NLS-1$
		{
			addSideTab(ApplicationProperties.getInstance().getIntValue(170, DualPaneTransferUI.DUALPANESASHSIDE), SWT.NONE);
		}
	}

	/**
	 * Any tab whose class fails to instantiate is recorded on MessageStack and skipped, as is any
	 * editor whose isAllowed returns false. The editors array has two slots, so the list must
	 * yield at most two permitted tabs.
	 */
	public void setSubTabs(Vector<MainTab> v)
	{
		// Create the subtabs and editors
		subTabs = new Vector<MainTab>();
        int i = 0;
		for (Iterator<MainTab> tabs = v.iterator(); tabs.hasNext();)
		{
			MainTab tab = tabs.next();
			MainPane editor = null;
			try
			{
				editor =
					(MainPane)Class.forName(tab.getClassName()).newInstance();
			} catch (InstantiationException e)
			{
				MessageStack.getInstance().addException(e);
				//Swallow
			} catch (IllegalAccessException e)
			{
				MessageStack.getInstance().addException(e);
				//Swallow
			} catch (ClassNotFoundException e)
			{
				MessageStack.getInstance().addException(e);
				//Swallow
			}

			// verify that the editor has permission
			if (editor != null && editor.isAllowed())
			{
				subTabs.add(tab);
				// i advances only for kept tabs, so editors[k] always pairs with subTabs.get(k).
				// For example, if the first of three tabs is refused, tab two goes to editors[0]
				// and tab three to editors[1].
				editors[i] = editor;
				i++;
				// The editor came from the no-argument constructor, so it receives its top UI, its
				// objects and the tab parameters here, in that order, before drawPaneUI draws it.
				editor.setTopUI(getTopUI());
				editor.initObjects();
				editor.setParameters(tab.getParameters());
			}
		}
	}

	/**
	 * Reads subTabs and editors at indexes 0 and 1, so setSubTabs must have produced two permitted
	 * tabs. Box 0 gets SWT.TOP|SWT.RIGHT and box 1 gets SWT.TOP|SWT.LEFT. The centre toolbar is
	 * created right after box 0, which gives the grid the order box 0, toolbar, box 1.
	 */
	private void drawSubTabs(boolean inDialog)
	{
		comps = new DDRoundedBox[2];

		// We create two rounded boxes
		for (int i = 0; i < 2; i++)
		{
			MainTab tab = subTabs.get(i);
			MainPane editor = editors[i];
			// verify that the editor has permission
			if (editor != null && editor.isAllowed())
			{
				// The anonymous Runnable can capture only a final local, so the loop index is
				// copied to make each box toggle its own pane.
				final int index = i;
				int border = Skinner.getInstance().getStyleBits(".pane", compMain, SWT.BORDER);
				comps[i] =
					new DDRoundedBox(
						compMain,
						border, ".pane", "b1",
						new Runnable()
						{
							public void run()
							{
								globalTogglePane(index);
							}
						},
						SWT.TOP | ((i == 0) ? SWT.RIGHT : SWT.LEFT)); //$NON-NLS-1$ //$NON-NLS-2$

				if (tab.isTitleVisible())
					comps[i].setTitle(LocaleMessageManager.getInstance().getMessage(tab.getTitle()));
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// Both boxes grab horizontal space from the same width hint, so the grid shares
				// the width evenly between them.
				layoutData.widthHint = DEFAULTWIDTHHINT;
				comps[i].setLayoutData(layoutData);

				// comps[i] is assigned before this call because drawPaneUI identifies which side
				// it is drawing by comparing the box with comps[0] and comps[1].
				drawPaneUI(tab, editor, comps[i], inDialog);

				// Add a listener on the Syncher to select the copied files
				addSyncherListener(i);

				if(i == 0)
				{
					dualToolbar = dualPaneComponentFactory.newDualCenterToolbar(compMain, 0);
				}
			}
		}

	}

    /**
     * Clicking the maximised pane again clears the mode, and clicking the other pane moves it. For
     * example: from -1, a click on 1 gives 1 and hides pane 0; a second click on 1 gives -1; a
     * click on 0 while at 1 gives 0.
     */
    private void globalTogglePane(int index)
    {
    	if (DualPaneTransferUI.maxPaneIndex == index)
    	{
        	// In this case, we switch off the maximize mode
    		DualPaneTransferUI.maxPaneIndex = -1;
    	}
    	else
        {
  			DualPaneTransferUI.maxPaneIndex = index;
        }
    	globalMaxMinPanes();
    }

	/**
	 * Redraw is switched off while both panes change, then layout() is called because exclude
	 * flags take effect only on the next layout. With maxPaneIndex 0, 1 - 0 hides pane 1.
	 * selectionChange recomputes the actions for the new visibility.
	 */
	private void globalMaxMinPanes()
	{
		compMain.setRedraw(false);
		if (DualPaneTransferUI.maxPaneIndex == -1)
		{
			restorePane(0);
			restorePane(1);
		}
		else
		{
			restorePane(DualPaneTransferUI.maxPaneIndex);
			minimizePane(1 - DualPaneTransferUI.maxPaneIndex);
		}
		selectionChange();
		compMain.setRedraw(true);
		compMain.layout();
	}

	private void minimizePane(int index)
	{
		//Get the control
		Control ctrl = comps[index];

		//Minimize the visibility
		ctrl.setVisible(false);

		//minimize the width
		GridData gridData = (GridData) ctrl.getLayoutData();
		// exclude removes the box from the grid calculation so its column collapses. setVisible
		// alone would leave an empty slot.
		gridData.exclude = true;
	}

	private void restorePane(int index)
	{
		//Get the control
		Control ctrl = comps[index];

		//Restore the visibility
		ctrl.setVisible(true);

		//restore the width
		GridData gridData = (GridData) ctrl.getLayoutData();
        // Clearing exclude puts the box back into the grid calculation, so its column takes width
        // again at the next layout.
        gridData.exclude = false;
	}

	/**
	 * Pane 0 is forced to be maximised and both toggles are disabled, so the layout stays this way
	 * until showPaneOnDevicePlugged enables them again.
	 */
	private void maxPaneOnDeviceUnplugged()
	{
		maxPaneIndex = 0;
		comps[0].setMaximizerEnable(false);
		comps[1].setMaximizerEnable(false);
		globalMaxMinPanes();
	}

	/**
	 * Clears the maximised state, enables both toggles again and lays out the two panes.
	 */
	private void showPaneOnDevicePlugged()
	{
		maxPaneIndex = -1;
		comps[0].setMaximizerEnable(true);
		comps[1].setMaximizerEnable(true);
		globalMaxMinPanes();
	}

	/**
	 * Draw one UI Composite for the tab
	 *
	 * @param tab The MainTab to draw
	 * @param editor The MainPane defined by the tab
	 * @param box The container
	 * @param inDialog if the device info panels and sub toolbars are shown
	 */
	private void drawPaneUI(MainTab tab, MainPane editor, DDRoundedBox box, boolean inDialog)
	{
		Composite mainComposite = box.getContentComposite();

        // Two columns: the info panel on the left and the sub toolbar aligned to the end on the
        // right; the editor composite spans both columns on the next row.
        GridLayout gl = new  GridLayout(2, false);
        gl.marginHeight=0;
        gl.marginWidth=0;
        gl.horizontalSpacing=0;
        gl.verticalSpacing=0;

        mainComposite.setLayout(gl);

        int index = 0;

        if (inDialog)
        {
	        // index selects the toolbars slot that matches this box, so toolbars[i] lines up with
	        // editors[i].
	        if (comps[0] == box)
	        {
	        	index = 0;
	        	compLocalDeviceInfo = new DeviceInfoPanel(mainComposite, SWT.NONE, this);
	        	compLocalDeviceInfo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
	        	compLocalDeviceInfo.updateDeviceInfo(getTopUI().getLocalDevice());
	        }
	        else if (comps[1] == box)
	        {
	        	index = 1;
	        	compRemoteDeviceInfo = new DeviceInfoPanel(mainComposite, SWT.NONE, this);
	        	// The manage-devices control of the remote panel follows the device manager
	        	// feature flag.
	        	compRemoteDeviceInfo.setManageDevicesEnabled(SystemProperties.getInstance().hasFeatureDeviceManager());
	        	compRemoteDeviceInfo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
	        	compRemoteDeviceInfo.updateDeviceInfo(getTopUI().getCurrentDeviceInstance());
	        }

	        // Only MediaLibUI and DeviceUI2 editors get a sub toolbar. For any other type
	        // toolbars[index] stays null, which changeLanguage and selectionChange check for.
	        if (editor instanceof MediaLibUI)
	        {
	        	toolbars[index] = dualPaneComponentFactory.newDualSubToolbar(mainComposite, 0, (MediaLibUI)editor);
	        	if (toolbars[index] != null)
	        		toolbars[index].getComposite().setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			}
	        else if (editor instanceof DeviceUI2)
	        {
	        	toolbars[index] = dualPaneComponentFactory.newDualSubToolbar(mainComposite, 0, (DeviceUI2)editor);
	        	if (toolbars[index] != null)
	        		toolbars[index].getComposite().setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			}
        }

        // Create a separate parent element for the editor
        Composite editorComposite = new Composite(mainComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, editorComposite);

        // Grid Data
        editorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        // The sub-editor draws into its own composite, which spans both columns below the info
        // row. It receives the shared side tab before mainInterface(false) draws it.
        editor.setParent(editorComposite);
        // Connect the side tab for each subeditor
        editor.setSideTab(getSideTab());

        // Draw the actual ui
        editor.mainInterface(false);
	}

    /** Can this editor be closed ? */
    public boolean canClose()
    {
    	// &= still evaluates every editor's canClose, so each editor is asked even after one has
    	// refused.
    	boolean canClose = true;
    	for (int i = 0; i < editors.length; i++)
    	{
    		canClose &= editors[i].canClose();
    	}
    	return canClose;
    }

    /** Closes the editor */
    public void close()
    {
    	for (int i = 0; i < editors.length; i++)
    	{
    		editors[i].close();
    	}
    }

    /**
     * Parameters are applied per editor instead, through setSubTabs and switchTab.
     */
    protected void initParameters(Hashtable<String, String> parameters)
    {
        // do nothing
    }

    /**
     * For each pane, the titles are read again from the locale, and the box, sub toolbar, editor
     * side tab and editor are refreshed. This relies on comps, subTabs, toolbars and editors
     * sharing indexes.
     */
    public void changeLanguage()
    {
    	if(dualHeader != null)
    		dualHeader.changeLanguage();
    	if(dualToolbar != null)
    		dualToolbar.changeLanguage();
    	if (compLocalDeviceInfo != null)
    		compLocalDeviceInfo.changeLanguage();
    	if (compRemoteDeviceInfo != null)
    		compRemoteDeviceInfo.changeLanguage();

    	for (int i = 0; i < editors.length; i++)
    	{
    		comps[i].changeLanguage();
    		if (subTabs.get(i).isTitleVisible())
    			comps[i].setTitle(LocaleMessageManager.getInstance().getMessage(subTabs.get(i).getTitle()));
    		if (toolbars[i] != null)
    			toolbars[i].changeLanguage();
    		if (editors[i].getSideTab() != null)
    			editors[i].getSideTab().changeLanguage();
   			editors[i].changeLanguage();
    	}
    }

    /**
     * maxPaneIndex is static and so shared by every instance, which is why the layout is rebuilt
     * from its current value on each switch.
     */
    public void onTabSwitch()
    {
    	for (int i = 0; i < editors.length; i++)
    	{
    		editors[i].onTabSwitch();
    	}
        if (!initialized)
        {
            initialized = true;
        }
    	DualPaneTransferUI.this.globalMaxMinPanes();
        selectionChange();
    }

	public Composite getPaneContent()
	{
		return compMain;
	}

    public void selectionChange()
    {
        // When neither editor has focus, both flags are false, which turns off every
        // focus-dependent action below.
        boolean fromEdit = (editors[0] == getFocusedEditor());
        boolean toEdit = (editors[1] == getFocusedEditor());
        AbstractActiveAction aa1 = editors[0].getActiveAction();
        AbstractActiveAction aa2 = editors[1].getActiveAction();
        DualPaneTransferActiveAction daa = (DualPaneTransferActiveAction)getActiveAction();
        daa.setConnected(aa1.isConnected() | aa2.isConnected());

        // Those must be checked depending on the focus
        daa.setCopyEnabled((aa1.isCopyEnabled() & fromEdit) | (aa2.isCopyEnabled() & toEdit));
        daa.setDeleteEnabled((aa1.isDeleteEnabled() & fromEdit) | (aa2.isDeleteEnabled() & toEdit));
        daa.setPasteEnabled((aa1.isPasteEnabled() & fromEdit) | (aa2.isPasteEnabled() & toEdit));

        // Refresh, connection and the device selector are ORed with no focus test, so either pane
        // alone enables them.
        daa.setRefreshEnabled(aa1.isRefreshEnabled() | aa2.isRefreshEnabled());
        // This must be both
        daa.setDeviceSelectorEnabled(aa1.isDeviceSelectorEnabled() | aa2.isDeviceSelectorEnabled());

        // This works depending on the focus
        daa.setRenameEnabled((aa1.isRenameEnabled() & fromEdit) | (aa2.isRenameEnabled() & toEdit));
        daa.setSearchEnabled((aa1.isSearchEnabled() & fromEdit) | (aa2.isSearchEnabled() & toEdit));
        daa.setSelectAllEnabled((aa1.isSelectAllEnabled() & fromEdit) | (aa2.isSelectAllEnabled() & toEdit));

        // Thumbs Mode
        if ((editors[0] instanceof MediaLibUI) || (editors[1] instanceof MediaLibUI))
	    {
        	daa.setThumbsEnabled(true);
        	daa.setTreeEnabled(true);
	    }
        else if ((editors[0] instanceof DeviceUI2 && ((DeviceUI2)editors[0]).getExplorerType() != 0)
    		|| (editors[1] instanceof DeviceUI2 && ((DeviceUI2)editors[1]).getExplorerType() != 0))
        {
        	daa.setThumbsEnabled(true);
        	daa.setTreeEnabled(true);
        }
        else
        {
        	daa.setThumbsEnabled(false);
			daa.setTreeEnabled(false);
        }

        if(dualHeader != null)
        	dualHeader.selectionChange();
        if(dualToolbar != null)
        	dualToolbar.selectionChange();
        if(toolbars[0] != null)
        	toolbars[0].selectionChange();
        if(toolbars[1] != null)
        	toolbars[1].selectionChange();

        // The top UI receives the merged action last, after the header and toolbars have updated.
        getTopUI().selectionChange(daa);
    }

    /**
     * Returns the first focused editor in index order, or null when neither has focus.
     * getFocusedEditorIndex uses the same order and returns -1 in that case.
     */
    public MainPane getFocusedEditor()
    {
    	for (int i = 0; i < editors.length; i++)
    	{
    		if (editors[i].isFocus())
    			return editors[i];
    	}
    	return null;
    }

    public int getFocusedEditorIndex()
    {
    	for (int i = 0; i < editors.length; i++)
    	{
    		if (editors[i].isFocus())
    			return i;
    	}
    	return -1;
    }

    /**
     * Player commands reach only the focused editor and do nothing without focus. Focus is read
     * twice, once for the test and once for the call.
     */
    public void playerPause()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().playerPause();
    }

    public void playerPlay()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().playerPlay();
    }

    public void playerStop()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().playerStop();
    }

    /**
     * The remote panel is refreshed from the top UI's current device and not from rootFSPath. Each
     * editor then receives the path.
     */
    public void changeDevice(String rootFSPath)
    {
        if (compRemoteDeviceInfo != null)
        {
            DeviceInstance dev = getTopUI().getCurrentDeviceInstance();
            compRemoteDeviceInfo.updateDeviceInfo(dev);
    	}
    	for (int i = 0; i < editors.length; i++)
    	{
   		    editors[i].changeDevice(rootFSPath);
    	}
    }

    /**
     * Refreshes the remote panel from the current device, then passes the disk change to both
     * editors.
     */
    public void changeDisk()
    {
        if (compRemoteDeviceInfo != null)
        {
            DeviceInstance dev = getTopUI().getCurrentDeviceInstance();
            compRemoteDeviceInfo.updateDeviceInfo(dev);
    	}
    	for (int i = 0; i < editors.length; i++)
    	{
    		editors[i].changeDisk();
    	}
    }

    public void selectAll()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().selectAll();
    }

    /**
     * The pane itself has no menu part; getMenuParts collects one from each editor instead.
     */
    public IMainMenuPart getMainMenuPart()
    {
		return null;
    }

    public void deleteCurrent()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().deleteCurrent();
    }

	public void renameCurrent()
	{
		if(getFocusedEditor() != null)
			getFocusedEditor().renameCurrent();
	}

	/**
	 * With no focus, both panes refresh instead of neither.
	 */
	public void refreshCurrent()
    {
    	if(getFocusedEditor() != null)
    		getFocusedEditor().refreshCurrent();
    	else{
    		editors[0].refreshCurrent();
    		editors[1].refreshCurrent();
    	}
    }

    public boolean isAllowed()
    {
        return true;
    }

    public void copyCurrent()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().copyCurrent();
    }

    public void pasteClipboard()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().pasteClipboard();
    }

    public void search()
    {
        if(getFocusedEditor() != null)
        	getFocusedEditor().search();
    }

    /**
     * With true, both editors run their search. With false, the filter of each pane's media
     * library is hidden, and panes without a library are skipped.
     */
    public void searchBoth(boolean filterPlaylists)
    {
        if (filterPlaylists)
    	{
    		editors[0].search();
    		editors[1].search();
    	}
    	else
    	{
    		MediaLib audioLib = getMediaLibForEditor(0);
    		if (audioLib != null)
    		{
    			audioLib.showFilter(false);
    		}
    		audioLib = getMediaLibForEditor(1);
    		if (audioLib != null)
    		{
    			audioLib.showFilter(false);
    		}
    	}
    }


	/**
	 * An index from getTabIndex is also valid for editors because the two collections share
	 * indexes.
	 */
	public MainPane getEditorFromId(String id)
	{
		int index = getTabIndex(id);
		return (index > -1)?editors[index]:null;
	}

	/**
	 * Ids are matched ignoring case. The first match wins, and -1 means no match.
	 */
	private int getTabIndex(String id)
	{
		int i = 0;
		for (MainTab tab : subTabs)
		{
			if (tab.getId().compareToIgnoreCase(id) == 0)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Only forwards the parameters; focus and layout are left as they are. A found id returns true
	 * even when params is null.
	 */
	public boolean switchTab(String id, Hashtable<String, String> params)
	{
		int index = getTabIndex(id);
		if (index > -1)
		{
			if (params != null)
				editors[index].setParameters(params);
			return true;
		}
		return false;
	}

	/**
	 * The dual pane itself acts as the current editor for callers.
	 */
	public MainPane getCurrentEditor()
	{
		return this;
	}

	/**
	 * Side tab state is read and set through editor 0 alone; drawPaneUI handed both editors the
	 * same side tab.
	 */
	public boolean isSideTabVisible()
	{
		return editors[0].isSideTabVisible();
	}

	public void setSideTabVisible(boolean visible)
	{
		editors[0].setSideTabVisible(visible);
	}

	public Vector<MainTab> getSubTabs()
	{
		return subTabs;
	}

	/**
	 * Results follow pane order, and an entry is null when that editor returns no menu part.
	 */
	public Vector<IMainMenuPart> getMenuParts()
	{
		Vector<IMainMenuPart> vMenuParts = new Vector<IMainMenuPart>();
		for (int i = 0; i < editors.length; i++)
		{
			vMenuParts.add(editors[i].getMainMenuPart());
		}
		return vMenuParts;
	}

	/**
	 * Pane 0 is searched before pane 1, and only editors that implement MainProgressTrackable take
	 * part.
	 */
	public QueueElement getQueueElement(ItemIdentifier itemId)
	{
		// Search in both editors and return the first that with a not null found element
		for (int i = 0; i < editors.length; i++)
		{
			MainPane editor = editors[i];
			if (editor instanceof MainProgressTrackable)
			{
				QueueElement qe = ((MainProgressTrackable)editor).getQueueElement(itemId);
				if (qe != null)
					return qe;
			}
		}
		return null;
	}

	/**
	 * Each trackable editor receives the same vector.
	 */
	public void transferItems(Vector<ItemIdentifier> vItems)
	{
		// Forward the transfer request to both editors
		for (int i = 0; i < editors.length; i++)
		{
			MainPane editor = editors[i];
			if (editor instanceof MainProgressTrackable)
				((MainProgressTrackable)editor).transferItems(vItems);
		}
	}

	public String getWalletId() {
		return null; //Wallets are on subeditor
	}

    /**
     * Every device event listed, from plug to transport change, refreshes whichever info panel
     * shows that device.
     */
    private void initCheckDeviceTask()
    {
        getTopUI().addDeviceEventListener(new DeviceAdapter(){
        	public void devicePlugged(DeviceEvent event){
        		asyncUpdateDeviceProgress((DeviceInstance)event.getSource());
            }
        	public void deviceUnplugged(DeviceEvent event){
        		asyncUpdateDeviceProgress((DeviceInstance)event.getSource());
            }
        	public void deviceRootsChanged(DeviceEvent event){
        		asyncUpdateDeviceProgress((DeviceInstance)event.getSource());
            }
        	public void deviceReady(DeviceEvent event){
        		asyncUpdateDeviceProgress((DeviceInstance)event.getSource());
            }
        	public void deviceBusy(DeviceEvent event){
        		asyncUpdateDeviceProgress((DeviceInstance)event.getSource());
            }
			@Override
			public void deviceChangedTransport(DeviceEvent event){
				asyncUpdateDeviceProgress((DeviceInstance)event.getSource());
            }
        });
    }

    /**
     * The current device updates the remote panel, and the local device (compared by identity)
     * updates the local panel; any other device is ignored. Updates run on the display thread only
     * while the shell lives.
     */
    private void asyncUpdateDeviceProgress(final DeviceInstance di)
    {
    	if(getTopUI().isCurrentDevice(di))
    	{
	    	if (!getShell().isDisposed())
	        {
		        getShell().getDisplay().asyncExec(new Runnable()
		        {
		            public void run()
		            {
		                compRemoteDeviceInfo.updateDeviceInfo(di);
		            }
		        });
	        }
    	}
    	else if (getTopUI().getLocalDevice() == di)
    	{
    		if (!getShell().isDisposed())
            {
	            getShell().getDisplay().asyncExec(new Runnable()
	            {
	                public void run()
	                {
	                	compLocalDeviceInfo.updateDeviceInfo(di);
	                }
	            });
            }
    	}
    }

	/**
	 * Each pane is toggled according to its own type; panes of other types are left alone.
	 */
	public void toggleList()
	{
		if (editors[0] instanceof MediaLibUI)
			((MediaLibUI)editors[0]).toggleList();
    	else if (editors[0] instanceof DeviceUI2)
    		((DeviceUI2)editors[0]).toggleList();
		if (editors[1] instanceof MediaLibUI)
			((MediaLibUI)editors[1]).toggleList();
    	else if (editors[1] instanceof DeviceUI2)
    		((DeviceUI2)editors[1]).toggleList();
	}

	/**
	 * Goes through editor 0, whose side tab is shared by both panes.
	 */
	public void toggleSideTab()
	{
		editors[0].toggleSideTab();
	}

	/**
	 * Reports only pane 0. It returns true when that pane has no media library.
	 */
	public boolean isListVisible()
	{
		MediaLib lib = getMediaLibForEditor(0);
		if (lib != null)
    	{
			return lib.isListVisible();
    	}
		return true;
	}

	/**
	 * Reports pane 0's filter state, or false when pane 0 has no media library.
	 */
	public boolean isSearchVisible()
	{
		MediaLib lib = getMediaLibForEditor(0);
		if (lib != null)
    	{
			return lib.isShowFilter();
    	}
		return false;
	}

	/**
	 * One queue of device paths per pane. The syncher listener of the opposite pane fills it, and
	 * selectLastAddedFiles drains it. A raw array is used because Java forbids creating generic
	 * arrays.
	 */
	private Vector<String>[] vSyncedItems =
		new Vector[] { new Vector<String>(), new Vector<String>() };

    /**
     * An end-job event whose item wallet id equals this editor's wallet id has its source cast to
     * TrackCopyTask, and the track's device path is queued for pane 1 - index. For example, the
     * listener for pane 0 fills vSyncedItems[1]. A scan listener is added only when the pane has a
     * media library.
     */
    private void addSyncherListener(final int index)
    {
    	final MainPane editor = editors[index];
        SystemProperties.getInstance().getSyncherCopy().addEventListener(new SyncherAdapter(){
        	 public void syncherEndJob(SyncherEvent event)
             {
             	ISyncable iSync = (ISyncable)event.getSource();
             	if (iSync.getItemId().getWalletId().compareTo(editor.getWalletId()) == 0 )
             	{
           			String filepath = ((TrackCopyTask)iSync).getPlaylistTrack().getPathOnDevice();
           			if (filepath != null)
           				vSyncedItems[1 - index].add(filepath);
             	}
             }
        });
        MediaLib mediaLib = getMediaLibForEditor(index);
        if (mediaLib != null)
        {
        	// Register a listener for a refresh event on the medialib
        	addMediaLibListenerScan(mediaLib, index);
        }
    }

	/**
	 * A MediaLibUI yields its library directly. A DeviceUI2 yields one only when its explorer is a
	 * DeviceMediaLibExplorer; otherwise the result is null.
	 */
	private MediaLib getMediaLibForEditor(int index)
	{
		MediaLib mediaLib = null;
		if (editors[index] instanceof MediaLibUI)
        	mediaLib = ((MediaLibUI)editors[index]).getMediaLib();
        else if (editors[index] instanceof DeviceUI2)
        {
        	DeviceUI2 deviceUI = (DeviceUI2)editors[index];
        	if (deviceUI.getExplorer() instanceof DeviceMediaLibExplorer)
        		mediaLib = ((DeviceMediaLibExplorer)deviceUI.getExplorer()).getMediaLib();
        }
		return mediaLib;
	}

	/**
	 * Does nothing while the pane's queue is empty. The queue is copied and cleared before the
	 * lookup, so each path is selected once. For pane 0 the hidden side tab is shown so the folder
	 * selection is visible.
	 */
	private void selectLastAddedFiles(MediaLib mediaLib, int index)
	{
		if (vSyncedItems[index].size() > 0)
		{
			if (mediaLib.getFilterTree() != null)
			{
				mediaLib.getFilterTree().deselectAll();
				if ((index == 0) && !isSideTabVisible())
					toggleSideTab();
			}
			if (mediaLib.getPlaylistTree() != null)
				mediaLib.getPlaylistTree().deselectAll();
			String[] vsAdded = vSyncedItems[index].toArray(new String[0]);
			vSyncedItems[index].clear();

			// Retrieve the mediareferences
			Vector<MediaReference> vmr = mediaLib.getMediaReferencesFromFiles(vsAdded);
			// Select them
			mediaLib.setSelection(vmr);

			// Search the largest common path of the selected files
			if (mediaLib.getFilterTree() != null)
			{
				String commonPath = null;
				String folder;
				// Search the common path
				for (MediaReference mr : vmr)
				{
					// Example: for parent folders A/b and A/c, the first sets commonPath to A/b.
					// A/c does not start with it, so commonPath climbs to A, which it does start
					// with, and A becomes the result.
					folder = FileHelper.ensureLastFSEP(FileHelper.getParentFolderPath(mr.getPath()));
					// If any reference has no parent folder, the search stops with null and no
					// folder is selected.
					if (folder == null)
					{
						commonPath = null;
						break;
					}
					else
					{
						if (commonPath == null)
							commonPath = folder;
						else
						{
							// The climb also stops when the parent lookup yields null.
							while ((commonPath != null) && !folder.startsWith(commonPath))
							{
								commonPath = FileHelper.ensureLastFSEP(FileHelper.getParentFolderPath(commonPath));
							}
						}
					}
				}

				// If one has been found, then select it in the tree
				if (commonPath != null)
				{
					mediaLib.getFilterTree().selectFolder(commonPath);
				}
			}

			// Focus moves to the library after the files and folder are selected.
			mediaLib.forceFocus();
		}
	}

	/**
	 * Registers one listener that matches the library type; other library types register nothing.
	 * Only scan events from this exact library trigger the selection, and content-added events are
	 * ignored.
	 */
	private void addMediaLibListenerScan(final MediaLib mediaLib, final int index)
	{
		if (mediaLib instanceof AudioLib)
		{
			getTopUI().addMediaLibEventListener(new AudioLibListener()
			{
				public void mediaLibContentAdded(MediaLibEvent event)
				{
					return;
				}

				public void mediaLibScanned(MediaLibEvent event)
				{
					if (event.getSource() == mediaLib)
					{
						DualPaneTransferUI.this.selectLastAddedFiles(mediaLib, index);
					}
				}
			});
		}
		else if (mediaLib instanceof VideoLib)
		{
			getTopUI().addMediaLibEventListener(new VideoLibListener()
			{
				public void mediaLibContentAdded(MediaLibEvent event)
				{
					return;
				}

				public void mediaLibScanned(MediaLibEvent event)
				{
					if (event.getSource() == mediaLib)
					{
						DualPaneTransferUI.this.selectLastAddedFiles(mediaLib, index);
					}
				}
			});
		}
		else if (mediaLib instanceof PhotoLib)
		{
			getTopUI().addMediaLibEventListener(new PhotoLibListener()
			{
				public void mediaLibContentAdded(MediaLibEvent event)
				{
					return;
				}

				public void mediaLibScanned(MediaLibEvent event)
				{
					if (event.getSource() == mediaLib)
					{
						DualPaneTransferUI.this.selectLastAddedFiles(mediaLib, index);
					}
				}
			});
		}
	}

	/** The subeditors */
	public MainPane[] getEditors() {
		// Returns the internal array itself, not a copy.
		return editors;
	}

	/** Get the index of the maximized pane */
	public int getMaximizedPaneIndex() {
		// Static, so the value is shared by every instance.
		return DualPaneTransferUI.maxPaneIndex;
	}

	public DragSource createDragSource(Control control, int style)
	{
		// The pane itself provides no drag source.
		return null; //No events provided from there
	}

	public DropTarget createDropTarget(Control control, int style)
	{
		// The pane itself provides no drop target.
		return null; //No events provided from there
	}

	/**
	 * Drops go to pane 0 only, and only when it implements Dropable; otherwise they are ignored.
	 */
	public void dropFiles(DropTargetEvent event, boolean noTransferPending, boolean onOtherExternalProcess)
	{
		// Forward the drop to the first editor
		if (editors[0] instanceof Dropable)
			((Dropable)editors[0]).dropFiles(event, noTransferPending, onOtherExternalProcess);
	}
}
