/*
 * Stand-in for the backend, not the backend itself: it lets the print service run on one machine.
 * - HTTP: GET /api/signaling/sse keeps an event stream open per client; POST
 *   /api/config/context-qz-branch and /api/config/upsert-commands log their body; GET
 *   /generate_204 is the network probe; POST /push sends one JSON event to every open stream and
 *   as a "message" to every Socket.IO client, and answers how many got it.
 * - Socket.IO on a second port (netty-socketio).
 * - The receipt printer: a TCP listener on a third port, the target of a raw CUPS queue, that
 *   prints each job it receives.
 * Start: BackendStub [HTTP_PORT [SOCKET_IO_PORT [PRINTER_PORT]]], by default 8090 8091 9100.
 */
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendStub {
    /** Every line the stand-in has logged, in order. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    /** Every job the printer has received, as text with one character per byte. */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final List<HttpExchange> streams = new CopyOnWriteArrayList<>();
    private final SocketIOServer realtime;
    private final ServerSocket printer;

    public static void main(String[] args) throws IOException {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int realtime = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        int printer = args.length > 2 ? Integer.parseInt(args[2]) : 9100;
        new BackendStub(http, realtime, printer);
    }

    public BackendStub(int httpPort, int realtimePort, int printerPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/signaling/sse", this::openStream);
        HttpHandler config = ex -> {
            log("POST " + ex.getRequestURI().getPath() + " " + body(ex));
            answer(ex, 200, "{\"ok\":true}");
        };
        http.createContext("/api/config/context-qz-branch", config);
        http.createContext("/api/config/upsert-commands", config);
        http.createContext("/generate_204", ex -> answer(ex, 204, null));
        http.createContext("/push", ex -> answer(ex, 200, String.valueOf(push(body(ex)))));
        http.start();

        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(realtimePort);
        configuration.getSocketConfig().setReuseAddress(true); // restarts while old connections wait
        realtime = new SocketIOServer(configuration);
        realtime.addConnectListener(client -> log("SOCKET.IO CONECTADO " + client.getSessionId()));
        realtime.start();

        printer = new ServerSocket(printerPort, 50, InetAddress.getLoopbackAddress());
        Thread printing = new Thread(this::receiveJobs);
        printing.setDaemon(true);
        printing.start();
        log("BACKEND STUB: http " + httpPort + ", socket.io " + realtimePort + ", impresora " + printerPort);
    }

    /** Sends one JSON event to every open stream and every Socket.IO client; returns how many got it. */
    public int push(String json) {
        int count = 0;
        for (HttpExchange stream : streams) {
            try {
                OutputStream out = stream.getResponseBody();
                out.write(("data: " + json.replace("\n", "\ndata: ") + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                count++;
            } catch (IOException e) {
                streams.remove(stream);
                stream.close();
            }
        }
        for (SocketIOClient client : realtime.getAllClients()) {
            client.sendEvent("message", json);
            count++;
        }
        log("PUSH A " + count + ": " + json);
        return count;
    }

    /** Ends every open event stream, as a backend restart would. */
    public void endStreams() {
        for (HttpExchange stream : streams) {
            streams.remove(stream);
            stream.close();
        }
        log("SSE CERRADOS");
    }

    private void openStream(HttpExchange ex) throws IOException {
        log("SSE ABIERTO " + ex.getRequestURI().getQuery());
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().flush();
        streams.add(ex);
    }

    private void receiveJobs() {
        while (!printer.isClosed()) {
            try (Socket job = printer.accept()) {
                String data = new String(job.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                log("IMPRESORA RECIBIO " + data.length() + " bytes:\n" + data);
                printed.add(data);
            } catch (IOException e) {
                log("IMPRESORA: " + e);
            }
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private void log(String line) {
        System.out.println(line);
        seen.add(line);
    }
}
