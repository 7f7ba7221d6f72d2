package com.elvator.server;

import api.auth.sign.AuthSigner;
import com.elvator.caption.ImageCaptioner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own backend, the *.example:8080 hosts: sign-in, balance, charges,
 * refunds, charge records, engine settings and price rules, with real bookkeeping kept in memory.
 * One JDK HttpsServer on this machine's loopback port 8080 answers every host over TLS, with the
 * self-made certificate below; the run points the host names at it with the JVM's hosts file
 * (-Djdk.net.hosts.file), so the app's URLs stay as they are. Sign-in is a plain stand-in: the first sign-in of a name opens its account with that
 * password. Every balance starts at 0 and the daily free counts are 0: coins come only from
 * recharge and free uses from allowFree, which a test calls (on a device the top-up is made in
 * another app). Each endpoint is served at its paths by route.
 * The AI services the app calls (vivo's AI gateway, Alibaba's Qwen, Google's Gemini) and the
 * media store they read uploads from are HTTPS hosts too: a second server on loopback port 443
 * answers them with the same self-made certificate, which the run's trust store (tls.p12, named
 * by javax.net.ssl.trustStore) holds with its key. Their answers are made from the request: a
 * picture is described by its pixels (ImageCaptioner, the on-device captioner's stand-in), a video by its
 * length and size, and text is read by Debian's tesseract; answers are streamed in small pieces.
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
            "tyQwenModel", "qwen3.8-flash", "tyAppKey", "ty-key-of-the-stand-in",
            "tyQwenApiUrl", "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions");

    /**
     * What each charge type costs, in coins per use, or per started minute of video.
     */
    enum Price {
        GEMINI_DESCRIBING_PICTURE("谷歌Gemini图片描述", 10, false),
        GEMINI_DESCRIBING_VIDEO("谷歌Gemini视频理解", 20, true),
        QIANYUN_DESCRIBING_PICTURE("通义千问图片描述", 5, false),
        QIANYUN_DESCRIBING_VIDEO("通义千问视频理解", 10, false),
        XF_DESCRIBING_PICTURE("讯飞星火图片描述", 2, false),
        BAIDU_RECOGNITION("百度文字识别", 1, false);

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

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Integer> freeCounts = new HashMap<>();
    private static int lastId;
    private static X509Certificate signer;
    private static HttpsServer server;
    private static final String BUCKET = "dmmarket";
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();

    /**
     * Starts the server once; signer is the certificate the run signs the app with, which the
     * engine settings are encrypted with. When another class loader of this JVM has started it,
     * that one serves; another run on this machine holding the ports is waited for.
     */
    public static synchronized void start(X509Certificate signer) {
        if (System.getProperty("backend.started") != null) {
            return;
        }
        BackendServer.signer = signer;
        HttpsServer ai;
        try {
            server = HttpsServer.create();
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            bind(server, PORT);
            ai = HttpsServer.create();
            ai.setHttpsConfigurator(new HttpsConfigurator(tls()));
            bind(ai, 443);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        route(BackendServer::signIn, "/cloud/api/auth/login.do", "/dmcloud/api/auth/login.do");
        route(BackendServer::balance, "/live/ocr/getMyBalance.do", "/dmlive/ocr/getMyBalance.do");
        route(BackendServer::records, "/dmlive/ocr/getMyRecognizeDeductRecord.do");
        route(BackendServer::deduct, "/service/ocr/recognizeDeduct.do");
        route(BackendServer::refund, "/service/ocr/recognizeDeductRefund.do");
        route(form -> answer("object", encodeEngineSetting()), "/service/ocr/getRecognizerEngineSetting.do");
        route(form -> answer("object", priceRules()), "/service/ocr/getRecognizerPriceRule.do");
        route(BackendServer::recognize, "/service/ocr/recognize.do");
        route(BackendServer::rechargeAccount, "/stand-in/recharge");
        route(form -> {
            freeCounts.put(form.get("type"), Integer.parseInt(form.get("count")));
            return answer("result", "ok");
        }, "/stand-in/free");
        route(form -> {
            accounts.clear();
            freeCounts.clear();
            media.clear();
            return answer("result", "ok");
        }, "/stand-in/reset");
        ai.createContext("/ocr/general_recognition", BackendServer::vivoOcr);
        ai.createContext("/vivogpt/completions/stream", BackendServer::vivoChat);
        ai.createContext("/compatible-mode/v1/chat/completions", BackendServer::qwen);
        ai.createContext("/v1beta/models/", BackendServer::gemini);
        ai.createContext("/", BackendServer::mediaStore);
        ExecutorService threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        ai.setExecutor(threads);
        server.start();
        ai.start();
        System.setProperty("backend.started", "true");
    }

    /**
     * Binds server to the port at the address the run's hosts file gives the backend (this
     * machine's loopback), waiting (up to 5 minutes) while another run holds it. A port the run
     * may not bind (443 without the right, see README) fails at once.
     */
    private static void bind(HttpServer server, int port) throws IOException {
        for (long end = System.currentTimeMillis() + 300_000; ; ) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName("api.example"), port), 0);
                return;
            } catch (BindException e) {
                if (!"Address already in use".equals(e.getMessage()) || System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep(500);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The self-made certificate and its key, from the run's trust store; a test that answers in
     * a service's place takes them too.
     */
    public static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * A test's top-up: adds coins to the account of loginname, opening it if need be.
     */
    public static void recharge(String loginname, int coins) {
        call("recharge", "loginname=" + URLEncoder.encode(loginname, StandardCharsets.UTF_8) + "&coins=" + coins);
    }

    /**
     * A test's grant: each account may use type count times a day free of charge.
     */
    public static void allowFree(String type, int count) {
        call("free", "type=" + type + "&count=" + count);
    }

    /**
     * Forgets every account with its balance and records, so that each test starts with none.
     */
    public static void reset() {
        call("reset", "");
    }

    /**
     * Tests reach the running server over HTTPS, whichever class loader started it.
     */
    private static void call(String name, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example:" + PORT + "/stand-in/" + name).openConnection();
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
            server.createContext(path, exchange -> {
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
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("loginname", account.loginname);
        user.put("nickname", nickname(account));
        user.put("balance", account.balance);
        user.put("cloudId", account.id);
        user.put("lastToken", account.token);
        user.put("freeCount", freeCounts.getOrDefault(form.get("type"), 0));
        user.put("todayCount", todayCount(account, form.get("type")));
        return answer("object", user);
    }

    private static long todayCount(Account account, String type) {
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return account.records.stream().filter(record -> record.get("type").equals(type) && (long) record.get("cdate") >= today).count();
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
        int money = todayCount(account, price.name()) < freeCounts.getOrDefault(price.name(), 0) ? 0 : price.coins * units;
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

    /**
     * The backend's own recognition of a picture, charged to the signed-in account once it has
     * an answer: its text (an OCR type's name; "BAIDU_RECOGNITION" is what that costs), or a
     * description (XF_DESCRIBING_PICTURE) that answers the prompt.
     */
    private static Map<String, Object> recognize(Map<String, String> form) {
        String type = form.getOrDefault("type", "");
        byte[] picture = Base64.getMimeDecoder().decode(form.getOrDefault("image", ""));
        boolean describe = type.equals(Price.XF_DESCRIBING_PICTURE.name());
        String result;
        try {
            result = describe ? describePicture(picture) : String.join("\n", readText(picture));
        } catch (IOException e) {
            return refusal(500, "识别服务异常：" + e.getMessage());
        }
        if (result == null || result.isEmpty()) {
            return refusal(404, describe ? "图片无法识别" : "没有识别到文字");
        }
        Map<String, String> charge = new HashMap<>(form);
        charge.put("type", describe ? type : Price.BAIDU_RECOGNITION.name());
        Map<String, Object> charged = deduct(charge);
        if (!Integer.valueOf(200).equals(charged.get("code"))) {
            return charged;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> object = new LinkedHashMap<>((Map<String, Object>) charged.get("object"));
        object.put("question", form.get("prompt"));
        object.put("result", result);
        return answer("object", object);
    }

    /**
     * vivo's gateway: general text recognition, for requests signed with the app's key.
     */
    private static void vivoOcr(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!signedByApp(exchange)) {
            sendJson(exchange, 401, Map.of("error_code", 401, "error_msg", "签名错误"));
            return;
        }
        List<Map<String, String>> words = new ArrayList<>();
        for (String line : readText(Base64.getMimeDecoder().decode(form.get("image")))) {
            words.add(Map.of("words", line));
        }
        sendJson(exchange, 200, Map.of("error_code", 0, "result", Map.of("words", words)));
    }

    /**
     * vivo's gateway: BlueLM chat about a picture (the first message, a data URL), streamed.
     */
    private static void vivoChat(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!signedByApp(exchange)) {
            sendJson(exchange, 401, Map.of("code", 401, "msg", "签名错误"));
            return;
        }
        JSONArray messages = request.getJSONArray("messages");
        String image = messages.getJSONObject(0).getString("content");
        String description = describePicture(Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1)));
        String question = messages.getJSONObject(messages.size() - 1).getString("content");
        stream(exchange, reply(question, description, (messages.size() - 2) / 2),
                chunk -> "data:" + JSON.toJSONString(Map.of("code", 0, "message", chunk)));
    }

    private static boolean signedByApp(HttpExchange exchange) {
        Headers headers = exchange.getRequestHeaders();
        String[] credentials = AuthSigner.getCredentials();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String signature = AuthSigner.sign(credentials[1], exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                query, credentials[0], headers.getFirst("X-AI-GATEWAY-TIMESTAMP"), headers.getFirst("X-AI-GATEWAY-NONCE"));
        return credentials[0].equals(headers.getFirst("X-AI-GATEWAY-APP-ID")) && signature.equals(headers.getFirst("X-AI-GATEWAY-SIGNATURE"));
    }

    /**
     * Qwen's OpenAI-compatible chat on a picture or video URL, for the engine settings' key.
     */
    private static void qwen(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!("Bearer " + ENGINE_SETTING.get("tyAppKey")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(exchange, 401, Map.of("error", Map.of("message", "Incorrect API key provided")));
            return;
        }
        String question = null;
        String url = null;
        // Only the first message is read here, and its content must be an array of parts. The
        // OpenAI-compatible mode also accepts plain string content and earlier messages, such as a
        // system message.
        for (Object item : request.getJSONArray("messages").getJSONObject(0).getJSONArray("content")) {
            JSONObject part = (JSONObject) item;
            String type = part.getString("type");
            if (type.equals("text")) {
                question = part.getString("text");
            } else {
                url = part.getJSONObject(type).getString("url");
            }
        }
        String description = describeMedia(url);
        if (description == null) {
            sendJson(exchange, 400, Map.of("error", Map.of("message", "Failed to download the media: " + url)));
        } else if (request.getBooleanValue("stream")) {
            // The stream here ends when the text runs out, with no closing "data: [DONE]" event,
            // and its chunks have no id, model or finish_reason. The OpenAI-compatible mode sends
            // all of these.
            stream(exchange, reply(question, description, 0),
                    chunk -> "data: " + JSON.toJSONString(Map.of("choices", List.of(Map.of("delta", Map.of("content", chunk))))));
        } else {
            // Here the reply holds only the message content. The OpenAI-compatible mode also gives
            // the message a role of assistant, a finish_reason on each choice, and an id, model
            // and usage on the whole response.
            sendJson(exchange, 200, Map.of("choices", List.of(Map.of("message", Map.of("content", reply(question, description, 0))))));
        }
    }

    /**
     * Gemini's generateContent and streamGenerateContent (as server-sent events), for the engine
     * settings' key: the media is the first turn's file, the question the last turn's text.
     */
    private static void gemini(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!ENGINE_SETTING.get("hjAppKey").equals(exchange.getRequestHeaders().getFirst("x-goog-api-key"))) {
            // Only the x-goog-api-key header is checked here, and a wrong key gets 403. The Gemini
            // API also takes the key as a key= query parameter, and it answers a key that is not
            // valid with 400 and status INVALID_ARGUMENT.
            sendJson(exchange, 403, Map.of("error", Map.of("code", 403, "message", "API key not valid")));
            return;
        }
        JSONArray contents = request.getJSONArray("contents");
        // Only a file_data file_uri in the first part of the first turn is read for the medium.
        // The Gemini API also takes inline_data, and it takes parts in any order.
        String url = contents.getJSONObject(0).getJSONArray("parts").getJSONObject(0).getJSONObject("file_data").getString("file_uri");
        JSONArray last = contents.getJSONObject(contents.size() - 1).getJSONArray("parts");
        String description = describeMedia(url);
        // Each candidate carries only its content here. The Gemini API also sends a finishReason,
        // and its answers carry usageMetadata.
        Function<String, Object> answer = text -> Map.of("candidates", List.of(Map.of("content", Map.of("role", "model", "parts", List.of(Map.of("text", text))))));
        if (description == null) {
            sendJson(exchange, 400, Map.of("error", Map.of("code", 400, "message", "Cannot fetch content from the provided URL")));
        } else if (exchange.getRequestURI().getPath().endsWith(":streamGenerateContent")) {
            stream(exchange, reply(last.getJSONObject(last.size() - 1).getString("text"), description, contents.size() / 2),
                    chunk -> "data: " + JSON.toJSONString(answer.apply(chunk)));
        } else {
            sendJson(exchange, 200, answer.apply(reply(last.getJSONObject(last.size() - 1).getString("text"), description, contents.size() / 2)));
        }
    }

    /**
     * The media store: objects put and sized through the S3 API, path-style under the bucket's
     * name, and public (GET, HEAD) at their key.
     */
    private static void mediaStore(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean api = path.startsWith(BUCKET + "/");
        String key = api ? path.substring(BUCKET.length() + 1) : path;
        if (api && exchange.getRequestMethod().equals("PUT")) {
            media.put(key, exchange.getRequestBody().readAllBytes());
            // A PUT here answers 200 with no ETag header, while S3 returns the stored object's
            // ETag.
            send(exchange, 200, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = media.get(key);
        if (bytes == null) {
            // A missing key gets an empty body here, while S3 answers a GET with an XML error
            // document.
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Type", mediaType(bytes));
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            // A HEAD here sends only the type and length, while S3 also sends the object's ETag
            // and Last-Modified.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            // The whole object is always sent here, because any Range header is ignored. S3
            // answers a ranged GET with 206 and only the bytes asked for.
            send(exchange, 200, mediaType(bytes), bytes);
        }
    }

    private static String mediaType(byte[] bytes) {
        if (bytes.length > 8 && new String(bytes, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
            return "video/mp4";
        }
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "image/png" : "application/octet-stream";
    }

    /**
     * The description of the stored medium at url, or null when the store has none.
     */
    private static String describeMedia(String url) {
        byte[] bytes = url == null ? null : media.get(URI.create(url).getPath().substring(1));
        if (bytes == null) {
            return null;
        }
        return mediaType(bytes).equals("video/mp4") ? describeVideo(bytes) : describePicture(bytes);
    }

    private static String describePicture(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            return ImageCaptioner.describe(image.getRGB(0, 0, width, height, null, 0, width), width, height);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A video's length (from its MP4 movie header, mvhd) and size.
     */
    private static String describeVideo(byte[] bytes) {
        String size = String.format("%.1f", bytes.length / 1048576f);
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0) {
            return "这是一段大小约" + size + "MB的视频。";
        }
        ByteBuffer box = ByteBuffer.wrap(bytes, at + 4, bytes.length - at - 4);
        int version = box.get();
        box.position(box.position() + (version == 1 ? 19 : 11));
        long timescale = box.getInt() & 0xffffffffL;
        long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
        return "这是一段时长约" + Math.round((double) duration / Math.max(1, timescale)) + "秒、大小约" + size + "MB的视频。";
    }

    /**
     * The answer to question about a medium: its description, which a follow-up (after earlier
     * turns) names the question for.
     */
    private static String reply(String question, String description, int earlierTurns) {
        // The question never shapes the answer here. A follow-up only puts the question in front
        // of the same description, whereas the services' models answer the question itself.
        return earlierTurns == 0 ? description : "关于“" + question + "”：" + description;
    }

    /**
     * The lines of text Debian's tesseract reads in a picture, Chinese and English.
     */
    private static List<String> readText(byte[] picture) throws IOException {
        Path file = Files.createTempFile("picture", ".img");
        try {
            Files.write(file, picture);
            Process process = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> lines = new ArrayList<>();
            for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // tesseract puts spaces between Chinese characters.
                line = line.replaceAll("(?<=\\p{IsHan}) +(?=\\p{IsHan})", "").trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            process.waitFor();
            return lines;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.delete(file);
        }
    }

    /**
     * Sends text as server-sent events, a few characters each, as a model writes them.
     */
    private static void stream(HttpExchange exchange, String text, Function<String, String> event) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < text.length(); i += 6) {
                out.write((event.apply(text.substring(i, Math.min(text.length(), i + 6))) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                sleep(20);
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json;charset=UTF-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }
}
