package info.quavinia.base.net.httpclient;

/**
 * A fully read HTTP response: status code, status message and body text.
 */
public class HttpResponseMessage {

    private final int code;
    private final String message;
    private final String body;

    public HttpResponseMessage(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
