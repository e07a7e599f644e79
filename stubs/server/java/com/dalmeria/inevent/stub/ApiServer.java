// Stand-in for the app's API server, which can't be had: a small in-memory HTTP server (plain
// JDK, no framework) that does the work of each action the app sends to /api/?action=..., on the
// state it keeps, first loaded from seed.json beside it. Every reply is {"data":[...]} with the
// status codes the app checks. It also plays LinkedIn's OAuth 1.0a steps (/uas/oauth/...) and
// serves plain placeholder pictures for the images its data names.
package com.dalmeria.inevent.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Requests are split by path in handle: /uas/oauth/ paths go to linkedIn, /api paths go to api,
 * and any other path gets an image, either a file stored by file.create or a generated
 * placeholder. The api method merges the query string and the form or multipart body into a
 * Request. Under the server's lock it then resolves tokenID to a member, logs the action and calls
 * act, whose switch reads and changes the in-memory tables. A Reply thrown below act becomes its
 * status, an empty data array and an X-Error header, and any other RuntimeException becomes a 500.
 * The event, person and other shape methods build the reply objects, so for example event drops
 * accessCode and its member lists and adds derived approved and roleID fields in their place.
 * tokenFor, table and deviceOf let the start command and the tests issue tokens and inspect the
 * state, which lasts only as long as the process.
 */
public class ApiServer {
    private final HttpServer http;
    private final long midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, String> devices = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> oauthRequests = new HashMap<>(); // request token -> verifier
    private final Map<String, String> oauthAccess = new HashMap<>();   // access token -> LinkedIn id
    private JsonObject companyTool;
    /** Every request handled, as "action" or the path, for the start command to print. */
    public final List<String> log = new ArrayList<>();

    private static class Reply extends RuntimeException {
        final int status;
        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        Integer me;

        String get(String key) {
            String value = params.get(key);
            if (value == null || value.isEmpty())
                throw new Reply(409, "missing " + key);
            return value;
        }

        String opt(String key, String fallback) {
            String value = params.get(key);
            return value == null ? fallback : value;
        }

        int num(String key) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                throw new Reply(400, "not a number: " + key);
            }
        }

        /** The person the token names; 401 without one. */
        int me() {
            if (me == null)
                throw new Reply(401, "bad token");
            return me;
        }
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The token of a seeded person, as a sign-in would give it. */
    public synchronized String tokenFor(int memberID) {
        String token = "token-" + memberID + "-" + UUID.randomUUID();
        tokens.put(token, memberID);
        return token;
    }

    /** A table of the state, for the start command and the tests to look at. */
    public synchronized List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized String deviceOf(int memberID) {
        return devices.get(memberID);
    }

    // ---------------------------------------------------------------- loading

    private void load() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                if (entry.getKey().equals("companyTool")) {
                    companyTool = entry.getValue().getAsJsonObject();
                } else if (entry.getValue().isJsonArray()) {
                    List<JsonObject> rows = table(entry.getKey());
                    for (JsonElement row : entry.getValue().getAsJsonArray())
                        rows.add(dates(row.getAsJsonObject()));
                }
            }
        }
    }

    /** "@h" strings become Unix seconds, h hours after today's midnight. */
    private JsonObject dates(JsonObject row) {
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsString().startsWith("@"))
                entry.setValue(new com.google.gson.JsonPrimitive(String.valueOf(midnight + (long) (Double.parseDouble(value.getAsString().substring(1)) * 3600))));
        }
        return row;
    }

    private int nextId(String table, String idKey) {
        int max = lastIds.getOrDefault(table, 0);
        for (JsonObject row : table(table))
            max = Math.max(max, row.get(idKey).getAsInt());
        lastIds.put(table, max + 1);
        return max + 1;
    }

    private JsonObject find(String table, String key, int id) {
        for (JsonObject row : table(table))
            if (row.has(key) && row.get(key).getAsInt() == id)
                return row;
        return null;
    }

    private JsonObject need(String table, String key, int id) {
        JsonObject row = find(table, key, id);
        if (row == null)
            throw new Reply(404, table + " " + id + " not found");
        return row;
    }

    private static boolean has(JsonObject row, String list, int id) {
        if (!row.has(list))
            return false;
        for (JsonElement element : row.getAsJsonArray(list))
            if (element.getAsInt() == id)
                return true;
        return false;
    }

    private static void add(JsonObject row, String list, int id) {
        if (!row.has(list))
            row.add(list, new JsonArray());
        if (!has(row, list, id))
            row.getAsJsonArray(list).add(id);
    }

    private static void remove(JsonObject row, String list, int id) {
        if (!row.has(list))
            return;
        JsonArray kept = new JsonArray();
        for (JsonElement element : row.getAsJsonArray(list))
            if (element.getAsInt() != id)
                kept.add(element);
        row.add(list, kept);
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/uas/oauth/")) {
                linkedIn(exchange, path);
            } else if (path.startsWith("/api")) {
                api(exchange);
            } else {
                byte[] body;
                synchronized (this) {
                    body = files.get(path);
                }
                send(exchange, 200, body != null ? body : placeholder(path), "image/png");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, ("{\"data\":[]}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        Request request = new Request();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        else if (body.length > 0)
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);

        int status = 200;
        JsonArray data;
        synchronized (this) {
            request.me = tokens.get(request.opt("tokenID", ""));
            String action = request.opt("action", "");
            log.add(action);
            try {
                data = act(action, request, "http://" + exchange.getRequestHeaders().getFirst("Host"));
            } catch (Reply reply) {
                status = reply.status;
                data = new JsonArray();
                exchange.getResponseHeaders().add("X-Error", reply.getMessage());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find())
                continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename="))
                request.parts.put(name.group(1), bytes);
            else
                request.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- actions

    private JsonArray act(String action, Request r, String base) {
        switch (action) {
            // company and events
            case "company.tool.get":
                if (r.num("companyID") != companyTool.get("companyID").getAsInt())
                    throw new Reply(404, "no such company");
                return one(companyTool);
            case "event.find": return findEvents(r);
            case "event.get": return one(event(eventFor(r), r.me));
            case "event.checkAccessCode": {
                JsonObject event = need("events", "eventID", r.num("eventID"));
                int me = r.me();
                if (!str(event, "accessCode").equals(r.opt("code", "")))
                    throw new Reply(403, "wrong access code");
                add(event, "granted", me);
                return new JsonArray();
            }
            case "event.person.bind": {
                JsonObject event = need("events", "eventID", r.num("eventID"));
                int me = r.me();
                if (now() > Long.parseLong(str(event, "enrollmentEnd")))
                    throw new Reply(406, "enrollment is closed");
                if (str(event, "public").equals("0") && !has(event, "granted", me) && !has(event, "staff", me))
                    throw new Reply(403, "access code needed");
                add(event, str(event, "automaticEnrollment").equals("1") ? "enrolled" : "pending", me);
                return one(event(event, me));
            }
            case "event.person.operate": {
                JsonObject event = need("events", "eventID", r.num("eventID"));
                int me = r.me();
                if (!r.get("key").equals("private"))
                    throw new Reply(400, "unknown key");
                if (r.get("value").equals("1")) add(event, "private", me); else remove(event, "private", me);
                return new JsonArray();
            }
            case "event.tag.find": {
                int eventID = r.num("eventID");
                JsonArray tags = new JsonArray();
                for (JsonObject tag : table("tags"))
                    if (tag.get("eventID").getAsInt() == eventID)
                        tags.add(tag);
                return tags;
            }
            case "event.person.find": {
                JsonObject event = attendee(r);
                JsonArray people = new JsonArray();
                for (JsonObject person : table("people")) {
                    int id = person.get("memberID").getAsInt();
                    if (has(event, "enrolled", id) && (!has(event, "private", id) || id == r.me))
                        people.add(person(person, r.me, event));
                }
                return people;
            }
            case "event.activity.find": {
                JsonObject event = need("events", "eventID", r.num("eventID"));
                Integer whose = r.params.containsKey("personID") ? Integer.valueOf(r.num("personID")) : r.me;
                JsonArray activities = new JsonArray();
                for (JsonObject activity : table("activities"))
                    if (activity.get("eventID").getAsInt() == event.get("eventID").getAsInt())
                        activities.add(activity(activity, whose));
                return activities;
            }
            case "event.speaker.find": {
                int eventID = r.num("eventID");
                JsonArray speakers = new JsonArray();
                for (JsonObject speaker : table("speakers"))
                    if (speaker.get("eventID").getAsInt() == eventID)
                        speakers.add(speaker(speaker));
                return speakers;
            }
            case "speaker.activity.find": {
                JsonObject speaker = need("speakers", "speakerID", r.num("speakerID"));
                JsonArray activities = new JsonArray();
                for (JsonElement id : speaker.getAsJsonArray("activities"))
                    activities.add(activity(need("activities", "activityID", id.getAsInt()), r.me));
                return activities;
            }
            case "event.edit": {
                JsonObject event = staffEvent(r, r.num("eventID"));
                String key = r.get("key");
                if (!List.of("name", "description", "fugleman", "ticketURL", "email", "wireless", "dateBegin", "dateEnd", "address", "city", "state").contains(key))
                    throw new Reply(400, "not editable: " + key);
                event.addProperty(key, r.opt("value", ""));
                return one(event(event, r.me));
            }
            case "event.ad.find": {
                int eventID = r.num("eventID");
                JsonArray ads = new JsonArray();
                for (JsonObject ad : table("ads"))
                    if (ad.get("eventID").getAsInt() == eventID) {
                        JsonObject copy = ad.deepCopy();
                        copy.addProperty("image", absolute(base, str(ad, "image")));
                        ads.add(copy);
                    }
                return ads;
            }
            case "event.flow.find": return flow(r, base);

            // activities
            case "activity.get": return one(activity(need("activities", "activityID", r.num("activityID")), r.me));
            case "activity.create": {
                staffEvent(r, r.num("eventID"));
                JsonObject activity = new JsonObject();
                activity.addProperty("activityID", nextId("activities", "activityID"));
                activity.addProperty("eventID", r.num("eventID"));
                activity.addProperty("name", r.get("name"));
                activity.addProperty("description", "");
                activity.addProperty("location", "");
                JsonObject event = need("events", "eventID", r.num("eventID"));
                activity.addProperty("dateBegin", str(event, "dateBegin"));
                activity.addProperty("dateEnd", String.valueOf(Long.parseLong(str(event, "dateBegin")) + 3600));
                activity.addProperty("capacity", "0");
                activity.add("tags", new JsonArray());
                activity.add("enrolled", new JsonArray());
                table("activities").add(activity);
                return one(activity(activity, r.me));
            }
            case "activity.edit": {
                JsonObject activity = staffActivity(r);
                String key = r.get("key");
                if (!List.of("name", "description", "location", "capacity", "dateBegin", "dateEnd", "latitude", "longitude", "highlight", "general").contains(key))
                    throw new Reply(400, "not editable: " + key);
                activity.addProperty(key, r.opt("value", ""));
                return one(activity(activity, r.me));
            }
            case "activity.remove": {
                JsonObject activity = staffActivity(r);
                table("activities").remove(activity);
                return new JsonArray();
            }
            case "activity.delay": {
                JsonObject activity = staffActivity(r);
                int minutes = r.num("minutes");
                long begin = Long.parseLong(str(activity, "dateBegin"));
                boolean subsequent = r.opt("subsequent", "0").equals("1");
                JsonArray shifted = new JsonArray();
                for (JsonObject other : table("activities"))
                    if (other == activity || (subsequent && other.get("eventID").getAsInt() == activity.get("eventID").getAsInt()
                            && Long.parseLong(str(other, "dateBegin")) > begin)) {
                        other.addProperty("dateBegin", String.valueOf(Long.parseLong(str(other, "dateBegin")) + minutes * 60L));
                        other.addProperty("dateEnd", String.valueOf(Long.parseLong(str(other, "dateEnd")) + minutes * 60L));
                        shifted.add(activity(other, r.me));
                    }
                return shifted;
            }
            case "activity.person.bind": {
                JsonObject activity = need("activities", "activityID", r.num("activityID"));
                int who = actingFor(r, activity);
                int capacity = Integer.parseInt("0" + str(activity, "capacity").replaceAll("\\D", ""));
                if (!has(activity, "enrolled", who) && capacity > 0 && activity.getAsJsonArray("enrolled").size() >= capacity)
                    throw new Reply(406, "the activity is full");
                add(activity, "enrolled", who);
                return new JsonArray();
            }
            case "activity.person.dismiss": {
                JsonObject activity = need("activities", "activityID", r.num("activityID"));
                remove(activity, "enrolled", actingFor(r, activity));
                return new JsonArray();
            }
            case "activity.person.find": {
                JsonObject activity = staffActivity(r);
                JsonArray enrollments = new JsonArray();
                for (JsonElement id : activity.getAsJsonArray("enrolled")) {
                    JsonObject row = person(need("people", "memberID", id.getAsInt()), r.me, null);
                    row.addProperty("enrollmentID", "E" + activity.get("activityID").getAsInt() + "-" + id.getAsInt());
                    row.addProperty("present", has(activity, "present", id.getAsInt()) ? "1" : "0");
                    row.addProperty("rating", str(activity, "rating" + id.getAsInt()));
                    enrollments.add(row);
                }
                return enrollments;
            }
            case "activity.person.operate": {
                JsonObject activity = need("activities", "activityID", r.num("activityID"));
                String key = r.get("key");
                if (key.equals("present")) {
                    staffActivity(r);
                    int who = r.num("personID");
                    if (!has(activity, "enrolled", who))
                        throw new Reply(404, "not enrolled");
                    if (r.get("value").equals("1")) add(activity, "present", who); else remove(activity, "present", who);
                } else if (key.equals("rating")) {
                    activity.addProperty("rating" + r.me(), r.get("value"));
                } else {
                    throw new Reply(400, "unknown key");
                }
                return new JsonArray();
            }
            case "activity.speaker.find": {
                int activityID = r.num("activityID");
                JsonArray speakers = new JsonArray();
                for (JsonObject speaker : table("speakers"))
                    if (has(speaker, "activities", activityID))
                        speakers.add(speaker(speaker));
                return speakers;
            }

            // comments
            case "comment.find": {
                int activityID = r.num("activityID");
                r.me();
                JsonArray comments = new JsonArray();
                for (JsonObject comment : table("comments"))
                    if (comment.get("activityID").getAsInt() == activityID)
                        comments.add(withName(comment));
                return comments;
            }
            case "comment.get": return one(withName(need("comments", "commentID", r.num("commentID"))));
            case "comment.create": {
                JsonObject activity = need("activities", "activityID", r.num("activityID"));
                int me = r.me();
                if (has(need("events", "eventID", activity.get("eventID").getAsInt()), "staff", me))
                    throw new Reply(406, "staff can't comment");
                JsonObject comment = new JsonObject();
                comment.addProperty("commentID", nextId("comments", "commentID"));
                comment.addProperty("activityID", activity.get("activityID").getAsInt());
                comment.addProperty("memberID", me);
                comment.addProperty("text", r.get("text"));
                comment.addProperty("date", String.valueOf(now()));
                table("comments").add(comment);
                return one(withName(comment));
            }
            case "comment.remove": {
                JsonObject comment = need("comments", "commentID", r.num("commentID"));
                int me = r.me();
                JsonObject activity = find("activities", "activityID", comment.get("activityID").getAsInt());
                boolean staff = activity != null && has(need("events", "eventID", activity.get("eventID").getAsInt()), "staff", me);
                if (comment.get("memberID").getAsInt() != me && !staff)
                    throw new Reply(406, "not yours");
                table("comments").remove(comment);
                return new JsonArray();
            }

            // questions
            case "question.find": {
                JsonObject activity = need("activities", "activityID", r.num("activityID"));
                int me = r.me();
                boolean all = r.opt("selection", "").equals("all");
                if (all && !has(need("events", "eventID", activity.get("eventID").getAsInt()), "staff", me))
                    throw new Reply(403, "staff only");
                JsonArray questions = new JsonArray();
                for (JsonObject question : table("questions"))
                    if (question.get("activityID").getAsInt() == activity.get("activityID").getAsInt()
                            && (all || str(question, "approved").equals("1") || question.get("memberID").getAsInt() == me))
                        questions.add(question(question, me));
                return questions;
            }
            case "question.create": {
                JsonObject activity = need("activities", "activityID", r.num("activityID"));
                JsonObject question = new JsonObject();
                question.addProperty("questionID", nextId("questions", "questionID"));
                question.addProperty("activityID", activity.get("activityID").getAsInt());
                question.addProperty("memberID", r.me());
                question.addProperty("text", r.opt("text", ""));
                question.addProperty("approved", "0");
                question.addProperty("date", String.valueOf(now()));
                question.add("voters", new JsonArray());
                table("questions").add(question);
                return one(question(question, r.me));
            }
            case "question.edit": {
                JsonObject question = need("questions", "questionID", r.num("questionID"));
                JsonObject activity = need("activities", "activityID", question.get("activityID").getAsInt());
                staffEvent(r, activity.get("eventID").getAsInt());
                String key = r.get("key");
                if (!key.equals("approved") && !key.equals("text"))
                    throw new Reply(400, "not editable: " + key);
                question.addProperty(key, r.get("value"));
                return one(question(question, r.me));
            }
            case "question.remove": {
                JsonObject question = need("questions", "questionID", r.num("questionID"));
                int me = r.me();
                JsonObject activity = need("activities", "activityID", question.get("activityID").getAsInt());
                if (question.get("memberID").getAsInt() != me && !has(need("events", "eventID", activity.get("eventID").getAsInt()), "staff", me))
                    throw new Reply(406, "not yours");
                table("questions").remove(question);
                return new JsonArray();
            }
            case "question.upvote": {
                JsonObject question = need("questions", "questionID", r.num("questionID"));
                int me = r.me();
                if (has(question, "voters", me))
                    throw new Reply(406, "already voted");
                add(question, "voters", me);
                return one(question(question, me));
            }

            // quizzes
            case "quiz.get": r.me(); return one(quiz(need("quizzes", "quizID", r.num("quizID")), r.me));
            case "quiz.find": {
                int activityID = r.num("activityID");
                r.me();
                JsonArray quizzes = new JsonArray();
                for (JsonObject quiz : table("quizzes"))
                    if (quiz.get("activityID").getAsInt() == activityID)
                        quizzes.add(quiz(quiz, r.me));
                return quizzes;
            }
            case "quiz.create": {
                JsonObject activity = staffActivity(r);
                JsonObject quiz = new JsonObject();
                quiz.addProperty("quizID", nextId("quizzes", "quizID"));
                quiz.addProperty("activityID", activity.get("activityID").getAsInt());
                quiz.addProperty("text", r.get("text"));
                quiz.add("options", new JsonArray());
                quiz.add("answers", new JsonObject());
                table("quizzes").add(quiz);
                return one(quiz(quiz, r.me));
            }
            case "quiz.option.create": {
                JsonObject quiz = need("quizzes", "quizID", r.num("quizID"));
                staffEvent(r, need("activities", "activityID", quiz.get("activityID").getAsInt()).get("eventID").getAsInt());
                int optionID = 1;
                for (JsonObject other : table("quizzes"))
                    for (JsonElement option : other.getAsJsonArray("options"))
                        optionID = Math.max(optionID, option.getAsJsonObject().get("quizOptionID").getAsInt() + 1);
                JsonObject option = new JsonObject();
                option.addProperty("quizOptionID", optionID);
                option.addProperty("text", r.get("text"));
                quiz.getAsJsonArray("options").add(option);
                return one(quiz(quiz, r.me));
            }
            case "quiz.respond": {
                JsonObject quiz = need("quizzes", "quizID", r.num("quizID"));
                int me = r.me();
                int optionID = r.num("quizOptionID");
                boolean known = false;
                for (JsonElement option : quiz.getAsJsonArray("options"))
                    known |= option.getAsJsonObject().get("quizOptionID").getAsInt() == optionID;
                if (!known)
                    throw new Reply(404, "no such option");
                if (quiz.getAsJsonObject("answers").has(String.valueOf(me)))
                    throw new Reply(406, "already answered");
                quiz.getAsJsonObject("answers").addProperty(String.valueOf(me), optionID);
                return one(quiz(quiz, me));
            }

            // materials, files and photos
            case "material.find": {
                r.me();
                boolean forActivity = r.params.containsKey("activityID");
                int id = forActivity ? r.num("activityID") : r.num("eventID");
                JsonArray materials = new JsonArray();
                for (JsonObject material : table("materials"))
                    if (forActivity ? material.get("activityID").getAsInt() == id
                            : material.get("eventID").getAsInt() == id && material.get("activityID").getAsInt() == 0)
                        materials.add(material);
                return materials;
            }
            case "material.create": {
                boolean forActivity = r.params.containsKey("activityID");
                int activityID = forActivity ? r.num("activityID") : 0;
                int eventID = forActivity ? need("activities", "activityID", activityID).get("eventID").getAsInt() : r.num("eventID");
                staffEvent(r, eventID);
                JsonObject material = new JsonObject();
                material.addProperty("materialID", nextId("materials", "materialID"));
                material.addProperty("activityID", activityID);
                material.addProperty("eventID", eventID);
                material.addProperty("name", r.get("name"));
                material.addProperty("extension", r.opt("extension", ""));
                material.addProperty("url", r.get("url"));
                material.addProperty("date", String.valueOf(now()));
                table("materials").add(material);
                return one(material);
            }
            case "material.remove": {
                JsonObject material = need("materials", "materialID", r.num("materialID"));
                staffEvent(r, material.get("eventID").getAsInt());
                table("materials").remove(material);
                return new JsonArray();
            }
            case "file.create": {
                r.me();
                byte[] file = r.parts.get("file");
                if (file == null || file.length == 0)
                    throw new Reply(409, "no file");
                String path = "/files/" + UUID.randomUUID() + "-" + r.get("name");
                files.put(path, file);
                JsonObject uploaded = new JsonObject();
                uploaded.addProperty("url", base + path);
                return one(uploaded);
            }
            case "photo.find": {
                int eventID = r.num("eventID");
                r.me();
                JsonArray photos = new JsonArray();
                for (JsonObject photo : table("photos"))
                    if (photo.get("eventID").getAsInt() == eventID) {
                        JsonObject copy = photo.deepCopy();
                        copy.addProperty("url", absolute(base, str(photo, "url")));
                        photos.add(copy);
                    }
                return photos;
            }
            case "photo.create": {
                JsonObject event = attendee(r);
                JsonObject photo = new JsonObject();
                photo.addProperty("photoID", nextId("photos", "photoID"));
                photo.addProperty("eventID", event.get("eventID").getAsInt());
                photo.addProperty("url", r.get("url"));
                photo.addProperty("date", String.valueOf(now()));
                table("photos").add(photo);
                return one(photo);
            }

            // meetings
            case "meeting.find": {
                JsonObject event = attendee(r);
                Integer host = r.params.containsKey("personID") ? Integer.valueOf(r.num("personID")) : null;
                JsonArray meetings = new JsonArray();
                for (JsonObject meeting : table("meetings"))
                    if (meeting.get("eventID").getAsInt() == event.get("eventID").getAsInt()
                            && (host != null ? meeting.get("personID").getAsInt() == host : involves(meeting, r.me)))
                        meetings.add(meeting(meeting));
                return meetings;
            }
            case "meeting.get": r.me(); return one(meeting(need("meetings", "meetingID", r.num("meetingID"))));
            case "meeting.create": {
                JsonObject event = attendee(r);
                int host = r.params.containsKey("personID") ? r.num("personID") : r.me;
                long begin = Long.parseLong(r.get("dateBegin")), end = Long.parseLong(r.get("dateEnd"));
                if (end <= begin)
                    throw new Reply(400, "the slot ends before it begins");
                JsonObject meeting = new JsonObject();
                meeting.addProperty("meetingID", nextId("meetings", "meetingID"));
                meeting.addProperty("eventID", event.get("eventID").getAsInt());
                meeting.addProperty("personID", host);
                meeting.addProperty("dateBegin", String.valueOf(begin));
                meeting.addProperty("dateEnd", String.valueOf(end));
                meeting.addProperty("spot", r.opt("spot", ""));
                meeting.addProperty("capacity", r.num("capacity"));
                meeting.add("guests", new JsonArray());
                table("meetings").add(meeting);
                return one(meeting(meeting));
            }
            case "meeting.edit": {
                JsonObject meeting = hostMeeting(r);
                String key = r.get("key");
                if (!List.of("spot", "capacity", "dateBegin", "dateEnd").contains(key))
                    throw new Reply(400, "not editable: " + key);
                meeting.addProperty(key, r.opt("value", ""));
                return one(meeting(meeting));
            }
            case "meeting.remove": table("meetings").remove(hostMeeting(r)); return new JsonArray();
            case "meeting.person.bind": {
                JsonObject meeting = need("meetings", "meetingID", r.num("meetingID"));
                int me = r.me();
                JsonObject guest = guest(meeting, r.params.containsKey("personID") ? r.num("personID") : me);
                if (r.params.containsKey("personID")) {
                    // The host confirms a guest who asked.
                    if (meeting.get("personID").getAsInt() != me || guest == null)
                        throw new Reply(403, "only the host confirms a guest");
                    guest.addProperty("status", 1);
                } else if (guest == null) {
                    if (meeting.get("personID").getAsInt() == me)
                        throw new Reply(406, "the host can't book");
                    if (meeting.getAsJsonArray("guests").size() >= meeting.get("capacity").getAsInt())
                        throw new Reply(406, "the slot is taken");
                    guest = new JsonObject();
                    guest.addProperty("personID", me);
                    guest.addProperty("status", 0);
                    guest.addProperty("checkIn", 0);
                    meeting.getAsJsonArray("guests").add(guest);
                }
                return one(meeting(meeting));
            }
            case "meeting.person.dismiss": {
                JsonObject meeting = need("meetings", "meetingID", r.num("meetingID"));
                JsonObject guest = guest(meeting, r.me());
                if (guest == null)
                    throw new Reply(404, "not a guest");
                meeting.getAsJsonArray("guests").remove(guest);
                return one(meeting(meeting));
            }
            case "meeting.person.checkIn": {
                JsonObject meeting = need("meetings", "meetingID", r.num("meetingID"));
                JsonObject guest = guest(meeting, r.me());
                long begin = Long.parseLong(str(meeting, "dateBegin")), end = Long.parseLong(str(meeting, "dateEnd"));
                if (guest == null || now() < begin - 15 * 60 || now() > end)
                    throw new Reply(403, "check-in is open from 15 minutes before the meeting to its end");
                guest.addProperty("checkIn", 1);
                return one(meeting(meeting));
            }

            // chat, badges, feedback to the organisers
            case "chat.find": {
                JsonObject event = attendee(r);
                int me = r.me, eventID = event.get("eventID").getAsInt();
                if (r.params.containsKey("personID")) {
                    int other = r.num("personID");
                    JsonArray thread = new JsonArray();
                    List<JsonObject> chats = table("chats");
                    for (int i = chats.size() - 1; i >= 0; i--) {
                        JsonObject chat = chats.get(i);
                        if (chat.get("eventID").getAsInt() == eventID && between(chat, me, other))
                            thread.add(chat);
                    }
                    return thread;
                }
                Map<Integer, JsonObject> last = new LinkedHashMap<>();
                for (JsonObject chat : table("chats"))
                    if (chat.get("eventID").getAsInt() == eventID && (between(chat, me, chat.get("senderID").getAsInt()) || between(chat, me, chat.get("receiverID").getAsInt()))) {
                        int other = chat.get("senderID").getAsInt() == me ? chat.get("receiverID").getAsInt() : chat.get("senderID").getAsInt();
                        last.put(other, chat);
                    }
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, JsonObject> entry : last.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("personID", entry.getKey());
                    item.add("lastChat", entry.getValue());
                    list.add(item);
                }
                return list;
            }
            case "chat.create": {
                JsonObject event = attendee(r);
                int other = r.num("personID");
                need("people", "memberID", other);
                JsonObject chat = new JsonObject();
                chat.addProperty("chatID", nextId("chats", "chatID"));
                chat.addProperty("eventID", event.get("eventID").getAsInt());
                chat.addProperty("senderID", r.me);
                chat.addProperty("receiverID", other);
                chat.addProperty("message", r.get("message"));
                chat.addProperty("date", String.valueOf(now()));
                chat.addProperty("viewed", "0");
                table("chats").add(chat);
                return one(chat);
            }
            case "chat.view": {
                JsonObject event = attendee(r);
                int sender = r.num("personID");
                for (JsonObject chat : table("chats"))
                    if (chat.get("eventID").getAsInt() == event.get("eventID").getAsInt() && chat.get("senderID").getAsInt() == sender
                            && chat.get("receiverID").getAsInt() == r.me)
                        chat.addProperty("viewed", "1");
                return new JsonArray();
            }
            case "person.badge.find": {
                int eventID = r.num("eventID"), me = r.me();
                JsonArray badges = new JsonArray();
                for (JsonObject badge : table("badges"))
                    if (badge.get("eventID").getAsInt() == eventID && badge.get("memberID").getAsInt() == me)
                        badges.add(badge);
                return badges;
            }
            case "person.badge.clear": {
                int eventID = r.num("eventID"), me = r.me();
                String target = r.get("target");
                for (JsonObject badge : table("badges"))
                    if (badge.get("eventID").getAsInt() == eventID && badge.get("memberID").getAsInt() == me && str(badge, "target").equals(target))
                        badge.addProperty("count", 0);
                return new JsonArray();
            }
            case "person.sendFeedback": {
                JsonObject feedback = new JsonObject();
                feedback.addProperty("memberID", r.me());
                feedback.addProperty("message", r.get("message"));
                table("appFeedback").add(feedback);
                return new JsonArray();
            }

            // account
            case "person.signIn": {
                String email = r.get("email"), password = r.get("password");
                for (JsonObject person : table("people"))
                    if (str(person, "email").equalsIgnoreCase(email) && str(person, "password").equals(password))
                        return one(signedIn(person));
                throw new Reply(401, "wrong e-mail or password");
            }
            case "person.create": {
                String name = r.get("name"), email = r.get("email"), password = r.get("password");
                for (JsonObject person : table("people"))
                    if (str(person, "email").equalsIgnoreCase(email))
                        throw new Reply(406, "e-mail already registered");
                return one(signedIn(newPerson(name, email, password)));
            }
            case "person.signInWithFacebook": {
                JsonObject account = facebook(r.get("facebookToken"));
                for (JsonObject person : table("people"))
                    if (str(person, "facebookID").equals(str(account, "facebookID")) || str(person, "email").equalsIgnoreCase(str(account, "email"))) {
                        person.addProperty("facebookID", str(account, "facebookID"));
                        return one(signedIn(person));
                    }
                JsonObject person = newPerson(str(account, "name"), str(account, "email"), "");
                person.addProperty("facebookID", str(account, "facebookID"));
                return one(signedIn(person));
            }
            case "person.signInWithLinkedIn": {
                JsonObject account = linkedInAccount(r.get("linkedInToken"));
                for (JsonObject person : table("people"))
                    if (str(person, "linkedInID").equals(str(account, "linkedInID")) || str(person, "email").equalsIgnoreCase(str(account, "email"))) {
                        person.addProperty("linkedInID", str(account, "linkedInID"));
                        return one(signedIn(person));
                    }
                JsonObject person = newPerson(str(account, "name"), str(account, "email"), "");
                person.addProperty("linkedInID", str(account, "linkedInID"));
                return one(signedIn(person));
            }
            case "person.get": {
                int me = r.me();
                JsonObject event = r.params.containsKey("eventID") ? need("events", "eventID", r.num("eventID")) : null;
                int whom = r.params.containsKey("personID") ? r.num("personID") : me;
                JsonObject person = person(need("people", "memberID", whom), me, event);
                if (whom == me)
                    person.addProperty("tokenID", r.get("tokenID"));
                return one(person);
            }
            case "person.edit": {
                JsonObject person = need("people", "memberID", r.me());
                String key = r.get("key"), value = r.opt("value", "");
                if (!List.of("name", "headline", "telephone", "city", "image", "facebookID").contains(key))
                    throw new Reply(400, "not editable: " + key);
                if (key.equals("facebookID") && !value.isEmpty())
                    for (JsonObject other : table("people"))
                        if (other != person && str(other, "facebookID").equals(value))
                            throw new Reply(406, "Facebook account already linked");
                person.addProperty(key, value);
                return one(person(person, r.me, null));
            }
            case "person.tag.bind": {
                JsonObject person = need("people", "memberID", r.me());
                add(person, "tags", need("tags", "tagID", r.num("tagID")).get("tagID").getAsInt());
                return new JsonArray();
            }
            case "person.facebook.bind": {
                JsonObject person = need("people", "memberID", r.me());
                person.addProperty("facebookID", str(facebook(r.get("facebookToken")), "facebookID"));
                return one(person(person, r.me, null));
            }
            case "person.linkedIn.bind": {
                JsonObject person = need("people", "memberID", r.me());
                JsonObject account = linkedInAccount(r.get("linkedInToken"));
                for (JsonObject other : table("people"))
                    if (other != person && str(other, "linkedInID").equals(str(account, "linkedInID")))
                        throw new Reply(406, "LinkedIn account already linked");
                person.addProperty("linkedInID", str(account, "linkedInID"));
                return one(person(person, r.me, null));
            }
            case "person.device.bind": devices.put(r.me(), r.get("deviceID")); return new JsonArray();
            case "person.device.dismiss": devices.remove(r.me()); return new JsonArray();
            case "person.favorite.bind":
            case "person.favorite.dismiss": {
                JsonObject me = need("people", "memberID", r.me());
                attendee(r);
                int whom = need("people", "memberID", r.num("personID")).get("memberID").getAsInt();
                if (action.endsWith("bind")) add(me, "favorites", whom); else remove(me, "favorites", whom);
                return new JsonArray();
            }

            // news, feedback, usage log
            case "news.create": {
                JsonObject event = attendee(r);
                boolean social = r.opt("selection", "").equals("social");
                if (!social && !has(event, "staff", r.me))
                    throw new Reply(403, "staff only");
                JsonObject news = new JsonObject();
                news.addProperty("newsID", nextId("news", "newsID"));
                news.addProperty("eventID", event.get("eventID").getAsInt());
                news.addProperty("senderID", r.me);
                news.addProperty("receiverID", r.params.containsKey("personID") ? r.num("personID") : 0);
                news.addProperty("activityID", r.params.containsKey("activityID") ? r.num("activityID") : 0);
                news.addProperty("selection", social ? "social" : "internal");
                news.addProperty("message", r.get("message"));
                news.addProperty("photo", r.opt("photo", ""));
                news.addProperty("timestamp", String.valueOf(now()));
                table("news").add(news);
                return one(news);
            }
            case "news.remove": {
                JsonObject news = need("news", "newsID", r.num("newsID"));
                staffEvent(r, news.get("eventID").getAsInt());
                table("news").remove(news);
                return new JsonArray();
            }
            case "news.find": {
                JsonObject event = attendee(r);
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject news : table("news"))
                    if (news.get("eventID").getAsInt() == event.get("eventID").getAsInt() && reaches(news, r.me))
                        mine.add(0, newsItem(news));
                return page(mine, r);
            }
            case "feedback.find": {
                r.me();
                boolean forActivity = r.params.containsKey("activityID");
                int id = forActivity ? r.num("activityID") : r.num("eventID");
                JsonArray questions = new JsonArray();
                for (JsonObject feedback : table("feedback"))
                    if (forActivity ? feedback.get("activityID").getAsInt() == id
                            : feedback.get("eventID").getAsInt() == id && feedback.get("activityID").getAsInt() == 0)
                        questions.add(feedbackQuestion(feedback, r.me));
                if (questions.size() == 0)
                    throw new Reply(404, "no feedback here");
                return questions;
            }
            case "feedback.get": r.me(); return one(feedbackQuestion(need("feedback", "feedbackID", r.num("feedbackID")), r.me));
            case "feedback.respond": {
                int me = r.me();
                JsonArray answers = JsonParser.parseString(r.get("data")).getAsJsonArray();
                for (JsonElement answer : answers) {
                    JsonObject feedback = need("feedback", "feedbackID", answer.getAsJsonObject().get("feedbackID").getAsInt());
                    if (!feedback.has("answers"))
                        feedback.add("answers", new JsonObject());
                    feedback.getAsJsonObject("answers").addProperty(String.valueOf(me), answer.getAsJsonObject().get("value").getAsString());
                }
                return new JsonArray();
            }
            case "tracking.create": {
                for (JsonElement entry : JsonParser.parseString(r.get("data")).getAsJsonArray())
                    table("tracking").add(entry.getAsJsonObject());
                return new JsonArray();
            }
            default:
                throw new Reply(404, "unknown action " + action);
        }
    }

    // ---------------------------------------------------------------- rules the actions share

    private JsonArray one(JsonObject row) {
        JsonArray array = new JsonArray();
        array.add(row);
        return array;
    }

    private JsonArray page(List<JsonObject> rows, Request r) {
        int offset = Integer.parseInt(r.opt("offset", "0"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < rows.size() && i < offset + 25; i++)
            page.add(rows.get(i));
        return page;
    }

    private static String absolute(String base, String url) {
        return url.startsWith("http") ? url : base + "/" + url;
    }

    private JsonObject eventFor(Request r) {
        int eventID = r.num("eventID");
        if (eventID == -1 && !table("events").isEmpty())
            return table("events").get(0);
        return need("events", "eventID", eventID);
    }

    /** The event of the request, which the token's person attends. */
    private JsonObject attendee(Request r) {
        JsonObject event = need("events", "eventID", r.num("eventID"));
        int me = r.me();
        if (!has(event, "enrolled", me) && !has(event, "staff", me))
            throw new Reply(403, "not enrolled in this event");
        return event;
    }

    private JsonObject staffEvent(Request r, int eventID) {
        JsonObject event = need("events", "eventID", eventID);
        if (!has(event, "staff", r.me()))
            throw new Reply(403, "staff only");
        return event;
    }

    private JsonObject staffActivity(Request r) {
        JsonObject activity = need("activities", "activityID", r.num("activityID"));
        staffEvent(r, activity.get("eventID").getAsInt());
        return activity;
    }

    /** Whom a bind or dismiss is for: the token's person, or the person a staff member names. */
    private int actingFor(Request r, JsonObject activity) {
        int me = r.me();
        if (!r.params.containsKey("personID") || r.num("personID") == me)
            return me;
        staffEvent(r, activity.get("eventID").getAsInt());
        return need("people", "memberID", r.num("personID")).get("memberID").getAsInt();
    }

    private JsonObject hostMeeting(Request r) {
        JsonObject meeting = need("meetings", "meetingID", r.num("meetingID"));
        if (meeting.get("personID").getAsInt() != r.me())
            throw new Reply(403, "only the host changes a slot");
        return meeting;
    }

    private static JsonObject guest(JsonObject meeting, int personID) {
        for (JsonElement guest : meeting.getAsJsonArray("guests"))
            if (guest.getAsJsonObject().get("personID").getAsInt() == personID)
                return guest.getAsJsonObject();
        return null;
    }

    private static boolean involves(JsonObject meeting, int personID) {
        return meeting.get("personID").getAsInt() == personID || guest(meeting, personID) != null;
    }

    private static boolean between(JsonObject chat, int a, int b) {
        int sender = chat.get("senderID").getAsInt(), receiver = chat.get("receiverID").getAsInt();
        return a != b && ((sender == a && receiver == b) || (sender == b && receiver == a));
    }

    private boolean reaches(JsonObject news, Integer me) {
        int receiver = news.get("receiverID").getAsInt(), activityID = news.get("activityID").getAsInt();
        if (receiver != 0)
            return me != null && receiver == me;
        if (activityID != 0) {
            JsonObject activity = find("activities", "activityID", activityID);
            return me != null && activity != null && has(activity, "enrolled", me);
        }
        return true;
    }

    private JsonObject signedIn(JsonObject person) {
        int id = person.get("memberID").getAsInt();
        String token = tokenFor(id);
        JsonObject reply = person(person, id, null);
        reply.addProperty("tokenID", token);
        return reply;
    }

    private JsonObject newPerson(String name, String email, String password) {
        JsonObject person = new JsonObject();
        person.addProperty("memberID", nextId("people", "memberID"));
        person.addProperty("name", name);
        person.addProperty("email", email);
        person.addProperty("password", password);
        table("people").add(person);
        return person;
    }

    private JsonObject facebook(String token) {
        for (JsonObject account : table("facebook"))
            if (str(account, "token").equals(token))
                return account;
        throw new Reply(400, "stale Facebook token");
    }

    private JsonObject linkedInAccount(String accessToken) {
        String id = oauthAccess.get(accessToken);
        if (id != null)
            for (JsonObject account : table("linkedin"))
                if (str(account, "linkedInID").equals(id))
                    return account;
        throw new Reply(400, "unknown LinkedIn token");
    }

    // ---------------------------------------------------------------- shapes

    private JsonObject person(JsonObject row, Integer me, JsonObject event) {
        JsonObject person = new JsonObject();
        int id = row.get("memberID").getAsInt();
        person.addProperty("memberID", id);
        for (String key : new String[]{"name", "email", "headline", "image", "city", "telephone", "facebookID", "linkedInID"})
            person.addProperty(key, str(row, key));
        JsonObject viewer = me == null ? null : find("people", "memberID", me);
        person.addProperty("favorite", viewer != null && has(viewer, "favorites", id) ? "1" : "0");
        JsonArray tags = new JsonArray();
        if (row.has("tags"))
            for (JsonElement tagID : row.getAsJsonArray("tags")) {
                JsonObject tag = find("tags", "tagID", tagID.getAsInt());
                if (tag != null && (event == null || tag.get("eventID").getAsInt() == event.get("eventID").getAsInt())) {
                    JsonObject shown = new JsonObject();
                    shown.add("tagID", tag.get("tagID"));
                    shown.add("name", tag.get("name"));
                    shown.add("color", tag.get("color"));
                    tags.add(shown);
                }
            }
        person.add("tags", tags);
        return person;
    }

    private JsonArray findEvents(Request r) {
        String query = r.opt("query", "").toLowerCase();
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject event : table("events"))
            if (Long.parseLong(str(event, "dateEnd")) >= now()
                    && (query.isEmpty() || (str(event, "name") + " " + str(event, "city") + " " + str(event, "description")).toLowerCase().contains(query)))
                events.add(event(event, r.me));
        // "best-fit": the person's own events first.
        if (r.opt("selection", "").equals("best-fit"))
            events.sort((a, b) -> Boolean.compare(str(b, "approved").equals("1"), str(a, "approved").equals("1")));
        return page(events, r);
    }

    private JsonObject event(JsonObject row, Integer me) {
        JsonObject event = row.deepCopy();
        for (String hidden : new String[]{"accessCode", "staff", "enrolled", "pending", "granted", "private"})
            event.remove(hidden);
        boolean enrolled = me != null && (has(row, "enrolled", me) || has(row, "staff", me));
        event.addProperty("approved", me == null ? "-1" : enrolled ? "1" : has(row, "pending", me) ? "0" : "-1");
        event.addProperty("roleID", me != null && has(row, "staff", me) ? "1" : "0");
        return event;
    }

    private JsonObject activity(JsonObject row, Integer whose) {
        JsonObject activity = new JsonObject();
        for (String key : new String[]{"activityID", "eventID", "name", "description", "location", "dateBegin", "dateEnd", "capacity"})
            activity.add(key, row.get(key));
        for (String key : new String[]{"groupID", "latitude", "longitude", "general", "highlight", "memberID", "priori"})
            activity.addProperty(key, str(row, key));
        activity.addProperty("approved", whose != null && has(row, "enrolled", whose) ? "1" : "0");
        JsonArray tags = new JsonArray();
        for (JsonElement tagID : row.getAsJsonArray("tags")) {
            JsonObject tag = find("tags", "tagID", tagID.getAsInt());
            if (tag != null)
                tags.add(tag);
        }
        activity.add("tags", tags);
        return activity;
    }

    private JsonObject speaker(JsonObject row) {
        JsonObject speaker = row.deepCopy();
        JsonArray activities = new JsonArray();
        for (JsonElement id : row.getAsJsonArray("activities")) {
            JsonObject activity = new JsonObject();
            activity.add("activityID", id);
            activities.add(activity);
        }
        speaker.add("activities", activities);
        return speaker;
    }

    private JsonObject withName(JsonObject row) {
        JsonObject copy = row.deepCopy();
        JsonObject member = find("people", "memberID", row.get("memberID").getAsInt());
        copy.addProperty("memberName", member == null ? "" : str(member, "name"));
        return copy;
    }

    private JsonObject question(JsonObject row, int me) {
        JsonObject question = withName(row);
        question.remove("voters");
        question.addProperty("votes", String.valueOf(row.getAsJsonArray("voters").size()));
        question.addProperty("upvoted", has(row, "voters", me) ? "1" : "0");
        return question;
    }

    private JsonObject quiz(JsonObject row, Integer me) {
        JsonObject quiz = new JsonObject();
        quiz.add("quizID", row.get("quizID"));
        quiz.add("activityID", row.get("activityID"));
        quiz.add("text", row.get("text"));
        JsonObject answers = row.getAsJsonObject("answers");
        JsonElement mine = me == null ? null : answers.get(String.valueOf(me));
        quiz.addProperty("hasAnswered", mine != null ? 1 : 0);
        quiz.addProperty("personAnswer", mine != null ? mine.getAsInt() : 0);
        quiz.add("options", row.getAsJsonArray("options"));
        JsonArray results = new JsonArray();
        for (JsonElement option : row.getAsJsonArray("options")) {
            int optionID = option.getAsJsonObject().get("quizOptionID").getAsInt(), count = 0;
            for (Map.Entry<String, JsonElement> answer : answers.entrySet())
                if (answer.getValue().getAsInt() == optionID)
                    count++;
            JsonObject result = new JsonObject();
            result.addProperty("quizOptionID", String.valueOf(optionID));
            result.addProperty("count", String.valueOf(count));
            results.add(result);
        }
        quiz.add("results", results);
        return quiz;
    }

    private JsonObject meeting(JsonObject row) {
        JsonObject meeting = row.deepCopy();
        meeting.addProperty("maySubscribe", row.getAsJsonArray("guests").size() < row.get("capacity").getAsInt() ? 1 : 0);
        for (JsonElement guest : meeting.getAsJsonArray("guests")) {
            JsonObject person = find("people", "memberID", guest.getAsJsonObject().get("personID").getAsInt());
            guest.getAsJsonObject().addProperty("personName", person == null ? "" : str(person, "name"));
        }
        return meeting;
    }

    private JsonObject feedbackQuestion(JsonObject row, int me) {
        JsonObject question = new JsonObject();
        question.add("feedbackID", row.get("feedbackID"));
        question.add("text", row.get("text"));
        question.add("type", row.get("type"));
        JsonObject answers = row.has("answers") ? row.getAsJsonObject("answers") : new JsonObject();
        String fallback = str(row, "type").equals("text") ? "" : "0";
        question.addProperty("value", answers.has(String.valueOf(me)) ? answers.get(String.valueOf(me)).getAsString() : fallback);
        return question;
    }

    private JsonObject newsItem(JsonObject row) {
        JsonObject item = row.deepCopy();
        JsonObject sender = find("people", "memberID", row.get("senderID").getAsInt());
        JsonObject event = find("events", "eventID", row.get("eventID").getAsInt());
        item.addProperty("senderName", sender == null ? "" : str(sender, "name"));
        item.addProperty("personName", sender == null ? "" : str(sender, "name"));
        item.addProperty("senderRole", event != null && has(event, "staff", row.get("senderID").getAsInt()) ? "1" : "0");
        item.addProperty("categoryType", str(row, "selection").equals("social") ? "post" : "news");
        return item;
    }

    private JsonArray flow(Request r, String base) {
        JsonObject event = attendee(r);
        int eventID = event.get("eventID").getAsInt();
        List<JsonObject> items = new ArrayList<>();
        boolean social = r.get("selection").equals("social");
        for (JsonObject news : table("news"))
            if (news.get("eventID").getAsInt() == eventID && str(news, "selection").equals(social ? "social" : "internal") && reaches(news, r.me)) {
                JsonObject item = newsItem(news);
                if (!str(item, "photo").isEmpty())
                    item.addProperty("photo", absolute(base, str(item, "photo")));
                items.add(item);
            }
        if (!social) {
            for (JsonObject activity : table("activities"))
                if (activity.get("eventID").getAsInt() == eventID && has(activity, "enrolled", r.me)) {
                    JsonObject item = activity(activity, r.me);
                    item.addProperty("categoryType", "activity");
                    item.addProperty("timestamp", str(activity, "dateBegin"));
                    items.add(item);
                }
            for (JsonObject ad : table("ads"))
                if (ad.get("eventID").getAsInt() == eventID) {
                    JsonObject item = new JsonObject();
                    item.addProperty("categoryType", "ad");
                    item.addProperty("adID", String.valueOf(ad.get("adID").getAsInt()));
                    item.addProperty("image", absolute(base, str(ad, "image")));
                    item.addProperty("timestamp", String.valueOf(midnight));
                    items.add(item);
                }
        }
        items.sort((a, b) -> Long.compare(Long.parseLong(str(b, "timestamp")), Long.parseLong(str(a, "timestamp"))));
        return page(items, r);
    }

    // ---------------------------------------------------------------- LinkedIn's OAuth 1.0a steps

    private void linkedIn(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null)
            for (String pair : authorization.replaceFirst("^OAuth ", "").split(",\\s*")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).replace("\"", ""), StandardCharsets.UTF_8));
            }
        synchronized (this) {
            log.add(path);
            // LinkedIn checks the consumer key and the OAuth signature before it issues a request
            // token. This stub reads neither and gives a token to any caller. It stores the
            // oauth_callback value, or oob when there is none, after the word "pending".
            if (path.endsWith("/requestToken")) {
                String token = "rt-" + UUID.randomUUID(), callback = params.getOrDefault("oauth_callback", "oob");
                oauthRequests.put(token, "pending " + callback);
                send(exchange, 200, ("oauth_token=" + token + "&oauth_token_secret=s-" + token + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (path.endsWith("/authorize")) {
                // The LinkedIn member who allows the access is the first of seed.json's linkedin
                // accounts, unless the system property "linkedin.member" names another.
                String token = params.get("oauth_token"), state = oauthRequests.get(token);
                if (state == null) {
                    send(exchange, 404, new byte[0], "text/plain");
                    return;
                }
                // LinkedIn shows the member a sign-in and consent page at this step. This stub
                // shows no page and grants access at once to the chosen member.
                String member = System.getProperty("linkedin.member", str(table("linkedin").get(0), "linkedInID"));
                String verifier = "v-" + UUID.randomUUID();
                oauthRequests.put(token, verifier + " " + member);
                // OAuth 1.0a has the provider show the verifier to the user when the callback is
                // oob, with no redirect. This stub still redirects, and with oob the Location is a
                // URL that begins with "oob?".
                exchange.getResponseHeaders().add("Location", state.substring(8) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                send(exchange, 302, new byte[0], "text/plain");
            } else if (path.endsWith("/accessToken")) {
                // Only two things are checked here: the request token must exist and the verifier
                // must match. The signature that LinkedIn verifies is not checked. Removing the
                // request token makes it usable for one exchange only, and a failed attempt also
                // consumes it.
                String state = oauthRequests.remove(params.get("oauth_token"));
                if (state == null || !state.startsWith(params.getOrDefault("oauth_verifier", "?") + " ")) {
                    send(exchange, 401, new byte[0], "text/plain");
                    return;
                }
                String token = "at-" + UUID.randomUUID();
                oauthAccess.put(token, state.substring(state.indexOf(' ') + 1));
                send(exchange, 200, ("oauth_token=" + token + "&oauth_token_secret=s-" + token).getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        }
    }

    // ---------------------------------------------------------------- placeholder pictures

    /** A 64x64 PNG of one solid colour, taken from the path, so each picture tells itself apart. */
    private static byte[] placeholder(String path) throws IOException {
        int rgb = path.hashCode() & 0x7F7F7F;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
            compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
