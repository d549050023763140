/*
 * Stand-in for the app's REST backend (test class path only, not part of the app). An in-memory
 * server on 127.0.0.1 built on the JDK's HttpServer and Gson: every backend call of RetrofitUtils
 * (paths = method names), the envelope {code:"200"|"400"|"500", msg, data} always with HTTP 200,
 * plus a Qiniu-style form upload (POST /upload) and the serving of stored files (GET /files/<key>).
 * Nothing in here marks an order paid; test code may flip Order.paid in the public store.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {

    // Seeded logins (password mode); every seeded account uses PASSWORD.
    public static final String USER_PHONE = "13800000001";
    public static final String DOCTOR_PHONE = "13800000002";
    public static final String AGENT_PHONE = "13800000003";
    public static final String PASSWORD = "123456";
    public static final long CODE_TTL_MS = 5 * 60 * 1000L;
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String MCH_ID = "1900000109";
    public static final String APK_KEY = "app-release.apk";

    public static class User {
        public String userId, phone, password = "", identity = "1", nickName = "", avatar = "", sex = "",
                birthday = "", preproductionTime = "", imAccount, usersig, token = "", openid = "", unionid = "",
                agentId = "", doctorId = "";
        public final Set<String> follows = new LinkedHashSet<>();
    }

    public static class DoctorRec {
        public String id, name, job, department, hospital, fee, specialty, introduce, particulars, avatar,
                imAccount, consultCode;
        public int views, followersBase, consultedBase;
        public boolean famous;
    }

    /** An order for a consultation; paid (flipped only by test code) makes it an active consultation. */
    public static class Order {
        public String id, orderNo, userId, doctorId, amount, payType = "", prepayId = "", nonceStr = "", endedBy = "";
        public long createTime, payTime, endTime;
        public boolean paid;
    }

    public static class Device {
        public String id, userId, equipmentName, mac, doctorId;
        public long bindTime;
    }

    public static class Recording {
        public String id, userId, phone, deviceId, audioKey, fhrKey, testResult = "", typeDetail = "";
        public long beginDate, uploadTime, timeLong;
        public Map<String, String> fields;
    }

    public static class Agent {
        public String agentId, name, avatar;
        public final List<Map<String, Object>> devices = new ArrayList<>(), boxes = new ArrayList<>(),
                income = new ArrayList<>(), withdrawals = new ArrayList<>();
        public final Map<String, List<Map<String, Object>>> boxContents = new LinkedHashMap<>();
    }

    /** A sent SMS code: the code and when it stops being valid. */
    public static class Code {
        public String code;
        public long expires;
    }

    // The store. Request handling holds the monitor of this StubServer; test code may do the same.
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, DoctorRec> doctors = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<Recording> recordings = new ArrayList<>();
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final Map<String, Code> codes = new HashMap<>();
    public final List<Map<String, Object>> suggestions = new ArrayList<>();
    public final List<Map<String, Object>> systemMessages = new ArrayList<>();
    public final Map<String, Agent> agents = new LinkedHashMap<>();
    public final Map<String, List<Map<String, Object>>> doctorIncome = new LinkedHashMap<>();
    public final Map<String, List<Map<String, Object>>> doctorWithdrawals = new LinkedHashMap<>();
    public final Map<String, Object> version = new LinkedHashMap<>();
    public String about, privacy, agreement;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private final String accessKey = "stubAK";
    private HttpServer server;
    private ExecutorService executor;
    private int seq = 1000;

    private StubServer() {
        random.nextBytes(secret);
    }

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.seed();
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code made for this phone (null when none). */
    public synchronized String lastCode(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code;
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    public String fileUrl(String key) {
        if (key == null || key.isEmpty() || key.startsWith("http")) return key == null ? "" : key;
        try {
            return url() + "files/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stub server: " + s.url());
        System.out.println("Upload URL (app.upload.url): " + s.url() + "upload");
        System.out.println("Logins (password mode, password " + PASSWORD + "): user " + USER_PHONE
                + ", doctor " + DOCTOR_PHONE + ", channel agent " + AGENT_PHONE);
        System.out.println("SMS codes are printed here when sent.");
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        String[][] ds = {
                // name, job, department, hospital, fee, specialty, colour
                {"李静", "主任医师", "产科", "市妇幼保健院", "29.90", "高危妊娠,产前诊断,胎心监护", "d9534f"},
                {"王芳", "副主任医师", "妇产科", "市第一人民医院", "19.90", "妊娠期糖尿病,孕期营养", "5bc0de"},
                {"张敏", "主治医师", "产科", "区妇女儿童医院", "9.90", "胎心监护,孕期保健", "5cb85c"},
                {"陈丽", "主任医师", "围产医学科", "市妇幼保健院", "39.90", "早产预防,双胎妊娠,胎儿生长受限", "f0ad4e"},
                {"刘洋", "主治医师", "产科", "市中心医院", "9.90", "孕期咨询,产后康复", "337ab7"},
        };
        for (int i = 0; i < ds.length; i++) {
            DoctorRec d = new DoctorRec();
            d.id = String.valueOf(i + 1);
            d.name = ds[i][0];
            d.job = ds[i][1];
            d.department = ds[i][2];
            d.hospital = ds[i][3];
            d.fee = ds[i][4];
            d.specialty = ds[i][5];
            d.introduce = d.name + "，" + d.hospital + d.department + d.job + "，擅长" + d.specialty.replace(",", "、") + "。";
            d.particulars = "<p>" + d.name + "医生从事" + d.department + "临床工作多年。</p><p>擅长：" + d.specialty.replace(",", "、") + "。</p>";
            d.avatar = "doctor" + d.id + ".png";
            files.put(d.avatar, png(ds[i][6]));
            d.imAccount = "doctor_" + d.id;
            d.consultCode = "ZX100" + d.id;
            d.views = 100 + 37 * i;
            d.followersBase = 10 + 3 * i;
            d.consultedBase = 20 + 5 * i;
            d.famous = i == 0 || i == 1 || i == 3;
            doctors.put(d.id, d);
        }
        User user = newUser(USER_PHONE, "1");
        user.password = PASSWORD;
        user.nickName = "小雨妈妈";
        user.preproductionTime = day(System.currentTimeMillis() + 120L * 86400000L);
        user.birthday = "1995-05-20";
        user.sex = "女";
        User doctor = newUser(DOCTOR_PHONE, "2");
        doctor.password = PASSWORD;
        doctor.doctorId = "1";
        doctor.nickName = doctors.get("1").name;
        doctor.avatar = doctors.get("1").avatar;
        doctor.imAccount = doctors.get("1").imAccount;
        doctor.usersig = sig(doctor.imAccount);
        User agentUser = newUser(AGENT_PHONE, "3");
        agentUser.password = PASSWORD;
        agentUser.agentId = "A1001";
        agentUser.nickName = "华东渠道";

        // One earlier, paid and ended consultation between the seeded user and doctor 1.
        long now = System.currentTimeMillis();
        Order o = newOrder(user.userId, "1", "29.90");
        o.createTime = now - 3 * 86400000L;
        o.paid = true;
        o.payTime = o.createTime + 60000;
        o.endTime = o.createTime + 1800000;
        o.endedBy = "1";

        doctorIncome.put("1", new ArrayList<>(Arrays.asList(
                doctorOrderRow("s1", user.userId, "29.90", "2", now - 20 * 86400000L, ""),
                doctorOrderRow("s2", user.userId, "19.90", "3", now - 10 * 86400000L, ""))));
        doctorWithdrawals.put("1", new ArrayList<>(Collections.singletonList(
                doctorOrderRow("w1", user.userId, "29.90", "2", now - 18 * 86400000L, fmt(now - 15 * 86400000L)))));

        Agent a = new Agent();
        a.agentId = agentUser.agentId;
        a.name = "华东渠道";
        a.avatar = "agent.png";
        files.put(a.avatar, png("8e44ad"));
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> d = channelDevice(a.agentId, String.valueOf(i));
            d.put("sbid", "TY2023000" + i);
            d.put("machineId", "FM-M1-0000" + i);
            d.put("equitmentName", "胎音监测仪 M1");
            d.put("address", "浙江省杭州市西湖区文三路" + (100 + i) + "号");
            d.put("equimentHospitalName", doctors.get(String.valueOf(i)).hospital);
            d.put("machinetype", "1");
            a.devices.add(d);
        }
        Map<String, Object> box = channelDevice(a.agentId, "B1");
        box.put("sbid", "BOX0001");
        box.put("equitmentName", "胎心仪配件箱");
        box.put("machinetype", "2");
        box.put("total", "2");
        a.boxes.add(box);
        List<Map<String, Object>> contents = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> c = channelDevice(a.agentId, "B1-" + i);
            c.put("sbid", "BOX0001");
            c.put("name", i == 1 ? "耦合剂" : "绑带");
            c.put("sort", String.valueOf(i));
            c.put("picture", "box" + i + ".png");
            files.put("box" + i + ".png", png(i == 1 ? "16a085" : "c0392b"));
            contents.add(c);
        }
        a.boxContents.put("BOX0001", contents);
        a.income.add(channelOrder(user.userId, "12.00", "预约", "1", fmt(now - 5 * 86400000L), ""));
        a.income.add(channelOrder(user.userId, "30.00", "充值", "2", fmt(now - 12 * 86400000L), ""));
        a.income.add(channelOrder(user.userId, "8.00", "预约", "3", fmt(now - 15 * 86400000L), ""));
        a.withdrawals.add(channelOrder(user.userId, "30.00", "提现", "2", fmt(now - 11 * 86400000L), fmt(now - 10 * 86400000L)));
        agents.put(a.agentId, a);

        systemMessages.add(message("", fmt(now - 2 * 86400000L), "欢迎使用胎心监护服务。绑定胎心仪后即可在家进行胎心监测，监测记录会自动上传，医生可在线为您解读。", ""));
        systemMessages.add(message("", fmt(now - 9 * 86400000L), "系统维护通知：本周六凌晨 2:00-4:00 进行系统升级，期间在线咨询暂停服务。", ""));

        files.put(APK_KEY, apk());
        version.put("versionNumber", "9.9.9");
        version.put("updateTime", fmt(now - 86400000L));
        version.put("updateInformation", "1. 优化胎心监护体验\n2. 修复已知问题");
        version.put("versionLink", APK_KEY);
        version.put("sout", "0");

        about = "我们专注于孕期胎心监护与在线问诊，连接孕妈妈与专业产科医生。";
        privacy = "<h3>隐私政策</h3><p>我们仅为提供服务收集您的手机号、孕期信息与监护记录，未经您同意不会向第三方提供。</p>"
                + "<p>您可以随时在设置中修改个人信息。</p>";
        agreement = "<h3>用户协议</h3><p>本应用提供的监护数据与咨询意见仅供参考，不能替代医院的诊断与治疗。</p>"
                + "<p>如有异常请及时就医。</p>";
    }

    private User newUser(String phone, String identity) {
        User u = new User();
        u.userId = String.valueOf(++seq);
        u.phone = phone;
        u.identity = identity;
        u.nickName = phone.length() >= 4 ? "用户" + phone.substring(phone.length() - 4) : "用户";
        u.imAccount = "user_" + u.userId;
        u.usersig = sig(u.imAccount);
        users.put(u.userId, u);
        return u;
    }

    private Order newOrder(String userId, String doctorId, String amount) {
        Order o = new Order();
        o.id = String.valueOf(++seq);
        o.orderNo = "NO" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.id;
        o.userId = userId;
        o.doctorId = doctorId;
        o.amount = amount;
        o.createTime = System.currentTimeMillis();
        orders.put(o.id, o);
        return o;
    }

    private static Map<String, Object> doctorOrderRow(String id, String userId, String amount, String status, long time, String withdrawTime) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("userId", userId);
        m.put("incomeAmount", amount);
        m.put("userType", "2");
        m.put("withdrawal", withdrawTime.isEmpty() ? "0" : "1");
        m.put("loan", "2".equals(status) ? "1" : "0");
        m.put("consultationId", "");
        m.put("addTime", fmt(time));
        m.put("withdrawTime", withdrawTime);
        m.put("paymentStatus", status);
        m.put("orderTime", fmt(time));
        m.put("orderAmount", amount);
        return m;
    }

    private Map<String, Object> channelDevice(String agentId, String id) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"agentid", "machinetype", "sbid", "id", "machineId", "equitmentName", "address",
                "equimentHospitalName", "name", "picture", "sort", "total"}) m.put(k, "");
        m.put("agentid", agentId);
        m.put("id", id);
        return m;
    }

    private Map<String, Object> channelOrder(String userId, String amount, String type, String status, String addTime, String withdrawTime) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("incomeAmount", amount);
        m.put("type", type);
        m.put("paymentStatus", status);
        m.put("addTime", addTime);
        m.put("userId", userId);
        m.put("withdrawTime", withdrawTime);
        return m;
    }

    private Map<String, Object> message(String versionNumber, String time, String text, String link) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("versionNumber", versionNumber);
        m.put("updateTime", time);
        m.put("updateInformation", text);
        m.put("versionLink", link);
        m.put("sout", "0");
        return m;
    }

    private static byte[] png(String hex) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hex, 16)));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(20, 10, 24, 24);
        g.fillOval(12, 38, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * The update package is a zip holding one text file, with no manifest and no signature, so
     * Android's package installer will refuse to install it.
     */
    private static byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Update package served by the stand-in server.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A failed call: answered as {code, msg, data:null}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static Fail fail(String msg) {
        return new Fail("400", msg);
    }

    /** An uploaded multipart file part. */
    static final class Part {
        String name, filename, contentType;
        byte[] bytes;
    }

    /** Merged parameters of one request (query, form, JSON, multipart fields) and its file parts. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String p(String... names) {
            for (String n : names) {
                String v = params.get(n);
                if (v != null && !v.isEmpty() && !"null".equals(v)) return v.trim();
            }
            return "";
        }

        String need(String label, String... names) {
            String v = p(names);
            if (v.isEmpty()) throw fail("缺少参数：" + label);
            return v;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.startsWith("files/")) {
                serveFile(ex, URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8"));
                return;
            }
            Req r;
            try {
                r = parse(ex);
            } catch (RuntimeException e) {
                send(ex, 200, "application/json; charset=utf-8", "{\"code\":\"400\",\"msg\":\"请求格式不正确\",\"data\":null}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("upload") || (path.isEmpty() && r.params.containsKey("token"))) {
                qiniuUpload(ex, r);
                return;
            }
            Map<String, Object> env = new LinkedHashMap<>();
            try {
                Object[] res;
                synchronized (this) {
                    res = dispatch(path, r);
                }
                env.put("code", "200");
                env.put("msg", res[0]);
                env.put("data", res[1]);
            } catch (Fail f) {
                env.put("code", f.code);
                env.put("msg", f.getMessage());
                env.put("data", null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                env.put("code", "500");
                env.put("msg", "服务器内部错误：" + e);
                env.put("data", null);
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(random.nextLong()));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void serveFile(HttpExchange ex, String key) throws IOException {
        byte[] b = files.get(key);
        if (b == null) {
            send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"file not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String k = key.toLowerCase();
        String type = k.endsWith(".png") ? "image/png" : k.endsWith(".jpg") || k.endsWith(".jpeg") ? "image/jpeg"
                : k.endsWith(".mp3") ? "audio/mpeg" : k.endsWith(".json") ? "application/json"
                : k.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, b);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        putForm(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return r;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            String raw = ex.getRequestHeaders().getFirst("Content-Type");
            int i = raw.toLowerCase().indexOf("boundary=");
            if (i >= 0) parseMultipart(r, body, raw.substring(i + 9).replace("\"", "").split(";")[0].trim());
        } else if (type.contains("json") || text.trim().startsWith("{")) {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (v.isJsonNull()) continue;
                r.params.put(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            putForm(r, text);
        }
        return r;
    }

    private static void putForm(Req r, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            r.params.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void parseMultipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    part.name = headerValue(line, "name");
                    part.filename = headerValue(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.bytes = Arrays.copyOfRange(body, headEnd + 4, next);
            if (part.name != null) {
                if (part.filename != null) r.files.add(part);
                else r.params.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String headerValue(String line, String attr) {
        for (String seg : line.split(";")) {
            String s = seg.trim();
            if (s.startsWith(attr + "=")) return s.substring(attr.length() + 1).replace("\"", "");
        }
        return null;
    }

    // ---------------------------------------------------------------- Qiniu-style upload

    /** Makes a Qiniu-style upload token: AK:sign:policy, the policy holding scope and deadline. */
    private String uploadToken(String scope) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", scope);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        String enc = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return accessKey + ":" + b64(hmac(enc)) + ":" + enc;
    }

    /** Checks a token's signature and deadline; returns null when valid, else the reason. */
    private String checkToken(String token) {
        String[] p = token.split(":");
        // Only the token's shape, access key, signature and deadline are checked here; the
        // policy's scope is never compared with the bucket or key, whereas Qiniu holds an upload
        // to the bucket its token names, and to the key too when the scope names one.
        if (p.length != 3 || !accessKey.equals(p[0]) || !b64(hmac(p[2])).equals(p[1])) return "bad token";
        JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) return "expired token";
        return null;
    }

    private void qiniuUpload(HttpExchange ex, Req r) throws IOException {
        JsonObject out = new JsonObject();
        String token = r.p("token");
        String bad = token.isEmpty() ? "token not specified" : checkToken(token);
        Part file = null;
        for (Part p : r.files) if ("file".equals(p.name)) file = p;
        if (bad == null && file == null) bad = "file not specified";
        if (bad != null) {
            out.addProperty("error", bad);
            send(ex, bad.contains("token") ? 401 : 400, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = r.p("key");
        // With no key field, the file is stored under the upload's file name, or under "file" plus
        // a nanosecond count when that name is missing or empty; Qiniu, given neither a key nor a
        // save-key rule, names the object by its content hash instead.
        if (key.isEmpty()) key = file.filename == null || file.filename.isEmpty() ? "file" + System.nanoTime() : file.filename;
        // An existing key is silently overwritten here. Qiniu, under a scope that names only the
        // bucket (as every token from uploadToken does, with scope "fhr"), rejects an upload that
        // would replace an existing key with different content.
        files.put(key, file.bytes);
        System.out.println("[StubServer] upload " + key + " (" + file.bytes.length + " bytes)");
        out.addProperty("key", key);
        // The returned hash is the URL-safe Base64 of the plain SHA-1 of the bytes. Qiniu's hash
        // puts a marker byte before the SHA-1, and for large files hashes 4 MB blocks, so the two
        // values differ for the same file.
        out.addProperty("hash", b64(sha1(file.bytes)));
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- API

    private static Object[] ok(String msg, Object data) {
        return new Object[]{msg, data};
    }

    private Object[] dispatch(String path, Req r) {
        switch (path) {
            // account
            case "sendCode": return sendCode(r);
            case "login": return login(r);
            case "forget": return forget(r);
            case "isBindWX": return isBindWX(r);
            case "weixinPhone": return weixinPhone(r);
            // profile
            case "searchDetailedByPhone": return ok("查询成功", userInfo(byPhone(r.need("手机号", "phone", "mobile"))));
            case "modifyInformation": return modifyInformation(r);
            case "residentState": return residentState(r);
            case "consumption": return consumption(r);
            case "consultationRecord": return consultationRecord(r);
            case "attentionToDoctors": return attentionToDoctors(r);
            case "concerns": return follow(r, true);
            case "cancelConcerns": return follow(r, false);
            case "systemMsg": return ok("查询成功", systemMessages);
            case "version": {
                Map<String, Object> v = new LinkedHashMap<>(version);
                v.put("versionLink", fileUrl((String) v.get("versionLink")));
                return ok("查询成功", v);
            }
            case "aboutMy": return aboutMy();
            case "privacyAgreement": return ok("查询成功", privacy);
            case "UserAgreement": return ok("查询成功", agreement);
            case "suggestions": return suggestions(r);
            // doctors, consultation, payment
            case "famousDoctor": return doctorList(r, true);
            case "doctorList": return doctorList(r, false);
            case "recentConsultation": return recentConsultation(r);
            case "searchDoctor": return searchDoctor(r);
            case "orderStatus": return orderStatus(r);
            case "thePayee": return thePayee(r);
            case "payStauts": return payStauts(r);
            case "stop": return stopConsult(r);
            case "queryConsultCode": return queryConsultCode();
            // devices and recordings
            case "bindDev": return bindDev(r);
            case "devList": return devList(r);
            case "devHistory": return devHistory(r);
            case "qnToekn": return qnToken(r);
            case "fileUpload": return fileUpload(r);
            // doctor side
            case "doctorsInfo": return doctorsInfo(r);
            case "doctorOrder": return doctorOrder(r);
            case "shouru": return ok("查询成功", doctorIncomeRows(doctorOf(userById(r)).id));
            case "tixian": return ok("查询成功", listOf(doctorWithdrawals, doctorOf(userById(r)).id));
            // channel agent side
            case "dlsData": return dlsData(r);
            case "tysb": return ok("查询成功", agent(r).devices);
            case "dlsSB": return ok("查询成功", agent(r).boxes);
            case "tysbInfo": return tysbInfo(r);
            case "dlsSBInfo": return dlsSBInfo(r);
            case "srInfo": return ok("查询成功", agent(r).income);
            case "txList": return ok("查询成功", agent(r).withdrawals);
            default: throw new Fail("404", "接口不存在：" + path);
        }
    }

    // ---- account

    private Object[] sendCode(Req r) {
        String phone = r.need("手机号", "phone", "mobile", "account");
        if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = System.currentTimeMillis() + CODE_TTL_MS;
        codes.put(phone, c);
        // No SMS is sent; the code exists only in codes, this console line and lastCode, and
        // checkCode removes it once it matches.
        System.out.println("[StubServer] sendCode " + phone + " -> " + c.code);
        return ok("验证码已发送", new LinkedHashMap<String, Object>());
    }

    /** Checks and uses up the SMS code of a phone. */
    private void checkCode(String phone, String code) {
        Code c = codes.get(phone);
        if (c == null || code.isEmpty()) throw fail("请先获取验证码");
        if (c.expires < System.currentTimeMillis()) throw fail("验证码已过期，请重新获取");
        if (!c.code.equals(code)) throw fail("验证码错误");
        codes.remove(phone);
    }

    private Object[] login(Req r) {
        String phone = r.need("账号", "phone", "account", "mobile", "userName");
        String mode = r.p("loginType", "isCode");
        boolean pwdMode = !r.p("password", "pwd", "passWord").isEmpty() || mode.toLowerCase().contains("pass")
                || "false".equalsIgnoreCase(mode);
        User u = userByPhone(phone);
        if (pwdMode) {
            String pw = r.need("密码", "password", "pwd", "passWord", "code");
            if (u == null) throw fail("账号不存在");
            if (u.password.isEmpty()) throw fail("该账号未设置密码，请使用验证码登录");
            if (!u.password.equals(pw)) throw fail("账号或密码错误");
        } else {
            checkCode(phone, r.need("验证码", "code", "verificationCode", "smsCode"));
            if (u == null) u = newUser(phone, "1");
        }
        return ok("登录成功", loginBean(u, "1"));
    }

    private Map<String, Object> loginBean(User u, String type) {
        u.token = hex(sha1((u.userId + ":" + System.nanoTime() + ":" + random.nextLong()).getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("phone", u.phone);
        m.put("userId", u.userId);
        m.put("token", u.token);
        m.put("data", "");
        m.put("type", type);
        m.put("identity", u.identity);
        m.put("usersig", u.usersig);
        m.put("agentId", u.agentId);
        m.put("imCommunicationAccount", u.imAccount);
        return m;
    }

    private Object[] forget(Req r) {
        String phone = r.need("手机号", "phone", "account", "mobile");
        String pw = r.need("新密码", "password", "newPassword", "pwd", "passWord");
        String code = r.need("验证码", "code", "verificationCode", "smsCode");
        User u = userByPhone(phone);
        if (u == null) throw fail("账号不存在");
        if (pw.length() < 6) throw fail("密码长度不能少于6位");
        checkCode(phone, code);
        u.password = pw;
        return ok("修改成功", new LinkedHashMap<String, Object>());
    }

    private User byWeixin(String openid, String unionid) {
        for (User u : users.values())
            if ((!unionid.isEmpty() && unionid.equals(u.unionid)) || (!openid.isEmpty() && openid.equals(u.openid))) return u;
        return null;
    }

    private Object[] isBindWX(Req r) {
        String openid = r.p("openid", "openId"), unionid = r.p("unionid", "unionId");
        if (openid.isEmpty() && unionid.isEmpty()) throw fail("缺少参数：openid");
        User u = byWeixin(openid, unionid);
        if (u != null) return ok("已绑定", loginBean(u, "1"));
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"phone", "userId", "token", "data", "identity", "usersig", "agentId", "imCommunicationAccount"}) m.put(k, "");
        m.put("type", "0");
        return ok("未绑定手机号", m);
    }

    private Object[] weixinPhone(Req r) {
        String phone = r.need("手机号", "phone", "mobile");
        checkCode(phone, r.need("验证码", "verificationCode", "code"));
        String openid = r.p("openid", "openId"), unionid = r.p("unionid", "unionId");
        if (openid.isEmpty() && unionid.isEmpty()) throw fail("缺少参数：openid");
        User other = byWeixin(openid, unionid);
        if (other != null && !other.phone.equals(phone)) throw fail("该微信已绑定其他手机号");
        User u = userByPhone(phone);
        boolean fresh = u == null;
        if (fresh) u = newUser(phone, "1");
        u.openid = openid;
        u.unionid = unionid;
        String nick = r.p("weixinName", "userName", "name", "nickname");
        if (!nick.isEmpty() && (fresh || u.nickName.isEmpty())) u.nickName = nick;
        String head = r.p("weixinHeadportrait", "headimgurl");
        if (!head.isEmpty() && u.avatar.isEmpty()) u.avatar = head;
        return ok("绑定成功", loginBean(u, "1"));
    }

    // ---- profile

    private User byPhone(String phone) {
        User u = userByPhone(phone);
        if (u == null) throw fail("用户不存在");
        return u;
    }

    private User userById(Req r) {
        String id = r.need("用户ID", "userId", "userid", "uid");
        User u = users.get(id);
        if (u == null) throw fail("用户不存在");
        return u;
    }

    private List<Order> paidOrders(String userId, String doctorId) {
        List<Order> l = new ArrayList<>();
        for (Order o : orders.values())
            if (o.paid && (userId == null || o.userId.equals(userId)) && (doctorId == null || o.doctorId.equals(doctorId))) l.add(o);
        l.sort((a, b) -> Long.compare(startOf(b), startOf(a)));
        return l;
    }

    private static long startOf(Order o) {
        return o.payTime > 0 ? o.payTime : o.createTime;
    }

    private Map<String, Object> userInfo(User u) {
        BigDecimal spent = BigDecimal.ZERO;
        List<Order> paid = paidOrders(u.userId, null);
        for (Order o : paid) spent = spent.add(new BigDecimal(o.amount));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nickName", u.nickName);
        m.put("avatar", fileUrl(u.avatar));
        m.put("phone", u.phone);
        m.put("pregnantDoctor", String.valueOf(u.follows.size()));
        m.put("consumption", spent.setScale(2, RoundingMode.HALF_UP).toPlainString());
        m.put("consultationRecord", String.valueOf(paid.size()));
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("preproductionTime", u.preproductionTime);
        return m;
    }

    private static String checkDate(String d) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.format(f.parse(d));
        } catch (Exception e) {
            throw fail("日期格式不正确：" + d);
        }
    }

    private Object[] modifyInformation(Req r) {
        User u = byPhone(r.need("手机号", "phone", "mobile"));
        String nick = r.p("nickName", "nickname"), birthday = r.p("birthday"), sex = r.p("sex");
        if (!nick.isEmpty()) u.nickName = nick;
        if (!birthday.isEmpty()) u.birthday = checkDate(birthday);
        if (!sex.isEmpty()) u.sex = sex;
        for (Part p : r.files) {
            if (p.bytes.length == 0) throw fail("头像文件为空");
            String name = p.filename == null ? "" : p.filename;
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".png";
            u.avatar = "avatar_" + u.userId + "_" + System.currentTimeMillis() + ext;
            files.put(u.avatar, p.bytes);
        }
        return ok("修改成功", userInfo(u));
    }

    private Object[] residentState(Req r) {
        User u = byPhone(r.need("手机号", "phone", "mobile"));
        u.preproductionTime = checkDate(r.need("预产期", "preproductionTime", "date", "dueDate", "time"));
        return ok("设置成功", userInfo(u));
    }

    private Object[] consumption(Req r) {
        User u = userById(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Order o : paidOrders(u.userId, null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            DoctorRec d = doctors.get(o.doctorId);
            m.put("type", "在线咨询" + (d == null ? "" : "-" + d.name));
            m.put("date", fmt(startOf(o)));
            m.put("money", o.amount);
            l.add(m);
        }
        return ok("查询成功", l);
    }

    private Object[] consultationRecord(Req r) {
        User u = userById(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Order o : paidOrders(u.userId, null)) l.add(consultRow(o));
        return ok("查询成功", l);
    }

    private Object[] attentionToDoctors(Req r) {
        User u = userById(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (String id : u.follows) if (doctors.containsKey(id)) l.add(doctorRow(doctors.get(id), u));
        return ok("查询成功", l);
    }

    private Object[] follow(Req r, boolean on) {
        User u = userById(r);
        DoctorRec d = doctor(r);
        if (on) u.follows.add(d.id);
        else if (!u.follows.remove(d.id)) throw fail("尚未关注该医生");
        return ok(on ? "关注成功" : "取消关注成功", doctorRow(d, u));
    }

    private Object[] aboutMy() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("logo", fileUrl("doctor1.png"));
        m.put("synopsis", about);
        m.put("name", "胎心监护");
        m.put("telephone", "400-800-1234");
        m.put("landline", "0571-88886666");
        return ok("查询成功", m);
    }

    private Object[] suggestions(Req r) {
        User u = userById(r);
        String text = r.need("反馈内容", "context", "content");
        List<String> urls = new ArrayList<>();
        for (Part p : r.files) {
            String key = "feedback_" + u.userId + "_" + (++seq) + "_" + (p.filename == null ? "image.png" : p.filename);
            files.put(key, p.bytes);
            urls.add(fileUrl(key));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(++seq));
        m.put("userId", u.userId);
        m.put("context", text);
        m.put("images", urls);
        m.put("time", fmt(System.currentTimeMillis()));
        suggestions.add(m);
        return ok("提交成功", m);
    }

    // ---- doctors and consultations

    private DoctorRec doctor(Req r) {
        DoctorRec d = doctors.get(r.need("医生ID", "doctorId", "doctorid"));
        if (d == null) throw fail("医生不存在");
        return d;
    }

    private DoctorRec doctorOf(User u) {
        DoctorRec d = doctors.get(u.doctorId);
        if (!"2".equals(u.identity) || d == null) throw fail("该账号不是医生账号");
        return d;
    }

    private static Map<String, Object> blankDoctor() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : ("name doctorName incomeAmount avatar job doctorConsultationfee department hospital hospitalName "
                + "followType doctorId consultationRecord doctorintroduce viewsNumber benoticedNumber beconsultedNumber "
                + "doctorParticulars doctorIntroduce doctorSpecialty doctorLogo realName affiliatedHospital isSelect "
                + "consultCode orderAmount amountToBeReleased type orderId userIdIm doctorIdIm startTime endTime userName "
                + "userLogo unRead conversationId id iconUrlList title isGroup top lastMessageTime lastMessage").split(" "))
            m.put(k, "");
        m.put("isSelect", false);
        m.put("unRead", 0);
        m.put("iconUrlList", new ArrayList<>());
        m.put("isGroup", false);
        m.put("top", false);
        m.put("lastMessageTime", 0L);
        return m;
    }

    /** A doctor as every list and detail screen reads it; followType is for the given user. */
    private Map<String, Object> doctorRow(DoctorRec d, User viewer) {
        int followers = d.followersBase, consulted = d.consultedBase + paidOrders(null, d.id).size();
        for (User u : users.values()) if (u.follows.contains(d.id)) followers++;
        Map<String, Object> m = blankDoctor();
        String avatar = fileUrl(d.avatar);
        m.put("name", d.name);
        m.put("doctorName", d.name);
        m.put("realName", d.name);
        m.put("avatar", avatar);
        m.put("doctorLogo", avatar);
        m.put("job", d.job);
        m.put("title", d.job);
        m.put("doctorConsultationfee", d.fee);
        m.put("department", d.department);
        m.put("hospital", d.hospital);
        m.put("hospitalName", d.hospital);
        m.put("affiliatedHospital", d.hospital);
        m.put("followType", viewer != null && viewer.follows.contains(d.id) ? "1" : "0");
        m.put("doctorId", d.id);
        m.put("id", d.id);
        m.put("consultationRecord", String.valueOf(consulted));
        m.put("doctorintroduce", d.introduce);
        m.put("doctorIntroduce", d.introduce);
        m.put("doctorParticulars", d.particulars);
        m.put("doctorSpecialty", d.specialty);
        m.put("viewsNumber", String.valueOf(d.views));
        m.put("benoticedNumber", String.valueOf(followers));
        m.put("beconsultedNumber", String.valueOf(consulted));
        m.put("consultCode", d.consultCode);
        m.put("doctorIdIm", d.imAccount);
        m.put("incomeAmount", sum(doctorIncomeRows(d.id), null));
        m.put("amountToBeReleased", sum(doctorIncomeRows(d.id), "1"));
        return m;
    }

    /** One consultation as a Doctor bean row (user's record and doctor's order list). */
    private Map<String, Object> consultRow(Order o) {
        User u = users.get(o.userId);
        DoctorRec d = doctors.get(o.doctorId);
        Map<String, Object> m = doctorRow(d, u);
        m.put("orderAmount", o.amount);
        m.put("orderId", o.id);
        m.put("id", o.id);
        m.put("type", o.endTime > 0 ? "0" : "1");
        m.put("startTime", fmt(startOf(o)));
        m.put("endTime", o.endTime > 0 ? fmt(o.endTime) : "");
        m.put("userIdIm", u == null ? "" : u.imAccount);
        m.put("doctorIdIm", d.imAccount);
        m.put("conversationId", u == null ? "" : "c2c_" + u.imAccount);
        m.put("userName", u == null ? "" : u.nickName);
        m.put("userLogo", u == null ? "" : fileUrl(u.avatar));
        return m;
    }

    private Object[] doctorList(Req r, boolean famous) {
        User u = userById(r);
        List<Map<String, Object>> all = new ArrayList<>();
        for (DoctorRec d : doctors.values()) if (!famous || d.famous) all.add(doctorRow(d, u));
        if (famous) return ok("查询成功", all);
        int size = parseInt(r.p("pageSize", "size", "limit", "rows"), 10), page = parseInt(r.p("page", "pageNum", "pageNo", "current"), 1);
        if (size < 1 || page < 1) throw fail("分页参数不正确");
        int from = Math.min((page - 1) * size, all.size());
        return ok("查询成功", new ArrayList<>(all.subList(from, Math.min(from + size, all.size()))));
    }

    private Object[] recentConsultation(Req r) {
        User u = userById(r);
        Map<String, Map<String, Object>> l = new LinkedHashMap<>();
        for (Order o : paidOrders(u.userId, null))
            if (!l.containsKey(o.doctorId)) l.put(o.doctorId, doctorRow(doctors.get(o.doctorId), u));
        return ok("查询成功", new ArrayList<>(l.values()));
    }

    private Object[] searchDoctor(Req r) {
        DoctorRec d = doctor(r);
        User viewer = users.get(r.p("userId"));
        d.views++;
        return ok("查询成功", doctorRow(d, viewer));
    }

    private Map<String, Object> orderStatusBean(Order o, String type, DoctorRec d, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("orderId", o == null ? "" : o.id);
        m.put("userIdIm", u.imAccount);
        m.put("doctorIdIm", d.imAccount);
        m.put("doctorImId", d.imAccount);
        m.put("startTime", o != null && o.paid ? fmt(startOf(o)) : "");
        m.put("endTime", o != null && o.endTime > 0 ? fmt(o.endTime) : "");
        m.put("orderNo", o == null ? "" : o.orderNo);
        m.put("prepayId", o == null ? "" : o.prepayId);
        return m;
    }

    /** type "1": an active paid consultation; "0": payment needed (orderId = the open unpaid order, opened when none). */
    private Object[] orderStatus(Req r) {
        DoctorRec d = doctor(r);
        User u = userById(r);
        Order open = null;
        for (Order o : orders.values()) {
            if (!o.userId.equals(u.userId) || !o.doctorId.equals(d.id) || o.endTime > 0) continue;
            if (o.paid) return ok("咨询进行中", orderStatusBean(o, "1", d, u));
            open = o;
        }
        if (open == null) open = newOrder(u.userId, d.id, d.fee);
        return ok("订单待支付", orderStatusBean(open, "0", d, u));
    }

    private Object[] thePayee(Req r) {
        DoctorRec d = doctor(r);
        User u = userById(r);
        String amount = r.p("orderAmount", "amount", "money");
        if (!amount.isEmpty() && new BigDecimal(d.fee).compareTo(parseMoney(amount)) != 0) throw fail("订单金额与咨询费不符");
        Order o = orders.get(r.p("orderId", "orderNumber"));
        if (o != null && (!o.userId.equals(u.userId) || !o.doctorId.equals(d.id))) throw fail("订单不属于当前用户");
        if (o != null && (o.paid || o.endTime > 0)) throw fail("订单已支付");
        if (o == null) o = newOrder(u.userId, d.id, d.fee);
        o.payType = r.p("payType", "type");
        // The prepay id is made here, not obtained from WeChat Pay's order call. The sign below is
        // keyed with this server's random secret, not a merchant key. So the WeChat client cannot
        // complete a payment with these values; an order becomes paid only when test code sets
        // Order.paid.
        o.prepayId = "wx" + new SimpleDateFormat("ddHHmmss").format(new Date()) + hex(sha1(o.orderNo.getBytes(StandardCharsets.UTF_8))).substring(0, 20);
        o.nonceStr = hex(sha1(Long.toString(random.nextLong()).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        Map<String, String> pay = new TreeMap<>();
        pay.put("appid", WX_APP_ID);
        pay.put("noncestr", o.nonceStr);
        pay.put("package", "Sign=WXPay");
        pay.put("partnerid", MCH_ID);
        pay.put("prepayid", o.prepayId);
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : pay.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        sb.append("key=").append(hex(secret));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("timeStamp", pay.get("timestamp"));
        m.put("orderNo", o.orderNo);
        m.put("appId", WX_APP_ID);
        m.put("sign", hex(digest("MD5", sb.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase());
        m.put("partnerId", MCH_ID);
        m.put("prepayId", o.prepayId);
        m.put("nonceStr", o.nonceStr);
        m.put("packageValue", "Sign=WXPay");
        return ok("下单成功", m);
    }

    private Order orderByNumber(String n) {
        Order o = orders.get(n);
        if (o == null) for (Order x : orders.values()) if (x.orderNo.equals(n)) o = x;
        if (o == null) throw fail("订单不存在");
        return o;
    }

    private Object[] payStauts(Req r) {
        Order o = orderByNumber(r.need("订单号", "orderNumber", "orderId", "orderNo"));
        if (!o.paid) throw fail("订单未支付");
        return ok("支付成功", orderStatusBean(o, o.endTime > 0 ? "0" : "1", doctors.get(o.doctorId), users.get(o.userId)));
    }

    private Object[] stopConsult(Req r) {
        String userIm = r.need("用户IM账号", "userIdIm", "userIMId", "userImId", "userId");
        String doctorIm = r.need("医生IM账号", "doctorIdIm", "doctorIMId", "doctorImId", "doctorId");
        for (Order o : paidOrders(null, null)) {
            User u = users.get(o.userId);
            DoctorRec d = doctors.get(o.doctorId);
            if (o.endTime == 0 && u != null && d != null && u.imAccount.equals(userIm) && d.imAccount.equals(doctorIm)) {
                o.endTime = System.currentTimeMillis();
                o.endedBy = r.p("type", "s");
                return ok("咨询已结束", orderStatusBean(o, "0", d, u));
            }
        }
        throw fail("没有进行中的咨询");
    }

    private Object[] queryConsultCode() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (DoctorRec d : doctors.values()) l.add(doctorRow(d, null));
        return ok("查询成功", l);
    }

    // ---- devices and recordings

    private Object[] bindDev(Req r) {
        String code = r.need("咨询码", "consultCode", "doctorCode", "code");
        String mac = r.need("设备MAC", "mac", "address").toUpperCase();
        String name = r.p("equipmentName", "name", "deviceName");
        User u = userById(r);
        DoctorRec d = null;
        for (DoctorRec x : doctors.values()) if (x.consultCode.equalsIgnoreCase(code)) d = x;
        if (d == null) throw fail("咨询码无效");
        if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) throw fail("设备MAC地址不正确");
        Device dev = null;
        for (Device x : devices) if (x.mac.equals(mac)) dev = x;
        if (dev != null && !dev.userId.equals(u.userId)) throw fail("该设备已被其他用户绑定");
        if (dev == null) {
            dev = new Device();
            dev.id = String.valueOf(++seq);
            dev.mac = mac;
            devices.add(dev);
        }
        dev.userId = u.userId;
        dev.equipmentName = name;
        dev.doctorId = d.id;
        dev.bindTime = System.currentTimeMillis();
        return ok("绑定成功", devBean(dev));
    }

    private static Map<String, Object> devBean(Device d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("equipmentName", d.equipmentName);
        m.put("mac", d.mac);
        m.put("id", d.id);
        m.put("isBine", false);
        return m;
    }

    private Object[] devList(Req r) {
        User u = userById(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Device d : devices) if (d.userId.equals(u.userId)) l.add(devBean(d));
        return ok("查询成功", l);
    }

    private Device device(String id, User owner) {
        for (Device d : devices) if (d.id.equals(id)) {
            if (owner != null && !d.userId.equals(owner.userId)) throw fail("设备不属于当前用户");
            return d;
        }
        throw fail("设备不存在");
    }

    private Object[] devHistory(Req r) {
        User u = byPhone(r.need("手机号", "phone", "mobile"));
        String devId = r.p("userEquipmentId", "devId", "id");
        Device dev = devId.isEmpty() ? null : device(devId, u);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = recordings.size() - 1; i >= 0; i--) {
            Recording rec = recordings.get(i);
            if (!rec.userId.equals(u.userId) || (dev != null && !dev.id.equals(rec.deviceId))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("date", fmt(rec.beginDate));
            m.put("testResult", rec.testResult);
            m.put("detectionTime", String.valueOf(rec.timeLong));
            m.put("id", rec.id);
            m.put("farpathDownloadLink", fileUrl(rec.fhrKey));
            m.put("audiopathDowloadLink", fileUrl(rec.audioKey));
            m.put("fhrPath", rec.fhrKey);
            m.put("audioPath", rec.audioKey);
            m.put("typeDetail", rec.typeDetail);
            items.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mac", dev == null ? "" : dev.mac);
        m.put("equipmentName", dev == null ? "" : dev.equipmentName);
        m.put("perproductionTime", u.preproductionTime);
        m.put("token", "");
        m.put("id", dev == null ? "" : dev.id);
        m.put("historyRecord", items);
        return ok("查询成功", m);
    }

    private Object[] qnToken(Req r) {
        User u = byPhone(r.need("手机号", "phone", "mobile"));
        String devId = r.p("userEquipmentId", "devId");
        if (!devId.isEmpty()) device(devId, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", uploadToken("fhr"));
        m.put("domain", url() + "files/");
        m.put("uploadUrl", url() + "upload");
        return ok("获取成功", m);
    }

    private Object[] fileUpload(Req r) {
        User u = byPhone(r.need("手机号", "phone", "mobile"));
        String audio = r.need("音频文件", "audioPath"), fhr = r.need("胎心文件", "fhrpath", "fhrPath");
        for (String k : new String[]{audio, fhr}) if (!files.containsKey(k)) throw fail("文件未上传：" + k);
        if (fhr.contains("/") || fhr.contains("..") || audio.contains("/")) throw fail("文件名不正确");
        String devId = r.p("userEquipmentId", "devId");
        Recording rec = new Recording();
        rec.id = String.valueOf(++seq);
        rec.userId = u.userId;
        rec.phone = u.phone;
        rec.deviceId = devId.isEmpty() ? "" : device(devId, u).id;
        rec.audioKey = audio;
        rec.fhrKey = fhr;
        rec.timeLong = parseLong(r.need("录制时长", "timeLong"), "录制时长");
        rec.beginDate = parseLong(r.p("beginDate").isEmpty() ? String.valueOf(System.currentTimeMillis()) : r.p("beginDate"), "开始时间");
        rec.uploadTime = r.p("uploadTime").isEmpty() ? System.currentTimeMillis() : parseLong(r.p("uploadTime"), "上传时间");
        rec.fields = new LinkedHashMap<>(r.params);
        analyse(rec, files.get(fhr));
        recordings.add(rec);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", rec.id);
        m.put("testResult", rec.testResult);
        return ok("上传成功", m);
    }

    /** Reads the uploaded fhr JSON ("key".fhr1 = column of the heart rate) and judges the mean rate. */
    private static void analyse(Recording rec, byte[] json) {
        rec.typeDetail = "胎心监护";
        try {
            JsonObject o = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            int col = o.has("key") && o.getAsJsonObject("key").has("fhr1") ? o.getAsJsonObject("key").get("fhr1").getAsInt() : 0;
            JsonArray data = o.getAsJsonArray("data");
            long sum = 0;
            int n = 0;
            for (int i = 0; i < data.size(); i++) {
                JsonElement e = data.get(i);
                int v;
                if (e.isJsonArray()) v = e.getAsJsonArray().get(col).getAsInt();
                else if (i % 10 == col) v = e.getAsInt();
                else continue;
                if (v >= 50 && v <= 240) {
                    sum += v;
                    n++;
                }
            }
            if (n == 0) {
                rec.typeDetail = "无有效胎心数据";
                return;
            }
            long mean = Math.round((double) sum / n);
            rec.testResult = "平均胎心率 " + mean + " 次/分，" + (mean >= 110 && mean <= 160 ? "正常" : "异常")
                    + "（正常范围 110-160 次/分）";
        } catch (RuntimeException e) {
            rec.typeDetail = "胎心数据无法解析";
        }
    }

    // ---- doctor side

    private List<Map<String, Object>> doctorIncomeRows(String doctorId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Order o : paidOrders(null, doctorId)) {
            Map<String, Object> m = doctorOrderRow("o" + o.id, o.userId, o.amount, "1", startOf(o), "");
            m.put("consultationId", o.id);
            l.add(m);
        }
        l.addAll(listOf(doctorIncome, doctorId));
        return l;
    }

    private static List<Map<String, Object>> listOf(Map<String, List<Map<String, Object>>> m, String key) {
        List<Map<String, Object>> l = m.get(key);
        return l == null ? new ArrayList<Map<String, Object>>() : l;
    }

    private static String sum(List<Map<String, Object>> rows, String status) {
        BigDecimal s = BigDecimal.ZERO;
        for (Map<String, Object> m : rows)
            if (status == null || status.equals(m.get("paymentStatus"))) s = s.add(new BigDecimal((String) m.get("incomeAmount")));
        return s.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private Object[] doctorsInfo(Req r) {
        User u = userById(r);
        Map<String, Object> m = doctorRow(doctorOf(u), null);
        m.put("doctorName", u.nickName);
        m.put("avatar", fileUrl(u.avatar));
        return ok("查询成功", m);
    }

    private Object[] doctorOrder(Req r) {
        DoctorRec d = doctorOf(userById(r));
        String type = r.p("type");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Order o : paidOrders(null, d.id)) {
            Map<String, Object> m = consultRow(o);
            if (type.isEmpty() || type.equals(m.get("type"))) l.add(m);
        }
        return ok("查询成功", l);
    }

    // ---- channel agent side

    private Agent agent(Req r) {
        Agent a = agents.get(r.need("代理商ID", "agentId", "agentid"));
        if (a == null) throw fail("代理商不存在");
        return a;
    }

    private Object[] dlsData(Req r) {
        Agent a = agent(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", a.name);
        m.put("useType", "1");
        m.put("avatar", fileUrl(a.avatar));
        m.put("icome", sum(a.income, null));
        m.put("myIcome", sum(a.income, "1"));
        return ok("查询成功", m);
    }

    private Object[] tysbInfo(Req r) {
        String id = r.need("设备ID", "id", "sbid");
        for (Agent a : agents.values())
            for (Map<String, Object> d : a.devices) if (id.equals(d.get("id")) || id.equals(d.get("sbid"))) return ok("查询成功", d);
        throw fail("设备不存在");
    }

    private Object[] dlsSBInfo(Req r) {
        String sbid = r.need("设备编号", "sbid", "id");
        for (Agent a : agents.values()) {
            List<Map<String, Object>> l = a.boxContents.get(sbid);
            if (l == null) continue;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : l) {
                Map<String, Object> m = new LinkedHashMap<>(c);
                m.put("picture", fileUrl((String) c.get("picture")));
                out.add(m);
            }
            return ok("查询成功", out);
        }
        throw fail("设备不存在");
    }

    // ---------------------------------------------------------------- small helpers

    private static String fmt(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static String day(long t) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    private static int parseInt(String s, int def) {
        try {
            return s.isEmpty() ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw fail("参数不是数字：" + s);
        }
    }

    private static long parseLong(String s, String label) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw fail(label + "格式不正确：" + s);
        }
    }

    private static BigDecimal parseMoney(String s) {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw fail("金额格式不正确：" + s);
        }
    }

    private String sig(String account) {
        return "usersig-" + b64(hmac(account));
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String alg, byte[] b) {
        try {
            return MessageDigest.getInstance(alg).digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] b) {
        return digest("SHA-1", b);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
