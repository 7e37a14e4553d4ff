package com.welsarix.shareplugin;

/**
 * Share operation result callback.
 */
public interface ShareResultCallback {

    /** Share dispatched successfully (does not guarantee user completed share). */
    void onSuccess(String message);

    /** Share failed, message is error description. */
    void onError(String message);
}
