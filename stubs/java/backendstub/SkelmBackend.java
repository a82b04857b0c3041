// Stand-in for the Skelm backend (the *.php endpoints of FeedApi and KlevaApi's credit calls) and
// the Kleva checker (api/check-text, api/check-job), which cannot be reached from here: one small
// HTTP server on 127.0.0.1 that keeps reports, comments, likes, credits and orders in memory and
// scores advert text for real. api/check-job reads the picture's text with tesseract (Debian's
// tesseract-ocr). PayFast checkout is billing and is not rebuilt: an order stays PENDING unless a
// test's own call to markOrderPaid says otherwise.
// Standalone: mvn -q compile exec:java -Dexec.mainClass=backendstub.SkelmBackend [-Dexec.args=PORT]
package backendstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one HTTP server on the loopback address and sends every request to handle. For paths
 * containing /uploads/, handle returns a stored picture. For any other path, it merges the query
 * string and the urlencoded or multipart body into one parameter map, then runs tesseract on a
 * check-job picture before taking the lock. It then calls route, chosen by the last path segment,
 * inside a block synchronized on the instance, so the in-memory maps, the report list and nextId
 * are only changed under that lock. A null route result becomes a 404 and a thrown exception a
 * 500. Balances change only through the assign, add and deduct credit endpoints and through
 * markOrderPaid, which a test must call itself after create_payment.php has made a PENDING order.
 */
public class SkelmBackend {

    private static final Gson GSON = new Gson();
    private static final String[] TEXT_FIELDS = {"job_title", "company_name", "description", "phone_number",
            "email_address", "website", "reference_number", "location"};

    private final HttpServer server;
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<Integer, List<Map<String, Object>>> comments = new HashMap<>();
    private final Set<String> likes = new HashSet<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, Map<String, Object>> orders = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;

    private SkelmBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static SkelmBackend start(int port) throws IOException {
        return new SkelmBackend(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SkelmBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Skelm backend stand-in on " + backend.baseUrl());
    }

    /** Stores a report as create_report.php does and returns it. */
    public synchronized Map<String, Object> addReport(Map<String, String> fields) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("id", nextId++);
        report.put("posted_by", "Community Member");
        for (String field : TEXT_FIELDS) report.put(field, fields.getOrDefault(field, ""));
        report.put("report_category", fields.getOrDefault("report_category", "other"));
        report.put("user_uid", fields.getOrDefault("user_uid", ""));
        report.put("saw_this_count", 0);
        report.put("comments_count", 0);
        report.put("created_at", now());
        reports.add(0, report);
        return report;
    }

    /** The payment provider's confirmation: only a test calls this. */
    public synchronized void markOrderPaid(String orderId) {
        Map<String, Object> order = orders.get(orderId);
        if (order == null || "COMPLETE".equals(order.get("status"))) return;
        order.put("status", "COMPLETE");
        balances.merge((String) order.get("firebase_uid"), (Integer) order.get("credits"), Integer::sum);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/uploads/")) {
                byte[] image;
                synchronized (this) {
                    image = images.get(endpoint);
                }
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image,
                        endpoint.endsWith(".png") ? "image/png" : "image/jpeg");
                return;
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new HashMap<>();
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, files);
            }
            String picture = null;
            if (endpoint.equals("check-job") && files.get("image") != null) {
                picture = readPictureText(files.get("image"));
                if (picture == null) {
                    sendJson(exchange, 422, result(false, "Could not read the picture."));
                    return;
                }
            }
            Object reply;
            String json;
            synchronized (this) {
                reply = route(path, endpoint, params, files, body, picture);
                json = GSON.toJson(reply);
            }
            if (reply == null) {
                sendJson(exchange, 404, result(false, "Unknown endpoint " + path));
            } else {
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            sendJson(exchange, 500, result(false, "Server error: " + e.getMessage()));
        }
    }

    private Object route(String path, String endpoint, Map<String, String> p, Map<String, byte[]> files, byte[] body,
                         String picture) {
        switch (endpoint) {
            case "get_feed.php":
                return feed(null, p.get("category_group"), intOf(p.get("page"), 1), intOf(p.get("limit"), 20));
            case "search_reports.php":
                return feed(p.getOrDefault("q", ""), p.get("category_group"), intOf(p.get("page"), 1), 20);
            case "create_report.php":
                return createReport(p, files.get("image"), p.get("image.filename"));
            case "get_comments.php":
                return getComments(intOf(p.get("report_id"), 0), intOf(p.get("page"), 1), intOf(p.get("limit"), 50));
            case "add_comment.php":
                return addComment(p);
            case "confirm_report.php":
                return confirmReport(intOf(p.get("report_id"), 0), p.getOrDefault("user_uid", ""));
            case "assign-credits.php":
            case "get-credits.php":
            case "add-credits.php":
            case "deduct-credits.php":
                return credits(endpoint, p.getOrDefault("firebase_uid", ""), p);
            case "create_payment.php":
                return createPayment(p.getOrDefault("firebase_uid", ""), intOf(p.get("credits"), 0));
            case "payment_status.php":
                return paymentStatus(p.getOrDefault("order_id", ""));
            case "check_threat.php":
                return checkThreat(p.getOrDefault("target", ""), p.getOrDefault("type", "url"));
            case "check-text":
                return path.endsWith("api/check-text") ? score(new String(body, StandardCharsets.UTF_8), "text") : null;
            case "check-job":
                if (!path.endsWith("api/check-job") || picture == null) return null;
                Map<String, Object> reply = score(picture, "image");
                reply.put("extracted_text", picture);
                return reply;
            case "checkout.php":
                // PayFast's page is billing and not rebuilt: nothing here pays an order.
                return result(false, "Payments are not taken by this stand-in; the order stays PENDING.");
            default:
                return null;
        }
    }

    private static String categoryGroup(Object reportCategory) {
        if ("app".equals(reportCategory)) return "apps";
        if ("website".equals(reportCategory)) return "websites";
        return "jobs";
    }

    private Map<String, Object> feed(String query, String group, int page, int limit) {
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> report : reports) {
            if (group != null && !"all".equals(group) && !group.equals(categoryGroup(report.get("report_category")))) {
                continue;
            }
            if (query != null && !mentions(report, query)) continue;
            matching.add(report);
        }
        Map<String, Object> reply = pageOf(matching, "reports", page, limit);
        reply.put("page", page);
        return reply;
    }

    /** A successful reply with one page of items under key, the total and whether more pages follow. */
    private static Map<String, Object> pageOf(List<Map<String, Object>> all, String key, int page, int limit) {
        int from = Math.min(all.size(), Math.max(0, (page - 1) * limit));
        int to = Math.min(all.size(), from + Math.max(1, limit));
        Map<String, Object> reply = result(true, null);
        reply.put(key, all.subList(from, to));
        reply.put("total", all.size());
        reply.put("has_more", to < all.size());
        return reply;
    }

    private static boolean mentions(Map<String, Object> report, String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (String field : TEXT_FIELDS) {
            if (String.valueOf(report.get(field)).toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private Map<String, Object> findReport(int id) {
        for (Map<String, Object> report : reports) {
            if ((Integer) report.get("id") == id) return report;
        }
        return null;
    }

    private Map<String, Object> createReport(Map<String, String> p, byte[] image, String fileName) {
        if (p.getOrDefault("user_uid", "").isEmpty()) return result(false, "Please sign in to post a report.");
        if (p.getOrDefault("description", "").trim().length() < 10) {
            return result(false, "Please describe what happened.");
        }
        Map<String, Object> report = addReport(p);
        if (image != null && image.length > 0) {
            String name = "report_" + report.get("id")
                    + (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg");
            images.put(name, image);
            String url = baseUrl() + "uploads/" + name;
            report.put("image_url", url);
            report.put("images", new ArrayList<>(Arrays.asList(url)));
        }
        Map<String, Object> reply = result(true, "Report posted anonymously.");
        reply.put("report", report);
        return reply;
    }

    private Map<String, Object> getComments(int reportId, int page, int limit) {
        if (findReport(reportId) == null) return result(false, "Report not found.");
        Map<String, Object> reply = pageOf(comments.getOrDefault(reportId, new ArrayList<>()), "comments", page, limit);
        reply.put("report_id", reportId);
        return reply;
    }

    private Map<String, Object> addComment(Map<String, String> p) {
        int reportId = intOf(p.get("report_id"), 0);
        Map<String, Object> report = findReport(reportId);
        String text = p.getOrDefault("comment", "").trim();
        if (report == null) return result(false, "Report not found.");
        if (p.getOrDefault("user_uid", "").isEmpty()) return result(false, "Please sign in to comment.");
        if (text.length() < 2 || text.length() > 2000) return result(false, "A comment must be 2 to 2000 characters.");
        List<Map<String, Object>> list = comments.computeIfAbsent(reportId, id -> new ArrayList<>());
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("id", list.size() + 1);
        comment.put("report_id", reportId);
        comment.put("posted_by", p.getOrDefault("posted_by", "Anonymous"));
        comment.put("comment", text);
        comment.put("created_at", now());
        list.add(comment);
        report.put("comments_count", list.size());
        Map<String, Object> reply = result(true, "Comment posted.");
        reply.put("comment", comment);
        reply.put("comments_count", list.size());
        return reply;
    }

    private Map<String, Object> confirmReport(int reportId, String userUid) {
        Map<String, Object> report = findReport(reportId);
        if (report == null) return result(false, "Report not found.");
        if (userUid.isEmpty()) return result(false, "Please sign in to confirm a report.");
        boolean first = likes.add(reportId + ":" + userUid);
        if (first) report.put("saw_this_count", (Integer) report.get("saw_this_count") + 1);
        Map<String, Object> reply = result(true, first ? "Thanks for confirming this report." : "You already confirmed this report.");
        reply.put("confirmed", true);
        reply.put("saw_this_count", report.get("saw_this_count"));
        return reply;
    }

    private Map<String, Object> credits(String endpoint, String uid, Map<String, String> p) {
        if (uid.isEmpty()) return result(false, "firebase_uid is required.");
        int amount = intOf(p.get("amount"), 0);
        switch (endpoint) {
            case "assign-credits.php":
                // A user is given the starting credits once; asking again keeps the balance.
                balances.putIfAbsent(uid, Math.max(0, intOf(p.get("initial_credits"), 0)));
                break;
            case "add-credits.php":
                if (amount <= 0) return result(false, "amount must be positive.");
                balances.merge(uid, amount, Integer::sum);
                break;
            case "deduct-credits.php":
                int balance = balances.getOrDefault(uid, 0);
                if (amount <= 0 || amount > balance) return result(false, "Not enough credits.");
                balances.put(uid, balance - amount);
                break;
            default:
                break;
        }
        Map<String, Object> reply = result(true, null);
        reply.put("credits", balances.getOrDefault(uid, 0));
        return reply;
    }

    private Map<String, Object> createPayment(String uid, int credits) {
        if (uid.isEmpty()) return result(false, "Please sign in before purchasing credits.");
        // The packs on BuyCreditsActivity: R10, R25 and R50.
        if (credits != 10 && credits != 25 && credits != 50) return result(false, "Unknown credit package.");
        String orderId = "SKM-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("firebase_uid", uid);
        order.put("credits", credits);
        order.put("amount", credits + ".00");
        order.put("status", "PENDING");
        orders.put(orderId, order);
        Map<String, Object> reply = result(true, null);
        reply.put("order_id", orderId);
        reply.put("amount", order.get("amount"));
        reply.put("credits", credits);
        reply.put("checkout_url", baseUrl() + "checkout.php?order_id=" + orderId);
        return reply;
    }

    private Map<String, Object> paymentStatus(String orderId) {
        Map<String, Object> order = orders.get(orderId);
        if (order == null) return result(false, "Order not found.");
        Map<String, Object> reply = result(true, null);
        reply.put("order_id", orderId);
        reply.put("status", order.get("status"));
        reply.put("amount", order.get("amount"));
        reply.put("package_credits", order.get("credits"));
        reply.put("current_balance", balances.getOrDefault((String) order.get("firebase_uid"), 0));
        return reply;
    }

    /** A url matches website reports by URL or domain; a package matches app reports by name or store link. */
    private Map<String, Object> checkThreat(String target, String type) {
        boolean isPackage = "package".equals(type);
        String domain = isPackage ? "" : domainOf(target);
        String wanted = target.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> report : reports) {
            String link = String.valueOf(report.get("website")).trim().toLowerCase(Locale.ROOT);
            if (isPackage) {
                String name = String.valueOf(report.get("job_title")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if ("app".equals(report.get("report_category")) && !wanted.isEmpty()
                        && (link.contains("id=" + wanted) || (name.length() >= 4 && wanted.replace(".", "").contains(name)))) {
                    matches.add(report);
                }
            } else if ("website".equals(report.get("report_category")) && !domain.isEmpty()
                    && (link.equals(wanted) || domain.equals(domainOf(link)))) {
                matches.add(report);
            }
        }
        Map<String, Object> reply = result(true, null);
        reply.put("target", target);
        reply.put("domain", domain);
        reply.put("type", type);
        reply.put("is_threat", !matches.isEmpty());
        reply.put("reported_count", matches.size());
        reply.put("source", "community_reports");
        reply.put("risk_level", matches.isEmpty() ? "LOW" : "HIGH");
        if (!matches.isEmpty()) {
            Map<String, Object> first = matches.get(0);
            reply.put("category", first.get("report_category"));
            reply.put("threat_name", first.get("job_title"));
            reply.put("warning_message", "Reported " + matches.size() + (matches.size() == 1 ? " time" : " times")
                    + " by the Skelm community as a job scam. Do not pay any fees or share your ID or bank details.");
        }
        return reply;
    }

    private static String domainOf(String url) {
        String host = url.trim().toLowerCase(Locale.ROOT).replaceFirst("^[a-z]+://", "");
        host = host.split("[/?#:]", 2)[0];
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    // Warning signs: code, category, points, severity, message, pattern.
    private static final Object[][] WARNINGS = {
            {"UPFRONT_FEE", "payment", 35, "HIGH", "Asks you to pay a fee before you start.",
                    "(registration|admin|application|training|uniform|processing|placement)\\s+fee|pay\\s+(a\\s+)?(fee|deposit)|\\bdeposit\\b"},
            {"PERSONAL_DETAILS", "identity", 25, "HIGH", "Asks for your ID or bank details.",
                    "\\bid\\s+(number|copy|document)|copy of (your )?id|bank (details|account|statement)|account number|\\bpin\\b|\\botp\\b"},
            {"WHATSAPP_ONLY", "contact", 15, "MEDIUM", "Contact is only by WhatsApp.", "whats\\s?app"},
            {"TOO_GOOD", "offer", 15, "MEDIUM", "The pay is too good to be true.",
                    "no experience (needed|required)|guaranteed|earn (up to )?r\\s?\\d|r\\s?\\d[\\d ,]*\\s*(per|a|/)\\s*(day|week)"},
            {"URGENCY", "pressure", 10, "LOW", "Pushes you to act immediately.",
                    "urgent|immediately|asap|today only|limited (spaces|slots|positions)|before (it'?s|spaces are) (gone|full)"},
            {"FREE_MAIL", "contact", 10, "LOW", "Uses a free e-mail address instead of a company one.", "@(gmail|yahoo|outlook|hotmail)\\."},
    };
    private static final Object[][] POSITIVES = {
            {"Includes a job reference number.", "ref(erence)?\\.?\\s*(no\\.?|number|#)?\\s*:?\\s*[a-z/-]*\\d[a-z0-9/-]{2,}"},
            {"Points to an official website.", "\\.gov\\.za|www\\.[a-z0-9-]+\\.(co\\.za|org\\.za|com)"},
    };

    /** Scores advert text: warning signs add points, positive signs take 10 off; 70+ is high, 35+ review. */
    static Map<String, Object> score(String text, String source) {
        String lower = text.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> factors = new ArrayList<>();
        int score = 0;
        for (Object[] rule : WARNINGS) {
            Matcher m = Pattern.compile((String) rule[5]).matcher(lower);
            if (!m.find()) continue;
            Map<String, Object> factor = new LinkedHashMap<>();
            factor.put("code", rule[0]);
            factor.put("category", rule[1]);
            factor.put("points", rule[2]);
            factor.put("severity", rule[3]);
            factor.put("message", rule[4]);
            factor.put("snippet", text.substring(m.start(), m.end()));
            factors.add(factor);
            score += (Integer) rule[2];
        }
        List<String> positives = new ArrayList<>();
        for (Object[] rule : POSITIVES) {
            if (Pattern.compile((String) rule[1]).matcher(lower).find()) positives.add((String) rule[0]);
        }
        score = Math.max(0, Math.min(100, score - 10 * positives.size()));
        String status = score >= 70 ? "HIGH_RISK" : score >= 35 ? "REVIEW" : "LOW_RISK";
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("headline", score >= 70 ? "This advert shows strong signs of a job scam."
                : score >= 35 ? "This advert has warning signs. Check it before you apply."
                : "No common job scam signs were found.");
        reply.put("recommendation", score >= 70 ? "Do not pay any fee or send your ID or bank details. Report it to the community."
                : score >= 35 ? "Verify the company on its official website before you share any details."
                : "Still apply only through the company's official channels.");
        reply.put("verified", false);
        reply.put("risk_score", score);
        reply.put("analysis_confidence", Math.min(95, 60 + 7 * (factors.size() + positives.size())));
        reply.put("source", source);
        reply.put("risk_factors", factors);
        reply.put("positive_signals", positives);
        return reply;
    }

    /** The picture's text by tesseract, or null when it reads nothing. */
    private static String readPictureText(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("skelm_check_", ".img");
        try {
            Files.write(file.toPath(), image);
            Process process = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
            return text.isEmpty() ? null : text.replaceAll("\\s+", " ");
        } finally {
            file.delete();
        }
    }

    /** The backend's timestamp form, "yyyy-MM-dd HH:mm:ss", as the app parses it. */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        if (message != null) reply.put("message", message);
        return reply;
    }

    private static int intOf(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** Text parts go to params; file parts to files, their file name to params as "<name>.filename". */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> files) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName.find()) {
                files.put(name.group(1), bytes);
                params.put(name.group(1) + ".filename", fileName.group(1));
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
