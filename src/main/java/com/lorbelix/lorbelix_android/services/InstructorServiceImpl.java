/*
 * Fetches instructors from the backend through a shared PromiseCache keyed per id and loads their
 * photos with Picasso. getInstructor hands executeCached the backend call, and unbind drops the
 * cache reference, so a later getInstructor dereferences null.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.Instructor;
import com.lorbelix.lorbelix_android.utils.PromiseCache;

public class InstructorServiceImpl implements InstructorService {
	private final BackendService backend;
	private Context context;
	private PromiseCache instructorCache;

	public InstructorServiceImpl(Context context, BackendService backend) {
		this.backend = backend;
		this.context = context;
		instructorCache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getInstructorCache();
	}

	public Promise getInstructor(final long instructorId) {
		// One cache entry per id; for example id 42 uses key "instructor42".
		String cacheKey = "instructor" + instructorId;
		return instructorCache.executeCached(cacheKey, new PromiseCache.Operation() {
			@Override
			public Promise run() {
				return getInstructorUncached(instructorId);
			}
		}).then(new Promise.Callback<Instructor>() {
			@Override
			public Object run(Instructor instructor) throws Throwable {
				return instructor;
			}
		});
	}

	private Promise getInstructorUncached(long instructorId) {
		Promise.Deferred deferred = Promise.defer();

		// The callback from Utils.promisifiedRetrofitCallback settles the deferred, so the promise
		// stays pending until the backend answers.
		backend.getInstructor(instructorId, Utils.promisifiedRetrofitCallback(deferred));

		return deferred.promise;
	}

	@Override
	public void getInstructorImage(String photoUrl, ImageView imageView) {
		// Any URL not starting with "http" is replaced by null, for which Picasso loads no image.
		// A null photoUrl throws here.
		if (!photoUrl.startsWith("http")) {
			photoUrl = null;
		}

		// The image is scaled to 200 by 200 pixels before display.
		Picasso.get().load(photoUrl).resize(200, 200).into(imageView);
	}

	@Override
	public void unbind() {
		this.instructorCache = null;
	}
}
