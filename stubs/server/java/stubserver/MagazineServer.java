// Stand-in for the magazine and account service used by tests and the start: a small HTTP server
// on 127.0.0.1 that the app reaches through the JVM proxy setting (http.proxyHost/http.proxyPort).
// It answers POST .../service/service?act=ACT (form field "param" holding JSON) whatever host the
// request names, and GET .../supersite/PATH for the images named in stubs/server/seed.json.
// Users, favourites, subscriptions, reading logs, comments, clicks and shares live in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagazineServer {
    static final String DIR = "stubs/server/";
    static final String TRIAL_ON = "您正处于免费试用期，可以阅读全部文章";
    static final String TRIAL_OVER = "您的免费试用期已结束，本文暂不能阅读";
    static final String LOGIN_FIRST = "请登录后阅读本文";
    static final String NO_ISSUE = "期刊不存在";
    static final String NO_ARTICLE = "文章不存在";
    private static final Pattern IMG = Pattern.compile("<img src=\"([^\"]+)\">");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // Seed shapes, filled by Gson from seed.json.
    static class Seed { List<String> versions; List<Cat> categories; List<Mag> magazines; List<Ad> ads; }
    static class Cat { String catid, name; }
    static class Ad { String image, title; }
    static class Mag { String catalogid, catid, name; List<Issue> issues; }
    static class Issue { String id, name, image; List<Art> articles; transient Mag mag; }
    static class Art { String id, subject, body; boolean free; transient Issue issue; transient String pic; }

    // In-memory state built from requests.
    static class User { String id, name, pwd, email; int shares; }
    /** A subscription (target = catalogid), an issue favourite (issue id) or an article favourite (article id). */
    static class Rec { String id, user, target; Rec(String id, String user, String target) { this.id = id; this.user = user; this.target = target; } }
    static class Comment { String user, userName, target, rank, content, date; }

    private final Seed seed;
    private final Map<String, Mag> mags = new LinkedHashMap<>();
    private final Map<String, Issue> issues = new LinkedHashMap<>();
    private final Map<String, Art> articles = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, User> usersByName = new HashMap<>(), usersById = new HashMap<>();
    private final Set<String> trial = new HashSet<>();
    private final List<Rec> subs = new ArrayList<>(), favs = new ArrayList<>(), artFavs = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, int[]> counts = new HashMap<>(); // issue id -> {click, share, favorite}
    private final Map<String, LinkedList<String>> reads = new HashMap<>(); // user id -> issue ids, newest first
    private int seq = 1000;

    private final HttpServer server;
    private final ExecutorService pool;

    private MagazineServer() throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(DIR + "seed.json"), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(r, Seed.class);
        }
        Set<String> paths = new HashSet<>();
        for (Ad ad : seed.ads) paths.add(ad.image);
        for (Mag m : seed.magazines) {
            mags.put(m.catalogid, m);
            for (Issue i : m.issues) {
                i.mag = m;
                issues.put(i.id, i);
                counts.put(i.id, new int[3]);
                paths.add(i.image);
                for (Art a : i.articles) {
                    a.issue = i;
                    Matcher mt = IMG.matcher(a.body);
                    a.pic = mt.find() ? mt.group(1) : "";
                    if (!a.pic.isEmpty()) paths.add(a.pic);
                    articles.put(a.id, a);
                }
            }
        }
        for (String p : paths) images.put(p, Files.readAllBytes(Paths.get(DIR + p)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "magazine-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static MagazineServer start() throws IOException {
        MagazineServer s = new MagazineServer();
        s.server.start();
        return s;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The only way a user gets the free trial: free access to articles not marked free. */
    public synchronized void grantTrial(String userId) { trial.add(userId); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path != null && path.startsWith("/supersite/") && "GET".equals(ex.getRequestMethod())) {
                byte[] img = images.get(path.substring("/supersite/".length()));
                if (img == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", img);
            } else if ("/service/service".equals(path)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object answer = service(field(ex.getRequestURI().getRawQuery(), "act"), field(body, "param"));
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(data); }
    }

    /** The decoded value of one field of a form-encoded string, or null. */
    private static String field(String form, String name) {
        if (form == null) return null;
        for (String kv : form.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                } catch (IllegalArgumentException | IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private Object service(String act, String param) {
        if (act == null) return err("缺少 act 参数");
        JsonObject p;
        try {
            p = param == null ? null : GSON.fromJson(param, JsonObject.class);
        } catch (RuntimeException e) {
            p = null;
        }
        if (p == null) return err("无法解析 param 参数");
        return answer(act, p);
    }

    // ---- Acts ----

    private synchronized Object answer(String act, JsonObject p) {
        String uid = s(p, "user_id");
        User u = usersById.get(uid);
        Issue is = issues.get(s(p, "item_id"));
        switch (act) {
            case "get.version":
                return ok(seed.versions);
            case "login.user": {
                User x = usersByName.get(s(p, "user_name"));
                return ok(x != null && x.pwd.equals(s(p, "password")) ? account(x) : map("success", "false"));
            }
            case "register.user": {
                String name = s(p, "user_name"), pwd = s(p, "password");
                if (name.isEmpty() || pwd.isEmpty() || usersByName.containsKey(name)) return ok(map("success", "false"));
                User x = new User();
                x.id = next();
                x.name = name;
                x.pwd = pwd;
                x.email = s(p, "email");
                usersByName.put(name, x);
                usersById.put(x.id, x);
                return ok(account(x));
            }
            case "editpwd.user": {
                User x = usersByName.get(s(p, "user_name"));
                boolean good = x != null && x.pwd.equals(s(p, "password")) && !s(p, "newpassword").isEmpty();
                if (good) x.pwd = s(p, "newpassword");
                return ok(map("success", String.valueOf(good)));
            }
            case "set.user.frist.login":
                return ok(trial.contains(uid) ? map("state_code", "1", "state_message", TRIAL_ON)
                        : map("state_code", "0", "state_message", TRIAL_OVER));
            case "get.user.info": {
                int n = 0;
                for (Comment c : comments) if (c.user.equals(uid)) n++;
                return ok(map("share_count", String.valueOf(u == null ? 0 : u.shares), "comment_count", String.valueOf(n)));
            }
            case "get.article.class": {
                List<Object> out = new ArrayList<>();
                for (Cat c : seed.categories) out.add(map("catid", c.catid, "name", c.name));
                return ok(out);
            }
            case "get.class.magazine.item.list": {
                List<Object> out = new ArrayList<>();
                for (Mag m : mags.values()) if (m.catid.equals(s(p, "class_id"))) out.add(magRow(newest(m)));
                return ok(out);
            }
            case "get.index.magazine.info": {
                List<Object> out = new ArrayList<>();
                for (Mag m : mags.values()) out.add(magRow(newest(m)));
                return ok(out);
            }
            case "get.free.index.magazine.info": {
                List<Object> out = new ArrayList<>();
                for (Issue i : issues.values()) {
                    boolean free = false;
                    for (Art a : i.articles) free |= a.free;
                    if (free) out.add(magRow(i));
                }
                return ok(out);
            }
            case "search.magazine.by.article": {
                String[] words = s(p, "keywords").trim().split("\\s+");
                List<Object> out = new ArrayList<>();
                if (words[0].isEmpty()) return ok(out);
                for (Issue i : issues.values()) {
                    boolean hit = holds(i.mag.name, words);
                    for (Art a : i.articles) hit |= holds(a.subject, words);
                    if (hit) out.add(magRow(i));
                }
                return ok(out);
            }
            case "get.article.ad": {
                List<Object> out = new ArrayList<>();
                for (Ad ad : seed.ads) out.add(map("message", ad.image + "|" + ad.title));
                return ok(out);
            }
            case "get.history.magazine.list": {
                Mag m = mags.get(s(p, "magazine_id"));
                List<Object> out = new ArrayList<>();
                if (m != null) for (int k = m.issues.size() - 1; k >= 0; k--) out.add(magRow(m.issues.get(k)));
                return ok(out);
            }
            case "get.magazine.info": {
                if (is == null) return err(NO_ISSUE);
                Map<String, Object> row = magRow(is);
                double sum = 0;
                int n = 0;
                for (Comment c : comments) {
                    if (c.target.equals("i" + is.id)) { sum += Double.parseDouble(c.rank); n++; }
                }
                Rec sub = find(subs, uid, null, is.mag.catalogid);
                row.put("magazine_item_count", String.valueOf(is.mag.issues.size()));
                row.put("points", n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", sum / n));
                row.put("class_id", is.mag.catid);
                row.put("subcribe_id", sub == null ? "" : sub.id);
                row.put("collectArticleflag", keepsArticleOf(uid, is) ? "1" : "0");
                return ok(row);
            }
            case "get.magazine.article.list": {
                if (is == null) return err(NO_ISSUE);
                List<Object> out = new ArrayList<>();
                for (Art a : is.articles) {
                    boolean view = viewable(a, uid);
                    out.add(map("itemid", a.id, "subject", a.subject, "picid", a.pic,
                            "is_view", view ? "1" : "0", "state_message", view ? "" : lockMessage(uid)));
                }
                return ok(out);
            }
            case "get.article.info": {
                Art a = articles.get(s(p, "magazine_article_id"));
                if (a == null) return err(NO_ARTICLE);
                if (!viewable(a, uid)) return err(lockMessage(uid));
                return map("subject", a.subject, "message", a.body, "sourcename", a.issue.mag.name, "itemid", a.id,
                        "catalogid", a.issue.mag.catalogid, "magitemid", a.issue.id, "sourceHao", a.issue.name);
            }
            case "set.magazine.click.num":
            case "set.magazine.share.num":
            case "set.magazine.favorite.num":
                if (is == null) return ok("false");
                counts.get(is.id)[act.contains("click") ? 0 : act.contains("share") ? 1 : 2]++;
                return ok("true");
            case "set.user.magazine.share":
            case "set.user.magazine.article.share": {
                boolean known = act.contains("article") ? articles.containsKey(s(p, "article_id")) : is != null;
                if (u == null || !known) return ok("false");
                u.shares++;
                return ok("true");
            }
            case "set.item.readlog": {
                if (u == null || is == null) return ok("false");
                LinkedList<String> log = reads.computeIfAbsent(uid, k -> new LinkedList<>());
                log.remove(is.id);
                log.addFirst(is.id);
                return ok("true");
            }
            case "get.item.readlog.list": {
                List<Object> out = new ArrayList<>();
                for (String id : reads.getOrDefault(uid, new LinkedList<>())) out.add(shelfRow(issues.get(id)));
                return ok(out);
            }
            case "set.magazine.subcribe": {
                Mag m = mags.get(s(p, "magazine_id"));
                if (u == null || m == null) return ok("0");
                if (find(subs, uid, null, m.catalogid) == null) subs.add(new Rec(next(), uid, m.catalogid));
                return ok("1");
            }
            case "get.magazine.subcribe.list": {
                List<Object> out = new ArrayList<>();
                for (Rec r : subs) {
                    if (!r.user.equals(uid)) continue;
                    Map<String, Object> row = shelfRow(newest(mags.get(r.target)));
                    row.put("subcribe_id", r.id);
                    out.add(row);
                }
                return ok(out);
            }
            case "delete.magazine.subcribe":
                return ok(String.valueOf(subs.remove(find(subs, uid, s(p, "subcribe_id"), opt(p, "magazine_id")))));
            case "set.magazine.item.favorite":
                if (u == null || is == null) return ok("0");
                if (find(favs, uid, null, is.id) == null) favs.add(new Rec(next(), uid, is.id));
                return ok("1");
            case "get.magazine.item.favorite.list": {
                List<Object> out = new ArrayList<>();
                for (Rec r : favs) {
                    if (!r.user.equals(uid)) continue;
                    Issue i = issues.get(r.target);
                    Map<String, Object> row = shelfRow(i);
                    row.put("favorite_id", r.id);
                    row.put("collectArticleflag", keepsArticleOf(uid, i) ? "1" : "0");
                    out.add(row);
                }
                return ok(out);
            }
            case "delete.magazine.item.favorite":
                return ok(String.valueOf(favs.remove(find(favs, uid, s(p, "favorite_id"), opt(p, "item_id")))));
            case "get.magazine.state":
                if (is == null) return err(NO_ISSUE);
                return ok(map("is_subcrite", find(subs, uid, null, is.mag.catalogid) != null ? "1" : "0",
                        "is_favorite", find(favs, uid, null, is.id) != null ? "1" : "0"));
            case "set.magazine.item.article.favorite": {
                Art a = articles.get(s(p, "article_id"));
                if (u == null || a == null) return ok("false");
                if (find(artFavs, uid, null, a.id) == null) artFavs.add(new Rec(next(), uid, a.id));
                return ok("true");
            }
            case "get.magazine.item.article.favorite.list": {
                List<Object> out = new ArrayList<>();
                for (Rec r : artFavs) {
                    if (!r.user.equals(uid)) continue;
                    Art a = articles.get(r.target);
                    out.add(map("favorite_id", r.id, "article_id", a.id, "article_name", a.subject,
                            "magazine_id", a.issue.mag.catalogid, "magazine_name", a.issue.mag.name, "volume", a.issue.name));
                }
                return ok(out);
            }
            case "delete.magazine.item.article.favorite":
                return ok(String.valueOf(artFavs.remove(find(artFavs, uid, s(p, "favorite_id"), null))));
            case "get.article.state":
                return ok(map("is_favorite", find(artFavs, uid, null, s(p, "article_id")) != null ? "1" : "0"));
            case "comment.magazine.item":
            case "comment.item.article": {
                boolean onArticle = act.equals("comment.item.article");
                String rank = s(p, "comment_rank").isEmpty() ? "0" : s(p, "comment_rank");
                boolean known = onArticle ? articles.containsKey(s(p, "article_id")) : is != null;
                if (u == null || !known || s(p, "content").trim().isEmpty() || !isNumber(rank)) return ok("0");
                Comment c = new Comment();
                c.user = uid;
                c.userName = u.name;
                c.target = onArticle ? "a" + s(p, "article_id") : "i" + is.id;
                c.rank = rank;
                c.content = s(p, "content");
                c.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                comments.add(c);
                return ok("1");
            }
            case "get.comment.magazine.item.list":
            case "get.comment.item.article.list": {
                String target = act.contains("article") ? "a" + s(p, "article_id") : "i" + s(p, "item_id");
                List<Object> out = new ArrayList<>();
                for (int k = comments.size() - 1; k >= 0; k--) {
                    Comment c = comments.get(k);
                    if (c.target.equals(target)) {
                        out.add(map("user_name", c.userName, "comment_rank", c.rank, "content", c.content, "dateline", c.date));
                    }
                }
                return ok(out);
            }
            default:
                return err("未知的接口: " + act);
        }
    }

    // ---- Helpers ----

    private String next() { return String.valueOf(++seq); }

    private boolean viewable(Art a, String uid) { return a.free || trial.contains(uid); }

    private String lockMessage(String uid) { return usersById.containsKey(uid) ? TRIAL_OVER : LOGIN_FIRST; }

    private static Issue newest(Mag m) { return m.issues.get(m.issues.size() - 1); }

    private boolean keepsArticleOf(String uid, Issue i) {
        for (Rec r : artFavs) if (r.user.equals(uid) && articles.get(r.target).issue == i) return true;
        return false;
    }

    /** The user's record with this id and target (each unless null), or null. */
    private static Rec find(List<Rec> recs, String user, String id, String target) {
        for (Rec r : recs) {
            if (r.user.equals(user) && (id == null || r.id.equals(id))
                    && (target == null || r.target.equals(target))) return r;
        }
        return null;
    }

    private static boolean holds(String text, String[] words) {
        for (String w : words) if (!text.contains(w)) return false;
        return true;
    }

    private static boolean isNumber(String v) {
        try {
            Double.parseDouble(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Map<String, Object> magRow(Issue i) {
        int[] c = counts.get(i.id);
        return map("magitemid", i.id, "catalogid", i.mag.catalogid, "catid", i.mag.catid, "magazinename", i.mag.name,
                "sourcenum", i.name, "image", i.image, "share_count", String.valueOf(c[1]),
                "favorite_count", String.valueOf(c[2]), "click_count", String.valueOf(c[0]));
    }

    private static Map<String, Object> shelfRow(Issue i) {
        return map("item_id", i.id, "catalogid", i.mag.catalogid, "class_id", i.mag.catid, "volume", i.name,
                "image", i.image, "item_name", i.mag.name, "magazinename", i.mag.name);
    }

    private static Map<String, Object> account(User x) {
        return map("success", "true", "user_id", x.id, "user_name", x.name, "email", x.email);
    }

    private static String s(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The value of an optional key, null when it is absent or empty. */
    private static String opt(JsonObject p, String key) { return s(p, key).isEmpty() ? null : s(p, key); }

    private static Map<String, Object> ok(Object result) { return map("result", result); }

    private static Map<String, Object> err(String msg) { return map("error_msg", msg); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}
