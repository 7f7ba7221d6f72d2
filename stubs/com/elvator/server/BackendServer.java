package com.elvator.server;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stand-in for the app's own backend, the *.example:8080 hosts: sign-in, balance, charges,
 * refunds, charge records, engine settings and price rules, with real bookkeeping kept in memory.
 * One JDK HttpServer on this machine's loopback port 8080 answers every host; the run points the
 * host names at it with the JVM's hosts file (-Djdk.net.hosts.file), so the app's URLs stay as
 * they are. Sign-in is a plain stand-in: the first sign-in of a name opens its account with that
 * password. Every balance starts at 0 and the daily free counts are 0: coins come only from
 * recharge, which a test calls (on a device the top-up is made in another app). Each endpoint is
 * one entry of ROUTES, by path; more endpoints (the AI services) are added there.
 */
public class BackendServer {
    public static final int PORT = 8080;
    private static final int PAGE_SIZE = 10;
    private static final int NOT_SIGNED_IN = 50000;

    /**
     * The engine settings the app fetches at start: the AI services' keys and models.
     */
    public static final Map<String, String> ENGINE_SETTING = Map.of(
            "hjGeminiModel", "gemini-2.5-flash", "hjAppKey", "hj-key-of-the-stand-in",
            "tyQwenModel", "qwen3.8-flash", "tyAppKey", "ty-key-of-the-stand-in");

    /**
     * What each charge type costs, in coins per use, or per started minute of video.
     */
    enum Price {
        GEMINI_DESCRIBING_PICTURE("谷歌Gemini图片描述", 10, false),
        GEMINI_DESCRIBING_VIDEO("谷歌Gemini视频理解", 20, true),
        QIANYUN_DESCRIBING_PICTURE("通义千问图片描述", 5, false),
        QIANYUN_DESCRIBING_VIDEO("通义千问视频理解", 10, false),
        XF_DESCRIBING_PICTURE("讯飞星火图片描述", 2, false);

        final String label;
        final int coins;
        final boolean perMinute;

        Price(String label, int coins, boolean perMinute) {
            this.label = label;
            this.coins = coins;
            this.perMinute = perMinute;
        }
    }

    static class Account {
        int id;
        String loginname;
        String password;
        String token;
        int balance;
        final List<Map<String, Object>> records = new ArrayList<>();
    }

    static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static int lastId;
    private static X509Certificate signer;
    private static HttpServer server;

    /**
     * Starts the server once; signer is the certificate the run signs the app with, which the
     * engine settings are encrypted with. When another class loader of this JVM has started it,
     * that one serves.
     */
    public static synchronized void start(X509Certificate signer) {
        if (server != null) {
            return;
        }
        BackendServer.signer = signer;
        route(BackendServer::signIn, "/cloud/api/auth/login.do", "/dmcloud/api/auth/login.do");
        route(BackendServer::balance, "/live/ocr/getMyBalance.do", "/dmlive/ocr/getMyBalance.do");
        route(BackendServer::records, "/dmlive/ocr/getMyRecognizeDeductRecord.do");
        route(BackendServer::deduct, "/service/ocr/recognizeDeduct.do");
        route(BackendServer::refund, "/service/ocr/recognizeDeductRefund.do");
        route(form -> answer("object", encodeEngineSetting()), "/service/ocr/getRecognizerEngineSetting.do");
        route(form -> answer("object", priceRules()), "/service/ocr/getRecognizerPriceRule.do");
        route(BackendServer::rechargeAccount, "/stand-in/recharge");
        route(form -> {
            accounts.clear();
            return answer("result", "ok");
        }, "/stand-in/reset");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            HttpHandler handler = ROUTES.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                handler.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * A test's top-up: adds coins to the account of loginname, opening it if need be.
     */
    public static void recharge(String loginname, int coins) {
        call("recharge", "loginname=" + URLEncoder.encode(loginname, StandardCharsets.UTF_8) + "&coins=" + coins);
    }

    /**
     * Forgets every account with its balance and records, so that each test starts with none.
     */
    public static void reset() {
        call("reset", "");
    }

    /**
     * Tests reach the running server over HTTP, whichever class loader started it.
     */
    private static void call(String name, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example:" + PORT + "/stand-in/" + name).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(name + ": HTTP " + connection.getResponseCode());
            }
            connection.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Serves endpoint, which answers a request's form (POST body and query) with the JSON object
     * the app parses, at each of paths.
     */
    static void route(Function<Map<String, String>, Map<String, Object>> endpoint, String... paths) {
        for (String path : paths) {
            ROUTES.put(path, exchange -> {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Map<String, Object> answer;
                synchronized (BackendServer.class) {
                    answer = endpoint.apply(form);
                }
                send(exchange, 200, "application/json;charset=UTF-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            });
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The envelope every endpoint answers in: code 200 with a value under key.
     */
    static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 200);
        answer.put(key, value);
        return answer;
    }

    static Map<String, Object> refusal(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("result", message);
        return answer;
    }

    /**
     * The account whose cloudId and cloudToken the form carries, or null.
     */
    static Account signedIn(Map<String, String> form) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.id).equals(form.get("cloudId")) && account.token != null
                    && account.token.equals(form.get("cloudToken"))) {
                return account;
            }
        }
        return null;
    }

    private static Account open(String loginname) {
        return accounts.computeIfAbsent(loginname, name -> {
            Account account = new Account();
            account.id = ++lastId;
            account.loginname = name;
            return account;
        });
    }

    private static Map<String, Object> signIn(Map<String, String> form) {
        String loginname = form.get("loginname");
        String password = form.get("password");
        if (loginname == null || loginname.isEmpty() || password == null || password.isEmpty()) {
            return refusal(400, "用户名或密码不能为空");
        }
        Account account = open(loginname);
        if (account.password == null) {
            account.password = password;
        } else if (!account.password.equals(password)) {
            return refusal(401, "密码错误，请重新输入");
        }
        account.token = UUID.randomUUID().toString();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("loginname", account.loginname);
        user.put("nickName", nickname(account));
        user.put("lastToken", account.token);
        return answer("user", user);
    }

    private static String nickname(Account account) {
        return "用户" + account.loginname.substring(Math.max(0, account.loginname.length() - 4));
    }

    private static Map<String, Object> balance(Map<String, String> form) {
        Account account = signedIn(form);
        if (account == null) {
            return refusal(NOT_SIGNED_IN, "登录已失效，请重新登录");
        }
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("loginname", account.loginname);
        user.put("nickname", nickname(account));
        user.put("balance", account.balance);
        user.put("cloudId", account.id);
        user.put("lastToken", account.token);
        user.put("freeCount", 0);
        user.put("todayCount", account.records.stream().filter(record -> record.get("type").equals(form.get("type"))
                && (long) record.get("cdate") >= today).count());
        return answer("object", user);
    }

    private static Map<String, Object> records(Map<String, String> form) {
        Account account = signedIn(form);
        if (account == null) {
            return refusal(NOT_SIGNED_IN, "登录已失效，请重新登录");
        }
        int page = Math.max(1, Integer.parseInt(form.getOrDefault("page", "1")));
        int size = account.records.size();
        // Newest first: page 1 ends at the last record made.
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = size - 1 - (page - 1) * PAGE_SIZE; i >= 0 && i >= size - page * PAGE_SIZE; i--) {
            items.add(account.records.get(i));
        }
        Map<String, Object> answer = answer("items", items);
        answer.put("page", Map.of("page", page, "hasPrev", page > 1, "hasNext", size > page * PAGE_SIZE));
        return answer;
    }

    /**
     * Charges the signed-in account for one use of type (or its started minutes, unitValue); the
     * endpoints that bill on the server side charge through it too.
     */
    static Map<String, Object> deduct(Map<String, String> form) {
        Account account = signedIn(form);
        if (account == null) {
            return refusal(NOT_SIGNED_IN, "登录已失效，请重新登录");
        }
        Price price;
        try {
            price = Price.valueOf(form.getOrDefault("type", ""));
        } catch (IllegalArgumentException e) {
            return refusal(400, "不支持的识别类型");
        }
        int units = price.perMinute ? Math.max(1, Integer.parseInt(form.getOrDefault("unitValue", "1"))) : 1;
        int money = price.coins * units;
        if (account.balance < money) {
            return refusal(402, "点币余额不足，本次识别需要" + money + "点币，当前剩余" + account.balance + "点币，请充值后再使用");
        }
        account.balance -= money;
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", ++lastId);
        record.put("uid", account.id);
        record.put("title", form.getOrDefault("title", price.label));
        record.put("price", money);
        record.put("cdate", System.currentTimeMillis());
        record.put("type", price.name());
        account.records.add(record);
        return answer("object", Map.of("deductRecordId", record.get("id"), "money", money, "balance", account.balance));
    }

    /**
     * Gives back what the charge deductRecordId (or else the latest charge of the type) still
     * holds, at most money when that is given; the charge then reads as what it finally cost.
     */
    private static Map<String, Object> refund(Map<String, String> form) {
        Account account = signedIn(form);
        if (account == null) {
            return refusal(NOT_SIGNED_IN, "登录已失效，请重新登录");
        }
        Map<String, Object> charge = null;
        for (Map<String, Object> record : account.records) {
            boolean match = form.containsKey("deductRecordId")
                    ? String.valueOf(record.get("id")).equals(form.get("deductRecordId"))
                    : record.get("type").equals(form.get("type")) && (int) record.get("price") > 0;
            if (match) {
                charge = record;
            }
        }
        if (charge == null || (int) charge.get("price") == 0) {
            return refusal(404, "没有可退还的扣费记录");
        }
        int money = Math.min((int) charge.get("price"), Integer.parseInt(form.getOrDefault("money", "" + Integer.MAX_VALUE)));
        charge.put("price", (int) charge.get("price") - money);
        account.balance += money;
        return answer("object", Map.of("deductRecordId", charge.get("id"), "money", money, "balance", account.balance));
    }

    private static Map<String, Object> rechargeAccount(Map<String, String> form) {
        open(form.get("loginname")).balance += Integer.parseInt(form.get("coins"));
        return answer("result", "ok");
    }

    private static String priceRules() {
        StringBuilder rules = new StringBuilder("点币价格规则（1元=100点币）：");
        for (Price price : Price.values()) {
            rules.append('\n').append(price.label).append("：每").append(price.perMinute ? "分钟" : "次")
                    .append(price.coins).append("点币");
        }
        return rules.append("\n识别失败时扣除的点币将退还。").toString();
    }

    /**
     * The engine settings in the protocol's encoding: each byte of their UTF-8 JSON XOR 0x5B (the
     * app's checksum of 3) XOR the byte at the same index of the signer's signature (its last byte
     * past its end), in Base64.
     */
    private static String encodeEngineSetting() {
        byte[] plain = JSON.toJSONString(ENGINE_SETTING).getBytes(StandardCharsets.UTF_8);
        byte[] key = signer.getSignature();
        byte[] coded = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            coded[i] = (byte) (plain[i] ^ 0x5B ^ key[Math.min(i, key.length - 1)]);
        }
        return Base64.getEncoder().encodeToString(coded);
    }
}
