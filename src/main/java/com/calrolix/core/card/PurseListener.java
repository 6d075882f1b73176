/*
 * Callback set for a purse: an int state code, an updated ProfileInfo, or an int error code.
 */
package com.calrolix.core.card;

public interface PurseListener {
	void onStateChanged(int code);
	void onProfileUpdated(ProfileInfo info);
	void onError(int code);
}
