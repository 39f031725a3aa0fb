/*
 * Shows a short toast stretched across the screen width at the bottom, used for the save and
 * permission messages.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Utils {
    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.show();
    }
}
