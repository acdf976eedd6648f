package info.quavinia.base.net.httpclient;

/**
 * The failure of an {@link HttpCall}: either a response with a non-2xx status (kept in
 * {@link #getResponse()}), or an I/O error (the cause) when no response arrived.
 */
public class HttpErrorException extends Exception {

    private final HttpResponseMessage response;

    public HttpErrorException(HttpResponseMessage response) {
        super(response.getCode() + " " + response.getMessage());
        this.response = response;
    }

    public HttpErrorException(Throwable cause) {
        super(cause);
        this.response = null;
    }

    public HttpResponseMessage getResponse() {
        return response;
    }
}
