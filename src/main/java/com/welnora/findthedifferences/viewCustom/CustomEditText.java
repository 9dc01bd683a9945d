/*
 * Edit field that intercepts the back key before the input method sees it. On back, it hides the
 * soft keyboard, tells the registered listener, and consumes the key.
 */
package com.welnora.findthedifferences.viewCustom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    KeyboardHiddenListener listener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both the down and up events of the back key take this branch, since the action is not
        // checked. The listener is called without a null check, so setOnKeyboardHidden must be
        // called before the field can receive the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            listener.onKeyboardHidden();
            return true;
        }
        // Other keys go on to the input method and the field.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyboardHidden(KeyboardHiddenListener listener) {
        this.listener = listener;
    }

    public interface KeyboardHiddenListener {
        void onKeyboardHidden();
    }
}
