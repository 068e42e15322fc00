/*
 * Maps addresses on the own site to hash routes of the web core, works out which sibling app id
 * owns each route, and hands the address to that app's package with a VIEW Intent. Navigation in
 * the Capacitor bridge WebView goes from attach to leave, then to route, zone and away, then to
 * open and finally fire; incoming VIEW Intents take a similar path through take. pkg turns ids
 * into packages, and ownUrl and skopUrl accept only the two known https hosts. lastUrl and lastAt
 * are static state shared by all leave calls, so a repeated hand-off of one address is suppressed.
 * show and browse load the result in this WebView or in an outside browser.
 */
package ru.quavadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Межприложенные ссылки: только адреса своего домена. Приложение-владелец
 *  определяется по внутреннему маршруту ссылки. */
final class AppLinks {
    /** id этого приложения. */
    static final String SELF   = "dzyak";
    static final String SKOP   = "skop";
    static final String DZYAK  = "dzyak";

    /** Корень сайта. */
    static final String SITE = "https://site.example/";
    static final String SKOP_SITE = "https://shorts.example/";

    /** applicationId по id; null — неизвестный id. */
    static String pkg(String id) {
        // String.valueOf turns a null id into the text "null", so the switch does not throw and a
        // null id falls to default and returns null.
        switch (String.valueOf(id)) {
            case DZYAK:     return "ru.quavadex.app";
            case SKOP:      return "ru.granatok.app";
            case "music":     return "ru.quavadex.music";
            case "messenger": return "ru.quavadex.messenger";
            case "games":     return "ru.quavadex.games";
            default:          return null;
        }
    }

    /** Хост пользовательской схемы quavadex://HOST/open: SELF "dzyak" живёт на хосте "app". */
    private static String host(String id) {
        return DZYAK.equals(id) ? "app" : id;
    }

    // Пакет одного из наших приложений.
    private static boolean ours(String p) {
        // Covers the ru.quavadex. prefix plus the one separate package that pkg gives for SKOP;
        // browser uses it so an outside-browser launch does not resolve to one of these apps.
        return p != null && (p.startsWith("ru.quavadex.") || "ru.granatok.app".equals(p));
    }

    /** Ссылка именно нашего домена. */
    static boolean ownUrl(Uri u) {
        // Only https on exactly the bare host or the www host passes; other schemes, other
        // subdomains and null all give false.
        if (u == null || !"https".equals(u.getScheme())) return false;
        String host = u.getHost();
        return "site.example".equals(host) || "www.site.example".equals(host);
    }

    /** Ссылка на домен Skop. */
    static boolean skopUrl(Uri u) {
        if (u == null || !"https".equals(u.getScheme())) return false;
        String host = u.getHost();
        return "shorts.example".equals(host) || "www.shorts.example".equals(host);
    }

    private static boolean root(Uri u) {
        String p = u.getPath();
        // A null or empty path, a single slash or /index.html all count as the site root, where
        // route reads the fragment or the app query parameter instead of the path.
        return p == null || p.isEmpty() || "/".equals(p) || "/index.html".equals(p);
    }

    /** Внутренний маршрут сайта -> hash Web-ядра; null — не ссылка приложения. */
    static String route(Uri u) {
        // Result is null off the own domain, an empty string for the plain root page, and
        // otherwise a hash string starting with #.
        if (!ownUrl(u)) return null;
        if (root(u)) {
            String f = u.getEncodedFragment();
            // A fragment such as /music/abc becomes #/music/abc; a bare slash, or a fragment that
            // does not start with a slash, is ignored and the app parameter is tried next.
            if (f != null && f.startsWith("/") && f.length() > 1) return "#" + f;
            // Example: the root with app=messenger gives #/messages; an unknown or missing app
            // value gives the empty route.
            String app = u.getQueryParameter("app");
            if ("games".equals(app)) return "#/games";
            if ("music".equals(app)) return "#/music";
            if ("messenger".equals(app)) return "#/messages";
            return "";
        }
        // Past the root check the patterns are tried in this order and the first full match wins.
        String p = u.getPath();
        Matcher m;
        if ((m = P_POST.matcher(p)).matches()) return "#/post/" + m.group(1);
        if ((m = P_GAME.matcher(p)).matches()) return "#/game/" + m.group(1);
        if ((m = P_CHANNEL.matcher(p)).matches()) return "#/channel/" + m.group(1);
        if ((m = P_TRACK.matcher(p)).matches()) return "#/music?track=" + m.group(1);
        if ((m = P_SKOP.matcher(p)).matches()) return "#/shorts?v=" + m.group(1);
        // Both the letter and the code pass straight through, so /j/abcdefgh becomes #/j/abcdefgh;
        // a code outside 8 to 32 characters matches nothing below and gives null.
        if ((m = P_INVITE.matcher(p)).matches()) return "#/" + m.group(1) + "/" + m.group(2);
        if ((m = P_SECTION.matcher(p)).matches()) {
            switch (m.group(1)) {
                case "videos": case "articles": case "channels": case "lives":
                case "friends": case "games": case "music": case "shorts":
                    // The listed sections become #/name, except articles, which maps to the empty
                    // root route; any other lowercase single segment returns null, so the WebView
                    // keeps it.
                    return "articles".equals(m.group(1)) ? "" : "#/" + m.group(1);
                case "dj": return "#/djs";
                case "download": return "#/apps";
                default: return null;
            }
        }
        return null;
    }

    /**
     * Each zone pattern needs its name to end at a slash, a question mark or the end of the route,
     * so #/games/1 and #/game?x match GAMES but #/gamesx does not.
     */
    private static final Pattern GAMES =
        Pattern.compile("^#/games?(/|\\?|$)");
    private static final Pattern MUSIC =
        Pattern.compile("^#/music(/|\\?|$)");
    private static final Pattern MESSENGER =
        Pattern.compile("^#/(messages|chats?|channels|calls|status|tgset|friends)(/|\\?|$)");
    private static final Pattern SHORTS =
        Pattern.compile("^#/(shorts|skop)(/|\\?|$)");
    /**
     * Pulls the v value, 6 to 64 word characters or hyphens, out of a route such as
     * #/shorts?v=abc123.
     */
    private static final Pattern SKOP_V = Pattern.compile("[?&]v=([\\w-]{6,64})");

    /** К какому приложению относится внутренний маршрут. */
    static String zone(String route) {
        // Null or empty means the root page and goes to DZYAK; otherwise the first match in the
        // order games, music, messenger, shorts decides, so #/chats/5 gives messenger and
        // #/post/p-1 falls through to DZYAK.
        if (route == null || route.isEmpty()) return DZYAK;
        if (GAMES.matcher(route).find()) return "games";
        if (MUSIC.matcher(route).find()) return "music";
        if (MESSENGER.matcher(route).find()) return "messenger";
        if (SHORTS.matcher(route).find()) return SKOP;
        return DZYAK;
    }

    /** Маршруты, которые можно показать здесь; null — любые. */
    private static final Pattern HERE = null;

    /** Видно ли такой маршрут в этом приложении. */
    static boolean canShow(String route) {
        // With HERE null, every route passes; a non-null pattern would accept only routes it
        // finds.
        return route == null || route.isEmpty() || HERE == null
            || HERE.matcher(route).find();
    }

    /**
     * Path patterns used by route: each must match the whole path and allows one trailing slash.
     */
    private static final Pattern P_POST = Pattern.compile("^/(?:video|article)/(p-[\\w-]+)/?$");
    private static final Pattern P_GAME = Pattern.compile("^/game/(g[0-9a-z]+)/?$");
    private static final Pattern P_CHANNEL = Pattern.compile("^/channel/([\\w.-]+)/?$");
    private static final Pattern P_TRACK = Pattern.compile("^/track/([\\w.-]+)/?$");
    /**
     * Example: /skop/abcdef matches with six characters, while /skop/abcde does not, so route
     * returns null for it.
     */
    private static final Pattern P_SKOP = Pattern.compile("^/skop/([\\w-]{6,64})/?$");
    private static final Pattern P_INVITE = Pattern.compile("^/([mj])/([\\w-]{8,32})/?$");
    private static final Pattern P_SECTION = Pattern.compile("^/([a-z]+)/?$");

    /** Канонический https-адрес Skop, сохраняющий только параметр v. */
    private static Uri skopUri(Uri u) {
        // Skop-domain addresses pass unchanged; own-domain addresses are converted only when their
        // route is in the shorts zone.
        if (skopUrl(u)) return u;
        String r = route(u);
        if (r == null || !SHORTS.matcher(r).find()) return null;
        Matcher m = SKOP_V.matcher(r);
        // Example: /skop/abcdef gives route #/shorts?v=abcdef, so the result is SKOP_SITE followed
        // by ?v=abcdef; a shorts route without v gives SKOP_SITE alone.
        return Uri.parse(SKOP_SITE + (m.find() ? "?v=" + m.group(1) : ""));
    }

    /** Открыть ссылку в приложении-владельце id.
     *  true — запущено; false — id или адрес не подходят либо приложения нет. */
    static boolean open(Activity a, String id, String url) {
        String pkg = pkg(id);
        Uri u = url == null ? null : Uri.parse(url);
        // Rejects unknown ids, an id whose package is this app itself, and a null address.
        if (pkg == null || pkg.equals(a.getPackageName()) || u == null) return false;
        Intent it;
        if (SKOP.equals(id)) {
            Uri su = skopUri(u);
            // Ссылка granaskop://auth передаётся как есть.
            if (su != null || !"granaskop".equals(u.getScheme()) || !"auth".equals(u.getHost())) {
                u = su;
            }
            if (u != null && "https".equals(u.getScheme())) {
                String path = u.getPath() == null ? "" : u.getPath();
                // Вход в Skop переводится на схему granaskop://auth.
                if (path.startsWith("/auth/sso") || path.startsWith("/auth/callback")) {
                    String q = u.getEncodedQuery();
                    u = Uri.parse("granaskop://auth" + path.substring("/auth".length())
                        + (q == null || q.isEmpty() ? "" : "?" + q));
                }
            }
            if (u == null) return false;
            it = new Intent(Intent.ACTION_VIEW, u)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            if (!ownUrl(u)) return false;
            // Other ids receive the whole address percent-encoded in the u parameter of the custom
            // scheme; take unwraps this form on the receiving side.
            it = new Intent(Intent.ACTION_VIEW,
                Uri.parse("quavadex://" + host(id) + "/open?u=" + Uri.encode(url)));
        }
        // setPackage limits the Intent to the owner app's package; NEW_TASK lets it start from a
        // non-activity context, and SINGLE_TOP reuses an instance already on top.
        it.setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return fire(a, it);
    }

    /** Запустить Intent в UI-потоке и дождаться результата (не дольше 2 с). */
    private static boolean fire(Activity a, Intent it) {
        // startActivity runs on the UI thread; the latch and flag tell a background caller whether
        // it threw.
        AtomicBoolean ok = new AtomicBoolean(false);
        CountDownLatch done = new CountDownLatch(1);
        Runnable r = () -> {
            try { a.startActivity(it); ok.set(true); } catch (Exception ignored) {}
            done.countDown();
        };
        // On the main thread the runnable runs inline, because waiting for a post there would
        // block the thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else {
            a.runOnUiThread(r);
            // If the runnable has not finished within 2 seconds, the current flag is returned,
            // still false, even if the launch happens later; an interrupt is restored and also
            // yields false.
            try { done.await(2, TimeUnit.SECONDS); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return ok.get();
    }

    /** Отдать адрес приложению-владельцу маршрута; true — отдан. */
    private static boolean away(Activity a, String url, String route) {
        // The zone names the owner, and a DZYAK zone is not offered to the first open.
        String z = zone(route);
        if (!DZYAK.equals(z) && open(a, z, url)) return true;
        return !SELF.equals(DZYAK) && !canShow(route) && open(a, DZYAK, url);
    }

    /** Последний отданный адрес и время: повтор в течение 1,5 с второй раз не запускается. */
    private static String lastUrl = "";
    /**
     * Shared by all leave calls; lastUrl starts empty, so the first real address never counts as a
     * repeat.
     */
    private static long lastAt = 0L;

    /** true — адрес отдан соседнему приложению (или только что уже был отдан). */
    static boolean leave(Activity a, String url, boolean nav) {
        Uri u = Uri.parse(url);
        // During navigation, Skop-domain addresses skip route and zone and go straight to the skop
        // id.
        if (nav && skopUrl(u)) return open(a, SKOP, url);
        String route = route(u);
        if (route == null) return false;
        // When this app is DZYAK, it keeps the address unless this is a navigation to a non-root
        // own page whose zone belongs to another app; for any other SELF it keeps whatever canShow
        // accepts.
        if (DZYAK.equals(SELF) ? !nav || root(u) || DZYAK.equals(zone(route))
                : canShow(route)) return false;
        long now = SystemClock.uptimeMillis();
        // Example: the same address again within 1500 ms of uptime returns true without a second
        // launch.
        if (url.equals(lastUrl) && now - lastAt < 1500) return true;
        if (!away(a, url, route)) return false;
        // The time is stored only after a successful hand-off, so a failed attempt can be retried
        // at once.
        lastUrl = url; lastAt = now;
        return true;
    }

    /** Перехватывает навигацию WebView моста и уводит чужие маршруты
     *  в приложения-владельцы. */
    static void attach(Activity a, Bridge bridge) {
        if (bridge == null) return;
        // Extends the bridge's own client, and each hook still calls super so the bridge keeps its
        // normal loading.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Only top-level requests that are not redirects are offered to leave; returning
                // true cancels the load in the WebView.
                if (u != null && req.isForMainFrame() && !req.isRedirect()
                        && leave(a, u.toString(), true)) return true;
                return super.shouldOverrideUrlLoading(v, req);
            }

            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
                super.doUpdateVisitedHistory(v, url, reload);
                // Reloads and null addresses are skipped, so the same entry is not handed off
                // again on reload.
                if (reload || url == null) return;
                if (leave(a, url, false)) {
                    // After a hand-off the page stays loaded, and 400 ms later CLOSE_OUT removes
                    // its data-app-out elements.
                    v.postDelayed(() -> v.evaluateJavascript(CLOSE_OUT, null), 400);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // Рендер упал: MainActivity восстанавливает WebView сама, иначе перезагружаем сайт.
                if (a instanceof MainActivity) ((MainActivity) a).recoverWebView("renderer");
                else if (view != null) view.post(() -> { try { view.loadUrl(SITE); } catch (Exception ign) {} });
                // Returning true tells the WebView the app handled the lost renderer, so the app
                // process is not terminated.
                return true;
            }

        });
    }

    /** Снимает со страницы элементы data-app-out. */
    private final static String CLOSE_OUT =
        "document.querySelectorAll('[data-app-out]').forEach(function(e){e.remove();});";

    /** Разбирает VIEW-интент: чужой маршрут отдаёт владельцу (при finishOnAway
     *  закрывая активити), иначе возвращает адрес для загрузки; null — грузить нечего. */
    static String take(Activity a, Intent it, String fallback, boolean finishOnAway) {
        Uri u = it == null ? null : it.getData();
        // Only VIEW Intents that carry data are processed; anything else gives null.
        if (u == null || !Intent.ACTION_VIEW.equals(it.getAction())) return null;
        String url;
        // The quavadex form built by open carries the real address in its u parameter; a direct
        // own-domain link is used as it is, and any other link gives null.
        if ("quavadex".equals(u.getScheme()) && "/open".equals(u.getPath())) {
            url = u.getQueryParameter("u");
        } else if (!ownUrl(u)) {
            return null;
        } else {
            url = u.toString();
        }
        // Уже разобранный VIEW не обрабатывается второй раз.
        it.setData(null);
        Uri dest = url == null ? null : Uri.parse(url);
        String route = route(dest);
        // Unrouted addresses are dropped, except that DZYAK still loads own-domain paths that
        // route does not map; a missing u parameter leaves dest null and ends here too.
        if (route == null && (!DZYAK.equals(SELF) || !ownUrl(dest))) return null;
        // A route owned by another app is handed off and nothing is loaded here; finishOnAway also
        // closes the activity.
        if (route != null && away(a, url, route)) {
            if (finishOnAway) a.finish();
            return null;
        }
        // SITE loses its trailing slash because getEncodedPath already starts with one.
        String base = SITE.substring(0, SITE.length() - 1); // убрать завершающий /
        // DZYAK loads non-root own pages by their real path, so /video/p-1?t=5 becomes the site
        // base followed by /video/p-1?t=5, with the fragment kept.
        if (DZYAK.equals(SELF) && !root(dest))
            return base + dest.getEncodedPath()
                + (dest.getEncodedQuery() == null ? "" : "?" + dest.getEncodedQuery())
                + (dest.getEncodedFragment() == null ? "" : "#" + dest.getEncodedFragment());
        // Root pages load the fallback with the route appended, for example fallback followed by
        // #/music; an empty route loads the fallback alone.
        return route.isEmpty() ? fallback : fallback + route;
    }

    /** Перейти на адрес: на той же странице меняется только hash, без перезагрузки. */
    static void show(WebView w, String url) {
        if (w == null || url == null) return;
        String cur = w.getUrl();
        int h = url.indexOf('#');
        // h > 0 needs a hash that is not the first character; if the part before it equals the
        // current address without its hash, only the hash changes, so the page does not reload.
        if (cur != null && h > 0) {
            int c = cur.indexOf('#');
            String base = c >= 0 ? cur.substring(0, c) : cur;
            if (base.equals(url.substring(0, h))) {
                // JSONObject.quote turns the hash into a quoted JavaScript string literal with
                // quotes and backslashes escaped.
                w.evaluateJavascript("location.hash=" + JSONObject.quote(url.substring(h)) + ";", null);
                return;
            }
        }
        w.loadUrl(url);
    }

    /** Открыть адрес во внешнем браузере; свои домены — мимо наших приложений. */
    static void browse(Activity a, Uri u) {
        Intent it = new Intent(Intent.ACTION_VIEW, u)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For own and Skop domains the Intent is pinned to a browser package that ours does not
        // match; if none is found, the Intent stays unpinned.
        if (ownUrl(u) || skopUrl(u)) {
            String b = browser(a);
            if (b != null) it.setPackage(b);
        }
        try {
            a.startActivity(it);
        } catch (Exception e) {
            // If the pinned launch throws, it is retried without a package so the system resolves
            // it; a second failure is ignored.
            try { a.startActivity(it.setPackage(null)); } catch (Exception ign) {}
        }
    }

    /** Браузер по умолчанию или первый найденный — пакет не из наших приложений. */
    private static String browser(Context c) {
        PackageManager pm = c.getPackageManager();
        Intent q = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // A generic https VIEW query finds the default web handler; MATCH_DEFAULT_ONLY limits it
        // to activities that accept the default category.
        ResolveInfo def = pm.resolveActivity(q, PackageManager.MATCH_DEFAULT_ONLY);
        // «android» — это окно выбора, браузера по умолчанию нет.
        String pkgName = def != null && def.activityInfo != null
            ? def.activityInfo.packageName : null;
        if (pkgName == null || "android".equals(pkgName) || ours(pkgName)) {
            // Without a usable default, the first listed handler not matched by ours is returned;
            // the result is null when there are no handlers or all of them are ours.
            for (ResolveInfo r : pm.queryIntentActivities(q, 0))
                if (r.activityInfo != null
                        && !ours(r.activityInfo.packageName))
                    return r.activityInfo.packageName;
            return null;
        }
        return pkgName;
    }

    private AppLinks() {}
}
