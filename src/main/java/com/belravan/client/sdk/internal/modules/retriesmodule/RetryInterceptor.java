/*
 * Retries a failing HTTP call inside an OkHttp interceptor chain, then turns the last failure into
 * SDK failure and transition values. intercept sends the request, and while the response is
 * unsuccessful isProceed checks the policy's total-time budget and the status code before sending
 * it again. Each retried failure is recorded as a NetworkRetryStatistic. The last failing response
 * is kept in lastErrorMessage, which the failure*FromLastErrorMessage methods read, so they
 * reflect the most recent intercept on this instance. Mapping goes from status code to
 * SdkFailureType, then to a transition taken from the policy's failureTransition or actionOnError.
 */
package com.belravan.client.sdk.internal.modules.retriesmodule;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import org.joda.time.DateTime;

public class RetryInterceptor implements Interceptor {

    private static Logger sLogger = new Logger(Logger.getLogTag(RetryInterceptor.class));

    private int retriesCounter;

    private NetworkRetryPolicy retryPolicy;

    /**
     * Reset at the start of every intercept call; isProceed measures the retry budget from it.
     */
    private DateTime firstCallStartDate;

    private DateTime lastCallStartDate;

    /**
     * Created once in the constructor and gains one entry per retried failure, so entries
     * accumulate over every intercept on this instance.
     */
    private List<NetworkRetryStatistic> statistics;

    private Response lastErrorMessage;

    public RetryInterceptor(NetworkRetryPolicy policy) {

        this.retryPolicy = policy;
        this.statistics = new ArrayList<>();
    }

    /**
     * Returns the first successful response, or the last failing one once retrying stops; an
     * IOException from proceed is not caught and ends the call. For example, with total_time 5000
     * and replies 503, 503, 200 inside five seconds, two statistics are added and the 200 is
     * returned.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        firstCallStartDate = DateTime.now();
        lastCallStartDate = DateTime.now();

        Response response = chain.proceed(request);

        // Retry failed requests while the policy still allows it
        while (!response.isSuccessful() && isProceed(response)) {
            sLogger.d(request.url().toString() + " - " + "Request is not successful - " + response.message());

            lastCallStartDate = DateTime.now();
            // A failed response that leads to another attempt is kept here. A failure that ends
            // the loop is stored after it.
            lastErrorMessage = response;
            NetworkRetryStatistic statistic = new NetworkRetryStatistic();
            statistic.setExtraPath(request.url().toString());
            statistic.setFailureCode(response.code());
            statistic.setFailureReason("....");
            statistics.add(statistic);

            // The response about to be replaced is closed to release its body and connection
            // before the request is sent again; afterwards only its code and message are read.
            response.close();
            response = chain.proceed(request);
        }

        if (!response.isSuccessful()) {
            lastErrorMessage = response;
        }

        return response;
    }

    /**
     * Allows another attempt only when the budget is positive, the time since firstCallStartDate
     * is still below it, and the code is outside 400 to 501. For example, with a 5000 ms budget
     * and 2000 ms elapsed, a 503 retries and a 404 stops; a budget of 0 never retries.
     */
    private boolean isProceed(Response response) {
        DateTime currentDate = DateTime.now();
        boolean isTotalTimeReached = currentDate.getMillis()
                - firstCallStartDate.getMillis() < retryPolicy.getTotalTimeUntilCompletion();

        if (retryPolicy.getTotalTimeUntilCompletion() > 0
                && isTotalTimeReached && shouldRetryOnErrorMessage(response)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Should retry on certain type of errors.
     * For example, 504 Gateway Timeout can retry.
     *
     */
    public boolean shouldRetryOnErrorMessage(Response response) {

        // Codes 502 and up retry, as do codes below 400 that still reach here as unsuccessful,
        // such as 3xx.
        return !clientLevelFailureOnErrorMessage(response);
    }

    /**
     * Check if this is a client level error (codes 400 to 501).
     *
     * @param response Response
     */
    public static boolean clientLevelFailureOnErrorMessage(Response response) {
        return response.code() >= 400 && response.code() < 502;
    }

    /**
     * See meta exist, then it's client error.
     */
    public static boolean clientLevelFailureOnErrorMessage(Map<String, Object> json) {

        // True only for a non-null map with a non-null meta value; the value's content is not
        // inspected.
        boolean isThisClientLevelFailure = json != null && json.get("meta") != null;

        return isThisClientLevelFailure;
    }


    public int getRequestTimeoutMs() {
        return retryPolicy.getRequestTimeoutMs();
    }

    public long getTotalTimeUntilCompletion() {
        return retryPolicy.getTotalTimeUntilCompletion();
    }

    public ISdkProxy.OnFailureTransitionType failureTransitionFromLastErrorMessage() {

        ISdkProxy.OnFailureTransitionType failureTypeResult = ISdkProxy.OnFailureTransitionType.NOT_DEFINED;

        try {
            // With no failure recorded, lastErrorMessage is null, which resolves through
            // GENERAL to the actionOnError path.
            failureTypeResult = failureTransitionFromErrorMessage(lastErrorMessage);
        } catch (Exception ex) {

            ex.printStackTrace();
            failureTypeResult = ISdkProxy.OnFailureTransitionType.SHOW_DIALOG;
        }

        return failureTypeResult;
    }

    public ISdkProxy.SdkFailureType failureTypeFromLastErrorMessage() {

        // A null lastErrorMessage, as before any failure, gives GENERAL.
        return failureTypeFromErrorMessage(lastErrorMessage);
    }

    public static ISdkProxy.SdkFailureType failureTypeFromErrorMessage(IOException ex) {

        // Ignores the exception and always reports GENERAL.
        return ISdkProxy.SdkFailureType.GENERAL;
    }

    public static ISdkProxy.SdkFailureType failureTypeFromErrorMessage(Response response) {

        ISdkProxy.SdkFailureType failureTypeResult = ISdkProxy.SdkFailureType.GENERAL;

        try {

            // Null gives GENERAL; 400 to 501 gives SPECIAL_ERROR; code 0 gives WEAK_NETWORK; any
            // other code, such as 503, stays GENERAL.
            if (response != null) {

                if (clientLevelFailureOnErrorMessage(response)) {
                    return ISdkProxy.SdkFailureType.SPECIAL_ERROR;
                } else if (response.code() == 0) {
                    return ISdkProxy.SdkFailureType.WEAK_NETWORK;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return failureTypeResult;
    }

    /**
     * Decide OnFailureTransition from ErrorMessage:
     * From retry policy and error info.
     *
     * @param errorMessage erroMessage
     * @return OnFailureTransitionType
     */
    public ISdkProxy.OnFailureTransitionType failureTransitionFromErrorMessage(Response errorMessage) {

        ISdkProxy.OnFailureTransitionType failureTypeResult = ISdkProxy.OnFailureTransitionType.NOT_DEFINED;

        try {

            // Only WEAK_NETWORK reads the policy's failureTransition; GENERAL and SPECIAL_ERROR
            // both take the actionOnError path, so a 404 resolves through actionOnError.
            ISdkProxy.SdkFailureType failureType = failureTypeFromErrorMessage(errorMessage);
            if (failureType == ISdkProxy.SdkFailureType.WEAK_NETWORK) {
                failureTypeResult = failureTransitionFromRetryError(retryPolicy.getFailureTransition());
            } else {
                failureTypeResult = failureTransitionFromRegularError(retryPolicy.getActionOnError());
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            // Any exception from the helpers, including a switch on a null policy value, ends as
            // SHOW_DIALOG.
            failureTypeResult = ISdkProxy.OnFailureTransitionType.SHOW_DIALOG;
        }

        return failureTypeResult;
    }


    /**
     * Decide OnFailureTrantsition from actionOnError.
     */
    private ISdkProxy.OnFailureTransitionType failureTransitionFromRegularError(
            NetworkRetryPolicy.ActionOnError actionOnError) {

        ISdkProxy.OnFailureTransitionType failureTypeResult = ISdkProxy.OnFailureTransitionType.NOT_DEFINED;

        // Only SHOW_DIALOG maps to a visible transition; NOT_DEFINED gives NOT_DEFINED. A null
        // value throws from the switch, and the caller handles that.
        switch (actionOnError) {

            case SHOW_DIALOG:
                failureTypeResult = ISdkProxy.OnFailureTransitionType.SHOW_DIALOG;
                break;
            default:
                failureTypeResult = ISdkProxy.OnFailureTransitionType.NOT_DEFINED;
                break;
        }

        return failureTypeResult;
    }

    /**
     * Decide OnFailureTransition.
     * @param retryFailure retryFailure.
     */
    private ISdkProxy.OnFailureTransitionType failureTransitionFromRetryError(
            NetworkRetryPolicy.FailureTransition retryFailure) {

        ISdkProxy.OnFailureTransitionType failureTypeResult = ISdkProxy.OnFailureTransitionType.NOT_DEFINED;

        // SHOW_OVERLAY and SHOW_DIALOG map one to one to the SDK types; NOT_DEFINED, which comes
        // from unmatched failure_action text, gives NOT_DEFINED.
        switch (retryFailure) {

            case SHOW_OVERLAY:
                failureTypeResult = ISdkProxy.OnFailureTransitionType.SHOW_OVERLAY;
                break;
            case SHOW_DIALOG:
                failureTypeResult = ISdkProxy.OnFailureTransitionType.SHOW_DIALOG;
                break;
            default:
                failureTypeResult = ISdkProxy.OnFailureTransitionType.NOT_DEFINED;
                break;
        }

        return failureTypeResult;
    }


    private static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }
}
