package com.galretia.version;

/**
 * Version of the application.<br>
 * VERSION is "MMMMbBBBB": the major version on 4 digits, the letter b, the build on 4 digits.
 * It is compared with the versions of the update server (version.txt, update.xml) and
 * with the last read-me version shown (default "0000b0000").
 */
public final class Version {

    /** major version */
    public static final int MAJOR = 1;

    /** build number */
    public static final int BUILD = 0;

    /** full version string */
    public static final String VERSION = "0001b0000";

    private Version() {
    }
}
