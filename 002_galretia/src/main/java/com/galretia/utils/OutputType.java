package com.galretia.utils;

/**
 * Kinds of media a media library outputs or a send-to plug-in accepts.
 */
public enum OutputType {
    Audio,
    Video,
    Image
}
