/*
 * Looks up a screen's title by its position in the activity_000_classes array, through a string
 * resource named after that entry.
 */
package com.garvevik.laughing;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the given entry of activity_000_classes, from its "<name>_activity_title"
     * string. An index outside the list gives "".
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 when no such string exists, which also yields "". For example,
        // an entry "home" looks up home_activity_title.
        int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
            context.getPackageName());
        return (resId != 0 ? context.getString(resId) : "");
    }
}
