// Stand-in for the app's web service, written for this project: one HTTPS server on 127.0.0.1:443
// that answers for all seven host names. It speaks SOAP 1.1 on /WebServiceRS.asmx and
// /WebServicePOG.asmx (every method of GUIDE.md's protocol, each reply computed from the data held
// here), takes pictures on POST /photosReSt/picupload.aspx and serves them on GET /photosrest/<file>.
// All data lives in memory in the public fields below, which tests in the same JVM read and seed.
// The key comes from the key store named by javax.net.ssl.trustStore (PKCS12, password
// javax.net.ssl.trustStorePassword), the same file the client side trusts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RSService {

    public static class User {
        public String id, username, email = "";
    }

    public static class Comment {
        public String number, owner, text, lat, lon, accuracy = "0", created, picInfo = "0";
    }

    public static class Report {
        public String number, owner, title, accuracy = "0", photoInfo = "0", created, status = "Open";
        public double lat, lon;
        public String shortUrl = "None";
        public int gotoCount, satNavCount;
        public Set<String> notify = new HashSet<>();
        public List<Comment> comments = new ArrayList<>();
    }

    public static class Feedback {
        public String uid, rsNo, rsName, comment, lat, lon, created;
    }

    public static class Problem {
        public String uid, did, rsNo, rsAbout, problem, dateTime;
    }

    /** ID -> user. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Report number ("RS" + 5 digits) -> report. */
    public final Map<String, Report> reports = new LinkedHashMap<>();
    public final List<Feedback> feedback = new ArrayList<>();
    public final List<Problem> problems = new ArrayList<>();
    /** File name ("RS00001s.jpg") -> bytes. */
    public final Map<String, byte[]> photos = new HashMap<>();
    /** "UID localNo" (NR.. or NC..) -> the server number it was given. */
    public final Map<String, String> localNumbers = new HashMap<>();

    private int lastId = 1000, lastReport, lastComment;
    private static RSService running;

    public static synchronized RSService start() {
        if (running != null) return running;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            RSService service = new RSService();
            server.createContext("/", service::handle);
            server.start();
            running = service;
            return service;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in service did not start: " + e, e);
        }
    }

    // ---- helpers for tests that seed data ----

    public synchronized String addUser(String username, String email) {
        User u = new User();
        u.id = String.valueOf(++lastId);
        u.username = username;
        u.email = email == null ? "" : email;
        users.put(u.id, u);
        return u.id;
    }

    public synchronized String addReport(String owner, String title, double lat, double lon, String status) {
        Report r = new Report();
        r.number = String.format("RS%05d", ++lastReport);
        r.owner = owner;
        r.title = title;
        r.lat = lat;
        r.lon = lon;
        r.created = now();
        r.status = status;
        reports.put(r.number, r);
        return r.number;
    }

    public synchronized String addComment(String rsNo, String owner, String text) {
        Report r = reports.get(rsNo);
        Comment c = newComment(owner, text, String.valueOf(r.lat), String.valueOf(r.lon));
        r.comments.add(c);
        return c.number;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String verb = ex.getRequestMethod();
            if (verb.equals("POST") && (path.equals("/WebServiceRS.asmx") || path.equals("/WebServicePOG.asmx"))) {
                soap(ex);
            } else if (verb.equals("POST") && path.equals("/photosReSt/picupload.aspx")) {
                String name = ex.getRequestHeaders().getFirst("ReStNo");
                byte[] body = ex.getRequestBody().readAllBytes();
                if (body.length == 0 || name == null || name.isEmpty() || name.startsWith("Error")) {
                    send(ex, 400, "text/plain", "Bad upload".getBytes(StandardCharsets.UTF_8));
                } else {
                    photos.put(name + ".jpg", body);
                    send(ex, 200, "text/plain", new byte[0]);
                }
            } else if (verb.equals("GET") && path.startsWith("/photosrest/")) {
                byte[] pic = photos.get(path.substring("/photosrest/".length()));
                if (pic == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", pic);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/xml; charset=utf-8", fault("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element body = (Element) f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
                .getElementsByTagNameNS("*", "Body").item(0);
        Element call = firstElement(body);
        Map<String, String> p = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
        }
        String method = call.getLocalName();
        String result = dispatch(method, p);
        if (result == null) {
            send(ex, 500, "text/xml; charset=utf-8", fault("Unknown method " + method));
            return;
        }
        String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method + "Result>" + esc(result)
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private String dispatch(String method, Map<String, String> p) {
        String uid = p.getOrDefault("UID", "");
        User user = users.get(uid);
        switch (method) {
            case "NewRSID3":
            case "NewID3": {
                String id = String.valueOf(lastId + 1);
                return addUser("User" + id, "");
            }
            case "GetUIDUsername":
                return user == null ? "Error" : user.username;
            case "newIDSettings":
                return newIDSettings(user, p.getOrDefault("newUserName", ""), p.getOrDefault("newEmail", ""));
            case "AddNewReport":
                return user == null ? "Error: unknown UID " + uid : addNewReport(uid, p);
            case "GetNewPhotoInfo": {
                String old = p.getOrDefault("oldNo", "");
                String no = old.isEmpty() ? null : localNumbers.get(uid + " " + old.substring(0, old.length() - 1));
                return no == null ? "Error: no number for " + old : no + old.substring(old.length() - 1);
            }
            case "FetchSURL": {
                Report r = reports.get(p.get("RSNo"));
                if (r == null) return "Error: report not found";
                r.shortUrl = "https://www.reportservice.example/rs?RSNo=" + r.number;
                return r.shortUrl;
            }
            case "SearchRSs":
                return searchRSs(p);
            case "SearchRSs2":
                return searchRSs2(uid, p);
            case "FetchComments":
                return fetchComments(p.getOrDefault("ReportNo", ""));
            case "AddComment2":
                return user == null ? "Error: unknown UID " + uid : addComment2(uid, p);
            case "AddGSData":
                return addGSData(p.getOrDefault("sData", ""));
            case "StatusChange": {
                Report r = reports.get(p.get("ReportNo"));
                if (user == null || r == null) return "Error: unknown UID or report";
                if (r.status.equals("Closed")) return "Report Closed";
                r.status = p.getOrDefault("ChangeTo", "Closed");
                return "OK";
            }
            case "NotificationChange": {
                Report r = reports.get(p.get("ReportNo"));
                if (user == null || r == null) return "Error: unknown UID or report";
                if (!r.notify.remove(uid)) r.notify.add(uid);
                return user.email.isEmpty() ? "Email Unverified" : "OK";
            }
            case "ReportAProblem": {
                Problem pr = new Problem();
                pr.uid = uid;
                pr.did = p.get("DID");
                pr.rsNo = p.get("RSNo");
                pr.rsAbout = p.get("RSAbout");
                pr.problem = p.get("Problem");
                pr.dateTime = p.get("sDateTime");
                problems.add(pr);
                return "OK";
            }
            case "SyncRSs":
                return user == null ? "Error: unknown UID " + uid : syncRSs(uid, p.getOrDefault("RSs", ""));
            case "FetchRSList":
                return fetchRSList(p.getOrDefault("RSList", ""));
            default:
                return null;
        }
    }

    // ---- methods ----

    private String newIDSettings(User user, String name, String email) {
        if (user == null) return "_Fail";
        String nameCode = "OK", emailCode = "OK";
        if (!name.equals(user.username)) {
            boolean held = false;
            for (User u : users.values()) held |= u != user && u.username.equalsIgnoreCase(name);
            nameCode = held ? "Ex" : "Up";
            if (!held) user.username = name;
        }
        if (!email.equalsIgnoreCase(user.email)) {
            boolean held = false;
            for (User u : users.values()) held |= u != user && !email.isEmpty() && u.email.equalsIgnoreCase(email);
            emailCode = held ? "Ex" : "Up";
            if (!held) user.email = email;
        }
        return nameCode + emailCode;
    }

    // VarData: "*_id*RSno*lat*lon*accuracy*photolat*photolon*photoID*photoinfo*sCreated*goto*satnav*extrainfo[*Commentno]"
    private String addNewReport(String uid, Map<String, String> p) {
        String[] v = p.getOrDefault("VarData", "").split("\\*", -1);
        String kind = p.getOrDefault("CommOrRep", "");
        if (kind.equals("newReport") && v.length >= 14) {
            String local = v[2];
            String known = localNumbers.get(uid + " " + local);
            if (known == null) {
                double lat, lon;
                try {
                    lat = Double.parseDouble(v[3]);
                    lon = Double.parseDouble(v[4]);
                } catch (NumberFormatException e) {
                    return "Error: bad position " + v[3] + " " + v[4];
                }
                known = addReport(uid, p.getOrDefault("Description", ""), lat, lon, "Open");
                Report r = reports.get(known);
                r.accuracy = v[5];
                r.photoInfo = v[9];
                r.created = v[10];
                localNumbers.put(uid + " " + local, known);
            }
            return "OK Report added " + local + " New:" + known;
        }
        if (kind.equals("newComment") && v.length >= 15) {
            String local = v[14];
            if (localNumbers.containsKey(uid + " " + local)) return "Comment Exists ~#" + local + "#~";
            Report r = reports.get(v[2]);
            if (r == null) return "Error: report not found " + v[2];
            Comment c = newComment(uid, p.getOrDefault("Description", ""), v[3], v[4]);
            c.accuracy = v[5];
            c.picInfo = v[9];
            c.created = v[10];
            r.comments.add(c);
            localNumbers.put(uid + " " + local, c.number);
            return "OK Comment sent " + local + " New:" + c.number;
        }
        return "Error: bad VarData for " + kind;
    }

    private List<Report> search(Map<String, String> p, String status) {
        String name = p.getOrDefault("NamePart", "").toLowerCase();
        String number = p.getOrDefault("NumberPart", "").toLowerCase();
        double lat = num(p.get("Lat")), lon = num(p.get("Lon"));
        List<Report> found = new ArrayList<>();
        for (Report r : reports.values()) {
            if (r.title.toLowerCase().contains(name) && r.number.toLowerCase().contains(number)
                    && (!(status.equals("Open") || status.equals("Closed")) || r.status.equals(status))) {
                found.add(r);
            }
        }
        found.sort((a, b) -> Double.compare(km(lat, lon, a.lat, a.lon), km(lat, lon, b.lat, b.lon)));
        return found;
    }

    // "OK" + count in 4, then per report: number 10, lat 10, lon 10, distance km 10, title 50.
    private String searchRSs(Map<String, String> p) {
        List<Report> found = search(p, "");
        if (found.isEmpty()) return "None";
        double lat = num(p.get("Lat")), lon = num(p.get("Lon"));
        StringBuilder sb = new StringBuilder("OK" + String.format("%4d", found.size()));
        for (Report r : found) {
            sb.append(col(r.number, 10))
              .append(col(String.format(java.util.Locale.US, "%.6f", r.lat), 10))
              .append(col(String.format(java.util.Locale.US, "%.6f", r.lon), 10))
              .append(col(String.format(java.util.Locale.US, "%.3f", km(lat, lon, r.lat, r.lon)), 10))
              .append(col(r.title, 50));
        }
        return sb.toString();
    }

    // The tagged list DBAdapter.sFetchAllRSLast builds.
    private String searchRSs2(String uid, Map<String, String> p) {
        List<Report> found = search(p, p.getOrDefault("Status", ""));
        if (found.isEmpty()) return "None";
        double lat = num(p.get("Lat")), lon = num(p.get("Lon"));
        StringBuilder sb = new StringBuilder(("OK" + found.size() + "            ").substring(0, 6));
        for (Report r : found) {
            sb.append(r.number).append("</RSNo>")
              .append(r.lat).append("</Lat>")
              .append(r.lon).append("</Lon>")
              .append(km(lat, lon, r.lat, r.lon)).append("</Dist>")
              .append(r.title).append("</Desc>")
              .append(r.created).append("</Date>")
              .append(r.notify.contains(uid) ? "Y" : "N").append("</Nfy>")
              .append(username(r.owner)).append("</User>")
              .append(r.shortUrl).append("</SURL>")
              .append(r.photoInfo).append("</cPI>")
              .append(r.status).append("</Stat>");
        }
        return sb.toString();
    }

    private String fetchComments(String rsNo) {
        Report r = reports.get(rsNo);
        if (r == null) return "Error: report not found " + rsNo;
        if (r.comments.isEmpty()) return "None";
        StringBuilder sb = new StringBuilder("OK" + String.format("%4d", r.comments.size()) + rsNo + "</cRSNo>");
        for (Comment c : r.comments) {
            sb.append(c.owner).append("</cID>")
              .append(c.number).append("</cNo>")
              .append(c.text).append("</cComm>")
              .append(c.lat).append("</cLat>")
              .append(c.lon).append("</cLon>")
              .append(c.accuracy).append("</cAcc>")
              .append(c.created).append("</cCT>")
              .append(c.picInfo).append("</cPI>")
              .append(username(c.owner)).append("</cUN> ");
        }
        return sb.toString();
    }

    private String addComment2(String uid, Map<String, String> p) {
        String rsNo = p.getOrDefault("RSNo", "");
        if ("General Feedback".equals(p.get("CommentType"))) {
            Feedback fb = new Feedback();
            fb.uid = uid;
            fb.rsNo = rsNo;
            fb.rsName = p.get("RSName");
            fb.comment = p.get("Comment");
            fb.lat = p.get("Lat");
            fb.lon = p.get("Lon");
            fb.created = now();
            feedback.add(fb);
            return rsNo;
        }
        Report r = reports.get(rsNo);
        if (r == null) return "Error: report not found " + rsNo;
        r.comments.add(newComment(uid, p.getOrDefault("Comment", ""), p.getOrDefault("Lat", "0"), p.getOrDefault("Lon", "0")));
        return rsNo;
    }

    // sData: "<n> <RSno> <goto> <satnav> ..."
    private String addGSData(String data) {
        String[] t = data.trim().split("\\s+");
        StringBuilder sb = new StringBuilder("OK");
        for (int i = 1; i + 2 < t.length; i += 3) {
            Report r = reports.get(t[i]);
            try {
                int go = Integer.parseInt(t[i + 1]), nav = Integer.parseInt(t[i + 2]);
                if (r == null) continue;
                r.gotoCount += go;
                r.satNavCount += nav;
                sb.append(' ').append(r.number);
            } catch (NumberFormatException e) {
                // not taken
            }
        }
        return sb.toString();
    }

    // RSs: "{deleted }kept "
    private String syncRSs(String uid, String list) {
        int close = list.indexOf('}');
        String deleted = list.startsWith("{") && close > 0 ? list.substring(1, close) : "";
        String kept = list.substring(close + 1);
        Set<String> seen = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (String no : deleted.trim().split("\\s+")) seen.add(no);
        for (String no : kept.trim().split("\\s+")) {
            if (no.isEmpty()) continue;
            seen.add(no);
            if (no.startsWith("RS") && !reports.containsKey(no)) out.add("del" + no);
        }
        for (Report r : reports.values()) {
            if (r.owner.equals(uid) && !seen.contains(r.number)) out.add(r.number);
        }
        return "OK " + out.size() + (out.isEmpty() ? "" : " " + String.join(" ", out));
    }

    private String fetchRSList(String list) {
        List<String> numbers = new ArrayList<>();
        for (String no : list.trim().split("\\s+")) if (!no.isEmpty()) numbers.add(no);
        StringBuilder sb = new StringBuilder("OK ~:" + numbers.size());
        for (String no : numbers) {
            Report r = reports.get(no);
            if (r == null) {
                sb.append("~:error~:error~:error~:error~:error~:error~:error");
            } else {
                sb.append("~:").append(r.title).append("~:").append(username(r.owner))
                  .append("~:").append(r.photoInfo).append("~:").append(r.number)
                  .append("~:").append(r.lat).append("~:").append(r.lon).append("~:").append(r.status);
            }
        }
        return sb.toString();
    }

    // ---- small pieces ----

    private Comment newComment(String owner, String text, String lat, String lon) {
        Comment c = new Comment();
        c.number = String.format("RSC%05d", ++lastComment);
        c.owner = owner;
        c.text = text;
        c.lat = lat;
        c.lon = lon;
        c.created = now();
        return c;
    }

    private String username(String uid) {
        User u = users.get(uid);
        return u == null ? uid : u.username;
    }

    /** Created dates in the app's own form (addReport.SetDateTimeString), default locale as the app. */
    private static String now() {
        return new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss").format(new Date());
    }

    /** Haversine distance in km. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String col(String s, int width) {
        return String.format("%-" + width + "s", s).substring(0, width);
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static byte[] fault(String message) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + esc(message) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
