/*
 * Opens the date picker through its factory and cancels it. It checks that cancelling still
 * settles the returned promise, with null as its value.
 */
package com.lorbelix.lorbelix_android.dialogs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogFactoryTest {

    @Test
    public void cancellingThePickerResolvesToNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Promise picked = DatePickerDialogFactory.create(activity);
        // Drains the main looper so the fragment transaction commits before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("datepicker");
        // The cancel button comes from the picker library's own layout, which is why its R class
        // is used here.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(picked.isFulfilled());
        // A fulfilled promise holding null, not a rejected one, so callers must treat null as "no
        // date picked".
        assertNull(picked.getValue());
    }
}
