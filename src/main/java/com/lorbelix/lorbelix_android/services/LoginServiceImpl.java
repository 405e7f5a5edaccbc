/*
 * Sends sign-in, sign-up, Facebook-token and password-reset requests through BackendService and
 * turns each Retrofit callback into a deferred Promise. The three sign-in paths resolve their
 * deferred with the parsed LoginResponse paired with the raw Response. They then hand the promise
 * to commitLogin, which finds the session cookie in the headers, announces it with a LoginEvent on
 * the default EventBus and turns the result into the user from getMe. Logout works locally only,
 * and password reset bypasses commitLogin, so neither one posts a LoginEvent.
 */
package com.lorbelix.lorbelix_android.services;

import com.facebook.login.LoginManager;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.events.LoginEvent;
import com.lorbelix.lorbelix_android.events.LogoutEvent;
import com.lorbelix.lorbelix_android.models.CreateAccountPayload;
import com.lorbelix.lorbelix_android.models.FBLoginPayload;
import com.lorbelix.lorbelix_android.models.LoginPayload;
import com.lorbelix.lorbelix_android.models.LoginResponse;
import com.lorbelix.lorbelix_android.models.ResetPasswordPayload;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class LoginServiceImpl implements LoginService {

    /**
     * Retrofit-style API; each request runs asynchronously and reports back through the callback
     * passed to it.
     */
    private final BackendService backend;

    public LoginServiceImpl(BackendService backend) {
        this.backend = backend;
    }

    @Override
    public Promise login(String username, String password) {
        Promise.Deferred promise = Promise.defer();
        backend.login(
                LoginPayload.create(username, password),
                new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse loginResponse, Response response) {
                        // Both values are packed into one list so commitLogin's spread can receive
                        // them as two typed arguments; the order must match Spread2<LoginResponse,
                        // Response>.
                        promise.resolve(Arrays.asList(loginResponse, response));
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        // Transport and HTTP failures reach callers as a NetworkError rejection
                        // instead of a raw RetrofitError.
                        promise.reject(NetworkError.wrap(error));
                    }
                }
        );
        // commitLogin is attached right after the request is issued; the callback may fire later,
        // and the returned promise settles with the user only once it does.
        return commitLogin(promise.promise);
    }

    @Override
    public Promise createAccount(String name, String email, String password) {
        Promise.Deferred promise = Promise.defer();
        backend.createAccount(
                CreateAccountPayload.create(name, email, password),
                new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse loginResponse, Response response) {
                        promise.resolve(Arrays.asList(loginResponse, response));
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        promise.reject(NetworkError.wrap(error));
                    }
                }
        );
        return commitLogin(promise.promise);
    }

    @Override
    public Promise facebookLogin(String token) {
        Promise.Deferred promise = Promise.defer();
        backend.facebookLogin(
                FBLoginPayload.create(token),
                new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse loginResponse, Response response) {
                        promise.resolve(Arrays.asList(loginResponse, response));
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        promise.reject(NetworkError.wrap(error));
                    }
                }
        );
        return commitLogin(promise.promise);
    }

    @Override
    public Promise logout() {
        // Clears the Facebook SDK session and tells subscribers through LogoutEvent; no backend
        // request is made, so the returned promise is already resolved with null.
        LoginManager.getInstance().logOut();
        EventBus.getDefault().post(new LogoutEvent());
        return Promise.resolve(null);
    }

    @Override
    public Promise resetPassword(String email) {
        Promise.Deferred promise = Promise.defer();
        backend.resetPassword(
                ResetPasswordPayload.create(email),
                Utils.promisifiedRetrofitCallback(promise)
        );
        // Returned as is: commitLogin is not applied, so no cookie is read and no LoginEvent is
        // posted for a reset.
        return promise.promise;
    }

    /**
     * Expects a promise resolved with a two-item list, LoginResponse first and raw Response
     * second.
     */
    private Promise commitLogin(Promise promise) {
        return promise.spread(new Promise.Spread2<LoginResponse, Response>() {
            @Override
            public Object run(LoginResponse response, Response raw) {
                // Header names are compared after lowercasing, so Set-Cookie and set-cookie both
                // match; only the first matching header becomes a LoginEvent, and with none the
                // event is skipped but the promise still resolves.
                for (Header header: raw.getHeaders()) {
                    if (header.getName().toLowerCase().equals("set-cookie")) {
                        LoginEvent event = LoginEvent.create(header.getValue());
                        EventBus.getDefault().post(event);
                        break;
                    }
                }
                // The returned promise resolves with the user taken from the response, not with
                // the response itself.
                return response.getMe();
            }
        });
    }
}
