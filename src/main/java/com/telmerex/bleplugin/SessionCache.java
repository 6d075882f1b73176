/*
 * Keeps a list of pending items that clearPending empties, always reporting true.
 */
package com.telmerex.bleplugin;

import java.util.ArrayList;

public class SessionCache {
	
	private ArrayList pendingItems;

	public SessionCache() {
		this.pendingItems = new ArrayList();
	}
	
	public boolean clearPending() {
		this.pendingItems.clear();
		return true;
	}
}
