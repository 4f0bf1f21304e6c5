/*
 * Stand-in for the support library's MenuItemCompat, under the shrunk names this app calls:
 * b(item) puts an indeterminate progress in the item's place, a(item) takes it away.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.garvevik.laughing.R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
