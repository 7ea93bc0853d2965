package com.galretia.persistentmodel.medialibs;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.ASFMediaReference;
import com.galretia.persistentmodel.medias.MediaAttachment;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Media library holding one ordered map of media per registered root folder, keyed by file path.
 * Dropped files live under "Virtual", and playlists under "Virtual:" followed by the playlist
 * name.
 */
public abstract class MediaLibDirectory implements IPlaylistDirectory {
	/**
	 * Path prefix for a folder contents for playlist 
	 */
	public static final String VIRTUALPREFIX = "Virtual";
	
	// Archive management
	
	/**
	 * Root reference
	 */
	private String repoPath;
	
	/**
	 * Filter on extensions
	 */
	private FileFilter mediaFilter;
	
	/**
	 * Indicates if pending changes exist
	 */
	private boolean changed = false;
	
	/**
	 * Indicates if the mediathek is defined
	 */
	private boolean defined = false;
	
	/**
	 * Current version of the persistent mediathek file.
	 */
	private static final int CODELASTMAJVERSION = 1;
	/**
	 * Together these give CODELASTVERSION "1.1", which setVersion and the version checks compare
	 * against.
	 */
	private static final int CODELASTMINVERSION = 1;
	/**
	 * Equivalent string for user version comparisons
	 */
	public static final String CODELASTVERSION = "" + CODELASTMAJVERSION + "." + CODELASTMINVERSION;

	/**
	 * Creates percent value
	 */
	private static final long PERCENT = 100;

	/**
	 * Persistent storage version
	 */
	private String version = "0.0";
	/**
	 * Version major number.
	 */
	private int majVersion = 0;
	/**
	 * Version minor number.
	 */
	private int minVersion = 0;
	
	/**
	 * Reference Factory
	 */
	private MediaReferenceFactory mediaRefFactory;
	
	/**
	 * Referencement of all medias, by installed folders (key). Folder path is the common ancestor.
	 * Playlists are also stored has medias folder, each specific folder being prefixed by "Virtual"
	 */
	private final HashMap<String, LinkedHashMap<String, MediaReference>> mediasByFolder2 = new HashMap<String, LinkedHashMap<String, MediaReference>>();
	
	// EOF Archive Management
	
	/**
	 * Folder filter for windows. No listing of hidden folder.
	 */
	private static final FileFilter FOLDERFILTER_WIN = new FileFilter() {
		public boolean accept(final File file) {
			boolean hidden = file.isHidden();
			// Plain files and hidden folders are rejected.
			if (file.isDirectory() && !hidden) {
				return true;
			} 
			return false;
		}
	};
	
	/**
	 * Folder filter for Mac. No listing of hidden folder.
	 */
	private static final FileFilter FOLDERFILTER_MAC = new FileFilter() {
		public boolean accept(final File file) {
			boolean hidden = file.isHidden();
			if (file.isDirectory() && !hidden) {
				// On Mac, hidden folders, bundles (.app, .pkg, .lproj, .xcodeproj) and the listed
				// system folder names are never scanned.
				if (!file.getName().endsWith(".app")) {
					if (!file.getName().equals("System")) {
						if (!file.getName().equals("Developer")) {
							if (!file.getName().equals("Volumes")) {
								if (!file.getName().equals("Printers")) {
									if (!file.getName().equals("usr")) {
										if (!file.getName().equals("var")) {
											if (!file.getName().equals("Java")) {
												if (!file.getName().equals("Caches")) {
													if (!file.getName().endsWith(".pkg")) {
														if (!file.getName().endsWith(".lproj")) {
															if (!file.getName().endsWith(".xcodeproj")) {
																return true;
															} else {
																return false;
															}
														} else {
															return false;
														}
													} else {
														return false;
													}
												} else {
													return false;
												}
											} else {
												return false;
											}
										} else {
											return false;
										}
									} else {
										return false;
									}
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	};
	/**
	 * Folder filter chosen for the current system
	 */
	private final FileFilter folderFilter = SystemProperties.isMac() ? FOLDERFILTER_MAC : FOLDERFILTER_WIN;
	
	/**
	 * Reloads list of files into storage from the last save
	 */
	public abstract void reload();
	
	/**
	 * Saves files list into storage
	 */
	public abstract void save();
	
	/**
	 * Returns all single medias registered in folders
	 * @return collection of MediaReference
	 */
	public final Collection<MediaReference> getAllMedia() {
		// Duplicates across folders are removed by equals, so a media shared by a folder and a
		// playlist is returned once. Order follows hash iteration of folder keys.
		Collection<MediaReference> allMedias = new Vector<MediaReference>();
		Iterator<String> folderNames = mediasByFolder2.keySet().iterator();
		while(folderNames.hasNext()) {
			Collection<MediaReference> mediasInFolder = new Vector<MediaReference>(mediasByFolder2.get(folderNames.next()).values());
			mediasInFolder.removeAll(allMedias);
			allMedias.addAll(mediasInFolder);
		}

		return allMedias;
	}
	
	/**
	 * Returns the number of media references over all folders (duplicates included)
	 * @return total media number
	 */
	public final int countAllMedia() {
		int countAllMedia = 0;
		Iterator<String> folders = this.mediasByFolder2.keySet().iterator();
		while(folders.hasNext()) {
			countAllMedia += this.mediasByFolder2.get(folders.next()).size();
		}
		return countAllMedia;
	}

	/**
	 * Add a media to a common folder
	 * @param path folder path
	 * @param mediaRef the media to add
	 */
	public final void addMedia(final String path, final MediaReference mediaRef) {
		// Reuse the instance already registered under the same path, so a file in both a real
		// folder and a playlist is one shared object.
		MediaReference sameMedia = this.getMediaFromPath(mediaRef.getPath());
		if (sameMedia == null) {
			sameMedia = mediaRef;
		}
		
		this.addFolder(path, true);
		final LinkedHashMap<String, MediaReference> refsByFolder = this.mediasByFolder2.get(path);
		// When addFolder refuses the path because a registered folder contains it, no map exists
		// for it and the media is not added anywhere.
		if (refsByFolder == null) {
			return;
		}
		
		// An existing entry for the same path is kept, so insertion order in the LinkedHashMap is
		// not changed.
		if (!refsByFolder.containsKey(sameMedia.getPath())) {
			refsByFolder.put(sameMedia.getPath(), sameMedia);
		}
		
		// If it's a effective folder, remove media from Virtual items if present
		if (!path.startsWith(VIRTUALPREFIX)) {
			// getFiles creates the plain "Virtual" folder if it is absent. Removing from its
			// values view removes the map entry, matched by equals.
			final Collection<MediaReference> virtualFiles = this.getFiles(VIRTUALPREFIX);
			if (virtualFiles != null && virtualFiles.contains(sameMedia)) {
				virtualFiles.remove(sameMedia);
			}
		}
	}
	
	/**
	 * Remove a media from a common folder (folder based)
	 * @param path folder path
	 * @param mediaRef the media to remove
	 */
	protected final void removeMediaFromFolder(final String path, final MediaReference mediaRef) {
		if (this.mediasByFolder2.containsKey(path)) {
			// Removes the first entry whose value equals mediaRef. Unknown folders are ignored.
			this.mediasByFolder2.get(path).values().remove(mediaRef);
		}
	}
	
	/**
	 * Indicates if the changes must be saved
	 * @param changed <code>true</code> to make save needed
	 */
	public final void setChanged(final boolean changed) {
		this.changed = changed;
	}

	/**
	 * Asks if the changes must be saved
	 * @return <code>true</code> if saving pending changes is needed
	 */
	public final boolean isChanged() {
		return this.changed;
	}
	
	/**
	 * Adds the root folder in the path list if not already present. Registered sub-folders of it are removed.
	 * @param path root folder path
	 * @param setupFiltersIfNull not used
	 * @return <code>true</code> if the folder was added, <code>false</code> if it is already in list or inside a
	 *         registered folder
	 */
	public final boolean addFolder(final String path, final boolean setupFiltersIfNull) {
		if (path == null) {
			return false;
		}
		// Virtual keys skip the ancestry check, as does any real path that happens to begin with
		// "Virtual".
		if (!path.startsWith(VIRTUALPREFIX)) {
			final Set<String> pathList = this.mediasByFolder2.keySet();
			Vector<String> inlist = new Vector<String>();
			Iterator<String> itr = pathList.iterator();
			while (itr.hasNext()) {
				final File testedFolder = new File(path);
				final String existingRootFolderPath = itr.next();
				final File existingFolder = new File(existingRootFolderPath);
				if (FileHelper.isParentFolder(existingFolder, testedFolder)) {
					return false;
				}
				if (FileHelper.isParentFolder(testedFolder, existingFolder)) {
					inlist.add(existingRootFolderPath);
				}
			}
			// Removing sub-folders to add
			if (inlist.size() > 0) {
				// Sub-folders are collected first and removed after the loop, since removing keys
				// while iterating the live key set would fail. Their stored media are dropped, not
				// merged into the new root.
				for(final String inPath : inlist) {
					this.removeFolder(inPath);
				}
			}
		}

		if (this.mediasByFolder2.get(path) == null) {
			this.mediasByFolder2.put(path, new LinkedHashMap<String, MediaReference>());
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a folder
	 * @param path
	 */
	protected final void removeFolder(String path) {
		// Marks changes even when the path was not registered.
		this.mediasByFolder2.remove(path);
		this.setChanged(true);
	}

	/**
	 * Removes a folder property list
	 * @param path
	 */
	protected final void removeContentFolder(String path) {
		if (this.mediasByFolder2.get(path) != null) {
			this.mediasByFolder2.get(path).clear();
			this.setChanged(true);
		}
	}

	/**
	 * Returns the registered folder paths
	 * @return
	 */
	public final Set<String> getFolders() {
		// This is the live key set, not a copy. Removing through it removes the folder and its
		// media, which removePlaylist relies on.
		return this.mediasByFolder2.keySet();
	}
	
	/**
	 * Returns the media registered for the given file path. Look for folder known first and file next.  
	 * @param filePath file path
	 * @return the media, or <code>null</code> is none is found
	 */
	public final MediaReference getMediaFromPath(final String filePath) {
		final File file = new File(filePath);
		if (file != null) {
			for (final String folderPath : this.getFolders()) {
				// Virtual folders are searched whatever their location, and real folders only when
				// they contain the file. Matching is by exact path string, first hit in hash
				// order.
				if (folderPath.startsWith(VIRTUALPREFIX) || FileHelper.isParentFolder(new File(folderPath), file)) {
					if (this.mediasByFolder2.get(folderPath).get(filePath) != null) {
						return this.mediasByFolder2.get(folderPath).get(filePath);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looking for a known media from given id
	 * @param id
	 * @return
	 */
	public final MediaReference getMediaFromId(final String id) {
		for (final String folderPath : this.getFolders()) {
			for (final MediaReference refIn : this.mediasByFolder2.get(folderPath).values()) {
				if (refIn.getId().compareTo(id) == 0) {
					return refIn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the medias of the given folder path
	 * @param folderPath folder path to find
	 * @return media collection
	 */
	public final Collection<MediaReference> getMediasByFolder(final String folderPath) {
		// Returns the live values view, so remove and retainAll on it change the stored folder.
		return this.mediasByFolder2.get(folderPath).values();
	}
	
	/**
	 * Returns the registered folder containing the given path
	 * @param filePath
	 * @return
	 */
	private String getFolderFromPath(final String filePath) {
		final Set<String> folders = this.getFolders();
		final File file = new File(filePath);
		for (final String folderPath : folders) {
			if (FileHelper.isParentFolder(new File(folderPath), file)) {
				return folderPath;
			}
		}
		return null;
	}

	/**
	 * Get medias under the given folder path
	 * @param folderPath
	 * @return
	 */
	public final Vector<MediaReference> getMediasBySubFolder(String folderPath) {
		final File dir = new File(folderPath);
		final Vector<MediaReference> subFolders = new Vector<MediaReference>();
		if (dir != null) {
			// Retrieveing the opened folder
			final String commonPath = this.getFolderFromPath(folderPath);
			if (commonPath != null) {
				final Iterator<MediaReference> itr = this.mediasByFolder2.get(commonPath).values().iterator();
				while (itr.hasNext()) {
					final MediaReference attached = itr.next();
					if (FileHelper.isParentFolder(dir, new File(attached.getPath()))) {
						subFolders.add(attached);
					}
				}
			}
		}
		return subFolders;
	}
	
	/**
	 * Synchronizes folders list with those given path. Doesn't save the data. 
	 * @param paths new pathes to use 
	 */
	public final void updateFolders(final Set<String> paths) {
		//Cleaning contents
		Set<String> oldpaths = new HashSet<String>(this.getFolders());
		Iterator<String> itr = oldpaths.iterator();
		while (itr.hasNext()) {
			final String oldPath = itr.next();
			if (!paths.contains(oldPath)) {
				this.removeFolder(oldPath);
			} 
		}
		oldpaths.retainAll(paths);
		
		itr = paths.iterator();
		while (itr.hasNext()) {
			final String newPath = itr.next();
			if (!oldpaths.contains(newPath)) {
				this.addFolder(newPath, true);
			} 
		}
	}
	
	/**
	 * Retrieves the list of files of a folder. If the folder isn't registered yet, it is created with no file
	 * @param folderPath
	 * @return
	 */
	public final Collection<MediaReference> getFiles(String folderPath) {
		// A missing folder is registered empty first, so later calls see the same map.
		if (!this.mediasByFolder2.containsKey(folderPath)) {
			this.addFolder(folderPath, false);
		}
		return this.mediasByFolder2.get(folderPath).values();
	}

	/**
	 * Finds and wraps files references of all folders
	 * @param progress Progress bar if not <code>null</code>
	 */
	public final void scanAll(final ProgressIndicator progress) {
		// A one-element array lets the recursive calls share and change the same counter.
		int globalTotal[] = new int[1];
		globalTotal[0] = 0;
		
		// The counting pass runs only with a progress indicator. It counts every sub-folder plus
		// one per existing root, and that total becomes the progress maximum.
		if (progress != null) {
			progress.progress(LocaleMessageManager.getInstance().getMessage("$ui.CountingFolders", new String[]{"0"} ), 0, 2);
			Set<String> folderList = this.getFolders();
			if (folderList != null && folderList.size() > 0) {
				Iterator<String> itrFolder = folderList.iterator();
				while(itrFolder.hasNext()) {
					File rootDir = new File(itrFolder.next());
					if (rootDir != null && rootDir.exists() && rootDir.isDirectory()) {
						countMediasDir(rootDir, progress, globalTotal);
						globalTotal[0]++;
					}
					if (progress.isInterrupted()) {
						return;
					}
				}
			}
			progress.progress(LocaleMessageManager.getInstance().getMessage("$ui.ScanningFolders"), 0, 1);
			progress.setProgressMax(globalTotal[0]);
		}
		
		// Walk a copy of the folder keys, because scanning can add or remove keys through
		// addMedia, addFolder and getFiles.
		Iterator<String> itr = new HashSet<String>(this.getFolders()).iterator();
		while (itr.hasNext()) {
			final String folderName = itr.next();
			if (!folderName.startsWith(MediaLibDirectory.VIRTUALPREFIX)) {
				this.scanFolder(folderName, true, progress, globalTotal);
			} else {
				this.scanVirtualFolder(folderName, progress);
			}
			if (progress != null && progress.isInterrupted()) {
				return;
			}
		}

		// An interrupted scan returns above, so changes made so far stay only in memory with
		// changed still set.
		if (this.changed) {
			this.save();
		}
		if (progress != null) {
			// Closing the scan
			progress.progress(0, MediaLibDirectory.PERCENT, 5);
		}
	}
	
	/**
	 * Looking into the pointed folders for media files. If no media reference already exist, it is created. If
	 * a media reference already exists, its file status is finally updated.
	 * If a file is described in the medialib model and not anymore declared, it is removed from the lib.
	 * @param path path to media folder where finding medias 
	 * @param recursive if <code>true</code> include sub dirs
	 * @param progress Progress bar to use (can be null)
	 * @param globalTotal Array used to totalize files to scan
	 */
	protected final void scanFolder(final String path, final boolean recursive, final ProgressIndicator progress, final int[] globalTotal) {
		final File dir = new File(path);
		if (dir.exists()) {
			
			Collection<MediaReference> existingFiles = this.getMediasByFolder(path);
			Vector<MediaReference> newFiles = new Vector<MediaReference>();

			Iterator<MediaReference> itr = existingFiles.iterator();
			while (itr.hasNext()) {
				MediaReference ref = itr.next();
				if (FileHelper.fileExist(ref.getPath())) {
					newFiles.add(ref);
				} else {
					// Doesn't exist any longer: the folder must be saved
					this.setChanged(true);
				}
			}
			// Vanished files are pruned through the live view. A missing root keeps its
			// registration and only loses its contents.
			existingFiles.retainAll(newFiles);
			
			this.scanFolder(path, dir, recursive, progress, globalTotal);
		} else {
			this.removeContentFolder(path);
		}
	}
	
	/**
	 * Check-up virtual folder content (no recursive) 
	 * @param path folder path
	 * @param progress progress dialog to update (if not <code>null</code>)
	 */
	protected final void scanVirtualFolder(final String path, final ProgressIndicator progress) {
		// Update the last saved data
		final Collection<MediaReference> files = this.getFiles(path);
		Collection<MediaReference> checked = new Vector<MediaReference>();
		if (files != null) {
			// Checking each file is effectively present
			final Iterator<MediaReference> itr = files.iterator();
			while (itr.hasNext()) {
				final MediaReference mref = itr.next();
				if (FileHelper.fileExist(mref.getPath())) {
					final File file = new File(mref.getPath());
					
					// Checking media was really modified
					if (mref.getFileDate() != file.lastModified() || mref.getFileSize() != file.length()) {
						mref.setTitle(file.getName());
						mref.setFileDate(file.lastModified());
						mref.setFileSize(file.length());
						try {
							mref.loadTags(true);
							this.setChanged(true);
						} catch (final ExceptionCantParseMediaFile ex) {
							MessageStack.getInstance().addException(ex);
						}
					}

					checked.add(mref);

					findAttachedSubtitles(mref);
				}
				// Verifying validity
				if (mref.hasProtection()) {
					// Only ASF media can be checked, and only when MTPLib is loaded. Any other
					// protected media is marked as having no valid license.
					if (mref instanceof ASFMediaReference && MTPLib.isLoaded()) {
						mref.setValidLicense(MTPLib.hasValidLicense(mref.getPath()));
					} else {
						mref.setValidLicense(false);
					}
				}
				if (progress != null && progress.isInterrupted()) {
					return;
				}
			}
			// Only files that still exist were collected, so this drops vanished ones. An
			// interrupted check returns before this line and prunes nothing.
			files.retainAll(checked);
		}
	}
	
	/**
	 * Checks if media reference has a good type. For class usage.
	 * @param type media type
	 * @return
	 */
	protected abstract boolean isRightType(int type);
	
	/**
	 * Find potential media under this folder (recursive). No automatic updating for virtual files folder 
	 * @param folderPath 
	 * @param progress Progress bar for file list
	 * @param globalTotal Array used to totalize files to scan
	 */
	private void scanFolder(final String folderPath, final File folder, final boolean recursive, final ProgressIndicator progress, final int[] globalTotal) {
		// listFiles returns null when the folder cannot be listed, and a null filter lists every
		// entry.
		final File[] files = folder.listFiles(this.mediaFilter);
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) { 			
			final String filePath = files[i].getAbsolutePath();
			// Lookup uses the absolute path, which is the same string used as the map key on
			// insert.
			MediaReference ref = this.getMediaFromPath(filePath);
			if (ref == null) {
				// its a potential new element
				ref = this.mediaRefFactory.newMediaReference(filePath);

				// The factory may return null or a media of another type. Such files are skipped.
				if (ref != null && this.isRightType(ref.getType())) {
					try {
						ref.loadTags(true);
						this.setChanged(true);
					} catch (ExceptionCantParseMediaFile ex) {
						MessageStack.getInstance().addException(ex);
					}
					
					// Media from nested directories are all stored under the root key folderPath,
					// not under their own directory. A media is added even when its tags failed to
					// load, but then changed stays unset.
					this.addMedia(folderPath, ref);
				}
			} else {
				// File exists : updating key information if file was modified
				if (ref.getFileDate() != files[i].lastModified() 
						|| ref.getFileSize() != files[i].length()
						|| !ref.hasTagsLoaded()) {
					ref.setTitle(files[i].getName());
					ref.setFileDate(files[i].lastModified());
					ref.setFileSize(files[i].length());
					try {
						ref.loadTags(true);
						this.setChanged(true);
					} catch (ExceptionCantParseMediaFile ex) {
						MessageStack.getInstance().addException(ex);
					}
				}
			}
			
			if (ref != null) {
				findAttachedSubtitles(ref);
			}

			// Verifying validity
			if (ref != null && ref.hasProtection()) {
				if (ref instanceof ASFMediaReference && MTPLib.isLoaded()) {
					ref.setValidLicense(MTPLib.hasValidLicense(ref.getPath()));
				} else {
					ref.setValidLicense(false);
				}
			}

			if (progress != null && progress.isInterrupted()) {
				return;
			}				
		}
		
		if (recursive) {		
			// Running through sub folder
			final File[] subFolders = folder.listFiles(this.folderFilter);
			for (int i = 0; i < subFolders.length; i++) {
				this.scanFolder(folderPath, subFolders[i], recursive, progress, globalTotal);
				if (progress != null) {
					if (progress.isInterrupted()) {
						return;
					}
					
					// Updating the progress message
					globalTotal[0] = globalTotal[0] - 1;
					// Worked example: a root with 3 direct sub-folders counts 3 + 1 = 4, so the
					// maximum is 4. After the first sub-folder the counter drops to 3 and the
					// value is 100 * (4 - 3) / 4 = 25. After all three it is 75.
					long progValue = (MediaLibDirectory.PERCENT * (progress.getProgressMax() - globalTotal[0]))/ progress.getProgressMax();
					final String percent = LocaleMessageManager.getInstance().getMessage("$ui.ScanningFoldersDesc", new String[]{String.valueOf(globalTotal[0])});
					progress.progress(percent, progValue, 1);
				}
			}
		}
	}
	
	/**
	 * Count the number of sub-folders in the folder (recursive)
	 * @param folder directory to count
	 * @param progress Progress bar for file list
	 * @param total Total of folders
	 */
	protected final void countMediasDir(final File folder, final ProgressIndicator progress, final int [] total) {
		if (progress != null && progress.isInterrupted()) {
			return;
		}
		// Running through sub folder
		final File[] subFolders = folder.listFiles(this.folderFilter);
		
		if (subFolders != null) {
			for (int ii= 0; ii < subFolders.length; ii++) {
				if (progress != null && progress.isInterrupted()) {
					return;
				}
				this.countMediasDir(subFolders[ii], progress, total);
				total[0]++;
				if (progress != null && !progress.isInterrupted()) {
					// The message is refreshed only every 10 folders, for example at 10, 20 and
					// 30.
					if (total[0] % 10 == 0) {
						final String message = LocaleMessageManager.getInstance().getMessage("$ui.CountingFolders", new String[]{String.valueOf(total[0])});
						progress.progress(message, 0, 2);
					}
				}
			}
		}
	}	
	
	/**
	 * Adds a file reference to the library
	 * @param filePath File path
	 * @return <code>true</code> if a new file was effectively added
	 */
	public final boolean addFile(final String filePath) {
		// A dropped file goes to the plain "Virtual" folder and is saved at once, unlike scanned
		// media.
		if (getMediaFromPath(filePath) != null) {
			return false;
		}
		final MediaReference mediaRef = this.getMediaRefFactory().newMediaReference(filePath);
		if (mediaRef != null && this.isRightType(mediaRef.getType())) {
			findAttachedSubtitles(mediaRef);
			this.addMedia(VIRTUALPREFIX, mediaRef);
			this.save();
			return true;
		}
		return false;
	}

	/**
	 * @param mediaRefFactory the mediaRefFactory to set
	 */
	protected final void setMediaRefFactory(MediaReferenceFactory mediaRefFactory) {
		this.mediaRefFactory = mediaRefFactory;
	}

	/**
	 * @return the mediaRefFactory
	 */
	public final MediaReferenceFactory getMediaRefFactory() {
		return this.mediaRefFactory;
	}
	
	/**
	 * @param defined the defined to set
	 */
	protected final void setDefined(boolean defined) {
		this.defined = defined;
	}

	/**
	 * @return the defined
	 */
	public final boolean isDefined() {
		return this.defined;
	}

	/**
	 * @return the mediaFilter
	 */
	public final FileFilter getMediaFilter() {
		return this.mediaFilter;
	}

	/**
	 * @param mediaFilter the mediaFilter to set
	 */
	protected final void setMediaFilter(final FileFilter mediaFilter) {
		this.mediaFilter = mediaFilter;
	}

	/**
	 * @return the repoPath
	 */
	protected final String getRepoPath() {
		return this.repoPath;
	}

	/**
	 * @param repoPath the repoPath to set
	 */
	protected final void setRepoPath(final String repoPath) {
		this.repoPath = repoPath;
	}
	
	/**
	 * Checks if the media is effectively referenced in this directory (in managed folder).
	 * @param ref
	 * @return
	 */
	protected final boolean hasMediaReference(final MediaReference ref) {
		// Testing if its registered in the storage
		for (final String folderPath : this.getFolders()) {
			if (folderPath.startsWith(VIRTUALPREFIX) || FileHelper.isParentFolder(new File(folderPath), new File(ref.getPath()))) {
				if (this.mediasByFolder2.get(folderPath).containsKey(ref.getPath())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param playlistName name of the playlist
	 * @return collection of medias
	 */
	public final Collection<MediaReference> getMediasByPlaylist(final String playlistName) {
		return this.getMediasByFolder(VIRTUALPREFIX + ":" + playlistName);
	}
	
	/**
	 * @param playlistName name of the playlist
	 * @param media the media to add
	 */
	public final void addMediaToPlaylist(final String playlistName, final MediaReference media) {
		this.addMedia(VIRTUALPREFIX + ":" + playlistName, media);
	}
	
	/**
	 * @param playlistName name of the playlist
	 * @param media the media to remove
	 */
	public final void removeMediaFromPlaylist(final String playlistName, final MediaReference media) {
		this.getMediasByFolder(VIRTUALPREFIX + ":" + playlistName).remove(media);
	}
	
	/**
	 * @param media the media to remove
	 */
	public final void removeMediaFromDroppedFiles(final MediaReference media) {
		this.getMediasByFolder(VIRTUALPREFIX).remove(media);
	}
	
	/**
	 * @param playlistName name of the playlist
	 * @param media the media to look for
	 * @return <code>true</code> if media is present in the playlist
	 */
	public final boolean isMediaInPlaylist(final String playlistName, final MediaReference media) {
		if (this.getFolders().contains(VIRTUALPREFIX + ":" + playlistName)) {
			return this.mediasByFolder2.get(VIRTUALPREFIX + ":" + playlistName).containsKey(media.getPath());
		}
		return false;
	}

	/**
	 * Extract all playlist registered
	 * @return
	 */
	public final Set<String> getPlaylists() {
		final Set<String> names = new HashSet<String>();
		final Set<String> folders = getFolders();
		for(String foldername : folders) {
			 // Playlist keys have the form "Virtual:<name>". The extra 1 skips the colon, so
			 // "Virtual:Road" yields "Road". The plain "Virtual" folder is not a playlist.
			 if (foldername.startsWith(VIRTUALPREFIX + ":")) {
				 names.add(foldername.substring(VIRTUALPREFIX.length() + 1));
			 }
		}
		return names;
	}
	
	/**
	 * Add a new playlist
	 * @param name name of the playlist
	 */
	public final void addPlaylist(final String name) {
		// A playlist that already exists keeps its content.
		this.addFolder(VIRTUALPREFIX + ":" + name, false);
	}

	/**
	 * Remove the playlist
	 * @param name name of the playlist
	 */
	public final void removePlaylist(final String name) {
		this.getFolders().remove(VIRTUALPREFIX + ":" + name);
	}

	/**
	 * Rename a playlist
	 * @param oldName old name of the playlist
	 * @param newName new name of the playlist
	 */
	public final void renamePlaylist(final String oldName, final String newName) {
		// The same map is moved to the new key, so order and entries are kept. An existing
		// playlist named newName is overwritten.
		final LinkedHashMap<String, MediaReference> list = this.mediasByFolder2.get(VIRTUALPREFIX + ":" + oldName);
		if (list != null) {
			this.mediasByFolder2.remove(VIRTUALPREFIX + ":" + oldName);
			this.mediasByFolder2.put(VIRTUALPREFIX + ":" + newName, list);
		}
	}

	/**
	 * Copies the media repository to a new path
	 * @param oldMediaRepoPath
	 * @param newMediaRepoPath
	 */
	public final void migrateRepo(final String oldMediaRepoPath, final String newMediaRepoPath) {
		try {
			FileHelper.copy(oldMediaRepoPath, newMediaRepoPath);
		} catch (IOException ex) {
			MessageStack.getInstance().addException(ex);
		}
	}

	/**
	 * Returns current version number
	 * @return the version
	 */
	public final String getVersion() {
		return this.version;
	}

	/**
	 * Sets version number
	 * @param version the version to set
	 */
	public final void setVersion(final String version) {
		// Any stored version other than "1.1" marks the data for a new save.
		this.version = version;
		if (!CODELASTVERSION.equals(this.version)) {			
			// Other version: the data must be saved again
			this.changed = true;
		}
		
		try {
			final int pos = this.version.indexOf('.');
			// A version without a dot keeps the previous major and minor numbers. A non-numeric
			// part resets both to 0, which counts as older and compatible.
			if (pos > -1 ) {
				this.majVersion = Integer.parseInt(this.version.substring(0, pos));
				this.minVersion = Integer.parseInt(this.version.substring(pos + 1));
			}
		} catch (final NumberFormatException ex) {
			this.majVersion = 0;
			this.minVersion = 0;
		}
	}

	public final boolean isCompatible() {
		// Only the major number matters: "2.0" is incompatible, while "1.0" and "1.7" are
		// accepted.
		return CODELASTMAJVERSION >= this.majVersion;
	}
	
	/**
	 * Checks if persistent storage is "older".
	 * @return
	 */
	public final boolean isOlder() {
		// With the current 1.1: "0.9" and "1.0" are older, while "1.1" and "2.0" are not.
		return CODELASTMAJVERSION > this.majVersion || (CODELASTMAJVERSION == this.majVersion && CODELASTMINVERSION > this.minVersion);
	}
	
	/**
	 * Find attached subtitles / lyrics
	 * @param mref
	 */
	private void findAttachedSubtitles(MediaReference mref) {
		Vector<String> filesExt = null;
		final String extName;
		// 2 = video, 1 = audio
		if (mref.getType() == 2) {
			extName = "subtitle";
			filesExt = AllowedExtensions.getVideoSubtitle();
		} else
		if (mref.getType() == 1) {
			extName = "lyrics";
			filesExt = AllowedExtensions.getAudioSubtitle();
		} else {
			return;
		}
		
		if (filesExt != null) {
			Iterator<String> extensions = filesExt.iterator();
			while(extensions.hasNext()) {
				// Try replacing extension
				String extended = extensions.next();
				String relFileSubPath = FileHelper.changeFileExtension(mref.getPath(), extended);
				if (FileHelper.fileExist(relFileSubPath)) {
					MediaAttachment attachedFile = new MediaAttachment("file", extName);
					attachedFile.setData(relFileSubPath);
					mref.addAttachment(attachedFile);
				}
				
				// Try adding extension
				relFileSubPath = mref.getPath() + "." + extended;
				if (FileHelper.fileExist(relFileSubPath)) {
					MediaAttachment attachedFile = new MediaAttachment("file", extName);
					attachedFile.setData(relFileSubPath);
					mref.addAttachment(attachedFile);
				}
			}
		}
	}

}
