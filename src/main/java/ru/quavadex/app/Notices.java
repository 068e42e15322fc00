package ru.quavadex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

/** User-visible notification (chat message / event). */
final class Notices {

  private Notices() {}

  // Messages, friend requests, gifts and other events.
  static final String CHANNEL = "gdz-main";
  // Ongoing foreground-service status: minimal importance, no badge.
  static final String CHANNEL_BG = "gdz-bg";
  // Legacy call channel id from older builds; channels() deletes it.
  static final String CHANNEL_CALL_OLD = "gdz-call";
  // Incoming-call ring channel — IMPORTANCE_HIGH, visible on the lock screen,
  // bypasses Do Not Disturb. Ships WITHOUT a sound: the tone is played by
  // Notices.startTone().
  static final String CHANNEL_CALL = "gdz-call-v2";
  // Key under which the web route is passed to MainActivity so a tap opens the
  // right screen.
  static final String EXTRA_HREF = "gdz_href";
  // Marks an intent as coming from the ringing call notification.
  static final String EXTRA_RING = "gdz_ring";
  // Action carried by the call notification buttons ("accept" / "decline").
  static final String EXTRA_ACT     = "gdz_call_act";
  // Call id taken from the call notification tag ("gdz-n-call-<callId>" / "gdz-call-<id>").
  static final String EXTRA_CALL_ID = "gdz_call_id";

  private static int ringingId;             // id of the notification currently ringing
  private static String ringingTag;         // dedup: re-delivery with the same tag won't ring again
  private static Ringtone tone;
  private static boolean ringing;
  // Lock for the tone and ringing state.
  private static final Object TONE = new Object();

  static void channels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    // Main channel, created once.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(
          CHANNEL,
          "Сообщения и события",
          NotificationManager.IMPORTANCE_HIGH
      );
      ch.setDescription("Сообщения, заявки в друзья, подарки и звонки");
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
    // Old call channel from earlier builds (no-op if absent).
    try { nm.deleteNotificationChannel(CHANNEL_CALL_OLD); } catch (Exception ignored) {}

    // Phone account used by CallTelecom.
    try { CallTelecom.ensureAccount(ctx); } catch (Exception ignored) {}

    // Call channel is created once, then left user-configurable. The ringtone
    // comes from Notices.startTone().
    {
      // Importance, sound and DND bypass are fixed once the channel exists, so changing them needs
      // a new channel id.
      if (nm.getNotificationChannel(CHANNEL_CALL) == null) {
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Входящий звонок поверх блокировки: CallStyle и полноэкранный экран");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        // The pattern is delay 0, then on/off pairs in ms: 800 on, 400 off, 800 on, 400 off, 1200
        // on, which is 3.6 s per cycle.
        ch.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 1200});
        // Calls break through Do Not Disturb.
        ch.setBypassDnd(true);
        // A channel sound would play on top of the looping tone from startTone().
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
      }
    }

    // Background channel (see CHANNEL_BG): created only if missing, but the
    // description is rewritten every time.
    {
      NotificationChannel bg = nm.getNotificationChannel(CHANNEL_BG);
      if (bg == null) {
        bg = new NotificationChannel(
            CHANNEL_BG, "Работа в фоне", NotificationManager.IMPORTANCE_MIN);
        bg.setShowBadge(false);
      }
      bg.setDescription("Тихая строка, пока приложение ждёт сообщения. " +
          "Её можно скрыть — уведомления о переписке останутся.");
      // After creation, createNotificationChannel on an existing id only updates user-visible text
      // such as the description. Importance, sound and badge stay as the user or first creation
      // left them.
      nm.createNotificationChannel(bg);
    }
  }

  /** Whether the OS currently lets us post into our channel. SDK33 also asks runtime permission. */
  static boolean allowed(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    // e.g. user turned our channel off in system Settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
      if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  /** Stable id so re-delivery replaces rather than stacks. */
  static int idOf(String tag, String title, String body) {
    // A null title or body concatenates as "null". Example: tag null, title "A", body "B" gives
    // seed "AB". Tag "gdz-dm-5" gives seed "gdz-dm-5".
    String seed = (tag == null || tag.isEmpty()) ? (title + body) : tag;
    return seed.hashCode();
  }

  static void show(Context ctx, String tag, String title, String body, String href, long ts) {
    show(ctx, tag, title, body, href, ts, "");
  }

  static void show(Context ctx, String tag, String title, String body, String href, long ts,
                   String topic) {
    // Call signals ring instead of posting an ordinary message notification.
    if (isCall(tag, topic)) { ring(ctx, tag, title, body, href, ts); return; }
    // allowed() looks at CHANNEL. Calls were already diverted above, so a disabled message channel
    // does not block ringing.
    if (!allowed(ctx)) return;
    channels(ctx);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    Intent open = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra(EXTRA_HREF, href);
    // This value is both the notification id and the request code. A re-delivery with the same
    // tag, or with no tag and the same title+body, replaces the notification and its tap intent.
    int reqBase = idOf(tag, title, body);
    PendingIntent pi = PendingIntent.getActivity(
        ctx, reqBase, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ? new Notification.Builder(ctx, CHANNEL)
        : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_gdz)
        .setColor(0xFFE8772E)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(pi);
    // Direct/chat notifications ("gdz-dm-…" / "gdz-n-…") report a swipe to DismissReceiver.
    if (tag != null && (tag.startsWith("gdz-dm-") || tag.startsWith("gdz-n-"))) {
      // This reuses reqBase without clashing with the content intent, because broadcast and
      // activity PendingIntents are distinct even with equal request codes.
      b.setDeleteIntent(PendingIntent.getBroadcast(ctx, reqBase,
          new Intent(ctx, DismissReceiver.class).putExtra(DismissReceiver.EXTRA_TAG, tag),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    // Show the supplied timestamp (ms), only when given.
    if (ts > 0) b.setWhen(ts).setShowWhen(true);
    AudioManager am =
        (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Any ringer mode other than NORMAL (silent or vibrate) mutes messages.
    boolean muted = am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    // Before O there are no channels, so alerting is chosen per notification. Silent and vibrate
    // modes get vibration only, and normal mode gets high priority with sound, vibration and
    // lights.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (muted) b.setDefaults(Notification.DEFAULT_VIBRATE);
      else          b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    } else if (muted) {
      b.setSound(null);
      b.setVibrate(new long[]{});
    }
    nm.notify(reqBase, b.build());
  }

  /** True for a call signal: topic "call", or a tag starting with gdz-n-call- / gdz-call-. */
  static boolean isCall(String tag, String topic) {
    // topic "call" marks a call even when tag is null or has no call prefix.
    if ("call".equals(topic)) return true;
    if (tag == null) return false;
    return tag.startsWith("gdz-n-call-") || tag.startsWith("gdz-call-");
  }

  /** Ring through CallTelecom; when it declines, fall back to the ringing notification
   *  {@link #ringUi(Context, String, String, String, String, long)}. */
  static void ring(Context ctx, String tag, String title, String body, String href, long ts) {
    if (!canNotify(ctx)) return;
    channels(ctx);                        // (re)ensure the call channel
    // This dedup runs before CallTelecom, so a repeated push for the same ringing call never
    // reaches CallTelecom.incoming().
    if (ringing && tag != null && tag.equals(ringingTag)) return;   // dup re-delivery
    String t = (title == null || title.isEmpty()) ? "ГранаДзяк" : title;
    String b = (body == null || body.isEmpty()) ? "Вам звонят" : body;
    // Only routes starting with "#/" are kept. Anything else, including null, opens "#/messages".
    String h = (href == null || !href.startsWith("#/")) ? "#/messages" : href;
    if (CallTelecom
          .incoming(ctx.getApplicationContext(), tag, t, b, h, ts)) return;  // CallTelecom rings from here
    ringUi(ctx, tag, t, b, h, ts);        // CallTelecom declined → ringing notification
  }

  /** The ringing notification — also the fallback when CallTelecom declined. */
  static void ringUi(Context ctx, String tag, String title, String body, String href, long ts) {
    if (!canNotify(ctx)) return;
    channels(ctx);
    if (ringing && tag != null && tag.equals(ringingTag)) return;
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // A user-disabled call channel means Android will not present the ringing surface —
    // don't ring at all.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // canNotify() does not inspect channels. This is the only place a disabled call channel
      // stops the ring.
      NotificationChannel ch = nm.getNotificationChannel(CHANNEL_CALL);
      if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
    }
    // ringing and ringingTag are set only after all early returns, so a refused ring leaves the
    // previous state intact.
    ringingTag = tag;
    ringing = true;

    String t = (title == null || title.isEmpty()) ? "ГранаДзяк" : title;
    String b = (body == null || body.isEmpty()) ? "Вам звонят" : body;
    String h = (href == null || !href.startsWith("#/")) ? "#/messages" : href;
    int id = idOf(tag, t, b);
    ringingId = id;

    PendingIntent open = PendingIntent.getActivity(
        ctx, id, callIntent(ctx, h, "", tag),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Each PendingIntent gets its own request code derived from id. PendingIntents that differ
    // only in extras count as the same, so with FLAG_UPDATE_CURRENT a shared code would let the
    // last one overwrite the "accept"/"decline" extra of the others.
    PendingIntent acceptPi = PendingIntent.getActivity(
        ctx, id ^ 0x5f3759df, callIntent(ctx, h, "accept", tag),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent declinePi = PendingIntent.getActivity(
        ctx, id ^ 0x1b873593, callIntent(ctx, h, "decline", tag),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Ongoing + non-autoCancel: the ringing notification stays until the call ends.
    Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ? new Notification.Builder(ctx, CHANNEL_CALL)
        : new Notification.Builder(ctx);
    builder.setSmallIcon(R.drawable.ic_stat_gdz)
        .setColor(0xFFE8772E)
        .setContentTitle(t)
        .setContentText(b)
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
        .setAutoCancel(false)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setContentIntent(open);
    // open serves both as the tap action and as the full-screen intent, so both land on the same
    // ringing screen in MainActivity.
    if (fullScreenAllowed(nm)) builder.setFullScreenIntent(open, true);
    if (ts > 0) builder.setWhen(ts).setShowWhen(true);
    // Upper bound: the system retires the ring if no end path clears it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(170_000L);

    // CallStyle with Decline/Accept on 31+; BigText with the same actions below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // CallStyle takes decline first and accept second, and the system draws its own buttons, so
      // no addAction calls are needed on 31+.
      builder.setStyle(Notification.CallStyle.forIncomingCall(
          new Person.Builder().setName(t).setImportant(true).build(),
          declinePi, acceptPi));
    } else {
      builder.setStyle(new Notification.BigTextStyle().bigText(b));
      builder.addAction(new Notification.Action.Builder(
          null, "Отклонить", declinePi).build());
      builder.addAction(new Notification.Action.Builder(
          null, "Ответить", acceptPi).build());
      builder.setPriority(Notification.PRIORITY_MAX);
    }
    if (tag != null && (tag.startsWith("gdz-dm-") || tag.startsWith("gdz-n-")
                       || tag.startsWith("gdz-call-"))) {
      builder.setDeleteIntent(PendingIntent.getBroadcast(ctx, id ^ 0x27d4eb2f,
          new Intent(ctx, DismissReceiver.class).putExtra(DismissReceiver.EXTRA_TAG, tag),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    Notification n = builder.build();
    // Notification.Builder has no setter for FLAG_INSISTENT, so it is set on the built
    // Notification before notify().
    n.flags |= Notification.FLAG_INSISTENT;   // keep alerting until the user responds
    nm.notify(id, n);   // heads-up / full-screen / lock-screen as ONE posted notification

    // Keep the CPU awake while it rings.
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // This lock is non-reference-counted and is never released here. Only its 180 s timeout
        // frees it, which outlasts the 170 s notification timeout.
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quavadex:ring");
        lock.setReferenceCounted(false);
        lock.acquire(180_000L);
      }
    } catch (Exception ignored) {}
    // The tone plays only in normal ringer mode.
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // A missing AudioManager is treated as normal mode and still plays the tone.
    if (am == null || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
      startTone(ctx);
    }
  }

  /** Call id from a call tag ("gdz-n-call-<id>" / "gdz-call-<id>"), "" otherwise. */
  static String callIdOf(String tag) {
    if (tag == null) return "";
    // Example: "gdz-n-call-42" and "gdz-call-42" both give "42". Neither prefix is a prefix of the
    // other, so the check order does not matter.
    if (tag.startsWith("gdz-n-call-")) return tag.substring("gdz-n-call-".length());
    if (tag.startsWith("gdz-call-")) return tag.substring("gdz-call-".length());
    return "";
  }

  private static Intent callIntent(Context ctx, String href, String act) {
    return callIntent(ctx, href, act, ringingTag);
  }

  private static Intent callIntent(Context ctx, String href, String act, String tag) {
    Intent intent = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra(EXTRA_HREF, href)
        .putExtra(EXTRA_RING, true);
    if (act != null && !act.isEmpty()) intent.putExtra(EXTRA_ACT, act);
    String callId = callIdOf(tag);
    if (!callId.isEmpty()) intent.putExtra(EXTRA_CALL_ID, callId);
    return intent;
  }

  private static boolean fullScreenAllowed(NotificationManager nm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    // From API 34 the full-screen permission can be revoked. A false result or an exception still
    // posts the call, just without the full-screen surface.
    try { return nm.canUseFullScreenIntent(); }
    catch (Exception ignored) { return false; }
  }

  private static boolean canNotify(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    return nm != null && nm.areNotificationsEnabled();
  }

  /** Start the looping ring tone unless it is already playing. */
  static void startTone(Context ctx) {
    synchronized (TONE) {
    try {
      // A second call while the tone plays keeps it playing instead of restarting it.
      if (tone != null && tone.isPlaying()) return;
      // Only the old tone stops: the ringing state and the Telecom call stay.
      if (tone != null) tone.stop();
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      // If no default ringtone is set, the notification sound is used. A null Ringtone silently
      // skips the tone.
      if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone r = RingtoneManager.getRingtone(ctx.getApplicationContext(), uri);
      if (r == null) return;
      r.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      // Looping exists only from API 28. Below that the ringtone plays once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(true);
      r.play();
      tone = r;
    } catch (Exception ignored) {}
    }   // synchronized(TONE)
  }

  static void stopTone() {
    synchronized (TONE) { stopToneLocked(); }
  }
  private static void stopToneLocked() {
    // Clearing ringing and ringingTag means the next delivery with the same tag rings again. Every
    // stop also calls CallTelecom.end().
    ringing = false; ringingTag = null;
    try { if (tone != null) tone.stop(); } catch (Exception ignored) {}
    tone = null;
    CallTelecom.end();
  }

  /** Cancel our notification for this tag, plus the ringing call notification if any. */
  static void clear(Context ctx, String tag) {
    // For a call tag this stops the tone first, which also resets the ringing state before the
    // notifications are cancelled.
    if (isCall(tag, "")) stopTone();
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Cancels the ringing call, and stops its tone, for any tag, not only call tags. 0 means nothing
    // is ringing.
    if (ringingId != 0) { stopTone(); nm.cancel(ringingId); ringingId = 0; }
    // For a non-empty tag, idOf returns tag.hashCode(), so this cancels exactly the notification
    // that show() posted for the tag.
    if (tag != null && !tag.isEmpty()) nm.cancel(tag.hashCode());
  }

  /** A foreground-service status notification (background keep-alive). NOT ringing. */
  static Notification background(Context ctx) {
    channels(ctx);
    Intent open = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Fixed request codes 7 and 8 keep the status-line intents apart from each other and stable
    // across rebuilds.
    PendingIntent pi = PendingIntent.getActivity(ctx, 7, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ? new Notification.Builder(ctx, CHANNEL_BG)
        : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_gdz)
        .setColor(0xFFE8772E)  // ГранаДзяк accent (#E8772E)
        .setContentTitle("ГранаДзяк на связи")
        .setContentText("Ждёт сообщения. «Скрыть» убирает эту строку, переписка придёт отдельно.")
        .setOngoing(true)
        .setShowWhen(false)
        .setContentIntent(pi);
    // «Скрыть» asks PushService to hide this status line (hideBg).
    PendingIntent hidePi = PendingIntent.getService(ctx, 8,
        new Intent(ctx, PushService.class).putExtra("hideBg", true),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    b.addAction(new Notification.Action.Builder(null, "Скрыть", hidePi).build());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // The system may delay showing this line, so a short foreground start does not flash it.
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFERRED);
    }
    // <O: no channels, so mirror the MIN channel with PRIORITY_MIN.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MIN);
    return b.build();
  }
}
