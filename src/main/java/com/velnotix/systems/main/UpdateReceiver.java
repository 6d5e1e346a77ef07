/*
 * A broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.velnotix.systems.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

    public UpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
