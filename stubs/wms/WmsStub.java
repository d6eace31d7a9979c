/*
 * WMS 替身（测试用，不是正式 WMS）：接收打包录像上传和面单打印确认。
 * 运行：java stubs/wms/WmsStub.java <端口> <设备号> <设备Token> <录像保存目录>
 * 例如：java stubs/wms/WmsStub.java 8940 DEV001 secret-token /tmp/wms-videos
 *
 * 按 VideoUploadQueue 的签名方式校验 code/token/timestamp/sign 请求头（设备不符返回 401），
 * 录像按运单号存放在 <录像保存目录>/<运单号>/<文件名>；接口：
 *   POST /wms/api/plugin/video/check            {trackingNo, orderType, fileName(无扩展名)}
 *        已收到返回 status 0，未收到返回 "video.file.not.exist"（连接测试同样走此接口）
 *   POST /wms/api/plugin/video/upload           JSON，fileData 为 Base64 录像内容
 *   POST /wms/api/plugin/video/multipartUpload  multipart/form-data：trackingNo、orderType、file
 *        同一文件再次上传返回 status 10027（repeat）
 *   POST /wms/api/plugin/confirmLabelPrint      打印确认，返回 {"success":true}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WmsStub {
    static String deviceCode;
    static String deviceToken;
    static File storage;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("用法: java stubs/wms/WmsStub.java <端口> <设备号> <设备Token> <录像保存目录>");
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
        log("WMS 替身已启动: http://127.0.0.1:" + args[0] + "/ 设备号=" + deviceCode + " 保存目录=" + storage.getAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/wms/api/plugin/confirmLabelPrint")) {
                log("打印确认: " + new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, "{\"success\":true}");
                return;
            }
            if (!path.startsWith("/wms/api/plugin/video/")) {
                reply(exchange, 404, "{\"status\":404,\"msg\":\"not found\"}");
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
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(String.join("&", arr).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString().equals(sign);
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
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String message) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + message);
    }
}
