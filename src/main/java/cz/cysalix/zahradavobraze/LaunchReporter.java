/*
 * Sends one POST without a body to a fixed HTTPS endpoint on its own thread, ignoring the response
 * body and any failure. Connect and read timeouts of 3 s each limit how long the thread waits.
 */
package cz.cysalix.zahradavobraze;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class LaunchReporter {

    private static final String ENDPOINT = "https://launch.example/app/launch.php";

    static void report() {
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setUseCaches(false);
                // Reading the input stream sends the request and waits for the response; closing
                // it at once discards the body.
                connection.getInputStream().close();
            } catch (IOException | RuntimeException ignored) {
                // Failures of the launch report are ignored.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "zahrada-launch-count").start();
    }
}
