package fr.dradara.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Écran unique : la page (assets/index.html) dans un WebView, reliée au natif par un seul
 * pont JavaScript, « App ».
 */
public class MainActivity extends Activity {

    WebView web;
    private Chrono chrono;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Chaque événement de Chrono est remis à la fonction onEvent de la page, sur le thread UI.
        chrono = new Chrono(this, json -> runOnUiThread(() ->
                web.evaluateJavascript("onEvent(" + JSONObject.quote(json) + ")", null)));
        web.addJavascriptInterface(new Bridge(), "App");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        // Localisation : exigée pour demander le Wi-Fi de la radio ; notifications : Android 13+.
        requestPermissions(Build.VERSION.SDK_INT >= 33
                ? new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS }
                : new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
    }

    @Override protected void onResume() {
        super.onResume();
        chrono.resume();
    }

    @Override protected void onDestroy() {
        chrono.release();
        super.onDestroy();
    }

    /** Appelé par le JavaScript de la page (hors thread UI). */
    class Bridge {
        @JavascriptInterface public void connect(String ssid, String pass) { chrono.connect(ssid, pass); }
        @JavascriptInterface public void start(String host, int port, String path, int ms) { chrono.start(host, port, path, ms); }
        @JavascriptInterface public void stop() { chrono.stop(); }
        @JavascriptInterface public void fetch(String path, String tag) { chrono.fetch(path, tag); }
        @JavascriptInterface public String state() { return chrono.state(); }
        @JavascriptInterface public void release() { chrono.release(); }
        /** t : échéance en ms depuis l'epoch, telle que la page la donne. */
        @JavascriptInterface public void schedule(String id, long t, String title, String body) {
            Reminder.schedule(MainActivity.this, id, t, title, body);
        }
        @JavascriptInterface public void clearAll() { Reminder.clearAll(MainActivity.this); }
        /** Écrit le fichier sous cache/share, puis l'offre aux autres apps par la feuille de partage. */
        @JavascriptInterface public void share(String name, String b64) throws IOException {
            File dir = new File(getCacheDir(), "share");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(Base64.decode(b64, Base64.DEFAULT));
            }
            Uri uri = new Uri.Builder().scheme("content").authority("fr.dradara.app.files").appendPath(name).build();
            Intent send = new Intent(Intent.ACTION_SEND).setType(getContentResolver().getType(uri))
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, name));
        }
    }
}
