package co.pridania.thebudapp;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.backend.BackendServer;

/** Test helper: another user of the backend stand-in, acting through its API from another phone. */
final class ApiClient {
    private ApiClient() {
    }

    /**
     * Calls the backend stand-in's API over HTTP as another copy of the app would (form fields,
     * the token as x_token) and returns the "response" object; fails on an error answer.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> api(String token, String path, String... fields) {
        try {
            StringBuilder form = new StringBuilder(token == null ? "" : "x_token=" + token);
            for (int i = 0; i < fields.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480/api/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                Map<String, Object> body = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
                if (status >= 400) {
                    throw new AssertionError(path + ": " + body.get("meta"));
                }
                return (Map<String, Object>) body.get("response");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers another user through the API (not through this app) and returns its token. */
    @SuppressWarnings("unchecked")
    static String otherUser(String phone, String name) {
        api(null, "user/send_activation_token.json", "phone_number", phone);
        Map<String, Object> auth = api(null, "user/activate.json", "phone_number", phone,
                "activation_token", BackendServer.current().lastActivationCode(phone));
        String token = (String) ((Map<String, Object>) auth.get("auth_token")).get("token");
        api(token, "user/update.json", "display_name", name, "password", "pw" + phone);
        return token;
    }

}
