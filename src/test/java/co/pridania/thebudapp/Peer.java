/*
 * Drives a second user through the server's JSON API over HTTP, as that user's own client would.
 * register activates a phone number with the code read from the backend, then keeps the returned
 * token and user id, sets the display name and keeps the id of a newly started session. Later
 * requests go through call, which form-encodes x_token and session_id (once set) ahead of the
 * caller's pairs. send posts the body to a fixed local address and unwraps the "response" object.
 * sharePhoto builds a multipart body by hand and hands it to send directly.
 */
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

/** Another member of a group, driven through the backend stand-in's REST API as its own client would. */
final class Peer {
    /**
     * phone never changes; token, sessionId and userId stay null until register fills them, and
     * while null, append leaves them out of the form.
     */
    final String phone;
    String token;
    String sessionId;
    String userId;

    private Peer(String phone) {
        this.phone = phone;
    }

    /** Registers, names the user and starts a session. */
    static Peer register(BackendServer backend, String phone, String name) {
        Peer p = new Peer(phone);
        p.call("user/send_activation_token.json", "phone_number", phone);
        // lastActivationCode reads the code the backend made for the send_activation_token request
        // just above, so these two calls must stay in this order.
        Map<?, ?> r = p.call("user/activate.json", "phone_number", phone, "activation_token", backend.lastActivationCode(phone));
        // The activate answer nests the token under auth_token.token and the id under user._id.
        p.token = (String) ((Map<?, ?>) r.get("auth_token")).get("token");
        p.userId = (String) ((Map<?, ?>) r.get("user")).get("_id");
        // The first call carrying x_token, since the token was set on the line above; session_id
        // is still absent here.
        p.call("user/update.json", "display_name", name);
        // The session id is set last, so only calls made after register carry both credentials.
        p.sessionId = (String) ((Map<?, ?>) p.call("session/start.json").get("session")).get("_id");
        return p;
    }

    /** Creates a group with these phone numbers as members; returns its id. */
    String createGroup(String name, String... phones) {
        // The phones go as one form field holding a JSON array; for example ("+3620015002")
        // becomes ["+3620015002"] before URL-encoding.
        return (String) ((Map<?, ?>) call("group/create.json", "name", name,
                "add_phone_numbers", new Gson().toJson(phones)).get("group")).get("_id");
    }

    /** Shares a photo (JPEG bytes) with the group: starts a sharing session, uploads the photo and shows it. */
    void sharePhoto(String groupId, byte[] jpeg) {
        // Three steps: start the sharing session, upload the photo, then share it by the id the
        // upload returned.
        call("media_sharing/start_media_sharing.json", "group_id", groupId);
        String boundary = "peer" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        // Credentials go as plain form-data parts because this body is multipart, so append is not
        // used here.
        for (String[] f : new String[][] {{"x_token", token}, {"session_id", sessionId}, {"group_id", groupId}}) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
                    .append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        // The photo part comes last: its headers end with a blank line, the raw bytes follow, and
        // the closing boundary ends with "--".
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"small_photo\"; filename=\"p.jpg\"\r\n")
                .append("Content-Type: image/jpeg\r\n\r\n");
        // A byte stream joins the UTF-8 text and the binary JPEG without turning the image into a
        // string.
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
        body.writeBytes(jpeg);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // send is called directly so the multipart content type replaces the form one.
        Map<?, ?> photo = (Map<?, ?>) send("media_sharing/create_photo.json", "multipart/form-data; boundary=" + boundary, body.toByteArray()).get("photo");
        call("media_sharing/share_photo.json", "group_id", groupId, "photo_id", (String) photo.get("_id"));
    }

    /** Calls {API}/path with the token and session; returns the "response" object, failing on an error answer. */
    Map<?, ?> call(String path, String... keysAndValues) {
        // Fields are joined in order: x_token, session_id, then the caller's pairs.
        StringBuilder form = new StringBuilder();
        append(form, "x_token", token);
        append(form, "session_id", sessionId);
        // Steps two at a time and stops when no full pair is left, so an odd trailing key is
        // dropped; ("group_id", "g1", "x") sends only group_id=g1.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            append(form, keysAndValues[i], keysAndValues[i + 1]);
        }
        return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts the bytes, parses the JSON reply and returns its "response" map. An HTTP status of 400
     * or more, or an IOException, becomes an AssertionError, so the test fails at the call.
     */
    private Map<?, ?> send(String path, String type, byte[] bytes) {
        try {
            // The address is fixed to the loopback host on port 8480, so the backend must be
            // listening there during the test.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480/api/" + path).openConnection();
            // Writing a body with doOutput set makes HttpURLConnection send a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            // At 400 and above, getInputStream would throw, so the body is read from the error
            // stream; its "meta" then goes into the failure message.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            // Gson turns the reply into nested Maps and Lists, which is why callers cast each
            // level.
            Map<?, ?> body = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            if (c.getResponseCode() >= 400) {
                throw new AssertionError(path + ": " + body.get("meta"));
            }
            return (Map<?, ?>) body.get("response");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Skips null values entirely and puts no '&' before the first field written. Only the value is
     * URL-encoded, not the key.
     */
    private static void append(StringBuilder form, String key, String value) {
        if (value != null) {
            form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
    }
}
