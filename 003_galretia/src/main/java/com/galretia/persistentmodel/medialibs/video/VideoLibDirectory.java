package com.galretia.persistentmodel.medialibs.video;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

/**
 * Video library
 *
 */
public final class VideoLibDirectory extends MediaLibDirectory {
    /**
     * Hook for Pattern Singleton
     */
    private static VideoLibDirectory theInstance = null;

    /**
     * @return the unique instance of the video lib directory
     */
    public static synchronized VideoLibDirectory getInstance() {
        // The class lock makes concurrent first calls build only one instance, so the repository
        // is loaded once.
        if (null == theInstance) {
            theInstance = new VideoLibDirectory();
        }
        return theInstance;
    }

    /**
     * Private constructor
     */
    private VideoLibDirectory() {
        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + "videolibdir" + ".xml");
        // Only the video extension list is passed, in the second slot; the audio and image slots
        // stay null.
        setMediaRefFactory(new MediaReferenceFactory(null, AllowedExtensions.getVideo(), null));
        // On first run, seed this library from the shared medialibdir.xml that
        // AudioVideoLibDirectory uses. This must run before the existence check below so the
        // migrated file gets loaded.
        if ( ! FileHelper.fileExist ( getRepoPath() ) ) {
            final String lOldRepoPath = SystemProperties.getInstance().getUserConfigPath() + "medialibdir" + ".xml";
            if (FileHelper.fileExist(lOldRepoPath)) {
                migrateRepo(lOldRepoPath, getRepoPath());
            }
        }
        if (FileHelper.fileExist(getRepoPath())) {
            new VideoLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        } else {
            // Default folders are offered only when there is no repository and the feature is on.
            // The library becomes defined only if the videos folder was found and actually added.
            if (SystemProperties.getInstance().hasFeatureAddDefaultUserMediaFolders()) {
                final File lVideosDocumentsLCDir = JNIUtils.getMyVideosFolder();
                if ((null != lVideosDocumentsLCDir) && addFolder(lVideosDocumentsLCDir.getAbsolutePath(), true)) {
                    setDefined(true);
                }
            }
        }
        // Documents and "Virtual" are added on every start, whether or not a repository was
        // loaded.
        addFolder(SystemProperties.getInstance().getUserDocumentsPath(), true);
        addFolder("Virtual", true);
        // Reset after loading and the default additions, so a freshly built library does not
        // report changes.
        setChanged(false);
        setMediaFilter(new FileFilter() {

            /**
             * Implements a file filter for video lib directory.
             * A file is considered a video media if it is not a directory, not hidden
             * and is a video file format allowed by AllowedExtensions.
             *
             * @param iFile - File to filter.
             * @return Return true if the file is a video media.
             */
            public boolean accept(final File iFile) {
                if (iFile.isDirectory() || iFile.isHidden()) {
                    return false;
                }
                final String lName = iFile.getName().toLowerCase();
                // With no dot the whole lower-cased name is tested. Otherwise only the text after
                // the last dot counts, so "Clip.AVI" gives "avi".
                final String lExtension = lName.substring(lName.lastIndexOf('.') + 1);
                return AllowedExtensions.containsVideo(lExtension);
            }
        });
    }

    /**
     * Constructor for a named repository
     */
    public VideoLibDirectory(final String iPath) {
        // iPath is a repository name: "films" becomes <config path>films.xml. Named libraries get
        // no migration, no default folders, and no Documents or Virtual entries.
        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + iPath + ".xml");
        setMediaRefFactory(new MediaReferenceFactory(null, AllowedExtensions.getVideo(), null));
        if (FileHelper.fileExist(getRepoPath())) {
            new VideoLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        }
        setChanged(false);
        setMediaFilter(new FileFilter() {
            public boolean accept(final File iFile) {
                if (iFile.isDirectory() || iFile.isHidden()) {
                    return false;
                }
                final String lName = iFile.getName().toLowerCase();
                final String lExtension = lName.substring(lName.lastIndexOf('.') + 1);
                return AllowedExtensions.containsVideo(lExtension);
            }
        });
    }

    /**
     * @param iMediaType - media type to test
     * @return true if the type is Video
     */
    @Override
    protected boolean isRightType(final int iMediaType) {
        // Type code 2 is video. AudioVideoLibDirectory accepts 2 as well.
        return (iMediaType == 2);
    }

    /**
     * @see MediaLibDirectory#reload
     */
    @Override
    public void reload() {
        new VideoLibDirLoader(getRepoPath(), this).loadRepository();
        // The library now matches the file on disk, so it is no longer marked changed.
        setChanged(false);
    }

    /**
     * @see MediaLibDirectory#save
     */
    @Override
    public void save() {
        new VideoLibDirLoader(getRepoPath(), this).saveRepository();
        setChanged(false);
    }
}
