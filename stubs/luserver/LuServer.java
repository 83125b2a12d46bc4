// Stand-in for the app's backend server, which can't be had here: a small HTTP server on this
// machine's loopback that serves every LuService call from memory, with the rules the screens
// show (accounts, SMS codes, sessions, user info, assessment, orders, verification steps and the
// agreement). It also stands in for the SMS gateway: each code is written to its log. Banners,
// broadcast messages, assessment categories, prices and texts come from home.json beside it.
package luserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LuServer {
    private static LuServer instance;

    /** Lines the server has logged, the SMS codes among them. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** How long an SMS code stays valid. */
    public volatile long codeTtlMillis = 5 * 60_000;
    /** While not 200, each call is answered with this HTTP status and no body; while 0, it is
     *  not answered at all and its connection is closed, as when the network fails. */
    public volatile int answer = 200;

    private final Gson gson = new Gson();
    private final JsonObject home;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> byMobile = new HashMap<>();
    private final Map<String, User> byUid = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, byte[]> logos = new HashMap<>();
    private int nextId = 1000;

    private static final class User {
        String uid, mobile, password;
        final Map<String, Object> info = new LinkedHashMap<>();
        Integer price;
        final Set<Integer> done = new LinkedHashSet<>();
        final List<Map<String, Object>> orders = new ArrayList<>();
    }

    /** Starts the server on the loopback port, once; later calls return the running one. */
    public static synchronized LuServer start(int port) throws IOException {
        if (instance == null) instance = new LuServer(port);
        return instance;
    }

    private LuServer(int port) throws IOException {
        try (InputStream in = LuServer.class.getResourceAsStream("home.json")) {
            home = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        log("listening on port " + port);
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[LuServer] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (answer != 200) {
            if (answer != 0) exchange.sendResponseHeaders(answer, -1);
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("img/") || path.startsWith("logo/")) {
            body = path.startsWith("img/") ? resource(path.substring(4)) : logos.get(path.substring(5));
            type = path.startsWith("img/") ? "image/png" : "image/jpeg";
        } else {
            Map<String, String> form = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Map<String, Object> reply;
            synchronized (this) {
                reply = call(path, form, base);
            }
            log(path + " -> " + reply.get("status") + " " + reply.get("error_msg"));
            body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        if (!name.matches("[a-z0-9]+\\.png")) return null;
        try (InputStream in = LuServer.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 1);
        reply.put("error_msg", "");
        for (int i = 0; i < pairs.length; i += 2) reply.put((String) pairs[i], pairs[i + 1]);
        return reply;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("error_msg", message);
        return reply;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean tooShort(String password) {
        return blank(password) || password.length() < 6;
    }

    /** The user whose live session the call carries, or null. */
    private User session(Map<String, String> form) {
        String uid = sessions.get(form.get("sid"));
        return uid != null && uid.equals(form.get("uid")) ? byUid.get(uid) : null;
    }

    private String newSession(User user) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user.uid);
        return sid;
    }

    /** Null when the mobile holds this code and it has not expired; the code is used up. */
    private String useCode(String mobile, String code) {
        String[] sent = codes.get(mobile);
        if (sent == null || !sent[0].equals(code)) return "验证码错误";
        codes.remove(mobile);
        return System.currentTimeMillis() > Long.parseLong(sent[1]) ? "验证码已过期" : null;
    }

    private Map<String, Object> activeOrder(User user) {
        for (Map<String, Object> order : user.orders) {
            if ("1".equals(order.get("app_status")) || "2".equals(order.get("app_status"))) return order;
        }
        return null;
    }

    private List<Integer> remainingSteps(User user) {
        List<Integer> left = new ArrayList<>();
        for (JsonElement step : home.getAsJsonArray("steps")) {
            if (!user.done.contains(step.getAsInt())) left.add(step.getAsInt());
        }
        return left;
    }

    /** Marks a verification step done; with the last one the order waits for its agreement. */
    private Map<String, Object> stepDone(User user, int step) {
        Map<String, Object> order = activeOrder(user);
        if (order == null) return fail("没有进行中的回收订单");
        user.done.add(step);
        if (remainingSteps(user).isEmpty()) setStatus(order, "2", "待签约");
        return ok();
    }

    private static void setStatus(Map<String, Object> order, String status, String name) {
        order.put("app_status", status);
        order.put("status_name", name);
    }

    private List<Map<String, Object>> categories() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement element : home.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", category.get("name").getAsString());
            item.put("id", category.get("id").getAsInt());
            item.put("is_check", category.get("is_check").getAsInt());
            item.put("menus", category.get("menus"));
            list.add(item);
        }
        return list;
    }

    private Map<String, Object> call(String path, Map<String, String> f, String base) {
        switch (path) {
            case "user/sendSmCode": {
                String mobile = f.get("mobile");
                if (mobile == null || !mobile.matches("1[0-9]{10}")) return fail("手机号格式不正确");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(mobile, new String[]{code, Long.toString(System.currentTimeMillis() + codeTtlMillis)});
                log("SMS " + mobile + " " + code);
                return ok();
            }
            case "user/register": {
                String mobile = f.get("mobile");
                if (byMobile.containsKey(mobile)) return fail("该手机号已注册");
                if (tooShort(f.get("password"))) return fail("密码至少6位");
                String wrong = useCode(mobile, f.get("code"));
                if (wrong != null) return fail(wrong);
                User user = new User();
                user.uid = Integer.toString(nextId++);
                user.mobile = mobile;
                user.password = f.get("password");
                user.info.put("user_id", user.uid);
                user.info.put("mobile", mobile);
                user.info.put("name", "");
                byMobile.put(mobile, user);
                byUid.put(user.uid, user);
                return ok("user_id", user.uid, "session_id", newSession(user));
            }
            case "user/login": {
                User user = byMobile.get(f.get("mobile"));
                if (user == null || !user.password.equals(f.get("password"))) return fail("手机号或密码错误");
                return ok("session_id", newSession(user), "user_info", user.info);
            }
            case "user/resetPassword": {
                User user = byMobile.get(f.get("mobile"));
                if (user == null) return fail("该手机号未注册");
                if (tooShort(f.get("password"))) return fail("密码至少6位");
                String wrong = useCode(user.mobile, f.get("code"));
                if (wrong != null) return fail(wrong);
                user.password = f.get("password");
                return ok();
            }
            case "index/broadcastList":
                return ok("data", Collections.singletonMap("msg_list", home.get("messages")));
            case "index/indexBanner": {
                List<Map<String, String>> images = new ArrayList<>();
                for (JsonElement banner : home.getAsJsonArray("banners")) {
                    Map<String, String> image = new LinkedHashMap<>();
                    image.put("url", banner.getAsJsonObject().get("url").getAsString());
                    image.put("imgurl", base + "img/" + banner.getAsJsonObject().get("img").getAsString());
                    images.add(image);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("status", 1);
                data.put("imglist", images);
                return ok("data", data);
            }
            case "assessment/assessment": {
                User user = session(f);
                Map<String, Object> order = user == null ? null : activeOrder(user);
                List<Integer> left = order == null ? new ArrayList<>() : remainingSteps(user);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("status", 1);
                data.put("price", user != null && user.price != null ? user.price : home.get("base_price").getAsInt());
                data.put("menus", left);
                data.put("dq_status", order == null ? 1 : left.isEmpty() ? 99 : 2);
                data.put("category", categories());
                return ok("data", data);
            }
        }
        User user = session(f);
        if (user == null) return fail("请先登录");
        switch (path) {
            case "user/loginOut":
                sessions.remove(f.get("sid"));
                return ok();
            case "user/getUserInfo":
                return ok("user_info", user.info);
            case "user/changePassword":
                if (!user.password.equals(f.get("old_password"))) return fail("原密码错误");
                if (tooShort(f.get("password"))) return fail("密码至少6位");
                user.password = f.get("password");
                return ok();
            case "user/modifyMobile": {
                String mobile = f.get("mobile");
                if (byMobile.containsKey(mobile)) return fail("该手机号已注册");
                String wrong = useCode(mobile, f.get("code"));
                if (wrong != null) return fail(wrong);
                byMobile.remove(user.mobile);
                user.mobile = mobile;
                user.info.put("mobile", mobile);
                byMobile.put(mobile, user);
                return ok();
            }
            case "user/uploadTx": {
                byte[] image = Base64.getMimeDecoder().decode(f.getOrDefault("logo", ""));
                if (image.length == 0) return fail("头像无效");
                String name = user.uid + "-" + (nextId++) + ".jpg";
                logos.put(name, image);
                user.info.put("logo", base + "logo/" + name);
                return ok();
            }
            case "user/baseInfoEdit":
                for (String key : Arrays.asList("address", "mail", "lxr", "lxr_tel", "zmf", "dwmc", "dwdh", "rzbm", "gznx")) {
                    if (blank(f.get(key))) return fail("请填写完整");
                    user.info.put(key, f.get(key));
                }
                return ok();
            case "user/newBaseInfoEdit":
                for (String key : Arrays.asList("name", "idcard", "wzd", "ps", "bps", "ln", "sj", "sr", "dz", "fs", "wx", "qq", "dh", "yh")) {
                    if (blank(f.get(key))) return fail("信息录入不完整");
                }
                user.info.put("name", f.get("name"));
                user.info.put("idcode", f.get("idcard"));
                user.info.put("homeaddress", f.get("dz"));
                return stepDone(user, 6);
            case "assessment/mobileTesting": {
                int price = home.get("base_price").getAsInt();
                for (JsonElement element : home.getAsJsonArray("categories")) {
                    JsonObject category = element.getAsJsonObject();
                    String answer = f.get(category.get("id").getAsString());
                    String name = category.get("name").getAsString();
                    if (blank(answer)) return fail("请选择" + name);
                    String[] picks = answer.split(",");
                    if (category.get("is_check").getAsInt() == 0 && picks.length > 1) return fail(name + "只能选一项");
                    for (String pick : picks) {
                        if (!category.getAsJsonObject("prices").has(pick)) return fail(name + "的选项无效");
                        price += category.getAsJsonObject("prices").get(pick).getAsInt();
                    }
                }
                user.price = price;
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("mobile_buy_back_msg", home.get("buy_back_msg").getAsString());
                data.put("mobile_rent_msg", home.get("rent_msg").getAsString());
                data.put("price", Integer.toString(price));
                return ok("data", data);
            }
            case "order/riskManagement": {
                if (user.price == null) return fail("请先完成评估");
                if (activeOrder(user) == null) {
                    Map<String, Object> order = new LinkedHashMap<>();
                    order.put("order_id", "R" + (nextId++));
                    order.put("loan_money", Integer.toString(user.price));
                    order.put("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                    setStatus(order, "1", "审核中");
                    user.orders.add(0, order);
                    user.done.clear();
                }
                return ok("data", Collections.singletonMap("menus", remainingSteps(user)));
            }
            case "order/NoticeAuth":
                if ("1".equals(f.get("type"))) return stepDone(user, 3);
                if ("2".equals(f.get("type"))) return stepDone(user, 4);
                return fail("未知的认证类型");
            case "auth/UploadIdPhotoFront":
                if (blank(f.get("name")) || blank(f.get("id_card_number")) || blank(f.get("photo"))) return fail("身份证信息不完整");
                user.info.put("name", f.get("name"));
                user.info.put("idcode", f.get("id_card_number"));
                user.info.put("address", f.get("address"));
                return stepDone(user, 1);
            case "auth/UploadIdPhotoBack":
                if (blank(f.get("valid_date")) || blank(f.get("photo"))) return fail("身份证信息不完整");
                return stepDone(user, 2);
            case "auth/UploadIdPhotoMe":
                if (blank(f.get("photo"))) return fail("请上传照片");
                return stepDone(user, 7);
            case "auth/saveBankCard":
                if (f.get("card") == null || !f.get("card").matches("[0-9]{12,19}")) return fail("银行卡号无效");
                user.info.put("v_name", f.get("card_name"));
                user.info.put("v_code", f.get("card"));
                return stepDone(user, 8);
            case "auth/humanVerify":
                if (blank(f.get("face")) || blank(f.get("front")) || blank(f.get("back"))) return fail("请上传照片");
                if (Float.parseFloat(f.getOrDefault("confidence", "0")) <= 0) return fail("人脸比对未通过");
                user.info.put("name", f.get("name"));
                user.info.put("idcode", f.get("id_card_number"));
                user.info.put("shiming", 1);
                return ok();
            case "order/MyRecovery":
                return ok("data", Collections.singletonMap("list", user.orders));
            case "order/CancelOrder":
                for (Map<String, Object> order : user.orders) {
                    if (order.get("order_id").equals(f.get("order_id")) && order == activeOrder(user)) {
                        setStatus(order, "-1", "已取消");
                        user.price = null;
                        user.done.clear();
                        return ok();
                    }
                }
                return fail("订单不能取消");
            case "order/getQianyueContent":
                for (Map<String, Object> order : user.orders) {
                    if ("2".equals(order.get("app_status"))) return ok("content", home.get("agreement").getAsString());
                }
                return fail("没有待签约的订单");
            case "order/saveQianyue":
                for (Map<String, Object> order : user.orders) {
                    if ("2".equals(order.get("app_status"))) {
                        setStatus(order, "3", "已签约");
                        return ok();
                    }
                }
                return fail("没有待签约的订单");
            default:
                return fail("未知的接口");
        }
    }
}
