package android.support.v4.view;

import android.view.MenuItem;

/**
 * Forwards to MenuItemCompat.setShowAsAction, which holds the version handling.
 */
public class MenuCompat {
    public static void setShowAsAction(MenuItem item, int actionEnum) {
        MenuItemCompat.setShowAsAction(item, actionEnum);
    }
}
