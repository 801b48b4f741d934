/*
 * Edit text that closes the search view when back is released while the keyboard may still be up.
 */
package com.zalvitia.fgma;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning false leaves the event unconsumed, so normal back handling, such as hiding the
        // keyboard, still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            LaunchPad.switchSearchView(false, null);
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
