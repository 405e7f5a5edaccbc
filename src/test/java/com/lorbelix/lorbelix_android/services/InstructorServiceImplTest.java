/*
 * Checks that getInstructorImage, given a relative path such as "/media/placeholder.png" instead
 * of a full web address, leaves the ImageView without a drawable after idle() returns.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

/** Instructor photos as the lesson and instructor pages load them. */
public class InstructorServiceImplTest extends RunningApp {
    @Test
    public void aPhotoPathThatIsNoWebAddressShowsNoPhoto() throws Exception {
        start();
        ImageView photo = new ImageView(activity);
        activity.getInstructorService().getInstructorImage("/media/placeholder.png", photo);
        idle();
        assertNull(photo.getDrawable());
    }
}
