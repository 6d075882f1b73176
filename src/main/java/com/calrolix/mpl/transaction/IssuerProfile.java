/*
 * Mutable holder for a profile's label, limit, count, app id, balance entries and active state,
 * filled in through setters and read through the ProfileInfo getters. The entries array is stored
 * and returned as the same reference, so later changes to it show through. active starts false,
 * and markActive only ever sets it to true.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.core.card.BalanceInfo;
import com.calrolix.core.card.ProfileInfo;

public final class IssuerProfile implements ProfileInfo {

    private String label;
    private boolean active;
    private int limit;
    private int count;
    private BalanceInfo[] entries;
    private int appId;

    @Override
    public final int getAppId() {
        return appId;
    }

    public final void setAppId(int id) {
        appId = id;
    }

    public final void setLabel(String str) {
        label = str;
    }

    public final void setEntries(BalanceInfo[] balanceInfos) {
        entries = balanceInfos;
    }

    public final void setCount(int cnt) {
        count = cnt;
    }

    @Override
    public final BalanceInfo[] getEntries() {
        return entries;
    }

    public final void setLimit(int val) {
        limit = val;
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final String getLabel(){
        return label;
    }

    @Override
    public final int getCount(){
        return count;
    }

    @Override
    public final int getLimit(){
        return limit;
    }

    public final void markActive(){
        active = true;
    }
}
