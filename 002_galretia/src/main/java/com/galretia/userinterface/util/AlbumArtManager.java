package com.galretia.userinterface.util;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.thumbnail.FFmpegThumbnailTool;
import com.galretia.utils.AlbumArtAWS;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * Specialized class to retrieve and manage 'embedded' and downloadable album art.
 * This manager handles the caching of all album art stored on disk.
 * Displaying of the album art on a GUI component is NOT this class' task.
 */
public final class AlbumArtManager {
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static AlbumArtManager mediaArtManagerInstance = null;
	
	private AlbumArtAWS aaAWS = null;
	
	private String sCachePath = "";
	
	/**
	 * Paths of music album art currently being downloaded. The String taken from this list is used
	 * as the monitor, so threads asking for the same path lock on one shared object.
	 */
	private Vector<String> vLocks = new Vector<String>();

	/**
	 * Enum with the available Sizes for the Album Art.  <br>
	 */
	public static enum ALBUMARTSIZE {
		SMALL, MEDIUM, LARGE
	}
	
	
	/**
	 * Singleton pattern only allows one instance.  <br>
	 * 
	 */
	private AlbumArtManager() {
		// Ends with a separator so generated file names can be appended directly.
		sCachePath = SystemProperties.getInstance().getDownloadCachePath() + "thumbnails" + File.separatorChar;
		aaAWS = new AlbumArtAWS();
	}
	
	public static AlbumArtManager getInstance() {
		if (mediaArtManagerInstance ==  null)
			mediaArtManagerInstance = new AlbumArtManager();
		
		return mediaArtManagerInstance;
	}
	
	/**
	 * calculates the file name of a given media reference downloaded album art.  <br>
	 * 
	 * @param sFolderName the name of the parent folder
	 * @param sTitle the title of the media
	 * @param sArtist the artist
	 * @param sAlbum the album
	 * @return the calculated file name
	 */
	private String calcAlbumArtFileName(String sFolderName, String sTitle, String sArtist, String sAlbum) {
		// Returns null only when artist, album and title are all null or empty. A folder name
		// alone is not enough to build a name.
		if (((sArtist == null) || (sArtist.length()  == 0)) &&
			((sAlbum  == null) || (sAlbum.length()   == 0)) &&
			((sTitle  == null) || (sTitle.length()   == 0))) {
			// cannot perform album art lookup without any relevant description...
			return null;
		} else {
			String sPos1 = null;
			String sPos2 = null;
			String sPos3 = null;
			String sPos4 = null;
			
			if ((sFolderName != null) && (sFolderName.length() > 0))
				sPos1 = sFolderName;
			
			if ((sArtist != null) && (sArtist.length() > 0))
				sPos2 = sArtist;
			
			if ((sAlbum != null) && (sAlbum.length() > 0))
				sPos3 = sAlbum;

			if ((sTitle != null) && (sTitle.length() > 0))
				sPos4 = sTitle;
				
			
			// Absent parts become the literal text "null". For example, folder "Rock", artist "A"
			// and no album or title give "Rock - A - null-null". Changing this format changes
			// every hash, so files already in the cache would no longer be found.
			String sAlbumArtFileName = sPos1 + " - " + sPos2 + " - " + sPos3 + "-" + sPos4;

			// Hashing gives a name of fixed length with no path characters in it.
			return FileHelper.md5FromString(sAlbumArtFileName) + ".jpg";
		}
	}

	/**
	 * takes the given parameters and returns the calculated filename of the downloaded album art.
	 * (not just for music).  <br>
	 * 
	 * @param sFolderName the name of the parent folder
	 * @param sTitle the title of the media
	 * @param sArtist the artist
	 * @param sAlbum the album
	 * @return the calculated file name
	 */
	public String getAlbumArtFileName(String sFolderName, String sTitle, String sArtist, String sAlbum) {
		
		String sFileName = calcAlbumArtFileName(sFolderName, sTitle, sArtist, sAlbum);

		if (sFileName == null) {
			return null;
		} else {
			return sFileName;
		}
	}

	/**
	 * obtains and returns the filename of the album art given a specific media reference.  <br>
	 * 
	 * @param mediaRefer the media reference
	 * @param bUseTitle if false, the title and file date are part of the name; if true, they are left out
	 * @return the generated file name
	 */
	public String getAlbumArtFileName(MediaReference mediaRefer, boolean bUseTitle) {
		String sArtist = mediaRefer.getArtist();
		String sAlbum = mediaRefer.getAlbum();
		String sFolderName = FileHelper.getParentFolderName(mediaRefer.getPath()); 
		String sTitleDate = null;
		// With bUseTitle false, the title and date make the name specific to each track. With
		// true, only folder, artist and album count, so all tracks of one album share the
		// downloaded art.
		if (!bUseTitle) 
			sTitleDate = (mediaRefer.getTitle() + "_" + mediaRefer.getFileDate()); // added date info
		
		String sFileName = calcAlbumArtFileName(sFolderName, sTitleDate, sArtist, sAlbum);

		// This is reachable only when bUseTitle is true and artist and album are both empty.
		// Otherwise sTitleDate is never null or empty.
		if (sFileName == null) {
			return mediaRefer.getId() + ".jpg";
		} else {
			return sFileName;
		}
	}

	/**
	 * Extracts the image from a media reference.
	 * Supports music, video and images.
	 * Will automatically generate a thumbnail if said file does not exist yet.
	 * Will return path to thumbnail file if it was created successfully.
	 * 
	 * @param mediaRefer the media reference
	 * @param pi a progress or cancel indicator
	 * @return the path to the thumbnail image
	 */
	public String extractImage(MediaReference mediaRefer, ProgressIndicator pi) {
		String sPath = null;
		
		if (mediaRefer != null){
			// check/create cache directory
			FileHelper.checkAndCreate(sCachePath);

			// Computed for every type. It is then replaced for pictures and cleared for
			// unsupported types.
			sPath = sCachePath + getAlbumArtFileName(mediaRefer, false);
			
			// Type 3 is a picture, 2 is video and 1 is music. A picture serves as its own image.
			// If the picture file is missing, it falls through to the last branch and null is
			// returned.
			if (mediaRefer.getType() == 3 && FileHelper.fileExist(mediaRefer.getPath())) { // picture
				sPath = mediaRefer.getPath();
				
			} else if (mediaRefer.getType() == 2) { // video
				// Extraction runs only when the cached file is absent. The path is returned even
				// if no file was produced, so callers must test that it exists.
				if (!FileHelper.fileExist(sPath)) {
					extractVideoImage(mediaRefer, sPath, pi);
				}
			} else if (mediaRefer.getType() == 1) { // music
				if (!FileHelper.fileExist(sPath)) {
					extractMusicImage(mediaRefer, sPath, pi);
				}
			} else {
				// other types, no image possible.
				sPath = null;
			}
		}
		
		return sPath;
	}
	
	private void extractVideoImage(MediaReference mediaRefer, String dst, ProgressIndicator pi) {
		FFmpegThumbnailTool.generateThumbnail(dst, mediaRefer, pi);
	}

	private void extractMusicImage(MediaReference mediaRefer, String dst, ProgressIndicator pi) {
		mediaRefer.extractAttachedPicture(dst);
	}

	/**
	 * resizes and stores an album art image.
	 * 
	 * @param d the display parent object
	 * @param sPath the source path
	 * @param sPath2 the destination path
	 * @param maxSize the bounding box size if the image needs to be resized
	 * @return the generated image object on the resized image
	 */
	public Image resizeAlbumArt(Display d, final String sPath, final String sPath2, final int maxSize) {
		Image imgSrc = null;

		Image imgToSave = null;
		
		try {
			imgSrc = new Image(d, sPath);
		} catch (SWTException e) {
			imgSrc = null;
		}

		if (imgSrc == null) return null;
		
		// Worked example: an 800x600 source with maxSize 200 gives a ratio of 1.33, so the result
		// is 200x150. A 300x600 source gives 0.5, so the result is 100x200. A square source
		// becomes 200x200. Smaller sources are scaled up as well.
		final int iActualWidth = imgSrc.getBounds().width, iActualHeight = imgSrc.getBounds().height;

		final float fRatio = ((float) iActualWidth) / ((float) iActualHeight);

		int iWidth = maxSize, iHeight = maxSize;

		float fRatio2 = 1.0f;

		if (fRatio2 > fRatio) {
			iWidth = (int) (fRatio * iHeight);
		}

		if (fRatio2 < fRatio) {
			iHeight = (int) (iWidth / fRatio);
		}

		final Image imgScaled = new Image(d, iWidth, iHeight);

		// draw the source scaled into the new image via a GC instance

		final GC gcSrc = new GC(imgScaled);

		gcSrc.setAntialias(SWT.ON);

		gcSrc.setInterpolation(SWT.HIGH);

		gcSrc.drawImage(imgSrc, 0, 0, iActualWidth, iActualHeight, 0, 0, iWidth, iHeight);

		// flush and cleanup

		gcSrc.dispose();

		// The source is disposed here. The returned image belongs to the caller, who must dispose
		// it.
		imgSrc.dispose();

		imgToSave = imgScaled;
		
		final ImageData imgData = imgToSave.getImageData();
		final ImageLoader imgLQ = new ImageLoader();

		imgLQ.data = new ImageData[] { imgData };
		// Always written as JPEG, whatever extension sPath2 has.
		imgLQ.save(sPath2, SWT.IMAGE_JPEG);

		return imgScaled;
	}

	/**
	 * returns whether or not a media reference has valid album art.
	 * for music, it first checks the embedded album art before looking in the Amazon downloaded files.  <br>
	 * 
	 * @param mediaRefer the media reference
	 * @return whether there is any album art at all
	 */
	public boolean hasAlbumArt(MediaReference mediaRefer) {
		if (mediaRefer == null) return false;
		
		// The per-track path is checked first; for pictures this is the file itself. Shared
		// album-level art counts only for music without an inline image.
		if (FileHelper.fileExist(getAlbumArtPath(mediaRefer, false))) return true;
		
		if (mediaRefer.getType() == 1 && 
			(!mediaRefer.hasInlineImage()) && // music reference w/o inline album art 
			FileHelper.fileExist(getAlbumArtPath(mediaRefer, true))) // AND downloaded art for it
			return true;
		
		return false;
	}
	
	/**
	 * returns the path to the album art or thumbnail of a media reference regardless if it actually has it.  <br>
	 * 
	 * @param mediaRefer the media reference
	 * @param bUseTitle if false, the title and file date are part of the file name; if true, they are left out
	 * @return the path to the album art image
	 */
	public String getAlbumArtPath(MediaReference mediaRefer, boolean bUseTitle) {
		if (mediaRefer.getType() == 3) return mediaRefer.getPath(); 
		
		return sCachePath + getAlbumArtFileName(mediaRefer, bUseTitle);
	}

	/**
	 * obtains and returns the album art given a specific media reference.
	 * will generate thumbnails or look for amazon web services.  <br>
	 * 
	 * @param mediaRefer the media reference
	 * @param pi a progress or cancel indicator
	 * @param bAutoDownload download the album art via Amazon web services
	 * @return the path to the album art file, or null if none is available
	 */
	public String getAlbumArtFile(MediaReference mediaRefer, ProgressIndicator pi, boolean bAutoDownload) {
		if (mediaRefer == null) return null;
		
		String sPath = getAlbumArtPath(mediaRefer, false);
		
		if (FileHelper.fileExist(sPath)) return sPath;
		
		String sResult = null;
		
		// embedded images, video and picture files are extracted; for music without embedded art,
		// look for a downloaded file and download it if requested
		if (mediaRefer.hasInlineImage() || 
			(mediaRefer.getType() == 3) ||
			(mediaRefer.getType() == 2)) {
			
			// extractImage does its own existence check and caching.
			return extractImage(mediaRefer, pi);
			
		} else if (mediaRefer.getType() == 1) {
			String sDwnPath = getAlbumArtPath(mediaRefer, true);
			
			// configure the locks caching
			String sLock = null;
			// Equal strings that are different objects would not exclude each other. Reusing the
			// registered instance makes the synchronized block below serialize work on the same
			// path.
			synchronized (vLocks ) {
				int iIndex = vLocks.indexOf(sDwnPath);
				if (iIndex > -1) {
					sLock = vLocks.get(iIndex);
				} else {
					sLock = sDwnPath;
					vLocks.add(sLock);
				}
			}
			
			// ensure atomic behavior
			synchronized (sLock) {
				try {
					// Re-checked inside the lock, so a thread that waited sees the file the first
					// thread downloaded.
					if (FileHelper.fileExist(sDwnPath)) return sDwnPath;
					
					// Downloading requires both artist and album. downloadMusicImageFromAmazon
					// alone accepts either one.
					if (bAutoDownload && mediaRefer.getArtist() != null && mediaRefer.getArtist().length() > 0 && mediaRefer.getAlbum() != null && mediaRefer.getAlbum().length() > 0) {
						sResult = searchAndDownloadAlbumArtFromAmazon(mediaRefer, pi, ALBUMARTSIZE.MEDIUM);
						if (sResult != null && FileHelper.fileExist(sResult)) return sResult;
					}
				} finally {
					// now get rid of the lock to prevent endless caching
					synchronized (vLocks) {
						int iIndex = vLocks.indexOf(sLock);
						if (iIndex > -1) {
							vLocks.remove(iIndex);
						}
					}
				}
			}
		}
		
		// all else fails cases (like a audio file not having a match on amazon, etc.)
		
		return null;
	}
	
	/**
	 * search and downloads album art from Amazon web services based on a given album/artist combi.  <br>
	 * 
	 * @param mediaRefer the media reference
	 * @param pi a progress or cancel indicator
	 * @param size the desired size
	 * @return the destination path
	 */
	public String searchAndDownloadAlbumArtFromAmazon (MediaReference mediaRefer, ProgressIndicator pi, ALBUMARTSIZE size) {
		String sDest = sCachePath + getAlbumArtFileName(mediaRefer, true);
		
		// Serializes every web service query, whatever the path.
		synchronized (aaAWS) {
			if (!FileHelper.fileExist(sDest)) {
				return downloadMusicImageFromAmazon("", mediaRefer.getArtist(), mediaRefer.getAlbum(), sDest, size, pi);
			} else {
				// Returns null when the file already exists, so callers that need the path must
				// check for it first, as getAlbumArtFile does.
				return null;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * Searches and downloads the album art image via Amazon web service API.  <br>
	 * 
	 * @param sName an additional query term passed to the web service
	 * @param sArtist the artist
	 * @param sAlbum the album
	 * @param sDest the destination path
	 * @param size the desired size
	 * @param pi a progress or cancel indicator
	 * @return the destination path
	 */
	public String downloadMusicImageFromAmazon(String sName, String sArtist, String sAlbum, String sDest, ALBUMARTSIZE size, ProgressIndicator pi) {
		Vector<String> vFiles = null; 

		// The service is queried when either the artist or the album is non-empty.
		if ((sArtist != null && !sArtist.equals("")) || 
			(sAlbum  != null && !sAlbum.equals(""))) {

			// forward the call to the Amazon web service
			Document responseDoc = aaAWS.queryWS(sArtist, sAlbum, sName);
			if (responseDoc != null) {
				// build the correct image node
				String sImgURL = "MediumImage";
				if (size == ALBUMARTSIZE.SMALL) {
					sImgURL = "SmallImage";
				} else if (size == ALBUMARTSIZE.MEDIUM) {
					sImgURL = "MediumImage";
				} else if (size == ALBUMARTSIZE.LARGE) {
					sImgURL = "LargeImage";
				}
				vFiles = aaAWS.getAllImg(responseDoc, sImgURL);
			}
		}

		// return the results
		if (vFiles != null && vFiles.size() > 0) {
			try {
				if (sDest != null) {
					// Only the first image found is used. The download's own return value is
					// ignored, and sDest is reported.
					CacheManager.getInstance().download(vFiles.get(0), sDest, pi, false);
					return sDest;
				} else {
					// may return different file name with original name
					return CacheManager.getInstance().download(vFiles.get(0), pi, false);
				}
			} catch (ExceptionCantDownloadFile cde) {
				// Download failures and interruptions both come back as null.
				return null;
			} catch (ExceptionInterrupt ei) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public String promptImportImageFile(Shell shell) {
		// extract image files only
		Vector<String> vExtensions = AllowedExtensions.getImage();

		// There are two extra slots: index 0 for the combined filter and the last one for all
		// files. With jpg and png, the paths are "*.jpg;*.png", "*.jpg", "*.png", then the
		// all-files symbol.
		String[] filterPath = new String[vExtensions.size() + 2];
		String[] filterNames = new String[vExtensions.size() + 2];

		// generate file extensions filter for each possible file type
		String sAllExtensions = "";
		int i = 1;
		for (String sExtension:vExtensions) {
			filterPath[i] = "*." + sExtension;
			filterNames[i] = "(*." + sExtension + ")";
			
			// Since i starts at 1, the separator goes only between entries.
			if (i > 1) sAllExtensions += ";"; 
			sAllExtensions += "*." + sExtension;
			
			i++;
		}
			
		// generate wildcards filter
		filterPath[0] = sAllExtensions; 
		filterNames[0] = LocaleMessageManager.getInstance().getMessage("$ui.MediaFiles") + " (" + sAllExtensions + ")";
		
		// generate all files filter
		filterPath[i] = LocaleMessageManager.getInstance().getMessage("$ui.AllFilesSymbol"); 
		filterNames[i] = LocaleMessageManager.getInstance().getMessage("$ui.AllFiles");
		
		i++;

		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterPath);
		String sFirstFile = dialog.open();

		if (sFirstFile != null){
			String[] fileNames = dialog.getFileNames();
			
			if (fileNames.length > 0) {
				// A name without a dot has lastIndexOf equal to -1, so the whole name is tested as
				// the extension. Files chosen through the all-files filter are still rejected
				// unless their extension is an allowed image type.
				int iIndex = fileNames[0].lastIndexOf('.');
				String sExtension = fileNames[0].substring(iIndex+1).toLowerCase();
				
				if (AllowedExtensions.containsImage(sExtension)) {
					return dialog.getFilterPath() + File.separatorChar + fileNames[0];
				}
			}
		}

		return null;
	}

}
