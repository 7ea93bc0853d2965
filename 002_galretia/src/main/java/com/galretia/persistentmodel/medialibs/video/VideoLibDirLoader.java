package com.galretia.persistentmodel.medialibs.video;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;

/**
 * Reads and writes the video library file (format of MediaLibDirLoader).
 */
public final class VideoLibDirLoader extends MediaLibDirLoader {

    /**
     * @param repoPath path of the library file
     * @param directory the library to load or save
     */
    public VideoLibDirLoader(final String repoPath, final VideoLibDirectory directory) {
        super(repoPath, directory);
    }
}
