/*
 * Checks how NetworkError reads a 400 JSON error body: message wins over err, the error field
 * becomes the reason, and a body that is not JSON gives no message.
 */
package com.lorbelix.lorbelix_android.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkErrorTest {

    /**
     * Builds a 400 Retrofit HTTP error whose body is the given string as JSON, then wraps it as
     * the app does.
     */
    private static NetworkError httpError(String body) {
        Response response = new Response("http://localhost/api/login", 400, "Bad Request",
                Collections.<Header>emptyList(), new TypedByteArray("application/json", body.getBytes()));
        return NetworkError.wrap(RetrofitError.httpError(response.getUrl(), response, null, null));
    }

    @Test
    public void theMessageIsPreferredThenErrAndTheErrorFieldIsTheReason() {
        // Both keys are present, and message wins.
        assertEquals("Wrong password", httpError("{\"message\":\"Wrong password\",\"err\":\"E1\"}").getLocalizedErrorMessage());
        NetworkError errOnly = httpError("{\"err\":\"E1\",\"error\":\"auth\"}");
        // With no message, err is used as the shown text.
        assertEquals("E1", errOnly.getLocalizedErrorMessage());
        assertEquals("auth", errOnly.getErrorReason());
        assertEquals(400, errOnly.getStatusCode());
        // HTML cannot be parsed as JSON, so there is no message; the wrap does not throw.
        assertNull(httpError("<html>oops</html>").getLocalizedErrorMessage());
    }
}
