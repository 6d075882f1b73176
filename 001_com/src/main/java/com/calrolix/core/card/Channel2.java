package com.calrolix.core.card;

import com.calrolix.core.reader.EventSink;

/**
 * An EventSink that also receives raw event codes and per-wallet flag changes.
 */
public interface Channel2 extends EventSink {
    void onEvent(int event);
    void onEventFlag(int wallet, boolean added);
}
