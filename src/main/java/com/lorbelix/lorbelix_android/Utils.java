/*
 * Static helpers around one shared Gson instance: JSON encode, decode, list and clone wrappers,
 * with snake_case field names, UTC ISO dates and booleans that also accept 1. Alongside these are
 * formatters for durations, countdowns, timestamps and bracketed lists, a color blend, and an
 * adapter that turns a Retrofit callback into a settle call on a Promise.Deferred. Small string
 * helpers cover email checks, HTML, capitalization, language names and URL path joining.
 */
package com.lorbelix.lorbelix_android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.Button;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.utils.ListType;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Utility functions shared by many parts of the application.
 */
public class Utils {

    /**
     * A local part of letters, digits, underscore, hyphen or plus in dot-separated runs, then a
     * domain whose last label has at least two letters.
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * LOWER_CASE_WITH_UNDERSCORES maps a field such as firstName to the JSON key first_name.
     * boolean and Boolean are registered separately because Gson treats the primitive and boxed
     * types as different types.
     */
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Boolean.class, new BooleanSerializer())
            .registerTypeAdapter(boolean.class, new BooleanSerializer())
            .create();


    public static String toJson(Object object) {
        // A null object gives null rather than the JSON text "null".
        if (object != null)
            return gson.toJson(object);
        return null;
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        // Null or empty input gives null instead of a parse error.
        if (json != null && !json.isEmpty())
            return gson.fromJson(json, cls);
        return null;
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> cls) {
        // Unlike fromJson, null or empty input gives an empty list, not null. ListType(cls) is
        // passed as the target Type so Gson knows the element class.
        if( json != null && !json.isEmpty()) return gson.fromJson(json, new ListType(cls));
        return new ArrayList<>();
    }

    public static <T> List<T> fromJsonStringList(List<String> strs, Class<T> cls) {
        List<T> ts = new ArrayList<>();
        if( strs != null && !strs.isEmpty()) {
            // Each string is parsed on its own. Null or empty strings become null elements, so the
            // result keeps the input's length.
            for (String s : strs) ts.add(fromJson(s, cls));
        }
        return ts;
    }

    public static <T> T clone(T t, Class<T> cls) {
        // Deep copy by round-tripping through JSON. Fields Gson skips, such as transient ones, are
        // not copied, and null gives null.
        return fromJson(toJson(t), cls);
    }

    public static Gson getGson() {
        return gson;
    }

    public static String millisToDurationString(long ms) {
        // The sign is dropped and partial seconds are floored. Hours appear only when non-zero and
        // never roll into days. Example: 3,725,000 ms is 3725 s, 62 min, 1 h, leaving 5 s and 2
        // min, so it prints "01:02:05"; 65,000 ms prints "01:05".
        int seconds = (int)Math.floor(Math.abs(ms)/1000.0);
        int minutes = (seconds / 60);
        int hours = minutes / 60;
        seconds -= minutes * 60;
        minutes -= hours * 60;
        String secondString = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);
        String minuteString = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
        String hourString = (hours < 10) ? "0" + hours : String.valueOf(hours);
        return ((hours == 0) ? "" : hourString + ":") + minuteString + ":" + secondString;
    }

    public static String millisToCountdownString(Context context, long ms, int minuteStr, int hourStr, int dayStr) {
        // The unit is chosen from the floored hour and day counts, but the number shown is
        // rounded: minutes round up, hours and days round to nearest. Example: 3,599,000 ms gives
        // hours 0 and minutes 60, so it shows one hour. 5,400,000 ms gives hours 1 and
        // hoursRounded 2. The three ints are plurals resource ids.
        int minutes = (int)Math.ceil(ms/(1000.0*60));
        long hours = (long)Math.floor(ms/(1000.0*60*60));
        int hoursRounded = (int)Math.round(ms/(1000.0*60*60));
        long days = (long)Math.floor(ms/(1000.0*60*60*24));
        int daysRounded = (int)Math.round(ms/(1000.0*60*60*24));

        Resources rsrc = context.getResources();
        if (hours == 0) {
            if (minutes >= 60) {
                return rsrc.getQuantityString(hourStr, 1, 1);
            }
            else {
                return rsrc.getQuantityString(minuteStr, minutes, minutes);
            }
        } else if(days == 0) {
            return rsrc.getQuantityString(hourStr, hoursRounded, hoursRounded);
        } else {
            return rsrc.getQuantityString(dayStr, daysRounded, daysRounded);
        }
    }

    public static void styleFacebookButton(Context context, Button button) {
        Resources resources = context.getResources();
        // Only the padding is changed; the same value is used for left and right, and another for
        // top and bottom.
        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.fb_button_padding_lr);
        int verticalPadding = resources.getDimensionPixelSize(R.dimen.fb_button_padding_tb);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    public static int interpolateColor(int colorStart, int colorEnd, float progress) {
        float srcAlpha = Color.alpha(colorStart);
        float srcRed = Color.red(colorStart);
        float srcGreen = Color.green(colorStart);
        float srcBlue = Color.blue(colorStart);
        float dstAlpha = Color.alpha(colorEnd);
        float dstRed = Color.red(colorEnd);
        float dstGreen = Color.green(colorEnd);
        float dstBlue = Color.blue(colorEnd);
        // Linear blend per ARGB channel, rounded to nearest. Progress 0 gives colorStart and 1
        // gives colorEnd; red 0 to 255 at 0.5 gives 127.5, which rounds to 128. Progress is not
        // clamped.
        float red = interpolate(srcRed, dstRed, progress);
        float green = interpolate(srcGreen, dstGreen, progress);
        float blue = interpolate(srcBlue, dstBlue, progress);
        float alpha = interpolate(srcAlpha, dstAlpha, progress);
        return Color.argb(Math.round(alpha), Math.round(red), Math.round(green), Math.round(blue));
    }

    public static <T> Callback<T> promisifiedRetrofitCallback(final Promise.Deferred deferred) {
        return new Callback<T>() {
            @Override
            public void success(T data, Response response) {
                // If the body is a Void (Retrofit hands it on as null), pass the full response up
                // to the Promise, otherwise just pass the unwrapped data.
                if (data == null) {
                    deferred.resolve(response);
                } else {
                    deferred.resolve(data);
                }
            }

            @Override
            public void failure(RetrofitError t) {
                // Rejects with NetworkError.wrap(t) rather than the raw RetrofitError.
                deferred.reject(NetworkError.wrap(t));
            }
        };
    }

    public static String langCodeToLanguage(String code) {
        // The name comes out in the device's default locale; for example, "fr" shows as "French"
        // under an English locale.
        return new Locale(code).getDisplayLanguage();
    }

    public static int sizeExcludingNulls(List<?> list) {
        // A null list counts as zero.
        if (list == null) return 0;
        int size = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) size += 1;
        }
        return size;
    }

    public static <T> String join(Collection<T> objects, String joint) {
        // Items are wrapped in square brackets and separated by joint, so an empty collection
        // gives "[]". toString is called on each item, so items must be non-null.
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        List<T> objectsCol = new ArrayList(objects);
        for (int i = 0; i < objectsCol.size(); i++) {
            buffer.append(objectsCol.get(i).toString());
            if (i != objectsCol.size()-1) {
                buffer.append(joint);
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    public static String isoTimestamp(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Uses the same pattern as DateDeserializer's first format, so the output parses back
        // through the shared Gson. A null date means the current time.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(date != null ? date : new Date());
    }

    public static String capitalizeText(String msg) {
        StringBuilder retval = new StringBuilder();
        // Upper-cases the first character of each space-separated word and adds a space after
        // every word, so the result ends with a trailing space. An empty word, from two spaces in
        // a row or an empty msg, makes charAt(0) throw.
        String[] words = msg.split(" ");
        for (String w : words) {
            retval.append(Character.toUpperCase(w.charAt(0)));
            retval.append(w.substring(1));
            retval.append(" ");
        }
        return retval.toString();
    }

    public static boolean validateEmail(String email) {
        // The whole string must match the pattern, which is compiled again on every call.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // The flags overload exists from API 24. FROM_HTML_MODE_LEGACY gives the same output as
        // the older one-argument method.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static String pathJoin(String base, String path) {
        if (base == null || base.isEmpty()) {
            return path;
        }
        if(path == null || path.isEmpty()) {
            return base;
        }

        // Exactly one slash is placed between the two parts: one trailing slash is taken off base
        // and one leading slash off path. Example: pathJoin("api/", "/users") and pathJoin("api",
        // "users") both give "api/users". A null or empty part returns the other part unchanged.
        if (base.charAt(base.length() - 1) == '/') {
            base = base.substring(0,base.length()-1);
        }
        base = base + "/";
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        base = base + path;
        return base;
    }

    private static float interpolate(float a, float b, float proportion) {
        // Gives a at proportion 0 and b at 1.
        return (a + ((b - a) * proportion));
    }

    // Serializes and deserializes dates like 2011-08-12T20:17:46Z
    public static class DateDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

        /**
         * Both methods are synchronized, so these SimpleDateFormat instances are used by one
         * thread at a time even when the shared Gson is used from several threads.
         */
        private final SimpleDateFormat[] FORMATTERS = new SimpleDateFormat[2];

        public DateDeserializer() {
            // Tried in order when parsing; FORMATTERS[0] is also used for serializing
            FORMATTERS[0] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            FORMATTERS[0].setTimeZone(TimeZone.getTimeZone("UTC"));

            // No time zone is set here, so values without Z are read in the device's default time
            // zone.
            FORMATTERS[1] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }

        @Override
        public synchronized Date deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // The first successful parse wins. Example: "2011-08-12T20:17:46" lacks the Z, fails
            // the first pattern, and is read by the second in local time.
            for (SimpleDateFormat format : FORMATTERS) {
                try {
                    return format.parse(element.getAsString());
                } catch (ParseException e) {
                    // try the next format
                }
            }
            // Reached only when neither pattern matched.
            throw new JsonParseException("Cannot parse date: \"" + element.getAsString() + "\"");
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            // Every date is written in the UTC form ending in Z.
            return new JsonPrimitive(FORMATTERS[0].format(date));
        }
    }

    public static class BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

        @Override
        public JsonElement serialize(Boolean i, Type type, JsonSerializationContext jsonSerializationContext) {
            // Writes a real JSON true or false, not a string.
            return new JsonPrimitive(i);
        }

        @Override
        public Boolean deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Any other text, including "false", "0" and "TRUE", gives false, because equals is
            // case-sensitive.
            String val = jsonElement.getAsString();
            // Also accept 1 as true
            return val.equals("true") || val.equals("1");
        }
    }

}
