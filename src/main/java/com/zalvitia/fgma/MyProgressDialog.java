/*
 * Cancelable, indeterminate progress dialog whose back press also reaches the activity that
 * created it.
 */
package com.zalvitia.fgma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.KeyEvent;

public class MyProgressDialog extends ProgressDialog {
    private static final String TAG = "PDIAG";
    private Activity activity = null;

    public MyProgressDialog(Activity act) {
        super(act);
        activity = act;
    }

    // the dialog's back button also forwards a back key press to the activity
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        this.dismiss();
        super.onBackPressed();
        // A synthetic ACTION_DOWN back event makes the activity's onKeyDown handle back as if the
        // key had been pressed there; only the down event is sent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Shows the dialog at once and returns it; the caller dismisses it.
     */
    static public MyProgressDialog showDialog(Activity act, CharSequence t, CharSequence m) {
        MyProgressDialog pd = new MyProgressDialog(act);
        pd.setTitle(t);
        pd.setMessage(m);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
        return pd;
    }
}
