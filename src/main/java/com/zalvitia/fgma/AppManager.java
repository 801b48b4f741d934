package com.zalvitia.fgma;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities, in the order they were created: the first is the main one (LaunchPad), the
 * last is the one in front.
 */
public class AppManager {
    private static final List<Activity> activities = new ArrayList<Activity>();

    static void addActivity(Activity activity) {
        activities.add(activity);
    }

    static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    static Activity mainActivity() {
        return activities.isEmpty() ? null : activities.get(0);
    }

    static Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    static int size() {
        return activities.size();
    }
}
