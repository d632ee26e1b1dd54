// Stand-in for the HOS back-end (SOAP service on 10100, JSON config service on 9106) and the
// FMCSA ELD submission service (443), for the tests and the README's start command:
//   java stubs/hos-server/HosServer.java      (run from the repository root)
// State lives in memory, loaded from stubs/hos-server/seed.json; TLS uses target/hos-server.p12.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("unchecked")
public class HosServer {
  static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/",
      SOAP12 = "http://www.w3.org/2003/05/soap-envelope", WSA = "http://www.w3.org/2005/08/addressing",
      FMC = "http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure",
      SUBMIT = FMC + "/IELDSubmissionService/Submit", BAD_LOGIN = "Invalid user name or password";
  static final Charset UTF8 = StandardCharsets.UTF_8;
  static final Object LOCK = new Object();

  record Stored(long driverId, byte[] data) {}

  /** The driver's profile settings: returned at login, changed by an UPDATE_DRIVER transfer (Motive 4). */
  static final List<String> PROFILE = List.of("distanceUnitCode", "fuelUnitCode", "allowExemptionSelection",
      "eldOperatingMode", "exemption", "reasonExemption", "jurisdictionCode", "starting24hTime");

  static String latestAppVersion;
  static List<Map<String, Object>> clients, homeBases, drivers, assets, supportUsers, dvirReports;
  static final Map<String, List<Map<String, Object>>> devices = new HashMap<>(); // mobileId -> events
  static final Map<String, Long> bindings = new HashMap<>();                     // mobileId -> driver id
  static final Map<String, byte[]> driverFiles = new HashMap<>();                // "driverId/fileName" -> bytes
  static final Map<Long, Stored> docs = new HashMap<>(), receipts = new HashMap<>();
  static final List<Object> emails = new ArrayList<>(), transfers = new ArrayList<>(), submissions = new ArrayList<>();
  static final Map<String, byte[]> downloads = new ConcurrentHashMap<>();         // token -> bytes
  static long nextDocId = 1, nextReceiptId = 1;

  public static void main(String[] args) throws Exception {
    Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(Path.of("stubs/hos-server/seed.json")));
    latestAppVersion = str(seed.get("latestAppVersion"));
    clients = list(seed, "clients");
    homeBases = list(seed, "homeBases");
    drivers = list(seed, "drivers");
    assets = list(seed, "assets");
    supportUsers = list(seed, "supportUsers");
    dvirReports = list(seed, "dvirReports");
    ((Map<String, Object>) seed.getOrDefault("devices", Map.of()))
        .forEach((id, evs) -> devices.put(id, new ArrayList<>((List<Map<String, Object>>) evs)));
    for (Map<String, Object> f : list(seed, "driverFiles")) // optional: files already uploaded
      driverFiles.put(lng(f.get("hosDriverId")) + "/" + str(f.get("fileName")), base64(f.get("base64")));
    SSLContext ssl = sslContext(Path.of("target/hos-server.p12"));
    List.of(listen(10100, ssl, HosServer::hosService), listen(9106, ssl, HosServer::configService),
        listen(443, ssl, HosServer::fmcsaService)).forEach(HttpServer::start);
    System.out.println("HOS server ready");
    System.out.flush();
    Thread.currentThread().join();
  }

  static List<Map<String, Object>> list(Map<String, Object> m, String key) {
    return new ArrayList<>((List<Map<String, Object>>) m.getOrDefault(key, List.of()));
  }

  static SSLContext sslContext(Path ks) throws Exception {
    char[] pw = "changeit".toCharArray();
    if (!Files.exists(ks)) {
      Files.createDirectories(ks.toAbsolutePath().getParent());
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "hos",
          "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=hos-server", "-ext",
          "SAN=dns:env1.hosservice.example,dns:env2.hosservice.example,dns:eldws.fmcsa.dot.gov,dns:localhost,ip:127.0.0.1",
          "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
          .redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }
    KeyStore store = KeyStore.getInstance(ks.toFile(), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    kmf.init(store, pw);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  static HttpsServer listen(int port, SSLContext ssl, HttpHandler h) throws IOException {
    HttpsServer s = HttpsServer.create(new InetSocketAddress("0.0.0.0", port), 50);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.setExecutor(Executors.newCachedThreadPool());
    s.createContext("/", ex -> {
      try { h.handle(ex); } catch (Exception e) {
        e.printStackTrace();
        try { send(ex, 500, "text/plain", "Internal error: " + e); } catch (Exception ignored) { }
      } finally { ex.close(); }
    });
    return s;
  }

  static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
    byte[] b = body instanceof byte[] d ? d : body.toString().getBytes(UTF8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    if (b.length > 0) ex.getResponseBody().write(b);
  }

  /** Sends 404/405 and answers false unless the request is a POST to one of the paths. */
  static boolean postTo(HttpExchange ex, String... paths) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (Arrays.stream(paths).noneMatch(path::equalsIgnoreCase)) send(ex, 404, "text/plain", "Not found");
    else if (!"POST".equals(ex.getRequestMethod())) send(ex, 405, "text/plain", "Use POST");
    else return true;
    return false;
  }

  // --- HOS SOAP service (10100)

  static void hosService(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (path.startsWith("/files/")) {
      byte[] data = downloads.get(path.substring(7));
      if (data == null) send(ex, 404, "text/plain", "Not found");
      else send(ex, 200, contentType(data), data);
      return;
    }
    if (!postTo(ex, "/HOSWebService.asmx", "/HOSExternal/HOSWebService.asmx")) return;
    String op, result;
    Map<String, String> p = new HashMap<>();
    try {
      Element env = parseXml(ex.getRequestBody().readAllBytes());
      if (!"Envelope".equals(env.getLocalName()) || !SOAP11.equals(env.getNamespaceURI()))
        throw new IllegalArgumentException("not a SOAP 1.1 envelope");
      Element call = firstChild(child(env, SOAP11, "Body"));
      if (call == null) throw new IllegalArgumentException("empty Body");
      op = call.getLocalName();
      for (Element c : children(call)) p.put(c.getLocalName(), c.getTextContent());
    } catch (Exception e) {
      soapFault(ex, "Unparsable request: " + e.getMessage());
      return;
    }
    String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("localhost:10100");
    synchronized (LOCK) { result = operation(op, p, "https://" + host + "/files/"); }
    if (result == null) soapFault(ex, "Unknown operation: " + op);
    else send(ex, 200, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP11 + "\"><soap:Body><" + op
        + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + xml(result) + "</" + op + "Result></" + op
        + "Response></soap:Body></soap:Envelope>");
  }

  static void soapFault(HttpExchange ex, String msg) throws IOException {
    send(ex, 500, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP11 + "\"><soap:Body><soap:Fault>"
        + "<faultcode>soap:Client</faultcode><faultstring>" + xml(msg) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
  }

  /** Answers one SOAP operation (the text of its Result element); null when unknown. Called under LOCK. */
  static String operation(String op, Map<String, String> p, String fileBase) {
    long driverId = lng(p.get("HOSDriverId"));
    boolean doc = op.contains("Doc");
    Map<Long, Stored> store = doc ? docs : receipts;
    return switch (op) {
      case "LogInMOA2", "LogInForDVIRMOA" -> {
        Map<String, Object> d = driverByLogin(p.get("HOSUserName"), p.get("Password"));
        if (d == null) yield Json.write(obj("code", 0, "message", BAD_LOGIN));
        if (!s(p, "MobileId").isEmpty()) bindings.put(s(p, "MobileId"), lng(d.get("hosDriverId")));
        long base = lng(d.get("homeBaseId"));
        yield Json.write(obj("code", 1, "message", "", "hosDriver", driverJson(d),
            "hosClients", where(clients, "hosClientId", lng(d.get("hosClientId"))), "shipments", List.of(),
            "homeBases", where(homeBases, "homeBaseId", base), "assets", where(assets, "hosHomeBaseId", base)));
      }
      case "Logout" -> String.valueOf(bindings.remove(s(p, "MobileId"), driverId));
      case "LogInForAppSupportUser" -> Json.write(supportUsers.stream().anyMatch(u ->
          str(u.get("userName")).equalsIgnoreCase(s(p, "SupportUserName")) && str(u.get("password")).equals(s(p, "SupportPassword")))
          ? obj("code", 1, "message", "") : obj("code", 0, "message", "Invalid support user or password"));
      case "IsNewVersionAvailable" ->
          Json.write(obj("versionControlCode", compareVersions(s(p, "AppVersion"), latestAppVersion) < 0 ? 1 : 0));
      case "SendEmail" -> {
        long clientId = lng(p.get("HOSClientId"));
        emails.add(p);
        boolean ok = Arrays.stream(s(p, "Destinations").split("[,;]")).anyMatch(a -> a.contains("@"))
            && !where(clients, "hosClientId", clientId).isEmpty() && driverById(driverId) != null;
        yield Json.write(obj("result", ok ? 1 : 0));
      }
      case "ExecuteJson" -> executeJson(p);
      case "GetEventsByELD" -> {
        List<Map<String, Object>> evs = new ArrayList<>(devices.getOrDefault(s(p, "MobileId"), List.of()));
        evs.sort(Comparator.comparingLong(e -> lng(e.get("sequenceId"))));
        yield Json.write(obj("events", evs, "lastSequenceId", maxOf(evs, "sequenceId")));
      }
      case "GetDataByHOSDriver" -> {
        Map<String, Object> d = driverById(lng(jsonObj(p.get("HOSDriver")).get("hosDriverId")));
        yield Json.write(d == null ? obj("code", 0) : obj("code", 1, "hosDriver", driverJson(d)));
      }
      case "GetLastDVIRReportByTractor" -> { // newest first
        long tractorId = lng(p.get("TractorId"));
        String number = s(p, "TractorNumber").trim();
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> r : dvirReports)
          if (lng(r.get("HOSClientId")) == lng(p.get("HOSClientId")) && (tractorId > 0 && lng(r.get("TractorId")) == tractorId
              || !number.isEmpty() && number.equalsIgnoreCase(str(r.get("TractorNumber")))))
            data.add(0, obj("HOSDVIRReportId", r.get("HOSDVIRReportId"), "HOSDriverId", r.get("HOSDriverId"),
                "FileName", r.get("FileName")));
        yield Json.write(obj("code", 1, "data", data));
      }
      case "UploadDVIRReportWithDefects3" -> {
        Map<String, Object> r = new LinkedHashMap<>(jsonObj(p.get("Report"))), d = driverById(lng(r.get("HOSDriverId")));
        if (d == null) yield "0";
        long id = maxOf(dvirReports, "HOSDVIRReportId") + 1;
        r.putAll(obj("HOSDVIRReportId", id, "HOSDriverId", d.get("hosDriverId"), "HOSClientId", d.get("hosClientId")));
        dvirReports.add(r);
        yield String.valueOf(id);
      }
      case "UploadFullDVIRReport2" -> {
        long id = lng(p.get("DVIRReportId"));
        if (s(p, "PDFFileName").isEmpty() || dvirReports.stream().noneMatch(r ->
            lng(r.get("HOSDVIRReportId")) == id && lng(r.get("HOSDriverId")) == driverId)) yield "false";
        driverFiles.put(driverId + "/" + s(p, "PDFFileName"), base64(p.get("File")));
        yield "true";
      }
      case "DownloadDVIRReportFileUrl" -> url(fileBase, driverFiles.get(driverId + "/" + s(p, "PDFFileName")));
      case "UploadDriverDoc", "UploadDriverFuelReceipt" -> {
        String key = doc ? "hosDocumentId" : "hosFuelReceiptId";
        Map<String, Object> r = jsonObj(p.get("Doc")), d = driverById(lng(r.get("HOSDriverId")));
        if (d == null) yield Json.write(obj("code", 0, key, 0));
        long id = doc ? nextDocId++ : nextReceiptId++;
        store.put(id, new Stored(lng(d.get("hosDriverId")), base64(r.get("Image"))));
        yield Json.write(obj("code", 1, key, id));
      }
      case "DeleteDriverDoc", "DeleteDriverFuelReceipt" -> {
        long id = lng(p.get(doc ? "HOSDriverDocId" : "HOSFuelReceiptId"));
        Stored st = store.get(id);
        yield st != null && st.driverId() == driverId && store.remove(id) != null ? "1" : "0";
      }
      case "GetDriverDocFileUrl", "GetHOSFuelReceiptFileUrl" -> {
        Stored st = store.get(lng(p.get(doc ? "HOSDriverDocId" : "hosFuelReceiptId")));
        yield st == null || doc && st.driverId() != driverId ? "" : url(fileBase, st.data());
      }
      case "SendEldExportEmailToCanadaNew" -> {
        Map<String, Object> r = jsonObj(p.get("Request"));
        List<String> missing = new ArrayList<>();
        if (driverById(lng(r.get("HOSDriverId"))) == null) missing.add("unknown driver");
        if (!str(r.get("Destinations")).contains("@")) missing.add("no destination address");
        if (!(r.get("Files") instanceof List<?> files) || files.isEmpty()) missing.add("no files");
        if (str(r.get("ELDIdentifier")).isBlank()) missing.add("no ELD identifier");
        if (str(r.get("ELDCertificationId")).isBlank()) missing.add("no ELD certification id");
        if (missing.isEmpty()) emails.add(r);
        yield Json.write(missing.isEmpty() ? obj("code", 1, "message", "Sent to " + str(r.get("Destinations")))
            : obj("code", 0, "message", String.join(", ", missing)));
      }
      default -> null;
    };
  }

  static String executeJson(Map<String, String> p) {
    Object data;
    try { data = Json.parse(s(p, "DataJson")); } catch (RuntimeException e) { data = null; }
    long motive = lng(p.get("Motive"));
    boolean addEvent = motive == 0, updateDriver = motive == 4;
    if (data == null || (addEvent || updateDriver) && !(data instanceof Map)) return Json.write(obj("code", 0, "message", "Invalid data"));
    String mobile = s(p, "MobileId");
    transfers.add(obj("params", p, "data", data));
    if (addEvent) {
      Map<String, Object> event = (Map<String, Object>) data;
      List<Map<String, Object>> evs = devices.computeIfAbsent(mobile, k -> new ArrayList<>());
      event.put("mobileId", mobile);
      event.put("sequenceId", maxOf(evs, "sequenceId") + 1);
      evs.add(event);
    }
    Map<String, Object> d = updateDriver ? driverById(lng(((Map<String, Object>) data).get("hosDriverId"))) : null;
    if (d != null) for (String k : PROFILE) d.put(k, ((Map<String, Object>) data).get(k));
    return Json.write(obj("code", 1, "message", ""));
  }

  // --- JSON config service (9106)

  static void configService(HttpExchange ex) throws IOException {
    String cfg = "/ELDServerConfiguration/GetELDServerConfiguration2";
    if (!postTo(ex, cfg, "/Backbone" + cfg, "/HOSDriver/ChangePassword")) return;
    boolean config = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).endsWith(cfg.toLowerCase(Locale.ROOT));
    Map<String, Object> b, answer;
    try {
      String text = new String(ex.getRequestBody().readAllBytes(), UTF8);
      b = (Map<String, Object>) Objects.requireNonNull(Json.parse(text));
    } catch (RuntimeException e) {
      send(ex, 400, "application/json", Json.write(obj("code", 0, "message", "Invalid request")));
      return;
    }
    synchronized (LOCK) {
      Map<String, Object> d = driverByLogin(str(b.get("Username")), str(b.get("Password")));
      String newPassword = str(b.get("NewPassword"));
      if (d == null) answer = obj("code", 0, "message", BAD_LOGIN);
      else if (config) answer = obj("code", 1, "message", "", "urlHos", d.get("urlHos"));
      else if (newPassword.length() < 8) answer = obj("code", 0, "message", "The new password must have at least 8 characters");
      else {
        d.put("password", newPassword);
        answer = obj("code", 1, "message", "Password changed");
      }
    }
    send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
  }

  // --- FMCSA submission (443)

  static void fmcsaService(HttpExchange ex) throws IOException {
    if (!postTo(ex, "/ELDSubmissionService.svc")) return;
    List<String> errors = new ArrayList<>();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
    if (!type.startsWith("application/soap+xml")) errors.add("Content-Type must be application/soap+xml");
    Map<String, String> f = new HashMap<>();
    try {
      Element env = parseXml(ex.getRequestBody().readAllBytes());
      String ns = env.getNamespaceURI();
      if (!"Envelope".equals(env.getLocalName()) || !SOAP12.equals(ns)) errors.add("the envelope is not SOAP 1.2");
      Element action = child(child(env, ns, "Header"), WSA, "Action");
      if (action == null || !SUBMIT.equals(action.getTextContent().trim())) errors.add("wsa:Action must be " + SUBMIT);
      Element data = child(child(child(env, ns, "Body"), FMC, "Submit"), FMC, "data");
      if (data == null) errors.add("the Body must hold fmc:Submit/fmc:data");
      for (Element c : children(data)) f.put(c.getLocalName(), c.getTextContent());
    } catch (Exception e) {
      errors.add("malformed XML: " + e.getMessage());
    }
    // This stub only checks that these fields are non-blank and that Version is V1, and it never
    // reads the contents of OutputFileBody. The FMCSA service, by contrast, validates the
    // submitted ELD output file itself and reports the errors it finds.
    for (String k : List.of("ELDIdentifier", "ELDRegistrationId", "OutputFileBody", "OutputFilename"))
      if (s(f, k).isBlank()) errors.add(k + " is missing");
    if (!"V1".equals(s(f, "Version").trim())) errors.add("Version must be V1");
    String id = "", message;
    if (errors.isEmpty()) {
      id = UUID.randomUUID().toString();
      message = ("true".equalsIgnoreCase(s(f, "Test").trim()) ? "Test submission" : "Submission") + " of "
          + s(f, "OutputFilename") + " accepted";
      synchronized (LOCK) { submissions.add(obj("submissionId", id, "fields", f)); }
    } else message = "Rejected: " + String.join("; ", errors);
    send(ex, 200, "application/soap+xml; charset=utf-8", "<s:Envelope xmlns:s=\"" + SOAP12 + "\" xmlns:a=\"" + WSA
        + "\"><s:Header><a:Action>" + SUBMIT + "Response</a:Action></s:Header><s:Body><SubmitResponse xmlns=\"" + FMC
        + "\"><SubmitResult><Status>" + (errors.isEmpty() ? "Accepted" : "Rejected") + "</Status><SubmissionId>" + id
        + "</SubmissionId><Message>" + xml(message) + "</Message></SubmitResult></SubmitResponse></s:Body></s:Envelope>");
  }

  // --- helpers

  static Map<String, Object> driverByLogin(String user, String password) {
    String u = user == null ? "" : user.trim();
    return drivers.stream().filter(d -> str(d.get("hosUserName")).equalsIgnoreCase(u)
        && str(d.get("password")).equals(password)).findFirst().orElse(null);
  }

  static Map<String, Object> driverById(long id) {
    return where(drivers, "hosDriverId", id).stream().findFirst().orElse(null);
  }

  static Map<String, Object> driverJson(Map<String, Object> d) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (String k : List.of("hosDriverId", "hosClientId", "homeBaseId", "hosUserName", "firstName", "lastName",
        "licenseNumber", "licenseState", "timeZone", "ruleSet")) out.put(k, d.get(k));
    for (String k : PROFILE) out.put(k, d.get(k));
    return out;
  }

  static List<Map<String, Object>> where(List<Map<String, Object>> items, String key, long value) {
    return items.stream().filter(m -> lng(m.get(key)) == value).toList();
  }

  static long maxOf(List<Map<String, Object>> items, String key) {
    return items.stream().mapToLong(m -> lng(m.get(key))).max().orElse(0);
  }

  /** A new download URL for the bytes, or "" when there are none. */
  static String url(String base, byte[] data) {
    if (data == null) return "";
    String token = UUID.randomUUID().toString().replace("-", "");
    downloads.put(token, data);
    return base + token;
  }

  static String contentType(byte[] d) {
    String head = new String(d, 0, Math.min(4, d.length), StandardCharsets.ISO_8859_1);
    return head.equals("%PDF") ? "application/pdf" : head.equals("\u0089PNG") ? "image/png"
        : head.startsWith("\u00ff\u00d8") ? "image/jpeg" : "application/octet-stream";
  }

  static int compareVersions(String a, String b) {
    String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int c = Long.compare(i < x.length ? lng(x[i]) : 0, i < y.length ? lng(y[i]) : 0);
      if (c != 0) return c;
    }
    return 0;
  }

  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Map<String, Object> jsonObj(String text) {
    try { return Json.parse(text == null ? "" : text) instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }
    catch (RuntimeException e) { return Map.of(); }
  }

  static String s(Map<String, String> p, String k) { return p.getOrDefault(k, ""); }

  static String str(Object o) {
    return o == null ? "" : o instanceof Number n && n.doubleValue() == n.longValue() ? "" + n.longValue() : o.toString();
  }

  /** A long from a number or numeric text; -1 when there is none. */
  static long lng(Object o) {
    if (o instanceof Number n) return n.longValue();
    try { return o == null ? -1 : (long) Double.parseDouble(o.toString().trim()); } catch (NumberFormatException e) { return -1; }
  }

  static byte[] base64(Object o) {
    try { return o == null ? new byte[0] : Base64.getMimeDecoder().decode(o.toString()); }
    catch (IllegalArgumentException e) { return new byte[0]; }
  }

  static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  static Element parseXml(byte[] body) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(new DefaultHandler()); // report errors by exception only, not on stderr
    return b.parse(new ByteArrayInputStream(body)).getDocumentElement();
  }

  static List<Element> children(Element e) {
    List<Element> out = new ArrayList<>();
    for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element c) out.add(c);
    return out;
  }

  static Element firstChild(Element e) { return children(e).stream().findFirst().orElse(null); }

  static Element child(Element e, String ns, String local) {
    return children(e).stream().filter(c -> local.equals(c.getLocalName()) && Objects.equals(ns, c.getNamespaceURI()))
        .findFirst().orElse(null);
  }

  // --- tiny JSON reader and writer

  static final class Json {
    final String s;
    int i;

    Json(String s) { this.s = s; }

    static Object parse(String text) {
      Json j = new Json(text);
      Object v = j.value();
      if (j.more()) throw j.error("trailing text");
      return v;
    }

    Object value() {
      if (!more()) throw error("value expected");
      char c = s.charAt(i);
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (eat('}')) return m;
        do {
          String k = more() ? string() : null;
          if (!eat(':')) throw error("':' expected");
          m.put(k, value());
        } while (eat(','));
        if (!eat('}')) throw error("'}' expected");
        return m;
      }
      if (eat('[')) {
        List<Object> l = new ArrayList<>();
        if (eat(']')) return l;
        do l.add(value()); while (eat(','));
        if (!eat(']')) throw error("']' expected");
        return l;
      }
      if (c == '"') return string();
      for (String w : List.of("true", "false", "null"))
        if (s.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : Boolean.valueOf(w);
        }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      try {
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
      } catch (NumberFormatException e) {
        throw error("bad value");
      }
    }

    String string() {
      if (s.charAt(i) != '"') throw error("string expected");
      StringBuilder b = new StringBuilder();
      for (i++; i < s.length(); ) {
        char c = s.charAt(i++);
        if (c == '"') return b.toString();
        if (c != '\\' || i >= s.length()) { b.append(c); continue; }
        char e = s.charAt(i++);
        int u = "bfnrt".indexOf(e);
        if (u >= 0) b.append("\b\f\n\r\t".charAt(u));
        else if (e != 'u') b.append(e); // \" \\ \/
        else try {
          b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i += 4;
        } catch (RuntimeException ex) {
          throw error("bad \\u escape");
        }
      }
      throw error("unterminated string");
    }

    /** Skips white space; true when text is left. */
    boolean more() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
      return i < s.length();
    }

    boolean eat(char c) {
      if (!more() || s.charAt(i) != c) return false;
      i++;
      return true;
    }

    IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

    static String write(Object v) {
      if (v instanceof Map<?, ?> m) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        m.forEach((k, x) -> j.add(quote(String.valueOf(k)) + ":" + write(x)));
        return j.toString();
      }
      if (v instanceof Collection<?> l) return l.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
      if (v == null || v instanceof Double d && (d.isNaN() || d.isInfinite())) return "null";
      return v instanceof Number || v instanceof Boolean ? v.toString() : quote(v.toString());
    }

    static String quote(String s) {
      StringBuilder b = new StringBuilder("\"");
      for (char c : s.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c == '\n') b.append("\\n");
        else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      return b.append('"').toString();
    }
  }
}
