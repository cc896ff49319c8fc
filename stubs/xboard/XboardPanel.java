// Stand-in for the Xboard panel (the sign-in and billing server the app talks to): an HTTPS server on
// loopback with in-memory state seeded from panel-data.json beside this file. Nothing is marked paid or
// credited unless a test calls payOrder / creditRecharge. Start it alone with the main method (README).
package xboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class XboardPanel {

    public static final String BOOTSTRAP_PATH = "/examplenet/bs-bootstrap.json";
    private static final String STORE_PASS = "changeit";
    private static final long GB = 1L << 30;
    private static final String NOTICE_IMAGE = "/images/notice.png";

    private final HttpsServer server;
    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> recharges = new LinkedHashMap<>();
    private final Map<JSONObject, JSONObject> owner = new HashMap<>();
    private final List<JSONObject> nodes = new ArrayList<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair listKey;
    private String bootstrapList;
    private int seq;

    /** Starts on loopback; port 0 takes any free port. */
    public static XboardPanel start(int port) throws Exception {
        return new XboardPanel(port);
    }

    private XboardPanel(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(
                new File(System.getProperty("xboard.data", "stubs/xboard/panel-data.json")).toPath()), StandardCharsets.UTF_8));
        long now = now();
        JSONArray seeded = data.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject u = new JSONObject(seeded.getJSONObject(i).toString());
            u.put("id", i + 1).put("uuid", hex(16)).put("token", hex(16)).put("created_at", now);
            u.put("expired_at", u.has("expire_days") ? now + u.optLong("expire_days") * 86400 : JSONObject.NULL);
            JSONObject plan = plan(u.optLong("plan_id"));
            u.put("transfer_enable", plan == null ? 0 : plan.optLong("transfer_enable") * GB);
            for (String list : new String[]{"auto_renew_records", "auto_renew_failures"}) {
                JSONArray a = u.optJSONArray(list);
                for (int j = 0; a != null && j < a.length(); j++) {
                    a.getJSONObject(j).put("created_at", now - a.getJSONObject(j).optLong("days_ago") * 86400);
                }
            }
            users.add(u);
        }
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            nodes.add(new JSONObject(servers.getJSONObject(i).toString()).put("server", "127.0.0.1"));
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        listKey = gen.generateKeyPair();

        File keyStore = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The app's HTTP client trusts this certificate through the JVM's trust-store setting.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.start();
        bootstrapList = signedList(1, now + 86400, List.of(origin()));
    }

    /** The certificate for localhost, made with keytool into target/ on first start. */
    private static File keyStore() throws Exception {
        File f = new File("target/xboard-panel.p12");
        if (f.exists()) return f;
        f.getParentFile().mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "panel", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", f.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        // Also as a trusted certificate entry, the form a trust store is read in.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        ks.setCertificateEntry("trusted", ks.getCertificate("panel"));
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
            ks.store(out, STORE_PASS.toCharArray());
        }
        return f;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String origin() {
        return "https://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------- calls for tests ----------

    /** Marks a pending order paid and gives its owner the plan. */
    public synchronized void payOrder(String tradeNo) throws Exception {
        JSONObject o = orders.get(tradeNo);
        if (o == null || o.optInt("status") != 0) throw new IllegalStateException("no pending order " + tradeNo);
        settle(o);
    }

    /** Marks a pending recharge paid and credits amount plus bonus to the balance. */
    public synchronized void creditRecharge(String tradeNo) throws Exception {
        JSONObject r = recharges.get(tradeNo);
        if (r == null || r.optInt("status") != 0) throw new IllegalStateException("no pending recharge " + tradeNo);
        r.put("status", 1);
        JSONObject u = owner.get(r);
        u.put("balance", u.optLong("balance") + r.optLong("amount") + r.optLong("bonus_amount"));
    }

    /** The last email-change code sent to [newEmail], or null. */
    public synchronized String emailCode(String newEmail) {
        return emailCodes.get(newEmail.toLowerCase());
    }

    /** Puts a finished auto-renew record of [kind] ("auto_renew"/"auto_reset"), or a failure for want of
     *  balance, dated now at the head of [email]'s history. */
    public synchronized void addAutoRenewEvent(String email, String kind, boolean failed) throws Exception {
        JSONObject u = byEmail(email);
        String list = failed ? "auto_renew_failures" : "auto_renew_records";
        JSONObject row = failed ? new JSONObject().put("reason", "insufficient_balance")
                : new JSONObject().put("status", 3).put("amount_fen", 1500);
        JSONArray rows = new JSONArray().put(row.put("kind", kind).put("created_at", now()));
        JSONArray old = u.optJSONArray(list);
        for (int i = 0; old != null && i < old.length(); i++) rows.put(old.get(i));
        u.put(list, rows);
    }

    /** Adds or moves the subscription node [name]. */
    public synchronized void setNode(String name, String server, int port) throws Exception {
        JSONObject n = nodes.stream().filter(x -> x.optString("name").equals(name)).findFirst().orElse(null);
        if (n == null) {
            n = new JSONObject().put("name", name).put("type", "ss").put("cipher", "aes-128-gcm").put("tags", new JSONArray());
            nodes.add(n);
        }
        n.put("server", server).put("port", port);
    }

    public synchronized void removeNode(String name) {
        nodes.removeIf(x -> x.optString("name").equals(name));
    }

    /** Publishes [version] as the panel's current Android app version. */
    public synchronized void setAppVersion(String version) throws Exception {
        data.getJSONObject("app_version").put("android_version", version);
    }

    /** A bootstrap list signed with this panel's own list key (not one the app pins). */
    public String signedList(int v, long notAfter, List<String> panels) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(listKey.getPrivate());
        s.update(("ipc-bootstrap.v1\nv=" + v + "\nnot_after=" + notAfter + "\npanels="
                + String.join("|", panels) + "\n").getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("v", v).put("not_after", notAfter).put("panels", new JSONArray(panels))
                .put("sig", Base64.getEncoder().encodeToString(s.sign())).toString();
    }

    /** SPKI DER of the list key. */
    public byte[] listPublicKey() {
        return listKey.getPublic().getEncoded();
    }

    public synchronized void setBootstrapList(String body) {
        bootstrapList = body;
    }

    // ---------- HTTP ----------

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void exchange(HttpExchange ex) {
        int code = 200;
        String type = "application/json";
        String out;
        byte[] image = null;
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
                if (path.equals(BOOTSTRAP_PATH)) {
                    out = bootstrapList;
                } else if (path.equals("/api/v1/client/subscribe")) {
                    JSONObject u = byToken(q.get("token"));
                    if (!active(u)) throw new Fail(403, "Subscription is not available");
                    ex.getResponseHeaders().add("Subscription-Userinfo", "upload=" + u.optLong("u") + "; download="
                            + u.optLong("d") + "; total=" + u.optLong("transfer_enable") + "; expire=" + u.optLong("expired_at"));
                    // Always Clash YAML, whatever the client's user agent or flag; Xboard picks
                    // the subscription format from those.
                    type = "text/yaml; charset=utf-8";
                    out = clash();
                } else if (path.equals(NOTICE_IMAGE)) {
                    type = "image/png";
                    out = "";
                    image = noticeImage();
                } else if (path.startsWith("/api/v1/")) {
                    out = api(path.substring(7), ex.getRequestHeaders().getFirst("Authorization"), q, body).toString();
                } else {
                    throw new Fail(404, "Not found");
                }
            }
        } catch (Fail f) {
            code = f.code;
            out = failBody(f.getMessage());
        } catch (Exception e) {
            code = 500;
            out = failBody(String.valueOf(e));
        }
        try {
            byte[] bytes = image != null ? image : out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    /** A 48x24 two-colour PNG drawn on each request (the notice's image). */
    private static byte[] noticeImage() throws Exception {
        BufferedImage img = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 24; y++) img.setRGB(x, y, x < 24 ? 0xFFCC00 : 0x0033CC);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String failBody(String message) {
        return "{\"status\":\"fail\",\"message\":" + JSONObject.quote(message) + "}";
    }

    private String clash() throws Exception {
        StringBuilder sb = new StringBuilder("proxies:\n");
        for (JSONObject n : nodes) {
            List<String> fields = new ArrayList<>();
            for (java.util.Iterator<String> it = n.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.equals("tags")) continue;
                Object v = n.get(k);
                fields.add(k + ": " + (v instanceof Number ? v : JSONObject.quote(String.valueOf(v))));
            }
            sb.append("  - {").append(String.join(", ", fields)).append("}\n");
        }
        return sb.toString();
    }

    private JSONObject api(String path, String auth, Map<String, String> q, JSONObject body) throws Exception {
        switch (path) {
            case "/passport/auth/login": {
                JSONObject u = byEmail(body.optString("email"));
                // Passwords are held and compared as plain text here; Xboard stores password
                // hashes and verifies against them.
                if (u == null || !u.optString("password").equals(body.optString("password"))) {
                    throw new Fail(400, "Incorrect email or password");
                }
                String token = hex(20);
                sessions.put(token, u);
                return ok(new JSONObject().put("token", u.optString("token")).put("auth_data", "Bearer " + token)
                        .put("is_admin", false));
            }
            case "/guest/plan/fetch":
                return ok(data.getJSONArray("plans"));
            case "/guest/comm/config":
                return ok(data.getJSONObject("config"));
            case "/client/app/getVersion":
                if (byToken(q.get("token")) == null) throw new Fail(403, "Token is invalid");
                return ok(data.getJSONObject("app_version"));
            default:
                break;
        }
        JSONObject u = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (u == null) throw new Fail(401, "Unauthenticated");
        JSONObject config = data.getJSONObject("config");
        switch (path) {
            case "/user/info":
                return ok(new JSONObject().put("email", u.optString("email")).put("uuid", u.optString("uuid"))
                        .put("balance", u.optLong("balance")).put("plan_id", u.opt("plan_id"))
                        .put("expired_at", u.opt("expired_at")).put("transfer_enable", u.optLong("transfer_enable"))
                        .put("created_at", u.optLong("created_at")));
            case "/user/getSubscribe": {
                JSONObject plan = u.isNull("plan_id") ? null : plan(u.optLong("plan_id"));
                return ok(new JSONObject().put("plan_id", u.opt("plan_id")).put("token", u.optString("token"))
                        .put("expired_at", u.opt("expired_at")).put("u", u.optLong("u")).put("d", u.optLong("d"))
                        .put("transfer_enable", u.optLong("transfer_enable")).put("email", u.optString("email"))
                        .put("uuid", u.optString("uuid")).put("plan", plan == null ? JSONObject.NULL : plan)
                        .put("subscribe_url", origin() + "/api/v1/client/subscribe?token=" + u.optString("token")));
            }
            case "/user/plan/fetch":
                return ok(data.getJSONArray("plans"));
            case "/user/getQuickLoginUrl": {
                String redirect = body.optString("redirect");
                // The verify code is random and stored nowhere, so this link cannot sign anyone
                // in, and an empty redirect is left out; Xboard caches the code against the user
                // for a short time and defaults the redirect to the dashboard.
                return ok(origin() + "/#/login?verify=" + hex(16)
                        + (redirect.isEmpty() ? "" : "&redirect=" + URLEncoder.encode(redirect, "UTF-8")));
            }
            case "/user/server/fetch": {
                return ok(new JSONArray(active(u) ? nodes : List.of()));
            }
            case "/user/notice/fetch": {
                // Image paths in the data are origin-relative; the app downloads what it is given as is.
                JSONArray notices = new JSONArray(data.getJSONArray("notices").toString());
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject n = notices.getJSONObject(i);
                    if (n.optString("img_url").startsWith("/")) n.put("img_url", origin() + n.optString("img_url"));
                }
                return ok(notices);
            }
            case "/user/order/getPaymentMethod":
                return ok(data.getJSONArray("payments"));
            case "/user/coupon/check":
                return ok(coupon(body.optString("code"), body.optLong("plan_id"), body.optString("period")));
            case "/user/order/save": {
                for (JSONObject o : orders.values()) {
                    if (owner.get(o) == u && o.optInt("status") == 0) {
                        throw new Fail(400, "You have an unpaid or pending order, please try again later or cancel it");
                    }
                }
                JSONObject plan = plan(body.optLong("plan_id"));
                if (plan == null) throw new Fail(400, "Subscription plan does not exist");
                String period = body.optString("period");
                if (!period.endsWith("_price") || !(plan.opt(period) instanceof Number)) {
                    throw new Fail(400, "This payment period cannot be purchased, please choose another period");
                }
                long price = plan.optLong(period);
                long discount = 0;
                JSONObject o = new JSONObject();
                String code = body.optString("coupon_code");
                if (!code.isBlank()) {
                    JSONObject c = coupon(code, plan.optLong("id"), period);
                    discount = c.optInt("type") == 1 ? c.optLong("value") : Math.round(price * c.optDouble("value") / 100);
                    discount = Math.min(discount, price);
                    o.put("coupon_id", c.optLong("id"));
                }
                long total = price - discount;
                long fromBalance = Math.min(u.optLong("balance"), total);
                u.put("balance", u.optLong("balance") - fromBalance);
                String tradeNo = tradeNo();
                o.put("trade_no", tradeNo).put("plan_id", plan.optLong("id")).put("period", period).put("status", 0)
                        .put("total_amount", total - fromBalance).put("discount_amount", discount)
                        .put("balance_amount", fromBalance).put("handling_amount", 0).put("created_at", now());
                orders.put(tradeNo, o);
                owner.put(o, u);
                return ok(tradeNo);
            }
            case "/user/order/fetch": {
                List<JSONObject> a = new ArrayList<>();
                for (JSONObject o : orders.values()) if (owner.get(o) == u) a.add(0, orderView(o));
                return ok(new JSONArray(a));
            }
            case "/user/order/check":
                return ok(order(u, q.get("trade_no")).optInt("status"));
            case "/user/order/detail":
                return ok(orderView(order(u, q.get("trade_no"))));
            case "/user/order/cancel": {
                JSONObject o = order(u, body.optString("trade_no"));
                if (o.optInt("status") != 0) throw new Fail(400, "You can only cancel pending orders");
                o.put("status", 2);
                u.put("balance", u.optLong("balance") + o.optLong("balance_amount"));
                return ok(true);
            }
            case "/user/order/checkout": {
                JSONObject o = order(u, body.optString("trade_no"));
                if (o.optInt("status") != 0) throw new Fail(400, "Order does not exist or has been paid");
                if (o.optLong("total_amount") == 0) {
                    settle(o);
                    return ok(true).put("type", -1);
                }
                JSONObject pm = payment(body.optLong("method"));
                long handling = Math.round(o.optLong("total_amount") * pm.optDouble("handling_fee_percent") / 100)
                        + pm.optLong("handling_fee_fixed");
                o.put("payment_id", pm.optLong("id")).put("handling_amount", handling);
                String tradeNo = o.optString("trade_no");
                return pm.optString("checkout").equals("url")
                        ? ok(origin() + "/pay/" + tradeNo).put("type", 1)
                        : ok("payto:" + tradeNo + "?amount=" + (o.optLong("total_amount") + handling)).put("type", 0);
            }
            case "/user/changePassword": {
                if (!u.optString("password").equals(body.optString("old_password"))) {
                    throw new Fail(400, "The old password is wrong");
                }
                if (body.optString("new_password").length() < 8) throw new Fail(400, "Password must be at least 8 characters");
                u.put("password", body.optString("new_password"));
                return ok(true);
            }
            case "/email-change/sendCode": {
                String email = newEmail(config, body.optString("new_email"));
                String code = String.format("%06d", random.nextInt(1_000_000));
                emailCodes.put(email, code);
                return ok(true);
            }
            case "/email-change/change": {
                String email = newEmail(config, body.optString("new_email"));
                if (config.optInt("email_change_require_verify") == 1
                        && !body.optString("email_code").equals(emailCodes.get(email))) {
                    throw new Fail(400, "Incorrect email verification code");
                }
                if (config.optInt("email_change_require_password") == 1
                        && !u.optString("password").equals(body.optString("current_password"))) {
                    throw new Fail(400, "Incorrect password");
                }
                long fee = Math.round(config.optDouble("email_change_fee", 0) * 100);
                if (u.optLong("balance") < fee) throw new Fail(400, "Insufficient balance");
                u.put("balance", u.optLong("balance") - fee).put("email", email);
                emailCodes.remove(email);
                return ok(new JSONObject().put("email", email).put("fee_fen", fee));
            }
            case "/user/auto-renew/settings": {
                if (config.optInt("auto_renew_enabled") != 1) throw new Fail(400, "Auto-renew is disabled");
                for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals("auto_renew") && !k.equals("auto_reset")) throw new Fail(400, "Unknown setting " + k);
                    u.put(k, body.getBoolean(k));
                }
                return ok(new JSONObject().put("auto_renew", u.optBoolean("auto_renew"))
                        .put("auto_reset", u.optBoolean("auto_reset")));
            }
            case "/user/auto-renew/records":
            case "/user/auto-renew/failures": {
                JSONArray all = u.optJSONArray(path.endsWith("records") ? "auto_renew_records" : "auto_renew_failures");
                if (all == null) all = new JSONArray();
                int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
                int per = Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "20")));
                JSONArray slice = new JSONArray();
                for (int i = (page - 1) * per; i < Math.min(all.length(), page * per); i++) slice.put(all.get(i));
                return ok(new JSONObject().put("current_page", page).put("per_page", per).put("total", all.length())
                        .put("last_page", Math.max(1, (all.length() + per - 1) / per)).put("data", slice));
            }
            case "/user/recharge/create": {
                if (config.optInt("recharge_enabled") != 1) throw new Fail(400, "Recharge is disabled");
                long amount = Math.round(body.optDouble("amount", 0) * 100);
                if (amount < Math.round(config.optDouble("recharge_min_amount") * 100)
                        || amount > Math.round(config.optDouble("recharge_max_amount") * 100)) {
                    throw new Fail(400, "Recharge amount is out of range");
                }
                JSONObject pm = payment(body.optLong("payment_id"));
                String tradeNo = tradeNo();
                JSONObject r = new JSONObject().put("trade_no", tradeNo).put("amount", amount)
                        .put("bonus_amount", bonus(config, amount)).put("payment_id", pm.optLong("id"))
                        .put("status", 0).put("created_at", now());
                recharges.put(tradeNo, r);
                owner.put(r, u);
                return ok(new JSONObject(r.toString()).put("data", origin() + "/pay/" + tradeNo));
            }
            case "/user/recharge/fetch": {
                List<JSONObject> a = new ArrayList<>();
                for (JSONObject r : recharges.values()) if (owner.get(r) == u) a.add(0, r);
                return ok(new JSONArray(a));
            }
            case "/user/recharge/detail":
                return ok(recharge(u, q.get("trade_no")));
            case "/user/recharge/cancel": {
                JSONObject r = recharge(u, body.optString("trade_no"));
                if (r.optInt("status") != 0) throw new Fail(400, "You can only cancel pending recharges");
                r.put("status", 2);
                return ok(true);
            }
            case "/user/recharge/checkout": {
                JSONObject r = recharge(u, body.optString("trade_no"));
                if (r.optInt("status") != 0) throw new Fail(400, "Recharge does not exist or has been paid");
                if (body.has("payment_id")) r.put("payment_id", payment(body.optLong("payment_id")).optLong("id"));
                return ok(new JSONObject().put("trade_no", r.optString("trade_no")).put("type", 1)
                        .put("data", origin() + "/pay/" + r.optString("trade_no")));
            }
            default:
                throw new Fail(404, "Not found");
        }
    }

    // ---------- state ----------

    private void settle(JSONObject o) throws Exception {
        o.put("status", 3).put("paid_at", now());
        JSONObject u = owner.get(o);
        JSONObject plan = plan(o.optLong("plan_id"));
        String period = o.optString("period");
        if (period.equals("reset_price")) {
            u.put("u", 0).put("d", 0);
            return;
        }
        // A month is 30 days here, so a year_price order adds 12 × 30 = 360 days; Xboard adds
        // calendar months, so a year there is 365 or 366 days.
        Map<String, Integer> months = Map.of("month_price", 1, "quarter_price", 3, "half_year_price", 6,
                "year_price", 12, "two_year_price", 24, "three_year_price", 36);
        boolean same = u.optLong("plan_id", -1) == plan.optLong("id") && !u.isNull("expired_at");
        long from = same ? Math.max(now(), u.optLong("expired_at")) : now();
        u.put("plan_id", plan.optLong("id")).put("transfer_enable", plan.optLong("transfer_enable") * GB)
                .put("expired_at", months.containsKey(period) ? from + months.get(period) * 30L * 86400 : JSONObject.NULL);
    }

    private boolean active(JSONObject u) {
        // Only the plan and the expiry count here; Xboard's availability check also needs a
        // non-zero transfer_enable and a user who is not banned.
        return u != null && !u.isNull("plan_id") && (u.isNull("expired_at") || u.optLong("expired_at") > now());
    }

    private long bonus(JSONObject config, long amountFen) throws Exception {
        if (config.optInt("recharge_gift_enabled") != 1) return 0;
        if (config.optInt("recharge_gift_period_enabled") == 1) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = new Date();
            if (d.before(f.parse(config.optString("recharge_gift_start_at")))
                    || d.after(f.parse(config.optString("recharge_gift_end_at")))) return 0;
        }
        if (config.optString("recharge_gift_mode").equals("ratio")) {
            long b = (long) Math.floor(config.optDouble("recharge_gift_ratio", 0) * amountFen / 100);
            long cap = Math.round(config.optDouble("recharge_gift_cap", 0) * 100);
            return cap > 0 ? Math.min(b, cap) : b;
        }
        JSONArray tiers = config.optJSONArray("recharge_gift_tiers");
        for (int i = 0; tiers != null && i < tiers.length(); i++) {
            JSONObject t = tiers.getJSONObject(i);
            if (amountFen >= Math.round(t.optDouble("min") * 100) && amountFen <= Math.round(t.optDouble("max") * 100)) {
                return Math.round(t.optDouble("bonus") * 100);
            }
        }
        return 0;
    }

    private String newEmail(JSONObject config, String raw) {
        if (config.optInt("email_change_enabled") != 1) throw new Fail(400, "Email change is disabled");
        String email = raw.trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid email address");
        JSONArray allowed = config.optJSONArray("email_whitelist_suffix");
        boolean ok = allowed == null || allowed.length() == 0;
        for (int i = 0; !ok && i < allowed.length(); i++) {
            ok = email.endsWith("@" + allowed.optString(i).replaceFirst("^@", "").toLowerCase());
        }
        if (!ok) throw new Fail(400, "This email suffix is not allowed");
        if (byEmail(email) != null) throw new Fail(400, "Email already in use");
        return email;
    }

    private JSONObject coupon(String code, long planId, String period) throws Exception {
        JSONArray all = data.getJSONArray("coupons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            // A coupon is matched on code, plan and period only; Xboard also checks the coupon's
            // start and end times and its use limits, none of which apply here.
            if (!c.optString("code").equalsIgnoreCase(code.trim())) continue;
            JSONArray plans = c.optJSONArray("limit_plan_ids");
            if (plans != null && !has(plans, String.valueOf(planId))) {
                throw new Fail(400, "The coupon code cannot be used for this subscription");
            }
            JSONArray periods = c.optJSONArray("limit_period");
            if (periods != null && !has(periods, period)) {
                throw new Fail(400, "The coupon code cannot be used for this period");
            }
            return c;
        }
        throw new Fail(400, "Invalid coupon");
    }

    private static boolean has(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    private JSONObject orderView(JSONObject o) throws Exception {
        JSONObject v = new JSONObject(o.toString()).put("plan", plan(o.optLong("plan_id")));
        if (o.has("payment_id")) v.put("payment", payment(o.optLong("payment_id")));
        return v;
    }

    private JSONObject order(JSONObject u, String tradeNo) {
        JSONObject o = tradeNo == null ? null : orders.get(tradeNo);
        if (o == null || owner.get(o) != u) throw new Fail(400, "Order does not exist");
        return o;
    }

    private JSONObject recharge(JSONObject u, String tradeNo) {
        JSONObject r = tradeNo == null ? null : recharges.get(tradeNo);
        if (r == null || owner.get(r) != u) throw new Fail(400, "Recharge does not exist");
        return r;
    }

    private JSONObject plan(long id) {
        return find("plans", "id", id);
    }

    private JSONObject payment(long id) {
        JSONObject p = find("payments", "id", id);
        if (p == null) throw new Fail(400, "Payment method is not available");
        return p;
    }

    private JSONObject find(String list, String key, long id) {
        JSONArray a = data.optJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optLong(key, -1) == id) return a.optJSONObject(i);
        return null;
    }

    private JSONObject byEmail(String email) {
        return users.stream().filter(u -> u.optString("email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JSONObject byToken(String token) {
        return users.stream().filter(u -> u.optString("token").equals(token)).findFirst().orElse(null);
    }

    private static JSONObject ok(Object value) throws Exception {
        return new JSONObject().put("status", "success").put("data", value);
    }

    private String tradeNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++seq);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Runs the panel alone: java ... xboard.XboardPanel [port] */
    public static void main(String[] args) throws Exception {
        XboardPanel p = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Xboard panel stand-in at " + p.origin() + " (certificate: target/xboard-panel.p12)");
        Thread.currentThread().join();
    }
}
