package com.velvevia.laguyelse.fulloffline;

/**
 * The status that the playlist managers report in their broadcasts and keep in their
 * SharedPreferences, stored by name.
 */
enum Status {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
