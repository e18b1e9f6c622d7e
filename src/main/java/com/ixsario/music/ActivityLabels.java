/*
 * Looks up the label of an activity whose class name is listed in a string array resource. The
 * label comes from the package manager, and the application's label is used instead when the index
 * is out of range or no such activity exists.
 */
package com.ixsario.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The label of an activity named in activity_000_classes, by its index there. An index that names
 * no activity gives the app's label.
 */
final class ActivityLabels {
    private ActivityLabels() {
    }

    static String getLabel(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // Array entries are class names relative to the package, so an entry is joined to the
            // package name with a dot to build the full class name.
            ComponentName name = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[index]);
            try {
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
