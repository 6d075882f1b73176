package com.elrevia.sdk.listeners;

/**
 * 
 * Use to get callbacks on the current status of the synchronisation
 * 
 *
 */
public interface SynchroniseListener {
    
    public void synchronisationStarted();
    
    public void synchronisationComplete();
    
    /**
     * Failure reports both a numeric code and a readable message.
     */
    public void synchronisationFailed(int errorNo, String errorMessage);

    public void cardsUpdated();
    
}
