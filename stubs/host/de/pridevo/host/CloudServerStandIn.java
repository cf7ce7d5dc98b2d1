/*
 * Seeds all state in the constructor: each object gets a random uri, the logo becomes a generated
 * one-colour PNG in the files map, every seeded measurement gets one unrequested report per
 * template, and seeded archive rows become entries with report files. One handler then serves
 * every path under the instance lock: it logs the request, answers 503 if refused, serves files
 * without login, checks Basic authorization, and routes /rest/ calls, where a null result becomes
 * 404 and a JSONException 400. The summary hashes are hex hash codes of the measurement and
 * archive lists' text.
 */
package de.pridevo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cloud REST service, with only what the app calls: Basic authorization (401 for
 * a wrong user or password; the logo and report files are plain links), the summary with change hashes, measurements with their reports
 * (list, get, update, delete), the report archive, device-memory uploads (multipart), the push
 * registration id and the logo and report files. Its state lives in memory, seeded from
 * cloud-server.json; completing a measurement turns each requested report into an archive entry
 * with a report file. Runs on a free port of 127.0.0.1, standalone through main().
 */
public class CloudServerStandIn {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final HttpServer server;
    private final String base;
    private final String user;
    private final String password;
    private final JSONObject employee;
    private final JSONObject mandator;
    private final JSONObject deviceType;
    private final JSONObject measurementType;
    private final List<JSONObject> templates = new ArrayList<>();
    private final List<JSONObject> measurements = new ArrayList<>();
    private final List<JSONObject> archive = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> uploads = new ArrayList<>();
    private final List<String> registrationIds = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private Predicate<String> refused = request -> false;
    private long clock = System.currentTimeMillis() - 3600_000L;

    public static CloudServerStandIn start() throws IOException, JSONException {
        return new CloudServerStandIn(0);
    }

    public CloudServerStandIn(int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONObject seed = new JSONObject(read(getClass().getClassLoader().getResourceAsStream("cloud-server.json")));
        user = seed.getJSONObject("user").getString("username");
        password = seed.getJSONObject("user").getString("password");
        employee = withUri(seed.getJSONObject("employee")).put("username", user);
        mandator = withUri(seed.getJSONObject("mandator"));
        files.put(mandator.getString("logo"), png(Color.decode(mandator.getString("logoColor"))));
        mandator.put("logo", base + "files/" + mandator.getString("logo"));
        deviceType = withUri(seed.getJSONObject("deviceType"));
        measurementType = withUri(seed.getJSONObject("measurementType"));
        JSONArray seedTemplates = seed.getJSONArray("reportTemplates");
        for (int i = 0; i < seedTemplates.length(); i++) {
            JSONObject template = withUri(seedTemplates.getJSONObject(i));
            template.put("fieldDescription", template.getJSONArray("fieldDescription").toString());
            templates.add(template);
        }
        JSONArray seedMeasurements = seed.getJSONArray("measurements");
        for (int i = 0; i < seedMeasurements.length(); i++) {
            JSONObject m = withUri(seedMeasurements.getJSONObject(i));
            m.put("resultfield", m.getJSONArray("resultfield").toString());
            m.put("dateChange", now());
            JSONArray reports = new JSONArray();
            for (JSONObject template : templates) {
                reports.put(new JSONObject().put("uri", UUID.randomUUID().toString()).put("requested", false)
                        .put("fieldContent", "{}").put("reportTemplate", template));
            }
            m.put("reports", reports);
            measurements.add(m);
        }
        JSONArray seedArchive = seed.getJSONArray("archive");
        for (int i = 0; i < seedArchive.length(); i++) {
            JSONObject a = seedArchive.getJSONObject(i);
            JSONObject entry = archiveEntry(templates.get(a.getInt("template")), a.getString("bezeichnung"),
                    a.getString("seriennummer"), a.getString("dateStart"), a.getString("dateStop"), a.opt("extra"),
                    a.opt("deviceExtra1"), a.opt("deviceExtra2"), a.getJSONArray("field"),
                    a.getJSONArray("resultfield").toString(), UUID.randomUUID().toString());
            entry.put("dateCreate", a.getString("dateCreate"));
            archive.add(entry);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of the REST service, as the app's "server" setting takes it. */
    public String getRestUrl() {
        return base + "rest/";
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- state, for the runs that check or change it ----

    public synchronized List<JSONObject> getMeasurements() {
        return new ArrayList<>(measurements);
    }

    public synchronized JSONObject getMeasurement(String uri) {
        for (JSONObject m : measurements)
            if (m.optString("uri").equals(uri))
                return m;
        return null;
    }

    /** Changes a measurement on the server, as another user of the cloud would. */
    public synchronized void changeMeasurement(String uri, String key, Object value) throws JSONException {
        getMeasurement(uri).put(key, value).put("dateChange", now());
    }

    public synchronized void removeMeasurement(String uri) {
        measurements.remove(getMeasurement(uri));
    }

    public synchronized List<JSONObject> getArchive() {
        return new ArrayList<>(archive);
    }

    /** Requests ("METHOD /path") that match are answered 503, as by a server that is down. */
    public synchronized void refuse(Predicate<String> requests) {
        refused = requests;
    }

    public synchronized List<JSONObject> getUploads() {
        return new ArrayList<>(uploads);
    }

    /** The requests so far, as "METHOD /path". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> getRegistrationIds() {
        return new ArrayList<>(registrationIds);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readBytes(exchange.getRequestBody());
            synchronized (this) {
                requests.add(method + " " + path);
                if (refused.test(method + " " + path)) {
                    status = 503;
                    answer = new byte[0];
                } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                    // file links carry a random name and are served like a download link, without login
                    answer = files.get(path.substring(7));
                    type = path.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
                } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/rest/")) {
                    Object result = rest(method, path.substring(6), body, exchange.getRequestHeaders().getFirst("Content-Type"));
                    if (result == null) {
                        status = 404;
                        result = new JSONObject().put("error", "not found");
                    }
                    answer = result.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    answer = new byte[0];
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private boolean authorized(String header) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    private Object rest(String method, String path, byte[] body, String contentType) throws JSONException {
        if (path.isEmpty() && method.equals("GET"))
            return new JSONObject().put("summary", summary());
        if (path.equals("measurement/") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject m : measurements)
                list.put(new JSONObject().put("uri", m.getString("uri")).put("dateChange", m.getString("dateChange")));
            return list;
        }
        if (path.startsWith("measurement/")) {
            JSONObject m = getMeasurement(path.substring(12));
            if (m == null)
                return null;
            switch (method) {
                case "GET":
                    return new JSONObject().put("measurement", m);
                case "PUT":
                    update(m, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("measurement"));
                    return new JSONObject().put("measurement", m);
                case "DELETE":
                    measurements.remove(m);
                    return new JSONArray();
            }
        }
        if (path.equals("measurementarchiv/") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject a : archive)
                list.put(new JSONObject().put("uri", a.getString("uri")).put("dateChange", a.getString("dateChange")));
            return list;
        }
        if (path.startsWith("measurementarchiv/") && method.equals("GET")) {
            for (JSONObject a : archive)
                if (a.getString("uri").equals(path.substring(18)))
                    return new JSONObject().put("measurement", a);
            return null;
        }
        if (path.equals("devicememory") && method.equals("POST")) {
            JSONObject upload = multipart(body, contentType);
            uploads.add(upload);
            return upload;
        }
        if (path.equals("gcmid/") && method.equals("POST")) {
            String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("registrationId");
            registrationIds.add(id);
            return new JSONArray().put(new JSONObject().put("registrationId", id));
        }
        return null;
    }

    private JSONObject summary() throws JSONException {
        JSONObject hash = new JSONObject()
                .put("measurement", Integer.toHexString(measurements.toString().hashCode()))
                .put("measurementArchiv", Integer.toHexString(archive.toString().hashCode()));
        return new JSONObject().put("employee", employee).put("mandator", mandator).put("changeHash", hash);
    }

    /**
     * Takes what the app sends: completed, extra, signing and each report's requested and
     * fieldContent. The app sends every report it keeps, so a report it leaves out is dropped.
     * Completing turns every requested report into an archive entry.
     */
    private void update(JSONObject m, JSONObject change) throws JSONException {
        m.put("completed", change.optBoolean("completed", false));
        m.put("extra", change.opt("extra"));
        m.put("signing", change.opt("signing"));
        JSONArray changedReports = change.optJSONArray("reports");
        JSONArray reports = m.getJSONArray("reports");
        JSONArray kept = new JSONArray();
        for (int i = 0; changedReports != null && i < changedReports.length(); i++) {
            JSONObject changed = changedReports.getJSONObject(i);
            for (int j = 0; j < reports.length(); j++) {
                JSONObject report = reports.getJSONObject(j);
                if (report.getString("uri").equals(changed.optString("__identity"))) {
                    report.put("requested", changed.optBoolean("requested", false));
                    report.put("fieldContent", changed.optString("fieldContent", "{}"));
                    kept.put(report);
                }
            }
        }
        if (changedReports != null)
            m.put("reports", reports = kept);
        m.put("dateChange", now());
        if (!m.getBoolean("completed"))
            return;
        for (int j = 0; j < reports.length(); j++) {
            JSONObject report = reports.getJSONObject(j);
            if (!report.getBoolean("requested"))
                continue;
            JSONObject template = report.getJSONObject("reportTemplate");
            JSONObject content = new JSONObject(report.optString("fieldContent", "{}"));
            JSONArray description = new JSONArray(template.getString("fieldDescription"));
            JSONArray field = new JSONArray();
            for (int k = 0; k < description.length(); k++) {
                JSONObject d = description.getJSONObject(k);
                field.put(new JSONObject().put("type", d.getString("type")).put("name", d.getString("name"))
                        .put("content", content.opt(d.getString("id"))));
            }
            archive.add(archiveEntry(template, m.getString("name"), m.getString("serialnumber"), m.getString("dateStart"),
                    m.getString("dateStop"), m.opt("extra"), m.opt("deviceExtra1"), m.opt("deviceExtra2"), field,
                    m.getString("resultfield"), m.getString("uri")));
        }
    }

    private JSONObject archiveEntry(JSONObject template, String name, String serial, String start, String stop,
                                    Object extra, Object deviceExtra1, Object deviceExtra2, JSONArray field,
                                    String resultfield, String measurementUri) throws JSONException {
        String uri = UUID.randomUUID().toString();
        String fileName = "report-" + uri + ".txt";
        StringBuilder text = new StringBuilder(template.getString("name") + "\n" + name + " (" + serial + ")\n"
                + start + " - " + stop + "\n");
        for (int i = 0; i < field.length(); i++)
            text.append(field.getJSONObject(i).getString("name")).append(": ").append(field.getJSONObject(i).opt("content")).append("\n");
        files.put(fileName, text.toString().getBytes(StandardCharsets.UTF_8));
        String date = now();
        return new JSONObject().put("uri", uri).put("dateCreate", date).put("dateChange", date)
                .put("mandator", new JSONObject().put("uri", mandator.getString("uri")).put("firma", mandator.getString("firma"))
                        .put("alias", mandator.getString("alias")))
                .put("employee", new JSONObject().put("uri", employee.getString("uri")).put("name", employee.getString("name"))
                        .put("alias", employee.getString("alias")))
                .put("deviceType", deviceType).put("measurementType", measurementType)
                .put("reportTemplate", new JSONObject().put("uri", template.getString("uri"))
                        .put("name", template.getString("name")).put("description", template.getString("description")))
                .put("measurementuri", measurementUri).put("bezeichnung", name).put("seriennummer", serial)
                .put("dateStart", start).put("dateStop", stop).put("extra", extra == null ? JSONObject.NULL : extra)
                .put("deviceExtra1", deviceExtra1 == null ? JSONObject.NULL : deviceExtra1)
                .put("deviceExtra2", deviceExtra2 == null ? JSONObject.NULL : deviceExtra2)
                .put("field", field.toString()).put("resultfield", resultfield)
                .put("ressource", base + "files/" + fileName);
    }

    /** Reads the parts of a multipart/form-data body: the JSON part as is, a file part as its size. */
    private static JSONObject multipart(byte[] body, String contentType) throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject parts = new JSONObject();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
                continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (part.substring(0, headerEnd).contains("filename="))
                parts.put(name, new JSONObject().put("size", content.length())
                        .put("gzip", content.length() > 2 && content.charAt(0) == 0x1f && content.charAt(1) == 0x8b));
            else
                parts.put(name, new JSONObject(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
        }
        return parts;
    }

    private JSONObject withUri(JSONObject object) throws JSONException {
        return object.put("uri", UUID.randomUUID().toString());
    }

    /** Each change gets a later second than the one before, so "newer" is always told apart. */
    private synchronized String now() {
        clock = Math.max(System.currentTimeMillis(), clock + 1000);
        return new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN).format(new Date(clock));
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Standalone: java ... de.pridevo.host.CloudServerStandIn [port] */
    public static void main(String[] args) throws Exception {
        CloudServerStandIn server = new CloudServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud stand-in: " + server.getRestUrl() + " (user " + server.user + ")");
    }
}
