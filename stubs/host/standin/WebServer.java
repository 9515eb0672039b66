// Host side: a stand-in for the web servers the app reads (the releases API, the repository
// contents of the unified-target configs, the CI server). It listens on 127.0.0.1 and builds every
// answer from the files of a folder (stubs/web): releases/<owner>/<repo>/<tag>/ holds a release's
// hex files, notes.md and, for a prerelease, a file named prerelease; unified-targets/ holds the
// configs; ci/<job>/<build>/ holds a build's result, timestamp, changes ("commitId message" lines)
// and its artifacts.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WebServer {
    final File root;
    private final HttpServer server;
    public final String base;

    public WebServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Answers carry no Content-Type header, unlike the GitHub API, which labels its JSON
     * application/json, and every request method gets the same answer.
     */
    public void stop() {
        server.stop(0);
    }

    /** The settings that point the app at this server. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("releases_api", base + "/repos");
        settings.put("unified_targets", base + "/repos/betaflight/unified-targets/contents/configs/default");
        settings.put("ci_server", base + "/ci");
        return settings;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8");
        String[] p = path.substring(1).split("/");
        Object json = null;
        File file = null;
        if (path.startsWith("/repos/betaflight/unified-targets/contents/")) {
            json = unifiedTargets();
        } else if (p[0].equals("repos") && p.length == 4 && p[3].equals("releases")) {
            File repo = new File(root, "releases/" + p[1] + "/" + p[2]);
            if (repo.isDirectory()) json = releases(repo, exchange.getRequestURI().getQuery());
        } else if (p[0].equals("download") || p[0].equals("raw")) {
            file = new File(root, path.substring(p[0].length() + 2));
        } else if (path.equals("/ci/view/Firmware/api/json")) {
            json = jobs();
        } else if (p[0].equals("ci") && p.length == 5 && p[4].equals("json")) {
            File job = new File(root, "ci/" + p[2]);
            if (job.isDirectory()) json = builds(job);
        } else if (p[0].equals("ci") && p.length > 5 && p[4].equals("artifact")) {
            file = new File(root, "ci/" + p[2] + "/" + p[3] + "/" + p[p.length - 1]);
        }
        byte[] body = json != null ? new Gson().toJson(json).getBytes(StandardCharsets.UTF_8)
                : file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String read(File file, String otherwise) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : otherwise;
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Compares dotted version tags by their numbers, so 4.10.0 comes after 4.9.1. */
    private static int compareTags(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (x[i].isEmpty() || y[i].isEmpty()) continue;
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    private List<Object> releases(File repo, String query) throws IOException {
        File[] tags = list(repo);
        Arrays.sort(tags, Comparator.comparing(File::getName, WebServer::compareTags).reversed());
        // Only a query that begins with per_page= is read, and without one every tag is returned,
        // unlike the GitHub API, which pages 30 releases by default.
        int count = query != null && query.startsWith("per_page=") ? Integer.parseInt(query.substring(9)) : tags.length;
        List<Object> releases = new ArrayList<>();
        for (File tag : Arrays.copyOf(tags, Math.min(count, tags.length))) {
            List<Object> assets = new ArrayList<>();
            for (File f : list(tag)) {
                if (f.getName().equals("notes.md") || f.getName().equals("prerelease")) continue;
                Map<String, Object> asset = new LinkedHashMap<>();
                asset.put("name", f.getName());
                asset.put("size", f.length());
                // Download counts stay 0 here, where the GitHub API counts the asset's real
                // downloads.
                asset.put("download_count", 0);
                asset.put("created_at", isoDate(f.lastModified()));
                asset.put("browser_download_url", base + "/download/" + root.toPath().relativize(f.toPath()));
                assets.add(asset);
            }
            Map<String, Object> release = new LinkedHashMap<>();
            release.put("tag_name", tag.getName());
            release.put("prerelease", new File(tag, "prerelease").exists());
            release.put("body", read(new File(tag, "notes.md"), ""));
            release.put("assets", assets);
            releases.add(release);
        }
        return releases;
    }

    private List<Object> unifiedTargets() throws IOException {
        List<Object> items = new ArrayList<>();
        for (File f : list(new File(root, "unified-targets"))) {
            String path = "configs/default/" + f.getName();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", f.getName());
            item.put("path", path);
            // The sha is the hex hashCode of the trimmed text, not the Git blob SHA-1 that the
            // GitHub contents API gives.
            item.put("sha", Integer.toHexString(read(f, "").hashCode()));
            item.put("size", f.length());
            item.put("url", base + "/repos/betaflight/unified-targets/contents/" + path);
            // html_url and git_url lead to paths this server answers with 404.
            item.put("html_url", base + "/html/" + path);
            item.put("git_url", base + "/git/" + path);
            item.put("download_url", base + "/raw/unified-targets/" + f.getName());
            item.put("type", "file");
            item.put("_links", new LinkedHashMap<>());
            items.add(item);
        }
        return items;
    }

    private Map<String, Object> jobs() {
        List<Object> jobs = new ArrayList<>();
        for (File job : list(new File(root, "ci"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_class", "hudson.model.FreeStyleProject");
            item.put("name", job.getName());
            jobs.add(item);
        }
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("_class", "hudson.model.ListView");
        view.put("jobs", jobs);
        return view;
    }

    private Map<String, Object> builds(File job) throws IOException {
        List<Object> builds = new ArrayList<>();
        // Builds come in name order, so build 10 sorts before build 9, unlike Jenkins, which lists
        // the newest build first.
        for (File build : list(job)) {
            List<Object> artifacts = new ArrayList<>();
            for (File f : list(build)) {
                if (Arrays.asList("result", "timestamp", "changes").contains(f.getName())) continue;
                artifacts.add(Map.of("relativePath", "obj/" + f.getName()));
            }
            List<Object> items = new ArrayList<>();
            for (String change : read(new File(build, "changes"), "").split("\n")) {
                if (change.isEmpty()) continue;
                String[] parts = change.split(" ", 2);
                items.add(Map.of("_class", "hudson.plugins.git.GitChangeSet", "commitId", parts[0], "msg", parts[1]));
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_class", "hudson.model.FreeStyleBuild");
            item.put("artifacts", artifacts);
            item.put("changeSet", Map.of("_class", "hudson.plugins.git.GitChangeSetList", "items", items));
            item.put("number", Integer.parseInt(build.getName()));
            // A build with no result file reads as SUCCESS, where Jenkins gives null for a build
            // still running.
            item.put("result", read(new File(build, "result"), "SUCCESS"));
            item.put("timestamp", Long.parseLong(read(new File(build, "timestamp"), "0")));
            builds.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("_class", "hudson.model.FreeStyleProject");
        answer.put("builds", builds);
        return answer;
    }
}
