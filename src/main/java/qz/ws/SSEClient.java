/*
 * Keeps one server-sent-events stream open to the signaling API for the branch stored on disk and
 * this device's identifier, and passes print commands from it to a shared PrintCommandYuumi queue.
 * connectSSE builds the stream; its close and failure callbacks, and any exception while building
 * it, go through reconnect, which cancels the old stream and calls connectSSE again after 3 s on a
 * fresh thread. A keep-alive task started by connectSSE probes the network every 7 s and drops the
 * open stream when the network comes back. All state is static and shared between the OkHttp
 * callback threads, the reconnect threads and the scheduler thread; shutdown sets a flag that
 * stops further retries.
 */
package qz.ws;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import qz.utils.ContextBranchYuumi;
import qz.utils.DeviceIdentifier;
import qz.utils.PrintCommandYuumi;

public class SSEClient {
    private static final Logger log = LogManager.getLogger(SSEClient.class);
    /**
     * One client serves every stream; the 30 s connect and write timeouts bound setup, while reads
     * may wait without limit between events.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS) // importante para SSE (sin timeout de lectura)
            .build();
    /**
     * Holds the stream created last; each connectSSE replaces it, and reconnect, shutdown,
     * reloadConnectionSSE and the keep-alive task cancel it.
     */
    private static volatile EventSource currentSource;
    private static PrintCommandYuumi printCommandYuumi = new PrintCommandYuumi();
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * An empty string means connected or never disconnected; otherwise it holds the local time of
     * the first close or failure since the last successful open.
     */
    private static volatile String DATE_DISCONNECTION= "";
    /**
     * Set true in onOpen; nothing here sets it back to false, so it records that a stream has
     * opened at least once.
     */
    private static volatile boolean flagConnection=false;
    private static volatile ScheduledExecutorService keepAliveScheduler;
    /**
     * Holds the network state seen on the previous keep-alive tick, used only on the scheduler
     * thread; starting at false makes the first reachable probe count as a change.
     */
    private static boolean lastStatus = false;
    private static final long KEEP_ALIVE_INTERVAL = 7;
    private static final long RECONNECT_DELAY = 3000;
    private static volatile boolean flagShutdown = false;

    /**
     * Connects only when no stream has opened yet; because flagConnection is never cleared, calls
     * after the first open do nothing.
     */
    public static void connectSSEFromSetBranch(){
        if(!flagConnection) {
            connectSSE();
        }
    }

    public static void connectSSE() {
        try {
            String branch = ContextBranchYuumi.loadBranchIdFromFile();
            // Started before the branch checks, so the network probe runs even when no valid
            // branch is stored; repeated calls keep the one existing scheduler.
            startKeepAliveChecker();
            // A missing branch, or the literal text null in any case, ends here without scheduling
            // a retry, so nothing reconnects until connectSSE is called again.
            if (branch==null){
                log.info("LA BRANCH ES INVALIDA");
                return;
            }
            if(branch.equalsIgnoreCase("null")){
                log.info("LA BRANCH ES INVALIDA");
                return;
            }
            // The branch is read from the file a second time for the query; the base URL comes
            // from the yuumi.api system property, with a fallback.
            String url = String.format("%s/api/signaling/sse?branch=%s&identifier=%s",System.getProperty("yuumi.api", "https://api.example"),ContextBranchYuumi.loadBranchIdFromFile(),DeviceIdentifier.getUUIDDevice());
            log.info("URL SSE: "+url);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            EventSourceListener listener = new EventSourceListener() {
                @Override
                public void onOpen(EventSource eventSource, Response response) {
                    log.info("SSE Conexión abierta");
                    flagConnection=true;
                    // Resets the disconnection time so that the next close or failure stamps a new
                    // one.
                    clearDateDisconnection();
                }

                @Override
                public void onEvent(EventSource eventSource, String id, String type, String data) {
                    log.info("Evento recibido: {} => {}", type, data);
                    handleOnValidatePayload(data);
                }

                @Override
                public void onClosed(EventSource eventSource) {
                    log.warn("SSE Conexión cerrada");
                    setDateDisconnection();
                    // Both close and failure schedule a new attempt, so the stream keeps being
                    // retried until it opens or shutdown has run.
                    reconnect();
                }

                @Override
                public void onFailure(EventSource eventSource, Throwable t, Response response) {
                    log.error("Error SSE: ", t);
                    setDateDisconnection();
                    reconnect();
                }
            };

            // Creating the event source starts the connection asynchronously; the listener
            // callbacks run later on OkHttp threads.
            currentSource = EventSources.createFactory(client).newEventSource(request,
                    listener);
        } catch (Exception e) {
            // Any exception while building the request or the stream, including a failing branch
            // read, also enters the retry loop.
            log.error("ERROR EN CONEXION SSE: ",e);
            reconnect();
        }

    }

    /**
     * Cancels the old stream before waiting so it stops delivering events, then retries after 3000
     * ms on a new thread, unless shutdown has run by then. A failing connectSSE calls back here,
     * so a retry follows every 3 s.
     */
    private static void reconnect() {
        new Thread(() -> {
            try {
                log.info("INTENTO PARA RECONECTAR SSE");
                if (currentSource != null) {
                    currentSource.cancel();
                }
                Thread.sleep(RECONNECT_DELAY);
                if (flagShutdown) {
                    return;
                }
                connectSSE();
            } catch (InterruptedException e) {
                log.error("ERROR EN RECONEXION",e);
                // Restores the interrupt flag; an interrupted retry thread ends without
                // reconnecting.
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * Stamps the time only when none is stored (null or empty), so a run of failures keeps the
     * time of the first one, in the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static void setDateDisconnection(){
        if(DATE_DISCONNECTION==null){
            DATE_DISCONNECTION=LocalDateTime.now(ZoneId.systemDefault()).format(FORMATTER);
        }else{
            if(DATE_DISCONNECTION.equals("")){
                DATE_DISCONNECTION=LocalDateTime.now(ZoneId.systemDefault()).format(FORMATTER);
            }
        }
    }

    private static void clearDateDisconnection(){
        DATE_DISCONNECTION="";
    }

    /**
     * Parses the event data as JSON and acts only when its event field equals
     * WebsocketYuumi.EVENT_PRINT_COMMAND, handing the whole object to the queue with no branch or
     * target filtering in this method; other events are ignored. Bad JSON is logged and dropped,
     * so one malformed event does not end the stream.
     */
    private static void handleOnValidatePayload(String args) {
        try {
            JSONObject data =new JSONObject(args);
            if(data.has("event")) {
                String messageType = data.getString("event");
                switch (messageType) {
                    case WebsocketYuumi.EVENT_PRINT_COMMAND: {
                        log.info("Comando de impresión recibido. Procesando...");
                        printCommandYuumi.addCommand(data);
                    }
                    break;
                }
            }

        }catch (Exception e){
            log.error("ERROR EN PAYLOAD SSE NIMBO",e);
        }
    }

    /**
     * Returns an empty string while connected or before any disconnection.
     */
    public static String getDateDisconnection() {
        return DATE_DISCONNECTION;
    }

    /**
     * Sets the flag first, so a reconnect thread still sleeping returns instead of opening a new
     * stream; the print queue and the keep-alive scheduler are also stopped.
     */
    public static void shutdown() {
        flagShutdown = true;
        if (currentSource != null) {
            currentSource.cancel();
        }
        printCommandYuumi.shutdown();
        stopKeepAliveChecker();
    }

    private static void startKeepAliveChecker() {
        try {
            // Returns early while a live scheduler exists, so the connectSSE calls made by
            // reconnects do not stack probes; after shutdown a new scheduler is created.
            if (keepAliveScheduler != null && !keepAliveScheduler.isShutdown()) {
                return;
            }
            keepAliveScheduler = Executors.newSingleThreadScheduledExecutor();
            // Runs at once and then every 7 s. For example, with lastStatus false, a true probe
            // and a stream that has opened before, the change is logged, the current stream is
            // cancelled and lastStatus becomes true; later true ticks do nothing until a false
            // probe resets it. A change to false only updates lastStatus.
            keepAliveScheduler.scheduleAtFixedRate(() -> {
                boolean currentStatus = hasInternetConnection();
                log.info("ESTADO DE LA RED: "+ currentStatus +" - CONECTADO: "+flagConnection);
                if (currentStatus != lastStatus) {
                    log.info("⚡ Cambio detectado en la red: " + (currentStatus ? "Conectado" : "Desconectado"));
                    if(currentStatus) {
                        if(flagConnection) {
                            currentSource.cancel();
                        }
                    }
                    lastStatus = currentStatus;
                }
            }, 0, KEEP_ALIVE_INTERVAL, TimeUnit.SECONDS);
        }catch (Exception e){
            log.error(e);
        }
    }

    private static void stopKeepAliveChecker() {
        try {
            if (keepAliveScheduler != null) {
                keepAliveScheduler.shutdown();
                log.info("Temporizador de keep-alive detenido.");
            }
        }catch (Exception e){
            log.error(e);
        }
    }

    /**
     * Returns true only when the probe URL (the yuumi.probe property, with a fallback) answers
     * HTTP 204 within the 2 s connect and 2 s read timeouts; any other code or any exception gives
     * false.
     */
    public static boolean hasInternetConnection() {
        try {
            URL url = new URL(System.getProperty("yuumi.probe", "https://clients3.google.com/generate_204"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9; Pixel 3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.74 Mobile Safari/537.36");
            connection.connect();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            return responseCode == 204;
        } catch (Exception e) {
            log.info(e); // No hay red o hay bloqueo (firewall, antivirus, etc.)
            return false;
        }
    }

    /**
     * Only cancels the current stream; this method itself does not start a new one.
     */
    public static void reloadConnectionSSE(){
        if (currentSource != null) {
            currentSource.cancel();
        }
    }

}
