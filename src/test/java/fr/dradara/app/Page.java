package fr.dradara.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

/** Tient lieu du JavaScript de la page : garde chaque ligne d'événement que le natif lui remet. */
@Implements(WebView.class)
public class Page extends ShadowWebView {

    final List<String> events = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> app;

    @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) {
        super.evaluateJavascript(js, cb);
        try { // onEvent("…") : l'argument est une chaîne JSON.
            events.add(new JSONArray("[" + js.substring("onEvent(".length(), js.length() - 1) + "]").getString(0));
        } catch (JSONException e) { throw new AssertionError(js, e); }
    }

    /** L'app lancée comme par le lanceur, avec sa page. */
    static Page open() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Page page = Shadow.extract(app.get().web);
        page.app = app;
        return page;
    }

    MainActivity.Bridge bridge() { return (MainActivity.Bridge) getJavascriptInterface("App"); }

    /** Fait tourner le looper principal jusqu'au n-ième événement qui contient part. */
    String await(String part, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (String e : events) if (e.contains(part) && ++seen == n) return e;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    String await(String part, long ms) throws InterruptedException { return await(part, 1, ms); }

    /** La réponse brute d'un événement http, décodée du Base64. */
    static String response(String httpEvent) throws JSONException {
        return new String(Base64.getDecoder().decode(new JSONObject(httpEvent).getString("b64")), UTF_8);
    }

    long count(String part) { return events.stream().filter(e -> e.contains(part)).count(); }

    /** Le résolveur d'un Network, que la JVM n'a pas : celui de la machine en tient lieu. */
    @Implements(Network.class)
    public static class Dns extends ShadowNetwork {
        @Implementation protected InetAddress getByName(String host) throws UnknownHostException {
            return InetAddress.getByName(host);
        }
    }
}
