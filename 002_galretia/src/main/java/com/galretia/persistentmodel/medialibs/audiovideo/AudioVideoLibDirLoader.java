package com.galretia.persistentmodel.medialibs.audiovideo;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;

/**
 * Reads and writes the audio-video library file (format of MediaLibDirLoader).
 */
public final class AudioVideoLibDirLoader extends MediaLibDirLoader {

    /**
     * @param repoPath path of the library file
     * @param directory the library to load or save
     */
    public AudioVideoLibDirLoader(final String repoPath, final AudioVideoLibDirectory directory) {
        super(repoPath, directory);
    }
}
