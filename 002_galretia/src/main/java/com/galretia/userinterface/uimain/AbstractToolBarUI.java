/*
 * Builds and maintains an SWT toolbar row with two parts. On the left is a ToolBar holding the
 * optional play/pause/stop buttons, the items a subclass adds through populateToolBar, and an
 * optional side-tab toggle. On the right is a composite with the device selector, the help button
 * and the manufacturer logo. createToolBar must run before redraw, changeLanguage or
 * selectionChangeCommonBar, because it creates uiBar and toolBar, which they use. The boolean
 * flags set in the constructor and by the setters decide which parts get built, so they must be
 * set before createToolBar. redraw rebuilds only the left toolbar; the right-hand common bar is
 * built once.
 */
package com.galretia.userinterface.uimain;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.players.TabBrowserPlayerToolBarUI;
import com.galretia.userinterface.util.DeviceSelector;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class AbstractToolBarUI {
    /**
     * Column count of uiBar's grid layout. createToolBar uses one fewer column when
     * podcatcher-only mode is on.
     */
    private static final int TOOLBARITEMS = 5;
    
    private ToolBar          toolBar;
    private ToolItem         itemPlay;
    private ToolItem         itemPause;
    private ToolItem         itemStop;
    private ToolItem         logoBrand;
    private ToolItem         itemHelp;
    private DeviceSelector   deviceSel;
    private Composite        uiBar;
    private Composite        uiCommonBar;
    private MainEditorUI     topUI;
    private MainPane         mainPane;
    /**
     * Replaced by the brand site URL each time the logo bar is built. changeLanguage refreshes it
     * again, but only while it is non-null.
     */
    private String           linkUrl            = "http://www.galretia.com/";
    private boolean          playerControls     = true;
    private boolean          deviceSelelectorControls = true;
    private ToolItem         itemTree;
    private boolean          treeControls       = false;
    private boolean          logoControls        = false;
    private boolean          helpControls       = true;
    /**
     * Set by needSeperator and cleared by addSeparator. addSeparatorIfNeeded adds a separator only
     * while this is true.
     */
    private boolean          needSep            = false;

    public AbstractToolBarUI(MainEditorUI topUI, MainPane mainPane) {
        this.topUI = topUI;
        this.mainPane = mainPane;
        // The side-tab toggle appears only when the pane actually has a side tab and the
        // switchable-side-tab feature is enabled.
        setTreeControls(mainPane.getSideTab() != null &&
                        SystemProperties.getInstance().hasFeatureSideTabSwitchable());
        if (SystemProperties.getInstance().getManufacturer() != null) {
            // logoControls becomes true only when an icon named 32-logo-<lowercased
            // manufacturer>.png resolves. With no manufacturer it stays false, and createLogoBar
            // then returns at once.
            logoControls = UIUtil.getIconFullName("32-logo-"
                    + SystemProperties.getInstance().getManufacturer().toLowerCase()
                    + ".png") != null;
        }
    }

    /**
     * Gather informations about toolbar in this panel
     * 
     */
    abstract public void populateToolBar(ToolBar toolBar);

    /**
     * Create toolbar
     * 
     */
    public final Composite createToolBar(Composite uiparent) {
        uiBar = new Composite(uiparent, SWT.NONE);
        int nbColumns = AbstractToolBarUI.TOOLBARITEMS;
        // For example, the layout has 5 columns normally and 4 in podcatcher-only mode.
        if (SystemProperties.getInstance().isPodCatcherOnly())
            nbColumns--;
        GridLayout uiBarLayout = new GridLayout(nbColumns, false);
        uiBarLayout.marginBottom = 0;
        uiBarLayout.marginTop = 0;
        uiBarLayout.marginHeight = 0;
        uiBar.setLayout(uiBarLayout);
        Skinner.getInstance().skinThis("toolbar", uiBar);

        // SWT.RIGHT places each item's text to the right of its image.
        toolBar = new ToolBar(uiBar, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
        Skinner.getInstance().skinThis(null, toolBar);

        // au debut pour etre tout a gauche
        if (playerControls) {
            // Player buttons are added before the subclass items so they sit at the left edge, and
            // a plain separator follows them.
            populatePlayerBar(toolBar);
            new ToolItem(toolBar, SWT.SEPARATOR);
        }

        populateToolBar(toolBar);

        if (treeControls) {
            // addSeparator appends a separator only when the last item is not already one, so the
            // subclass items never end up with a doubled separator.
            addSeparator(toolBar);
            createSideTabControls(toolBar);
        }

        // Packing sizes the toolbar to the items just added, before the right-hand composite takes
        // its place in the grid.
        toolBar.pack();
        uiCommonBar = new Composite(uiBar, SWT.NONE);
        Skinner.getInstance().skinThis(null, uiCommonBar);
        // END alignment plus grabbing the spare horizontal space pushes the common bar to the
        // right end of uiBar.
        GridData gd = new GridData(SWT.END, SWT.CENTER, true, false);
        uiCommonBar.setLayoutData(gd);
        // The layout starts with two columns and adds DeviceSelector.getColumnCount() more when
        // the selector is shown.
        int nbBarColumns = 2;
        if(deviceSelelectorControls)
            nbBarColumns += DeviceSelector.getColumnCount();
        GridLayout layout = new GridLayout(nbBarColumns, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        uiCommonBar.setLayout(layout);
        
        createCommonBar(uiCommonBar);
        return uiBar;
    }

    public final Composite getUIBar() {
        return uiBar;
    }

    public final void setUIBar(Composite uiBar) {
        this.uiBar = uiBar;
    }
    
    protected final void createCommonBar(Composite composite){
        // A skin toolbar style of 1 places the logo before the device selector; any other style
        // places it last.
        boolean logoFirst = UIRepository.getInstance().getSkin().getToolbarStyle() == 1;
        if(logoFirst)
            createLogoBar(composite);

        if (deviceSelelectorControls) {
            createDeviceBar(composite);
            // separateur avant aide / logo
            if (helpControls || (!logoFirst && logoControls)) {
                ToolBar buttonBar = new ToolBar(composite, SWT.FLAT);
                Skinner.getInstance().skinThis(null, buttonBar);
                new ToolItem(buttonBar, SWT.SEPARATOR);
            }
        }
        
        // toolbar droite
        if (helpControls)
            createHelpBar(composite);

        if(!logoFirst)
            createLogoBar(composite);
    }

    /**
     * Create PlayerBar
     * 
     */
    final protected void populatePlayerBar(ToolBar toolBar) {
        // Play
        createPlayElement(toolBar);
        // Listeners are attached after the buttons exist. setPlayerBarListeners skips any button
        // that is null or disposed, for example pause and stop when they were never created.
        setPlayerBarListeners();
    }

    /**
     * Create Play element for Media Player
     * 
     */
    private void createPlayElement(ToolBar toolBar) {
        itemPlay = new ToolItem(toolBar, SWT.PUSH);
        itemPlay.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-play.png"));
        itemPlay.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),
                "24-play-disabled.png"));
        UIUtil.setHotImage(toolBar, itemPlay, "24-play-hot.png");
        itemPlay.setToolTipText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Play"));
        // && binds tighter than ||, so pause and stop are created when the player is an MP3Player,
        // or when this is a TabBrowserPlayerToolBarUI and the player-tab feature is on. Otherwise
        // only play is created and itemPause/itemStop keep their previous values.
        if (topUI.getMPlayer() instanceof MP3Player
                || this instanceof TabBrowserPlayerToolBarUI
                && SystemProperties.getInstance().hasFeaturePlayerTab()) {
            // Pause
            itemPause = new ToolItem(toolBar, SWT.PUSH);
            itemPause.setImage(UIUtil.getIcon(toolBar.getDisplay(),
                    "24-pause.png"));
            itemPause.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),
                    "24-pause-disabled.png"));
            UIUtil.setHotImage(toolBar, itemPause, "24-pause-hot.png");
            itemPause.setToolTipText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.Pause"));
            // Stop
            itemStop = new ToolItem(toolBar, SWT.PUSH);
            itemStop.setImage(UIUtil
                    .getIcon(toolBar.getDisplay(), "24-stop.png"));
            itemStop.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),
                    "24-stop-disabled.png"));
            UIUtil.setHotImage(toolBar, itemStop, "24-stop-hot.png");
            itemStop.setToolTipText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.Stop"));
        }
    }

    final protected void createDeviceBar(Composite parent) {
        
        // The selector adds its own widgets to parent, filling the extra columns counted in
        // createToolBar. The instance is kept so the device methods below can forward to it.
        deviceSel = new DeviceSelector(topUI, parent);
    }

    /**
     * Create HelpBar
     * 
     */
    final protected void createHelpBar(Composite parent) {
        // Button launch help
        ToolBar buttonBar = new ToolBar(parent, SWT.FLAT);
        Skinner.getInstance().skinThis(".help", buttonBar);
        itemHelp = new ToolItem(buttonBar, SWT.PUSH);
        itemHelp.setImage(UIUtil.getIcon(buttonBar.getDisplay(), "24-help.png"));
        UIUtil.setHotImage(buttonBar, itemHelp, "24-help-hot.png");
        itemHelp.setToolTipText(LocaleMessageManager.getInstance().getMessage(
                "$ui.HelpTitle"));
        // Clicking help calls topUI.launchHelp with false.
        itemHelp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                topUI.launchHelp(false);
            }
        });
    }

    private void createLogoBar(Composite parent) {
        if(!logoControls)
            return;
        // Bouton logo manufacturer
        ToolBar buttonBar = new ToolBar(parent, SWT.FLAT);
        Skinner.getInstance().skinThis(".logo", buttonBar);
        
        logoBrand = new ToolItem(buttonBar, SWT.PUSH);
        // The manufacturer is non-null here, because logoControls can only be true when the
        // constructor found a manufacturer.
        String logoIcon = "32-logo-" + SystemProperties.getInstance().getManufacturer().toLowerCase()
                + ".png";
        // If the manufacturer icon does not resolve, a default logo icon is used instead. The hot
        // icon name has no such fallback.
        if(UIUtil.getIconFullName(logoIcon)==null){
            logoIcon = "32-logo-galretia.png";
        }
        
        String logoHotIcon = "32-logo-" + SystemProperties.getInstance().getManufacturer().toLowerCase()
        + "-hot.png";
        // The URL is read when the button is clicked, not captured here, so a later change made by
        // changeLanguage takes effect.
        linkUrl = Brand.getInstance().getSiteURL();
        logoBrand.setImage(UIUtil.getIcon(buttonBar.getDisplay(), logoIcon));
        UIUtil.setHotImage(parent, logoBrand, logoHotIcon);
        
        logoBrand.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Website"));
        logoBrand.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // If no browser can be opened, the exception's message info is shown in a
                    // dialog owned by the common bar's shell.
                    UIUtil.openBrowser(linkUrl);
                } catch (ExceptionCantOpenBrowser ecob) {
                    MessageInfoDialog mid = new MessageInfoDialog(uiCommonBar.getShell(),
                            ecob.getMessageInfo());
                    mid.showDialog();
                }
            }
        });
    }

    /**
     * Common listeners for Tasks Bar
     * 
     */
    final protected void setPlayerBarListeners() {
        // The null and disposed checks let this run safely when only play exists or after items
        // were disposed.
        if (itemPlay != null && !itemPlay.isDisposed())
            itemPlay.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    getTopUI().play();
                }

            });
        if (itemPause != null && !itemPause.isDisposed())
            itemPause.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    getTopUI().pause();
                }
            });

        if (itemStop != null && !itemStop.isDisposed())
            itemStop.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    getTopUI().stop();
                }
            });
    }

    public final void setPlayerControls(boolean playerControls) {
        this.playerControls = playerControls;
    }

    public final ToolBar getToolBar() {
        return toolBar;
    }

    public final void setToolBar(ToolBar toolBar) {
        this.toolBar = toolBar;
    }

    public final MainEditorUI getTopUI() {
        return topUI;
    }

    /**
     * This method is called when the selection change (right panel) This method
     * should enable / disable the associated button.
     * 
     */
    abstract public void selectionChange(AbstractActiveAction actionEditor);

    /**
     * action must be non-null when playerControls is true, because its player action is read to
     * enable the buttons. The device selector is refreshed only while it exists and is not
     * disposed.
     */
    final protected void selectionChangeCommonBar(AbstractActiveAction action) {
        if (playerControls)
            updatePlayerControls(action.getPlayerAction());
        
        if(deviceSel!=null && !deviceSel.isDisposed())
            deviceSel.update();
    }

    public final void updateDevice(String deviceId) {

        // Before the device bar exists this does nothing. Afterwards it also lays out the
        // selector's parent so the changed content is resized, which setCurrentDevice does not do.
        if (deviceSel != null) {
            deviceSel.setId(deviceId);
            deviceSel.getParent().layout();
        }
    }
    /**
     * Called after language change in preferences
     */
    public void changeLanguage() {
        if(deviceSel!=null)
            deviceSel.changeLanguage();
        if (linkUrl != null)
            linkUrl = Brand.getInstance().getSiteURL();
        if (logoBrand != null)
            logoBrand.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Website"));
        if (itemHelp != null)
        itemHelp.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.HelpTitle"));
        // redraw rebuilds the left toolbar, so the player and side-tab tooltips are fetched again
        // in the new language.
        redraw();
    }

    public final void redraw() {
        // Requires createToolBar to have run, or toolBar is null. Every item is disposed, then the
        // toolbar is refilled in the same order createToolBar uses.
        ToolItem items[] = toolBar.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].dispose();
        }
        // au debut pour etre tout a gauche
        if (playerControls) {
            populatePlayerBar(toolBar);
            new ToolItem(toolBar, SWT.SEPARATOR);
        }

        populateToolBar(toolBar);

        if (treeControls) {
            addSeparator(toolBar);
            createSideTabControls(toolBar);
        }

        // The rebuilt items start enabled by SWT default. The editor selection change that follows
        // applies their real enabled states.
        uiBar.layout();
        // force refresh on playing button.
        topUI.getCurrentEditor().selectionChange();
    }

    /**
     * Play/Pause/Stop buttons enabled/disabled
     * 
     */
    private void updatePlayerControls(PlayerActiveAction action) {
        // Each button takes its enabled state from the matching flag of action. Buttons that are
        // missing or disposed are skipped.
        if (itemPlay != null && !itemPlay.isDisposed())
            itemPlay.setEnabled(action.isPlayEnabled());
        if (itemStop != null && !itemStop.isDisposed())
            itemStop.setEnabled(action.isStopEnabled());
        if (itemPause != null && !itemPause.isDisposed())
            itemPause.setEnabled(action.isPauseEnabled());
    }

    /**
     * Same as updateDevice but without laying out the parent again.
     */
    public final void setCurrentDevice(String deviceId) {
        if (deviceSel != null)
            deviceSel.setId(deviceId);
    }

    public final void favoriteDeviceListChanged() {
    	if (deviceSel != null) 
    		deviceSel.favoriteDeviceListChanged();
	}

    /**
     * Forwards the state and sizes to the selector; this does nothing before the device bar is
     * created.
     */
    public final void showDeviceState(boolean connected, boolean ready, long freeSize, long totalSize) {
        if (deviceSel != null)
            deviceSel.showDeviceState(connected, ready, freeSize, totalSize);
    }

    public final boolean isDeviceSelelectorControls() {
        return deviceSelelectorControls;
    }

    public final void setDeviceSelelectorControls(boolean deviceSelelectorControls) {
        this.deviceSelelectorControls = deviceSelelectorControls;
    }

    protected final void needSeperator(){
        needSep = true;
    }
    
    /**
     * needSep is cleared even when nothing is added. On an empty toolbar no separator is added, so
     * the bar never starts with one. Example: with items [play, separator] nothing is added; with
     * [play, x] a separator is appended.
     */
    protected final void addSeparator(ToolBar toolBar){
        needSep = false;
        if (toolBar!=null && toolBar.getItemCount() != 0) {
            ToolItem ti = toolBar
                    .getItems()[toolBar.getItems().length - 1];
            if ((ti.getStyle() & SWT.SEPARATOR) == 0) {
                new ToolItem(toolBar, SWT.SEPARATOR);
            }
        }
    }

    /**
     * Lets a subclass request a separator with needSeperator and have it added only before the
     * next item it actually creates.
     */
    protected final void addSeparatorIfNeeded(ToolBar toolBar){
        if(needSep){
        	addSeparator(toolBar);
        }
    }
    /**
     * Create the button that shows or hides the side tab.
     */
    final protected void createSideTabControls(ToolBar toolbar) {
        // SWT.CHECK makes the button toggle its own pressed state when clicked.
        itemTree = new ToolItem(toolbar, SWT.CHECK);
        itemTree.setImage(UIUtil.getIcon(toolbar.getDisplay(),
                "24-tree.png"));
        UIUtil.setHotImage(toolbar, itemTree,
                "24-tree-hot.png");
        itemTree.setToolTipText(LocaleMessageManager
                .getInstance().getMessage("$ui.TreeMusic"));
        // The pressed state starts from the pane's current side-tab visibility, and each click
        // toggles the pane to match.
        itemTree.setSelection(mainPane.isSideTabVisible());
        itemTree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mainPane.toggleSideTab();
            }
        });
    }

    public final void setTreeControls(boolean treeControls) {
        this.treeControls = treeControls;
    }

    public final void setHelpControls(boolean helpControls) {
        this.helpControls = helpControls;
    }

}
