/*
 * Builds device sync folder paths from templates and a media item, copies per-transport folder
 * settings into a device's parameter map, and creates sync failure exceptions. replaceFolderTokens
 * first collapses parenthesised conditional macros through evaluateMacro, then rebuilds the path
 * with the platform separator, then substitutes metadata, date and user-folder tokens. The
 * user-folder paths are computed once, when the class loads, by initLocalFolders, and are shared
 * by every later call. The exception factories wrap a cause and attach a MessageInfo that carries
 * the cause's details when it provides them.
 */
package com.galretia.datadispatcher;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class SyncUtils {

	/**
	 * the sub folder separator
	 */
	public static final String SUBFOLDERSEPARATOR = "/";
	public static final String AUTOID = "1";
	public static final String DATADIRID = "3";
	public static final String PLAYLISTID = "4";
	public static final String PLAYLISTDIRID = "5";
	public static final String AUTODATADIRID = "6";
	public static final String DISKINDEXID = "7";

	private SyncUtils() {
	}

	/**
	 * Takes the text between parentheses, in the form CONDITION?yes|no. For example,
	 * "%ISPODCAST%?Podcasts|Music" yields "Podcasts" when the data source name equals "Podcast"
	 * ignoring case, and "Music" otherwise. Any other condition yields an empty string. The text
	 * must contain '?' and then '|', or the substring calls throw StringIndexOutOfBoundsException.
	 */
	private static String evaluateMacro(String sMacro, MediaReference file) {
		String instructionMacro = sMacro.substring(0, sMacro.indexOf('?'));
		String mapping = sMacro.substring(sMacro.indexOf('?') + 1);

		String positive = mapping.substring(0, mapping.indexOf('|'));
		String negative = mapping.substring(mapping.indexOf('|') + 1);

		String result = "";
		if (instructionMacro.equalsIgnoreCase("%ISPODCAST%")) {
			String dataSourceName = file.getDataSourceName();
			if (dataSourceName != null && dataSourceName.equalsIgnoreCase("Podcast")) {
				result = positive;
			} else {
				result = negative;
			}
		}

		return result;
	}

	/**
	 * Cached folder paths relative to the user root. Each stays empty when the platform call
	 * returns null for that folder.
	 */
	private static String myMusicPath = "";
	private static String myVideosPath = "";
	private static String myPicturesPath = "";
	static {
		// Runs once at class load, so the folder tokens reflect the folders as they were at that
		// moment.
		initLocalFolders();
	}

	/**
	 * On Windows, userRoot is the prefix up to and including the first separator of the documents
	 * path, so "C:\Users\me\Documents" gives "C:\". On Mac it is "/Users/", and otherwise it is
	 * the file separator. That many leading characters are then cut from each folder path, so
	 * "C:\Users\me\Music" becomes "Users\me\Music".
	 */
	private static void initLocalFolders() {
		String docPath = SystemProperties.getInstance().getUserDocumentsPath();
		if (docPath == null) {
			docPath = SystemProperties.getUserApplicationDataDir();
		}
		String userRoot = null;
		if (docPath != null && SystemProperties.isWindows()) {
			String AbsPath = new File(docPath).getAbsolutePath();
			userRoot = AbsPath.substring(0, AbsPath.indexOf(File.separatorChar) + 1);
		} else if (SystemProperties.isMac()) {
			userRoot = "/Users/";
		} else {
			userRoot = File.separator;
		}

		File myMusicFolder = JNIUtils.getMyMusicFolder();
		if (myMusicFolder != null) {
			String sMyMusicFolder = myMusicFolder.getAbsolutePath().substring(userRoot.length());
			sMyMusicFolder = FileHelper.ensureLastFSEP(sMyMusicFolder);
			// Drops the final character of the ensureLastFSEP result, so the stored path ends
			// without that trailing separator.
			myMusicPath = sMyMusicFolder.substring(0, sMyMusicFolder.length() - 1);
		}

		File myVideosFolder = JNIUtils.getMyVideosFolder();
		if (myVideosFolder != null) {
			String sMyVideosFolder = myVideosFolder.getAbsolutePath().substring(userRoot.length());
			sMyVideosFolder = FileHelper.ensureLastFSEP(sMyVideosFolder);
			myVideosPath = sMyVideosFolder.substring(0, sMyVideosFolder.length() - 1);
		}

		File myPicturesFolder = JNIUtils.getMyPicturesFolder();
		if (myPicturesFolder != null) {
			String sMyPicturesFolder = myPicturesFolder.getAbsolutePath().substring(userRoot.length());
			sMyPicturesFolder = FileHelper.ensureLastFSEP(sMyPicturesFolder);
			myPicturesPath = sMyPicturesFolder.substring(0, sMyPicturesFolder.length() - 1);
		}
	}

	/**
	 * A null media item returns the template unchanged, and a null template returns null.
	 */
	public static String replaceFolderTokens(String sFolderPath, final MediaReference file) {

		if (file == null) {
			return sFolderPath;
		}

		if (sFolderPath != null) {
			int openP = -1;
			int closeP = -1;
			String sMacro = "";
			// evaluate conditional macros, innermost first
			do {
				// The search for ')' starts at the first '(' and a negative start is treated as 0.
				// The loop stops once either bracket is missing.
				openP = sFolderPath.indexOf('(');
				closeP = sFolderPath.indexOf(')', openP);
				if (openP > -1 && closeP > -1) {
					sMacro = sFolderPath.substring(openP + 1, closeP);
					// When another '(' sits inside the span, the macro is narrowed to the
					// innermost one. For "(%ISPODCAST%?P|(%ISPODCAST%?x|y))", "(%ISPODCAST%?x|y)"
					// is replaced by x or y first, and the next pass resolves the outer macro.
					int lastOpenP = sMacro.lastIndexOf('(');
					if (lastOpenP > -1) {
						sMacro = sMacro.substring(lastOpenP + 1);
						openP += lastOpenP + 1;
					}
					String macroVal = evaluateMacro(sMacro, file);
					// String.replace substitutes every identical copy of the bracketed text in one
					// pass, not only the one found.
					sFolderPath = sFolderPath.replace(sFolderPath.substring(openP, closeP + 1), macroVal);
				}
			} while (openP > -1 && closeP > -1);

			// Remove empty path parts
			String[] sTmpPaths = sFolderPath.split(SUBFOLDERSEPARATOR);
			// Rejoins the non-empty "/"-separated parts with the platform separator, so leading,
			// trailing and doubled slashes vanish. For example, "/Music//A/" becomes "Music\A" on
			// Windows.
			sFolderPath = "";
			for (int iCurPath = 0; iCurPath < sTmpPaths.length; iCurPath++) {
				if (sTmpPaths[iCurPath].length() > 0) {
					if (sFolderPath.length() > 0 && !sFolderPath.endsWith(String.valueOf(File.separatorChar))) {
						sFolderPath += File.separatorChar;
					}
					sFolderPath += sTmpPaths[iCurPath];
				}
			}

			// Metadata tokens are replaced after the separator pass, so their values are never
			// split. A null or empty value becomes "Unknown" before being passed through
			// antiWildcardString with '_' and trimFileName.
			if (sFolderPath.contains("%ARTIST%")) {
				String artist = file.getArtist();
				if (artist == null || artist.length() == 0) {
					artist = "Unknown";
				}
				sFolderPath = sFolderPath.replace("%ARTIST%", FileHelper.trimFileName(FileHelper.antiWildcardString(artist, '_')));
			}

			if (sFolderPath.contains("%ALBUM%")) {
				String album = file.getAlbum();
				if (album == null || album.length() == 0) {
					album = "Unknown";
				}
				sFolderPath = sFolderPath.replace("%ALBUM%", FileHelper.trimFileName(FileHelper.antiWildcardString(album, '_')));
			}

			if (sFolderPath.contains("%GENRE%")) {
				String genre = file.getGenre();
				if (genre == null || genre.length() == 0) {
					genre = "Unknown";
				}
				sFolderPath = sFolderPath.replace("%GENRE%", FileHelper.trimFileName(FileHelper.antiWildcardString(genre, '_')));
			}

			if (sFolderPath.contains("%PODCASTNAME%")) {
				String podcastName = file.getPodcastName();
				if (podcastName == null || podcastName.length() == 0) {
					podcastName = "Unknown";
				}
				sFolderPath = sFolderPath.replace("%PODCASTNAME%", FileHelper.trimFileName(FileHelper.antiWildcardString(podcastName, '_')));
			}

			// These folder tokens insert the cached relative paths unchanged, which may hold
			// several separators or be empty.
			if (sFolderPath.contains("%MYMUSIC%")) {
				sFolderPath = sFolderPath.replace("%MYMUSIC%", myMusicPath);
			}

			if (sFolderPath.contains("%MYVIDEOS%")) {
				sFolderPath = sFolderPath.replace("%MYVIDEOS%", myVideosPath);
			}

			if (sFolderPath.contains("%MYPICTURES%")) {
				sFolderPath = sFolderPath.replace("%MYPICTURES%", myPicturesPath);
			}

			// Date tokens use the media item's file date in the default time zone.
			if (sFolderPath.contains("%YEAR%")) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(file.getFileDate());
				sFolderPath = sFolderPath.replace("%YEAR%", String.valueOf(c.get(Calendar.YEAR)));
			}

			if (sFolderPath.contains("%MONTH%")) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(file.getFileDate());
				// Calendar.MONTH is zero-based, hence the +1. Padding turns 3 into "03".
				String sMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
				// Add the 0 prefix if needed to get a 2 digits month format
				while (sMonth.length() < 2) {
					sMonth = "0" + sMonth;
				}
				sFolderPath = sFolderPath.replace("%MONTH%", sMonth);
			}

			if (sFolderPath.contains("%DAY%")) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(file.getFileDate());
				String sDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
				// Add the 0 prefix if needed to get a 2 digits day format
				while (sDay.length() < 2) {
					sDay = "0" + sDay;
				}
				sFolderPath = sFolderPath.replace("%DAY%", sDay);
			}

			if (sFolderPath.contains("%SYNCDATE%")) {
				// Uses the current date, not the file date, in the default locale's date format.
				// The result is inserted without the sanitising applied to metadata tokens.
				DateFormat dateInstance = DateFormat.getDateInstance();
				String syncDate = dateInstance.format(new Date());
				sFolderPath = sFolderPath.replace("%SYNCDATE%", syncDate);
			}

			return sFolderPath;
		}
		return null;

	}

	/**
	 * For each of seven suffixes, writes the value stored under the transport name, a dot and the
	 * suffix into the map returned by getTransportParameters. For example, transport "usb" gives
	 * the key "usb.AudioPath". A missing property is written as an empty string, so every key is
	 * present afterwards, and existing entries are overwritten.
	 */
	public static void applyTransportParameters(IDeviceInstance instance, String transport, HashMap<String, String> properties) {
		HashMap<String, String> transportMap = instance.getTransportParameters();
		String audioFolder = properties.get(transport + "." + "AudioPath");
		if (audioFolder == null) {
			audioFolder = "";
		}
		transportMap.put(transport + "." + "AudioPath", audioFolder);

		String videoFolder = properties.get(transport + "." + "VideoPath");
		if (videoFolder == null) {
			videoFolder = "";
		}
		transportMap.put(transport + "." + "VideoPath", videoFolder);

		String imageFolder = properties.get(transport + "." + "ImagePath");
		if (imageFolder == null) {
			imageFolder = "";
		}
		transportMap.put(transport + "." + "ImagePath", imageFolder);

		String hiddenFolder = properties.get(transport + "." + "HiddenPath");
		if (hiddenFolder == null) {
			hiddenFolder = "";
		}
		transportMap.put(transport + "." + "HiddenPath", hiddenFolder);

		String playListFolder = properties.get(transport + "." + "PlaylistPath");
		if (playListFolder == null) {
			playListFolder = "";
		}
		transportMap.put(transport + "." + "PlaylistPath", playListFolder);

		String playListFormat = properties.get(transport + "." + "PlaylistFormat");
		if (playListFormat == null) {
			playListFormat = "";
		}
		transportMap.put(transport + "." + "PlaylistFormat", playListFormat);

		String vidpid = properties.get(transport + "." + "vidpid");
		if (vidpid == null) {
			vidpid = "";
		}
		transportMap.put(transport + "." + "vidpid", vidpid);
	}

	/**
	 * Builds the localized "$err.CantSyncFile" message with the file name as its only argument,
	 * under the code "ERR-DD-SYN001".
	 */
	public static ExceptionCantSyncFile newCantSyncFileException(Throwable cause, final String sFileName) {
		return newCantSyncFileException(cause, "ERR-DD-SYN001", LocaleMessageManager.getInstance().getMessage("$err.CantSyncFile", new String[] { sFileName }));
	}

	public static ExceptionCantSyncFile newCantSyncFileException(Throwable cause, final String sErrCode, final String sMessage) {

		ExceptionCantSyncFile exDDCSF = new ExceptionCantSyncFile();

		// Stays empty unless the cause is a GalreTiaException with a MessageInfo. In that case its
		// details are appended on a new line after the message.
		String sDetails = "";
		/*
		 * Init root exception list and keep details for UI support if required
		 */
		if (cause != null) {
			// Keeps the original failure reachable through getCause on the returned exception.
			exDDCSF.initCause(cause);
			if (cause instanceof GalreTiaException) {
				MessageInfo mi = ((GalreTiaException) cause).getMessageInfo();
				if (mi != null) {
					sDetails = "\n" + mi.getDetails();
				}
			}
		}

		/*
		 * Feed Message Info
		 */
		MessageInfo mi = new MessageInfo(2, "ERR-DD-SYN001", "$err.SyncError", sMessage + sDetails);
		exDDCSF.setMessageInfo(mi);
		return exDDCSF;
	}
}
