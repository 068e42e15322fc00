/*
 * Registers a self-managed Telecom phone account for this app and reports incoming calls to
 * Telecom, putting the tag, title, body, link and time in extras that CallConnectionService reads
 * under the same keys. Both paths do nothing on versions before Android O. incoming returns false
 * on any exception or when the account is missing. end forwards to CallConnectionService.hangup.
 */
package ru.quavadex.app;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/** Регистрация VoIP-учётки Telecom и передача входящих звонков
 *  в CallConnectionService. */
final class CallTelecom {
    private CallTelecom() {}

    // Ключи extras входящего звонка.
    static final String EXTRA_TAG   = "gdz_call_tag";
    static final String EXTRA_TITLE = "gdz_call_title";
    static final String EXTRA_BODY  = "gdz_call_body";
    static final String EXTRA_HREF  = "gdz_call_href";
    static final String EXTRA_WHEN  = "gdz_call_when";

    /** Учётка телефонии этого приложения. */
    private static PhoneAccountHandle handle(Context c) {
        // Built from the same component and fixed id each time, so lookups and registration always
        // refer to one account.
        return new PhoneAccountHandle(new ComponentName(c, CallConnectionService.class), "gdz-voip");
    }

    /** Регистрирует учётку, если её ещё нет. */
    static void ensureAccount(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return;
            PhoneAccountHandle h = handle(c);
            // Registration happens only once; an existing account keeps its first label and
            // capabilities.
            if (tm.getPhoneAccount(h) != null) return; // уже стоит
            int caps = PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING;
            tm.registerPhoneAccount(new PhoneAccount.Builder(h, "ГранаДзяк")
                    .setCapabilities(caps)
                    .setShortDescription("Звонки ГранаДзяк")
                    .build());
        } catch (Exception ignored) {}
    }

    /** Передать входящий системе Telecom. true — передан; false — Telecom
     *  недоступен или отказал. */
    static boolean incoming(Context c, String callTag, String title, String body, String href, long when) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            ensureAccount(c);
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            PhoneAccountHandle h = handle(c);
            // A null account here means registration did not take effect, so the call is not
            // reported.
            if (tm.getPhoneAccount(h) == null) return false;
            Bundle ex = new Bundle();
            // Адрес звонка — тег в sip-схеме.
            String an = callTag == null || callTag.isEmpty() ? "call"
                    : callTag.replaceAll("[^A-Za-z0-9._-]", "_");
            ex.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("sip", an, null));
            ex.putString(EXTRA_TAG,   callTag == null ? "" : callTag);
            ex.putString(EXTRA_TITLE, title   == null ? "" : title);
            ex.putString(EXTRA_BODY,  body   == null ? "" : body);
            // Null values are stored as empty strings, except href, which falls back to
            // #/messages.
            ex.putString(EXTRA_HREF,  href  == null ? "#/messages" : href);
            ex.putLong(EXTRA_WHEN, when);
            // Telecom answers this by calling onCreateIncomingConnection, or
            // onCreateIncomingConnectionFailed, in CallConnectionService with these extras.
            tm.addNewIncomingCall(h, ex);
            // Экран звонка поднимаем сразу, не дожидаясь onShowIncomingCallUi().
            Notices.ringUi(c, callTag, title, body, href, when);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Принудительно завершить текущий звонок. */
    static void end() {
        CallConnectionService.hangup();
    }
}
