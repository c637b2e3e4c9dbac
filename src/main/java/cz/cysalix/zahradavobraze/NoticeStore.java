/*
 * Fetches one short notice from a fixed HTTPS JSON feed, validates it, and posts it as a system
 * notification unless it was already handled. schedule registers a persisted periodic job run by
 * NoticeJobService, fetch yields a Notice or null, and notifyIfNew posts it. Their shared state is
 * the "notices" preferences. notifyIfNew writes the "notified" and "notified_url" keys after
 * posting, and only reads "dismissed" and "shown".
 */
package cz.cysalix.zahradavobraze;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NoticeStore {
    static final String FEED = "https://notices.garden.example/mobile-notice.json";
    private static final int JOB_ID = 70814;
    private static final String CHANNEL = "zahrada_oznameni";

    private NoticeStore() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notices", Context.MODE_PRIVATE);
    }

    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Reusing the fixed JOB_ID replaces any job already registered under it, so repeated
            // calls keep a single 15-minute check that needs some network.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, NoticeJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
        } catch (RuntimeException x) { Log.e("ZahradaNotices", "Could not schedule notice check", x); }
    }

    static Notice fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(FEED).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // Transport, status, size and JSON errors throw, while content that fails validation
            // returns null instead.
            if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[1024]; int n;
                while ((n = in.read(buf)) != -1) {
                    // The cap is checked before each write: after 4000 bytes, a 200-byte read
                    // throws rather than growing the body to 4200.
                    if (body.size() + n > 4096) throw new Exception("Notice too long");
                    body.write(buf, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            String id = json.optString("id", "");
            String text = json.optString("text", "").trim();
            String url = json.optString("url", "").trim();
            long expires = json.optLong("expires", 0);
            if (!id.matches("[a-zA-Z0-9_-]{1,64}")) return null;
            if (text.isEmpty() || text.length() > 300) return null;
            // expires is in Unix seconds; a missing value defaults to 0 and so always counts as
            // expired.
            if (expires <= System.currentTimeMillis() / 1000) return null;
            // A non-empty url must be https, at most 512 characters, with a host and no user info,
            // or the whole notice is dropped.
            if (!url.isEmpty()) {
                Uri u = Uri.parse(url);
                if (url.length() > 512 || !"https".equalsIgnoreCase(u.getScheme()) ||
                    u.getHost() == null || u.getHost().isEmpty() || u.getUserInfo() != null) return null;
            }
            return new Notice(id, text, url);
        } finally { connection.disconnect(); }
    }

    static void notifyIfNew(Context c, Notice n) {
        if (n == null) return;
        SharedPreferences p = prefs(c);
        // Skips when id and url both match the last notified pair, or when the id matches
        // "dismissed" or "shown"; a known id with a changed url is posted again.
        if ((n.id.equals(p.getString("notified", "")) && n.url.equals(p.getString("notified_url", ""))) ||
            n.id.equals(p.getString("dismissed", "")) || n.id.equals(p.getString("shown", ""))) return;
        // Returning here records nothing, so without the permission on API 33 and above the notice
        // is retried on a later check.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (m == null) return;
        m.createNotificationChannel(new NotificationChannel(CHANNEL, "Novinky ze ZAHRADY", NotificationManager.IMPORTANCE_DEFAULT));
        Intent i = n.url.isEmpty() ? new Intent(c, MainActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(n.url));
        if (n.url.isEmpty()) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed id 711 makes a newer notice replace the one still shown rather than stack
        // beside it.
        m.notify(711, new Notification.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("ZAHRADA")
            .setContentText(n.text)
            .setStyle(new Notification.BigTextStyle().bigText(n.text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build());
        p.edit().putString("notified", n.id).putString("notified_url", n.url).apply();
    }

    static final class Notice {
        final String id, text, url;
        Notice(String id, String text, String url) { this.id = id; this.text = text; this.url = url; }
    }
}
