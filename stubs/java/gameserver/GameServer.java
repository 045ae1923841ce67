/*
 * Stand-in for the game server (not part of this project): an HTTP server on 127.0.0.1 that
 * answers the app's calls in util/Xt's encoding. It hands out device ids, holds one release
 * (the update info; md5, size and url come from the APK file it serves) and a list of goods,
 * and records the path of every request.
 */
package gameserver;

import com.dorrira.app.fzjh.util.HttpUtil;
import com.dorrira.app.fzjh.util.Md5;
import com.dorrira.app.fzjh.util.Xt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GameServer {
    public static final String APK_PATH = "/download/app.apk";

    /** The update info; md5, size and url are added from apk unless set here. */
    public volatile JSONObject release;
    /** item key -> {"name", "real_price"} */
    public volatile JSONObject goods;
    /** Paths that answer errcode 1. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    /** Paths of the requests received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File apk;
    private final Xt xt = new Xt(null);
    private String base;

    public GameServer(File apk) {
        this.apk = apk;
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and answers the base URL. */
    public String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        reset();
        return base;
    }

    /** Back to the release it starts with (version 1, nothing newer), two goods and no requests. */
    public void reset() {
        try {
            release = new JSONObject().put("versionCode", 1).put("versionName", "1.0.0").put("updateWay", "local")
                    .put("isOpen", "yes").put("ads", "vungle")
                    .put("youmiAdsAppId", "youmi-app").put("youmiAdsAppSecret", "youmi-secret")
                    .put("vungleAdsAppId", "vungle-app").put("unityAdsAppId", "unity-app")
                    .put("weixinAppId", "wx0123456789abcdef").put("payChannel", "yyh-server")
                    .put("shareLink", base + "/share").put("shareTitle", "share title")
                    .put("shareContent", "share content");
            goods = new JSONObject()
                    .put("gold_60", new JSONObject().put("name", "60 gold").put("real_price", 6.99))
                    .put("gold_300", new JSONObject().put("name", "300 gold").put("real_price", 30.0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        failing.clear();
        requests.clear();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        try {
            if (APK_PATH.equals(path)) {
                body = read(new FileInputStream(apk));
            } else {
                JSONObject reply = failing.contains(path) ? error(1, "refused") : reply(path, exchange);
                if (reply == null) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                body = xt.encrypt(reply.toString()).getBytes("UTF-8");
            }
        } catch (JSONException e) {
            body = xt.encrypt(error(1, e.getMessage()).toString()).getBytes("UTF-8");
        }
        send(exchange, 200, body);
    }

    private JSONObject reply(String path, HttpExchange exchange) throws IOException, JSONException {
        String request = xt.decrypt(new String(read(exchange.getRequestBody()), "UTF-8"));
        switch (path) {
            case "/api/get_uuid":
                return ok(new JSONObject().put("uuid", UUID.randomUUID().toString().replace("-", "")));
            case "/api/update_uuid":
                String uuid = new JSONObject(request).optString("new_uuid");
                return uuid.isEmpty() ? error(1, "no new_uuid") : ok(new JSONObject());
            case "/api/get_update_info":
                JSONObject data = new JSONObject(release.toString());
                if (!data.has("url")) {
                    data.put("url", base + APK_PATH);
                }
                if (!data.has("md5")) {
                    data.put("md5", Md5.md5sum(apk.getAbsolutePath()));
                }
                if (!data.has("size")) {
                    data.put("size", apk.length() / 1024);
                }
                return ok(data);
            case "/api/get_good_info":
                if (exchange.getRequestHeaders().getFirst(HttpUtil.HEADER_WEB_TIME) == null) {
                    return error(2, "no web time");
                }
                String key = new JSONObject(request).getString("key");
                if (!goods.has(key)) {
                    return error(3, "no such goods: " + key);
                }
                return ok(new JSONObject().put("goods", goods.getJSONObject(key))
                        .put("orderId", UUID.randomUUID().toString()));
            default:
                return null;
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("errcode", 0).put("data", data);
    }

    private static JSONObject error(int errcode, String message) {
        try {
            return new JSONObject().put("errcode", errcode).put("errmsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
