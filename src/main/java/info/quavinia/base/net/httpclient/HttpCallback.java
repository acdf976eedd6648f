package info.quavinia.base.net.httpclient;

/**
 * Receives the outcome of an {@link HttpCall}: a 2xx response, or the error that ended the call.
 */
public interface HttpCallback {

    void onSuccess(HttpCall call, HttpResponseMessage response);

    void onFailure(HttpCall call, HttpErrorException error);
}
