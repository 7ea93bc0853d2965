/*
 * Builds the photo library toolbar with player controls turned off and, when the thumbnails
 * feature is enabled, a single check item for switching views. The constructor stores the feature
 * flag that populateSpecificToolBar reads. The item's checked state is the inverse of the stored
 * PHOTOLIBLISTVISIBLE value, and each click calls toggleList on the owning PhotoLibUI.
 */
package com.galretia.userinterface.medialibs.photo;

import com.galretia.userinterface.medialibs.MediaLibToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class PhotoLibToolBarUI extends MediaLibToolBarUI {

    private ToolItem itemList;
    /**
     * Set from the thumbnails feature in the constructor; when false, populateSpecificToolBar adds
     * nothing to the toolbar.
     */
    private boolean thumbnails = false;

    public PhotoLibToolBarUI(MainEditorUI topUI, PhotoLibUI mediaLibUIPl) {
        super(topUI, mediaLibUIPl);
        setPlayerControls(false);
        setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());
    }

    protected void populateSpecificToolBar(ToolBar toolBar) {
        if (hasThumbnails()) {
            createThumbnailsControls(toolBar);
        }
    }

    /**
     * Photo-specific key; the video toolbar returns VIDEOLIBSHOWALL instead.
     */
    protected String getShowAllProperties() {
        return "PHOTOLIBSHOWALL";
    }




    /**
     * Thumbnail mode (de)activation
     * @param toolBar substrate toolbar for the control
     */
    protected void createThumbnailsControls(ToolBar toolBar) {
        itemList = new ToolItem(toolBar, SWT.CHECK);
        itemList.setSelection(true);
        itemList.setImage(UIUtil.blendIcon(toolBar, "24-thumbnails.png")); // NON-NLS
        UIUtil.setHotImage(toolBar, itemList, "24-thumbnails-hot.png");
        itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails"));
        // The item ends up checked only when PHOTOLIBLISTVISIBLE is false; with no stored value,
        // the default of true leaves it unchecked.
        itemList.setSelection(!ApplicationProperties.getInstance().getBooleanValue(true, "PHOTOLIBLISTVISIBLE"));

        // The cast expects this toolbar to belong to a PhotoLibUI, which is the type the
        // constructor accepts.
        itemList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ((PhotoLibUI) getMediaLibUI()).toggleList();
            }
        });
    }

    public void setThumbnailsControl(boolean hasThumbnails) {
        this.thumbnails = hasThumbnails;
    }

    public boolean hasThumbnails() {
        return thumbnails;
    }
}
