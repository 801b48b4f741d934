/*
 * Base for the app's activities: each adds itself to AppManager in onCreate and removes itself in
 * onDestroy. When the APK request code returns RESULT_OK, the path saved under "sp_apk" in the
 * private "apk" preferences goes to UpdateService.install; with no saved path nothing happens.
 */
package com.zalvitia.fgma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
    static final int RC_APK = RequestCode.APK;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.addActivity(this);
    }

    protected  void onDestroy() {
        super.onDestroy();
        AppManager.removeActivity(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_APK && resultCode == RESULT_OK) {
            SharedPreferences sp = getSharedPreferences("apk", Context.MODE_PRIVATE);
            String pathToApk = sp.getString("sp_apk", null);
            if (pathToApk != null)
                UpdateService.install(pathToApk);
        }
    }
}
