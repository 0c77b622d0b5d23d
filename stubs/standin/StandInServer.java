/*
 * STAND-IN, NOT THE REAL SERVICE. A plain in-memory stand-in for the operator's API server
 * (https://api.charging.example: sign-in, accounts, billing, stations, charging piles, parking
 * fees) and for the parking service (https://parking-service.example:10750, POST /plcp/wapApp).
 * Neither real service can be reached here. The app is pointed at this server with the JVM's HTTPS
 * proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT) and trusts its certificate through
 * -Djavax.net.ssl.trustStore=stubs/standin/standin.p12 (PKCS12, password "standin"; a self-signed
 * stand-in certificate for the three host names). A CONNECT is answered with a TLS tunnel; of
 * plain HTTP proxy requests only GET /static/* (the stations' picUrl) is served, others are closed
 * unanswered. Requests are routed on the URI's path alone, so every host name lands here.
 *
 * It also stands in for billing: an order from accountRechargeBy* / payBy* stays unpaid
 * (orderNumQuery: status 0 on the first ask, 1 afterwards) until markPaid(orderNum) is called, as
 * the payment provider's notice would; then status 2, a top-up credits the balance (plus the
 * recharge rule's bonus) and adds a recharge record, a parking payment lets the car leave and adds
 * the stay to its history. Verification codes are printed to System.out (that is the SMS).
 *
 * Answers: {"status":0,"message":"...","data":...}, data holding just the fields the app reads;
 * errors carry a non-zero status and a Chinese message. /plcp/wapApp answers
 * {"returnCode":0|n,"returnMsg":"..."} unwrapped. /logined/* without a known token (header
 * "Authorization") answers HTTP 551. getAppVersion is not answered (404). GET /static/* answers a
 * plain picture, the stations' picUrl.
 *
 * Seed data (times relative to server start):
 *  users     demo / phone 13812345678 / password 123456: 张三, level 0, isCharge 0, balance 100.00,
 *            car model 101; charge records on day 1 of this month and the 15th of last month, a
 *            top-up record (10th of last month), a card record (day 1 of this month)
 *            fleet01 / phone 13900001111 / password 654321: 李四, level 1 (sub-account), isCharge 1
 *            (the app bars it from charging), balance 0.00, car model 201
 *  cards     8800000001 / 111111 (100.00), 8800000002 / 222222 (200.00), 8800000003 / 333333 (50.00),
 *            each usable once (8800000000, in demo's card record, is used up)
 *  rule      status 2 for the current year: each 100 gives 20, each 10 of the rest gives 1, bonus at
 *            most 30 (a 230 top-up is credited 260.00)
 *  plates    京A12345 parked at 中关村停车充电站 since 135 min before start (fee 15.00: ¥5 per started
 *            hour), 沪B67890 parked at 陆家嘴停车场 since 45 min before start (fee 5.00), 粤C24680 not
 *            parked; all three have past stays for getRecord (沪B67890's two in different months)
 *  cities    101 北京市, 102 上海市; a city's districts are those of its stations
 *  stations  1 朝阳公园充电站 (101/朝阳区), 2 中关村停车充电站 (101/海淀区), 3 陆家嘴停车场
 *            (102/浦东新区, parking only), 4 徐汇滨江充电站 (102/徐汇区, stopped); listed nearest first
 *  piles     10010001 and 10010002 (DC 60 kW, station 1), 10020001 (AC 7 kW, station 2),
 *            10040001 (DC, station 4, stopped)
 *  QR codes  http://qr.charging.example/pile?no=<pile id>, one per pile
 *  brands    1 星辰 (101 星辰E1, 102 星辰E3), 2 远航 (201 远航S5, 202 远航S7), 3 青松 (301 青松Mini)
 *
 * Run: java -cp <gson jar>:<classes> standin.StandInServer PORT
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Seeds its state, loads the PKCS12 key into a server-side TLS context, and starts an HttpServer
 * on a free loopback port that only the proxy socket on the given port forwards to. Each accepted
 * proxy connection gets its own daemon thread. That thread reads the request head up to the first
 * blank line. On CONNECT it wraps the socket in server-mode TLS, then pipes bytes both ways to the
 * inner server. handle parses the form body and routes under the server's own lock, as do markPaid
 * and verifyCode, so that lock guards all users, tokens, orders and parking state.
 */
public class StandInServer {

    private static final double BATTERY_KWH = 60, START_SOC = 30, PARK_FEE_PER_HOUR = 5;

    static class User {
        String userName, phone, password, name;
        int carModelId, level, isCharge;
        double balance;
        final List<Map<String, Object>> chargeRecords = new ArrayList<>(), rechargeRecords = new ArrayList<>(),
                cardRecords = new ArrayList<>();
    }

    static class Station {
        int id, cityId, type, status, parkSpaces;
        String name, district, address;
        double lon, lat, price;
    }

    static class Pile { String id; Station station; boolean dc; double powerKw, maxMinutes; User user; long startMs; }

    static class Parked { String carNum, stationName; long inMs; }

    /** A top-up (user set, car null) or a parking payment (car set). */
    static class Order { String orderNum; User user; Parked car; double money; boolean asked, paid; }

    /** The stand-in certificate and its key, relative to the project folder. */
    public static final String KEYSTORE = "stubs/standin/standin.p12", KEYSTORE_PASSWORD = "standin";

    private final HttpServer server;
    private final ServerSocket proxy;
    private final SSLContext tls;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String[]> cards = new HashMap<>(); // unused cards: number -> {password, money}
    private final List<Map<String, Object>> brands = new ArrayList<>();
    private final Map<Integer, String> cities = new LinkedHashMap<>();
    private final List<Station> stations = new ArrayList<>();
    private final Map<String, Pile> piles = new LinkedHashMap<>();
    private final Map<String, String> qrCodes = new HashMap<>();
    private final Map<String, Parked> parked = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> stays = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int orderSeq;

    private StandInServer(int port) throws IOException, GeneralSecurityException {
        seed();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server could not start on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    /** The payment provider's notice: the order becomes paid and takes effect. */
    public synchronized void markPaid(String orderNum) {
        Order o = orders.get(orderNum);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderNum);
        if (o.paid) return;
        o.paid = true;
        if (o.car == null) {
            o.user.balance = round2(o.user.balance + o.money + bonus(o.money));
            o.user.rechargeRecords.add(0, map("dateCreated", timeFmt.format(new Date()), "totalFee", o.money,
                    "balance", o.user.balance));
        } else if (parked.get(o.car.carNum) == o.car) {
            parked.remove(o.car.carNum);
            addStay(o.car.carNum, o.car.stationName, o.car.inMs, parkMinutes(o.car), o.money);
        }
    }

    /** The last verification code sent to this phone, or null. */
    public synchronized String verifyCode(String phone) {
        return codes.get(phone);
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server (not the real service) on 127.0.0.1:" + s.port()
                + "; start the app with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.port()
                + " -Djavax.net.ssl.trustStore=" + KEYSTORE + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in proxy");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One proxy connection, passed on to the HTTP server: after a CONNECT, what comes through the
     * TLS tunnel; for a plain picture request, the request head already read and what follows.
     */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket inner = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last = 0;
            while (last != 0x0d0a0d0a && (b = in.read()) != -1) {
                head.write(b);
                last = last << 8 | b;
            }
            String request = head.toString("ISO-8859-1");
            Socket outer = c;
            if (request.startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), false);
                tlsSocket.setUseClientMode(false);
                outer = tlsSocket;
            } else if (request.startsWith("GET ") && request.split(" ")[1].contains("/static/")) {
                inner.getOutputStream().write(head.toByteArray());
            } else {
                return; // the API answers over TLS alone
            }
            Socket from = outer;
            daemon(() -> {
                try {
                    copy(from.getInputStream(), inner.getOutputStream());
                    inner.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            copy(inner.getInputStream(), outer.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            if (path.startsWith("/static/")) { // station pictures (picUrl): a small plain image
                send(ex, 200, "image/png", picture(path));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("Authorization");
            token = token == null ? "" : token;
            int code = 200;
            Object body;
            synchronized (this) {
                User user = tokens.get(token);
                if (path.startsWith("/logined/") && user == null) {
                    code = 551;
                    body = fail(551, "登录已失效，请重新登录");
                } else if ((body = route(path, p, token, user)) == null) {
                    code = 404;
                    body = fail(404, "接口不存在");
                }
            }
            send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] picture(String path) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E7D32 + (path.hashCode() & 0x3F)));
        g.fillRect(0, 0, 160, 120);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new HashMap<>();
        if (s.isEmpty()) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return map("status", 0, "message", "成功", "data", data);
    }

    private static Map<String, Object> fail(int status, String message) {
        return map("status", status, "message", message);
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static double num(Map<String, String> p, String key, double dflt) {
        try {
            return Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---------------------------------------------------------------- endpoints

    private Object route(String path, Map<String, String> p, String token, User u) {
        switch (path) {
            case "/public/user/loginByApp.action": return login(p);
            case "/public/user/logout.action": tokens.remove(token); return ok(null);
            case "/public/user/registerGetVerifyCode.action": return sendCode(p, true);
            case "/public/user/forgetPwdGetVerifyCode.action": return sendCode(p, false);
            case "/public/user/register.action": return register(p);
            case "/public/user/resetPwd.action": return resetPwd(p);
            case "/public/carInfo/getBrands.action": return ok(brandList(false));
            case "/public/carInfo/getBrandsTree.action": return ok(brandList(true));
            case "/public/carInfo/getModel.action": return ok(models((int) num(p, "brandsId", -1)));
            case "/public/area/getCityList.action": return ok(cityList());
            case "/public/area/getDistrictList.action": return ok(districts((int) num(p, "cityId", -1)));
            case "/public/station/getStationList.action": return stationList(p);
            case "/public/parkingPay/getParkingInfo.action": return parkingInfo(p);
            case "/public/parkingPay/getRecord.action": return ok(stays.getOrDefault(plate(p), new ArrayList<>()));
            case "/public/parkingPay/payByAliApp.action": return payParking(p, u, false);
            case "/public/parkingPay/payByWxApp.action": return payParking(p, u, true);
            case "/plcp/wapApp": return wapApp(p);
            case "/logined/account/getAccountInfo.action": return ok(accountInfo(u));
            case "/logined/account/updateCardModelId.action": return updateModel(p, u);
            case "/logined/account/findRechargeRuleByUser.action": return ok(rule);
            case "/logined/account/cardRecharge.action": return cardRecharge(p, u);
            case "/logined/account/cardRechargeRecord.action":
                return ok(byMonth(u.cardRecords, "dateCreated", str(p, "rechargeMonth")));
            case "/logined/account/getRechargeRecord.action":
                return ok(byMonth(u.rechargeRecords, "dateCreated", str(p, "rechargeMonth")));
            case "/logined/account/accountRechargeByAliPay.action": return ok(order(u, null, num(p, "money", 0), false));
            case "/logined/account/accountRechargeByWxAppPay.action": return ok(order(u, null, num(p, "money", 0), true));
            case "/logined/account/orderNumQuery.action": return orderQuery(p);
            case "/logined/charge/getChargeRecord.action":
                return ok(byMonth(u.chargeRecords, "startTime", str(p, "month")));
            case "/logined/charge/getUserStatus.action": return ok(userStatus(u));
            case "/logined/charge/getPileIdByQrCode.action": return pileByQr(p);
            case "/logined/charge/startCharge.action": return startCharge(p, u);
            case "/logined/charge/queryCharge.action": return queryCharge(p, u);
            case "/logined/charge/stopCharge.action": return stopCharge(p, u);
            default: return null;
        }
    }

    // ---- users

    private User findUser(String loginName) {
        for (User u : users) if (u.phone.equals(loginName) || u.userName.equals(loginName)) return u;
        return null;
    }

    private Object login(Map<String, String> p) {
        User u = findUser(str(p, "loginName"));
        if (u == null || !u.password.equals(str(p, "password"))) return fail(1, "用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return ok(map("token", token));
    }

    private Object sendCode(Map<String, String> p, boolean forRegister) {
        String phone = str(p, "phone");
        boolean known = findUser(phone) != null;
        if (forRegister && known) return fail(2, "该手机号已注册");
        if (!forRegister && !known) return fail(3, "该手机号未注册");
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[stand-in SMS] " + phone + " 验证码 " + code);
        return ok(null);
    }

    /** Whether the request carries the verification code last sent to its phone. */
    private boolean codeMatches(Map<String, String> p) {
        String code = codes.get(str(p, "phone"));
        return code != null && code.equals(str(p, "verifyCode"));
    }

    private Object register(Map<String, String> p) {
        String phone = str(p, "phone");
        if (findUser(phone) != null) return fail(2, "该手机号已注册");
        if (!codeMatches(p)) return fail(4, "验证码错误");
        codes.remove(phone);
        addUser(phone, phone, str(p, "password"), str(p, "name"), (int) num(p, "carModelId", 0), 0, 0, 0);
        return ok(null);
    }

    private Object resetPwd(Map<String, String> p) {
        User u = findUser(str(p, "phone"));
        if (u == null) return fail(3, "该手机号未注册");
        if (!codeMatches(p)) return fail(4, "验证码错误");
        codes.remove(str(p, "phone"));
        u.password = str(p, "password");
        return ok(null);
    }

    private Map<String, Object> accountInfo(User u) {
        return map("userName", u.userName, "name", u.name, "phone", u.phone,
                "moneyStr", String.format(Locale.US, "%.2f", u.balance),
                "level", u.level, "isCharge", u.isCharge, "carModelId", u.carModelId);
    }

    private Object updateModel(Map<String, String> p, User u) {
        u.carModelId = (int) num(p, "carModelId", 0);
        return ok(null);
    }

    // ---- brands, areas, stations

    private List<Map<String, Object>> brandList(boolean tree) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : brands) {
            out.add(tree ? map("brandsName", b.get("brandsName"), "modelList", b.get("modelList"))
                    : map("id", b.get("id"), "brandsName", b.get("brandsName")));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> models(int brandsId) {
        for (Map<String, Object> b : brands)
            if (b.get("id").equals(brandsId)) return (List<Map<String, Object>>) b.get("modelList");
        return new ArrayList<>();
    }

    private List<Map<String, Object>> cityList() {
        List<Map<String, Object>> out = new ArrayList<>();
        cities.forEach((id, name) -> out.add(map("id", id, "name", name)));
        return out;
    }

    /** The districts of the city's stations, by name (the app filters by the name). */
    private List<Map<String, Object>> districts(int cityId) {
        Set<String> names = new LinkedHashSet<>();
        for (Station s : stations) if (s.cityId == cityId) names.add(s.district);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String name : names) out.add(map("name", name));
        return out;
    }

    private Object stationList(Map<String, String> p) {
        double lon = num(p, "longitude", 0), lat = num(p, "latitude", 0);
        int mode = (int) num(p, "filterMode", 0), cityId = (int) num(p, "cityId", -1);
        String keyword = decode(decode(str(p, "e"))); // the app encodes it twice
        List<Map<String, Object>> out = new ArrayList<>();
        for (Station s : stations) {
            // 0: stations whose name or address holds the keyword; 4: the city's; 5: the city's district named by the keyword
            if (mode == 0 ? s.name.contains(keyword) || s.address.contains(keyword)
                    : s.cityId == cityId && (mode == 4 || s.district.equals(keyword)))
                out.add(stationJson(s, lon, lat));
        }
        out.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
        return ok(out);
    }

    private Map<String, Object> stationJson(Station s, double lon, double lat) {
        int dcTotal = 0, dcFree = 0, acTotal = 0, acFree = 0, parkedHere = 0;
        for (Pile pl : piles.values()) {
            if (pl.station != s) continue;
            if (pl.dc) { dcTotal++; if (pl.user == null) dcFree++; } else { acTotal++; if (pl.user == null) acFree++; }
        }
        for (Parked c : parked.values()) if (c.stationName.equals(s.name)) parkedHere++;
        return map("name", s.name, "picUrl", "http://api.charging.example/static/station" + s.id + ".png",
                "type", s.type, "status", s.status,
                "DCPileFreeNum", dcFree, "DCPileTotalNum", dcTotal, "ACPileFreeNum", acFree, "ACPileTotalNum", acTotal,
                "parkSpaceFreeNum", Math.max(0, s.parkSpaces - parkedHere), "parkSpaceTotalNum", s.parkSpaces,
                "address", s.address, "distance", round2(haversineKm(lon, lat, s.lon, s.lat)),
                "costUnit", s.price > 0 ? String.format(Locale.US, "%.2f元/度", s.price) : "",
                "operator", "示例充电运营公司", "workingTime", "周一至周日00:00—24:00", "phone", "4000000000",
                "longitude", s.lon, "latitude", s.lat);
    }

    private static double haversineKm(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- money: rule, cards, records, orders

    /** The recharge rule findRechargeRuleByUser answers; a test may change its values. */
    public final Map<String, Object> rule = rule();

    private static Map<String, Object> rule() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return map("status", 2, "conditionValue", 100, "subConditionValue", 10, "conditionDiscount", 20.0,
                "subConditionDiscount", 1.0, "discountMax", 30.0,
                "startTime", year + "-01-01", "endTime", year + "-12-31");
    }

    /** The seeded rule's bonus, computed the way CashFragment shows it. */
    private static double bonus(double money) {
        return Math.min(20.0 * (int) (money / 100) + 1.0 * (int) (money % 100 / 10), 30.0);
    }

    private Object cardRecharge(Map<String, String> p, User u) {
        String num = str(p, "cardNum");
        String[] card = cards.get(num);
        if (card == null || !card[0].equals(str(p, "cardPassword"))) return fail(1, "卡号或密码错误，或该卡已使用");
        cards.remove(num);
        double money = Double.parseDouble(card[1]);
        u.balance = round2(u.balance + money);
        u.cardRecords.add(0, map("dateCreated", timeFmt.format(new Date()), "cardNum", num, "balance", u.balance,
                "money", money));
        return ok(null);
    }

    private static List<Map<String, Object>> byMonth(List<Map<String, Object>> records, String key, String month) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records) if (String.valueOf(r.get(key)).startsWith(month)) out.add(r);
        return out;
    }

    /** A new unpaid order and the data the app hands to the payment SDK. */
    private Map<String, Object> order(User u, Parked car, double money, boolean wx) {
        Order o = new Order();
        o.orderNum = "SI" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%04d", ++orderSeq);
        o.user = u;
        o.car = car;
        o.money = round2(money);
        orders.put(o.orderNum, o);
        if (!wx) {
            return map("orderString", "app_id=2000000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no="
                    + o.orderNum + "&total_amount=" + String.format(Locale.US, "%.2f", o.money)
                    + "&sign_type=RSA2&sign=" + md5("ali" + o.orderNum + o.money), "orderNum", o.orderNum);
        }
        String nonce = Long.toHexString(random.nextLong()), ts = String.valueOf(System.currentTimeMillis() / 1000);
        return map("appid", "wx00standin000000", "partnerid", "1900000000", "prepayid", "wx" + o.orderNum,
                "package", "Sign=WXPay", "noncestr", nonce, "timestamp", ts,
                "sign", md5(o.orderNum + nonce + ts).toUpperCase(Locale.US), "orderNum", o.orderNum);
    }

    /** A stand-in signature: 32 hex digits of an MD5-based UUID. */
    private static String md5(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private Object orderQuery(Map<String, String> p) {
        Order o = orders.get(str(p, "orderNum"));
        if (o == null) return fail(1, "订单不存在");
        int status = o.paid ? 2 : (o.asked ? 1 : 0);
        o.asked = true;
        return ok(map("status", status));
    }

    // ---- parking

    private static String plate(Map<String, String> p) {
        return str(p, "carNum").toUpperCase(Locale.US);
    }

    private static int parkMinutes(Parked c) {
        return (int) ((System.currentTimeMillis() - c.inMs) / 60000);
    }

    private static double parkFee(int minutes) {
        return Math.ceil(minutes / 60.0) * PARK_FEE_PER_HOUR;
    }

    private Object parkingInfo(Map<String, String> p) {
        Parked c = parked.get(plate(p));
        if (c == null) return ok(map("result", 1, "returnMsg", "未查询到该车辆的停车信息"));
        int minutes = parkMinutes(c);
        return ok(map("result", map("carNum", c.carNum, "stationName", c.stationName,
                "inParkTime", timeFmt.format(new Date(c.inMs)), "parkTime", minutes,
                "receivableMoney", parkFee(minutes))));
    }

    private void addStay(String carNum, String stationName, long inMs, int minutes, double money) {
        stays.computeIfAbsent(carNum, k -> new ArrayList<>()).add(0, map("inParkTime", timeFmt.format(new Date(inMs)),
                "stationName", stationName, "carNum", carNum, "parkTime", minutes, "money", money));
    }

    private Object payParking(Map<String, String> p, User u, boolean wx) {
        Parked c = parked.get(plate(p));
        if (c == null) return fail(1, "该车辆不在停车场");
        return ok(order(u, c, parkFee(parkMinutes(c)), wx));
    }

    private Object wapApp(Map<String, String> p) {
        User u = findUser(str(p, "userName"));
        String license = str(p, "license").toUpperCase(Locale.US);
        if (u == null || !u.password.equals(str(p, "password")))
            return map("returnCode", 1, "returnMsg", "用户名或密码错误");
        return map("returnCode", 0, "returnMsg", "车牌" + license + "优惠登记成功");
    }

    // ---- charging

    private Map<String, Object> userStatus(User u) {
        List<String> ids = new ArrayList<>();
        for (Pile pl : piles.values()) if (pl.user == u) ids.add(pl.id);
        return map("type", Math.min(ids.size(), 2), "pileId", ids); // 0 idle, 1 one pile, 2 several
    }

    private Object pileByQr(Map<String, String> p) {
        String pileId = qrCodes.get(decode(str(p, "qrCode"))); // the app encodes it once more
        return pileId == null ? fail(1, "无效的二维码") : ok(map("pileId", pileId));
    }

    private Object startCharge(Map<String, String> p, User u) {
        Pile pl = piles.get(str(p, "pileId"));
        if (pl == null) return fail(1, "充电桩不存在");
        if (pl.station.status != 1) return fail(2, "该电站已停止运营");
        if (pl.user != null) return fail(3, pl.user == u ? "该充电桩已在充电" : "该充电桩正在使用中");
        if (u.balance <= 0) return fail(5, "账户余额不足，请先充值");
        double full = (100 - START_SOC) / 100 * BATTERY_KWH / pl.powerKw * 60, max = full;
        switch ((int) num(p, "chargeType", 0)) {
            case 1: { // by time, minutes
                double t = num(p, "time", -1);
                if (!(t > 0)) return fail(6, "充电时间有误");
                max = Math.min(t, full);
                break;
            }
            case 2: { // by energy, kWh
                double d = num(p, "degree", -1);
                if (!(d > 0)) return fail(6, "充电电量有误");
                max = Math.min(d / pl.powerKw * 60, full);
                break;
            }
            default: // until full
        }
        pl.user = u;
        pl.startMs = System.currentTimeMillis();
        pl.maxMinutes = max;
        return ok(null);
    }

    /** The running charge so far: {minutes, kWh, cost}, or null when u is not charging at the pile given. */
    private double[] chargeSoFar(Pile pl, User u) {
        if (pl == null || pl.user != u) return null;
        double minutes = Math.min((System.currentTimeMillis() - pl.startMs) / 60000.0, pl.maxMinutes);
        double kwh = pl.powerKw * minutes / 60;
        return new double[]{minutes, kwh, round2(kwh * pl.station.price)};
    }

    private Object queryCharge(Map<String, String> p, User u) {
        Pile pl = piles.get(str(p, "pileId"));
        double[] c = chargeSoFar(pl, u);
        if (c == null) return fail(1, "该充电桩未在充电");
        return ok(map("balance", round2(u.balance - c[2]), "chargedTime", Math.floor(c[0]),
                "remainTime", Math.ceil(pl.maxMinutes - c[0]), "soc", Math.floor(START_SOC + c[1] / BATTERY_KWH * 100),
                "costUnit", pl.station.price, "costMoney", c[2]));
    }

    private Object stopCharge(Map<String, String> p, User u) {
        Pile pl = piles.get(str(p, "pileId"));
        double[] c = chargeSoFar(pl, u);
        if (c == null) return fail(1, "该充电桩未在充电");
        u.balance = round2(u.balance - c[2]);
        u.chargeRecords.add(0, map("startTime", timeFmt.format(new Date(pl.startMs)), "endTime", timeFmt.format(new Date()),
                "userName", u.userName, "pileId", pl.id, "degree", round2(c[1]), "chargedTime", Math.floor(c[0]),
                "money", c[2]));
        pl.user = null;
        return ok(null);
    }

    // ---------------------------------------------------------------- seed data

    private User addUser(String userName, String phone, String password, String name,
                         int model, int level, int isCharge, double balance) {
        User u = new User();
        u.userName = userName; u.phone = phone; u.password = password; u.name = name;
        u.carModelId = model; u.level = level; u.isCharge = isCharge; u.balance = balance;
        users.add(u);
        return u;
    }

    private void addStation(String name, int cityId, String district, String address, double lon, double lat,
                            int type, int status, int parkSpaces, double price) {
        Station s = new Station();
        s.id = stations.size() + 1; s.name = name; s.cityId = cityId; s.district = district; s.address = address;
        s.lon = lon; s.lat = lat; s.type = type; s.status = status; s.parkSpaces = parkSpaces; s.price = price;
        stations.add(s);
    }

    private void addPile(String id, int stationId, boolean dc) {
        Pile pl = new Pile();
        pl.id = id; pl.station = stations.get(stationId - 1); pl.dc = dc; pl.powerKw = dc ? 60 : 7;
        piles.put(id, pl);
        qrCodes.put("http://qr.charging.example/pile?no=" + id, id);
    }

    private void parkCar(String carNum, String stationName, long inMs) {
        Parked c = new Parked();
        c.carNum = carNum; c.stationName = stationName; c.inMs = inMs;
        parked.put(carNum, c);
    }

    /** "yyyy-MM-" of this month (0) or an earlier one (-1, ...). */
    private static String month(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-", Locale.US).format(c.getTime());
    }

    private void seed() {
        User demo = addUser("demo", "13812345678", "123456", "张三", 101, 0, 0, 100.00);
        addUser("fleet01", "13900001111", "654321", "李四", 201, 1, 1, 0.00);
        String m0 = month(0), m1 = month(-1);
        demo.chargeRecords.add(map("startTime", m0 + "01 09:00:00", "endTime", m0 + "01 10:30:00", "userName", "demo",
                "pileId", "10010001", "degree", 30.5, "chargedTime", 90, "money", 48.80));
        demo.chargeRecords.add(map("startTime", m1 + "15 20:00:00", "endTime", m1 + "15 21:00:00", "userName", "demo",
                "pileId", "10020001", "degree", 7.0, "chargedTime", 60, "money", 11.20));
        demo.rechargeRecords.add(map("dateCreated", m1 + "10 12:00:00", "totalFee", 100.0, "balance", 110.0));
        demo.cardRecords.add(map("dateCreated", m0 + "01 08:00:00", "cardNum", "8800000000", "balance", 148.80,
                "money", 50.0));

        cards.put("8800000001", new String[]{"111111", "100"});
        cards.put("8800000002", new String[]{"222222", "200"});
        cards.put("8800000003", new String[]{"333333", "50"});

        String[][] brandSeed = {{"1", "星辰", "101", "星辰E1", "102", "星辰E3"},
                {"2", "远航", "201", "远航S5", "202", "远航S7"}, {"3", "青松", "301", "青松Mini"}};
        for (String[] b : brandSeed) {
            List<Map<String, Object>> ms = new ArrayList<>();
            for (int i = 2; i < b.length; i += 2) ms.add(map("id", Integer.parseInt(b[i]), "modelName", b[i + 1]));
            brands.add(map("id", Integer.parseInt(b[0]), "brandsName", b[1], "modelList", ms));
        }
        cities.put(101, "北京市");
        cities.put(102, "上海市");

        // type 1 parking, 2 charging, 3 both; status 1 running, 0 stopped
        addStation("朝阳公园充电站", 101, "朝阳区", "北京市朝阳区朝阳公园南路1号", 116.4786, 39.9435, 2, 1, 0, 1.60);
        addStation("中关村停车充电站", 101, "海淀区", "北京市海淀区中关村大街27号", 116.3164, 39.9837, 3, 1, 120, 1.60);
        addStation("陆家嘴停车场", 102, "浦东新区", "上海市浦东新区陆家嘴环路1000号", 121.5065, 31.2397, 1, 1, 200, 0);
        addStation("徐汇滨江充电站", 102, "徐汇区", "上海市徐汇区龙腾大道2350号", 121.4616, 31.1836, 2, 0, 0, 1.50);
        addPile("10010001", 1, true);
        addPile("10010002", 1, true);
        addPile("10020001", 2, false);
        addPile("10040001", 4, true);

        long now = System.currentTimeMillis(), min = 60000L, day = 24 * 60 * min;
        parkCar("京A12345", "中关村停车充电站", now - 135 * min);
        parkCar("沪B67890", "陆家嘴停车场", now - 45 * min);
        addStay("京A12345", "中关村停车充电站", now - 9 * day, 200, parkFee(200));
        addStay("京A12345", "中关村停车充电站", now - 3 * day, 50, parkFee(50));
        addStay("沪B67890", "陆家嘴停车场", now - 40 * day, 90, parkFee(90));
        addStay("沪B67890", "陆家嘴停车场", now - 5 * day, 310, parkFee(310));
        addStay("粤C24680", "陆家嘴停车场", now - 2 * day, 75, parkFee(75));
    }
}
