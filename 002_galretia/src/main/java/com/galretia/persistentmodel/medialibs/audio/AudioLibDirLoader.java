package com.galretia.persistentmodel.medialibs.audio;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;

/**
 * Reads and writes the audio library file (format of MediaLibDirLoader).
 */
public final class AudioLibDirLoader extends MediaLibDirLoader {

    /**
     * @param repoPath path of the library file
     * @param directory the library to load or save
     */
    public AudioLibDirLoader(final String repoPath, final AudioLibDirectory directory) {
        super(repoPath, directory);
    }
}
