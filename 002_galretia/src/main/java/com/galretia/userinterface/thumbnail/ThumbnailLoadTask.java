/*
 * Background progress task that fetches one media item's thumbnail through ThumbnailsCache while a
 * placeholder image is on screen. It passes itself to the cache as the progress indicator, allows
 * an internet album-art search, keeps the result in a field for the caller, and reports the final
 * step through progress.
 */
package com.galretia.userinterface.thumbnail;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.AbstractProgressTask;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public abstract class ThumbnailLoadTask extends AbstractProgressTask {

   private MediaReference mediaReference;
   private Display display;
   private Image tempImage;
   private Image newImage;

   /**
    * tempImage is the placeholder currently shown; it is checked for disposal before and after the
    * fetch.
    */
   public ThumbnailLoadTask(Display display, MediaReference mediaReference, Image tempImage) {
      super();
      this.mediaReference = mediaReference;
      this.tempImage = tempImage;
      this.display = display;
   }

   public final void execute() {

      if (checkBeforeStart()) {
         // The fetch is skipped silently, with no progress report, when checkBeforeStart returns
         // false, the media reference is null, or the placeholder is null or already disposed.
         if (mediaReference != null && tempImage != null && !tempImage.isDisposed()) {
            newImage = ThumbnailsCache.getInstance().getThumbnail(display, mediaReference, this, true);
            // Report the step as done (4) or failed (12)
            if (newImage != null && !tempImage.isDisposed()) {
               progress(getCurrentPhase(), 100L, 4);
            } else {
               progress(getCurrentPhase(), 100L, 12);
            }
         }
      }
   }

   /**
    * Subclasses decide whether the task should still run when execute begins.
    */
   public abstract boolean checkBeforeStart();

   public final Image getTempImage() {
      return tempImage;
   }

   /**
    * Null until execute has fetched an image. A fetched image is a new Image, so whoever takes it
    * is responsible for disposing it.
    */
   public final Image getNewImage() {
      return newImage;
   }

}
