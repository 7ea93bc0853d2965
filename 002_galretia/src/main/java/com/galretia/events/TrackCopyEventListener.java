package com.galretia.events;

import java.util.EventListener;

/**
 * Listener of the track copy tasks, asked what to do on copy errors and existing files.
 */
public interface TrackCopyEventListener extends EventListener {

    /** the copy failed: set event.todo (0 ignore, 1 retry, 2 cancel) */
    public void copyError(TrackCopyEvent event);

    /** the file already exists: set event.todo (0 skip, 2 cancel, 3 overwrite) */
    public void alreadyExists(TrackCopyEvent event);
}
