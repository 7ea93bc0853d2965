/*
 * Builds the audio library's toolbar on top of the shared media library toolbar. The constructor
 * turns on the player controls and records whether the thumbnails toggle is wanted.
 * populateSpecificToolBar then adds that toggle, and, when the CD rip feature is enabled, a
 * separator and a CD rip button. The toggle asks the owning AudioLibUI to switch its list, and the
 * rip button opens a CD rip dialog on the main window's shell.
 */
package com.galretia.userinterface.medialibs.audio;

import com.galretia.userinterface.cdrip.CdRipDialog;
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

public final class AudioLibToolBarUI extends MediaLibToolBarUI {

    private ToolItem itemList;
    /**
     * Defaults to false and is only read by populateSpecificToolBar, so a value given through
     * setThumbnailsControl has an effect only if it is set before the toolbar is populated.
     */
    private boolean  thumbnails = false;

    private ToolItem itemCdRip;

    /**
     * Creates a new instance of AudioLibToolBarUI
     */
    public AudioLibToolBarUI(MainEditorUI top, AudioLibUI mediaLibUI) {
        super(top, mediaLibUI);
        setPlayerControls(true);
        setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());
    }

    /* (non-Javadoc)
    * @see com.galretia.userinterface.medialibs.MediaLibToolBarUI#populateSpecificToolBar(org.eclipse.swt.widgets.ToolBar)
    */
    @Override
    protected void populateSpecificToolBar(ToolBar toolbar) {

        if (thumbnails) {
            createThumbnailsControls (toolbar);
        }

        // The separator is added only together with the CD rip button, so it never ends the
        // toolbar on its own.
        if (SystemProperties.getInstance().hasFeatureCdRip()) {
            new ToolItem (toolbar, SWT.SEPARATOR);
            createCdRipControls(toolbar);
        }
    }

    @Override
    protected String getShowAllProperties () {
        return "AUDIOLIBSHOWALL";
    }

    protected void createThumbnailsControls (ToolBar toolbar) {
        itemList = new ToolItem(toolbar, SWT.CHECK);
        itemList.setSelection(true);

        itemList.setImage(UIUtil.getIcon(toolbar.getDisplay(), "24-thumbnails.png"));
        UIUtil.setHotImage(toolbar, itemList, "24-thumbnails-hot.png");
        itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails"));
        // The check state is the inverse of the stored AUDIOLIBLISTVISIBLE flag, which defaults to
        // true: with no stored value the list is visible and the toggle starts unchecked.
        itemList.setSelection(!ApplicationProperties.getInstance().getBooleanValue(true, "AUDIOLIBLISTVISIBLE"));

        itemList.addSelectionListener(new SelectionAdapter() {
            // The handler ignores the item's new check state and just calls toggleList, so the
            // toggle and the list stay in step only because each click flips both.
            public void  widgetSelected(SelectionEvent event) {
                ((AudioLibUI) getMediaLibUI()).toggleList();
            }
        });
    }

    public  void  setThumbnailsControl (boolean thumbnails) {
        this.thumbnails = thumbnails;
    }

    protected void createCdRipControls (ToolBar toolbar) {
        itemCdRip = new ToolItem(toolbar, SWT.PUSH);
        itemCdRip.setImage(UIUtil.getIcon(toolbar.getDisplay(), "24-cdrip.png"));
        UIUtil.setHotImage(toolbar, itemCdRip, "24-cdrip-hot.png");
        itemCdRip.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CdRip"));

        itemCdRip.addSelectionListener (new SelectionAdapter() {
            public void  widgetSelected (SelectionEvent event) {
                // The button is disabled before the dialog opens and re-enabled after open
                // returns, so the dialog cannot be started again from this button while it is
                // shown.
                itemCdRip.setEnabled(false);
                CdRipDialog dialog = new CdRipDialog(getTopUI().getShell(), getTopUI());
                dialog.setNoTopWindow(false);
                dialog.open();
                // The toolbar may be disposed while the dialog is open, and SWT throws when a
                // disposed widget is changed, so re-enabling is skipped in that case.
                if (!itemCdRip.isDisposed()) {
                    itemCdRip.setEnabled(true);
                }
            }
        });
    }



}
