package com.dordevio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the course server (the real one can't be had): answers the form posts of the
 * comment, note and Q&A screens under /appApi/course/, the Polyv stand-in's /polyv/video/{vid}
 * and /polyv/file/{vid}, and the images under /avatar/ and /cover/, over HTTPS on 127.0.0.1:443.
 * State lives in memory, seeded from a JSON data file; video files and images sit beside it.
 */
public class CourseServer {
    private static final int PAGE_SIZE = 10;
    private static CourseServer running;

    /**
     * An outage of the API for the tests: "drop" closes each connection unanswered (a network
     * failure), "page" answers an HTML error page; null answers normally. outageAnswers counts
     * the requests the outage met.
     */
    public static volatile String outage;
    public static volatile int outageAnswers;

    private final File dir;
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<Integer, String> lessons = new HashMap<>();
    private final Map<String, JSONObject> videos = new HashMap<>();
    private final JSONArray comments, notes, questions, answers;

    /** Starts the server once; later calls return the running one. */
    public static synchronized CourseServer start(File dataFile) {
        if (running == null) {
            try {
                running = new CourseServer(dataFile);
            } catch (Exception e) {
                throw new IllegalStateException("course server did not start: " + e, e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data/course-data.json"));
        System.out.println("Course server stand-in on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private CourseServer(File dataFile) throws Exception {
        dir = dataFile.getAbsoluteFile().getParentFile();
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (JSONObject u : data.getJSONArray("users").toJavaList(JSONObject.class)) {
            users.put(u.getInteger("uid"), u);
        }
        for (JSONObject l : data.getJSONArray("lessons").toJavaList(JSONObject.class)) {
            lessons.put(l.getInteger("id"), l.getString("title"));
        }
        for (JSONObject v : data.getJSONArray("videos").toJavaList(JSONObject.class)) {
            videos.put(v.getString("vid"), v);
        }
        comments = data.getJSONArray("comments");
        notes = data.getJSONArray("notes");
        questions = data.getJSONArray("questions");
        answers = data.getJSONArray("answers");

        char[] pass = System.getProperty("course.server.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("course.server.keystore", "target/stub-tls/server.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "course-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/appApi/course/", this::api);
        server.createContext("/polyv/video/", this::videoInfo);
        server.createContext("/polyv/file/", this::videoFile);
        server.createContext("/avatar/", this::image);
        server.createContext("/cover/", this::image);
        server.start();
    }

    /** A refusal the screens show: errno != 0 with errmsg. */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        String down = outage;
        if (down != null) {
            if (down.equals("drop")) {
                ex.close();
            } else {
                send(ex, 502, "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
            }
            outageAnswers++;
            return;
        }
        JSONObject res = new JSONObject(true);
        try {
            Map<String, String> p = form(ex);
            Object data;
            synchronized (this) {
                data = call(ex.getRequestURI().getPath().substring("/appApi/course/".length()), p);
            }
            res.put("errno", 0);
            res.put("errmsg", "");
            res.put("data", data == null ? "" : JSON.toJSONString(data));
        } catch (Refused e) {
            res.put("errno", 1);
            res.put("errmsg", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            res.put("errno", 2);
            res.put("errmsg", "参数错误");
        }
        send(ex, 200, "application/json;charset=utf-8", res.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String op, Map<String, String> p) {
        int uid = num(p, "uid");
        switch (op) {
            case "appraiseList":
                return page(p, of(comments, num(p, "course_cate_id"), null), this::comment);
            case "publishAppraise":
                return comment(add(comments, uid, p, "yyyy-MM-dd HH:mm:ss",
                        "star_rating", num(p, "star_rating"), "content", text(p, "content")));
            case "noteList":
                return page(p, of(notes, num(p, "course_cate_id"), num(p, "course_video_id")), n -> note(n, uid));
            case "addNote":
                return note(add(notes, uid, p, "yyyy-MM-dd HH:mm", "time", num(p, "time"), "content", text(p, "content")), uid);
            case "delNote": {
                JSONObject n = find(notes, num(p, "note_id"), "笔记不存在");
                if (n.getIntValue("uid") != uid) throw new Refused("只能删除自己的笔记");
                notes.remove(n);
                return null;
            }
            case "getQAList":
                return page(p, of(questions, num(p, "course_cate_id"), num(p, "course_video_id")), q -> question(q, uid, false));
            case "publishAsk":
                return question(add(questions, uid, p, "yyyy-MM-dd", "ask_content", text(p, "content")), uid, false);
            case "askAnswerDetail":
                return question(find(questions, num(p, "ask_id"), "问题不存在"), uid, true);
            case "continueAsk": {
                JSONObject q = find(questions, num(p, "ask_id"), "问题不存在");
                if (q.getIntValue("uid") != uid) throw new Refused("只能追问自己的问题");
                JSONObject a = new JSONObject(true);
                a.put("content", text(p, "content"));
                a.put("id", nextId(answers));
                a.put("ask_id", q.getIntValue("id"));
                a.put("uid", uid);
                a.put("type", 2);
                a.put("create_time", now("yyyy-MM-dd HH:mm:ss"));
                answers.add(a);
                return answer(a, uid);
            }
            default:
                throw new Refused("接口不存在");
        }
    }

    /** Items of a course (and lesson, when video is given), newest first. */
    private static List<JSONObject> of(JSONArray items, int cate, Integer video) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : items.toJavaList(JSONObject.class)) {
            if (o.getIntValue("course_cate_id") == cate && (video == null || o.getIntValue("course_video_id") == video)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
        return list;
    }

    /** The posted page of all as a PageInfo; a page past the end has an empty data list. */
    private static JSONObject page(Map<String, String> p, List<JSONObject> all, Function<JSONObject, JSONObject> view) {
        int page = num(p, "page");
        List<JSONObject> data = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, all.size()); i++) data.add(view.apply(all.get(i)));
        JSONObject o = new JSONObject(true);
        o.put("count", all.size());
        o.put("totalPages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        o.put("currentPage", page);
        o.put("pageSize", PAGE_SIZE);
        o.put("data", data);
        return o;
    }

    /** Stores a new item of the asking user for the posted course and lesson, with fields (key, value, ...). */
    private JSONObject add(JSONArray items, int uid, Map<String, String> p, String timeFormat, Object... fields) {
        user(uid);
        JSONObject o = new JSONObject(true);
        o.put("id", nextId(items));
        o.put("uid", uid);
        o.put("course_cate_id", num(p, "course_cate_id"));
        o.put("course_video_id", num(p, "course_video_id"));
        o.put("create_time", now(timeFormat));
        for (int i = 0; i < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
        items.add(o);
        return o;
    }

    private JSONObject comment(JSONObject c) {
        JSONObject o = withUser(c.getIntValue("id"), user(c.getIntValue("uid")).getString("username"), c);
        o.put("star_rating", c.getIntValue("star_rating"));
        o.put("content", c.getString("content"));
        return o;
    }

    private JSONObject note(JSONObject n, int uid) {
        JSONObject o = withUser(n.getIntValue("id"), user(n.getIntValue("uid")).getString("username"), n);
        o.put("time", n.getIntValue("time"));
        o.put("title", lessons.getOrDefault(n.getIntValue("course_video_id"), ""));
        o.put("content", n.getString("content"));
        o.put("canDel", n.getIntValue("uid") == uid);
        return o;
    }

    private JSONObject question(JSONObject q, int uid, boolean withList) {
        JSONObject o = withUser(q.getIntValue("id"), name(q.getIntValue("uid"), uid), q);
        o.put("ask_content", q.getString("ask_content"));
        String answer = "";
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : answers.toJavaList(JSONObject.class)) {
            if (a.getIntValue("ask_id") == q.getIntValue("id")) {
                list.add(answer(a, uid));
                if (a.getIntValue("type") == 1) answer = a.getString("content");
            }
        }
        o.put("answer_content", answer);
        o.put("answer_stats_text", answer.isEmpty() ? "待回答" : "已回答");
        if (withList) o.put("list", list);
        return o;
    }

    private JSONObject answer(JSONObject a, int uid) {
        JSONObject o = withUser(a.getIntValue("id"), name(a.getIntValue("uid"), uid), a);
        o.put("content", a.getString("content"));
        o.put("uid", a.getIntValue("uid"));
        o.put("type", a.getIntValue("type"));
        o.put("ask_id", a.getIntValue("ask_id"));
        return o;
    }

    private JSONObject withUser(int id, String username, JSONObject item) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("create_time", item.getString("create_time"));
        o.put("username", username);
        o.put("avatar", user(item.getIntValue("uid")).getString("avatar"));
        return o;
    }

    /** "我" for the asking user's own questions and follow-ups. */
    private String name(int author, int uid) {
        return author == uid ? "我" : user(author).getString("username");
    }

    private JSONObject user(int uid) {
        JSONObject u = users.get(uid);
        if (u == null) throw new Refused("用户不存在，请重新登录");
        return u;
    }

    private static JSONObject find(JSONArray items, int id, String missing) {
        for (JSONObject o : items.toJavaList(JSONObject.class)) {
            if (o.getIntValue("id") == id) return o;
        }
        throw new Refused(missing);
    }

    private static int nextId(JSONArray items) {
        int max = 0;
        for (JSONObject o : items.toJavaList(JSONObject.class)) max = Math.max(max, o.getIntValue("id"));
        return max + 1;
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    private static String text(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Refused("内容不能为空");
        return v;
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }

    /** GET /polyv/video/{vid}: duration, first_image and filesize per bitrate. */
    private void videoInfo(HttpExchange ex) throws IOException {
        JSONObject v = videos.get(last(ex));
        if (v == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/json;charset=utf-8", v.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /polyv/file/{vid}: the bytes in chunks with a pause between them, so progress shows. */
    private void videoFile(HttpExchange ex) throws IOException {
        String vid = last(ex);
        File file = new File(dir, "video/" + vid + ".mp4");
        if (!videos.containsKey(vid) || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long delay = Long.getLong("course.server.chunkDelayMs", 20);
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
                Thread.sleep(delay);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away (a paused download)
        } finally {
            ex.close();
        }
    }

    /** GET /avatar/{name} and /cover/{name}: PNG files beside the data file. */
    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(dir, path.substring(1, path.indexOf('/', 1)) + "/" + last(ex));
        if (!file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
