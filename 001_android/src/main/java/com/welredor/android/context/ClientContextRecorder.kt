package com.welredor.android.context

import android.net.Uri

/**
 * Public write side of the page context, read back through ClientContextProvider.
 */
public interface ClientContextRecorder {
    /**
     * record title of the current page (max length of 4kb).
     */
    public fun setTitle(title: String?)

    /**
     * record URL of the current page.
     */
    public fun setUrl(url: Uri?)

    /**
     * record the referrer of the current page.
     */
    public fun setReferrer(referrer: Uri?)

    /**
     * record the current viewId of the current page.
     */
    public fun setViewId(viewId: String?)
}
