/*
 * Callback pair that reports whether a secure-element connection succeeded, or failed with its
 * exception.
 */
package com.elrevia.sdk.listeners;

import com.calrolix.secureelement.SeConnectionException;

public interface BLEListener {

    public void success();
    public void failure(SeConnectionException exception);
    
}
