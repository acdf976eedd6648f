package info.quavinia.base.net.httpclient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs one OkHttp call and reports its outcome to an {@link HttpCallback}.
 */
public class HttpCall {

    private final Call call;

    public HttpCall(Call call) {
        this.call = call;
    }

    /**
     * Executes the call on the calling thread and calls back before returning: onSuccess for a 2xx
     * status, onFailure for any other status or an I/O error.
     */
    public void executeSync(HttpCallback callback) {
        HttpResponseMessage message;
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            message = new HttpResponseMessage(response.code(), response.message(), body != null ? body.string() : null);
            if (!response.isSuccessful()) {
                callback.onFailure(this, new HttpErrorException(message));
                return;
            }
        } catch (IOException e) {
            callback.onFailure(this, new HttpErrorException(e));
            return;
        }
        callback.onSuccess(this, message);
    }
}
