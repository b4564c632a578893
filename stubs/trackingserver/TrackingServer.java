/*
 * Stand-in for the tracking server (it commands vehicles by SMS, so it is not rebuilt here). It
 * answers the app's form POSTs by info_code from the data in server-data.json beside this file,
 * and serves the image files that the data names, from this folder and from the app's assets.
 * Tests and the start run it in-process on a free loopback port.
 */
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class TrackingServer implements HttpHandler {
    public static final String FOLDER = "stubs/trackingserver";
    private static final String[] FILE_ROOTS = {FOLDER, "src/main/assets"};

    private final HttpServer server;
    /** The whole data set; a login, logout or read notification changes it in memory only. */
    public final JSONObject data;
    /** The fields of the last request of each info_code. */
    public final Map<String, Map<String, String>> lastRequest = new HashMap<String, Map<String, String>>();

    public TrackingServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "server-data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** What MyApplication.host is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> fields = new HashMap<String, String>();
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                String reply;
                synchronized (this) {
                    lastRequest.put(fields.get("info_code"), fields);
                    reply = answer(fields).toString();
                }
                send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
            } else {
                for (String root : FILE_ROOTS) {
                    File base = new File(root).getCanonicalFile();
                    File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
                    if (file.getPath().startsWith(base.getPath() + File.separator) && file.isFile()) {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                        return;
                    }
                }
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception ex) {
            send(exchange, 500, ex.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject refuse(String text) throws Exception {
        return new JSONObject().put("what", "error").put("result_text", text);
    }

    private JSONObject answer(Map<String, String> f) throws Exception {
        if (!data.getString("pass_code").equals(f.get("pass_code"))) return refuse("Wrong pass code");
        String code = f.get("info_code");
        JSONObject user = data.getJSONObject("user");
        boolean sameUser = user.getString("client").equals(f.get("client")) && user.getString("username").equals(f.get("username"));
        JSONObject ok = new JSONObject().put("what", "ok");

        if ("Device_loginBTTSM".equals(code)) {
            if (!sameUser || !user.getString("password").equals(f.get("password"))) return refuse("Wrong client, username or password");
            user.put("user_token", "token-" + System.nanoTime());
            return ok.put("user_token", user.getString("user_token")).put("user_data", user.getJSONObject("user_data"));
        }
        if (!sameUser || user.getString("user_token").equals("") || !user.getString("user_token").equals(f.get("user_token"))) {
            return refuse("Please log in");
        }
        if ("Device_registerBTTSMDevice".equals(code)) {
            return ok.put("user_data", user.getJSONObject("user_data")).put("custom_datetime_range", data.getJSONArray("custom_datetime_range"));
        } else if ("Device_logoutBTTSM".equals(code)) {
            user.put("user_token", "");
            return ok;
        } else if ("Track_getCurrentVehicles".equals(code)) {
            return ok.put("vehicles", data.getJSONArray("vehicles"));
        } else if ("Geometry_getPOIList".equals(code)) {
            return ok.put("pois", data.getJSONArray("pois"));
        } else if ("Notification_getLast".equals(code)) {
            JSONArray all = data.getJSONArray("notifications"), records = new JSONArray();
            int unread = 0;
            for (int i = 0; i < all.length(); i++) {
                if (i < Integer.parseInt(f.get("num"))) records.put(all.getJSONObject(i));
                if (all.getJSONObject(i).getString("read1").equals("N")) unread++;
            }
            return ok.put("records", records).put("num", unread);
        } else if ("Notification_read".equals(code)) {
            JSONArray all = data.getJSONArray("notifications");
            for (int i = 0; i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                if (n.getString("vehicle_id").equals(f.get("vehicle_id")) && n.getString("notification_type").equals(f.get("notification_type"))
                        && n.getString("ref_id").equals(f.get("ref_id"))) {
                    n.put("read1", "Y");
                    return ok;
                }
            }
            return refuse("No such notification");
        } else if ("Notification_sendSMSCommand".equals(code)) {
            // Checks only that the vehicle exists and that the command is STOP or CANCEL_STOP,
            // then answers ok; no SMS goes out and nothing about the vehicle changes, unlike the
            // server this stands in for, which commands vehicles by SMS.
            if (vehicle(f.get("id")) == null) return refuse("Unknown vehicle");
            if (!"STOP".equals(f.get("vcommand")) && !"CANCEL_STOP".equals(f.get("vcommand"))) return refuse("Unknown command");
            return ok;
        } else if ("HData_getTrackHistory".equals(code)) {
            return history(f, ok);
        }
        return refuse("Unknown info_code");
    }

    private JSONObject vehicle(String id) throws Exception {
        JSONArray vehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getString("id").equals(id)) return vehicles.getJSONObject(i);
        }
        return null;
    }

    /**
     * A named range gives all of the vehicle's records; specific_date_time gives those from
     * startHdate startHtime to endHdate endHtime, the dates dd/MM/yyyy in the Buddhist year.
     */
    private JSONObject history(Map<String, String> f, JSONObject ok) throws Exception {
        if (vehicle(f.get("vehicle_id")) == null) return refuse("Unknown vehicle");
        JSONArray all = data.getJSONObject("history").optJSONArray(f.get("vehicle_id"));
        JSONArray records = new JSONArray();
        String range = f.get("custom_datetime_range");
        String filterText = null;
        JSONArray ranges = data.getJSONArray("custom_datetime_range");
        for (int i = 0; i < ranges.length(); i++) {
            if (ranges.getJSONObject(i).getString("name").equals(range)) filterText = ranges.getJSONObject(i).getString("text");
        }
        if (filterText == null) return refuse("Unknown range");

        String from = "", to = "";
        if (range.equals("specific_date_time")) {
            from = gregorian(f.get("startHdate")) + " " + f.get("startHtime");
            to = gregorian(f.get("endHdate")) + " " + f.get("endHtime");
            filterText = f.get("startHdate") + " " + f.get("startHtime") + " - " + f.get("endHdate") + " " + f.get("endHtime");
        }
        for (int i = 0; all != null && i < all.length(); i++) {
            String time = all.getJSONObject(i).getString("recorded_time").substring(0, 16);
            if (from.equals("") || (time.compareTo(from) >= 0 && time.compareTo(to) <= 0)) records.put(all.getJSONObject(i));
        }
        return ok.put("records", records).put("filter_text", filterText);
    }

    /** "17/12/2569" gives "2026-12-17". */
    private static String gregorian(String buddhistDate) throws Exception {
        String[] d = buddhistDate.split("/");
        String date = (Integer.parseInt(d[2]) - 543) + "-" + d[1] + "-" + d[0];
        new SimpleDateFormat("yyyy-MM-dd").parse(date);
        return date;
    }
}
