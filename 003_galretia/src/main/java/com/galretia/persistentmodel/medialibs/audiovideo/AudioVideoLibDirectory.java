package com.galretia.persistentmodel.medialibs.audiovideo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

/**
 * Audio-Video library
 *
 */
public final class AudioVideoLibDirectory extends MediaLibDirectory {
    /**
     * Hook for Pattern Singleton
     */
    private static AudioVideoLibDirectory theInstance = null;

    /**
     * @return the unique instance of the audio-video lib directory
     */
    public static synchronized AudioVideoLibDirectory getInstance() {
        // The class lock makes concurrent first calls build only one instance, so the repository
        // is loaded once.
        if (null == theInstance)
            theInstance = new AudioVideoLibDirectory();
        return theInstance;
    }

    /**
     * Private constructor
     */
    private AudioVideoLibDirectory() {
        // medialibdir.xml is the same file that AudioLibDirectory and VideoLibDirectory copy from
        // when their own repository is missing. Its layout therefore also matters to them.
        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + "medialibdir" + ".xml");
        // Both the audio and video extension lists are passed; the image slot stays null.
        setMediaRefFactory ( new MediaReferenceFactory( AllowedExtensions.getAudio(), AllowedExtensions.getVideo(), null ) );
        if ( FileHelper.fileExist(getRepoPath()) ) {
            new AudioVideoLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        } else {
            // Default folders are offered only when there is no repository and the feature is on.
            // Either the music or the videos folder being added is enough to make the library
            // defined.
            if (SystemProperties.getInstance().hasFeatureAddDefaultUserMediaFolders()){
                final File lMusicDocumentsLCDir = JNIUtils.getMyMusicFolder();
                if (null != lMusicDocumentsLCDir)
                    if (addFolder(lMusicDocumentsLCDir.getAbsolutePath(), true)) {
                        setDefined(true);
                    }
                final File lVideosDocumentsLCDir = JNIUtils.getMyVideosFolder();
                if (null != lVideosDocumentsLCDir)
                    if (addFolder(lVideosDocumentsLCDir.getAbsolutePath(), true)) {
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
        setMediaFilter ( new FileFilter() {

            /**
             * Implements a file filter for AudioVideoLibDir.
             * A file is considered an audiovideo media if it is not a directory, not hidden
             * and is an audio or video file format allowed by AllowedExtensions.
             *
             * @param f - File to filter.
             * @return Return true if the file is an audiovideo media.
             */
            public boolean accept(final File f) {
                if (f.isDirectory() || f.isHidden())
                    return false;
                final String name = f.getName().toLowerCase();
                // With no dot the whole lower-cased name is tested ("clip" gives "clip").
                // Otherwise only the text after the last dot counts ("Movie.MKV" gives "mkv").
                final String extension = name.substring(name.lastIndexOf('.') + 1);
                return ( AllowedExtensions.containsAudio(extension) ||  AllowedExtensions.containsVideo(extension));
            }
        });
    }

    /**
     * Constructor for a named repository
     */
    public AudioVideoLibDirectory(final String iPath) {
        // iPath is a repository name joined to the config path, e.g. "mix" becomes <config
        // path>mix.xml. No default folders, Documents or Virtual entries are added here.
        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + iPath + ".xml");
        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), AllowedExtensions.getVideo(), null));
        if (FileHelper.fileExist ( getRepoPath() ) ) {
            new AudioVideoLibDirLoader( getRepoPath(), this).loadRepository();
            setDefined( true );
        }
        setChanged( false );
        setMediaFilter ( new FileFilter() {
            public boolean accept ( final File iFile ) {
                if (iFile.isDirectory() || iFile.isHidden())
                    return false;
                final String name = iFile.getName().toLowerCase();
                final String extension = name.substring(name.lastIndexOf('.') + 1);
                return ( AllowedExtensions.containsAudio(extension) ||  AllowedExtensions.containsVideo(extension));
            }
        });
    }
    /**
     * @param iMediaType - media type to test
     * @return true if the type is Audio or Video
     */
    @Override
    protected boolean isRightType ( final int iMediaType ) {
        // Accepts both the audio (1) and video (2) type codes, matching the two extension lists
        // given to the factory.
        return ( ( iMediaType == 1 ) ||
                 ( iMediaType == 2 ) );
    }
    /**
     * @see MediaLibDirectory#reload
     */
    @Override
    public void reload() {
        new AudioVideoLibDirLoader(getRepoPath(), this).loadRepository();
        // The library now matches the file on disk, so it is no longer marked changed.
        setChanged( false );
    }
    /**
     * @see MediaLibDirectory#save
     */
    @Override
    public void save() {
        new AudioVideoLibDirLoader( getRepoPath(), this ).saveRepository();
        setChanged( false );
    }
}
