package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stands in for the Lorbelix backend REST server, which can't be had here: the 26 endpoints under
 * /api that services/BackendService calls, and the media (images, videos) its data names. Accounts,
 * sessions and lessons live in memory, seeded at start from stubs/backend/seed.json, with lesson
 * start times relative to the server's clock. Requests are handled one at a time on the server's
 * own thread. Paths are read from the working directory, so run it from the project root:
 * {@code BackendServer.start(port)} in a test, or main with the port.
 */
public class BackendServer {
    private static final String DIR = "stubs/backend/";
    private static final String VIDEO = "src/main/res/raw/login_background_video.mp4";
    private static final Gson GSON = new Gson();
    /** Promo codes and what they grant: none are issued, so every code is refused. */
    private static final Map<String, String> PROMO_CODES = Collections.emptyMap();

    private final HttpServer http;
    private final String base;
    private final JsonObject seed;
    private final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Lesson> lessons = new LinkedHashMap<>();
    private final Map<Long, JsonObject> teachers = new HashMap<>();
    /** Accounts by lowercased email, and Facebook accounts also by "fb:" + token. */
    private final Map<String, Account> accounts = new HashMap<>();
    /** Sessions by the sid cookie; an anonymous session's account has no email. */
    private final Map<String, Account> sessions = new HashMap<>();

    private static class Lesson {
        JsonObject json;
        long start;
        long end;
        boolean recording;
    }

    private static class Account {
        String id;
        String name;
        String email;
        String password;
        /** What the seed gives the profile: a service message, an ended subscription. */
        String serviceMessage = "";
        boolean subscriptionExpired;
        boolean canAttendLive = true;
        final Set<Long> favorites = new LinkedHashSet<>();
        final Map<Long, String> scheduled = new LinkedHashMap<>();
        final Map<Long, Date> watched = new LinkedHashMap<>();
        final Map<Long, Date> attended = new LinkedHashMap<>();
        /** Events, feedback, receipts and password-reset requests, as they were sent. */
        final JsonArray kept = new JsonArray();
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its session cookie, query and body, and the cookie to set on the answer. */
    private static class Call {
        String sid;
        Account account;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        String setCookie;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts a server with fresh seeded state on 127.0.0.1:port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        System.out.println("backend stand-in listening on " + server.base);
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests: what the account with this email sent that is only kept (events, feedback, receipts...). */
    public synchronized JsonArray kept(String email) {
        return new JsonParser().parse(accounts.get(email.toLowerCase()).kept.toString()).getAsJsonArray();
    }

    private BackendServer(int port) throws IOException {
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        base = "http://127.0.0.1:" + port;
        seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("instructors")) {
            JsonObject teacher = e.getAsJsonObject();
            teachers.put(teacher.get("id").getAsLong(), teacher);
        }
        for (JsonElement e : seed.getAsJsonArray("lessons")) {
            Lesson lesson = new Lesson();
            lesson.json = e.getAsJsonObject();
            long id = lesson.json.get("id").getAsLong();
            lesson.start = now + lesson.json.remove("start_offset_minutes").getAsLong() * 60000;
            lesson.end = lesson.start + lesson.json.get("duration_minutes").getAsLong() * 60000;
            lesson.recording = lesson.json.has("recording") && lesson.json.get("recording").getAsBoolean();
            JsonObject teacher = teachers.get(lesson.json.get("instructor").getAsLong());
            lesson.json.addProperty("instructor_name", teacher.get("first_name").getAsString() + " " + teacher.get("last_name").getAsString());
            lesson.json.add("instructor_img", teacher.get("face"));
            lesson.json.addProperty("start_time", iso.format(new Date(lesson.start)));
            lesson.json.addProperty("type_str", lesson.json.get("type").getAsString().replace('-', '_'));
            if (lesson.recording) {
                lesson.json.addProperty("archive_url", "/media/lesson" + id + ".mp4");
                lesson.json.addProperty("archive_exist", true);
            }
            lessons.put(id, lesson);
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = newAccount(a.get("name").getAsString(), a.get("email").getAsString(), a.get("password").getAsString());
            account.canAttendLive = !a.has("can_attend_live") || a.get("can_attend_live").getAsBoolean();
            for (JsonElement id : a.getAsJsonArray("favorites")) {
                account.favorites.add(id.getAsLong());
            }
            account.serviceMessage = a.has("service_message") ? a.get("service_message").getAsString() : "";
            account.subscriptionExpired = a.has("subscription_expired") && a.get("subscription_expired").getAsBoolean();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Call call = new Call();
        try {
            if (path.startsWith("/media/")) {
                out = media(path);
                type = path.endsWith(".png") ? "image/png" : "video/mp4";
            } else {
                read(ex, call);
                JsonElement answer = api(method, path, call);
                out = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = e instanceof Failure ? ((Failure) e).status : 400;
            JsonObject error = new JsonObject();
            error.addProperty("message", e instanceof Failure ? e.getMessage() : "Bad request: " + e);
            out = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + status + (call.setCookie != null ? " (session " + call.sid + ")" : ""));
        if (call.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", call.setCookie);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }

    private byte[] media(String path) throws IOException {
        Path file = Paths.get(path.endsWith(".png") ? DIR + "placeholder.png" : VIDEO);
        if (!path.matches("/media/[\\w-]+\\.(png|mp4)") || !Files.exists(file)) {
            throw new Failure(404, "Not found");
        }
        return Files.readAllBytes(file);
    }

    /** Reads the session named by the Cookie header (the first sid=... pair), the query and the JSON body. */
    private void read(HttpExchange ex, Call call) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                if (pair.trim().startsWith("sid=")) {
                    call.sid = pair.trim().substring(4);
                    call.account = sessions.get(call.sid);
                    break;
                }
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.trim().isEmpty()) {
            call.body = new JsonParser().parse(body).getAsJsonObject();
        }
    }

    private JsonElement api(String method, String path, Call call) {
        String[] parts = path.split("/");
        if (parts.length < 3 || parts.length > 4 || !parts[1].equals("api")) {
            throw new Failure(404, "Not found");
        }
        String route = method + " " + parts[2] + (parts.length == 4 ? "/id" : "");
        long id = 0;
        Lesson lesson = null;
        if (parts.length == 4) {
            try {
                id = Long.parseLong(parts[3]);
            } catch (NumberFormatException e) {
                throw new Failure(404, "Not found");
            }
            lesson = lessons.get(id);
        }
        // Endpoints open without a logged-in session; every other one answers 401 without it
        switch (route) {
            case "POST login": {
                Account account = accounts.get(text(call.body, "username").toLowerCase());
                if (account == null || !text(call.body, "password").equals(account.password)) {
                    throw new Failure(400, "Invalid email or password");
                }
                return logIn(account, call);
            }
            case "POST signup": {
                String name = text(call.body, "name");
                String email = text(call.body, "email");
                if (name.isEmpty() || !email.contains("@") || text(call.body, "password").isEmpty()) {
                    throw new Failure(400, "Name, email and password are needed");
                }
                if (accounts.containsKey(email.toLowerCase())) {
                    throw new Failure(400, "An account with this email already exists");
                }
                return logIn(newAccount(name, email, text(call.body, "password")), call);
            }
            case "POST fbsignup": {
                String token = text(call.body, "token");
                if (token.isEmpty()) {
                    throw new Failure(400, "No Facebook token");
                }
                Account account = accounts.get("fb:" + token);
                if (account == null) {
                    account = newAccount("Facebook Member", "fb" + (accounts.size() + 1) + "@nomail.lorbelix.test", null);
                    accounts.put("fb:" + token, account);
                }
                return logIn(account, call);
            }
            case "POST forgotpassword": {
                Account account = accounts.get(text(call.body, "email").toLowerCase());
                if (account == null) {
                    throw new Failure(400, "No account with this email");
                }
                account.kept.add(kept("forgotpassword", call.body));
                return null;
            }
            case "POST event": {
                // Kept in the session that sent it, anonymous or not; one without a session is only logged
                if (call.account != null) {
                    call.account.kept.add(kept("event", call.body));
                    Lesson done = lessons.get(call.body.has("lid") ? call.body.get("lid").getAsLong() : 0);
                    String name = text(call.body, "name");
                    if (done != null && name.equals("record-end")) {
                        call.account.watched.put(done.json.get("id").getAsLong(), new Date());
                    } else if (done != null && name.equals("live-end")) {
                        call.account.attended.put(done.json.get("id").getAsLong(), new Date());
                    }
                }
                return null;
            }
            case "GET lessons":
                if (call.query.containsKey("sample")) {
                    // Opens an anonymous session, or goes on with the one the cookie names
                    if (call.account == null) {
                        call.sid = newSid();
                        call.account = new Account();
                        sessions.put(call.sid, call.account);
                    }
                    call.setCookie = "sid=" + call.sid + "; Path=/";
                    return lessonList(call.account, call.query);
                }
                return lessonList(user(call), call.query);
            default:
                break;
        }
        Account user = user(call);
        switch (route) {
            case "GET me":
                return profile(user);
            case "GET lessons/id":
                return render(found(lesson), user);
            case "GET history": {
                JsonObject history = new JsonObject();
                history.add("watched", historyList(user.watched, user));
                history.add("attended", historyList(user.attended, user));
                // Booked live lessons that have ended without a live-end event from this account
                Map<Long, Date> missed = new LinkedHashMap<>();
                for (long booked : user.favorites) {
                    Lesson l = lessons.get(booked);
                    if (!l.recording && l.end < System.currentTimeMillis() && !user.attended.containsKey(booked)) {
                        missed.put(booked, new Date(l.start));
                    }
                }
                history.add("missed", historyList(missed, user));
                return history;
            }
            case "POST recommendations": {
                Set<String> languages = new LinkedHashSet<>();
                if (call.body.has("lang") && call.body.get("lang").isJsonArray()) {
                    for (JsonElement e : call.body.getAsJsonArray("lang")) {
                        languages.add(e.getAsString());
                    }
                }
                JsonArray reclist = new JsonArray();
                JsonArray livelist = new JsonArray();
                for (Lesson l : lessons.values()) {
                    if ((languages.isEmpty() || languages.contains(l.json.get("language").getAsString())) && (l.recording || l.end > System.currentTimeMillis())) {
                        (l.recording ? reclist : livelist).add(render(l, user));
                    }
                }
                JsonObject recommendation = new JsonObject();
                recommendation.add("reclist", reclist);
                recommendation.add("livelist", livelist);
                return recommendation;
            }
            case "GET collections": {
                JsonArray list = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("collections")) {
                    JsonObject c = e.getAsJsonObject();
                    String tag = call.query.get("tag");
                    String lang = call.query.get("lang");
                    if ((tag == null || c.getAsJsonArray("tags").contains(new JsonPrimitive(tag))) && (lang == null || lang.equals(c.get("language").getAsString()))) {
                        list.add(collection(c, 0, user));
                    }
                }
                return list;
            }
            case "GET collections/id":
                for (JsonElement e : seed.getAsJsonArray("collections")) {
                    if (e.getAsJsonObject().get("id").getAsLong() == id) {
                        String count = call.query.get("lessoncount");
                        return collection(e.getAsJsonObject(), count == null ? 0 : Integer.parseInt(count), user);
                    }
                }
                throw new Failure(404, "No such collection");
            case "GET categorylist": {
                JsonObject categories = new JsonObject();
                categories.add("categorylist", seed.get("categories"));
                return categories;
            }
            case "GET teachers/id":
                if (!teachers.containsKey(id)) {
                    throw new Failure(404, "No such teacher");
                }
                JsonObject teacher = copy(teachers.get(id));
                teacher.addProperty("face", base + teacher.get("face").getAsString());
                return teacher;
            case "POST favorites/id":
                user.favorites.add(found(lesson).json.get("id").getAsLong());
                return null;
            case "DELETE favorites/id":
                user.favorites.remove(id);
                return null;
            case "GET lessoninit/id": {
                if (found(lesson).recording || lesson.end < System.currentTimeMillis()) {
                    throw new Failure(400, "This lesson is not live");
                }
                open(lesson);
                JsonObject session = new JsonObject();
                session.addProperty("tokbox_student_session_id", "lesson-" + id + "-students");
                session.addProperty("tokbox_student_token", newSid());
                session.addProperty("tokbox_teacher_session_id", "lesson-" + id + "-teacher");
                session.addProperty("tokbox_teacher_token", newSid());
                return session;
            }
            case "GET downloadinfo/id": {
                if (!found(lesson).recording) {
                    throw new Failure(400, "This lesson has no recording");
                }
                open(lesson);
                JsonObject info = new JsonObject();
                info.addProperty("url", base + lesson.json.get("archive_url").getAsString());
                return info;
            }
            case "POST schedulelesson/id": {
                String sendAfter = text(call.body, "send_after");
                try {
                    iso.parse(sendAfter);
                } catch (ParseException e) {
                    throw new Failure(400, "send_after must be yyyy-MM-dd'T'HH:mm:ss'Z'");
                }
                JsonObject answer = new JsonObject();
                boolean ok = found(lesson).recording && !lesson.json.get("access").getAsString().equals("premium");
                if (ok) {
                    user.scheduled.put(id, sendAfter);
                }
                answer.addProperty("ok", ok ? 1 : 0);
                answer.addProperty("msg", ok ? "Reminder set for " + sendAfter : "This lesson can't be scheduled");
                return answer;
            }
            case "DELETE schedulelesson/id": {
                user.scheduled.remove(id);
                JsonObject answer = new JsonObject();
                answer.addProperty("ok", 1);
                return answer;
            }
            case "POST lessonfeedback":
                found(lessons.get(call.body.get("lesson_id").getAsLong()));
                user.kept.add(kept("lessonfeedback", call.body));
                return null;
            case "POST googlereceipt":
                // Recorded only: nothing here turns a receipt into a membership
                user.kept.add(kept("googlereceipt", call.body));
                return null;
            case "POST profile": {
                String granted = PROMO_CODES.get(text(call.body, "giftcode"));
                JsonObject answer = new JsonObject();
                answer.addProperty(granted == null ? "error" : "message", granted == null ? "Unknown promo code" : granted);
                return answer;
            }
            default:
                throw new Failure(404, "Not found");
        }
    }

    private Account user(Call call) {
        if (call.account == null || call.account.email == null) {
            throw new Failure(401, "Please log in");
        }
        return call.account;
    }

    private Account newAccount(String name, String email, String password) {
        Account account = new Account();
        account.id = String.valueOf(accounts.size() + 1);
        account.name = name;
        account.email = email;
        account.password = password;
        accounts.put(email.toLowerCase(), account);
        return account;
    }

    /**
     * Binds the session the request's cookie names (the app keeps the first cookie it got) to the
     * account, carrying over what an anonymous session watched, or opens a new session.
     */
    private JsonObject logIn(Account account, Call call) {
        if (call.account != null && call.account.email == null) {
            account.watched.putAll(call.account.watched);
            account.attended.putAll(call.account.attended);
            account.kept.addAll(call.account.kept);
        }
        if (call.sid == null) {
            call.sid = newSid();
        }
        sessions.put(call.sid, account);
        call.setCookie = "sid=" + call.sid + "; Path=/";
        JsonObject answer = new JsonObject();
        answer.add("me", profile(account));
        return answer;
    }

    /** Every account is a free member; nothing here upgrades one. */
    private JsonObject profile(Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.id);
        profile.addProperty("display_name", account.name);
        profile.addProperty("email", account.email);
        profile.addProperty("first_name", account.name.split(" ")[0]);
        profile.addProperty("membership", "free");
        profile.addProperty("type_localised", "Free membership");
        profile.addProperty("can_buy", true);
        profile.addProperty("google_subscription", false);
        profile.addProperty("subscription_expired", account.subscriptionExpired);
        profile.addProperty("can_view_rec", true);
        profile.addProperty("can_attend_live", account.canAttendLive);
        profile.addProperty("can_use_camera", false);
        profile.addProperty("can_enter_code", true);
        profile.addProperty("service_message", account.serviceMessage);
        profile.add("product_list", seed.get("products"));
        profile.add("goal_list", new JsonArray());
        profile.add("experience_list", new JsonArray());
        JsonArray languages = new JsonArray();
        for (JsonElement code : seed.getAsJsonArray("languages")) {
            JsonObject language = new JsonObject();
            language.add("id", code);
            languages.add(language);
        }
        profile.add("lesson_lang_list", languages);
        return profile;
    }

    /** The /api/lessons variants, told apart by which query parameter is present. */
    private JsonArray lessonList(Account account, Map<String, String> query) {
        boolean upcoming = "1".equals(query.get("upcoming"));
        boolean favorites = "1".equals(query.get("favorites"));
        JsonArray list = new JsonArray();
        for (Lesson lesson : lessons.values()) {
            long id = lesson.json.get("id").getAsLong();
            String access = lesson.json.get("access").getAsString();
            boolean shown;
            if (query.containsKey("sample")) {
                shown = access.equals("sample");
            } else if (query.containsKey("free")) {
                shown = lesson.recording && access.equals("free");
            } else if (query.containsKey("scheduled")) {
                shown = account.scheduled.containsKey(id);
            } else {
                shown = lesson.recording != upcoming && (!upcoming || lesson.end > System.currentTimeMillis()) && (!favorites || account.favorites.contains(id));
            }
            if (shown) {
                JsonObject json = render(lesson, account);
                if (query.containsKey("scheduled")) {
                    // The reminder time marks a scheduled item in My bookings
                    json.addProperty("notif_time", account.scheduled.get(id));
                }
                list.add(json);
            }
        }
        return list;
    }

    private JsonObject render(Lesson lesson, Account account) {
        JsonObject json = copy(lesson.json);
        json.addProperty("is_favorite", account.favorites.contains(json.get("id").getAsLong()));
        return json;
    }

    private JsonArray historyList(Map<Long, Date> lessonTimes, Account account) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Date> entry : lessonTimes.entrySet()) {
            JsonObject json = render(lessons.get(entry.getKey()), account);
            json.addProperty("attend_time", iso.format(entry.getValue()));
            list.add(json);
        }
        return list;
    }

    private JsonObject collection(JsonObject seeded, int lessonCount, Account account) {
        JsonObject collection = new JsonObject();
        collection.add("id", seeded.get("id"));
        collection.add("name", seeded.get("name"));
        collection.addProperty("image_url", "/media/placeholder.png");
        JsonArray classlist = new JsonArray();
        JsonArray classTypes = new JsonArray();
        for (JsonElement id : seeded.getAsJsonArray("lessons")) {
            JsonObject lesson = render(lessons.get(id.getAsLong()), account);
            if (lessonCount <= 0 || classlist.size() < lessonCount) {
                classlist.add(lesson);
            }
            if (!classTypes.contains(lesson.get("type"))) {
                classTypes.add(lesson.get("type"));
            }
        }
        collection.add("classlist", classlist);
        collection.add("class_types", classTypes);
        return collection;
    }

    private static Lesson found(Lesson lesson) {
        if (lesson == null) {
            throw new Failure(404, "No such lesson");
        }
        return lesson;
    }

    /** The purchase check: premium lessons stay closed to free members, that is, to every account. */
    private static void open(Lesson lesson) {
        if (lesson.json.get("access").getAsString().equals("premium")) {
            throw new Failure(403, "This lesson needs a premium membership");
        }
    }

    private static JsonObject kept(String kind, JsonObject body) {
        JsonObject record = copy(body);
        record.addProperty("kind", kind);
        return record;
    }

    private static JsonObject copy(JsonObject json) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            copy.add(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private String newSid() {
        return new java.math.BigInteger(96, random).toString(16);
    }
}
