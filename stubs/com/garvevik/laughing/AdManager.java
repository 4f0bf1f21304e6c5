/*
 * Stand-in for the ad service: no ads are fetched or shown. loadContentAd leaves the layout empty
 * and onActivityRestart does nothing.
 */
package com.garvevik.laughing;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
