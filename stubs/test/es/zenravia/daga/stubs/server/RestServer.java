/*
 * Stand-in for the app's REST back end (URL_REST_SERVER) and for the DKV partner server
 * (URL_DKV_REST_SERVER: profile, indicators and its OAuth2 login), written from the app's calls.
 * It keeps everything it is sent in memory and answers from that.
 */
package es.zenravia.daga.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Main server answers are {"error", "object"} with HTTP 200; a negative error is a failure (-1 bad
 * request, -3 unknown token or wrong password, -4 unknown user, -7/-8/-12 prescription, -9
 * reminder). DKV resources answer 401 without a valid Bearer access token.
 */
public class RestServer {
    public static final int PORT = 8089;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String RS = "dkv/MSD_OAuth/RS/";

    /** One request: the path segments after the route, the JSON or form body, the query. */
    private static class Req {
        String route;
        String[] args;
        JsonObject body;
        Map<String, String> query;
        String auth;

        String s(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? query.get(key) : e.getAsString();
        }

        long l(String key) {
            return Long.parseLong(s(key));
        }

        int i(String key) {
            return Integer.parseInt(s(key));
        }
    }

    private static class Resp {
        int status;
        String type;
        String body;
        String location;

        Resp(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Resp handle(Req r) throws Exception;
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;
    private int nextId = 1;
    private int tokenLifetime = 3600;

    // token -> user (main users and sub-users; a sub-user has "parent")
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> measurements = new HashMap<>();
    private final List<JsonObject> mails = new ArrayList<>();
    private final Map<Integer, JsonObject> prescriptions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> reminders = new LinkedHashMap<>();
    private final Map<String, Long> lastChange = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    // DKV: accounts by user name, indicators received, OAuth codes and tokens -> DKV userId
    private final Map<String, JsonObject> dkvAccounts = new LinkedHashMap<>();
    private final List<JsonObject> indicators = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    public RestServer() {
        on("GET client/login", r -> login(r.args[0], r.args[1]));
        on("POST client/register", this::register);
        on("GET loginDKV", r -> {
            JsonObject u = find("userId", r.args[0]);
            return u == null ? env(-4, "User does not exist") : env(0, loginObject(u));
        });
        on("POST add/subuser", this::addSubuser);
        on("POST update", this::update);
        on("POST remove", r -> {
            JsonObject u = users.remove(r.s("token"));
            if (u == null) return env(-3, "Unknown token");
            users.values().removeIf(s -> r.s("token").equals(str(s, "parent")));
            return env(0, "Removed");
        });
        on("POST password/updatePost", r -> setPassword(r.s("token"), r.s("password")));
        on("GET password/update", r -> setPassword(r.args[0], r.args[1]));
        on("POST password/client/reset", r -> {
            if (find("email", r.s("email")) == null) return env(-4, "User does not exist");
            JsonObject m = r.body.deepCopy();
            m.addProperty("path", r.route);
            mails.add(m);
            return env(0, "Mail sent");
        });
        on("POST settings/get", r -> settings(r.s("token")));
        on("GET settings/get", r -> settings(r.args[0]));
        on("POST settings/set", r -> {
            JsonObject u = users.get(r.s("token"));
            if (u == null) return env(-3, "Unknown token");
            for (String k : new String[]{"settings", "contacts"}) {
                if (r.body.has(k)) u.add(k, r.body.get(k));
            }
            return env(0, "Saved");
        });
        on("POST configuration", r -> configuration(r, "config"));
        on("POST configuration/bracelet", r -> configuration(r, "bracelet"));
        on("POST measurement", this::addMeasurement);
        on("POST measurement/extended", this::addMeasurement);
        on("POST measurement/stats", this::measurementStats);
        for (String mail : new String[]{"stat", "weight", "historic", "remindersMail", "remindersMailDates", "MailInfoDrug"}) {
            on("POST send/" + mail, this::mail);
        }
        on("POST prescription/new", this::newPrescription);
        on("POST prescription/update", this::updatePrescription);
        on("POST prescription/delete", r -> {
            JsonObject p = prescriptions.remove(r.i("idprescription"));
            if (p == null) return env(-12, "Prescription not found");
            reminders.values().removeIf(m -> m.get("idprescription").getAsInt() == r.i("idprescription"));
            touch(str(p, "token"));
            return env(0, "Deleted");
        });
        on("GET prescription/get", r -> {
            JsonObject p = prescriptions.get(Integer.parseInt(r.args[0]));
            return p == null ? env(-12, "Prescription not found") : env(0, p);
        });
        on("GET prescription/getAll", r -> users.containsKey(r.args[0])
                ? env(0, select(prescriptions, "token", r.args[0], Long.MIN_VALUE, Long.MAX_VALUE)) : env(-3, "Unknown token"));
        on("GET prescription/getLastChange", r -> {
            if (!users.containsKey(r.args[0])) return env(-3, "Unknown token");
            JsonObject o = new JsonObject();
            o.addProperty("lastdate", lastChange.containsKey(r.args[0]) ? lastChange.get(r.args[0]) : 0L);
            return env(0, o);
        });
        on("GET reminders/prescription", r -> {
            JsonArray all = select(reminders, "token", r.args[0], Long.parseLong(r.args[1]), Long.parseLong(r.args[2]));
            JsonArray out = new JsonArray();
            for (JsonElement e : all) {
                if ("0".equals(r.args[3]) || r.args[3].equalsIgnoreCase(str(e.getAsJsonObject(), "name"))) out.add(e);
            }
            return env(0, out);
        });
        on("GET reminders/userMonth", r -> {
            LocalDate first = LocalDate.of(Integer.parseInt(r.args[2]), Integer.parseInt(r.args[1]), 1);
            return env(0, select(reminders, "token", r.args[0], millis(first), millis(first.plusMonths(1)) - 1));
        });
        on("POST reminder/setState", this::setState);
        on("GET reminder/getDateFirstReminderChanged", r -> {
            long first = 0;
            for (JsonElement e : select(reminders, "token", r.args[0], Long.MIN_VALUE, Long.MAX_VALUE)) {
                JsonObject m = e.getAsJsonObject();
                long date = m.get("datereminder").getAsLong();
                if (m.get("changed").getAsLong() > Long.parseLong(r.args[1]) && (first == 0 || date < first)) first = date;
            }
            JsonObject o = new JsonObject();
            o.addProperty("lastdate", first);
            return env(0, o);
        });
        on("GET stadistic/Spo2graphicApp", r -> oximeterStats(r, "measureSpO2"));
        on("GET stadistic/LPMgraphicApp", r -> oximeterStats(r, "measureLPM"));

        on("GET " + RS + "Profile/UserId", r -> dkvProfile(r, "userId"));
        on("GET " + RS + "Profile/UserName", r -> dkvProfile(r, "name"));
        on("POST " + RS + "Indicators/AddIndicators", this::addIndicators);
        on("GET dkv/oauth/authorize", this::authorize);
        on("POST dkv/oauth/token", this::token);
    }

    // ------------------------------------------------------------------ test API

    public synchronized void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Not synchronized: stopping waits for the dispatcher, which may be waiting for the lock. */
    public void stop() {
        HttpServer h;
        synchronized (this) {
            h = http;
            http = null;
        }
        if (h != null) h.stop(0);
    }

    /** Seeds a main user as client/register would; returns its token. */
    public synchronized String addUser(String email, String password, String name, int height, double weight, long birthday, boolean male) {
        JsonObject u = person(name, height, weight, birthday, male);
        u.addProperty("email", email);
        u.addProperty("password", password);
        users.put(str(u, "token"), u);
        return str(u, "token");
    }

    /** Seeds an account of the DKV login page. */
    public synchronized void addDkvAccount(String username, String password, String userId, String name) {
        JsonObject a = new JsonObject();
        a.addProperty("password", password);
        a.addProperty("userId", userId);
        a.addProperty("name", name);
        dkvAccounts.put(username, a);
    }

    public synchronized String tokenOf(String email) {
        JsonObject u = find("email", email);
        return u == null ? null : str(u, "token");
    }

    public synchronized JsonObject user(String token) {
        return users.containsKey(token) ? users.get(token).deepCopy() : null;
    }

    /** Measurements stored for a user token: id, type, date, value (JSON text), deviceName, deviceAddress. */
    public synchronized List<JsonObject> measurements(String token) {
        return copy(measurements.containsKey(token) ? measurements.get(token) : new ArrayList<JsonObject>());
    }

    /** Mails sent: the request body plus "path" (e.g. send/historic) and, for send/historic, "records". */
    public synchronized List<JsonObject> mails() {
        return copy(mails);
    }

    public synchronized List<JsonObject> prescriptions(String token) {
        return copy(select(prescriptions, "token", token, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    public synchronized List<JsonObject> reminders(String token) {
        return copy(select(reminders, "token", token, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    /** DKV indicators (Datos entries) received for a DKV userId. */
    public synchronized List<JsonObject> indicators(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : indicators) {
            if (userId.equals(str(i, "userId"))) out.add(i.deepCopy());
        }
        return out;
    }

    /** "METHOD path" of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Makes every DKV access token issued so far invalid, so the next DKV call gets a 401. */
    public synchronized void expireDkvTokens() {
        accessExpiry.clear();
    }

    /** Lifetime in seconds (expires_in) of the DKV access tokens issued from now on. */
    public synchronized void setDkvTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** Runs the server until killed; each argument "user:password:userId:name" seeds a DKV account. */
    public static void main(String[] args) throws Exception {
        RestServer server = new RestServer();
        for (String a : args) {
            String[] f = a.split(":", 4);
            server.addDkvAccount(f[0], f[1], f[2], f[3]);
        }
        server.start();
        System.out.println("REST stand-in on http://127.0.0.1:" + PORT + "/ (DKV under /dkv/)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    private void on(String route, Handler h) {
        routes.put(route, h);
    }

    private void serve(HttpExchange ex) {
        Resp resp;
        try {
            resp = dispatch(ex);
        } catch (Exception e) {
            resp = env(-1, "Bad request: " + e);
        }
        try {
            byte[] out = resp.body == null ? new byte[0] : resp.body.getBytes(StandardCharsets.UTF_8);
            if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
            if (resp.location != null) ex.getResponseHeaders().set("Location", resp.location);
            ex.sendResponseHeaders(resp.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(out);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private synchronized Resp dispatch(HttpExchange ex) throws Exception {
        // The app sends GET parameters as percent-encoded path segments; leading slashes are dropped.
        // "//measurement/stats" parses as an authority plus "/stats", so the authority is put back.
        URI uri = ex.getRequestURI();
        String path = ((uri.getScheme() == null && uri.getRawAuthority() != null ? uri.getRawAuthority() : "")
                + uri.getRawPath()).replaceFirst("^/+", "");
        String method = ex.getRequestMethod();
        requests.add(method + " /" + path);
        String[] segs = path.split("/", -1);
        for (int n = segs.length; n > 0; n--) {
            String route = String.join("/", Arrays.copyOfRange(segs, 0, n));
            Handler h = routes.get(method + " " + route);
            if (h != null) {
                Req r = new Req();
                r.route = route;
                r.args = Arrays.copyOfRange(segs, n, segs.length);
                for (int i = 0; i < r.args.length; i++) {
                    r.args[i] = URLDecoder.decode(r.args[i].replace("+", "%2B"), "UTF-8");
                }
                r.query = form(uri.getRawQuery());
                r.auth = ex.getRequestHeaders().getFirst("Authorization");
                String body = read(ex.getRequestBody());
                r.body = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : formObject(body);
                return h.handle(r);
            }
        }
        Resp r = env(-1, "Unknown endpoint");
        r.status = 404;
        return r;
    }

    private static Resp env(int error, Object object) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        if (object instanceof JsonElement) o.add("object", (JsonElement) object);
        else o.addProperty("object", String.valueOf(object));
        return new Resp(200, JSON, o.toString());
    }

    // ------------------------------------------------------------------ accounts

    private Resp register(Req r) {
        boolean dkv = "1".equals(r.s("type"));
        String key = dkv ? "userId" : "email";
        String id = dkv ? r.s("userId") : r.s("nickname");
        if (id == null || id.isEmpty() || (!dkv && r.s("password") == null)) return env(-1, "Missing field");
        if (find(key, id) != null) return env(-3, "User already exists");
        JsonObject u = person(r.s("name"), r.i("height"), Double.parseDouble(r.s("weight")), r.l("birthday"), r.i("gender") == 1);
        u.addProperty(key, id);
        if (!dkv) u.addProperty("password", r.s("password"));
        users.put(str(u, "token"), u);
        return env(0, str(u, "token"));
    }

    private Resp login(String email, String password) {
        JsonObject u = find("email", email);
        if (u == null) return env(-4, "User does not exist");
        if (!str(u, "password").equals(password)) return env(-3, "Wrong password");
        return env(0, loginObject(u));
    }

    private Resp addSubuser(Req r) {
        if (!users.containsKey(r.s("token"))) return env(-3, "Unknown token");
        JsonObject s = person(r.s("name"), r.i("height"), Double.parseDouble(r.s("weight")), r.l("birthday"), r.i("gender") == 1);
        s.addProperty("parent", r.s("token"));
        users.put(str(s, "token"), s);
        return env(0, subuserObject(s));
    }

    private Resp update(Req r) {
        JsonObject u = users.get(r.s("token"));
        if (u == null) return env(-3, "Unknown token");
        JsonObject n = person(r.s("name"), r.i("height"), Double.parseDouble(r.s("weight")), r.l("birthday"), r.i("gender") == 1);
        for (String k : new String[]{"name", "height", "weight", "birthday", "male"}) u.add(k, n.get(k));
        return env(0, subuserObject(u));
    }

    private Resp setPassword(String token, String password) {
        JsonObject u = users.get(token);
        if (u == null || password == null) return env(-3, "Unknown token");
        u.addProperty("password", password);
        return env(0, "Password changed");
    }

    private Resp settings(String token) {
        JsonObject u = users.get(token);
        if (u == null) return env(-3, "Unknown token");
        JsonObject o = new JsonObject();
        for (String k : new String[]{"settings", "contacts"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        return env(0, o);
    }

    /** configuration and configuration/bracelet: flat settings plus contacts, returned at login. */
    private Resp configuration(Req r, String key) {
        JsonObject u = users.get(r.s("token"));
        if (u == null) return env(-3, "Unknown token");
        JsonObject c = r.body.deepCopy();
        c.remove("token");
        u.add(key, c);
        return env(0, "Saved");
    }

    private JsonObject person(String name, int height, double weight, long birthday, boolean male) {
        JsonObject u = new JsonObject();
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("name", name);
        u.addProperty("height", height);
        u.addProperty("weight", weight);
        u.addProperty("birthday", birthday);
        u.addProperty("male", male);
        return u;
    }

    /** The login answer reads gender 0 as male; sub-users (and every request) use 1 for male. */
    private JsonObject loginObject(JsonObject u) {
        JsonObject o = subuserObject(u);
        o.addProperty("gender", u.get("male").getAsBoolean() ? 0 : 1);
        if (u.has("email")) o.addProperty("nickname", str(u, "email"));
        JsonArray subs = new JsonArray();
        for (JsonObject s : users.values()) {
            if (str(u, "token").equals(str(s, "parent"))) subs.add(subuserObject(s));
        }
        o.add("users", subs);
        for (String k : new String[]{"config", "bracelet"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        return o;
    }

    private JsonObject subuserObject(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"name", "token", "height", "weight", "birthday"}) o.add(k, u.get(k));
        o.addProperty("gender", u.get("male").getAsBoolean() ? 1 : 0);
        return o;
    }

    // ------------------------------------------------------------------ measurements and mails

    /** measurement and measurement/extended: the new server id is returned as "error". */
    private Resp addMeasurement(Req r) {
        String token = r.s("token");
        if (!users.containsKey(token)) return env(-3, "Unknown token");
        List<JsonObject> list = measurements.get(token);
        if (list == null) measurements.put(token, list = new ArrayList<>());
        for (JsonObject m : list) {
            // a record sent again after a lost answer keeps its id
            if (m.get("type").getAsInt() == r.i("type") && m.get("date").getAsLong() == r.l("date") && str(m, "value").equals(r.s("value"))) {
                return env(m.get("id").getAsInt(), "Saved");
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId++);
        m.addProperty("type", r.i("type"));
        m.addProperty("date", r.l("date"));
        m.addProperty("value", r.s("value"));
        m.addProperty("deviceName", r.s("deviceName") == null ? "" : r.s("deviceName"));
        m.addProperty("deviceAddress", r.s("deviceAddress") == null ? "" : r.s("deviceAddress"));
        list.add(m);
        return env(m.get("id").getAsInt(), "Saved");
    }

    /** Records of the token between start and end (optionally of one type), oldest first, paged. */
    private Resp measurementStats(Req r) {
        List<JsonObject> list = measurements.get(r.s("token"));
        if (!users.containsKey(r.s("token"))) return env(-3, "Unknown token");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject m : list == null ? new ArrayList<JsonObject>() : list) {
            long date = m.get("date").getAsLong();
            if (date >= r.l("start") && date <= r.l("end") && (r.s("type") == null || r.i("type") == m.get("type").getAsInt())) hits.add(m);
        }
        hits.sort((a, b) -> Long.compare(a.get("date").getAsLong(), b.get("date").getAsLong()));
        int max = r.s("maxResults") == null ? Integer.MAX_VALUE : r.i("maxResults");
        long from = r.s("page") == null ? 0 : Math.max(r.i("page") - 1, 0) * (long) max;
        JsonArray out = new JsonArray();
        for (long k = from; k < hits.size() && k < from + max; k++) out.add(hits.get((int) k));
        return env(0, out);
    }

    /** send/*: stored as a sent mail; the recipient is "email" or else the user's own address. */
    private Resp mail(Req r) {
        JsonObject u = users.get(r.s("token"));
        if (u == null) return env(-3, "Unknown token");
        JsonObject m = r.body.deepCopy();
        m.addProperty("path", r.route);
        if (!m.has("email")) {
            JsonObject owner = u.has("parent") ? users.get(str(u, "parent")) : u;
            m.addProperty("email", owner == null ? null : str(owner, "email"));
        }
        if (m.has("types")) {
            JsonArray records = new JsonArray();
            for (JsonObject rec : measurements(r.s("token"))) {
                if (m.getAsJsonArray("types").contains(rec.get("type"))) records.add(rec);
            }
            m.add("records", records);
        }
        mails.add(m);
        return env(0, "Mail sent");
    }

    /** Daily (week, month) or monthly (year) max and min of one oximeter value. */
    private Resp oximeterStats(Req r, String field) {
        String token = r.args[0];
        int range = Integer.parseInt(r.args[1]);
        LocalDate from;
        LocalDate to;
        if (range == 1) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("ddMMyyyy");
            String[] days = r.args[4].split("-");
            from = LocalDate.parse(days[0], f);
            to = LocalDate.parse(days[1], f);
        } else {
            from = LocalDate.of(Integer.parseInt(r.args[2]), range == 2 ? Integer.parseInt(r.args[3]) : 1, 1);
            to = from.plusMonths(range == 2 ? 1 : 12).minusDays(1);
        }
        TreeMap<Long, double[]> buckets = new TreeMap<>();
        for (JsonObject m : measurements(token)) {
            LocalDate day = Instant.ofEpochMilli(m.get("date").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
            JsonObject v = JsonParser.parseString(str(m, "value")).getAsJsonObject();
            if (m.get("type").getAsInt() != 7 || day.isBefore(from) || day.isAfter(to) || !v.has(field)) continue;
            double x = v.get(field).getAsDouble();
            long key = millis(range == 3 ? day.withDayOfMonth(1) : day);
            double[] b = buckets.get(key);
            buckets.put(key, b == null ? new double[]{x, x} : new double[]{Math.max(b[0], x), Math.min(b[1], x)});
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, double[]> e : buckets.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("measureDate", e.getKey());
            o.addProperty(field + "Max", e.getValue()[0]);
            o.addProperty(field + "Min", e.getValue()[1]);
            out.add(o);
        }
        return env(0, out);
    }

    // ------------------------------------------------------------------ prescriptions and reminders

    /** The new prescription id is returned as "error". */
    private Resp newPrescription(Req r) {
        String token = r.s("userid");
        if (!users.containsKey(token)) return env(-3, "Unknown token");
        if (r.l("enddate") < r.l("initialdate")) return env(-8, "End date before start date");
        for (JsonElement e : select(prescriptions, "token", token, Long.MIN_VALUE, Long.MAX_VALUE)) {
            if (e.getAsJsonObject().get("initialDate").getAsLong() == r.l("initialdate")) return env(-7, "Prescription already exists");
        }
        JsonObject p = new JsonObject();
        p.addProperty("idPrescription", nextId++);
        p.addProperty("token", token);
        fill(p, r);
        prescriptions.put(p.get("idPrescription").getAsInt(), p);
        generateReminders(p, new HashMap<Long, JsonObject>());
        touch(token);
        return env(p.get("idPrescription").getAsInt(), "Created");
    }

    private Resp updatePrescription(Req r) {
        JsonObject p = prescriptions.get(r.i("idprescription"));
        if (p == null || !str(p, "token").equals(r.s("userid"))) return env(-12, "Prescription not found");
        if (r.l("enddate") < r.l("initialdate")) return env(-8, "End date before start date");
        fill(p, r);
        // reminders are built again; those at an unchanged time keep their state
        Map<Long, JsonObject> old = new HashMap<>();
        for (JsonObject m : new ArrayList<>(reminders.values())) {
            if (m.get("idprescription").getAsInt() == p.get("idPrescription").getAsInt()) {
                old.put(m.get("datereminder").getAsLong(), m);
                reminders.remove(m.get("idreminder").getAsInt());
            }
        }
        generateReminders(p, old);
        touch(str(p, "token"));
        return env(0, "Updated");
    }

    private void fill(JsonObject p, Req r) {
        p.addProperty("initialDate", r.l("initialdate"));
        p.addProperty("endDate", r.l("enddate"));
        p.addProperty("name", r.s("name"));
        p.addProperty("description", r.s("description"));
        p.addProperty("colour", r.i("colour"));
        p.addProperty("repetition", r.i("repetition"));
        p.add("contacts", r.body.has("contacts") ? r.body.get("contacts") : new JsonArray());
    }

    /**
     * Same schedule as PillTakerManager.generateRemindersFromOnline: from the start minute every
     * "repetition" hours, day by day while a day starts before the end; one reminder without
     * repetition. New reminders have state 2.
     */
    private void generateReminders(JsonObject p, Map<Long, JsonObject> old) {
        long start = minute(p.get("initialDate").getAsLong());
        long end = minute(p.get("endDate").getAsLong());
        long step = p.get("repetition").getAsInt() * 3600000L;
        List<Long> times = new ArrayList<>();
        if (step > 0) {
            long t = start;
            while (t < end) {
                LocalDate day = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate();
                long dayEnd = day.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                for (; t < dayEnd; t += step) times.add(t);
            }
        } else {
            times.add(start);
        }
        long now = System.currentTimeMillis();
        for (long t : times) {
            JsonObject m = new JsonObject();
            m.addProperty("idreminder", old.containsKey(t) ? old.get(t).get("idreminder").getAsInt() : nextId++);
            m.addProperty("idprescription", p.get("idPrescription").getAsInt());
            m.addProperty("datereminder", t);
            m.addProperty("name", str(p, "name"));
            m.addProperty("description", str(p, "description"));
            m.addProperty("colour", p.get("colour").getAsInt());
            m.addProperty("state", old.containsKey(t) ? old.get(t).get("state").getAsInt() : 2);
            m.addProperty("token", str(p, "token"));
            m.addProperty("changed", now);
            reminders.put(m.get("idreminder").getAsInt(), m);
        }
    }

    /** By reminder id, or (with "datereminder") by prescription id and minute. -9: no such reminder. */
    private Resp setState(Req r) {
        JsonObject found = null;
        for (JsonObject m : reminders.values()) {
            boolean hit = r.s("datereminder") == null
                    ? m.get("idreminder").getAsInt() == r.i("idreminder")
                    : m.get("idprescription").getAsInt() == r.i("idreminder") && m.get("datereminder").getAsLong() == minute(r.l("datereminder"));
            if (hit) found = m;
        }
        if (found == null) return env(-9, "Reminder not found");
        found.addProperty("state", r.i("state"));
        found.addProperty("colour", r.i("colour"));
        found.addProperty("changed", System.currentTimeMillis());
        touch(str(found, "token"));
        return env(0, "Saved");
    }

    private void touch(String token) {
        lastChange.put(token, System.currentTimeMillis());
    }

    // ------------------------------------------------------------------ DKV

    private JsonObject dkvAccount(Req r) {
        String token = r.auth != null && r.auth.startsWith("Bearer ") ? r.auth.substring(7) : "";
        Long expiry = accessExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) return null;
        for (JsonObject a : dkvAccounts.values()) {
            if (str(a, "userId").equals(accessTokens.get(token))) return a;
        }
        return null;
    }

    private static Resp unauthorized() {
        return new Resp(401, JSON, "{\"Message\":\"Authorization has been denied for this request.\"}");
    }

    /**
     * Profile/UserId answers a JSON string (the app strips its quotes); Profile/UserName the bare
     * name, which the app puts in the name field as it comes.
     */
    private Resp dkvProfile(Req r, String field) {
        JsonObject a = dkvAccount(r);
        if (a == null) return unauthorized();
        return "userId".equals(field) ? new Resp(200, JSON, a.get(field).toString()) : new Resp(200, "text/plain; charset=utf-8", str(a, field));
    }

    private Resp addIndicators(Req r) {
        JsonObject a = dkvAccount(r);
        if (a == null) return unauthorized();
        JsonObject result = new JsonObject();
        JsonElement body = r.body.get("Body");
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("Datos")) {
            result.addProperty("Code", -1);
        } else {
            for (JsonElement d : body.getAsJsonObject().getAsJsonArray("Datos")) {
                JsonObject i = d.getAsJsonObject().deepCopy();
                i.addProperty("userId", str(a, "userId"));
                indicators.add(i);
            }
            result.addProperty("Code", 0);
        }
        JsonObject o = new JsonObject();
        o.add("Result", result);
        return new Resp(200, JSON, o.toString());
    }

    /**
     * OAuth2 authorization-code login page. Without (or with wrong) username/password it shows the
     * form; with a DKV account it redirects to redirect_uri?code=...(&state=...).
     */
    private Resp authorize(Req r) throws Exception {
        String redirect = r.s("redirect_uri");
        if (redirect == null) return new Resp(400, "text/plain", "redirect_uri missing");
        JsonObject a = r.s("username") == null ? null : dkvAccounts.get(r.s("username"));
        // The login page accepts any client_id and response_type and redirects to whatever
        // redirect_uri the request names, unlike an OAuth 2.0 authorization server, which checks
        // the client and its registered redirect URI and answers an unsupported response_type with
        // an error.
        if (a != null && str(a, "password").equals(r.s("password"))) {
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, str(a, "userId"));
            Resp resp = new Resp(302, null, null);
            resp.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (r.s("state") == null ? "" : "&state=" + URLEncoder.encode(r.s("state"), "UTF-8"));
            return resp;
        }
        StringBuilder html = new StringBuilder("<html><body><form method=\"get\" action=\"/dkv/oauth/authorize\">");
        for (String k : new String[]{"response_type", "client_id", "redirect_uri", "state"}) {
            if (r.s(k) != null) html.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(escape(r.s(k))).append("\">");
        }
        html.append(r.s("username") == null ? "" : "<p>Wrong user or password</p>")
                .append("<input name=\"username\"><input name=\"password\" type=\"password\"><button type=\"submit\">Login</button></form></body></html>");
        return new Resp(r.s("username") == null ? 200 : 401, "text/html; charset=utf-8", html.toString());
    }

    /** grant_type authorization_code (code) or refresh_token (refresh_token; refresh tokens are single use). */
    private Resp token(Req r) {
        String grant = r.s("grant_type");
        String userId = null;
        // A code is exchanged on its own, with no client authentication, client_id or
        // redirect_uri, unlike an OAuth 2.0 token endpoint, which checks that the code was issued
        // to that client and that the redirect_uri matches the one used at authorization. Removing
        // the code from the map means a second exchange of the same code gets invalid_grant.
        if ("authorization_code".equals(grant) && r.s("code") != null) userId = codes.remove(r.s("code"));
        // A refresh token also needs no client authentication here, unlike OAuth 2.0, where a
        // confidential client must authenticate when it refreshes. The old refresh token is
        // removed, so replaying it gives invalid_grant.
        if ("refresh_token".equals(grant) && r.s("refresh_token") != null) userId = refreshTokens.remove(r.s("refresh_token"));
        if (userId == null) return new Resp(400, JSON, "{\"error\":\"invalid_grant\"}");
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, userId);
        accessExpiry.put(access, System.currentTimeMillis() + tokenLifetime * 1000L);
        refreshTokens.put(refresh, userId);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", tokenLifetime);
        o.addProperty("refresh_token", refresh);
        return new Resp(200, JSON, o.toString());
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject find(String field, String value) {
        for (JsonObject u : users.values()) {
            if (value != null && value.equals(str(u, field))) return u;
        }
        return null;
    }

    /** Entries whose key field equals value and whose date (datereminder / initialDate) lies in [from, to]. */
    private static JsonArray select(Map<Integer, JsonObject> map, String key, String value, long from, long to) {
        JsonArray out = new JsonArray();
        for (JsonObject o : map.values()) {
            long date = (o.has("datereminder") ? o.get("datereminder") : o.get("initialDate")).getAsLong();
            if (value.equals(str(o, key)) && date >= from && date <= to) out.add(o);
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<JsonObject> copy(Iterable<? extends JsonElement> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list) out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    private static long minute(long t) {
        return t - Math.floorMod(t, 60000L);
    }

    private static long millis(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static JsonObject formObject(String raw) throws Exception {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : form(raw.trim()).entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }
}
