/*
 * Routes an incoming link string to a DeepLinkListener. checkDeepLinks tests the link against a
 * series of marker strings from resources and calls the matching listener method. For lesson,
 * instructor and collection markers it first pulls a numeric id out of the text after the marker
 * with getIdFromUrl, which relies on getIdFromUrlAsString to cut the id at its first non-digit.
 */
package com.lorbelix.lorbelix_android.utils;

import android.content.Context;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.MainFragment;

public class DeepLinkingHelper{

    public interface DeepLinkListener{
        void changeMainPage(MainFragment.Page page);
        void openLessonPage(long lessonId);
        void openInstructorPage(long instructorId);
        void openCollectionPage(long collectionId);
        void openPricingPage();
    }

    public static void checkDeepLinks(Context context, DeepLinkListener listener, String uri){
        // The tests are plain substring checks in a fixed order and only the first match acts, so
        // a link containing several markers goes to the earliest one listed. A link with no marker
        // does nothing, and uri must not be null.
        if(uri.contains(context.getString(R.string.recordings_deep_link))){
            listener.changeMainPage(MainFragment.Page.RecordingsPage);
        }else if(uri.contains(context.getString(R.string.favourites_deep_link))){
            listener.changeMainPage(MainFragment.Page.FavouritesPage);
        }else if(uri.contains(context.getString(R.string.live_deep_link))){
            listener.changeMainPage(MainFragment.Page.LiveLessonsPage);
        }else if(uri.contains(context.getString(R.string.booking_deep_link))){
            listener.changeMainPage(MainFragment.Page.MyBookingsPage);
        }else if(uri.contains(context.getString(R.string.lesson_deep_link))){
            long id = getIdFromUrl(uri, context.getString(R.string.lesson_deep_link));
            // 0 is the failure value of getIdFromUrl, so a link with no readable id is ignored
            // instead of opening an item with id 0.
            if (id != 0) {
                listener.openLessonPage(id);
            }
        }else if(uri.contains(context.getString(R.string.instructor_deep_link))){
            long id = getIdFromUrl(uri, context.getString(R.string.instructor_deep_link));
            if (id != 0) {
                listener.openInstructorPage(id);
            }
        }else if(uri.contains(context.getString(R.string.collection_deep_link))){
            long id = getIdFromUrl(uri, context.getString(R.string.collection_deep_link));
            if (id != 0) {
                listener.openCollectionPage(id);
            }
        }else if(uri.contains(context.getString(R.string.pricing_deep_link))){
            listener.openPricingPage();
        }
    }

    private static long getIdFromUrl(String url, String key) {
        // Takes the text after the first occurrence of key. Parse failures, including an empty
        // digit run or one too long for a long, leave the result at 0. Example: a remainder of
        // 42/details yields 42, and a remainder of abc yields 0.
        String id = getIdFromUrlAsString(url.substring(url.indexOf(key) + key.length()));

        long returnValue = 0;
        try {
            returnValue = Long.parseLong(id);
        } catch (NumberFormatException ignore) {}

        return returnValue;
    }

    private static String getIdFromUrlAsString(String remainder) {
        String id = remainder;

        // A fully numeric remainder is returned as is. Otherwise the loop keeps the digits before
        // the first non-digit, which gives an empty string when the remainder starts with a
        // non-digit. An empty remainder fails the regex and, with no loop passes, also comes back
        // empty.
        if (!id.matches("[0-9]+")) {
            for (int i=0; i<remainder.length(); i++) {
                String letter = remainder.substring(i,i+1);
                if (!letter.matches("[0-9]+")) {
                    id = remainder.substring(0, i);
                    break;
                }
            }
        }

        return id;
    }
}
