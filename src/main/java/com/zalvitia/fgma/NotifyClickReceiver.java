/*
 * Brings StartActivity to the front when the broadcast arrives, then calls doNotify(-1) on the
 * main activity's m_us.
 */
package com.zalvitia.fgma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {
        // bring the dashboard to front
        Intent intent1 = new Intent(Intent.ACTION_MAIN).
                addCategory(Intent.CATEGORY_LAUNCHER).
                setClass(context, StartActivity.class).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent1);
        // Any failure here, such as a main activity that is not a LaunchPad, is ignored after the
        // launch request.
        try {
            LaunchPad lp = (LaunchPad) AppManager.mainActivity();
            lp.m_us.doNotify(-1);
        } catch (Exception e) {
        }
    }
}
