package com.galretia.persistentmodel.medialibs.photo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

/**
 * Photo library
 *
 */
public final class PhotoLibDirectory extends MediaLibDirectory {
    /**
     * Hook for Pattern Singleton
     */
    private static PhotoLibDirectory theInstance = null;

    /**
     * @return the unique instance of the photo library directory
     */
    public static synchronized PhotoLibDirectory getInstance() {
        // The class lock makes concurrent first calls build only one instance, so the repository
        // is loaded once.
        if (null == theInstance)
            theInstance = new PhotoLibDirectory();
        return theInstance;
    }

    /**
     * Private constructor
     */
    private PhotoLibDirectory() {
        // The config path is joined with the file name without adding a separator, giving <config
        // path>photolibdir.xml. Unlike the audio and video libraries, nothing is migrated from
        // medialibdir.xml.
        setRepoPath ( SystemProperties.getInstance().getUserConfigPath() + "photolibdir" + ".xml" );
        // Only the image extension list is passed, in the third slot; the audio and video slots
        // stay null.
        setMediaRefFactory (new MediaReferenceFactory(null, null, AllowedExtensions.getImage()));
        if (FileHelper.fileExist ( getRepoPath() ) ) {
            new PhotoLibDirLoader( getRepoPath(), this ).loadRepository();
            setDefined( true );
        } else {
            // Default folders are offered only when there is no repository and the feature is on.
            // The library becomes defined only if the pictures folder was found and actually
            // added.
            if (SystemProperties.getInstance().hasFeatureAddDefaultUserMediaFolders()) {
                final File lPicturesDocumentsLCDir = JNIUtils.getMyPicturesFolder();
                if ( null != lPicturesDocumentsLCDir )
                    if (addFolder(lPicturesDocumentsLCDir.getAbsolutePath(), true) ) {
                        setDefined( true );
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
             * Implements a file filter for PhotoLibDir.
             * A file is considered an image media if it is not a directory, not hidden
             * and is an image file format allowed by AllowedExtensions.
             *
             * @param iFile - File to filter.
             * @return Return true if the file is an image media.
             */
            public boolean accept( final File iFile ) {
                if ((iFile.isDirectory()) || (iFile.isHidden()))
                    return false;
                final String lName = iFile.getName().toLowerCase();
                // With no dot the whole lower-cased name is tested. Otherwise only the text after
                // the last dot counts, so "IMG.JPG" gives "jpg".
                final String lExt = lName.substring(lName.lastIndexOf('.') + 1);
                return AllowedExtensions.containsImage(lExt);
            }
        });
    }

    /**
     * Constructor for a named repository
     */
    public PhotoLibDirectory(final String iPath) {
        // iPath is a repository name: "trip" becomes <config path>trip.xml. Named libraries get no
        // default folders, Documents or Virtual entries.
        setRepoPath ( SystemProperties.getInstance().getUserConfigPath() + iPath + ".xml" );
        setMediaRefFactory(new MediaReferenceFactory(null, null, AllowedExtensions.getImage()));
        if (FileHelper.fileExist ( getRepoPath() ) ) {
            new PhotoLibDirLoader( getRepoPath(), this ).loadRepository();
            setDefined( true );
        }
        setChanged(false);
        setMediaFilter ( new FileFilter() {
            /**
             * Implements a file filter for PhotoLibDir.
             * A file is considered an image media if it is not a directory, not hidden
             * and is an image file format allowed by AllowedExtensions.
             *
             * @param iFile - File to filter.
             * @return Return true if the file is an image media.
             */
            public boolean accept( final File iFile ) {
                if ((iFile.isDirectory()) || (iFile.isHidden()))
                    return false;
                final String lName = iFile.getName().toLowerCase();
                final String lExt = lName.substring(lName.lastIndexOf('.') + 1);
                return AllowedExtensions.containsImage(lExt);
            }
        });
    }

    /**
     * @param iMediaType - media type to test
     * @return true if the type is IMAGE
     */
    @Override
    protected boolean isRightType(final int iMediaType) {
        // Type code 3 is image. No other library here accepts it.
        return iMediaType == 3;
    }

    /**
     * @see MediaLibDirectory#reload
     */
    @Override
    public void reload() {
        new PhotoLibDirLoader(getRepoPath(), this).loadRepository();
        // The library now matches the file on disk, so it is no longer marked changed.
        setChanged(false);
    }

    /**
     * @see MediaLibDirectory#save
     */
    @Override
    public void save() {
        new PhotoLibDirLoader( getRepoPath(), this).saveRepository();
        setChanged(false);
    }
}
