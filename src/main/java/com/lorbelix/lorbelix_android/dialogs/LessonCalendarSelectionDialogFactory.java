/*
 * Picks the calendar that lessons go into and resolves a promise with its CalendarInfo. The
 * calendar service's list decides the path. With none, the stored name is cleared and null is
 * returned. With one, it is stored and returned without a dialog. With several, a single-choice
 * dialog that can't be cancelled preselects the stored calendar, saves the picked name, and
 * resolves with the picked calendar on dismiss.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.CalendarInfo;
import com.lorbelix.lorbelix_android.services.CalendarService;
import com.lorbelix.lorbelix_android.services.PreferenceService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LessonCalendarSelectionDialogFactory extends DialogFactory {

    public static Promise show(final Context context, final PreferenceService preferenceService, final CalendarService calendarService) {

        return calendarService.getCalendars().then(new Promise.Callback<List<CalendarInfo>>() {

            @Override
            public Object run(final List<CalendarInfo> calendars) throws Throwable {

                // A null or empty list clears the stored name, so no stale calendar stays
                // selected.
                if (calendars == null || calendars.isEmpty()) {
                    preferenceService.setSelectedCalendarName(null);
                    return null;
                } else if (calendars.size() == 1) {
                    preferenceService.setSelectedCalendarName(calendars.get(0).getName());
                    return calendars.get(0);
                } else {
                    final Promise.Deferred deferred = Promise.defer();
                    // Mutable index holder for the anonymous callbacks; it starts at 0, so the
                    // first calendar is resolved if the selection callback never runs.
                    final AtomicInteger result = new AtomicInteger(0);
                    final CharSequence[] items = new CharSequence[calendars.size()];
                    final String selectedCalendarName = preferenceService.getSelectedCalendarName();
                    // Stays 0 when no name is stored or none matches, so the first calendar is
                    // preselected.
                    int selectedIndex = 0;

                    for (int i=0; i<calendars.size(); i++) {
                        final CalendarInfo calendar = calendars.get(i);
                        items[i] = calendar.getDisplayName();

                        // Matches on getName, while the items show getDisplayName. Example: stored
                        // name equal to the third calendar's name gives selectedIndex 2.
                        if (selectedCalendarName != null && selectedCalendarName.equals(calendar.getName())) {
                            selectedIndex = i;
                        }
                    }

                    builder(context)
                            .title(R.string.dialog_calendar_select_title)
                            .content(R.string.dialog_calendar_select_content)
                            .items(items)
                            .cancelable(false)
                            .positiveText(R.string.common_select)
                            .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {

                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // The index is recorded for the dismiss listener, and the
                                    // matching name is saved at once.
                                    result.set(which);
                                    preferenceService.setSelectedCalendarName(calendars.get(result.get()).getName());
                                    return true;
                                }

                            })
                            .dismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The dialog can't be cancelled, so it closes through the
                                    // button, and this resolves with the calendar at the recorded
                                    // index.
                                    deferred.resolve(calendars.get(result.get()));
                                }

                            })
                            .show();

                    return deferred.promise;
                }
            }

        });

    }

}
