/*
 * 厂商服务器替身（测试用，不是正式服务）：WMS 的录像上传和面单打印确认、更新服务器的版本文件、
 * ERP 的订单/波次 pdf 列表。一个进程，HTTP 端口供录像上传；给出密钥库时另开 HTTPS 端口（443），
 * 通过 /etc/hosts 把 download.plugin-updates.example、www.erp-vendor.example、online.example 指向本机。
 * 运行：java stubs/wms/WmsStub.java <端口> <设备号> <设备Token> <目录> [<HTTPS端口> <密钥库> <密钥库密码>]
 * 例如：java stubs/wms/WmsStub.java 8940 DEV001 secret-token /tmp/wms 443 /tmp/wms/stub.p12 changeit
 *
 * 按 VideoUploadQueue 的签名方式校验 code/token/timestamp/sign 请求头（设备不符返回 401），
 * 录像按运单号存放在 <目录>/<运单号>/<文件名>；接口：
 *   POST /wms/api/plugin/video/check            {trackingNo, orderType, fileName(无扩展名)}
 *        已收到返回 status 0，未收到返回 "video.file.not.exist"（连接测试同样走此接口）
 *   POST /wms/api/plugin/video/upload           JSON，fileData 为 Base64 录像内容
 *   POST /wms/api/plugin/video/multipartUpload  multipart/form-data：trackingNo、orderType、file
 *        同一文件再次上传返回 status 10027（repeat）
 *   POST /wms/api/plugin/confirmLabelPrint      打印确认：有 orderId 返回 {"success":true}，否则 {"success":false}
 *   GET  /print/plugin/java/version.json        <目录>/version.json，没有时 404
 *   GET  /order/getPdfList.json?puid=&startTime=&signature=
 *        <目录>/orders/<puid>/<distributeDate>/<trackNum>_<printFormat>.pdf 中 startTime 之后修改的文件
 *   GET  /dxmWave/getWavePdfList.json?waveIdStr=&puidStr=&signature=
 *        <目录>/waves/<waveIdStr>/<distributeDate>/<trackNum>_<printFormat>.pdf 全部文件
 *   GET  /orders/…、/waves/…                    列表中 pdfUrl 指向的文件
 *   签名与 WebSocketTaskSinglePdfProcessor / WebSocketTaskWaveSinglePdfProcessor 的算法相同，不符时 403。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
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
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WmsStub {
    static String deviceCode;
    static String deviceToken;
    static File storage;
    /** ERP 的 lastQueryTime / startTime 格式 */
    static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 7) {
            System.err.println("用法: java stubs/wms/WmsStub.java <端口> <设备号> <设备Token> <目录> [<HTTPS端口> <密钥库> <密钥库密码>]");
            System.exit(2);
        }
        deviceCode = args[1];
        deviceToken = args[2];
        storage = new File(args[3]);
        Files.createDirectories(storage.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", WmsStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("WMS 替身已启动: http://127.0.0.1:" + args[0] + "/ 设备号=" + deviceCode + " 目录=" + storage.getAbsolutePath());
        if (args.length == 7) {
            char[] password = args[6].toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(args[5])) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[4])), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", WmsStub::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            log("HTTPS 已启动: 端口 " + args[4] + " 密钥库=" + args[5]);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!path.startsWith("/wms/api/plugin/video/")) {
                vendor(exchange, path, body);
                return;
            }
            if (!signed(exchange, path)) {
                log("设备校验失败: " + path + " code=" + exchange.getRequestHeaders().getFirst("code"));
                reply(exchange, 401, "{\"status\":10002,\"msg\":\"common.device.token.error\"}");
                return;
            }
            switch (path) {
                case "/wms/api/plugin/video/check": {
                    Map<String, String> fields = fields(new String(body, StandardCharsets.UTF_8));
                    File clip = clip(fields.get("trackingNo"), fields.get("fileName") + ".mp4");
                    log("核实 " + fields.get("trackingNo") + "/" + fields.get("fileName") + ": " + (clip.isFile() ? "已收到" : "未收到"));
                    reply(exchange, 200, clip.isFile() ? "{\"status\":0,\"msg\":\"success\"}"
                            : "{\"status\":1,\"msg\":\"video.file.not.exist\"}");
                    return;
                }
                case "/wms/api/plugin/video/upload": {
                    // fileData 可能很大，单独定位，其余字段按普通 JSON 读取
                    String text = new String(body, StandardCharsets.ISO_8859_1);
                    int key = text.indexOf("\"fileData\"");
                    int open = text.indexOf('"', text.indexOf(':', key) + 1);
                    int close = text.indexOf('"', open + 1);
                    if (key < 0 || open < 0 || close < 0) {
                        reply(exchange, 400, "{\"status\":400,\"msg\":\"fileData missing\"}");
                        return;
                    }
                    byte[] data = Base64.getDecoder().decode(text.substring(open + 1, close));
                    String meta = new String(body, 0, key, StandardCharsets.UTF_8)
                            + new String(body, close + 1, body.length - close - 1, StandardCharsets.UTF_8);
                    Map<String, String> fields = fields(meta);
                    store(exchange, "JSON", fields.get("trackingNo"), fields.get("fileName"), data);
                    return;
                }
                case "/wms/api/plugin/video/multipartUpload": {
                    Map<String, byte[]> parts = new HashMap<>();
                    Map<String, String> fileNames = new HashMap<>();
                    multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, parts, fileNames);
                    if (!parts.containsKey("file")) {
                        reply(exchange, 400, "{\"status\":400,\"msg\":\"file missing\"}");
                        return;
                    }
                    store(exchange, "multipart", new String(parts.get("trackingNo"), StandardCharsets.UTF_8),
                            fileNames.get("file"), parts.get("file"));
                    return;
                }
                default:
                    reply(exchange, 404, "{\"status\":404,\"msg\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "{\"status\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** 打印确认、版本文件、ERP pdf 列表及其文件 */
    static void vendor(HttpExchange exchange, String path, byte[] body) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host");
        String domain = host == null ? "" : host.replaceAll(":\\d+$", "");
        switch (path) {
            case "/wms/api/plugin/confirmLabelPrint": {
                Map<String, String> fields = fields(new String(body, StandardCharsets.UTF_8));
                boolean success = fields.get("orderId") != null;
                log("打印确认: orderId=" + fields.get("orderId") + " orderType=" + fields.get("orderType")
                        + " source=" + fields.get("source") + " printCode=" + fields.get("printCode") + " success=" + success);
                reply(exchange, 200, "{\"success\":" + success + "}");
                return;
            }
            case "/print/plugin/java/version.json": {
                File version = new File(storage, "version.json");
                if (!version.isFile()) {
                    log("版本查询: 无 version.json");
                    reply(exchange, 404, "{\"msg\":\"not found\"}");
                    return;
                }
                byte[] json = Files.readAllBytes(version.toPath());
                log("版本查询: " + new String(json, StandardCharsets.UTF_8).trim());
                send(exchange, 200, "application/json; charset=UTF-8", json);
                return;
            }
            case "/order/getPdfList.json": {
                String puid = query.getOrDefault("puid", "");
                String startTime = query.getOrDefault("startTime", "");
                if (!signature(puid + "_" + startTime, domain).equals(query.get("signature"))) {
                    log("订单 pdf 列表签名错误: puid=" + puid + " startTime=" + startTime);
                    reply(exchange, 403, "{\"msg\":\"signature error\"}");
                    return;
                }
                long after = startTime.isEmpty() ? Long.MIN_VALUE : LocalDateTime.parse(startTime, QUERY_TIME)
                        .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                pdfList(exchange, puid, new File(storage, "orders/" + safe(puid)), after);
                return;
            }
            case "/dxmWave/getWavePdfList.json": {
                String waveIdStr = query.getOrDefault("waveIdStr", "");
                if (!signature(waveIdStr, domain).equals(query.get("signature"))) {
                    log("波次 pdf 列表签名错误: waveIdStr=" + waveIdStr);
                    reply(exchange, 403, "{\"msg\":\"signature error\"}");
                    return;
                }
                pdfList(exchange, query.getOrDefault("puidStr", ""), new File(storage, "waves/" + safe(waveIdStr)), Long.MIN_VALUE);
                return;
            }
            default:
                File file = new File(storage, path).getCanonicalFile();
                if ((path.startsWith("/orders/") || path.startsWith("/waves/")) && path.endsWith(".pdf") && file.isFile()
                        && file.toPath().startsWith(storage.getCanonicalFile().toPath())) {
                    log("下载 " + path);
                    send(exchange, 200, "application/pdf", Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "{\"status\":404,\"msg\":\"not found\"}");
                }
        }
    }

    /** 与插件相同：md5(md5(原文) 前 21 位 + "_" + 域名) */
    static String signature(String text, String domain) throws Exception {
        return md5(md5(text).substring(0, 21) + "_" + domain);
    }

    static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    /** folder 下 <distributeDate>/<trackNum>_<printFormat>.pdf 中修改时间晚于 after 的文件，按 WebSocketPdfResponse 应答 */
    static void pdfList(HttpExchange exchange, String puid, File folder, long after) throws IOException {
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        String root = storage.getAbsolutePath();
        List<String> results = new ArrayList<>();
        File[] dates = folder.listFiles(File::isDirectory);
        for (File date : dates == null ? new File[0] : dates) {
            File[] pdfs = date.listFiles((dir, name) -> name.matches(".+_[^_]+\\.pdf"));
            for (File pdf : pdfs == null ? new File[0] : pdfs) {
                if (pdf.lastModified() <= after) continue;
                String name = pdf.getName();
                int split = name.lastIndexOf('_');
                results.add("{\"id\":" + (results.size() + 1) + ",\"trackNum\":" + quote(name.substring(0, split))
                        + ",\"printFormat\":" + quote(name.substring(split + 1, name.length() - 4))
                        + ",\"distributeDate\":" + quote(date.getName())
                        + ",\"pdfUrl\":" + quote(base + pdf.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/'))
                        + ",\"puid\":" + quote(puid) + "}");
            }
        }
        String now = LocalDateTime.now().format(QUERY_TIME);
        log("pdf 列表 " + folder.getName() + ": " + results.size() + " 个文件, lastQueryTime=" + now);
        reply(exchange, 200, "{\"puid\":" + quote(puid) + ",\"lastQueryTime\":" + quote(now)
                + ",\"resultList\":[" + String.join(",", results) + "]}");
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static void store(HttpExchange exchange, String kind, String trackingNo, String fileName, byte[] data) throws IOException {
        File clip = clip(trackingNo, fileName);
        if (clip.isFile()) {
            log(kind + " 重复上传 " + trackingNo + "/" + clip.getName());
            reply(exchange, 200, "{\"status\":10027,\"msg\":\"video repeat\"}");
            return;
        }
        Files.createDirectories(clip.getParentFile().toPath());
        File temporary = new File(clip.getParentFile(), "." + clip.getName() + ".part");
        Files.write(temporary.toPath(), data);
        Files.move(temporary.toPath(), clip.toPath());
        log(kind + " 上传 " + trackingNo + "/" + clip.getName() + " " + data.length + " 字节");
        reply(exchange, 200, "{\"status\":0,\"msg\":\"success\"}");
    }

    static File clip(String trackingNo, String fileName) {
        return new File(new File(storage, safe(trackingNo)), safe(fileName));
    }

    static String safe(String value) {
        String s = value == null ? "null" : value.replaceAll("[^\\w.\\-]", "_");
        return s.startsWith(".") ? "_" + s : s;
    }

    /** 与 VideoUploadQueue.sign 相同：url/method/timestamp/token/code 排序后以 token 做 HmacSHA256。 */
    static boolean signed(HttpExchange exchange, String path) throws Exception {
        String code = exchange.getRequestHeaders().getFirst("code");
        String token = exchange.getRequestHeaders().getFirst("token");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (!deviceCode.equals(code) || !deviceToken.equals(token) || timestamp == null || sign == null) return false;
        String[] arr = {"url=" + path, "method=post", "timestamp=" + timestamp, "token=" + token, "code=" + code};
        Arrays.sort(arr);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(String.join("&", arr).getBytes(StandardCharsets.UTF_8))).equals(sign);
    }

    /** 平铺 JSON 对象的字符串和数字字段。 */
    static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
        while (m.find()) {
            String value = m.group(2) != null ? unescape(m.group(2)) : m.group(3);
            fields.put(m.group(1), "null".equals(value) && m.group(2) == null ? null : value);
        }
        return fields;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { out.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(n);
            }
        }
        return out.toString();
    }

    /** 按 boundary 拆分 multipart/form-data，取各字段内容及文件名。 */
    static void multipart(String contentType, byte[] body, Map<String, byte[]> parts, Map<String, String> fileNames) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2; // 跳过 CRLF 或结尾的 "--"
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
                if (file.find()) fileNames.put(name.group(1), file.group(1));
            }
            start = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String message) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + message);
    }
}
