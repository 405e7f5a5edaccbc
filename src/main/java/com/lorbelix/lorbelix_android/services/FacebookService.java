/*
 * Loads the Facebook profile picture into a view and exposes the SDK callback manager.
 */
package com.lorbelix.lorbelix_android.services;

import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.lorbelix.lorbelix_android.Promise;

public interface FacebookService {
	Promise getProfileImage(ImageView imageView);

	CallbackManager getFacebookCallbackManager();
}
