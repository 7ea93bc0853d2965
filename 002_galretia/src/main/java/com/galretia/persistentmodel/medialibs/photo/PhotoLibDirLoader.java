package com.galretia.persistentmodel.medialibs.photo;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;

/**
 * Reads and writes the photo library file (format of MediaLibDirLoader).
 */
public final class PhotoLibDirLoader extends MediaLibDirLoader {

    /**
     * @param repoPath path of the library file
     * @param directory the library to load or save
     */
    public PhotoLibDirLoader(final String repoPath, final PhotoLibDirectory directory) {
        super(repoPath, directory);
    }
}
