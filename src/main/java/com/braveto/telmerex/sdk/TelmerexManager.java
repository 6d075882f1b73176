package com.braveto.telmerex.sdk;

import com.braveto.telmerex.sdk.listener.RegisterListener;

import java.util.List;

/**
 * The SDK as the app sees it. TelmerexManagerFactory gives the instance; init() must run before the
 * other calls.
 */
public interface TelmerexManager {
    void init();

    void finalise();

    boolean isRegister();

    void register(String userName, String serverToken, RegisterListener callBack);

    void synchronise();

    List<Ekey> getEkeyList();

    LockManager getLockManager();
}
