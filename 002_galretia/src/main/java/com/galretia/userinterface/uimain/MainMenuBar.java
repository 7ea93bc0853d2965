/*
 * Builds the main window's menus (File, Edit, View, plug-in parts, Tools, Help) on the parent
 * editor UI's shell and keeps the edit items in step with the current selection. createMenuBar
 * picks a menu style from the active skin, fills the menu through populateMenuBar, and installs it
 * either as the shell's menu bar or as its pop-up menu; in the pop-up case a display-wide key
 * filter stands in for the accelerators. Item listeners forward to the parent UI or to its current
 * editor. selectionChange takes an AbstractActiveAction, enables or disables the stored items,
 * refreshes the undo/redo text, forwards the action to every registered IMainMenuPart and caches
 * the flags that the key filter reads.
 */
package com.galretia.userinterface.uimain;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.userinterface.UpdateManager;
import com.galretia.userinterface.captureaudio.CaptureAudioDialog;
import com.galretia.userinterface.cdrip.CdRipDialog;
import com.galretia.userinterface.dialogs.AboutDialog;
import com.galretia.userinterface.dialogs.OptionsDialog;
import com.galretia.userinterface.dialogs.PasswordManagerDialog;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.util.GalreTiaMenuBar;
import com.galretia.userinterface.util.IMenuExtension;
import com.galretia.userinterface.util.MenuExtension;
import com.galretia.userinterface.util.Skin;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

/**************************************************************************************************
 * This class create and manage the main menu of the main UI.
 *************************************************************************************************/
final public class MainMenuBar implements GalreTiaMenuBar
{
    /**
     * Plug-in menu parts, filled by addMainMenuPart and kept in insertion order. Each part builds
     * its own menus between View and Tools and receives every selectionChange call. A part must be
     * added before createMenuBar, or before a changeLanguage rebuild, for its menus to appear.
     */
    private Vector<IMainMenuPart>     parts                     = new Vector<IMainMenuPart>();
    private MainEditorUI              parentUI;
    /**
     * Set again on each createMenuBar call. It decides whether the File menu gets the wallet
     * items, and whether a File menu is built on Mac at all.
     */
    private boolean                   hasMultiWalletEditor      = true;
    /**
     * Gates the Add Media File and Add Media Folder items of the File menu.
     */
    private boolean                   hasDevicePanelEditor      = false;
    /**
     * When true, picking a skin applies it at once. When false, the choice is only saved and a
     * restart notice is shown.
     */
    private boolean                   bInstantSwitchSkin        = false;
    /**
     * References to the stored items are kept so that updateUndoRedoState and selectionChange can
     * change them after the menus are built. Every rebuild replaces them with new instances and
     * disposes the old ones, which is why each use checks isDisposed. Undo and Redo are only
     * created when a wallet editor exists, so they can stay null.
     */
    private MenuItem                  itemUndo;
    private MenuItem                  itemRedo;
    private MenuItem                  itemCopy;
    private MenuItem                  itemPaste;
    private MenuItem                  itemRename;
    private MenuItem                  itemRefresh;
    private MenuItem                  itemDelete;
    private MenuItem                  itemSelectAll;
    private MenuItem                  itemSearch;
    /**
     * Kept so that each listener can grey out its own item while its dialog is open.
     */
    private MenuItem                  itemCdRip;
    private MenuItem                  itemAudioRecorder;
                                   
    /**
     * Copies of the flags from the last AbstractActiveAction passed to selectionChange; the pop-up
     * key filter is the only reader. They start false, so before the first selectionChange those
     * shortcuts do nothing, with Help as the exception.
     */
    private boolean                   copyEnabled    = false;
    private boolean                   pasteEnabled   = false;
    private boolean                   deleteEnabled  = false;
    private boolean                   renameEnabled  = false;
    private boolean                   refreshEnabled = false;
    private boolean                   selectAllEnabled = false;
    private boolean                   searchEnabled    = false;
    
    /**********************************************
     * Default constructor
     * @param parentUI The parent UI
     *********************************************/
    public MainMenuBar(MainEditorUI parentUI)
    {
        this.parentUI = parentUI;
    }

    /**********************************************
     * Create the menu bar
     * @return The Menu bar
     *********************************************/
    public Menu createMenuBar()
    {
        // Reset before the checks so that a second call re-evaluates the current state instead of
        // keeping an earlier false.
        hasMultiWalletEditor = true;
        
        // No wallet editor, or the podcatcher-only or mediacatcher-only mode, leaves the File menu
        // without its wallet actions.
        if (parentUI.getWalletEditor() == null || SystemProperties.getInstance().isPodCatcherOnly() || SystemProperties.getInstance().isMediaCatcherOnly())
        {
            hasMultiWalletEditor = false;
        }
        
        // Default style used for the menu bar layout. It is replaced only when the skin asks for
        // the pop-up layout.
        int nMenuStyle = 262146;
        
        int iSkinStyle = UIRepository.getInstance().getSkin().getMenuBarStyle();
        // A skin menu-bar style of 1 selects the pop-up layout; any other value keeps the bar
        // style.
        boolean bFullPopUp = (iSkinStyle == 1);
        if (bFullPopUp)
        {
            nMenuStyle = SWT.POP_UP;
            initKBFilter();   //popup menu: the accelerators are handled by a key filter
        }

        // The menu is owned by the parent UI's shell, so it is disposed along with that shell.
        Menu bar = new Menu(parentUI.getShell(), nMenuStyle);
       
        // Items are added before the menu is installed, so the shell never shows it half built.
        populateMenuBar(bar);
    
        // A bar-style menu goes to setMenuBar. The pop-up menu goes to setMenu, which makes it the
        // shell's context menu.
        if (!bFullPopUp)
            parentUI.getShell().setMenuBar(bar);
        else
            parentUI.getShell().setMenu(bar);
        
        return bar;
    }
    
    /**********************************************
     * Add a main menu part.
     * @param part The main menu part
     *********************************************/
    public void addMainMenuPart(IMainMenuPart part)
    {
        // Null parts are ignored. Duplicates are not checked, so a part added twice builds its
        // menus twice and gets each selectionChange twice.
        if (part != null)
            parts.add(part);
    }
    
    /******************************************************************
     * Add all the menu in the menubar.
     * @param bar The menu bar
     *****************************************************************/
    private void populateMenuBar(Menu bar)
    {
        // The call order fixes the left-to-right order of the top-level menus; plug-in parts
        // always land between View and Tools.
        if (bar != null)
        {
            // File menu.
            createFileMenu(bar);

            // Edit menu.
            createEditMenu(bar);
      
            // View menu.
            createViewMenu(bar);
                
            // Other menus from plugins
            for (IMainMenuPart part : this.parts)
                part.populateMenuPart(bar);

            // Tools menu.
            createToolsMenu(bar);
            
            // Help menu.
            createHelpMenu(bar);
        }
    }

    /******************************************************************
     * Change the menu bar text language
     *****************************************************************/
    public void changeLanguage()
    {
        // Only a menu installed with setMenuBar is found here. In pop-up mode getMenuBar gives
        // null and nothing is rebuilt.
        Menu menuBarMac = parentUI.getShell().getMenuBar(); 
        if (menuBarMac != null)
        {
            // Every top-level item is disposed and the menus are built again, so all labels are
            // read fresh from LocaleMessageManager. The stored item fields then point at new
            // items, which start in their default enabled state until the next selectionChange.
            // hasMultiWalletEditor keeps the value from the last createMenuBar.
            MenuItem[] items = menuBarMac.getItems();
            for (int i = 0; i < items.length; i++)
                items[i].dispose();
            
            populateMenuBar(menuBarMac);
        }
    }

    /******************************************************************
     * Create the file menu
     *****************************************************************/
    private void createFileMenu(final Menu bar)
    {
        //on macosx, don't display a file menu if not multiwallet editor
        if (hasMultiWalletEditor || !SystemProperties.isMac())
        {
            // Each top-level menu follows the same pattern: a CASCADE item on the bar with
            // localized text, a drop-down Menu created on that item and filled, and then attached
            // with setMenu at the end.
            MenuItem file = new MenuItem(bar, SWT.CASCADE);
            file.setText(LocaleMessageManager.getInstance().getMessage("$ui.File"));
            Menu fileMenu = new Menu(file);
    
            if (hasMultiWalletEditor)
            {
                // New menu
                MenuItem menuItem = new MenuItem(fileMenu, SWT.PUSH);
                // setMenuItemTextAccel sets both the localized text from the message key and the
                // keyboard accelerator; items set with plain setText, such as Save As, get no
                // shortcut.
                UIUtil.setMenuItemTextAccel(menuItem, "$ui.New", UIConstant.ACCEL_NEW);
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-new-wallet.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // Each wallet action first switches to the WALLET tab, so that the action
                        // runs on a wallet editor the user can see.
                        parentUI.switchTab("WALLET", null);
                        parentUI.getWalletEditor().newWallet();
                     }
                });
                // Open Menu
                menuItem = new MenuItem(fileMenu, SWT.PUSH);
                UIUtil.setMenuItemTextAccel(menuItem, "$ui.Open", UIConstant.ACCEL_OPEN);
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-open.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        parentUI.switchTab("WALLET", null);
                        parentUI.getWalletEditor().openAnotherWallet();
                     }
                });
                
                new MenuItem(fileMenu, SWT.SEPARATOR);
                
                // Save Menu
                menuItem = new MenuItem(fileMenu, SWT.PUSH);
                UIUtil.setMenuItemTextAccel(menuItem, "$ui.Save", UIConstant.ACCEL_SAVE);
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-save.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        parentUI.switchTab("WALLET", null);
                        parentUI.getWalletEditor().saveCurrent();
                     }
                });
                
                // Save as Menu
                menuItem = new MenuItem(fileMenu, SWT.PUSH);
                menuItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.SaveAs"));
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-saveas.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        parentUI.switchTab("WALLET", null);
                        parentUI.getWalletEditor().saveAs();
                     }
                });
                // No Exit item is added on Mac, so this separator is left out there.
                if (!SystemProperties.isMac())
                    new MenuItem(fileMenu, SWT.SEPARATOR);
            }
           
            if (hasDevicePanelEditor)
            {
                //Add Media Files Menu
                MenuItem menuItem = new MenuItem(fileMenu, SWT.PUSH);
                menuItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFile"));
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-open.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {    
                    }
                });
                
                new MenuItem(fileMenu, SWT.SEPARATOR);
                
                //Add Media Folders Menu
                menuItem = new MenuItem(fileMenu, SWT.PUSH);
                menuItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFolder"));
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-mediafolders.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                    }
                });
            }
            
            //no exit menu on macosx
            if (!SystemProperties.isMac())
            {
                MenuItem menuItem = new MenuItem(fileMenu, SWT.PUSH);
                menuItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Exit"));
                menuItem.setImage(UIUtil.getIcon(bar.getDisplay(), "16-quit.png"));
                menuItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // quit, even when closing the window only hides it
                        ApplicationProperties.getInstance().stop();
                        bar.getShell().close();
                     }
                });
            }
            
            // The drop-down is attached only after all of its items exist.
            file.setMenu(fileMenu);
        }
    }

    /******************************************************************
     * Create the Edit menu
     *****************************************************************/
    private void createEditMenu(final Menu bar)
    {
        // Without a wallet editor the Edit menu is still built, but it has no Undo and Redo.
        // updateUndoRedoState then finds those fields null, or disposed after a rebuild, and skips
        // them.
        boolean hasEditMenu = true;
        if (parentUI.getWalletEditor() == null)
            hasEditMenu = false;
            
        MenuItem edit = new MenuItem(bar, SWT.CASCADE);
        edit.setText(LocaleMessageManager.getInstance().getMessage("$ui.Edit"));
        Menu editMenu = new Menu(edit);

        if (hasEditMenu)
        {
            // Undo menu
            itemUndo = new MenuItem(editMenu, SWT.PUSH);
            // This is only the first label. updateUndoRedoState later formats the same key with
            // the name of the pending command.
            UIUtil.setMenuItemTextAccel(itemUndo, "$ui.Undo", UIConstant.ACCEL_UNDO);
            itemUndo.setImage(UIUtil.getIcon(bar.getDisplay(), "16-undo.png"));
            itemUndo.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    parentUI.undo();
                 }
            });
            // Redo menu
            itemRedo = new MenuItem(editMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(itemRedo, "$ui.Redo", UIConstant.ACCEL_REDO);
            itemRedo.setImage(UIUtil.getIcon(bar.getDisplay(), "16-redo.png"));
            itemRedo.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    parentUI.redo();
                 }
            });
            new MenuItem(editMenu, SWT.SEPARATOR);
        }
        
        // Copy menu
        itemCopy = new MenuItem(editMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(itemCopy, "$ui.Copy", UIConstant.ACCEL_COPY);
        itemCopy.setImage(UIUtil.getIcon(bar.getDisplay(), "16-copy.png"));
        itemCopy.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Copy, Paste, Rename, Delete and Refresh act on parentUI.getCurrentEditor(), so
                // they follow whichever tab is active when clicked. Select All and Search go
                // through parentUI itself.
                parentUI.getCurrentEditor().copyCurrent();
             }
        });
        // Paste menu
        itemPaste = new MenuItem(editMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(itemPaste, "$ui.Paste", UIConstant.ACCEL_PASTE);
        itemPaste.setImage(UIUtil.getIcon(bar.getDisplay(), "16-paste.png"));
        itemPaste.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                parentUI.getCurrentEditor().pasteClipboard();
             }
        });
        new MenuItem(editMenu, SWT.SEPARATOR);
        // Rename menu
        itemRename = new MenuItem(editMenu, SWT.PUSH);
        // Rename is bound directly to F2 and has no icon.
        UIUtil.setMenuItemTextAccel(itemRename, "$ui.RenameButton", SWT.F2);
        itemRename.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                parentUI.getCurrentEditor().renameCurrent();
             }
        });
        // Delete menu
        itemDelete = new MenuItem(editMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(itemDelete, "$ui.Delete", UIConstant.ACCEL_DEL);
        itemDelete.setImage(UIUtil.getIcon(bar.getDisplay(), "16-delete.png"));
        itemDelete.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                parentUI.getCurrentEditor().deleteCurrent();
             }
        });
        // Select All menu
        
        itemSelectAll = new MenuItem(editMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(itemSelectAll, "$ui.SelectAll", UIConstant.ACCEL_SELECTALL);
        itemSelectAll.setImage(UIUtil.getIcon(bar.getDisplay(), "16-selectall.png"));
        itemSelectAll.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
            	parentUI.selectAll();
             }
        });

        // Search menu
        new MenuItem(editMenu, SWT.SEPARATOR);
        // Search is separated from the clipboard and selection actions.
        itemSearch = new MenuItem(editMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(itemSearch, "$ui.SearchMenu", UIConstant.ACCEL_SEARCH);
        itemSearch.setImage(UIUtil.getIcon(bar.getDisplay(), "16-search.png"));
        itemSearch.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                parentUI.search();
             }
        });
        
        edit.setMenu(editMenu);
    }

    /******************************************************************
     * Create the View menu
     *****************************************************************/
    private void createViewMenu(final Menu menuBar)
    {
        MenuItem view = new MenuItem(menuBar, SWT.CASCADE);
        view.setText(LocaleMessageManager.getInstance().getMessage("$ui.View"));
        Menu viewMenu = new Menu(view);
        
        // Toolbar menu
        final MenuItem itemToolBar = new MenuItem(viewMenu, SWT.CHECK);
        // The check state comes from the SHOWTOOLBAR property and defaults to shown when the
        // property is absent.
        itemToolBar.setSelection(ApplicationProperties.getInstance().getBooleanValue(true, "SHOWTOOLBAR"));
        itemToolBar.setText(LocaleMessageManager.getInstance().getMessage("$ui.ToolBar"));
        
        final MenuItem flowPaneItem;
        
        // Flow Pane menu
        MenuItem mi = null;
        // The flow pane toggle exists only when the feature is on and the favorite pane can be
        // hidden. Otherwise mi stays null.
        if (SystemProperties.getInstance().hasFeatureFavPaneTab() && parentUI.getFavoritePaneUI().isHideable())
        {
            mi = new MenuItem(viewMenu, SWT.CHECK);
            mi.setSelection(ApplicationProperties.getInstance().getBooleanValue(true, "SHOWFLOWPANE"));
            
            // In podcatcher-only mode the same pane is labelled as the podcast pane.
            if (SystemProperties.getInstance().isPodCatcherOnly())
            {
                mi.setText(LocaleMessageManager.getInstance().getMessage("$ui.PodcastPane"));
            }
            else
            {
                mi.setText(LocaleMessageManager.getInstance().getMessage("$ui.FlowPane"));
            }
        }

        // mi is assigned on more than one path and cannot be captured by the anonymous listeners,
        // so a final copy is taken. A null flowPaneItem means that no toggle exists.
        flowPaneItem = mi;
        // Toggling the toolbar passes both states to arrangeLayout, and a missing flow pane item
        // counts as hidden. For example, with the toolbar unchecked and no flow item the call is
        // arrangeLayout(false, false).
        itemToolBar.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                boolean isFlowPaneSelected = false;
                if (flowPaneItem != null)
                    isFlowPaneSelected = flowPaneItem.getSelection();
                
                parentUI.arrangeLayout(itemToolBar.getSelection(), isFlowPaneSelected);
            }
        });
        
        if (flowPaneItem != null)
        {
            flowPaneItem.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    parentUI.arrangeLayout(itemToolBar.getSelection(), flowPaneItem.getSelection());
                }
            });
        }
        
        // Skins submenu
        if (UIRepository.getInstance().getSkins().size() > 1)
        {
            // The Skins submenu appears only when there are at least two skins. With one skin
            // there is nothing to choose.
            MenuItem skinSubMenu = new MenuItem(viewMenu, SWT.CASCADE);
            skinSubMenu.setText(LocaleMessageManager.getInstance().getMessage("$ui.Skins"));
            Menu skinViewMenu = new Menu(viewMenu);
            skinSubMenu.setMenu(skinViewMenu);

            // One radio item is built per skin id, in key-set iteration order. The item whose id
            // equals the active skin's id is preselected.
            Set<String> skinIDs = UIRepository.getInstance().getSkins().keySet();
            Iterator<String> skinIterator = skinIDs.iterator();
            while (skinIterator.hasNext())
            {
                String id = skinIterator.next();
                MenuItem radioItem = new MenuItem(skinViewMenu, SWT.RADIO);
                if (id.compareTo(UIRepository.getInstance().getSkin().getId()) == 0)
                    radioItem.setSelection(true);

                Skin skinItem = UIRepository.getInstance().getSkins().get(id);
                // The skin's name is itself used as a message key, so skin labels follow the
                // current language.
                radioItem.setText(LocaleMessageManager.getInstance().getMessage(skinItem.getName()));
                // The id is stored as widget data under "ID", so the listener reads the chosen
                // skin from the event's widget and not from the loop variable.
                radioItem.setData("ID", skinItem.getId());
                radioItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        String id = (String) e.widget.getData("ID");

                        // Picking the skin that is already in use changes nothing and saves
                        // nothing.
                        if (UIRepository.getInstance().getSkin().getId().compareTo(id) == 0)
                            return; //no changes

                        // The choice is saved to SKINID at once in both branches, so it holds on
                        // the next start even when it is not applied now.
                        ApplicationProperties.getInstance().setValue("SKINID", id);
                        ApplicationProperties.getInstance().save();

                        if (bInstantSwitchSkin)
                        {
                            // For an instant switch the skin is set and the UI re-skinned first.
                            // Tab texts, the device tab title and the layout are then reapplied,
                            // using the current toolbar and flow pane check states so the user's
                            // layout survives.
                            UIRepository.getInstance().setSkin(id);
                            parentUI.reSkin();

                            boolean isToolBar = false;
                            if (itemToolBar != null)
                                isToolBar = itemToolBar.getSelection();

                            boolean isFlowPane = false;
                            if (flowPaneItem != null)
                                isFlowPane = flowPaneItem.getSelection();
                            
                            parentUI.changeTabLanguage();
                            parentUI.updateDeviceTabTitle();
                            parentUI.arrangeLayout(isToolBar, isFlowPane);
                        }
                        else
                        {
                            // Without an instant switch an information box says the skin applies
                            // after a restart, with the product name as the message argument.
                            MessageBox dialog = new MessageBox(menuBar.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
                            dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.SkinChangeNextRestart"));
                            String[] argsTitle = {SystemProperties.getInstance().getProductName()};
                            dialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.SkinChangeNextRestartDesc", argsTitle));
                            dialog.open();
                        }
                    }
                });
            }
        }
        
        new MenuItem(viewMenu, SWT.SEPARATOR);
        
        // Refresh menu
        itemRefresh = new MenuItem(viewMenu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(itemRefresh, "$ui.Refresh", UIConstant.ACCEL_REFRESH);
        itemRefresh.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                parentUI.getCurrentEditor().refreshCurrent();
             }
        });
        
        new MenuItem(viewMenu, SWT.SEPARATOR);
        
        // Entries for switching tabs close the View menu.
        createSwitchTabOptions(viewMenu);
        view.setMenu(viewMenu);
    }

    /**
     * Adds one entry per main tab slot counted by UIRepository; slots whose editor is null are
     * skipped. Only indexes below ACCELS_NUMBER.length get their text and accelerator through
     * setMenuItemTextAccel, with the tab title passed as the text key. Each entry switches by the
     * captured tab id and not by the index.
     */
    private void createSwitchTabOptions(Menu menu)
    {
        // Add all the assigned tab to the View menu (Switching purpose)
        for (int i = 0; i < UIRepository.getInstance().mainTabsCount(); i++)
        {
            if (parentUI.getEditor(i) != null)
            {
                MainTab mainTab = parentUI.getEditorTab(i);
                final String sTabId = mainTab.getId(); 
                MenuItem m = new MenuItem(menu, SWT.NONE);
                if (i < UIConstant.ACCELS_NUMBER.length)
                    UIUtil.setMenuItemTextAccel(m, mainTab.getTitle(), UIConstant.ACCELS_NUMBER[i]);
                if (parentUI.getCurrentTab() == i)
                    m.setSelection(true);
                m.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        parentUI.switchTab(sTabId, null);
                    }
                });
            }
        }
    }

    /******************************************************************
     * Create the Tools menu
     *****************************************************************/
    private void createToolsMenu(final Menu menuBar)
    {
        // Builds the Tools drop-down. Its items appear in the order they are added here, and
        // Options is always the last one.
        final MenuItem View = new MenuItem(menuBar, SWT.CASCADE);
        View.setText(LocaleMessageManager.getInstance().getMessage("$ui.Tools"));
        Menu viewMenu = new Menu(View);

        // Device menu
        if (SystemProperties.getInstance().hasFeatureDeviceManager() && parentUI.getAllRepo().getDeviceRepository().getVisibleCount() > 1)
        {
            // Device management is offered only when the feature is on and more than one device is
            // visible. With a single device there is nothing to manage.
            MenuItem i = new MenuItem(viewMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(i, "$ui.DeviceMan", UIConstant.ACCEL_DEVMAN);
            i.setImage(UIUtil.getIcon(menuBar.getDisplay(), "16-tab-device.png"));
            i.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    parentUI.manageDevices();
                }
            });
        }
        
        // Password manager menu
        if (!SystemProperties.getInstance().isPodCatcherOnly())
        {
            // The password manager is hidden in podcatcher-only mode. A new dialog over the
            // password repository is built on each click.
            MenuItem i = new MenuItem(viewMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(i, "$ui.PassMan", UIConstant.ACCEL_PASMAN);
            i.setImage(UIUtil.getIcon(menuBar.getDisplay(), "16-lock.png"));
            i.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {                    
                    PasswordManagerDialog dialog = new PasswordManagerDialog(menuBar.getShell(), parentUI.getAllRepo().getPasswordRepository());
                    dialog.open();
                }
            });
        }
        
        // Cd Rip menu
        if (SystemProperties.getInstance().hasFeatureCdRip())
        {
            // The listener disables the item before opening the dialog and enables it again once
            // open returns. If the menus were rebuilt meanwhile the item is disposed, so the check
            // skips it. The listener reads the field, so after a rebuild it acts on the newest
            // item.
            itemCdRip = new MenuItem(viewMenu, SWT.PUSH);
            itemCdRip.setImage(UIUtil.getIcon(menuBar.getDisplay(), "16-cdrip.png"));
            itemCdRip.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRip"));
            itemCdRip.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    itemCdRip.setEnabled(false);
                    
                    CdRipDialog dialog = new CdRipDialog(parentUI.getShell(), parentUI);
                    dialog.setNoTopWindow(false);
                    dialog.open();
                    
                    if (!itemCdRip.isDisposed())
                        itemCdRip.setEnabled(true);
                }
            });
        }
        
        //Audio Recorder menu
        if (SystemProperties.getInstance().hasFeatureCaptureAudio())
        {
            // Follows the same disable-while-open pattern as the CD rip item, using its own field.
            itemAudioRecorder = new MenuItem(viewMenu, SWT.PUSH);
            itemAudioRecorder.setImage(UIUtil.getIcon(menuBar.getDisplay(), "16-turntable.png"));
            itemAudioRecorder.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudio"));
            itemAudioRecorder.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    itemAudioRecorder.setEnabled(false);
                    
                    CaptureAudioDialog dialog = new CaptureAudioDialog(parentUI.getShell(), parentUI);
                    dialog.open();
                    
                    if (!itemAudioRecorder.isDisposed())
                        itemAudioRecorder.setEnabled(true);
                }
            });            
        }
        
        // Options is always present. Only an OK result re-initializes the media player and
        // reapplies the language; a cancelled dialog changes nothing.
        MenuItem i = new MenuItem(viewMenu, SWT.PUSH);
        i.setText(LocaleMessageManager.getInstance().getMessage("$ui.Options"));
        i.setImage(UIUtil.getIcon(menuBar.getDisplay(), "16-preferences.png"));
        i.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {                    
                OptionsDialog dialog = new OptionsDialog(menuBar.getShell());
                dialog.setCentered(true);
                if (dialog.open() == SWT.OK)
                {
                    parentUI.initMediaPlayer();
                    parentUI.changeLanguage();
                }
            }
        });
        
        View.setMenu(viewMenu);
    }

    /******************************************************************
     * Create the Help menu
     *****************************************************************/
    private void createHelpMenu(final Menu menuBar)
    {
        MenuItem Help = new MenuItem(menuBar, SWT.CASCADE);
        Help.setText(LocaleMessageManager.getInstance().getMessage("$ui.Help"));
        Menu helpMenu = new Menu(Help);

        // Help menu
        MenuItem i = new MenuItem(helpMenu, SWT.PUSH);
        // Help contents opens with launchHelp(false), and the overview item below uses
        // launchHelp(true).
        UIUtil.setMenuItemTextAccel(i, "$ui.HelpContent", UIConstant.ACCEL_HELP);
        i.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                parentUI.launchHelp(false);
            }
        });
        
        // Help overview menu
        MenuItem itemOverview;
        // The overview item exists only when FileHelper.fileExist reports a match for the wildcard
        // name overview*.pdf under the documentation path.
        if (FileHelper.fileExist(SystemProperties.getInstance().getDocumentationPath() + "overview*.pdf"))
        {
            itemOverview = new MenuItem(helpMenu, SWT.PUSH);
            itemOverview.setText(LocaleMessageManager.getInstance().getMessage("$ui.HelpOverview"));
            itemOverview.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    parentUI.launchHelp(true);
                }
            });
        }
        
        new MenuItem(helpMenu, SWT.SEPARATOR);

        // Users whose registration is active get the update check. Everyone else gets a register
        // or buy item in its place.
        if (RegisterManager.getInstance().isUserRegisteredActive())
        {
            // Check for Update menu
            i = new MenuItem(helpMenu, SWT.PUSH);
            i.setText(LocaleMessageManager.getInstance().getMessage("$ui.SoftUpdateMenu"));
            i.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // checkForUpdate returns a download link when a newer version exists and null
                    // otherwise.
                    UpdateManager um = new UpdateManager();
                    //check for update
                    String sDownloadLink = null;
                    try
                    {
                        sDownloadLink = um.checkForUpdate();
                    }
                    catch (ExceptionCantDownloadFile edf)
                    {
                        // A download failure caused by FileNotFoundException is not reported. The
                        // link stays null, so the user gets the up-to-date message. Any other
                        // cause shows a connection error and stops here.
                        if (!(edf.getCause() instanceof FileNotFoundException))
                        {
                            MessageBox dialog = new MessageBox(parentUI.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
                            dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
                            dialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CheckWebConnection"));
                            dialog.open();
                            
                            return;
                        }
                    }
        
                    if (sDownloadLink != null)
                    {
                        // When a link exists, the update manager shows its own prompt on the main
                        // shell.
                        um.askUI(parentUI.getShell());
                    }
                    else
                    {
                        // If Version cannot be loaded, the empty string is kept, and the
                        // up-to-date message shows the product name with a blank version.
                        String sVersion = "";
                        
                        try   //the Version class may be missing at runtime
                        {
                            sVersion = Version.VERSION;
                        }
                        catch (NoClassDefFoundError ex)
                        {
                        }
                        
                        MessageBox dialog = new MessageBox(parentUI.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
                        dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateOk"));
                        String[] args = {SystemProperties.getInstance().getProductName(), sVersion};
                        dialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.VersionUptodate", args));
                        dialog.open();
                    }
                }
            });
        }
        else
        {
            MenuItem itemRegister = new MenuItem(helpMenu, SWT.PUSH);
            // Registration type 1 gets the buy label; every other type gets the register label.
            if (RegisterManager.getInstance().getRegType() == 1)
                itemRegister.setText(LocaleMessageManager.getInstance().getMessage("$ui.buy_button"));
            else
                itemRegister.setText(LocaleMessageManager.getInstance().getMessage("$ui.Register"));
            itemRegister.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // On success changeLanguage rebuilds the menu bar, so the Help menu swaps the
                    // register item for the update item without a restart.
                    RegisterWorkflow register = RegisterManager.getInstance().newRegisterWorkflow();
                    Runnable successRunnable = new Runnable()
                    {

                        public void run()
                        {
                            changeLanguage();
                        }
                    }; 
                    register.setExecOnSuccess(successRunnable);
                    register.execute(parentUI.getShell(), parentUI.getAllRepo(), true);
                }
            });
        }
       
        new MenuItem(helpMenu, SWT.SEPARATOR);
        
        // About menu
        i = new MenuItem(helpMenu, SWT.PUSH);
        // The About label is formatted with the product name.
        String[] args = {SystemProperties.getInstance().getProductName()};
        i.setText(LocaleMessageManager.getInstance().getMessage("$ui.About", args));
        i.setImage(UIUtil.getIcon(menuBar.getDisplay(), "shell_logo_16.png"));
        i.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                AboutDialog dialog = new AboutDialog(menuBar.getShell(), parentUI);
                dialog.open();
            }
        });
        
        // Extensions come as a raw Vector. Each element is cast to IMenuExtension, so an element
        // of another type throws ClassCastException. Extensions add their items after About, in
        // list order.
        Vector menuExtension = MenuExtension.getInstance().getExtensions();
        for (int extensionIndex = 0; extensionIndex < menuExtension.size(); extensionIndex++)
        {
            IMenuExtension curExtension = (IMenuExtension) menuExtension.get(extensionIndex);
            curExtension.extendHelpMenu(helpMenu, parentUI);
        }

        Help.setMenu(helpMenu);
    }

    /**
     * Update the state and text of undo and redo according to the undo manager.
     */
    public void updateUndoRedoState()
    {
        // A null name means there is nothing to redo. The item is then disabled, and its label is
        // formatted with an empty argument. With a name such as "Delete", the "$ui.Redo" key is
        // formatted with {"Delete"} and the item is enabled.
        String sRedoName = parentUI.getUndoManager().getRedoCmdName();
        
        // Null when the Edit menu was built without a wallet editor, and disposed after a rebuild.
        if (itemRedo != null && !itemRedo.isDisposed())
        {
            if (sRedoName == null)
            {
                itemRedo.setEnabled(false);
                String[] argsEmpty = {""};
                itemRedo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Redo", argsEmpty));
            }
            else
            {
                itemRedo.setEnabled(true);
                String[] argsRedo = {sRedoName};
                itemRedo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Redo", argsRedo));
            }
        }
        
        // Undo follows the same rule as Redo, using the undo command name.
        String sUndoName = parentUI.getUndoManager().getUndoCmdName();
        if (itemUndo != null && !itemUndo.isDisposed())
        {
            if (sUndoName == null)
            {
                itemUndo.setEnabled(false);
                String[] argsEmpty = {""};
                itemUndo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Undo", argsEmpty));
            }
            else
            {
                itemUndo.setEnabled(true);
                String[] argsUndo = {sUndoName};
                itemUndo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Undo", argsUndo));
            }
        }
    }

    /**
     * Applies the action's flags to each stored item, skipping null or disposed ones, then updates
     * undo and redo and passes the action to every plug-in part. For example, copy true and paste
     * false leave Copy enabled and Paste greyed out; in pop-up mode the copy shortcut then runs
     * copyCurrent while the paste shortcut passes through.
     */
    public void selectionChange(AbstractActiveAction action)
    {
        if (itemCopy != null && !itemCopy.isDisposed())
            itemCopy.setEnabled(action.isCopyEnabled());
        
        if (itemPaste != null && !itemPaste.isDisposed())
            itemPaste.setEnabled(action.isPasteEnabled());
            
        if (itemDelete != null && !itemDelete.isDisposed())
            itemDelete.setEnabled(action.isDeleteEnabled());
            
        if (itemRename != null && !itemRename.isDisposed())
            itemRename.setEnabled(action.isRenameEnabled());
        
        if (itemRefresh != null && !itemRefresh.isDisposed())
            itemRefresh.setEnabled(action.isRefreshEnabled());

        if (itemSelectAll != null && !itemSelectAll.isDisposed())
            itemSelectAll.setEnabled(action.isSelectAllEnabled());
        
        if (itemSearch != null && !itemSearch.isDisposed())
            itemSearch.setEnabled(action.isSearchEnabled());
        
        updateUndoRedoState();
        
        // Other menus from plugins
        for (IMainMenuPart part : this.parts)
            part.selectionChange(action);
        
        // The flags are cached because in pop-up mode there is no menu bar to carry accelerators;
        // the key filter decides from these values alone.
        copyEnabled     = action.isCopyEnabled();
        pasteEnabled    = action.isPasteEnabled();
        deleteEnabled   = action.isDeleteEnabled();
        renameEnabled   = action.isRenameEnabled();
        refreshEnabled  = action.isRefreshEnabled();
        selectAllEnabled= action.isSelectAllEnabled();
        searchEnabled   = action.isSearchEnabled();
    }

    /**
     * Installs a KeyDown filter on the whole Display, so it sees key presses in every shell of
     * that display before any widget does. The first matching branch wins. It sets doit to false
     * so the key goes no further, then runs the matching action. A key whose flag is false falls
     * through to the later checks and, if none match, is delivered normally.
     */
    private void initKBFilter()
    {
        parentUI.getShell().getDisplay().addFilter(SWT.KeyDown, new Listener()
        {
            public void handleEvent(Event event)
            {
                if (selectAllEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_SELECTALL))
                {
                    event.doit = false;
                    parentUI.selectAll();
                }
                else if (refreshEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_REFRESH))
                {
                    event.doit = false;
                    parentUI.getCurrentEditor().refreshCurrent();
                }
                else if (deleteEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_DEL))
                {
                    event.doit = false;
                    parentUI.getCurrentEditor().deleteCurrent();
                }
                else if (searchEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_SEARCH))
                {
                    event.doit = false;
                    parentUI.getCurrentEditor().search();
                }
                else if (renameEnabled && UIUtil.isAccelerator(event, SWT.F2))
                {
                    event.doit = false;
                    parentUI.getCurrentEditor().renameCurrent();
                }
                else if (UIUtil.isAccelerator(event, UIConstant.ACCEL_HELP))
                {
                    event.doit = false;
                    parentUI.launchHelp(false);
                }
                else if (copyEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_COPY))
                {
                    event.doit = false;
                    parentUI.getCurrentEditor().copyCurrent();
                }
                else if (pasteEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_PASTE))
                {
                    event.doit = false;
                    parentUI.getCurrentEditor().pasteClipboard();
                }
            }
        });
    }

}
