/*
 * SWT tile that shows an image label above a caption label in a fixed 96 by 120 pixel cell and
 * draws a selection highlight behind both. The paint listener picks the highlight colour from the
 * selected flag and from whether the parent has focus, then pushes it to both children. Mouse
 * listeners and menus registered on the tile are also attached to the two children, so the tile
 * reacts as one widget. The image shown in the label is disposed together with the label.
 */
package com.galretia.userinterface.thumbnail;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public final class Thumbnail extends Composite {

   private Label thumb;
   private DDCLabel caption;
   private Color bgSelect = null;
   private Color bgSelect2 = null;
   private Color fgCaption = null;
   private boolean selected = false;

   /**
    * With a zero margin and a 24 pixel caption, the derived sizes are a 96 pixel width and a 96 +
    * 24 = 120 pixel height for the whole tile.
    */
   public static final int IMAGETHUMBSIZE = 96;
   private static final int THUMBMARGIN = 0;
   private static final int CAPTIONHEIGHT = 24;
   private static final int THUMBWIDTH = Thumbnail.IMAGETHUMBSIZE;
   private static final int THUMBHEIGHT = Thumbnail.THUMBWIDTH + Thumbnail.CAPTIONHEIGHT;
   public static final int GTHUMBWIDTH = Thumbnail.THUMBWIDTH + 2 * Thumbnail.THUMBMARGIN;
   public static final int GTHUMBHEIGHT = Thumbnail.THUMBHEIGHT;
   private static final String DATAKEYTOOLTIP = "TIP_TEXT";

   public Thumbnail(Composite parent, int style) {
      super(parent, style);
      Skinner.getInstance().skinThis(".thumbnail", this);
      GridLayout layout = new GridLayout(1, false);
      layout.marginWidth = Thumbnail.THUMBMARGIN;
      layout.marginHeight = Thumbnail.THUMBMARGIN;
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      setLayout(layout);
      // Grid layout data is set only when the parent uses a GridLayout; with any other parent
      // layout the tile gets no size hints.
      if (parent.getLayout() instanceof GridLayout) {
         GridData gridDataThumb = new GridData(SWT.FILL, SWT.CENTER, true, true);
         gridDataThumb.minimumWidth = Thumbnail.GTHUMBWIDTH;
         gridDataThumb.widthHint = Thumbnail.GTHUMBWIDTH;
         gridDataThumb.minimumHeight = Thumbnail.GTHUMBHEIGHT;
         gridDataThumb.heightHint = Thumbnail.GTHUMBHEIGHT;
         setLayoutData(gridDataThumb);
      }

      thumb = new Label(this, SWT.NO_BACKGROUND);
      Skinner.getInstance().skinThis(null, thumb);
      thumb.setAlignment(SWT.CENTER);
      GridData gridDataPhoto = new GridData(GridData.FILL, GridData.FILL, true, true);
      gridDataPhoto.widthHint = Thumbnail.THUMBWIDTH;
      gridDataPhoto.heightHint = Thumbnail.IMAGETHUMBSIZE;
      thumb.setLayoutData(gridDataPhoto);
      thumb.setSize(Thumbnail.THUMBWIDTH, Thumbnail.IMAGETHUMBSIZE);

      caption = new DDCLabel(this, SWT.NO_BACKGROUND | SWT.LEFT);
      Skinner.getInstance().skinThis(".caption", caption);
      GridData gridDataCaption = new GridData(SWT.CENTER, SWT.BOTTOM, false, true);
      gridDataCaption.minimumWidth = Thumbnail.GTHUMBWIDTH;
      gridDataCaption.widthHint = Thumbnail.THUMBWIDTH;
      gridDataCaption.heightHint = CAPTIONHEIGHT;
      caption.setLayoutData(gridDataCaption);
      // Saved after skinning so that setCaptionTextAndIcon can restore the skinned colour after
      // showing the caption in gray.
      fgCaption = caption.getForeground();

      Skinner.SkinStyle style1 = Skinner.getInstance().getStyleFromControl(this);
      // A skin-defined selection colour is used in both the focused and unfocused state. Otherwise
      // the system list-selection colour is used when the parent has focus, and the light shadow
      // colour when it does not.
      if (style1.getBackgroundColorSelect() != null) {
         bgSelect = style1.getBackgroundColorSelect();
         bgSelect2 = bgSelect;
      } else {
         bgSelect = getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
         bgSelect2 = getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
      }

      // The label owns its image: whatever image it holds when it is disposed is disposed as well.
      // Images replaced earlier through setImage stay with the caller.
      thumb.addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            Image image = ((Label) e.widget).getImage();
            if (image != null) {
               ((Label) e.widget).setImage(null);
               image.dispose();
            }
         }
      });

      addPaintListener(new PaintListener() {
         public void paintControl(PaintEvent e) {
            GC gc = e.gc;

            // When the tile is not selected, toUse stays null, so nothing is filled and both
            // children get a null background, which restores their default.
            Color toUse = null;
            if (selected) {
               if (getParent().isFocusControl()) {
                  toUse = bgSelect;
               } else {
                  toUse = bgSelect2;
               }
            }
            if (toUse != null) {
               gc.setBackground(toUse);
               gc.fillRectangle(e.x, e.y, e.width, e.height);
            }
            thumb.setBackground(toUse);
            caption.setBackground(toUse);
         }
      });
   }

   public Image getImage() {
      return thumb.getImage();
   }

   /**
    * layout(false) lays the children out again without flushing cached sizes.
    */
   public void setImage(Image image) {
      thumb.setImage(image);
      layout(false);
   }

   /**
    * Only stores the flag; the redraw call runs the paint listener, which applies the colours.
    */
   public void setSelected(boolean selected) {
      this.selected = selected;
      redraw();
   }

   /**
    * The adapter rewrites e.widget from the child label to this tile before forwarding, so the
    * listener sees clicks on the picture or caption as clicks on the tile. Only mouseDown and
    * mouseDoubleClick are forwarded from the children.
    */
   public void addMouseListener(final MouseListener listener) {
      super.addMouseListener(listener);
      MouseAdapter mouseAdapter = new MouseAdapter() {
         public void mouseDown(MouseEvent e) {
            e.widget = ((Control) e.widget).getParent();
            listener.mouseDown(e);
         }

         public void mouseDoubleClick(MouseEvent e) {
            e.widget = ((Control) e.widget).getParent();
            listener.mouseDoubleClick(e);
         }
      };
      thumb.addMouseListener(mouseAdapter);
      caption.addMouseListener(mouseAdapter);
   }

   /**
    * The caption text is also stored as widget data under DATAKEYTOOLTIP, so the caption carries
    * its full text as tooltip data.
    */
   public void setCaptionText(String text) {
      caption.setText(text);
      caption.setData(DATAKEYTOOLTIP, text);
      layout();
   }

   /**
    * The newRelease flag only switches the caption foreground between system gray and the saved
    * skin colour.
    */
   public void setCaptionTextAndIcon(String text, Image image, boolean newRelease) {
      caption.setImage(image);
      setCaptionText(text);
      if (newRelease) {
         caption.setForeground(caption.getDisplay().getSystemColor(SWT.COLOR_GRAY));
      } else {
         caption.setForeground(fgCaption);
      }
   }

   public void activateHoverHelp(ToolTipTracker tracker) {
      tracker.activateHoverHelp(thumb);
      tracker.activateHoverHelp(caption);
   }

   /**
    * Sets tooltip data on the image label only; the caption keeps the text stored by
    * setCaptionText.
    */
   public void setToolTipThumb(String thumbTooltip) {
      thumb.setData(DATAKEYTOOLTIP, thumbTooltip);
   }

   /**
    * The same menu is set on the tile and on both children, so a right-click anywhere on the tile
    * opens it.
    */
   public void setMenu(Menu menu) {
      super.setMenu(menu);
      thumb.setMenu(menu);
      caption.setMenu(menu);
   }
}
