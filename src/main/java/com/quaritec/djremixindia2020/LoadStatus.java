package com.quaritec.djremixindia2020;

/**
 * The stage of a playlist manager's work, as it stores it for readStatus.
 */
enum LoadStatus {
    UNKNOWN,
    /**
     * Loading, expanding and saving each end in a success, error or cancelled stage.
     */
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
