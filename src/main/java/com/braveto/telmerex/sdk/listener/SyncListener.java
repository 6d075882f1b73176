package com.braveto.telmerex.sdk.listener;

/**
 * Each method mirrors one SynchroniseListener event relayed by TelmerexManagerImpl.
 */
public interface SyncListener {
    void started();
    void failed();
    void complete();
    void cardsUpdated();
}
