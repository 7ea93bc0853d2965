/*
 * Builds the toolbar for the audio/video library, adding a thumbnails toggle and a CD rip button
 * when the matching system features are enabled. The constructor turns on player controls and
 * records the thumbnails feature flag, which populateSpecificToolBar reads when it builds the
 * specific items. The thumbnails toggle calls toggleList on the owning AudioVideoLibUI, and the CD
 * rip button opens a CdRipDialog on the main shell.
 */
package com.galretia.userinterface.medialibs.audiovideo;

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

public final class AudioVideoLibToolBarUI extends MediaLibToolBarUI {

  private ToolItem itemList;
  /**
   * Read by hasThumbnails, so it must be set before populateSpecificToolBar runs to get the
   * thumbnails toggle.
   */
  private boolean thumbnails = false;
  private ToolItem itemCdRip;

  public AudioVideoLibToolBarUI(MainEditorUI topUI, AudioVideoLibUI audioVideoLibUI) {
    super(topUI, audioVideoLibUI);

    setPlayerControls(true);
    setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());
  }

  @Override
  protected void populateSpecificToolBar(final ToolBar toolbar) {
    if(hasThumbnails()) {
      createThumbnailsControls(toolbar);
    }

    if(SystemProperties.getInstance().hasFeatureCdRip()) {
      // The separator is added only together with the CD rip button, so it never shows up without
      // something after it.
      new ToolItem(toolbar, SWT.SEPARATOR);
      createCdRipControls(toolbar);
    }

  }

  @Override
  protected String getShowAllProperties() {
    // Property key handed to the base toolbar for its show-all setting.
    return "AUDIOVIDEOLIBSHOWALL";
  }

  protected void createThumbnailsControls(final ToolBar toolbar) {
    itemList = new ToolItem(toolbar, SWT.CHECK);
    // This initial selection is overwritten a few lines below by the saved list visibility.
    itemList.setSelection(true);
    itemList.setImage(UIUtil.blendIcon(toolbar, "24-thumbnails.png"));
    UIUtil.setHotImage(toolbar, itemList, "24-thumbnails-hot.png");
    itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails"));
    // The item is checked when the list is hidden: with no saved value the default is true (list
    // visible), so it starts unchecked.
    itemList.setSelection(!ApplicationProperties.getInstance().getBooleanValue(true, "AUDIOVIDEOLIBLISTVISIBLE"));
    itemList.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent se) {
        ((AudioVideoLibUI) getMediaLibUI()).toggleList();
      }
    });
  }

  public void setThumbnailsControl(boolean thumbnails) {
    this.thumbnails = thumbnails;
  }

  public boolean hasThumbnails() {
    return thumbnails;
  }

  protected void createCdRipControls(final ToolBar toolbar) {
    itemCdRip = new ToolItem(toolbar, SWT.PUSH);
    itemCdRip.setImage(UIUtil.blendIcon(toolbar, "24-cdrip.png"));
    UIUtil.setHotImage(toolbar, itemCdRip, "24-cdrip-hot.png");
    itemCdRip.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CdRip"));
    itemCdRip.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent se) {
        // Disabled while the dialog is in use so a second click cannot start another rip dialog.
        itemCdRip.setEnabled(false);
        CdRipDialog dlg = new CdRipDialog(getTopUI().getShell(), getTopUI());
        dlg.setNoTopWindow(false);
        dlg.open();
        // The toolbar can be disposed by this point, and SWT throws if setEnabled is called on a
        // disposed widget.
        if(!itemCdRip.isDisposed()) {
          itemCdRip.setEnabled(true);
        }
      }
    });
  }

}
