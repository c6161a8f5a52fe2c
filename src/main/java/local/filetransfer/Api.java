package local.filetransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class Api {
    /**
     * The PC's base URL on the LAN, the relay's, and the one in use. They are static because
     * routeName() has no context, and every thread of the service shares one route.
     */
    static volatile String lan = "";
    static volatile String relay = "";
    static volatile String route = "";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("transfer", Context.MODE_PRIVATE);
    }

    static void refreshRoute(Context context) {
        String home = "http://" + prefs(context).getString("lan", "") + ":8766";
        boolean answers;
        // Any HTTP answer means the PC's server is there. The short timeouts keep a PC that is
        // away from holding up every pass.
        try {
            HttpURLConnection probe = (HttpURLConnection) new URL(home + "/api/state").openConnection();
            probe.setConnectTimeout(1500);
            probe.setReadTimeout(1500);
            probe.getResponseCode();
            probe.disconnect();
            answers = true;
        } catch (IOException away) {
            answers = false;
        }
        lan = home;
        relay = prefs(context).getString("relay", "");
        route = answers ? lan : relay;
    }

    static String routeName() {
        // The same rule as the download status: the PC's own server listens on 8766.
        return Uri.parse(route).getPort() == 8766 ? "LAN" : "Relay";
    }

    static HttpURLConnection connection(Context context, String path, String method)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(route + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Authorization",
                "Bearer " + prefs(context).getString("token", ""));
        return connection;
    }

    static JSONObject call(Context context, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = connection(context, path, body == null ? "GET" : "POST");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + response);
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static void failed(HttpURLConnection connection) {
        // Only the route that failed is dropped, so a failure on a route already left does not
        // switch back. The next refreshRoute picks the PC again once it answers.
        if (connection.getURL().toString().startsWith(route + "/"))
            route = route.equals(lan) ? relay : lan;
    }

    static JSONObject object(Object... keyValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) object.put((String) keyValues[i], keyValues[i + 1]);
        return object;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
