/*
 * Builds AlertDialogs whose positive and negative buttons do not dismiss by themselves. The
 * builder remembers both listeners, and after show, once the buttons exist, it replaces each
 * button's click handler with one that only calls the listener. A listener must therefore dismiss
 * the dialog itself when it should close.
 */
package net.ralrovex.musterweather.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An AlertDialog builder whose buttons leave the dialog open: each listener dismisses it itself,
 * so the add-city dialog can stay up with an error on its field.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        // The listener is still passed to the base builder, so the button behaves normally until
        // show rewires it.
        return super.setPositiveButton(textId, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return super.setNegativeButton(textId, listener);
    }

    @Override
    public AlertDialog show() {
        // getButton returns the buttons only once the dialog is shown, so the rewiring has to
        // follow super.show.
        AlertDialog dialog = super.show();
        keepOpen(dialog, AlertDialog.BUTTON_POSITIVE, positiveListener);
        keepOpen(dialog, AlertDialog.BUTTON_NEGATIVE, negativeListener);
        return dialog;
    }

    private void keepOpen(final AlertDialog dialog, final int which, final DialogInterface.OnClickListener listener) {
        // A button set without a listener keeps the stock handler, which closes the dialog.
        if (listener != null) {
            dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
