package com.zensadex.beaconstac.interfaces;

import com.zensadex.beaconstac.core.MSException;

/**
 * Callback used by the internal classes to notify the caller of a success or an error.
 */
public interface MSSyncListener {

    /**
     * Callback after successful completion of the task or action.
     */
    void onSuccess();

    /**
     * Callback used by classes to notify the caller of an error.
     */
    void onFailure(MSException ex);
}
