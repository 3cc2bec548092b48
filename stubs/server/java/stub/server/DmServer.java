package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the DM and MG servers: HTTPS on a free port of localhost with the certificate of
 * Keys, answering the URLs of rlc.common.Extra.DevInfo with the XML of rlc.vo from the state it
 * keeps per phone. Phones are enrolled by IMEI; the operator
 * methods start an operation on the phone enrolled last and push it through the FCM stand-in.
 */
public class DmServer {

    public static final String RLC_PROP = "/data/data/com.samsung.android.rlc/files/rlc.prop";

    /** The FCM stand-in: hands a data message to the app that holds the registration token. */
    public interface Fcm {
        void send(String token, Map<String, String> data);
    }

    /** What the server knows of one enrolled phone. */
    public static class Device {
        public final String imei;
        public final String imeiHash;
        public volatile String requestor;
        public volatile boolean refused;
        public volatile String rlcId;
        public volatile String token;
        public volatile String state = "";
        public volatile Op op;
        public final Map<String, Op> ops = new LinkedHashMap<>();
        public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

        Device(String imei, String imeiHash) {
            this.imei = imei;
            this.imeiHash = imeiHash;
        }
    }

    /** One operation: its push ids, its command and the command's parameters. */
    public static class Op {
        public final String oprtId;
        public final String msgId;
        public final String cmd;
        public String message;
        public String requestor;
        public String tel;
        public String interval;
        public String pin;
        public volatile String result;
        byte[] nonce;

        Op(String cmd, int seq) {
            this.cmd = cmd;
            this.oprtId = "op" + seq;
            this.msgId = "msg" + seq;
        }
    }

    // path end, command, prepare op code, status after a successful report
    private static final String[][] COMMANDS = {
            {"activate", "Activating", "1", "Normal"}, {"lock", "Locking", "2", "Locked"},
            {"unlock", "Unlocking", "3", "Normal"}, {"complete", "Completing", "4", "Completed"},
            {"blink", "Blinking", "5", "Blink"}};

    private final Keys keys = new Keys();
    private final HttpsServer http;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private Device current;
    private int seq;
    private String failing;
    private volatile Fcm fcm;

    /** Starts the server on a free port of 127.0.0.1. */
    public DmServer() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(keys.serverContext()));
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's key and certificate (what phones encrypt to, what it signs with). */
    public Keys keys() {
        return keys;
    }

    /** Makes the JVM's HttpsURLConnections trust this server (see Keys.trust). */
    public void trust() throws GeneralSecurityException {
        keys.trust();
    }

    /** Points the app at this server: rlc.prop with rlc.dm.url and rlc.mg.url = localhost:PORT. */
    public void writeRlcProp() throws IOException {
        File prop = new File(RLC_PROP);
        prop.getParentFile().mkdirs();
        Files.write(prop.toPath(), ("rlc.dm.url=localhost:" + port() + "\nrlc.mg.url=localhost:" + port() + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    public void setFcm(Fcm fcm) {
        this.fcm = fcm;
    }

    /** Requests answered and pushes sent since the last call, one line each. */
    public List<String> takeLog() {
        synchronized (log) {
            List<String> lines = new ArrayList<>(log);
            log.clear();
            return lines;
        }
    }

    private void log(String line) {
        synchronized (log) {
            log.add(line);
        }
    }

    // ---------------------------------------------------------------- operator

    /** Enrols (or re-enrols, no longer refused) the phone of this IMEI for the requestor (bank). */
    public synchronized Device enrol(String imei, String requestor) throws GeneralSecurityException {
        String hash = Keys.hash(imei);
        Device d = devices.get(hash);
        if (d == null) {
            d = new Device(imei, hash);
            devices.put(hash, d);
        }
        d.requestor = requestor;
        d.refused = false;
        current = d;
        return d;
    }

    /** The phone stays known by its IMEI hash, but its check and its commands get 403. */
    public synchronized void refuse() {
        device().refused = true;
    }

    /** Forgets the phone: its IMEI hash and RLC id become unknown. */
    public synchronized void unenrol() {
        devices.remove(device().imeiHash);
        current = null;
    }

    /** The phone enrolled last; IllegalStateException when there is none. */
    public synchronized Device device() {
        if (current == null) {
            throw new IllegalStateException("no phone enrolled");
        }
        return current;
    }

    /** Answers 500 to every path containing part (null or "" to stop). */
    public synchronized void fail(String part) {
        failing = (part == null || part.isEmpty()) ? null : part;
    }

    public Op lock() {
        return start(newOp("Locking"));
    }

    public Op unlock() {
        return start(newOp("Unlocking"));
    }

    public Op complete() {
        return start(newOp("Completing"));
    }

    public Op activate() {
        return start(newOp("Activating"));
    }

    /** interval in seconds; the phone gets the PIN as Base64 of its SHA-256. */
    public Op blink(String message, String tel, String interval, String pin) {
        Op op = newOp("Blinking");
        op.message = message;
        op.tel = tel;
        op.interval = interval;
        op.pin = pin;
        return start(op);
    }

    /** requestor null: the enrolment's requestor. */
    public Op message(String message, String requestor, String tel) {
        Op op = newOp("Messaging");
        op.message = message;
        op.requestor = requestor;
        op.tel = tel;
        return start(op);
    }

    private synchronized Op newOp(String cmd) {
        return new Op(cmd, ++seq);
    }

    private Op start(Op op) {
        String token;
        synchronized (this) {
            Device d = device();
            if (d.rlcId == null || d.token == null) {
                throw new IllegalStateException("the phone has no RLC id or push token yet");
            }
            if (op.requestor == null) {
                op.requestor = d.requestor;
            }
            d.ops.put(op.oprtId, op);
            d.op = op;
            token = d.token;
        }
        String message = "C01|" + op.msgId + "|" + op.oprtId;
        log("FCM push " + op.cmd + " {message=" + message + "} -> token " + token);
        Fcm hook = fcm;
        if (hook == null) {
            throw new IllegalStateException("no FCM stand-in hook set");
        }
        hook.send(token, Collections.singletonMap("message", message));
        return op;
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        final int status;
        final String root;
        final StringBuilder xml = new StringBuilder();
        String note = "";

        Reply(int status, String root) {
            this.status = status;
            this.root = root;
        }

        Reply(int status) {
            this(status, "response");
        }

        Reply add(String name, String value) {
            if (value != null) {
                String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                xml.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
            }
            return this;
        }

        Reply raw(String element) {
            xml.append(element);
            return this;
        }

        Reply note(String note) {
            this.note = note;
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r = "POST".equals(ex.getRequestMethod()) ? answer(path, body) : new Reply(405);
        } catch (Exception e) {
            r = new Reply(500).note(e.toString());
        }
        log(ex.getRequestMethod() + " " + path + " -> " + r.status + (r.note.isEmpty() ? "" : " (" + r.note + ")"));
        byte[] out = ("<" + r.root + ">" + r.xml + "</" + r.root + ">").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Reply answer(String path, String body) throws Exception {
        if (failing != null && path.contains(failing)) {
            return new Reply(500).note("failing on purpose");
        }
        String rlcId = tag(body, "rlcId");
        Device d = rlcId == null ? null : byRlcId(rlcId);
        byte[] data = unb64(tag(body, "data"));
        switch (path) {
            case "/dm/v1/dev/getCert5": {
                Device known = devices.get(tag(body, "imeiHash"));
                if (known == null) {
                    known = devices.get(tag(body, "imeiHash2"));
                }
                Reply r = new Reply(200).add("cert", b64(keys.certDer()))
                        .add("imeiHash", known == null ? null : known.imeiHash)
                        .raw("<retryIntervalList><retryInterval>259200000</retryInterval>"
                                + "<retryInterval>604800000</retryInterval></retryIntervalList>");
                return r.note(known == null ? "phone not enrolled" : "enrolled phone");
            }
            case "/dm/v1/dev/check5": {
                Device ok = (d != null && sentHmac(data, rlcId)) ? d : null;
                Device byImei = devices.get(tag(body, "imei"));
                if (ok == null && byImei != null && sentHmac(data, byImei.imeiHash)) {
                    ok = byImei;
                }
                if (ok == null || ok.refused) {
                    return new Reply(403).add("data", b64(keys.sign(data)))
                            .note((ok == null ? "unknown phone" : "refused phone") + ", data signed");
                }
                String note = ok.rlcId == null ? "RLC id issued" : "known phone";
                if (ok.rlcId == null) {
                    ok.rlcId = hex(random(32));
                }
                return new Reply(200).add("rlcId", ok.rlcId).add("bankName", ok.requestor).note(note);
            }
            case "/dm/v1/dev/register": {
                if (d == null) {
                    return new Reply(403).note("unknown RLC id");
                }
                d.token = tag(body, "token");
                return new Reply(200).add("mgAddr", "https://localhost:" + port() + "/mg/v1/push/deliveryreport")
                        .note("push token kept");
            }
            case "/mg/v1/push/deliveryreport": {
                if (d == null) {
                    return new Reply(403, "DeliveryReportVO").note("unknown RLC id");
                }
                d.reports.add("delivered " + tag(body, "messageId"));
                return new Reply(200, "DeliveryReportVO").add("errorCode", "RCV-0000")
                        .add("rlcStsCode", d.state.isEmpty() ? "init" : d.state).note("delivered " + tag(body, "messageId"));
            }
            case "/dm/v1/dev/getCmd": {
                if (d == null) {
                    return new Reply(403).note("unknown RLC id");
                }
                Op op = d.ops.get(tag(body, "oprtId"));
                if (op == null) {
                    return new Reply(400).note("no such operation");
                }
                op.nonce = random(32);
                return new Reply(200).add("cmd", op.cmd).add("oprtId", op.oprtId).add("cert", b64(keys.certDer()))
                        .add("nonceSvr", b64(op.nonce)).note(op.cmd);
            }
            case "/dm/v1/dev/cmd/message": {
                Op op = d == null ? null : d.ops.get(tag(body, "oprtId"));
                if (d == null || d.refused) {
                    return new Reply(403).note("unknown or refused phone");
                }
                if (op == null || !"Messaging".equals(op.cmd)) {
                    return new Reply(400).note("no such message");
                }
                if (!sentHmac(data, rlcId)) {
                    return new Reply(401).note("bad data");
                }
                op.result = "fetched";
                d.reports.add("message " + op.oprtId + " fetched");
                return new Reply(200).add("message", b64(op.message)).add("requestor", b64(op.requestor))
                        .add("tel", op.tel).note("message sent");
            }
            case "/dm/v1/dev/unlocked": {
                if (d == null) {
                    return new Reply(403).note("unknown RLC id");
                }
                if (!sentHmac(data, rlcId)) {
                    return new Reply(401).note("bad data");
                }
                d.state = "Normal";
                d.reports.add("unlocked by PIN");
                return new Reply(200).note("PIN unlock noted");
            }
            case "/dm/v1/dev/checkDestroy": {
                Device t = d;
                String key = rlcId;
                if (t == null) {
                    String hash = tag(body, "imeiHash") != null ? tag(body, "imeiHash") : tag(body, "imei");
                    t = devices.get(hash);
                    key = hash;
                }
                if (t == null || !sentHmac(data, key)) {
                    return new Reply(403).note("unknown phone");
                }
                t.reports.add("theft protection released");
                return new Reply(200).note("theft protection released");
            }
            default:
                break;
        }
        String[] kind = null;
        for (String[] c : COMMANDS) {
            if (path.equals("/dm/v1/dev/cmd/" + c[0]) || path.equals("/dm/v1/dev/report/" + c[0])) {
                kind = c;
            }
        }
        if (kind == null) {
            return new Reply(404).note("no such URL");
        }
        if (d == null) {
            return new Reply(403).note("unknown RLC id");
        }
        Op op = d.ops.get(tag(body, "oprtId"));
        if (op == null || !op.cmd.equals(kind[1])) {
            return new Reply(400).note("no such " + kind[1] + " operation");
        }
        if (path.startsWith("/dm/v1/dev/report/")) {
            op.result = tag(body, "resultDev");
            boolean success = "0".equals(op.result);
            if (success) {
                d.state = kind[3];
            }
            d.reports.add(op.cmd + " " + op.oprtId + (success ? " succeeded" : " failed"));
            return new Reply(200).note(success ? "success" : "failure");
        }
        if (d.refused) {
            return new Reply(403).note("refused phone");
        }
        String[] blob = new String[0];
        try {
            blob = new String(keys.decrypt(data), StandardCharsets.UTF_8).split("\\|");
        } catch (GeneralSecurityException e) {
            // not encrypted with the certificate: refused below
        }
        if (op.nonce == null || blob.length != 3 || !blob[0].equals(kind[2]) || !blob[1].equals(b64(op.nonce))
                || !blob[2].equals(d.rlcId)) {
            return new Reply(401).note("bad data");
        }
        Reply r = new Reply(200).add("cmd", op.cmd).add("oprtId", op.oprtId).add("token", b64(keys.sign(op.nonce)));
        if ("Blinking".equals(op.cmd)) {
            r.add("message", b64(op.message)).add("tel", op.tel).add("requestor", b64(op.requestor))
                    .add("interval", op.interval).add("pin", op.pin == null ? null : b64(Keys.sha256(op.pin)));
        }
        return r.note("token signed");
    }

    private Device byRlcId(String rlcId) {
        for (Device d : devices.values()) {
            if (rlcId.equals(d.rlcId)) {
                return d;
            }
        }
        return null;
    }

    /** True when data decrypts to HMACUtil.encryption(key, key). */
    private boolean sentHmac(byte[] data, String key) {
        try {
            return key != null && new String(keys.decrypt(data), StandardCharsets.UTF_8).equals(Keys.hmac(key, key));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] unb64(String text) {
        try {
            return text == null ? new byte[0] : Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String b64(String text) {
        return text == null ? null : b64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] random(int n) {
        byte[] bytes = new byte[n];
        Keys.RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
