/*
 * Drives the radar networking behind the page bridge under Robolectric. Page records each event
 * string handed to the page, the shadow ConnectivityManager plays the system, and a loopback
 * server answers HTTP polls with REPLY. The system's answer to a network request is played by
 * calling every registered NetworkCallback directly. Each test opens a new activity and releases
 * the bridge afterwards. Events are matched by substring on their JSON text, so expected fragments
 * must match the exact key order and spacing of the emitted JSON.
 */
package fr.dradara.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, Page.Dns.class})
public class ChronoTest {

    // The tests compare this byte for byte with the decoded b64 field of http events, so the whole
    // raw response, with its status line and headers, must come back and not only the body.
    static final String REPLY = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nv=42.5";
    private Page page;
    private ShadowConnectivityManager cm;

    @Before public void open() {
        page = Page.open();
        cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Only networks that a test adds itself are visible. The fallback test depends on adding
        // one, and the others depend on there being none.
        cm.clearAllNetworks(); // aucun autre Wi-Fi alentour
    }

    @After public void close() { page.bridge().release(); }

    /** Radar de test sur 127.0.0.1 : donne toujours REPLY. */
    static int radar() throws IOException {
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the server local to
        // the machine.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Each connection reads one chunk of at most 4096 bytes without parsing it, writes
            // REPLY and closes. The close marks the end of an HTTP/1.0 response. Any IOException
            // ends the thread.
            while (true) try (Socket s = ss.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write(REPLY.getBytes(UTF_8));
            } catch (IOException e) { return; }
        });
        // The accept loop never ends by itself and the ServerSocket is never closed, so a daemon
        // thread keeps it from holding the JVM open.
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Le système répond à la demande de réseau de Chrono. */
    private void system(boolean available, Network n) {
        // Every registered callback receives the same network, as if the platform had answered the
        // request Chrono made.
        for (ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks())
            if (available) cb.onAvailable(n); else cb.onLost(n);
    }

    private Network connect() {
        page.bridge().connect("radar", "");
        // The id only has to differ from the other networks in these tests; the network is
        // returned so a test can later report it lost.
        Network n = ShadowNetwork.newInstance(7);
        system(true, n);
        return n;
    }

    @Test public void startShowsThePageAndAsksPermissions() {
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        // Both permissions are expected, which is the branch MainActivity takes when SDK_INT is 33
        // or more, so this depends on the SDK level Robolectric runs with.
        assertArrayEquals(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(page.app.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void foregroundRequestsAgainAndDestroyReleases() throws Exception {
        Network n = connect();
        // No radar is started here, so port 1 only has to be a valid port; the test never waits
        // for a reply.
        page.bridge().start("127.0.0.1", 1, "/", 1000);
        system(false, n);
        // Resuming calls chrono.resume() through onResume, which is expected to request the lost
        // network again as try 0.
        page.app.pause().resume();
        // With 0 ms, await idles the looper once and checks once, so the event must already have
        // been posted.
        assertNotNull(page.await("\"state\":\"reconnect\",\"try\":0", 0));
        // Destroying calls chrono.release() through onDestroy. The test expects a stop event and
        // no network callback left registered.
        page.app.pause().stop().destroy();
        assertNotNull(page.await("\"state\":\"stop\"", 3000));
        assertTrue(cm.getNetworkCallbacks().isEmpty());
    }

    @Test public void connectRequestsTheRadarNetwork() throws Exception {
        page.bridge().connect("radar", "motdepasse");
        assertNotNull(page.await("\"state\":\"requested\",\"ssid\":\"radar\"", 0));
        system(true, ShadowNetwork.newInstance(7));
        assertNotNull(page.await("\"state\":\"available\",\"via\":\"request\"", 0));
    }

    @Test public void pollingSendsTheRadarResponse() throws Exception {
        int port = radar();
        connect();
        // 300 ms is the smallest period the clamp test allows, and the 5 s wait leaves room for
        // several polls.
        page.bridge().start("127.0.0.1", port, "/mesure", 300);
        String http = page.await("\"ev\":\"http\"", 5000);
        // Periodic reads carry the tag "poll", while one-off reads carry the caller's tag.
        assertEquals("poll", new JSONObject(http).getString("tag"));
        assertEquals(REPLY, Page.response(http));
        page.bridge().stop();
        assertNotNull(page.await("\"state\":\"stop\"", 5000));
    }

    @Test public void fetchReadsOnce() throws Exception {
        int port = radar();
        connect();
        page.bridge().start("127.0.0.1", port, "/mesure", 10000);
        page.bridge().fetch("/config", "lecture");
        // Matching on the tag separates the one-off read of /config from any periodic poll of
        // /mesure.
        String http = page.await("\"tag\":\"lecture\"", 5000);
        assertEquals("/config", new JSONObject(http).getString("path"));
        assertEquals(REPLY, Page.response(http));
    }

    @Test public void stateIsReturnedToThePage() throws Exception {
        connect();
        page.bridge().start("127.0.0.1", 1, "/", 1000);
        JSONObject s = new JSONObject(page.bridge().state());
        assertTrue(s.getBoolean("bound") && s.getBoolean("viaRequest") && s.getBoolean("polling"));
        assertEquals(1000, s.getInt("period"));
        assertTrue(s.getBoolean("wifiLock"));
        page.bridge().stop();
        s = new JSONObject(page.bridge().state());
        // The Wi-Fi lock is expected to be held only while polling runs.
        assertTrue(!s.getBoolean("polling") && !s.getBoolean("wifiLock"));
    }

    @Test public void periodIsClampedAndChangedWhileRunning() throws Exception {
        page.bridge().start("127.0.0.1", 1, "/", 50);
        // 50 ms is raised to 300.
        assertNotNull(page.await("\"state\":\"start\",\"period\":300", 2000));
        page.bridge().start("127.0.0.1", 1, "/", 20000);
        // A second start while polling only changes the period: 20000 is lowered to 10000, and no
        // second start event appears.
        assertNotNull(page.await("\"state\":\"period\",\"period\":10000", 0));
        assertEquals(1, page.count("\"state\":\"start\""));
    }

    @Test public void noNetworkGivesOneThrottledError() throws Exception {
        // No connect call and no visible network, so finding the radar must fail.
        page.bridge().start("127.0.0.1", 1, "/", 300);
        String err = page.await("introuvable", 2000);
        assertEquals(1, new JSONObject(err).getInt("rep"));
        Thread.sleep(1500);
        // After the sleep, one more idle flushes posted events before counting. The empty string
        // matches anything, and the return value is ignored.
        page.await("", 0);
        assertEquals(1, page.count("introuvable"));
    }

    @Test public void fallbackWifiIsAdoptedThenRejected() throws Exception {
        Network w = ShadowNetwork.newInstance(9);
        // A connected Wi-Fi network with id 9 and the Wi-Fi transport, which Chrono is expected to
        // adopt on its own as "manual".
        cm.addNetwork(w, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        cm.setNetworkCapabilities(w, c);
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Opening and then closing the socket yields a loopback port with no listener, so every
        // connection is refused.
        closed.close(); // personne n'y répond
        page.bridge().start("127.0.0.1", closed.getLocalPort(), "/", 300);
        assertNotNull(page.await("\"state\":\"available\",\"via\":\"manual\"", 3000));
        assertNotNull(page.await("\"state\":\"rejected\"", 5000));
        // Exactly three failed HTTP attempts are expected before the network is rejected.
        assertEquals(3, page.count("\"where\":\"http\""));
    }

    @Test public void lostNetworkIsRequestedAgainUntilRelease() throws Exception {
        int port = radar();
        Network n = connect();
        page.bridge().start("127.0.0.1", port, "/", 300);
        system(false, n);
        assertNotNull(page.await("\"state\":\"lost\"", 0));
        assertNotNull(page.await("\"state\":\"reconnect\",\"try\":1", 4000));
        // The second "requested" event, since connect() produced the first.
        assertNotNull(page.await("\"state\":\"requested\"", 2, 2000));
        Network n2 = ShadowNetwork.newInstance(8);
        system(true, n2);
        system(false, n2);
        page.bridge().release();
        Thread.sleep(2500);
        page.await("", 0);
        // Losing n2 and then releasing must add no further reconnect event during the 2.5 s wait.
        assertEquals(1, page.count("reconnect"));
    }
}
