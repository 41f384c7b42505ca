package cn.m4399.ad.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks the user to confirm a step that uses the network. Texts: {title, positive button, negative
 * button} string ids. The listener hears BUTTON_POSITIVE, or BUTTON_NEGATIVE for the negative
 * button and for a cancelled dialog.
 */
public class NetworkConfirmDialog {

    /**
     * texts needs at least three ids. One listener serves both buttons and a cancel.
     */
    public static void show(Activity activity, int[] texts, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(texts[0])
                .setPositiveButton(texts[1], listener)
                .setNegativeButton(texts[2], listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancelled dialog, e.g. by the back key, reports as the negative
                        // button, so callers handle a single "no" path.
                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .show();
    }
}
