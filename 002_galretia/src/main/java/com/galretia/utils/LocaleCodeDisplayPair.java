package com.galretia.utils;

/**
 * A language or country code with its name displayed to the user.
 */
public final class LocaleCodeDisplayPair {

    private final String code;
    private final String displayName;

    /**
     * @param code ISO code of the language or country
     * @param displayName localised name
     */
    public LocaleCodeDisplayPair(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
