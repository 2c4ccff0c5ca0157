/*
 * Stand-in for the game's servers (not the real ones): a small HTTP server on this machine.
 * It answers the channel demo's login check and pre-pay request, serves the launcher's
 * per-CPU library packs and takes the dump and report uploads.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps no accounts or orders: each reply comes from the request and, for /libs/, from this
 * machine's library path. Apart from the server handle, only upload names are kept.
 */
public class GameServer {
    /** The port that the manifest and the launcher's assets name. */
    public static final int PORT = 18108;
    private static HttpServer server;
    /** Names of the files uploaded to /upload, in order. */
    public static final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/erating", GameServer::erating);
        server.createContext("/prepay", GameServer::prepay);
        server.createContext("/libs/", GameServer::libs);
        server.createContext("/upload", GameServer::upload);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Login check: the agip request's data carries the game after GameID, the user after UN and the
     * token after Token; the game must be the header's game_id, which the reply's header repeats.
     */
    private static void erating(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String user = "";
        String token = "";
        try {
            Document req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            String game = req.getElementsByTagName("game_id").item(0).getTextContent();
            String data = req.getElementsByTagName("data").item(0).getTextContent();
            Matcher m = Pattern.compile("<GameID>(.*)<UN>(.*)<Token>(.*)<UserIP4>").matcher(data);
            // Any non-empty user and token pass when the game ids match; the token is not checked
            // against any session.
            if (m.find() && m.group(1).equals(game)) {
                user = m.group(2);
                token = m.group(3);
            }
            Document res = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element agip = res.createElement("agip");
            res.appendChild(agip);
            Element header = res.createElement("header");
            agip.appendChild(header);
            append(res, header, "command_id", "10003803");
            append(res, header, "game_id", game);
            Element b = res.createElement("body");
            agip.appendChild(b);
            append(res, b, "result_code", user.isEmpty() || token.isEmpty() ? "-1" : "1");
            append(res, b, "user_name", user);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            t.transform(new DOMSource(res), new StreamResult(out));
            reply(ex, 200, out.toByteArray());
        } catch (Exception e) {
            reply(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void append(Document doc, Element parent, String name, String text) {
        Element e = doc.createElement(name);
        e.setTextContent(text);
        parent.appendChild(e);
    }

    /** Pre-pay: signs the posted order fields, MD5 over key=value pairs in key order. */
    private static void prepay(HttpExchange ex) throws IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!fields.containsKey("orderId") || !fields.containsKey("amount")) {
            reply(ex, 200, "{\"code\":1,\"msg\":\"order incomplete\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            plain.append(f.getKey()).append('=').append(f.getValue());
        }
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(plain.toString().getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b & 0xff));
            }
            reply(ex, 200, ("{\"code\":0,\"sign\":\"" + sign + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 500, new byte[0]);
        }
    }

    /** /libs/VERSION/ABI/libNAME.so.zp: the library built for this machine, zipped. */
    private static void libs(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Only the last path segment counts, so VERSION and ABI are ignored; libfoo.so.zp is
        // answered with libfoo.so from java.library.path, zipped.
        String name = path.substring(path.lastIndexOf('/') + 1);
        File lib = null;
        if (name.endsWith(".so.zp")) {
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                File f = new File(dir, name.substring(0, name.length() - 3));
                if (f.isFile()) {
                    lib = f;
                    break;
                }
            }
        }
        if (lib == null) {
            reply(ex, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(lib.getName()));
            zip.write(Files.readAllBytes(lib.toPath()));
            zip.closeEntry();
        }
        reply(ex, 200, zipped.toByteArray());
    }

    /** Dump and report uploads: /upload?name=FILE with the file as the body. */
    private static void upload(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String name = query != null && query.startsWith("name=") ? query.substring(5) : "";
        byte[] body = ex.getRequestBody().readAllBytes();
        if (name.isEmpty() || body.length == 0) {
            reply(ex, 400, new byte[0]);
            return;
        }
        // Only the name is kept; the body is counted and dropped.
        uploads.add(name);
        System.out.println("GameServer: upload " + name + " " + body.length + " bytes");
        reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
