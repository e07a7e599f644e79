// Stand-in for Google Play services' push receiver, which no registry serves: the manifest names
// it for com.google.android.c2dm.intent.RECEIVE, and it hands each push intent to the app's
// service that handles that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The category names the app to the push service; the app's service is found by action.
        Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        if (intent.getExtras() != null)
            service.putExtras(intent.getExtras());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (!services.isEmpty()) {
            service.setClassName(context, services.get(0).serviceInfo.name);
            context.startService(service);
        }
    }
}
