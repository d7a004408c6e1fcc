/*
 * Joins a Wi-Fi network that has no Internet access through a network request and polls one HTTP
 * path on a fixed period, reporting every response (base64) and every network or polling state
 * change as JSON lines to the Sink. connect() requests the network and remembers the credentials
 * for automatic retries; start() sets the target, takes the wake locks and starts the poller;
 * fetch() does a one-off GET; stop() ends polling; release() also drops the callback and forgets
 * the credentials. When the request has not produced a network, get() falls back to any Wi-Fi
 * without validated Internet and sets it aside for 30 s after three failed polls. Fields are
 * volatile because the caller, the system callback, the poller and retry threads all read and
 * write them.
 */
package fr.dradara.app;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Chronographe sur le Wi-Fi local d'une radio (sans Internet). Ce module demande le réseau
 * via WifiNetworkSpecifier et fait ses GET sur ce Network via Network.getSocketFactory().
 *
 * Il tourne dans son propre thread, hors du WebView, et remonte chaque mesure sous forme
 * d'événements JSON au Sink.
 */
class Chrono {

    /** Remontée : chaque événement est une ligne JSON ({"ev":...}). */
    interface Sink { void send(String json); }

    private final Context ctx;
    private final Sink sink;
    /**
     * Kept for the lifetime of the object; every network query and callback registration goes
     * through it.
     */
    private ConnectivityManager cm;
    /**
     * At most one callback is registered at a time: request() and release() unregister the
     * previous one before replacing or clearing it.
     */
    private ConnectivityManager.NetworkCallback cb;
    /**
     * Network all sockets are opened on, or null when none is bound; set by the request callback
     * or by the fallback in network().
     */
    private volatile Network net;
    /**
     * True when net came from the request callback, false for the fallback; only fallback networks
     * can be rejected after failed polls.
     */
    private volatile boolean viaRequest;

    /**
     * Also serves as the session flag: the polling loop runs only while this field refers to its
     * own thread, and reconnection is attempted only while it is non-null.
     */
    private volatile Thread poller;
    /**
     * Milliseconds between poll starts, clamped to 300..10000 by start().
     */
    private volatile int period = 1500;
    /**
     * Defaults that start() overrides only with non-empty values.
     */
    private volatile String host = "8.8.8.8", path = "/";
    private volatile int port = 80;
    // Anti-spam d'erreurs « réseau introuvable »
    private volatile long lastNetErr = 0;
    /**
     * Number of attempts without a network since the last reported error, sent as "rep".
     */
    private volatile int netErrRep = 0;
    /**
     * Consecutive failed polls on a fallback network; reset on success and whenever a new network
     * is adopted.
     */
    private volatile int fails = 0;
    /**
     * Fallback network skipped by findLocalWifi() until 30 s after rejectedAt.
     */
    private volatile Network rejected = null;
    private volatile long rejectedAt = 0;

    // Dernier réseau demandé, pour la reconnexion automatique.
    private volatile String lastSsid = null, lastPass = null;
    /**
     * Retry counter driving the backoff in scheduleReconnect(); reset by connect(), resume() and
     * every successful connection.
     */
    private volatile int reconnects = 0;
    /**
     * Wall-clock ms of the last loss of the bound network, 0 until one happens; only reported by
     * state().
     */
    private volatile long lostAt = 0;

    // Appareil tenu éveillé pendant le live : le verrou Wi-Fi empêche la mise en veille du Wi-Fi
    // quand l'écran s'éteint, le partial WakeLock empêche le CPU de s'endormir.
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuLock;

    Chrono(Context c, Sink s) {
        ctx = c;
        sink = s;
        cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns a quoted JSON string literal, with null treated as an empty string.
     */
    private static String q(String s) { return JSONObject.quote(s == null ? "" : s); }

    /**
     * extra must be ready-made JSON members without a leading comma, e.g. ev("poll",
     * "\"state\":\"stop\"") sends {"ev":"poll","t":<now>,"state":"stop"}.
     */
    private void ev(String kind, String extra) {
        sink.send("{\"ev\":" + q(kind) + ",\"t\":" + System.currentTimeMillis()
                + (extra == null || extra.isEmpty() ? "" : "," + extra) + "}");
    }

    /** Instantané de la situation courante (réponse synchrone à l'état). */
    String state() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"bound\":").append(net != null);
        sb.append(",\"viaRequest\":").append(viaRequest);
        sb.append(",\"polling\":").append(poller != null);
        sb.append(",\"period\":").append(period);
        sb.append(",\"location\":").append(locationOn());
        sb.append(",\"wifiLock\":").append(wifiLock != null && wifiLock.isHeld());
        sb.append(",\"reconnects\":").append(reconnects);
        sb.append(",\"lostAt\":").append(lostAt);
        sb.append(",\"wifi\":[");
        // If listing the networks throws, the entries already appended are kept and the closing
        // "]}" is still added.
        try {
            boolean first = true;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || !c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                sb.append(first ? "" : ",");
                first = false;
                sb.append("{\"internet\":").append(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                  .append(",\"validated\":").append(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                  .append("}");
            }
        } catch (Throwable ignore) {}
        sb.append("]}");
        return sb.toString();
    }

    boolean locationOn() {
        // Vrai sauf si le service de localisation dit explicitement qu'elle est coupée.
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm == null || lm.isLocationEnabled();
        } catch (Throwable t) { return true; }
    }

    /**
     * release() also stops polling, so start() must be called after connect() for polling and
     * automatic reconnection to run.
     */
    void connect(String ssid, String pass) {
        release(); // repartir d'un état propre
        lastSsid = ssid; lastPass = pass; reconnects = 0;
        request(ssid, pass);
    }

    /** (Re)demande le réseau radio. Réutilisé par la reconnexion automatique. */
    private void request(String ssid, String pass) {
        // Drops the previous callback so a retried request does not leave two callbacks writing
        // net.
        try { if (cb != null) cm.unregisterNetworkCallback(cb); } catch (Throwable ignore) {}
        cb = null;
        try {
            WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            // A null or empty passphrase requests an open network.
            if (pass != null && !pass.isEmpty()) b.setWpa2Passphrase(pass);
            // SANS Internet : la radio n'en fournit pas.
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(b.build()).build();
            cb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) {
                    net = n; viaRequest = true; fails = 0; reconnects = 0;
                    ev("net", "\"state\":\"available\",\"via\":\"request\"");
                }
                @Override public void onLost(Network n) {
                    // Only the loss of the currently bound network counts; losses of other
                    // networks are ignored.
                    if (n.equals(net)) {
                        net = null; lostAt = System.currentTimeMillis();
                        ev("net", "\"state\":\"lost\"");
                        scheduleReconnect();
                    }
                }
                @Override public void onUnavailable() {
                    ev("net", "\"state\":\"unavailable\"");
                    scheduleReconnect(); // radio injoignable : attendre puis retenter
                }
            };
            // Callbacks arrive on a system thread, not the caller's, hence the volatile fields
            // they write.
            cm.requestNetwork(req, cb);
            ev("net", "\"state\":\"requested\",\"ssid\":" + q(ssid) + ",\"location\":" + locationOn());
        } catch (Throwable t) { ev("err", "\"where\":\"connect\",\"msg\":" + q(String.valueOf(t))); }
    }

    /** Radio éteinte ou qui décroche : on réarme la requête au fil du temps, sans intervention. */
    private void scheduleReconnect() {
        if (poller == null || lastSsid == null) return; // plus de session : ne pas relancer
        final int attempt = ++reconnects;
        // Backoff by attempt: 1 gives 2000 ms, 2 gives 5000, 3 gives 10000, 4 gives 20000, 5 and
        // later are capped at 30000.
        final long wait = Math.min(30000, attempt == 1 ? 2000 : attempt == 2 ? 5000 : 10000L * (attempt - 2));
        new Thread(new Runnable() { public void run() {
            try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
            // Rechecked after sleeping because stop(), release() or a successful connection may
            // have happened in the meantime.
            if (poller != null && net == null && lastSsid != null) {
                ev("net", "\"state\":\"reconnect\",\"try\":" + attempt);
                request(lastSsid, lastPass);
            }
        } }).start();
    }

    /** Relance immédiate de la demande si le live tourne sans réseau. */
    void resume() {
        if (poller != null && net == null && lastSsid != null) {
            ev("net", "\"state\":\"reconnect\",\"try\":0");
            // Restarting from zero makes the next automatic retry wait 2 s again.
            reconnects = 0;
            request(lastSsid, lastPass);
        }
    }

    /** Tenir le Wi-Fi et le CPU éveillés pendant le live. */
    private void holdLocks(boolean on) {
        try {
            if (on) {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) ctx.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // Low-latency mode from API 29, high-performance mode before it.
                    wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "DradaRa:chrono");
                    // Without reference counting, one release() undoes any number of acquire()
                    // calls; the isHeld() checks avoid redundant acquires.
                    wifiLock.setReferenceCounted(false);
                }
                if (!wifiLock.isHeld()) wifiLock.acquire();
                if (cpuLock == null) {
                    cpuLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DradaRa:chrono");
                    cpuLock.setReferenceCounted(false);
                }
                // 3 * 60 * 60 * 1000 = 10,800,000 ms, after which the CPU lock lapses even if
                // stop() is never called.
                if (!cpuLock.isHeld()) cpuLock.acquire(3 * 60 * 60 * 1000L); // filet : 3 h max
            } else {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
            }
        } catch (Throwable t) { ev("err", "\"where\":\"locks\",\"msg\":" + q(String.valueOf(t))); }
    }

    /** Repli quand la requête n'a pas abouti : un Wi-Fi dont l'accès Internet n'est pas validé. */
    private Network findLocalWifi() {
        // Returns the first Wi-Fi network lacking VALIDATED, so a Wi-Fi with working Internet is
        // never adopted this way; null if none qualifies or the query throws.
        try {
            for (Network n : cm.getAllNetworks()) {
                // Un réseau écarté (sans réponse) n'est pas ré-imposé avant 30 s.
                if (n.equals(rejected) && System.currentTimeMillis() - rejectedAt < 30000) continue;
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || !c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return n;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Prefers the bound network; otherwise adopts a fallback, marking it as manual so failed polls
     * may later reject it.
     */
    private Network network() {
        Network n = net;
        if (n == null) {
            n = findLocalWifi();
            if (n != null) { net = n; viaRequest = false; fails = 0;
                ev("net", "\"state\":\"available\",\"via\":\"manual\""); }
        }
        return n;
    }

    /**
     * Runs synchronously on the calling thread; sockets come from the network's own factory so
     * traffic goes over that Wi-Fi even when another network is the default.
     */
    private void get(String p, String tag) {
        final long t0 = System.currentTimeMillis();
        Network n = network();
        if (n == null) {
            long now = System.currentTimeMillis();
            netErrRep++;
            // At most one error event per 10 s: with a 1500 ms period about seven attempts
            // accumulate into one report's "rep".
            if (now - lastNetErr >= 10000) {
                ev("err", "\"where\":\"net\",\"msg\":\"Wi-Fi du radar introuvable (ou Wi-Fi avec Internet refusé)\","
                        + "\"tag\":" + q(tag) + ",\"rep\":" + netErrRep + ",\"location\":" + locationOn());
                lastNetErr = now; netErrRep = 0;
            }
            return;
        }
        Socket s = null;
        try {
            s = n.getSocketFactory().createSocket();
            // The host is resolved through the chosen network; connecting may take 3 s and each
            // read 4 s before failing.
            s.connect(new InetSocketAddress(n.getByName(host), port), 3000);
            s.setSoTimeout(4000);
            OutputStream os = s.getOutputStream();
            // HTTP/1.0 with Connection: close makes the server close after the body, which ends
            // the read loop; the payload includes status line and headers.
            os.write(("GET " + p + " HTTP/1.0\r\nHost: " + host
                    + "\r\nUser-Agent: DradaRa\r\nAccept: */*\r\nConnection: close\r\n\r\n")
                    .getBytes("ISO-8859-1"));
            os.flush();
            InputStream is = s.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int r;
            while ((r = is.read(buf)) > 0) {
                bo.write(buf, 0, r);
                // The limit is checked after writing, so up to 262,144 + 4,096 bytes can be kept.
                if (bo.size() > 256 * 1024) break; // garde-fou
            }
            // Covers network lookup, connection and the whole read.
            long ms = System.currentTimeMillis() - t0;
            fails = 0;
            ev("http", "\"path\":" + q(p) + ",\"tag\":" + q(tag) + ",\"ms\":" + ms
                    + ",\"size\":" + bo.size()
                    + ",\"b64\":\"" + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP) + "\"");
        } catch (Throwable t) {
            long ms = System.currentTimeMillis() - t0;
            ev("err", "\"where\":\"http\",\"path\":" + q(p) + ",\"tag\":" + q(tag) + ",\"ms\":" + ms
                    + ",\"msg\":" + q(String.valueOf(t)));
            // Réseau trouvé en repli qui ne répond pas : l'écarter un moment.
            // Jamais pour le réseau obtenu par la requête.
            if (!viaRequest && "poll".equals(tag) && ++fails >= 3 && n.equals(net)) {
                rejected = n; rejectedAt = System.currentTimeMillis();
                net = null; fails = 0;
                ev("net", "\"state\":\"rejected\",\"via\":\"manual\"");
            }
        } finally { if (s != null) try { s.close(); } catch (Throwable ig) {} }
    }

    /**
     * Each call gets its own thread, so it may overlap the poller; a tag other than "poll" keeps
     * its failures out of the rejection count.
     */
    void fetch(final String path, final String tag) {
        new Thread(new Runnable() { public void run() { get(path, tag); } }).start();
    }

    /**
     * Non-positive ports and empty host or path keep the previous values; ms of 50 becomes 300 and
     * 60000 becomes 10000.
     */
    void start(String h, int pt, String p, int ms) {
        if (h != null && !h.isEmpty()) host = h;
        if (pt > 0) port = pt;
        if (p != null && !p.isEmpty()) path = p;
        period = Math.max(300, Math.min(10000, ms));
        // When already polling only the settings change; the running loop reads host, path and
        // period on each iteration.
        if (poller != null) { ev("poll", "\"state\":\"period\",\"period\":" + period); return; }
        Thread th = new Thread(new Runnable() { public void run() {
            ev("poll", "\"state\":\"start\",\"period\":" + period);
            // After stop() and a new start() the old thread no longer matches poller and exits
            // even if its sleep was not interrupted.
            while (poller == Thread.currentThread()) {
                long t0 = System.currentTimeMillis();
                get(path, "poll");
                // Subtracts the request time to keep a steady period: with 1500 ms, a 600 ms
                // request sleeps 900 ms, a 1450 ms one only the 100 ms floor.
                long wait = period - (System.currentTimeMillis() - t0);
                if (wait < 100) wait = 100;
                try { Thread.sleep(wait); } catch (InterruptedException e) { break; }
            }
            ev("poll", "\"state\":\"stop\"");
        } });
        // Assigned before the thread starts so the loop condition holds on its first check.
        poller = th;
        holdLocks(true); // live en cours : l'appareil ne doit pas s'endormir
        th.start();
    }

    void stop() {
        // Cleared before interrupting so the loop condition fails even if the interrupt lands
        // outside the sleep.
        Thread th = poller; poller = null;
        if (th != null) th.interrupt();
        holdLocks(false);
    }

    void release() {
        stop();
        try { if (cb != null) cm.unregisterNetworkCallback(cb); } catch (Throwable ignore) {}
        cb = null; net = null; viaRequest = false;
        // Pending retry threads see lastSsid == null and no longer re-request.
        lastSsid = null; lastPass = null; // release explicite : ne surtout pas se reconnecter
    }
}
