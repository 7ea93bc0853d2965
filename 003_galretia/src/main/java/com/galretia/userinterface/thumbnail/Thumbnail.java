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

/**
 * Thumbnail consists of a label to contain the thumbnail image (thumb) and a
 * label to contain a caption (caption).
 * 
 * 
 */
public final class Thumbnail extends Composite {
   // the elements of this composite
   private Label thumb;
   private DDCLabel caption;

   // assume a selected thumbnail will be highlighted in the usual selection
   // colors, unless stylesheet overrides that.
   private Color bgSelect = null;
   private Color bgSelect2 = null;

   // default color for caption foreground - will change in thumbnails selectd
   // - to let an image appear instead
   private Color fgCaption = null;

   private boolean selected = false;

   // declare public so accessible by callers
   public static final int IMAGETHUMBSIZE = 96;
   private static final int THUMBMARGIN = 0;
   private static final int CAPTIONHEIGHT = 24;
   private static final int THUMBWIDTH = IMAGETHUMBSIZE;
   /**
    * 96 for the image plus 24 for the caption plus 2 * 0 margin gives 120.
    */
   private static final int THUMBHEIGHT = 120; // (IMAGETHUMBSIZE) + CAPTIONHEIGHT + (2 * THUMBMARGIN)
   // also make accesible for calculating grid cell size
   public static final int GTHUMBWIDTH = IMAGETHUMBSIZE;
   public static final int GTHUMBHEIGHT = THUMBHEIGHT;

   // this is the key used to store the tooltip text of the thumbnail image
   private static final String DATAKEYTOOLTIP = "TIP_TEXT";

   /**
    * Creates a new instance of the Thumbnail
    * 
    * @param parent
    *              : this should be an object which is correct to use as a
    *              parent of this composite
    * @param style
    *              : the style of this object - Composite style SWT constants
    */
   public Thumbnail(final Composite parent, final int style) {
      super(parent, style);

      Skinner.getInstance().skinThis(".thumbnail", this);
      
      GridLayout grid = new GridLayout(1, false);
      grid.marginWidth = 0; // we want to be packed tightly
      grid.marginHeight = 0; // ..
      grid.verticalSpacing = 0;
      grid.horizontalSpacing = 0;
      setLayout(grid);

      // Grid data is only attached when the parent uses GridLayout; a parent with any other layout
      // gets no size hints from here.
      if (parent.getLayout() instanceof GridLayout) {
         final GridData cData = new GridData(GridData.FILL, SWT.CENTER, true, true);         
         
         cData.minimumWidth = THUMBWIDTH;
         cData.widthHint = THUMBWIDTH;
         cData.minimumHeight = THUMBHEIGHT;
         cData.heightHint = THUMBHEIGHT;
         
         this.setLayoutData(cData);
      }

      this.thumb = new Label(this, SWT.NO_BACKGROUND);

      Skinner.getInstance().skinThis(null, thumb);      
      thumb.setAlignment(SWT.CENTER);
      
      // the layouting properties of the 'image' are independent,
      // and *can* be independent of the width of the thumbnail cell.      
      final GridData iData = new GridData(GridData.FILL, GridData.FILL, true, true);
      // With THUMBMARGIN at 0 the image area is 96 by 96.
      iData.widthHint = (IMAGETHUMBSIZE - (THUMBMARGIN * 2));
      iData.heightHint = (IMAGETHUMBSIZE - (THUMBMARGIN * 2));
      this.thumb.setLayoutData(iData);

      // makes the thumbnail position based on the centre
      this.thumb.setSize(IMAGETHUMBSIZE - (THUMBMARGIN * 2), IMAGETHUMBSIZE - (THUMBMARGIN * 2));         
      
      // CAPTION
      caption = new DDCLabel(this, SWT.NO_BACKGROUND | SWT.LEFT);      
      Skinner.getInstance().skinThis(".caption", caption);
      
      final GridData tData = new GridData(SWT.CENTER, SWT.BOTTOM, false, true);      
      tData.minimumWidth  = THUMBWIDTH;
      tData.widthHint  = THUMBWIDTH;
      tData.heightHint = CAPTIONHEIGHT;      
      caption.setLayoutData(tData);
       
      // This is read after the caption has been skinned, so restoring it in setCaptionTextAndIcon
      // gives the skinned colour rather than the platform default.
      fgCaption = caption.getForeground();

      // compute the skin for the selection
      final Skinner.SkinStyle style2 = Skinner.getInstance().getStyleFromControl(this);
      // A stylesheet selection colour is used whether or not the parent has focus. Without one,
      // system colours are used; these belong to the display and must not be disposed.
      if (style2.getBackgroundColorSelect() != null) {
         this.bgSelect = style2.getBackgroundColorSelect();
         // the background when not in focus is the same as when in focus for Thumbnails
         this.bgSelect2 = this.bgSelect;
      } else {
         this.bgSelect = this.getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
         this.bgSelect2 = this.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
      }
      
      // Destroy any images applied to thumbnail.
      thumb.addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            // The thumbnail owns its image: whatever was passed to setImage is disposed along with
            // the label. The same image must therefore not be shown in another widget or disposed
            // by the caller.
            Image thumbImage = ((Label)e.widget).getImage();
            if (thumbImage != null) {
               ((Label)e.widget).setImage(null);
               thumbImage.dispose();
            }
         }
      });
      
      this.addPaintListener(new PaintListener(){
         public void paintControl(PaintEvent e) {
            final GC gc = e.gc;
            Color selColor = null;
            if (Thumbnail.this.selected) {
               // The highlight depends on whether the parent holds focus, not this thumbnail.
               // bgSelect2 is used while some other control has focus.
               if (getParent().isFocusControl()){
                  selColor = Thumbnail.this.bgSelect;
               } else {
                  selColor = Thumbnail.this.bgSelect2;
               }
            }
            if (selColor != null){
               gc.setBackground(selColor);
               gc.fillRectangle(e.x, e.y, e.width, e.height);
            }
            // When the thumbnail is not selected, selColor is null, which puts both labels back to
            // their default backgrounds. This way deselecting also clears the highlight behind the
            // children.
            thumb.setBackground(selColor);
            caption.setBackground(selColor);
         }
         
      });
   }

   /**
    * Returns the image currently in the thumb Label
    * 
    * @return : image in thumb, or null if no image
    */
   public Image getImage() {
      return (this.thumb.getImage());
   }

   /**
    * Sets the image used for this by the thumb Label.
    * 
    * @param image :
    *              the image to be set.
    */
   public void setImage(final Image image) {
      this.thumb.setImage(image);
      
      // false keeps the cached child sizes; the image label's size comes from its fixed width and
      // height hints.
      this.layout(false);
   }

   /**
    * sets whether this thumbnail is selected or not and redraws it
    * 
    * @param selected
    *              the new selection state
    */
   public void setSelected(final boolean selected) {
      // Only the flag changes here; the paint listener reads it on the next repaint.
      this.selected = selected;
      this.redraw();
   }

   // override the addMouseListener method because the Label's should be
   // used to determine events on the Composite (not its contents)
   @Override
   public void addMouseListener(final MouseListener listener) {
      // Clicks on the composite's own area reach the listener directly; clicks on the labels go
      // through the adapter below.
      super.addMouseListener(listener);
      final MouseAdapter adapter = new MouseAdapter() {
         // the event is passed on with its source redefined to be the
         // Composite (not the Label).
         @Override
         public void mouseDown(final MouseEvent e) {
            // The labels are children of this composite, so getParent() makes the listener see the
            // Thumbnail as the source. Only mouseDown and mouseDoubleClick are forwarded from the
            // labels.
            e.widget = ((Control) e.widget).getParent();
            listener.mouseDown(e);
         }

         @Override
         public void mouseDoubleClick(final MouseEvent e) {
            e.widget = ((Control) e.widget).getParent();
            listener.mouseDoubleClick(e);
         }
      };
      this.thumb.addMouseListener(adapter);
      this.caption.addMouseListener(adapter);
   }

   /**
    * 
    * @param text
    * The caption to be displayed under the thumbnail image
    */
   public void setCaptionText(final String text) {
      this.caption.setText(text);
      this.layout();
   }

   /**
    * sets the caption text and the icon for this thumbnail
    * 
    * @param text
    * the caption
    * @param icon
    * the 'new photo' indicator icon
    * @param selected
    * whether captions is selected or not
    */
   public void setCaptionTextAndIcon(final String text,
         final Image icon,final boolean selected) {
      // The icon is set before the text because setCaptionText lays out again, and that layout
      // then takes the icon into account.
      this.caption.setImage(icon);
      this.setCaptionText(text);      
      // This only recolours the caption text; the highlight drawn by the paint listener follows
      // setSelected alone.
      if (selected)
         // if it is selected, change the foreground to gray.
         this.caption.setForeground(this.caption.getDisplay().getSystemColor(SWT.COLOR_GRAY));
      else 
      // if it is not selected, change foreground to normal.
         this.caption.setForeground(this.fgCaption);
   }

   /**
    * Tells the thumbnail to show hover help for thumb itself. Note. The caption
    * is a DDC Control and therefore caters for its own hover help.
    * 
    * @param tracker
    *              the tracker
    */
   public void activateHoverHelp(final ToolTipTracker tracker) {
      tracker.activateHoverHelp(this.thumb);
   }

   /**
    * Sets the text to be displayed in the hover help text that is displayed. The
    * text will only be displayed if a tooltip is activated
    * 
    * @param text
    *              The text to add to the Help text for the thumb.
    */
   public void setToolTipThumb(final String text) {
      // This only stores the text on the thumb label under DATAKEYTOOLTIP; nothing in this class
      // displays it.
      this.thumb.setData(DATAKEYTOOLTIP, text);
   }
   
   @Override
   public void setMenu(Menu menu){
      // The menu is set on both labels too, so a right-click on the image or the caption opens the
      // same menu.
      super.setMenu(menu);
      thumb.setMenu(menu);
      caption.setMenu(menu);
   }
}
