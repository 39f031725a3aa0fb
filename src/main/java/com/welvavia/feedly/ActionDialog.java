/*
 * A plain Android Dialog subclass; its constructor and onCreate only pass through to the base
 * Dialog behavior.
 */
package com.welvavia.feedly;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ActionDialog extends Dialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public ActionDialog(Context context) {
        super(context);

    }
}
