// Replacement for the shell-software floating action button (not served here): a plain button
// that hides, shows and tells whether it is hidden.
package com.software.shell.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ActionButton extends Button {
    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public boolean isHidden() {
        return getVisibility() != VISIBLE;
    }
}
