/*
 * Starts PushService when the device finishes booting, including the quickboot action, or when
 * this app's package is replaced; all other actions are ignored.
 */
package ru.quavadex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Запускает PushService после загрузки устройства и обновления пакета. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // A null Intent becomes an empty action and is ignored.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) return;
        PushService.start(c);
    }
}
