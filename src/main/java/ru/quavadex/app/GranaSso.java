package ru.quavadex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Единый вход: приложения семейства с одной подписью отдают друг другу
 * сохранённые логин и пароль через {@link Provider}.
 */
public final class GranaSso {

    private static final String PREFS = "gdz-sso";

    /** Приложения семейства: пакет, id приложения, отображаемое имя. */
    static final String[][] PEERS = {
        { "ru.quavadex.app",       "dzyak",     "МамаГрана"      },
        { "ru.quavadex.messenger", "messenger", "ТелеГрана"      },
        { "ru.quavadex.music",     "music",     "Грана Музыка"   },
        { "ru.quavadex.games",     "games",     "Грана Игры"     },
        { "ru.quavadex.board",     "board",     "Грана Объявления" },
        { "ru.quavadex.optorg",    "optorg",    "ОПТТОРГ"        },
    };

    /**
     * Login is 1 to 64 characters. Password is 2 to 128 characters from letters, digits, "_" and
     * "-". Code is 24 to 64 of those characters.
     */
    private static final Pattern LOGIN = Pattern.compile("^[A-Za-z0-9_.@+-]{1,64}$");
    private static final Pattern PASS = Pattern.compile("^[A-Za-z0-9_-]{2,128}$");
    private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9_-]{24,64}$");

    /** Код и адрес перехода из последней SSO-ссылки; ask() отдаёт их один раз. */
    private static volatile String pendingCode = "";
    /**
     * volatile, so a value written by takeIntent() is visible to ask() on another thread.
     */
    private static volatile String pendingTo   = "";

    private GranaSso() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** id текущего приложения по имени пакета; пусто, если пакета нет в PEERS. */
    static String appId(Context c) {
        // Matched by package name. A package that is not in PEERS gets "".
        for (String[] p : PEERS) if (p[0].equals(c.getPackageName())) return p[1];
        return "";
    }

    /** Сохраняет логин, пароль и имя; пустой логин или пароль стирает всё.
     *  Значения, не прошедшие проверку формата, игнорируются. */
    static void save(Context c, String login, String pass, String name) {
        if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
            // Clears the name and timestamp too, so Provider then returns an empty cursor.
            prefs(c).edit().clear().apply(); return;
        }
        // Invalid values leave any previously stored login unchanged.
        if (!LOGIN.matcher(login).matches() || !PASS.matcher(pass).matches()) return;
        if (name == null) name = "";
        prefs(c).edit()
            .putString("login", login).putString("pass", pass)
            .putString("name", name.length() > 80 ? name.substring(0, 80) : name)
            .putLong("at", System.currentTimeMillis())
            .apply();
    }

    /** Разбирает ссылку quavadex:…/sso?code=…&to=…, запоминает код и адрес
     *  перехода и очищает данные интента, чтобы не обработать его повторно. */
    static boolean takeIntent(Intent it) {
        if (it == null || !Intent.ACTION_VIEW.equals(it.getAction())) return false;
        Uri u = it.getData();
        if (u == null || !"quavadex".equals(u.getScheme())
                || !"/sso".equals(u.getPath())) return false;
        String code = u.getQueryParameter("code");
        String to   = u.getQueryParameter("to");
        // The data is cleared before validation, so even a rejected link is not handled again.
        it.setData(null);
        if (code == null || !CODE.matcher(code).matches()) return false;
        // A newer valid link replaces a code not yet taken. The target must start with "#/" and be
        // shorter than 300 characters, otherwise it is empty.
        synchronized (GranaSso.class) {
            pendingCode = code;
            // принимаем только внутренний адрес вида #/… разумной длины
            pendingTo   = to != null && to.startsWith("#/") && to.length() < 300
                    ? to : "";
        }
        return true;
    }

    /** Собирает сохранённые входы из установленных приложений семейства
     *  с той же подписью. */
    private static JSONArray peers(Context c) {
        JSONArray a = new JSONArray();
        PackageManager pm = c.getPackageManager();
        for (String[] p : PEERS) {
            if (p[0].equals(c.getPackageName())) continue;
            try {
                // Throws NameNotFoundException for packages that are not installed.
                pm.getPackageInfo(p[0], 0);
            } catch (PackageManager.NameNotFoundException absent) { continue; }
            // Only peers signed like this app are queried. Their Provider repeats the signature
            // check on its side.
            if (pm.checkSignatures(c.getPackageName(), p[0])
                    != PackageManager.SIGNATURE_MATCH) continue;
            try (Cursor k = c.getContentResolver().query(
                    Uri.parse("content://" + p[0] + ".sso/login"), null, null, null, null)) {
                // No row means that peer has nothing saved.
                if (k == null || !k.moveToFirst()) continue;
                JSONObject o = new JSONObject()
                    .put("app", p[1]).put("appName", p[2])
                    .put("login", k.getString(0)).put("pass", k.getString(1))
                    .put("name", k.getString(2)).put("at", k.getLong(3));
                a.put(o);
            } catch (Exception broke) { /* провайдер недоступен — пропускаем */ }
        }
        return a;
    }

    /** JSON для страницы: id приложения, ожидающие код и адрес, входы соседей. */
    static String ask(Context c) {
        JSONObject o = new JSONObject();
        try {
            // The code and target are read and cleared together, so a link taken meanwhile keeps
            // both for the next ask().
            synchronized (GranaSso.class) {
                o.put("app", appId(c)).put("code", pendingCode).put("to", pendingTo);
                // Cleared before peers() runs, so a second ask() returns an empty code and target.
                pendingCode = ""; pendingTo = "";   // код отдаётся только один раз
            }
            o.put("peers", peers(c));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** Отдаёт сохранённый вход только своему процессу и приложениям с той же подписью. */
    public static class Provider extends ContentProvider {

        @Override public boolean onCreate() { return true; }

        /**
         * The app's own uid passes. Any other caller must have a matching signature.
         */
        private boolean trusted() {
            Context c = getContext();
            if (c == null) return false;
            int caller = Binder.getCallingUid();
            if (caller == android.os.Process.myUid()) return true;
            return c.getPackageManager().checkSignatures(caller, android.os.Process.myUid())
                    == PackageManager.SIGNATURE_MATCH;
        }

        /**
         * Arguments are ignored. Returns at most one row, only when both login and pass are
         * stored. Callers that fail the check get null.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] sa, String sort) {
            if (!trusted()) return null;
            SharedPreferences pr = prefs(getContext());
            String login = pr.getString("login", "");
            String pass  = pr.getString("pass", "");
            MatrixCursor c = new MatrixCursor(
                new String[] { "login", "pass", "name", "at" });
            if (!login.isEmpty() && !pass.isEmpty())
                c.addRow(new Object[] { login, pass, pr.getString("name", ""),
                    pr.getLong("at", 0L) });
            return c;
        }

        /**
         * Writes and type queries do nothing. Data is only read through query.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] sa) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
    }
}
