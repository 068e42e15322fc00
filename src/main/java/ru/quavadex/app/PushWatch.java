/*
 * Schedules a wake-up alarm that re-arms itself on every delivery and acts as a watchdog for
 * PushService. Each tick first books the next one, then returns if the service loop reports itself
 * alive with a recent pull. Otherwise it starts the service and runs one pull on its own thread,
 * keeping the broadcast open with goAsync until that pull finishes. A 401 from that pull removes
 * the token and cancels the alarm.
 */
package ru.quavadex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Будильник-сторож: периодически поднимает PushService и, если сервис не
 * опрашивает сервер, делает разовый pull сам. Без права на точные будильники
 * ставит неточный.
 */
public class PushWatch extends BroadcastReceiver {

    private static final long EVERY_MS = 8_000;
    private static final long SOON_MS = 2_000;

    /**
     * The same request code and action every time, so arm and soon replace one pending alarm and
     * disarm cancels exactly that one.
     */
    private static PendingIntent intent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 4108,
            new Intent(ctx, PushWatch.class).setAction("ru.quavadex.PUSH_WATCH"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void arm(Context ctx)   { at(ctx, EVERY_MS); }
    static void soon(Context ctx)  { at(ctx, SOON_MS); }
    static void disarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(intent(ctx));
    }

    private static void at(Context ctx, long inMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long when = System.currentTimeMillis() + inMs;
        PendingIntent pi = intent(ctx);
        try {
            // Exact alarms are used below API 31 (S) or when the permission is granted; otherwise
            // an inexact one is set.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            else       am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (Exception e) {
            // If the idle-aware call throws, a plain alarm is tried as a last resort.
            try { am.set(AlarmManager.RTC_WAKEUP, when, pi); } catch (Exception ignore) {}
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();
        if (!PushService.hasToken(ctx)) return;
        // The next tick is booked before anything else, so the chain continues even if the pull
        // below fails.
        arm(ctx); // следующий такт
        // Сервис жив и недавно опрашивал — ничего не делаем.
        if (PushService.alive && System.currentTimeMillis() - PushService.lastPull < 25_000) return;
        // Recovery is attempted in two ways: the service is restarted, and one pull is made here
        // in case the start fails.
        PushService.start(ctx);
        // goAsync keeps the broadcast alive after onReceive returns; the finally block must call
        // finish or the receiver is held open.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                if (PushService.online(ctx)) PushService.pullOnce(ctx);
            } catch (PushService.Unauthorized gone) {
                // The same response as the service loop: drop the token and stop the alarm chain.
                PushService.prefs(ctx).edit().remove("token").apply();
                disarm(ctx);
            } catch (Exception e) {
                Log.w("GdzPush", "watch pull: " + e);
            } finally {
                pending.finish();
            }
        }, "gdz-push-watch").start();
    }
}
