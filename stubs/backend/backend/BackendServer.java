/*
 * Stand-in for the app's PHP backend (api.php, board.php, notice.php, QnaBoard.php,
 * ExchangeBoard.php, conversation.php and the /data/file/, /data/app_board/ picture folders),
 * which can't be had. A small JDK HTTP server keeps everything in memory and answers every
 * request the app's connectors send. The app reaches it as its HTTP proxy, so requests carry
 * absolute URLs (POST http://server.example/api.php) and are routed on the path alone.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final int PAGE_SIZE = 15;
    private static final int LIMIT_FEW = 5;
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] MEMBER_FIELDS = {"name", "age", "subject", "local", "user_id", "file_name",
            "flag", "gender", "point", "nation", "lat", "lon", "tel", "signature", "certify", "profile"};

    /** A post of board.php, QnaBoard.php or notice.php. */
    static class Post {
        String id, mbId, subject, content, fileName, datetime;
        int hit;
        List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
    }

    /** The posts of one board file and their id counter. */
    static class Board {
        final String uploadDir;
        final List<Post> posts = new ArrayList<Post>();
        int nextId = 1;

        Board(String uploadDir) {
            this.uploadDir = uploadDir;
        }
    }

    private HttpServer server;
    // members by mb_id, in joining order; each holds its fields under the names the answers use
    private final Map<String, Map<String, String>> members = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, List<Map<String, Object>>> pointHistory = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, Integer> likeCounts = new HashMap<String, Integer>();
    private final Map<String, String> attendanceDays = new HashMap<String, String>();
    private final Map<String, Boolean> loggedIn = new HashMap<String, Boolean>();
    private final Board board = new Board("/data/app_board/");
    private final Board qna = new Board("/data/app_board/");
    private final Board notice = new Board("/data/app_board/");
    private final List<Map<String, String>> exchanges = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> conversations = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> likes = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextConversationId = 1;
    private int nextLikeId = 1;

    private BackendServer() {
        addNotice("8", "Charge your points",
                "<html><body><h2>Welcome!</h2><p>Chatting costs 30 points and a video call 1000 points.</p>"
                        + "<p><b>Buy points now</b> and meet new friends. Tap here to open the point shop.</p></body></html>");
        addNotice("9", "Earn points by chatting",
                "<html><body><h2>Welcome!</h2><p>Chats and video calls are free for women.</p>"
                        + "<p>Collect points from gifts and exchange them in the More tab.</p></body></html>");
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        final BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes this JVM's HttpURLConnections go through this server. */
    public BackendServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        System.clearProperty("http.nonProxyHosts");
        return this;
    }

    /** The recorded pushes ({from, to, type}), oldest first. */
    public synchronized List<Map<String, String>> pushes() {
        return new ArrayList<Map<String, String>>(pushes);
    }

    /** Whether the member's last member_login or member_logout logged him in (null before either). */
    public synchronized Boolean loggedIn(String mbId) {
        return loggedIn.get(mbId);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Path seed = Paths.get("stubs/backend/seed.txt");
        if (Files.exists(seed)) {
            backend.seed(seed);
        }
        System.out.println("Backend stand-in listening on 127.0.0.1:" + backend.port());
    }

    /**
     * Loads members from a plain text file: one member a line, fields separated by '|':
     * mb_id|name|gender (남/여)|age|subject|local|lat|lon|user_id|file_name|point|nation|signature|profile
     * Empty lines and lines starting with '#' are skipped.
     */
    public synchronized void seed(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            Map<String, String> m = newMember(f[0], "", f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[12], f[8], f[9], f[11], f[13]);
            m.put("memo", f[13]);
            int point = Integer.parseInt(f[10]);
            if (point > 0) {
                changePoint(m, "Seed points", 0, point);
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/data/file/") || path.startsWith("/data/app_board/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = files.get(path);
                }
                if (bytes == null) {
                    send(ex, 404, "text/html; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, imageType(path), bytes);
                }
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<String, String>();
            Object[] upload = null;
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                upload = multipart(body, contentType, p);
            } else {
                form(new String(body, StandardCharsets.ISO_8859_1), p);
            }
            String answer;
            synchronized (this) {
                if (path.equals("/api.php")) {
                    answer = api(p, upload);
                } else if (path.equals("/board.php")) {
                    answer = board(board, p, upload);
                } else if (path.equals("/QnaBoard.php")) {
                    answer = board(qna, p, upload);
                } else if (path.equals("/notice.php")) {
                    answer = board(notice, p, upload);
                } else if (path.equals("/ExchangeBoard.php")) {
                    answer = exchange(p);
                } else if (path.equals("/conversation.php")) {
                    answer = conversation(p);
                } else {
                    send(ex, 404, "text/html; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 200, "text/html; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/html; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String imageType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".bmp")) return "image/bmp";
        return "image/jpeg";
    }

    // ---------------------------------------------------------------- api.php

    private String api(Map<String, String> p, Object[] upload) {
        String type = v(p, "type");
        if (type.equals("member")) {
            return join(p);
        }
        if (type.equals("file_upload")) {
            return upload(upload, "/data/file/");
        }
        if (type.equals("list")) {
            return list(p);
        }
        if (type.equals("rank_list")) {
            return rankList(p);
        }
        if (type.equals("like")) {
            Map<String, String> m = find(v(p, "receiver_id"));
            if (m == null) return fail();
            int count = likeCount(m) + 1;
            likeCounts.put(m.get("mb_id"), count);
            return json(obj("code", "success", "mb_id", m.get("mb_id"), "like", Integer.toString(count)));
        }
        if (type.equals("get_member")) {
            Map<String, String> m = byUserId(v(p, "user_id"));
            if (m == null) return fail();
            Map<String, Object> row = obj("code", "success");
            row.putAll(memberRow(m));
            return json(row);
        }
        if (type.equals("chat_push") || type.equals("video_chat_push")) {
            Map<String, String> push = new LinkedHashMap<String, String>();
            push.put("from", v(p, "mb_id"));
            push.put("to", v(p, "receiver_id"));
            push.put("type", type);
            pushes.add(push);
            Map<String, Object> answer = obj("code", "success");
            answer.putAll(push);
            return json(answer);
        }

        // every type below names the member by mb_id
        Map<String, String> m = members.get(v(p, "mb_id"));
        if (m == null) return fail();
        if (type.equals("member_login") || type.equals("member_logout")) {
            loggedIn.put(m.get("mb_id"), type.equals("member_login"));
            return json(obj("code", "success", "login", type.equals("member_login") ? "Y" : "N"));
        }
        if (type.equals("get_point")) {
            return json(obj("code", "success", "name", m.get("name"), "file_name", m.get("file_name"),
                    "subject", m.get("subject"), "tel", m.get("tel"), "point", m.get("point"), "gender", m.get("gender")));
        }
        if (type.equals("get_gender")) {
            return m.get("gender");
        }
        if (type.equals("get_point_list")) {
            List<Object> rows = new ArrayList<Object>(history(m));
            Collections.reverse(rows);
            return json(rows);
        }
        if (type.equals("use_chat")) {
            return charge(m, 30, "Chat");
        }
        if (type.equals("use_video_chat") || type.equals("use_video_chat2")) {
            return charge(m, 1000, "Video chat");
        }
        if (type.equals("charge_point")) {
            int point = digits(v(p, "point"));
            if (p.containsKey("first_check")) {
                String today = LocalDate.now().toString();
                if (today.equals(attendanceDays.get(m.get("mb_id")))) {
                    return json(obj("code", "fail", "point", m.get("point")));
                }
                attendanceDays.put(m.get("mb_id"), today);
                changePoint(m, "Attendance check", 0, point);
                return json(obj("code", "success", "point", m.get("point")));
            }
            if (v(p, "json").isEmpty() || v(p, "signature").isEmpty() || point <= 0) {
                return json(obj("code", "fail", "point", m.get("point")));
            }
            if (!v(p, "mb_certify").isEmpty()) {
                m.put("certify", p.get("mb_certify"));
            }
            changePoint(m, "Point purchase", 0, point);
            return json(obj("code", "success", "point", m.get("point")));
        }
        if (type.startsWith("gift_point_")) {
            int amount = digits(type);
            Map<String, String> receiver = find(v(p, "receiver_id"));
            if (receiver == null || point(m) < amount) {
                return json(obj("code", "fail", "point", m.get("point")));
            }
            changePoint(m, "Gift sent", amount, 0);
            changePoint(receiver, "Gift received", 0, amount);
            return json(obj("code", "success", "point", m.get("point"), "receiver_id", receiver.get("mb_id"),
                    "receiver_point", receiver.get("point")));
        }
        if (type.equals("receive_point_500")) {
            changePoint(m, "Gift received", 0, 500);
            return json(obj("code", "success", "point", m.get("point")));
        }
        if (type.equals("update_member")) {
            String[][] keys = {{"mb_name", "name"}, {"mb_profile", "subject"}, {"mb_age", "age"}, {"mb_local", "local"},
                    {"user_file", "file_name"}, {"mb_tel", "tel"}, {"mb_push", "push"}, {"mb_signature", "signature"},
                    {"mb_nation", "nation"}};
            Map<String, Object> answer = obj("code", "success", "mb_id", m.get("mb_id"));
            for (String[] k : keys) {
                if (!v(p, k[0]).isEmpty()) {
                    m.put(k[1], p.get(k[0]));
                    answer.put(k[1], p.get(k[0]));
                }
            }
            return json(answer);
        }
        if (type.equals("update_location")) {
            m.put("lat", v(p, "mb_lat"));
            m.put("lon", v(p, "mb_lon"));
            return json(obj("code", "success", "lat", m.get("lat"), "lon", m.get("lon")));
        }
        if (type.equals("add_token")) {
            m.put("token", v(p, "mb_token"));
            return json(obj("code", "success", "token", m.get("token")));
        }
        if (type.equals("call_start")) {
            m.put("flag", v(p, "call_flag"));
            return json(obj("code", "success", "flag", m.get("flag")));
        }
        if (type.equals("call_stop") || type.equals("close_call")) {
            m.put("flag", "N");
            String time = type.equals("call_stop") ? v(p, "conversation_time") : v(p, "time");
            Map<String, Object> answer = obj("code", "success", "flag", "N");
            if (!v(p, "receiver_id").isEmpty()) {
                answer.put("wr_id", addConversation(m.get("mb_id"), v(p, "receiver_id"), null, time));
                answer.put("time", time);
            }
            return json(answer);
        }
        if (type.equals("admin_memo")) {
            return json(obj("code", "success", "memo", m.get("memo")));
        }
        return json(obj("code", "fail", "msg", "unknown type " + type));
    }

    private String join(Map<String, String> p) {
        if (v(p, "mb_id").isEmpty() || members.containsKey(p.get("mb_id"))) {
            return json(obj("code", "fail", "msg", "member id missing or taken"));
        }
        Map<String, String> m = newMember(p.get("mb_id"), raw(p, "mb_password"), raw(p, "mb_name"), raw(p, "mb_sex"),
                raw(p, "mb_age"), raw(p, "mb_profile"), raw(p, "mb_local"), raw(p, "mb_lat"), raw(p, "mb_lon"),
                raw(p, "mb_signature"), raw(p, "user_id"), raw(p, "user_file"), raw(p, "mb_nation"), raw(p, "mb_memo"));
        m.put("app_id", raw(p, "app_id"));
        m.put("recommend", raw(p, "mb_recommend"));
        m.put("token", raw(p, "mb_token"));
        m.put("memo", raw(p, "mb_memo"));
        return json(obj("code", "success", "mb_id", m.get("mb_id"), "user_id", m.get("user_id"), "point", m.get("point")));
    }

    private Map<String, String> newMember(String id, String password, String name, String gender, String age,
            String subject, String local, String lat, String lon, String signature, String userId, String fileName,
            String nation, String profile) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("mb_id", id);
        m.put("password", password);
        m.put("name", name);
        m.put("gender", gender);
        m.put("age", age);
        m.put("subject", subject);
        m.put("local", local);
        m.put("lat", lat);
        m.put("lon", lon);
        m.put("signature", signature);
        m.put("user_id", userId);
        m.put("file_name", fileName);
        m.put("nation", nation);
        m.put("profile", profile);
        m.put("memo", "");
        m.put("tel", "");
        m.put("token", "");
        m.put("flag", "N");
        m.put("certify", "N");
        m.put("point", "0");
        members.put(id, m);
        pointHistory.put(id, new ArrayList<Map<String, Object>>());
        return m;
    }

    /** Members page by page ("pages", 0 first), filtered by gender and topic, the asker left out. The sort is not applied: joining order. */
    private String list(Map<String, String> p) {
        String gender = v(p, "gender").equals("남성") ? "남" : v(p, "gender").equals("여성") ? "여" : "";
        String subject = v(p, "subject");
        int page = digits(v(p, "pages"));
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : members.values()) {
            if (!m.get("mb_id").equals(v(p, "mb_id")) && (gender.isEmpty() || gender.equals(m.get("gender")))
                    && (subject.isEmpty() || subject.equals(m.get("subject")))) {
                found.add(m);
            }
        }
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, String> m : page(found, page)) {
            Map<String, Object> row = memberRow(m);
            row.put("page_no", page);
            rows.add(row);
        }
        return json(obj("page", Integer.toString(page + 1), "r_list", rows));
    }

    /**
     * Rank rule: every member ordered by the likes received (api.php like), most first; equal
     * counts keep joining order. 15 a page, "pages" 0 first.
     */
    private String rankList(Map<String, String> p) {
        List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(members.values());
        Collections.sort(sorted, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return likeCount(b) - likeCount(a);
            }
        });
        int page = digits(v(p, "pages"));
        List<Object> rows = new ArrayList<Object>();
        int rank = page * PAGE_SIZE;
        for (Map<String, String> m : page(sorted, page)) {
            Map<String, Object> row = memberRow(m);
            row.put("like", Integer.toString(likeCount(m)));
            row.put("status", m.get("flag"));
            row.put("rank", ++rank);
            rows.add(row);
        }
        return json(rows);
    }

    private String charge(Map<String, String> m, int price, String subject) {
        if (!"남".equals(m.get("gender"))) {
            return json(obj("code", "success", "point", m.get("point")));
        }
        if (point(m) < price) {
            return json(obj("code", "fail", "point", m.get("point")));
        }
        changePoint(m, subject, price, 0);
        return json(obj("code", "success", "point", m.get("point")));
    }

    private String upload(Object[] upload, String dir) {
        if (upload == null) return fail();
        String name = Paths.get((String) upload[0]).getFileName().toString();
        files.put(dir + name, (byte[]) upload[1]);
        return json(obj("code", "success", "file_name", name));
    }

    // ---------------------------------------------------------------- board.php, QnaBoard.php, notice.php

    private String board(Board b, Map<String, String> p, Object[] upload) {
        String type = v(p, "type");
        if (type.equals("file_upload")) {
            return upload(upload, b.uploadDir);
        }
        if (type.equals("get_list")) {
            List<Post> newest = new ArrayList<Post>(b.posts);
            Collections.reverse(newest);
            List<Object> rows = new ArrayList<Object>();
            for (Post post : page(newest, digits(v(p, "page")))) {
                rows.add(postRow(post));
            }
            return json(rows);
        }
        if (type.equals("insert")) {
            Post post = new Post();
            post.id = Integer.toString(b.nextId++);
            post.mbId = raw(p, "mb_id");
            post.subject = raw(p, "wr_subject");
            post.content = raw(p, "wr_content");
            post.fileName = raw(p, "wr_1");
            post.datetime = now();
            b.posts.add(post);
            return json(obj("code", "success", "wr_id", post.id));
        }
        Post post = null;
        for (Post each : b.posts) {
            if (each.id.equals(v(p, type.equals("insert_comment") ? "parent_id" : "wr_id"))) {
                post = each;
            }
        }
        if (post == null) return fail();
        if (type.equals("get_row")) {
            post.hit++;
            Map<String, Object> row = postRow(post);
            row.put("comments", post.comments);
            return json(row);
        }
        if (type.equals("update")) {
            post.subject = raw(p, "wr_subject");
            post.content = raw(p, "wr_content");
            return json(obj("code", "success", "wr_id", post.id, "subject", post.subject, "content", post.content));
        }
        if (type.equals("delete")) {
            b.posts.remove(post);
            return json(obj("code", "success", "wr_id", post.id));
        }
        if (type.equals("insert_comment")) {
            Map<String, String> author = members.get(v(p, "mb_id"));
            post.comments.add(obj("name", author == null ? raw(p, "mb_id") : author.get("name"),
                    "content", raw(p, "wr_content"), "datetime", now(), "mb_id", raw(p, "mb_id")));
            return json(obj("code", "success", "wr_id", post.id, "comment", post.comments.size()));
        }
        return json(obj("code", "fail", "msg", "unknown type " + type));
    }

    private Map<String, Object> postRow(Post post) {
        Map<String, String> a = members.get(post.mbId);
        if (a == null) {
            a = new HashMap<String, String>();
        }
        return obj("wr_id", post.id, "subject", post.subject, "content", post.content, "mb_id", post.mbId,
                "name", a.containsKey("name") ? a.get("name") : post.mbId, "datetime", post.datetime, "hit", post.hit,
                "file_name", post.fileName, "img", s(a.get("file_name")), "gender", s(a.get("gender")),
                "location", s(a.get("local")), "lat", s(a.get("lat")), "lon", s(a.get("lon")),
                "userId", digits(s(a.get("user_id"))), "age", s(a.get("age")), "comment", post.comments.size(),
                "signature", s(a.get("signature")), "tel", s(a.get("tel")), "nation", s(a.get("nation")),
                "profile", s(a.get("profile")), "userStatus", s(a.get("flag")));
    }

    private void addNotice(String id, String subject, String content) {
        Post post = new Post();
        post.id = id;
        post.mbId = "admin";
        post.subject = subject;
        post.content = content;
        post.fileName = "";
        post.datetime = now();
        notice.posts.add(post);
        notice.nextId = Integer.parseInt(id) + 1;
    }

    // ---------------------------------------------------------------- ExchangeBoard.php

    private String exchange(Map<String, String> p) {
        if (!v(p, "type").equals("insert")) {
            return json(obj("code", "fail", "msg", "unknown type " + v(p, "type")));
        }
        Map<String, String> m = members.get(v(p, "mb_id"));
        int amount = digits(v(p, "ca_name"));
        if (m == null || amount <= 0) {
            return json(obj("code", "fail", "msg", "Unknown member or amount."));
        }
        if (point(m) < amount) {
            return json(obj("code", "fail", "msg", "Not enough points (" + m.get("point") + ")."));
        }
        changePoint(m, "Point exchange", amount, 0);
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("mb_id", m.get("mb_id"));
        request.put("amount", Integer.toString(amount));
        request.put("bank", raw(p, "wr_subject"));
        request.put("account", raw(p, "wr_content"));
        request.put("name", raw(p, "wr_name"));
        request.put("number", raw(p, "wr_1"));
        request.put("phone", raw(p, "wr_2"));
        request.put("datetime", now());
        exchanges.add(request);
        return json(obj("code", "success", "msg", "Exchange of " + amount + " points requested.", "point", m.get("point")));
    }

    // ---------------------------------------------------------------- conversation.php

    private String conversation(Map<String, String> p) {
        String type = v(p, "type");
        if (type.equals("delete_like")) {
            for (Iterator<Map<String, String>> it = likes.iterator(); it.hasNext(); ) {
                if (it.next().get("lk_id").equals(v(p, "wr_id"))) {
                    it.remove();
                    return json(obj("code", "success", "lk_id", v(p, "wr_id")));
                }
            }
            return fail();
        }
        Map<String, String> m = members.get(v(p, "mb_id"));
        if (m == null) return fail();
        if (type.equals("insert")) {
            String msg = p.containsKey("conversation_msg") ? raw(p, "conversation_msg") : null;
            String time = msg == null ? raw(p, "conversation_time") : null;
            String id = addConversation(m.get("mb_id"), raw(p, "receiver_id"), msg, time);
            return json(obj("code", "success", "wr_id", id, "mb_id", m.get("mb_id"), "receiver_id", raw(p, "receiver_id"),
                    msg == null ? "time" : "msg", msg == null ? time : msg));
        }
        if (type.equals("get_list") || type.equals("get_list_limit")) {
            return json(partners(m, type.equals("get_list") ? Integer.MAX_VALUE : LIMIT_FEW));
        }
        if (type.equals("like")) {
            Map<String, String> r = find(v(p, "receiver_id"));
            if (r == null) return fail();
            for (Map<String, String> like : likes) {
                if (like.get("mb_id").equals(m.get("mb_id")) && like.get("receiver").equals(r.get("mb_id"))) {
                    return json(obj("code", "success", "lk_id", like.get("lk_id")));
                }
            }
            Map<String, String> like = new HashMap<String, String>();
            like.put("lk_id", Integer.toString(nextLikeId++));
            like.put("mb_id", m.get("mb_id"));
            like.put("receiver", r.get("mb_id"));
            likes.add(like);
            return json(obj("code", "success", "lk_id", like.get("lk_id")));
        }
        if (type.equals("like_list")) {
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, String> like : likes) {
                Map<String, String> r = members.get(like.get("receiver"));
                if (like.get("mb_id").equals(m.get("mb_id")) && r != null) {
                    rows.add(obj("mb_id", r.get("mb_id"), "userId", r.get("user_id"), "mb_name", r.get("name"),
                            "age", r.get("age"), "location", r.get("local"), "lat", r.get("lat"), "lon", r.get("lon"),
                            "subject", r.get("subject"), "file_name", r.get("file_name"), "lk_id", like.get("lk_id"),
                            "tel", r.get("tel"), "flag", r.get("flag"), "signature", r.get("signature"),
                            "profile", r.get("profile"), "gender", r.get("gender")));
                }
            }
            return json(rows);
        }
        return json(obj("code", "fail", "msg", "unknown type " + type));
    }

    private String addConversation(String mbId, String receiverUserId, String msg, String time) {
        Map<String, String> c = new HashMap<String, String>();
        c.put("wr_id", Integer.toString(nextConversationId++));
        c.put("mb_id", mbId);
        c.put("receiver_userId", receiverUserId);
        c.put("subject", msg != null ? msg : time);
        c.put("datetime", now());
        conversations.add(c);
        return c.get("wr_id");
    }

    /** The members m talked with (either side), latest conversation first, one row each. */
    private List<Object> partners(Map<String, String> m, int limit) {
        List<Object> rows = new ArrayList<Object>();
        List<String> seen = new ArrayList<String>();
        for (int i = conversations.size() - 1; i >= 0 && rows.size() < limit; i--) {
            Map<String, String> c = conversations.get(i);
            Map<String, String> r = null;
            if (c.get("mb_id").equals(m.get("mb_id"))) {
                r = find(c.get("receiver_userId"));
            } else if (c.get("receiver_userId").equals(m.get("mb_id"))
                    || (!m.get("user_id").isEmpty() && c.get("receiver_userId").equals(m.get("user_id")))) {
                r = members.get(c.get("mb_id"));
            }
            if (r == null || seen.contains(r.get("mb_id"))) {
                continue;
            }
            seen.add(r.get("mb_id"));
            rows.add(obj("wr_id", c.get("wr_id"), "wr_subject", c.get("subject"), "datetime", c.get("datetime"),
                    "receiver_userId", r.get("user_id"), "receiver_id", r.get("mb_id"), "receiver_name", r.get("name"),
                    "receiver_age", r.get("age"), "receiver_location", r.get("local"), "receiver_lat", r.get("lat"),
                    "receiver_lon", r.get("lon"), "file_name", r.get("file_name"), "tel", r.get("tel"),
                    "flag", r.get("flag")));
        }
        return rows;
    }

    // ---------------------------------------------------------------- members and points

    private Map<String, Object> memberRow(Map<String, String> m) {
        Map<String, Object> row = obj("id", m.get("mb_id"));
        for (String key : MEMBER_FIELDS) {
            row.put(key, m.get(key));
        }
        return row;
    }

    /** A member named by member id, else by QuickBlox user id. */
    private Map<String, String> find(String key) {
        Map<String, String> m = members.get(key);
        return m != null ? m : byUserId(key);
    }

    private Map<String, String> byUserId(String userId) {
        for (Map<String, String> m : members.values()) {
            if (m.get("user_id").equals(userId) && !userId.isEmpty()) {
                return m;
            }
        }
        return null;
    }

    private int likeCount(Map<String, String> m) {
        Integer count = likeCounts.get(m.get("mb_id"));
        return count == null ? 0 : count;
    }

    private static int point(Map<String, String> m) {
        return Integer.parseInt(m.get("point"));
    }

    private List<Map<String, Object>> history(Map<String, String> m) {
        return pointHistory.get(m.get("mb_id"));
    }

    private void changePoint(Map<String, String> m, String subject, int use, int give) {
        int point = point(m) - use + give;
        m.put("point", Integer.toString(point));
        history(m).add(obj("subject", subject, "datetime", now(), "use_point", use, "give_point", give, "point", point));
    }

    // ---------------------------------------------------------------- small helpers

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), page * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** A posted value; missing and the text "null" (what the clients send for null) are "". */
    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || value.equals("null") ? "" : value;
    }

    /** A posted value as sent, "" when missing. */
    private static String raw(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String s(String value) {
        return value == null ? "" : value;
    }

    /** The number made of the digits in text ("10,000 P" -> 10000); 0 without digits. */
    private static int digits(String text) {
        String d = text.replaceAll("[^0-9]", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    private static String now() {
        return LocalDateTime.now().format(DATETIME);
    }

    private static String fail() {
        return json(obj("code", "fail"));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // ---------------------------------------------------------------- JSON writer, form and multipart readers

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                writeJson(String.valueOf(e.getKey()), out);
                out.append(':');
                writeJson(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                writeJson(item, out);
            }
            out.append(']');
        } else {
            String text = value.toString();
            out.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }

    /** application/x-www-form-urlencoded, UTF-8. */
    private static void form(String body, Map<String, String> into) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts go into fields; returns {filename, bytes} of the file part, or null. */
    private static Object[] multipart(byte[] body, String contentType, Map<String, String> fields) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        if (boundary.indexOf(';') >= 0) boundary = boundary.substring(0, boundary.indexOf(';'));
        boundary = boundary.trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Object[] file = null;
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            start += 2; // the CRLF after the delimiter
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) {
                file = new Object[] {filename.group(1), content};
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
