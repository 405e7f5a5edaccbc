package com.lorbelix.lorbelix_android.errors;

import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.ErrorResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Network error
 *
 * This class acts as a wrapper for a RetrofitError, and parses the
 * error response body, if any, into an ErrorResponse.
 */
public class NetworkError extends RuntimeException {
    /**
     * Factory method to wrap a RetrofitError in a NetworkError
     *
     * @param retrofitError RetrofitError that will be wrapped
     * @return RetrofitError wrapped inside a NetworkError
     */
    public static NetworkError wrap(RetrofitError retrofitError) {
        return new NetworkError(retrofitError);
    }

    private final ErrorResponse errorResponse;

    /**
     * Parsing the body must never throw from the constructor, so any failure simply leaves no
     * error response.
     */
    private NetworkError(RetrofitError cause) {
        super(cause);

        // Parse error response
        ErrorResponse errorResponse = null;
        try {
            Response response = cause.getResponse();
            // The cast assumes the body is a TypedByteArray; any other body type lands in the
            // catch and yields null.
            TypedByteArray body = response != null ? (TypedByteArray)response.getBody() : null;
            if (body != null && body.length() > 0) {
                // Decoded with the platform default charset.
                String json = new String(body.getBytes());
                errorResponse = Utils.getGson().fromJson(json, ErrorResponse.class);
            }
        } catch (Exception e) {
            errorResponse = null;
        }
        this.errorResponse = errorResponse;
    }

    /**
     * Get the RetrofitError wrapped in the NetworkError
     *
     * @return wrapped RetrofitError
     */
    public RetrofitError getRetrofitError() {
        return (RetrofitError)getCause();
    }

    /**
     * Check whether this is an offline error
     *
     * RetrofitError.Kind.NETWORK error can be an error resulting from incorrect host names
     * or connection issues, etc. but we simplify this to an offline error flag.
     *
     * @return true if the error was based on RetrofitError.Kind.NETWORK
     */
    public boolean isOfflineError() {
        return getRetrofitError().getKind() == RetrofitError.Kind.NETWORK;
    }

    /**
     * Returns 0 when there is no HTTP response, such as an offline error.
     */
    public int getStatusCode(){
        if (getRetrofitError() != null && getRetrofitError().getResponse() != null){
            return getRetrofitError().getResponse().getStatus();
        }
        return 0;
    }
    /**
     * Get the error message from the parsed error response
     *
     * @return error message, or null if no error response was parsed
     */
    public String getLocalizedErrorMessage() {

        if (errorResponse != null){
            if (errorResponse.getMessage() != null){
                return errorResponse.getMessage();
            }

            // Falls back to the err field only when message is null; this may also be null.
            return errorResponse.getErr();
        }

        return null;
    }

    /**
     * Returns the error field of the parsed response, or null if none was parsed.
     */
    public String getErrorReason(){
        if (errorResponse != null){
            return errorResponse.getError();
        }

        return null;
    }
}
