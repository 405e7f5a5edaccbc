/*
 * Fetches the user's profile from the backend as a promise and runs that fetch through the profile
 * PromiseCache under the key "profile". When the fetched profile reports an expired subscription,
 * it asks the subscription service to resend stored receipts and then fetches the profile again.
 * The subscription service is used only on that path and has to be set through
 * setSubscriptionService beforehand. clearCache empties the cache, and unbind drops both
 * references.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.utils.PromiseCache;

public class ProfileServiceImpl implements ProfileService {
	private final BackendService backend;
	private PromiseCache cache;
    /**
     * Null until setSubscriptionService is called, and null again after unbind.
     */
    private SubscriptionServiceV2 subscriptionService;

	public ProfileServiceImpl(Context context, BackendService backend) {
		this.backend = backend;
		// Gets the profile cache from CacheServiceImpl.getInstance, using the app's cache
		// directory and resources.
		cache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getProfileCache();
	}

    public void setSubscriptionService(SubscriptionServiceV2 subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

	@Override
	public Promise getProfile() {
		return cache.executeCached("profile", new PromiseCache.Operation() {
			@Override
			public Promise run() {
				return getProfileImpl()
					.then(new Promise.Callback<Profile>() {
						@Override
						public Object run(final Profile profile) {
                            // Resend stored receipts and reload the profile; keep the old profile on failure
                            if (profile.hasSubscriptionExpired()) {
                                // Returns the promise of the resend-then-fetch chain from this
                                // callback, in place of the first profile.
                                return subscriptionService.sendSubscriptionReceiptsToLorbelix()
                                    .then(new Promise.Callback<Object>() {
                                        @Override
                                        public Object run(Object o) throws Throwable {
                                            return getProfileImpl();
                                        }
                                    })
                                    .error(new Promise.Callback() {
                                        @Override
                                        public Object run(Object error) throws Throwable {
                                            // Only a Throwable gets a stack trace. Any error value
                                            // leads to the first profile being returned.
                                            if (error instanceof Throwable) {
                                                ((Throwable)error).printStackTrace();
                                            }

                                            return profile;
                                        }
                                    });
                            }

							return profile;
						}
					})
					.then(new Promise.Callback<Profile>() {
						@Override
						public Object run(Profile profile) {
							return profile;
						}
					});
			}
		});
	}

    private Promise getProfileImpl() {
        final Promise.Deferred deferred = Promise.defer();
        // The backend call reports through a callback built from the deferred, and the deferred's
        // promise is returned right away.
        backend.getProfile(Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

	@Override
	public void clearCache() {
		cache.clear();
	}

	@Override
	public void unbind() {
		// getProfile and clearCache dereference cache, so they have to run before unbind.
		cache = null;
        subscriptionService = null;
	}
}
