package com.dalmeria.inevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms the app sets (end of an event or activity, start of a meeting) and hands
 * their extras to InEventAlarmIntent.
 */
public class InEventAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, InEventAlarmIntent.class);
        if (intent.getExtras() != null)
            service.putExtras(intent.getExtras());
        context.startService(service);
    }
}
