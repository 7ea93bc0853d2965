package com.galretia.utils;

/**
 * Error codes of the DRM individualization of MTP devices (MTPLib) and their messages.
 */
public final class ErrorHelper {

    /** the individualization succeeded */
    public static final String INDIV_ERROR_NONE = "INDIV_ERROR_NONE";
    /** the native library is missing */
    public static final String INDIV_ERROR_DLL = "INDIV_ERROR_DLL";
    /** the individualization failed */
    public static final String INDIV_ERROR_UNKNOWN = "INDIV_ERROR_UNKNOWN";

    /** native result: success (S_OK) */
    private static final int RESULT_OK = 0;

    private ErrorHelper() {
    }

    /**
     * @param result result of the native individualization
     * @return the error code, INDIV_ERROR_NONE on success
     */
    public static String getIndividualizationError(int result) {
        if (result == RESULT_OK)
            return INDIV_ERROR_NONE;
        return INDIV_ERROR_UNKNOWN;
    }

    /**
     * @param code an error code (INDIV_ERROR_...)
     * @return the localised message of the code (message "$err.&lt;code&gt;")
     */
    public static String getMessage(String code) {
        return LocaleMessageManager.getInstance().getMessage("$err." + code);
    }
}
