// Stand-in for the app's back end: answers POST /open_api/rest2.php (act + param) and serves /files/, from data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working stand-in for the app's server and SMS gateway, for trying the app by hand and
 * for tests. Every answer is computed from data.json and from what the app sent; accounts,
 * SMS codes, subscriptions, favourites, likes, opinions and orders live in memory while it runs.
 * Nothing ever grants a reading card.
 *
 * <pre>java -cp target/classes:$(cat target/cp.txt) backend.BackendServer [port]   (default 8089)</pre>
 *
 * The app is pointed at it with -Dread1.server=http://127.0.0.1:&lt;port&gt;.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    static final int OK = 100;
    static final int NO_SUBSCRIPTION = 105;
    static final int SEARCH_EMPTY = 139;
    static final int OLD_PASSWORD_WRONG = 144;
    static final int PASSWORD_UNCHANGED = 147;
    static final int SUBSCRIBE_FAILED = 153;
    static final int FAILED = 101;
    static final int DEFAULT_PAGE_LIMIT = 10;
    static final long SMS_CODE_VALID_MS = 300 * 1000L;

    /** What module.app.version.get reports; not newer than the app's "1.0" unless a test says so. */
    private static volatile String versionNum = "1.0";
    private static volatile String versionCompel = "0";
    private static volatile String versionDownloadAddress = "";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final BackendData data = BackendData.load();
    private final HttpServer server;
    private final ExecutorService executor;

    // In-memory state, guarded by "this".
    private final Map<String, BackendData.Account> accountsByName = new LinkedHashMap<>();
    private final Map<String, BackendData.Account> accountsById = new LinkedHashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();           // mobile -> {code, sent millis}
    private final Map<String, Map<String, String[]>> subscriptions = new HashMap<>(); // user -> magazine -> {subscribe_id, create_time}
    private final Map<String, List<Integer>> favourites = new HashMap<>();    // user -> article ids, newest first
    private final Map<Integer, Set<String>> likes = new HashMap<>();          // article -> users
    private final Map<Integer, Integer> views = new HashMap<>();              // article -> reads
    private final Map<String, List<String>> opinions = new HashMap<>();       // user -> texts
    private final List<String> orders = new ArrayList<>();
    private int nextUserId = 10001;
    private int nextSubscribeId = 1;

    private BackendServer(int port) throws IOException {
        for (BackendData.Account a : data.accounts) {
            addAccount(a.user_id, a.user_name, a.password, a.nick_name);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a stand-in on the given port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        log("listening on " + backend.getBaseUrl());
        return backend;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SMS code last "sent" to a phone, as a person would read it in the log (null when none is pending). */
    public synchronized String smsCodeOf(String mobile) {
        String[] sent = smsCodes.get(mobile);
        return sent == null ? null : sent[0];
    }

    /** Sets what module.app.version.get reports (e.g. "2.0", "1", "http://…" forces an update). */
    public static void setVersion(String versionNum, String isCompel, String downloadAddress) {
        BackendServer.versionNum = versionNum;
        BackendServer.versionCompel = isCompel;
        BackendServer.versionDownloadAddress = downloadAddress;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/open_api/rest2.php")) {
                handleApi(ex);
            } else if (path.startsWith("/files/")) {
                handleFile(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String act = form.getOrDefault("act", "");
        JsonObject p = parseParam(form.get("param"));
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null ? getBaseUrl() : "http://" + host;
        Map<String, Object> answer;
        synchronized (this) {
            answer = answer(act, p, base);
        }
        Object status = ((Map<?, ?>) ((Map<?, ?>) answer.get("result")).get("status_info")).get("status_code");
        log("act=" + act + " param=" + p + " -> " + status);
        send(ex, 200, "application/json;charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** param may be missing, "null", or (HTML-escaped) JSON; anything but an object counts as {}. */
    private static JsonObject parseParam(String text) {
        try {
            JsonElement e = text == null ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Serves backend/files/&lt;last path segment&gt; (chapter URLs carry the chapter id before it), with ranges. */
    private void handleFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        if (name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".")) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/backend/files/" + name)) {
                body = in == null ? null : in.readAllBytes();
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        Headers headers = ex.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            log("file " + name + " (" + body.length + " bytes)");
            send(ex, 200, type, body);
            return;
        }
        int length = body.length;
        int start;
        int end;
        if (m.group(1).isEmpty()) {                       // bytes=-N: the last N bytes
            start = Math.max(0, length - Integer.parseInt(m.group(2)));
            end = length - 1;
        } else {
            start = Integer.parseInt(m.group(1));
            end = m.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Integer.parseInt(m.group(2)));
        }
        if (start >= length || end < start) {
            log("file " + name + " range " + range + " -> 416");
            headers.set("Content-Range", "bytes */" + length);
            send(ex, 416, null, new byte[0]);
            return;
        }
        log("file " + name + " range " + range + " -> 206");
        headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        byte[] part = new byte[end - start + 1];
        System.arraycopy(body, start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- acts

    private Map<String, Object> answer(String act, JsonObject p, String base) {
        switch (act) {
            // account, SMS, password
            case "member.mobilenum.judge": return mobileJudge(p);
            case "member.smscode.send": return smsSend(p);
            case "member.user.register": return register(p, base);
            case "member.user.find.password": return findPassword(p);
            case "member.user.login": return login(p, base);
            case "member.password.change": return changePassword(p);
            case "member.readcard.activate": return readCardActivate(p);
            // magazines and articles
            case "magazine.class.get": return magazineClasses(base);
            case "magazine.class.items.get": return magazineClassItems(p, base);
            case "magazine.item.info.get": return magazineItemInfo(p, base);
            case "magazine.item.article.list": return issueArticles(p, base);
            case "magazine.history.items.year.get": return magazineHistory(p, base);
            case "magazine.item.article.recommend.list": return recommendArticles(p, base);
            case "magazine.item.article.info.get": return articleInfo(p, base);
            case "magazine.article.comment.list": return commentList(p, base);
            case "magazine.article.support.add": return supportAdd(p);
            // audio
            case "audio.class.all.get": return audioClassesAll(base);
            case "audio.class.items.get": return audioClassItems(p, base);
            case "audio.item.info.get": return audioItemInfo(p, base);
            case "audio.item.chapter.list": return audioChapters(p, base);
            // search
            case "module.get.hot.keywords": return hotKeywords();
            case "magazine.article.search.list": return searchArticles(p, base);
            case "magazine.item.search.list": return searchMagazines(p, base);
            case "audio.item.search.list": return searchAudio(p, base);
            // home columns, ads, version, opinion
            case "module.app.push.list": return pushList(p, base);
            case "module.app.ad.position.ad.list": return adList(base);
            case "module.app.version.get": return version();
            case "module.app.opinion.add": return opinionAdd(p);
            // subscriptions, favourites
            case "member.user.subscribe.list": return subscribeList(p, base);
            case "member.user.subscribe.add": return subscribeAdd(p);
            case "member.user.subscribe.cancle": return subscribeCancel(p);
            case "member.user.check.subscribe": return subscribeCheck(p);
            case "member.user.favorites.list": return favouritesList(p, base);
            case "member.user.favorites.add": return favouritesAdd(p);
            case "member.user.favorites.cancel": return favouritesCancel(p);
            // pay
            case "pay.goods.list.get": return goodsList();
            case "pay.order.add": return orderAdd(p);
            default: return fail(404, "未知的接口：" + act);
        }
    }

    // account / SMS / password

    private Map<String, Object> mobileJudge(JsonObject p) {
        String mobile = str(p, "mobile");
        if (!isMobile(mobile)) {
            return fail(FAILED, "请输入正确的手机号");
        }
        // 0 = already registered, 1 = free to register
        return ok("mobilenum_info", map("mobilenum_status", accountsByName.containsKey(mobile) ? 0 : 1));
    }

    private Map<String, Object> smsSend(JsonObject p) {
        String mobile = str(p, "mobile");
        if (!isMobile(mobile)) {
            return fail(FAILED, "请输入正确的手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new String[]{code, String.valueOf(System.currentTimeMillis())});
        log("SMS to " + mobile + ": 您的验证码是 " + code + "，300秒内有效");
        return ok("sms_send_info", map("sms_send_status", 1));
    }

    /** True and the code used up when it is the one last sent to mobile and not older than 300 s. */
    private boolean takeSmsCode(String mobile, String code) {
        String[] sent = mobile == null ? null : smsCodes.get(mobile);
        if (sent == null || !sent[0].equals(code)
                || System.currentTimeMillis() - Long.parseLong(sent[1]) > SMS_CODE_VALID_MS) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    private Map<String, Object> register(JsonObject p, String base) {
        String mobile = str(p, "mobile");
        String password = str(p, "password");
        if (accountsByName.containsKey(mobile)) {
            return fail(FAILED, "该手机号已注册");
        }
        if (password == null || password.isEmpty()) {
            return fail(FAILED, "请输入密码");
        }
        if (!takeSmsCode(mobile, str(p, "sms_code"))) {
            return fail(FAILED, "验证码错误或者已超过300秒有效期");
        }
        BackendData.Account a = addAccount(null, mobile, password, null);
        return ok("member_info", countInfo(a, base));
    }

    private Map<String, Object> findPassword(JsonObject p) {
        String mobile = str(p, "mobile");
        String password = str(p, "password");
        BackendData.Account a = accountsByName.get(mobile);
        if (a == null) {
            return fail(FAILED, "该手机号未注册");
        }
        if (password == null || password.isEmpty()) {
            return fail(FAILED, "请输入新密码");
        }
        if (!takeSmsCode(mobile, str(p, "sms_code"))) {
            return fail(FAILED, "验证码错误或者已超过300秒有效期");
        }
        a.password = password;
        return ok();
    }

    private Map<String, Object> login(JsonObject p, String base) {
        BackendData.Account a = accountsByName.get(str(p, "user_name"));
        if (a == null) {
            return fail(141, "该账号未注册");
        }
        if (!a.password.equals(str(p, "password"))) {
            return fail(141, "密码错误");
        }
        return ok("member_info", countInfo(a, base));
    }

    private Map<String, Object> changePassword(JsonObject p) {
        BackendData.Account a = user(p);
        if (a == null) {
            return fail(FAILED, "请先登录");
        }
        String newPassword = str(p, "new_password");
        if (!a.password.equals(str(p, "old_password"))) {
            return fail(OLD_PASSWORD_WRONG, "原密码输入错误");
        }
        if (a.password.equals(newPassword)) {
            return fail(PASSWORD_UNCHANGED, "新旧密码不能一致");
        }
        boolean changed = newPassword != null && !newPassword.isEmpty() && newPassword.equals(str(p, "repeat_password"));
        if (changed) {
            a.password = newPassword;
        }
        return ok("change_password_status", map("change_status", changed ? 1 : 0));
    }

    private Map<String, Object> readCardActivate(JsonObject p) {
        if (user(p) == null) {
            return fail(FAILED, "请先登录");
        }
        // The stand-in never grants a reading card.
        return fail(150, "阅读卡卡号或密码错误");
    }

    private BackendData.Account addAccount(String userId, String mobile, String password, String nickName) {
        BackendData.Account a = new BackendData.Account();
        a.user_id = userId != null ? userId : String.valueOf(nextUserId);
        a.user_name = mobile;
        a.password = password;
        a.nick_name = nickName != null ? nickName : "读者" + mobile.substring(mobile.length() - 4);
        nextUserId = Math.max(nextUserId, Integer.parseInt(a.user_id) + 1);
        accountsByName.put(a.user_name, a);
        accountsById.put(a.user_id, a);
        return a;
    }

    /** CountInfo: no account ever has a reading card (card_timestamp "0") or is a PSBC user. */
    private Map<String, Object> countInfo(BackendData.Account a, String base) {
        return map("user_id", a.user_id, "user_name", a.user_name, "nick_name", a.nick_name,
                "avatar", file(base, "avatar"), "card_timestamp", "0", "buy_item_id", "0", "buy_package_id", "0",
                "psbc_status", "0", "login_status", "1", "journal_status", "0", "issue_status", "0");
    }

    // magazines / articles

    private Map<String, Object> magazineClasses(String base) {
        List<Object> list = new ArrayList<>();
        for (BackendData.MagClass c : data.magazine_classes) {
            list.add(map("class_id", c.class_id, "class_name", c.class_name, "class_conver", file(base, "class")));
        }
        return ok("class", list);
    }

    private Map<String, Object> magazineClassItems(JsonObject p, String base) {
        String classId = str(p, "class_id");
        List<BackendData.Magazine> found = new ArrayList<>();
        for (BackendData.Magazine m : data.magazines) {
            if (m.class_id.equals(classId)) {
                found.add(m);
            }
        }
        return magazinePage(found, p, base);
    }

    private Map<String, Object> magazineItemInfo(JsonObject p, String base) {
        BackendData.Issue issue = data.issueById.get(num(p, "item_id", -1));
        if (issue == null) {
            return fail(FAILED, "该期杂志不存在");
        }
        return ok("magazine_item_info", map("item_id", issue.item_id, "item_name", issue.magazine.magazine_name,
                "volume", issue.volume(), "image", file(base, "magazine"), "magazine_id", issue.magazine.magazine_id,
                "class_name", issue.magazine.magClass.class_name));
    }

    private Map<String, Object> issueArticles(JsonObject p, String base) {
        BackendData.Issue issue = data.issueById.get(num(p, "item_id", -1));
        if (issue == null) {
            return fail(FAILED, "该期杂志不存在");
        }
        List<Object> list = new ArrayList<>();
        for (BackendData.Article a : issue.articles) {
            list.add(articleListInfo(a, userId(p), base));
        }
        return ok("magazine_article_list", list);
    }

    private Map<String, Object> magazineHistory(JsonObject p, String base) {
        BackendData.Magazine m = data.magazineById.get(str(p, "magazine_id"));
        if (m == null) {
            return fail(FAILED, "该杂志不存在");
        }
        List<BackendData.Issue> issues = new ArrayList<>(m.issues);
        issues.sort((a, b) -> (b.year * 100 + b.month) - (a.year * 100 + a.month));
        Map<Integer, List<Object>> byYear = new LinkedHashMap<>();
        for (BackendData.Issue i : issues) {
            byYear.computeIfAbsent(i.year, y -> new ArrayList<>()).add(map("item_id", String.valueOf(i.item_id),
                    "item_name", m.magazine_name, "volume", i.volume(), "cover_image", file(base, "magazine"),
                    "magazine_id", m.magazine_id, "item_year", i.year, "item_month", i.month, "item_number", i.number,
                    "description", m.description));
        }
        List<Object> years = new ArrayList<>();
        byYear.forEach((year, items) -> years.add(map("item_year", year, "itemdetail", items)));
        return ok("history_item_list", years);
    }

    /** kind "1" picked (精选), "2" health (养生). */
    private Map<String, Object> recommendArticles(JsonObject p, String base) {
        List<BackendData.Article> found = new ArrayList<>();
        for (int id : "2".equals(str(p, "kind")) ? data.health_articles : data.picked_articles) {
            found.add(data.articleById.get(id));
        }
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (BackendData.Article a : slice(found, page, limit)) {
            list.add(articleListInfo(a, userId(p), base));
        }
        return ok("magazine_article_list", list, "page_info", pageInfo(found.size(), page, limit));
    }

    private Map<String, Object> articleInfo(JsonObject p, String base) {
        BackendData.Article a = data.articleById.get(num(p, "article_id", -1));
        if (a == null) {
            return fail(FAILED, "该文章不存在");
        }
        views.merge(a.id, 1, Integer::sum);
        return ok("magazine_article_info", map("magazine_article_id", a.id, "title", a.title, "author", a.author,
                "content", articleHtml(a, base), "item_name", a.issue.magazine.magazine_name + " " + a.issue.volume(),
                "create_time", a.issue.create_time, "art_support_count", supportCount(a), "comments", comments(a).size()));
    }

    private String articleHtml(BackendData.Article a, String base) {
        StringBuilder html = new StringBuilder();
        html.append("<h3>").append(a.title).append("</h3><p>作者：").append(a.author).append("</p>");
        for (String image : articleImages(a, base)) {
            html.append("<p><img src=\"").append(image).append("\"/></p>");
        }
        html.append("<p>").append(a.intro).append("</p><p>本文刊于《").append(a.issue.magazine.magazine_name)
                .append("》").append(a.issue.volume()).append("。</p>");
        return html.toString();
    }

    private Map<String, Object> commentList(JsonObject p, String base) {
        BackendData.Article a = data.articleById.get(num(p, "article_id", -1));
        if (a == null) {
            return fail(FAILED, "该文章不存在");
        }
        List<BackendData.Comment> all = comments(a);
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (BackendData.Comment c : slice(all, page, limit)) {
            BackendData.Account author = accountsById.get(c.user_id);
            list.add(map("headpic", file(base, "avatar"), "nick_name", author != null ? author.nick_name : "读者",
                    "create_time", c.create_time, "content", c.content));
        }
        return ok("comment_list", list, "page_info", pageInfo(all.size(), page, limit));
    }

    private Map<String, Object> supportAdd(JsonObject p) {
        BackendData.Account u = user(p);
        BackendData.Article a = data.articleById.get(num(p, "article_id", -1));
        if (u == null) {
            return fail(FAILED, "请先登录");
        }
        if (a == null) {
            return fail(FAILED, "该文章不存在");
        }
        if (!likes.computeIfAbsent(a.id, k -> new LinkedHashSet<>()).add(u.user_id)) {
            return fail(FAILED, "您已经赞过了");
        }
        return ok();
    }

    private List<BackendData.Comment> comments(BackendData.Article a) {
        List<BackendData.Comment> list = new ArrayList<>();
        for (BackendData.Comment c : data.comments) {
            if (c.article_id == a.id) {
                list.add(c);
            }
        }
        return list;
    }

    private int supportCount(BackendData.Article a) {
        return likes.getOrDefault(a.id, Collections.emptySet()).size();
    }

    /** One image for style 2, three for style 3, none otherwise. */
    private List<String> articleImages(BackendData.Article a, String base) {
        List<String> images = new ArrayList<>();
        for (int i = 0; i < (a.style == 2 ? 1 : a.style == 3 ? 3 : 0); i++) {
            images.add(file(base, "article"));
        }
        return images;
    }

    /** MagazineArticleListInfo; support = 1 when userId liked it. */
    private Map<String, Object> articleListInfo(BackendData.Article a, String userId, String base) {
        List<Object> images = new ArrayList<>();
        for (String path : articleImages(a, base)) {
            images.add(map("magazine_article_id", a.id, "article_image_path", path));
        }
        boolean big = a.style == 0;
        return map("magazine_article_id", a.id, "title", a.title, "author", a.author, "introduction", a.intro,
                "item_id", a.issue.item_id, "item_name", a.issue.magazine.magazine_name,
                "magazne_id", Integer.parseInt(a.issue.magazine.magazine_id), "category_id", 2,
                "comments", comments(a).size(), "art_support_count", supportCount(a),
                "support", userId != null && likes.getOrDefault(a.id, Collections.emptySet()).contains(userId) ? 1 : 0,
                "view_count", views.getOrDefault(a.id, 0), "item_volume", a.issue.volume(),
                "style_type_id", a.style, "app_display_image", big ? 1 : 0,
                "app_display_image_path", big ? file(base, "big") : "", "article_image_list", images);
    }

    /** MagazineListInfo (also read as FiveStarInfomationListInfo / AttentionRecommendInfo): item_id is the magazine id. */
    private Map<String, Object> magazineListInfo(BackendData.Magazine m, String userId, String base) {
        BackendData.Issue latest = m.latest();
        return map("magazine_id", m.magazine_id, "magazine_name", m.magazine_name,
                "lastest_id", String.valueOf(latest.item_id), "lastest_volume", latest.volume(),
                "lastest_update_time", latest.create_time, "lastest_image", file(base, "magazine"),
                "class_id", m.class_id, "category_id", "2", "description", m.description,
                "is_subcribe", isSubscribed(userId, m.magazine_id) ? 1 : 0,
                "item_id", m.magazine_id, "item_name", m.magazine_name, "title", m.title, "content", m.description);
    }

    private Map<String, Object> magazinePage(List<BackendData.Magazine> found, JsonObject p, String base) {
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (BackendData.Magazine m : slice(found, page, limit)) {
            list.add(magazineListInfo(m, userId(p), base));
        }
        return ok("magazine_list", list, "page_info", pageInfo(found.size(), page, limit));
    }

    // audio

    private Map<String, Object> audioClassesAll(String base) {
        List<Object> list = new ArrayList<>();
        for (BackendData.AudioClass c : data.audio_classes) {
            List<Object> albums = new ArrayList<>();
            for (BackendData.Album album : c.albums) {
                albums.add(albumInfo(album, base));
            }
            list.add(map("class_id", c.class_id, "class_name", c.class_name, "is_use_pool", "0",
                    "has_items", albums.isEmpty() ? "0" : "1", "audio_list", albums));
        }
        return ok("class_list", list);
    }

    private Map<String, Object> audioClassItems(JsonObject p, String base) {
        String classId = str(p, "class_id");
        List<BackendData.Album> found = new ArrayList<>();
        for (BackendData.Album album : data.allAlbums) {
            if (album.audioClass.class_id.equals(classId)) {
                found.add(album);
            }
        }
        return albumPage(found, p, base);
    }

    private Map<String, Object> audioItemInfo(JsonObject p, String base) {
        BackendData.Album album = data.albumById.get(num(p, "item_id", -1));
        if (album == null) {
            return fail(FAILED, "该专辑不存在");
        }
        return ok("audio_item_info", map("item_id", album.item_id, "item_name", album.item_name,
                "cover_image", file(base, "album"), "broadcaster", album.broadcaster,
                "click_count", String.valueOf(album.click_count), "favorite_count", "0", "share_count", "0",
                "class_id", album.audioClass.class_id, "class_name", album.audioClass.class_name,
                "chapter_num", String.valueOf(album.chapters)));
    }

    private Map<String, Object> audioChapters(JsonObject p, String base) {
        BackendData.Album album = data.albumById.get(num(p, "item_id", -1));
        if (album == null) {
            return fail(FAILED, "该专辑不存在");
        }
        List<Integer> numbers = new ArrayList<>();
        for (int n = 1; n <= album.chapters; n++) {
            numbers.add(n);
        }
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (int n : slice(numbers, page, limit)) {
            String chapterId = album.item_id + String.format("%03d", n);
            list.add(map("chapter_id", chapterId, "chapter_name", album.item_name + " 第" + n + "集",
                    "file_size", data.files.get("audio_ms"),
                    "http_file_name", base + "/files/audio/" + chapterId + "/" + data.files.get("audio")));
        }
        return ok("audio_chapter_list", list, "page_info", pageInfo(numbers.size(), page, limit));
    }

    /** ListenItemInfo; file_length is "H:M" of all chapters. */
    private Map<String, Object> albumInfo(BackendData.Album album, String base) {
        long minutes = album.chapters * Long.parseLong(data.files.get("audio_ms")) / 60000;
        return map("item_id", album.item_id, "item_name", album.item_name,
                "click_count", String.valueOf(album.click_count), "share_count", "0", "favorite_count", "0",
                "broadcaster", album.broadcaster, "file_length", minutes / 60 + ":" + minutes % 60,
                "subitem_num", String.valueOf(album.chapters), "chapter_num", String.valueOf(album.chapters),
                "cover_image", file(base, "album"));
    }

    private Map<String, Object> albumPage(List<BackendData.Album> found, JsonObject p, String base) {
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (BackendData.Album album : slice(found, page, limit)) {
            list.add(albumInfo(album, base));
        }
        return ok("audio_list", list, "page_info", pageInfo(found.size(), page, limit));
    }

    // search

    private Map<String, Object> hotKeywords() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < data.hot_keywords.size(); i++) {
            list.add(map("keyword_id", String.valueOf(i + 1), "keywords", data.hot_keywords.get(i)));
        }
        return ok("keywords", list);
    }

    private Map<String, Object> searchArticles(JsonObject p, String base) {
        String keyword = keyword(p);
        List<BackendData.Article> found = new ArrayList<>();
        for (BackendData.Article a : data.allArticles) {
            if (keyword != null && a.title.contains(keyword)) {
                found.add(a);
            }
        }
        if (found.isEmpty()) {
            return fail(SEARCH_EMPTY, "搜索结果为空");
        }
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (BackendData.Article a : slice(found, page, limit)) {
            list.add(articleListInfo(a, userId(p), base));
        }
        return ok("magazine_article_list", list, "page_info", pageInfo(found.size(), page, limit));
    }

    /** class_id "0" or missing = every class. */
    private Map<String, Object> searchMagazines(JsonObject p, String base) {
        String keyword = keyword(p);
        String classId = str(p, "class_id");
        List<BackendData.Magazine> found = new ArrayList<>();
        for (BackendData.Magazine m : data.magazines) {
            boolean inClass = classId == null || classId.equals("0") || classId.equals(m.class_id);
            if (keyword != null && inClass && (m.magazine_name.contains(keyword) || m.title.contains(keyword))) {
                found.add(m);
            }
        }
        if (found.isEmpty()) {
            return fail(SEARCH_EMPTY, "搜索结果为空");
        }
        return magazinePage(found, p, base);
    }

    private Map<String, Object> searchAudio(JsonObject p, String base) {
        String keyword = keyword(p);
        List<BackendData.Album> found = new ArrayList<>();
        for (BackendData.Album album : data.allAlbums) {
            if (keyword != null && (album.item_name.contains(keyword) || album.broadcaster.contains(keyword))) {
                found.add(album);
            }
        }
        if (found.isEmpty()) {
            return fail(SEARCH_EMPTY, "搜索结果为空");
        }
        return albumPage(found, p, base);
    }

    private static String keyword(JsonObject p) {
        String keyword = str(p, "keyword");
        return keyword == null || keyword.trim().isEmpty() ? null : keyword.trim();
    }

    // home columns / ads / version / opinion

    /** column fivestar, picked, attention (also when missing) -> magazines; hotlisten -> albums. */
    private Map<String, Object> pushList(JsonObject p, String base) {
        String column = str(p, "column");
        if (column == null) {
            column = "attention";
        }
        int page = page(p);
        int limit = limit(p);
        List<Object> detail = new ArrayList<>();
        int total;
        String name;
        if (column.equals("hotlisten")) {
            name = "热门听书";
            total = data.columns.hotlisten.size();
            for (int id : slice(data.columns.hotlisten, page, limit)) {
                detail.add(albumInfo(data.albumById.get(id), base));
            }
        } else {
            List<String> ids = column.equals("fivestar") ? data.columns.fivestar
                    : column.equals("picked") ? data.columns.picked
                    : column.equals("attention") ? data.columns.attention : null;
            if (ids == null) {
                return fail(FAILED, "没有这个栏目：" + column);
            }
            name = column.equals("fivestar") ? "五星名刊" : column.equals("picked") ? "精选推荐" : "推荐关注";
            total = ids.size();
            for (String id : slice(ids, page, limit)) {
                detail.add(magazineListInfo(data.magazineById.get(id), userId(p), base));
            }
        }
        return ok("page_info", pageInfo(total, page, limit),
                "column_info", map("column_id", column, "column_name", name, "columndetail", detail));
    }

    private Map<String, Object> adList(String base) {
        List<Object> list = new ArrayList<>();
        for (BackendData.Ad ad : data.ads) {
            String url = ad.ad_url;
            if (ad.magazine_id != null) {   // opens the magazine's newest issue: "<magazine_id>##<issue_id>"
                url = ad.magazine_id + "##" + data.magazineById.get(ad.magazine_id).latest().item_id;
            }
            list.add(map("app_ad_id", ad.app_ad_id, "ad_name", ad.ad_name, "ad_category_type", ad.ad_category_type,
                    "ad_type", ad.ad_type, "ad_resource_path", file(base, "ad"), "ad_url", url));
        }
        return ok("ad_position_info", map("ad_position_id", "1", "ad_position_name", "首页轮播",
                "ad_position_num", String.valueOf(list.size()), "ad_resource_type", "1"), "app_ad_list", list);
    }

    /** Read from the top level (VersionInfo); result/status_info is added for uniformity only. */
    private Map<String, Object> version() {
        Map<String, Object> answer = ok();
        answer.put("is_compel", versionCompel);
        answer.put("version_num", versionNum);
        answer.put("download_address", versionDownloadAddress);
        return answer;
    }

    private Map<String, Object> opinionAdd(JsonObject p) {
        String content = str(p, "content");
        if (content == null || content.trim().isEmpty()) {
            return fail(FAILED, "请输入您的意见");
        }
        String userId = userId(p);
        opinions.computeIfAbsent(userId == null ? "guest" : userId, k -> new ArrayList<>()).add(content);
        log("opinion from " + (userId == null ? "guest" : userId) + ": " + content);
        return ok();
    }

    // subscriptions

    private boolean isSubscribed(String userId, String magazineId) {
        return userId != null && subscriptions.getOrDefault(userId, Collections.emptyMap()).containsKey(magazineId);
    }

    private Map<String, Object> subscribeList(JsonObject p, String base) {
        String userId = userId(p);
        Map<String, String[]> subs = userId == null ? null : subscriptions.get(userId);
        if (subs == null || subs.isEmpty()) {
            return fail(NO_SUBSCRIPTION, "您还没有关注任何杂志");
        }
        List<String> ids = new ArrayList<>(subs.keySet());
        Collections.reverse(ids);   // newest first
        int page = page(p);
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (String id : slice(ids, page, limit)) {
            BackendData.Magazine m = data.magazineById.get(id);
            BackendData.Issue latest = m.latest();
            list.add(map("subscribe_id", subs.get(id)[0], "category_id", "2", "resource_id", m.magazine_id,
                    "item_id", String.valueOf(latest.item_id), "resource_name", m.magazine_name,
                    "item_volume", latest.volume(), "create_time", subs.get(id)[1],
                    "cover_image", file(base, "magazine"), "introduction", m.description));
        }
        return ok("page_info", pageInfo(ids.size(), page, limit), "user_subscribe_list", list);
    }

    private Map<String, Object> subscribeAdd(JsonObject p) {
        BackendData.Account u = user(p);
        String magazineId = str(p, "resource_id");
        if (u == null) {
            return fail(SUBSCRIBE_FAILED, "请先登录");
        }
        if (!data.magazineById.containsKey(magazineId)) {
            return fail(SUBSCRIBE_FAILED, "关注失败，杂志不存在");
        }
        subscriptions.computeIfAbsent(u.user_id, k -> new LinkedHashMap<>()).computeIfAbsent(magazineId,
                k -> new String[]{String.valueOf(nextSubscribeId++), now()});
        return ok();
    }

    private Map<String, Object> subscribeCancel(JsonObject p) {
        BackendData.Account u = user(p);
        if (u == null) {
            return fail(FAILED, "请先登录");
        }
        subscriptions.getOrDefault(u.user_id, new HashMap<>()).remove(str(p, "resource_id"));
        return ok();
    }

    private Map<String, Object> subscribeCheck(JsonObject p) {
        String magazineId = str(p, "resource_id");
        return ok("user_subscribe_resource_status", map("resource_id", magazineId == null ? "" : magazineId,
                "resource_subscribe_status", isSubscribed(userId(p), magazineId) ? "1" : "0"));
    }

    // favourites

    private Map<String, Object> favouritesList(JsonObject p, String base) {
        String userId = userId(p);
        List<Integer> ids = userId == null ? Collections.emptyList() : favourites.getOrDefault(userId, Collections.emptyList());
        int offset = Math.max(0, num(p, "offset", 0));
        int limit = limit(p);
        List<Object> list = new ArrayList<>();
        for (int i = offset; i < Math.min(ids.size(), offset + limit); i++) {
            list.add(articleListInfo(data.articleById.get(ids.get(i)), userId, base));
        }
        return ok("magazine_article_list", list, "page_info", pageInfo(ids.size(), offset / limit + 1, limit));
    }

    private Map<String, Object> favouritesAdd(JsonObject p) {
        BackendData.Account u = user(p);
        BackendData.Article a = data.articleById.get(num(p, "article_id", -1));
        if (u == null) {
            return fail(FAILED, "请先登录");
        }
        if (a == null) {
            return fail(FAILED, "该文章不存在");
        }
        List<Integer> ids = favourites.computeIfAbsent(u.user_id, k -> new ArrayList<>());
        if (!ids.contains(a.id)) {
            ids.add(0, a.id);
        }
        return ok();
    }

    private Map<String, Object> favouritesCancel(JsonObject p) {
        BackendData.Account u = user(p);
        if (u == null) {
            return fail(FAILED, "请先登录");
        }
        favourites.getOrDefault(u.user_id, new ArrayList<>()).remove(Integer.valueOf(num(p, "article_id", -1)));
        return ok();
    }

    // pay

    private Map<String, Object> goodsList() {
        List<Object> list = new ArrayList<>();
        for (BackendData.Goods g : data.goods) {
            list.add(map("goods_id", g.goods_id, "goods_name", g.goods_name, "price", g.price, "description", g.description));
        }
        return ok("goods_list", list);
    }

    /** Makes a WeChat-style prepay answer for the order; it never grants anything. */
    private Map<String, Object> orderAdd(JsonObject p) {
        BackendData.Account u = user(p);
        int goodsId = num(p, "goods_id", -1);
        BackendData.Goods goods = null;
        for (BackendData.Goods g : data.goods) {
            if (g.goods_id == goodsId) {
                goods = g;
            }
        }
        if (u == null) {
            return fail(FAILED, "请先登录");
        }
        if (goods == null) {
            return fail(FAILED, "商品不存在");
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String prepayId = "wx" + timestamp + String.format("%04d", orders.size() + 1);
        String nonce = String.format("%016x%016x", random.nextLong(), random.nextLong());
        Map<String, Object> info = map("appid", data.pay.appid, "partnerid", data.pay.partnerid,
                "prepayid", prepayId, "noncestr", nonce, "timestamp", timestamp);
        info.put("sign", md5("appid=" + data.pay.appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                + data.pay.partnerid + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + data.pay.key));
        orders.add(prepayId);
        log("order " + prepayId + ": user " + u.user_id + " goods " + goods.goods_id + " " + goods.goods_name
                + " " + goods.price + " (not paid, nothing granted)");
        return ok("weixin_info", info);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> status(int code, String message, Object... payload) {
        Map<String, Object> result = map("status_info", map("status_code", code, "status_message", message));
        result.putAll(map(payload));
        return map("result", result);
    }

    private static Map<String, Object> ok(Object... payload) {
        return status(OK, "请求成功", payload);
    }

    private static Map<String, Object> fail(int code, String message) {
        return status(code, message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> pageInfo(int total, int page, int limit) {
        return map("total_item_num", total, "total_page_num", (total + limit - 1) / limit,
                "current_page_num", page, "page_limit_num", limit);
    }

    private static <T> List<T> slice(List<T> list, int page, int limit) {
        int from = (page - 1) * limit;
        return from >= list.size() ? Collections.emptyList() : list.subList(from, Math.min(list.size(), from + limit));
    }

    /** A value of param as text (strings and numbers alike), null when missing, null or empty. */
    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        String s = e.getAsString();
        return s.isEmpty() || s.equals("null") ? null : s;
    }

    private static int num(JsonObject p, String key, int fallback) {
        try {
            String s = str(p, key);
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int page(JsonObject p) {
        return Math.max(1, num(p, "page_num", 1));
    }

    private static int limit(JsonObject p) {
        int limit = num(p, "page_limit", DEFAULT_PAGE_LIMIT);
        return limit > 0 ? limit : DEFAULT_PAGE_LIMIT;
    }

    /** The sender's user id when it names an account, else null (guest). */
    private String userId(JsonObject p) {
        BackendData.Account a = user(p);
        return a == null ? null : a.user_id;
    }

    private BackendData.Account user(JsonObject p) {
        String id = str(p, "user_id");
        return id == null ? null : accountsById.get(id);
    }

    private String file(String base, String role) {
        return base + "/files/" + data.files.get(role);
    }

    private static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }
}
