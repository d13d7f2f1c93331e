/*
 * ConsoleStub: a small stand-in for a SmartPay console, for trying and testing the SmartPay Print Client on this
 * machine. It is not the SmartPay console: it only takes jobs and stores them in a folder.
 *
 * Run: java stubs/ConsoleStub.java JOBS_FOLDER
 *
 * It listens on 127.0.0.1 only:
 * - HTTP on port 3335: POST /RestfulService/PrintClientFileUpload takes the multipart form of
 *   PrintClientFileUploadWorker (LoginName, Password, FileType and the gzip printFile), stores the un-gzipped file
 *   under JOBS_FOLDER/LOGIN_NAME/ and answers Success; GET /configuration.json answers the global configuration
 *   (RemoteConfiguration) that names this stand-in's two consoles.
 * - LPD on port 515 (RFC 1179), queue lp: stores the data file under JOBS_FOLDER/USER/, USER being the job's
 *   "@PJL COMMENT USERID=" value, or the control file's P line when there is none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

public class ConsoleStub {

    private static final String CONFIGURATION = "{\"servers\": [\"SmartPay Console Stub|http://127.0.0.1:3335/\", "
            + "\"SmartPay LPD Console Stub|lpd://127.0.0.1/lp\"], \"message\": \"Consoles of the SmartPay console stand-in\"}";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private static final Pattern PJL_USER_ID = Pattern.compile("@PJL COMMENT USERID=\"?([^\"\r\n]*)");

    private static Path jobsFolder;

    public static void main(String[] args) throws IOException {
        jobsFolder = Path.of(args[0]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 3335), 0);
        http.createContext("/RestfulService/PrintClientFileUpload", ConsoleStub::upload);
        http.createContext("/configuration.json", exchange -> reply(exchange, 200, CONFIGURATION));
        http.start();

        ServerSocket lpd = new ServerSocket(515, 50, loopback);
        new Thread(() -> {
            while (true) {
                try (Socket socket = lpd.accept()) {
                    receiveJob(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException | RuntimeException e) {
                    System.err.println("LPD job failed: " + e);
                }
            }
        }).start();
        System.out.println("SmartPay console stand-in on http://127.0.0.1:3335/ and lpd://127.0.0.1/lp, jobs in " + jobsFolder);
    }

    private static void upload(HttpExchange exchange) throws IOException {
        // a part's bytes as ISO-8859-1 text map one to one, and the client sends its text fields in that charset
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, String> form = new HashMap<>();
        String fileName = null;
        for (String part : boundary.find() ? body.split("--" + Pattern.quote(boundary.group(1))) : new String[0]) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            form.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
            if ("printFile".equals(name.group(1))) {
                fileName = URLDecoder.decode(name.group(2), StandardCharsets.UTF_8);
            }
        }

        String login = form.getOrDefault("LoginName", "");
        if (login.isEmpty() || form.getOrDefault("Password", "").isEmpty() || fileName == null) {
            reply(exchange, 400, "LoginName, Password and printFile are required");
            return;
        }
        byte[] gzip = form.get("printFile").getBytes(StandardCharsets.ISO_8859_1);
        try (GZIPInputStream job = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            store(login, fileName, job.readAllBytes());
        } catch (ZipException e) {
            reply(exchange, 400, "printFile is not gzip: " + e.getMessage());
            return;
        }
        reply(exchange, 200, "Success");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // receives one "receive a printer job" command with its control and data files
    private static void receiveJob(InputStream in, OutputStream out) throws IOException {
        String command = readLine(in);
        if (command == null || !command.equals("\002lp")) {
            out.write(1);
            return;
        }
        out.write(0);
        String control = null;
        byte[] data = null;
        String dataName = null;
        for (String subcommand; (subcommand = readLine(in)) != null; ) {
            String[] countAndName = subcommand.substring(1).split(" ", 2);
            out.write(0);
            byte[] file = in.readNBytes(Integer.parseInt(countAndName[0]));
            in.read(); // the zero byte after the file
            if (subcommand.charAt(0) == '\002') {
                control = new String(file, StandardCharsets.UTF_8);
            } else {
                data = file;
                dataName = countAndName[1];
            }
            if (control != null && data != null) {
                Matcher userId = PJL_USER_ID.matcher(new String(data, StandardCharsets.ISO_8859_1));
                Matcher user = Pattern.compile("^P(.*)$", Pattern.MULTILINE).matcher(control);
                store(userId.find() ? userId.group(1) : user.find() ? user.group(1) : "unknown", dataName, data);
            }
            out.write(0);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void store(String user, String fileName, byte[] job) throws IOException {
        Path file = Files.createDirectories(jobsFolder.resolve(user)).resolve(fileName);
        Files.write(file, job);
        System.out.println("Stored job of " + user + ": " + file);
    }
}
