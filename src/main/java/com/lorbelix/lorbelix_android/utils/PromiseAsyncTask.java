/*
 * Runs runInBackground on an AsyncTask worker and exposes the outcome as a Promise: a thrown
 * Throwable is stored, then onPostExecute on the main thread rejects with it, otherwise it
 * resolves with the result.
 */
package com.lorbelix.lorbelix_android.utils;

import android.os.AsyncTask;

import com.lorbelix.lorbelix_android.Promise;

public abstract class PromiseAsyncTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

    private Throwable error;
    private final Promise.Deferred deferred = Promise.defer();

    public abstract Result runInBackground(Param... Params) throws Throwable;

    @SafeVarargs
    @Override
    protected final Result doInBackground(Param... params) {
        try {
            return runInBackground(params);
        } catch (Throwable e) {
            error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        if (error != null) {
            deferred.reject(error);
        } else {
            deferred.resolve(result);
        }
    }

    @SafeVarargs
    public final Promise run(Param... params) {
        // AsyncTask throws on a second execute, so each instance settles exactly one promise.
        execute(params);
        return deferred.promise;
    }
}
