package com.galretia.userinterface.onlinemedia;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Toolbar of the online media tab.
 * <p>
 * It holds the common part (player buttons, device selector, help, logo) once, and between them
 * the toolbars of the sub-editors stacked on each other: only the one of the current sub-editor is shown.
 */
public final class OnlineMediaSelectorToolBarUI extends AbstractToolBarUI {

    /** The online media tab */
    private OnlineMediaSelectorUI onlineMediaUI;

    /** Composite holding the toolbars of the sub-editors */
    private Composite stack;

    /** Layout of the stack: shows one toolbar */
    private StackLayout stackLayout;

    /** Toolbar of each sub-editor */
    private Hashtable<MainPane, AbstractToolBarUI> subBars = new Hashtable<MainPane, AbstractToolBarUI>();

    /** Current sub-editor */
    private MainPane currentPane;

    /**
     * Constructor.
     *
     * @param topUI the main editor
     * @param ui the online media tab
     */
    public OnlineMediaSelectorToolBarUI(MainEditorUI topUI, OnlineMediaSelectorUI ui) {
        super(topUI, ui);
        onlineMediaUI = ui;
        setPlayerControls(true);
        setDeviceSelelectorControls(true);
    }

    /**
     * The own buttons of this toolbar: none, the sub-editors bring theirs.
     */
    @Override
    public void populateToolBar(ToolBar toolBar) {
    }

    /**
     * Create the toolbar of a sub-editor in this toolbar, hidden until its editor becomes current.
     * The common part of the sub-toolbar (player, device selector, help, logo) is left out:
     * this toolbar shows it once.
     *
     * @param sub the sub-editor
     * @param subBar its toolbar
     */
    public void attachToolbar(MainPane sub, AbstractToolBarUI subBar) {
        if (getUIBar() == null || getUIBar().isDisposed()) {
            return;
        }
        if (stack == null) {
            stack = new Composite(getUIBar(), SWT.NONE);
            Skinner.getInstance().skinThis(null, stack);
            stackLayout = new StackLayout();
            stack.setLayout(stackLayout);
            stack.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            // between the own toolbar (player buttons) and the common bar (device, help, logo)
            Control[] children = getUIBar().getChildren();
            if (children.length > 1) {
                stack.moveAbove(children[1]);
            }
        }
        subBar.setPlayerControls(false);
        subBar.setDeviceSelelectorControls(false);
        subBar.setHelpControls(false);
        subBar.setTreeControls(false);
        Composite subBarComp = subBar.createToolBar(stack);
        // hide the (logo only) common part of the sub-toolbar
        Control[] subChildren = subBarComp.getChildren();
        for (int i = 0; i < subChildren.length; i++) {
            if (!(subChildren[i] instanceof ToolBar)) {
                GridData gd = new GridData();
                gd.exclude = true;
                subChildren[i].setLayoutData(gd);
                subChildren[i].setVisible(false);
            }
        }
        subBars.put(sub, subBar);
        if (currentPane == null || currentPane == sub) {
            showBar(sub);
        }
    }

    /**
     * Show the toolbar of a sub-editor.
     *
     * @param current the sub-editor now shown
     */
    public void switchTab(MainPane current) {
        currentPane = current;
        showBar(current);
    }

    private void showBar(MainPane pane) {
        if (stack == null || stack.isDisposed()) {
            return;
        }
        AbstractToolBarUI bar = subBars.get(pane);
        if (bar != null && bar.getUIBar() != null) {
            stackLayout.topControl = bar.getUIBar();
            stack.setVisible(true);
        } else {
            stackLayout.topControl = null;
        }
        stack.layout(true);
        getUIBar().layout(true);
    }

    /**
     * Forward the selection change to the toolbar of the current sub-editor.
     */
    @Override
    public void selectionChange(AbstractActiveAction action) {
        MainPane pane = currentPane;
        if (pane == null) {
            pane = onlineMediaUI.getCurrentEditor();
        }
        if (pane != null) {
            AbstractToolBarUI bar = subBars.get(pane);
            if (bar != null) {
                bar.selectionChange(action);
            }
        }
        selectionChangeCommonBar(action);
    }

    @Override
    public void changeLanguage() {
        super.changeLanguage();
        for (AbstractToolBarUI bar : subBars.values()) {
            bar.changeLanguage();
        }
    }
}
