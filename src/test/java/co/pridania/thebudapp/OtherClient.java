package co.pridania.thebudapp;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.backend.BackendServer;

/** Another user on another phone: talks to the backend stand-in's REST API over HTTP. */
final class OtherClient {
    private final String token;
    private String sessionId;

    private OtherClient(String token) {
        this.token = token;
    }

    /** Registers (or signs in again) the user with this phone number through the activation code. */
    static OtherClient register(BackendServer backend, String phone, String name) {
        call("user/send_activation_token.json", "phone_number", phone);
        Map<?, ?> auth = (Map<?, ?>) call("user/activate.json", "phone_number", phone,
                "activation_token", backend.lastActivationCode(phone)).get("auth_token");
        OtherClient client = new OtherClient((String) auth.get("token"));
        client.post("user/update.json", "display_name", name);
        return client;
    }

    /** Creates a group with these members; returns its id. */
    String createGroup(String name, String... phones) {
        return (String) ((Map<?, ?>) post("group/create.json", "name", name,
                "add_phone_numbers", new Gson().toJson(phones)).get("group")).get("_id");
    }

    /** Connects this user to the group's call (a session is started first). */
    void connect(String groupId) {
        if (sessionId == null) {
            sessionId = (String) ((Map<?, ?>) post("session/start.json").get("session")).get("_id");
        }
        post("session/connect.json", "group_id", groupId, "session_id", sessionId);
    }

    Map<?, ?> post(String path, String... fields) {
        String[] all = new String[fields.length + 2];
        System.arraycopy(fields, 0, all, 0, fields.length);
        all[fields.length] = "x_token";
        all[fields.length + 1] = token;
        return call(path, all);
    }

    private static Map<?, ?> call(String path, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8480/api/" + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = http.getResponseCode();
            try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status >= 400) {
                    throw new AssertionError(path + ": " + body);
                }
                return (Map<?, ?>) new Gson().fromJson(body, Map.class).get("response");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
