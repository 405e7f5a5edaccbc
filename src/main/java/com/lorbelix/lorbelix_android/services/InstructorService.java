/*
 * Fetches instructor data by id and loads an instructor photo into a view.
 */
package com.lorbelix.lorbelix_android.services;

import android.widget.ImageView;

import com.lorbelix.lorbelix_android.Promise;

public interface InstructorService {

	public Promise getInstructor(long instructorId);

	public void getInstructorImage(String photoUrl, ImageView imageView);

	void unbind();
}
