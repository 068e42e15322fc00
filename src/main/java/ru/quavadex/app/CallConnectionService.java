/*
 * Builds a self-managed Telecom Connection for an incoming call from the extras CallTelecom
 * supplied, sets it ringing and records it in the static active and activeTag. The connection's
 * callbacks start MainActivity with an accept or decline action and the call id derived from the
 * tag, and they stop the tone when the call ends. Only one call is tracked: each new incoming call
 * first hangs up the previous one, and other classes can end it through hangup. If Telecom fails
 * to create the call, the app's own ringing screen is shown instead.
 */
package ru.quavadex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/** Self-managed ConnectionService входящих VoIP-звонков: показывает системный
 *  входящий и передаёт ответ или отказ в MainActivity. */
public class CallConnectionService extends ConnectionService {
    /**
     * Volatile, so hangup and isActiveTag on any thread see the latest call; both fields are null
     * when no call is tracked.
     */
    private static volatile Connection active;
    private static volatile String activeTag;

    /** Завершить текущий звонок. */
    static void hangup() {
        Connection c = active;
        // The fields are cleared before the disconnect, so isActiveTag is already false for this
        // tag while the call shuts down.
        active = null; activeTag = null;
        if (c != null) {
            try { c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL)); c.destroy(); }
            catch (Exception ignored) {}
        }
    }

    /**
     * A null tag never matches, so a call without a tag is not reported active.
     */
    static boolean isActiveTag(String callTag) {
        return callTag != null && callTag.equals(activeTag);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest req) {
        // A missing request or missing extras give an empty Bundle, so each value below falls back
        // to its default.
        Bundle ex = req != null && req.getExtras() != null ? req.getExtras() : new Bundle();
        final String callTag = ex.getString(CallTelecom.EXTRA_TAG, "");
        final String title   = ex.getString(CallTelecom.EXTRA_TITLE, "ГранаДзяк");
        final String body    = ex.getString(CallTelecom.EXTRA_BODY, "Вам звонят");
        final String href    = ex.getString(CallTelecom.EXTRA_HREF, "#/messages");
        final long when      = ex.getLong(CallTelecom.EXTRA_WHEN, 0);

        // Новый входящий сбрасывает прежний.
        hangup();

        Connection c = new Connection() {
            private void finish(int code) {
                Notices.stopTone();
                try { setDisconnected(new DisconnectCause(code)); destroy(); } catch (Exception ignored) {}
                // Clears the shared fields only if they still point at this connection, so a call
                // that ends late does not clear a newer one.
                if (active == this) { active = null; activeTag = null; }
            }
            /** Открыть окно звонка с действием act; id звонка берётся из тега. */
            private void open(String act) {
                try {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra(Notices.EXTRA_HREF, href);
                    i.putExtra(Notices.EXTRA_RING, true);
                    i.putExtra(Notices.EXTRA_ACT, act);
                    // callIdOf derives the id from the tag; an empty result leaves the extra out.
                    String cid = Notices.callIdOf(callTag);
                    if (!cid.isEmpty()) i.putExtra(Notices.EXTRA_CALL_ID, cid);
                    startActivity(i);
                } catch (Exception ignored) {}
            }
            @Override public void onShowIncomingCallUi() {
                Notices.ringUi(getApplicationContext(), callTag, title, body, href, when);
            }
            @Override public void onAnswer() {
                open("accept");
                // MainActivity is started before the call is marked active; a failure in setActive
                // is ignored.
                try { setActive(); } catch (Exception ignored) { }
            }
            // Reject opens MainActivity with the decline action, then ends the call with REJECTED.
            @Override public void onReject() { open("decline"); finish(DisconnectCause.REJECTED); }
            @Override public void onDisconnect() { finish(DisconnectCause.LOCAL); }
            @Override public void onAbort() { finish(DisconnectCause.CANCELED); }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // Показ номера/имени
        c.setCallerDisplayName(title == null || title.isEmpty() ? "ГранаДзяк" : title,
                TelecomManager.PRESENTATION_ALLOWED);
        if (req != null && req.getAddress() != null)
            c.setAddress(req.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        c.setRinging();
        c.setAudioModeIsVoip(true);
        // Recorded last, after the hangup above has cleared any previous call.
        active = c; activeTag = callTag;
        return c;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest req) {
        // Система отказала — показываем обычный экран звонка.
        Bundle ex = req != null && req.getExtras() != null ? req.getExtras() : new Bundle();
        Notices.ringUi(getApplicationContext(),
                ex.getString(CallTelecom.EXTRA_TAG, ""),
                ex.getString(CallTelecom.EXTRA_TITLE, "ГранаДзяк"),
                ex.getString(CallTelecom.EXTRA_BODY, "Вам звонят"),
                ex.getString(CallTelecom.EXTRA_HREF, "#/messages"),
                ex.getLong(CallTelecom.EXTRA_WHEN, 0));
    }
}
