package com.braveto.telmerex.sdk.internal;

import com.braveto.telmerex.sdk.TelmerexManager;
import com.elrevia.core.api.IDConnectManager;

/**
 * TelmerexManager with access to the IDConnectManager underneath.
 */
public interface TelmerexManagerInternal extends TelmerexManager {
    IDConnectManager getIDConnectManager();
}
