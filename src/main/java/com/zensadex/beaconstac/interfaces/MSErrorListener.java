package com.zensadex.beaconstac.interfaces;

import com.zensadex.beaconstac.core.MSException;

/**
 * Callback used to notify the caller of an error.
 */
public interface MSErrorListener {

    /**
     * Callback used to notify the caller of an error.
     */
    void onError(MSException ex);
}
