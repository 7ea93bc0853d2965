package com.galretia.persistentmodel.medialibs.audio;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

/**
 * Audio library
 *
 */
public final class AudioLibDirectory extends MediaLibDirectory {
    /**
     * Hook for Pattern Singleton
     */
    private static AudioLibDirectory theInstance = null;

    /**
     * @return the unique instance of the audio lib directory
     */
    public static synchronized AudioLibDirectory getInstance() {
        // The class lock makes concurrent first calls build only one instance, so the repository
        // is loaded once.
        if (null == theInstance)
            theInstance = new AudioLibDirectory();
        return theInstance;
    }

    /**
     * Private constructor
     */
    private AudioLibDirectory() {
        // The config path is joined with the file name without adding a separator, giving <config
        // path>audiolibdir.xml.
        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + "audiolibdir" + ".xml");
        // Only the audio extension list is passed; the video and image slots stay null.
        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), null, null));
        // On first run, seed this library from the shared medialibdir.xml that
        // AudioVideoLibDirectory uses. This must run before the existence check below so the
        // migrated file gets loaded.
        if ( !FileHelper.fileExist ( getRepoPath() ) ) {
            final String lOldRepoPath = SystemProperties.getInstance().getUserConfigPath() + "medialibdir" + ".xml";
            if (FileHelper.fileExist(lOldRepoPath)) {
                migrateRepo(lOldRepoPath, getRepoPath());
            }
        }
        // The library counts as defined only when a repository file exists, either saved earlier
        // or just migrated.
        if (FileHelper.fileExist(getRepoPath())) {
            new AudioLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        } else {
            // Default folders are offered only when there is no repository and the feature is on.
            // The library becomes defined only if the music folder was found and actually added.
            if (SystemProperties.getInstance().hasFeatureAddDefaultUserMediaFolders()){
                final File lMusicDocumentsLCDir = JNIUtils.getMyMusicFolder();
                if ( lMusicDocumentsLCDir != null && addFolder(lMusicDocumentsLCDir.getAbsolutePath(), true) )
                    setDefined(true);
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
             * Implements a file filter for audiolibdir.
             * A file is considered an audio media if it is not a directory, not hidden
             * and is an audio file format allowed by AllowedExtensions.
             *
             * @param iFile - File to filter.
             * @return Return true if the file is an audio media.
             */
            public boolean accept(final File iFile) {
                if (iFile.isDirectory() || iFile.isHidden())
                    return false;
                final String lName = iFile.getName().toLowerCase();
                // lastIndexOf gives -1 when there is no dot, so the whole name is tested:
                // "Song.MP3" gives "mp3", "readme" gives "readme", "a.tar.gz" gives "gz".
                final String lExt = lName.substring(lName.lastIndexOf('.') + 1);
                return AllowedExtensions.containsAudio(lExt);
            }
        });
    }

    /**
     * Constructor for a named repository
     */
    public AudioLibDirectory(final String iPath) {
        // iPath is a repository name, not a path: "party" becomes <config path>party.xml. Named
        // libraries get no migration, no default folders, and no Documents or Virtual entries.
        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + iPath + ".xml");
        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), null, null));
        if (FileHelper.fileExist(getRepoPath())) {
            new AudioLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        }
        setChanged(false);
        setMediaFilter(new FileFilter() {

            /**
             * Implements a file filter for audioLibDir.
             * A file is considered an audio media if it is not a directory, not hidden
             * and is an audio file format allowed by AllowedExtensions.
             *
             * @param iFile - File to filter.
             * @return Return true if the file is an audio media.
             */
            public boolean accept(final File iFile) {
                if (iFile.isDirectory() || iFile.isHidden())
                    return false;
                final String lName = iFile.getName().toLowerCase();
                final String lExt = lName.substring(lName.lastIndexOf('.') + 1);
                return AllowedExtensions.containsAudio(lExt);
            }
        });
    }

    /**
     * @param iMediaType - media type to test
     * @return true if the type is Audio
     */
    @Override
    protected boolean isRightType(final int iMediaType) {
        // Type code 1 is audio. AudioVideoLibDirectory accepts 1 as well.
        return iMediaType == 1;
    }

    /**
     * @see MediaLibDirectory#reload
     */
    @Override
    public void reload() {
        new AudioLibDirLoader(getRepoPath(), this).loadRepository();
        // The library now matches the file on disk, so it is no longer marked changed.
        setChanged(false);
    }

    /**
     * @see MediaLibDirectory#save
     */
    @Override
    public void save() {
        new AudioLibDirLoader(getRepoPath(), this).saveRepository();
        // Cleared only after saveRepository returns.
        setChanged(false);
    }
}
