/*
 * Plays a voice recording through the phone's earpiece, like a call, and uses the proximity sensor
 * to tell whether the phone is at the ear. play() stops any earlier player, switches audio to the
 * earpiece and prepares the new MediaPlayer asynchronously. Each player callback first checks that
 * its player is still the one in the field, so a replaced player stays silent. watch() and route()
 * are synchronized and do nothing when asked for the state they already hold. stop() releases the
 * player, stops the sensor and restores normal audio together.
 */
package ru.quavadex.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Map;

/**
 * Проигрывание голосовых «в трубку»: MediaPlayer с атрибутами голосовой связи
 * через ближний динамик. Датчик приближения сообщает, поднесён ли телефон к уху,
 * и гасит экран; нет датчика — экран не трогаем.
 */
final class EarSpeaker implements SensorEventListener {

    interface Listener { void onNear(boolean near); }
    /** «play» — началось, «end» — проиграно до конца, «fail» — не удалось открыть
     *  или проиграть файл. */
    interface PlayerListener { void onPlayer(String state); }

    /**
     * Threshold in centimetres, capped by the sensor's maximum range: a sensor with a 1 cm maximum
     * reads near at 0 (0 < min(1, 5)), and one with a 10 cm maximum reads near below 5.
     */
    private static final float NEAR_CM = 5f;

    private final AudioManager audio;
    private final SensorManager sensors;
    private final Sensor prox;
    /**
     * Null when the device has no proximity screen-off wake lock; screenOff() then does nothing.
     */
    private final PowerManager.WakeLock screenLock;
    private final Listener listener;
    private final PlayerListener playerListener;

    private MediaPlayer player;   // текущий плеер; null — ничего не играет
    private boolean watching = false;
    private boolean routed = false;
    private boolean near = false;
    /**
     * Set by the first "far" reading after watch(true); until then "near" readings are ignored,
     * for example when the phone is already face down.
     */
    private boolean seenFar = false;

    EarSpeaker(Context ctx, Listener l, PlayerListener pl) {
        listener = l;
        playerListener = pl;
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        prox = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        screenLock = (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
                ? pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "quavadex:voice-ear") : null;
        // Not reference counted, so a single release() drops the lock however many times it was
        // acquired.
        if (screenLock != null) screenLock.setReferenceCounted(false);
    }

    boolean hasSensor() { return prox != null; }

    /** Включает или выключает слежение за датчиком приближения. При выключении
     *  возвращает экран и сообщает «далеко», если было «близко». */
    synchronized void watch(boolean on) {
        if (on == watching) return;
        watching = on;
        if (on) {
            seenFar = false;
            near = false;
            if (prox != null) sensors.registerListener(this, prox, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            if (prox != null) sensors.unregisterListener(this);
            screenOff(false);
            // The listener hears "far" only after it has heard "near", so its calls always come in
            // pairs.
            if (near) { near = false; listener.onNear(false); }
        }
    }

    /** Переводит звук на ближний динамик (MODE_IN_COMMUNICATION) или
     *  возвращает обычный режим. */
    synchronized void route(boolean on) {
        if (audio == null || on == routed) return;
        routed = on;
        if (on) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ the built-in earpiece is chosen explicitly; if the list has none,
                // only the communication mode is set.
                for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        audio.setCommunicationDevice(d);
                        break;
                    }
                }
            } else {
                audio.setSpeakerphoneOn(false);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            audio.setMode(AudioManager.MODE_NORMAL);
        }
    }

    synchronized boolean routed() { return routed; }

    /**
     * Стартует проигрывание с точки {@code startMs} на ближнем динамике (см. route()).
     * Новый вызов обрывает старый плеер.
     */
    void play(Context ctx, String url, Map<String, String> headers,
              int startMs, float speed) {
        // Routing is kept (false), because route(true) follows at once and normal mode would only
        // flicker.
        stopPlayer(false);
        route(true);
        MediaPlayer p = new MediaPlayer();
        // The field is set before the listeners exist, so each callback can compare against it.
        player = p;
        // время подготовки учитываем, чтобы продолжить с нужного места
        final long t0 = SystemClock.elapsedRealtime();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            p.setDataSource(ctx, Uri.parse(url), headers);
            p.setOnPreparedListener(mp -> {
                if (player != mp) return;
                // Preparation time, scaled by speed, is added so playback resumes where it would
                // have been: startMs 10000 with 400 ms of preparation at speed 1.5 gives 10600.
                int pos = startMs + Math.round((SystemClock.elapsedRealtime() - t0) * speed);
                // A position of 0 or at or beyond the duration skips the seek and plays from the
                // start.
                if (pos > 0 && pos < mp.getDuration()) mp.seekTo(pos);
                mp.start();
                if (speed > 0 && Math.abs(speed - 1f) > 0.01f) {
                    try { mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed)); }
                    catch (Exception ignored) { /* прибор не умеет скорость — играем на 1x */ }
                }
                playerListener.onPlayer("play");
            });
            p.setOnCompletionListener(mp -> {
                if (player != mp) return;   // старый плеер — новый уже занял место
                stopPlayer(true);
                playerListener.onPlayer("end");
            });
            p.setOnErrorListener((mp, what, extra) -> {
                if (player == mp) { stopPlayer(true); playerListener.onPlayer("fail"); }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            p.prepareAsync();
        } catch (Exception e) {
            // setDataSource or another setup step threw: the player is released and normal audio
            // restored before "fail" is reported.
            stopPlayer(true);
            playerListener.onPlayer("fail");
        }
    }

    void stopPlayer(boolean restoreRoute) {
        MediaPlayer p = player;
        // The field is cleared before release so late callbacks of this player fail the identity
        // check and return.
        player = null;
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) {}
            p.release();
        }
        if (restoreRoute) route(false);
    }

    void stop() {
        stopPlayer(true);
        watch(false);
        route(false);
    }

    private void screenOff(boolean on) {
        if (screenLock == null) return;
        // The lock is held for at most 30 minutes (1,800,000 ms); releasing waits until nothing is
        // near the sensor before the screen returns.
        if (on && !screenLock.isHeld()) screenLock.acquire(30 * 60 * 1000L);
        else if (!on && screenLock.isHeld()) screenLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.values == null || e.values.length == 0) return;
        float max = e.sensor.getMaximumRange();
        boolean isNear = e.values[0] < Math.min(max, NEAR_CM);
        synchronized (this) {
            // Checked under the lock so a reading that races with watch(false) is dropped.
            if (!watching) return;     // гонка с watch(false) — игнорируем
            if (!isNear) seenFar = true;
            // «близко» до первого «далеко» не считаем
            if (isNear && !seenFar) return;
            if (isNear == near) return;
            near = isNear;
            if (near) screenOff(true);       // у уха гасим экран
        }
        // Called outside the lock so listener code cannot block watch() or other readings.
        listener.onNear(isNear);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
}
