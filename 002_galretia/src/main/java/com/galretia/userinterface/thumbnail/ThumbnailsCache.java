/*
 * Disk-backed cache of JPEG thumbnails kept in a "thumbnails" folder under the download cache
 * path. A lookup first loads an existing file. Otherwise it scales an image extracted from the
 * media, or for audio without an inline image it may search and download album art. When no source
 * image is found, a per-type placeholder icon is written in its place. Work on one MediaReference
 * is serialised by locking on that reference, and audio album-art paths get an extra per-path lock
 * shared through vLocks. Each returned Image is newly created, so the caller must dispose it.
 */
package com.galretia.userinterface.thumbnail;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.ImageTools;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public final class ThumbnailsCache {

   private static final String THUMBWAITINGICON = "96-unknown.png";
   private static final String NOTHUMBGICON = "96-nothumbnail.png";
   private static final String NOTHUMBGICONAUDIO = "96-nothumbnail-audio.png";
   private static final String NOTHUMBGICONVIDEO = "96-nothumbnail-video.png";
   private static final String NOTHUMBGICONPHOTO = "96-nothumbnail-photo.png";
   private static final String NOTHUMBGICONPODCAST = "96-nothumbnail-podcast.png";

   private static final boolean NATIVETHUMBNAIL = true;

   private static ThumbnailsCache theInstance = null;

   private String sCachePath = "";

   private int defaultThumbSize = Thumbnail.IMAGETHUMBSIZE;

   /**
    * Holds the album-art paths being generated right now; the String instance stored here serves
    * as the shared lock for that path.
    */
   private Vector<String> vLocks = new Vector<String>();

   private ThumbnailsCache() {
      super();
      sCachePath = SystemProperties.getInstance().getDownloadCachePath() + "thumbnails" + File.separatorChar;
      FileHelper.checkAndCreate(sCachePath);
   }

   /**
    * Created lazily on first access; the constructor also creates the cache folder.
    */
   public static ThumbnailsCache getInstance() {
      if (theInstance == null) {
         theInstance = new ThumbnailsCache();
      }
      return theInstance;
   }

   /**
    * For audio without an inline image, the shared album-art path is checked as a second chance
    * after the per-media path.
    */
   public boolean hasThumbnail(MediaReference mediaReference) {
      if (mediaReference != null) {
         synchronized (mediaReference) {
            if (FileHelper.fileExist(getThumbnailPath(mediaReference, false))) {
               return true;
            }
            if (mediaReference.getType() == MediaReference.TYPE_AUDIO &&
                mediaReference.hasInlineImage() == false) {
               if (FileHelper.fileExist(getThumbnailPath(mediaReference, true))) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Follows the same lookup order as hasThumbnail. If nothing is cached it returns the
    * placeholder icon path, which is null when that icon file is missing.
    */
   public String getThumbnailPath(MediaReference mediaReference) {
      if (mediaReference != null) {
         synchronized (mediaReference) {
            String pathThumb = getThumbnailPath(mediaReference, false);
            if (FileHelper.fileExist(pathThumb)) {
               return pathThumb;
            }
            if (mediaReference.getType() == MediaReference.TYPE_AUDIO &&
                mediaReference.hasInlineImage() == false) {
               pathThumb = getThumbnailPath(mediaReference, true);
               if (FileHelper.fileExist(pathThumb)) {
                  return pathThumb;
               }
            }
         }
      }
      return getNewEmptyImagePath(mediaReference);
   }

   /**
    * On Windows, native generation through ImageTools is tried first. Its null result, from a
    * failed native call or an unloadable output, falls through to Java scaling.
    */
   private Image generateThumbnailImage(Display display, String filePath, String thumbnailPath) {
      Image thumbImage = null;
      if (SystemProperties.isWindows()) {
         thumbImage = generateNativeThumbnailImage(display, filePath, thumbnailPath);
      }
      if (!SystemProperties.isWindows() ||
          thumbImage == null) {
         thumbImage = generateJavaThumbnailImage(display, filePath, thumbnailPath);
      }
      return thumbImage;
   }

   private Image generateJavaThumbnailImage(Display display, String filePath, String thumbnailPath) {
      return generateThumbnailImage(display, filePath, thumbnailPath,
         defaultThumbSize);
   }

   private Image generateNativeThumbnailImage(Display display, String filePath,
      String thumbnailPath) {
      if (!NATIVETHUMBNAIL) {
         return generateJavaThumbnailImage(display, filePath, thumbnailPath);
      }
      // ImageTools writes the thumbnail file itself; it is then loaded back from disk. A null
      // display yields null even though the file was written.
      if (!ImageTools.createThumbnail(filePath, thumbnailPath, defaultThumbSize)) {
         return null;
      }
      Image newImage = null;
      try {
         if (display != null) {
            newImage = new Image(display, thumbnailPath);
            if (newImage == null) {
               return null;
            }
         }
      } catch (SWTException e) {
         newImage = null;
      }

      return newImage;
   }

   public Image getThumbnail(Display display, MediaReference mediaReference) {
      return getThumbnail(display, mediaReference, null, false);
   }

   public void generateThumbnail(MediaReference mediaReference) {
      Image image = getThumbnail(Display.getDefault(), mediaReference, null, false);
      if (image != null) {
         image.dispose();
      }
   }

   public Image getThumbnail(Display display, MediaReference mediaReference, boolean searchInternet) {
      return getThumbnail(display, mediaReference, null, searchInternet);
   }

   /**
    * Photos ignore checkAlbumArt and always use th_<id>.jpg. Every other type uses the file name
    * from AlbumArtManager, so media that share album art can share one file.
    */
   public String getThumbnailPath(MediaReference mediaReference, boolean checkAlbumArt) {
      String thumbnailPath = sCachePath + "th_"
                             +
                             AlbumArtManager.getInstance().getAlbumArtFileName(mediaReference, checkAlbumArt);
      if (mediaReference.getType() == MediaReference.TYPE_PHOTO) {
         String mediaRefId = mediaReference.getId();
         thumbnailPath = sCachePath + "th_" + mediaRefId + ".jpg";
      }
      return thumbnailPath;
   }

   public Image getThumbnail(Display display, MediaReference mediaReference,
      ProgressIndicator progressIndicator, boolean searchInternet) {
      if (mediaReference == null) {
         return null;
      }

      synchronized (mediaReference) {
         String thumbnailPath = getThumbnailPath(mediaReference, false);
         // An existing but unreadable file gives null; it is not regenerated.
         if (FileHelper.fileExist(thumbnailPath)) {
            try {
               return new Image(display, thumbnailPath);
            } catch (SWTException e) {
               return null;
            }
         }

         // Build the thumbnail from an image extracted from the media itself
         if (mediaReference.hasInlineImage() ||
             mediaReference.getType() == MediaReference.TYPE_PHOTO ||
             mediaReference.getType() == MediaReference.TYPE_VIDEO) {

            FileHelper.checkAndCreate(sCachePath);
            String imageExtracted = AlbumArtManager.getInstance().extractImage(mediaReference,
               progressIndicator);
            if (imageExtracted != null &&
                FileHelper.fileExist(imageExtracted)) {
               return generateThumbnailImage(display, imageExtracted, thumbnailPath);
            }
            return generateDefaultThumbnail(display, mediaReference, imageExtracted,
               thumbnailPath);
         } else if (mediaReference.getType() == MediaReference.TYPE_AUDIO) {

            // Switches to the album-art path, which is shared by tracks of the same album. The
            // vLocks lookup makes equal path strings resolve to one lock object, so two tracks of
            // one album don't download or write the same file at once.
            thumbnailPath = getThumbnailPath(mediaReference, true);
            Object lock = null;
            synchronized (vLocks) {
               int idx = vLocks.indexOf(thumbnailPath);
               if (idx > -1) {
                  lock = vLocks.get(idx);
               } else {
                  lock = thumbnailPath;
                  vLocks.add((String) lock);
               }
            }

            synchronized (lock) {
               try {
                  if (!FileHelper.fileExist(thumbnailPath)) {
                     // The search runs only when asked and when both artist and album are
                     // non-empty. Otherwise a placeholder is returned without being saved, so a
                     // later call with searchInternet set can still search.
                     if (searchInternet &&
                         mediaReference.getArtist() != null &&
                         mediaReference.getArtist().length() > 0 &&
                         mediaReference.getAlbum() != null &&
                         mediaReference.getAlbum().length() > 0) {
                        String downloadedImage = AlbumArtManager.getInstance().searchAndDownloadAlbumArtFromAmazon(
                           mediaReference, progressIndicator, AlbumArtManager.ALBUMARTSIZE.MEDIUM);
                        if (downloadedImage != null &&
                            FileHelper.fileExist(downloadedImage)) {
                           return generateThumbnailImage(display, downloadedImage, thumbnailPath);
                        }
                        return generateDefaultThumbnail(display, mediaReference, downloadedImage,
                           thumbnailPath);
                     }
                     return getNewEmptyImage(display, mediaReference);
                  }
                  try {
                     return new Image(display, thumbnailPath);
                  } catch (SWTException e) {
                     return null;
                  }
               } finally {
                  // The path entry is removed after each call, so the next request for that path
                  // starts with a fresh lock.
                  synchronized (vLocks) {
                     int idx = vLocks.indexOf(lock);
                     if (idx > -1) {
                        vLocks.remove(idx);
                     }
                  }
               }
            }
         }
      }
      // Reached for media that is neither audio nor has an inline image, photo or video type.
      return null;
   }

   /**
    * Saving the placeholder as the thumbnail file lets later lookups load it directly instead of
    * repeating extraction or download. The returned image may be a blank 1x1 image when the icon
    * is missing.
    */
   private Image generateDefaultThumbnail(Display display, MediaReference mediaReference,
      String imageExtracted, String thumbnailPath) {
      Image defaultImage = getNewEmptyImage(display, mediaReference);
      ImageData imageData = defaultImage.getImageData();
      ImageLoader loader = new ImageLoader();
      loader.data = new ImageData[] { imageData };
      loader.save(thumbnailPath, SWT.IMAGE_JPEG);
      return defaultImage;
   }

   public int getDefaultThumbSize() {
      return defaultThumbSize;
   }

   /**
    * Affects only thumbnails generated afterwards. The cached file names don't include the size,
    * so existing files keep their old size.
    */
   public void setDefaultThumbSize(int defaultThumbSize) {
      this.defaultThumbSize = defaultThumbSize;
   }

   public String getCachePath() {
      return sCachePath;
   }

   private Image generateThumbnailImage(Display display, String filePath, String thumbnailPath,
      int maxThumbSize) {

      if (display == null) {
         return null;
      }

      Image fullImage = null;
      try {
         fullImage = new Image(display, filePath);
      } catch (SWTException e) {
         fullImage = null;
      }

      if (fullImage == null) {
         return null;
      }

      int srcWidth = fullImage.getBounds().width;
      int srcHeight = fullImage.getBounds().height;
      // Fits the image inside a square of maxThumbSize with its aspect kept. With 96: 800x600
      // gives ratio 1.333, above 1, so the height becomes 96 / 1.333 = 72 and the result is 96x72.
      // 600x800 gives 0.75, so the width becomes 96 * 0.75 = 72. A square source stays 96x96.
      float sourceRatio = (float) srcWidth / (float) srcHeight;
      float ratio = 1;

      int newWidth = maxThumbSize;
      int newHeight = maxThumbSize;
      if (ratio > sourceRatio) {
         newWidth = (int) (newHeight * sourceRatio);
      }
      if (ratio < sourceRatio) {
         newHeight = (int) ((float) newWidth / sourceRatio);
      }

      Image scaledImage = new Image(display, newWidth, newHeight);

      GC gc = new GC(scaledImage);
      gc.setAntialias(SWT.ON);
      gc.setInterpolation(SWT.HIGH);

      gc.drawImage(fullImage, 0, 0, srcWidth, srcHeight, 0, 0, newWidth, newHeight);
      // The GC and the full-size source are disposed here; only scaledImage survives, and it is
      // both saved as JPEG and returned.
      gc.dispose();
      fullImage.dispose();

      ImageData imageData = scaledImage.getImageData();
      ImageLoader loader = new ImageLoader();
      loader.data = new ImageData[] { imageData };
      loader.save(thumbnailPath, SWT.IMAGE_JPEG);

      return scaledImage;

   }

   /**
    * Falls back to a blank 1x1 image when the waiting icon file is absent, so the caller always
    * gets an Image to dispose.
    */
   public Image getNewWaitingImage(Display display) {
      Image waitingImage = null;
      String nothumbIconFile = UIUtil.getIconFullName(ThumbnailsCache.THUMBWAITINGICON);
      if (FileHelper.fileExist(nothumbIconFile)) {
         waitingImage = new Image(display, nothumbIconFile);
      } else {
         waitingImage = new Image(display, 1, 1);
      }
      return waitingImage;
   }

   public Image getNewEmptyImage(Display display, MediaReference mediaReference) {
      Image newImage = null;
      String nothumbIconFile = getNewEmptyImagePath(mediaReference);
      if (nothumbIconFile != null && FileHelper.fileExist(nothumbIconFile)) {
         newImage = new Image(display, nothumbIconFile);
      } else {
         newImage = new Image(display, 1, 1);
      }

      return newImage;
   }

   /**
    * The Podcast data source name, compared case-insensitively, is checked before the media type.
    * A podcast audio item therefore gets the podcast icon, and unknown types keep the generic
    * icon.
    */
   public String getNewEmptyImagePath(MediaReference mediaReference) {
      String nothumbIconFile = UIUtil.getIconFullName(ThumbnailsCache.NOTHUMBGICON);
      if (mediaReference != null) {
         if (mediaReference.getDataSourceName().equalsIgnoreCase("Podcast")) {
            nothumbIconFile = UIUtil.getIconFullName(ThumbnailsCache.NOTHUMBGICONPODCAST);
         } else if (mediaReference.getType() == MediaReference.TYPE_AUDIO) {
            nothumbIconFile = UIUtil.getIconFullName(ThumbnailsCache.NOTHUMBGICONAUDIO);
         } else if (mediaReference.getType() == MediaReference.TYPE_VIDEO) {
            nothumbIconFile = UIUtil.getIconFullName(ThumbnailsCache.NOTHUMBGICONVIDEO);
         } else if (mediaReference.getType() == MediaReference.TYPE_PHOTO) {
            nothumbIconFile = UIUtil.getIconFullName(ThumbnailsCache.NOTHUMBGICONPHOTO);
         }
      }
      if (FileHelper.fileExist(nothumbIconFile)) {
         return nothumbIconFile;
      }
      return null;
   }
}
