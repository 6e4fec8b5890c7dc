/*
 * Connects a Socket.IO client to the realtime server and runs print commands that arrive as
 * message events, after checking that they name this machine's branch and this device. Each
 * message is parsed as JSON, and print-command-qz events go to handlePrintCommand. That method
 * compares the branch field with the branch file and the target field with an HMAC-SHA256 tag of
 * the device identifier, then passes the object to PrintingUtilities. Static helpers post JSON to
 * the API with OkHttp, store the branch id in a file under the user's home and report it to the
 * API, and read network hardware addresses.
 */
package qz.ws;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import qz.utils.DeviceIdentifier;
import qz.utils.PrintingUtilities;

public class WebsocketYuumi {
    private Socket socket;
    private static final Logger log = LogManager.getLogger(WebsocketYuumi.class);
    /**
     * SSEClient uses the same event name, so both channels recognize the same print commands.
     */
    public static final String EVENT_PRINT_COMMAND = "print-command-qz";
    /**
     * The path is fixed when the class loads, from user.home at that moment.
     */
    private static final File BRANCH_ID_FILE = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "qz-tray" + File.separator + "client_id.txt");
    private static OkHttpClient client=new OkHttpClient();

    /**
     * Each call builds a new socket, overwrites the field and registers every listener before
     * connect, so early events are not missed. Socket.IO's own reconnection is turned on with a
     * 1000 ms delay; an exception while building the socket is only logged and is not retried.
     */
    public void connect() {
        try {
            // Turns on the Socket.IO and Engine.IO client debug properties for the whole JVM.
            System.setProperty("io.socket.engineio.client.DEBUG", "true");
            System.setProperty("io.socket.DEBUG", "true");
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = true;
            opts.reconnectionDelay = 1000;
            log.info("Websocket Nimbo: "+System.getProperty("yuumi.realtime", "https://realtime.example"));
            log.info("MAC DEL DISPOSITIVO: "+ DeviceIdentifier.getUUIDDevice());
            socket = IO.socket(System.getProperty("yuumi.realtime", "https://realtime.example"), opts);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    log.info("Conexion con Websocket Nimbo activa");
                }
            });

            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    log.info("Conexion con Websocket Nimbo inactiva");
                }
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    log.error("Error Websocket Nimbo: " + (args.length > 0 ? args[0] : "Desconocido"));
                }
            });

            socket.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    log.info("MESSAGE NIMBO: "+(args.length > 0 ? args[0] : "Desconocido"));
                    // Only the first argument is treated as the payload; a message with no
                    // arguments is logged and skipped.
                    if (args.length > 0) {
                        handleOnValidatePayloadWebsocket(args[0]);
                    }
                }
            });

            socket.connect();
        }catch (Exception e){
            log.error(e);
        }
    }

    /**
     * Uses args.toString(), so the payload can arrive as a JSON string or as an object whose text
     * is JSON; input that does not parse is logged and dropped.
     */
    public void handleOnValidatePayloadWebsocket(Object args) {
        try {
             JSONObject data =new JSONObject(args.toString());
             if(data.has("event")) {
                String messageType = data.getString("event");
                switch (messageType) {
                    case EVENT_PRINT_COMMAND: {
                        log.info("Comando de impresión recibido. Procesando...");
                        handlePrintCommand(data);
                    }
                    break;
                }
            }

        }catch (Exception e){
            log.error("ERROR EN PAYLOAD WEBSOCKET NIMBO",e);
        }
    }

    private void handlePrintCommand(JSONObject data) {
        try {
            // Returns null when the file is missing; equalsIgnoreCase(null) is false, so in that
            // case every command is dropped.
            String branchId =loadBranchIdFromFile();
            String printerName = data.optString("printer");
            String macString=DeviceIdentifier.getUUIDDevice();
            // Produces the hex HMAC-SHA256 tag of the normalized device identifier; a command must
            // carry exactly this tag as its target.
            String hashUser=tagForMac(macString,"REPLACE_WITH_SECRET_KEY");
            log.info("BRANCH ID: "+branchId+" - HASH: "+hashUser+" - MAC: "+macString+" - IMPRESORA A USAR: "+printerName);
            if (!data.optString("branch").equalsIgnoreCase(branchId)) {
                return;
            }

            // optString gives an empty string for a missing field, which never equals the
            // 64-character tag; the comparison is case-sensitive, and bytesToHex produces
            // lowercase, so an uppercase target is rejected.
            if (!data.optString("target").equals(hashUser)) {
                return;
            }

            // Both leading arguments are null here; the whole command object is passed as the
            // request data.
            PrintingUtilities.processPrintRequest(null,null,data);
        } catch (Exception e) {
            log.error("Error al procesar el comando de impresión.", e);
        }
    }

    /**
     * Walks every interface that is up, not loopback and not virtual, and each one with a hardware
     * address overwrites the result, so the last such interface wins. Bytes are written as
     * uppercase pairs joined by colons, such as 0A:1B:2C:3D:4E:5F; with no such interface the
     * result is an empty string.
     */
    public static String getMacDevice() throws SocketException {
        String macString="";
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface ni = networkInterfaces.nextElement();
            if (!ni.isLoopback() && !ni.isVirtual() && ni.isUp()) {
                byte[] hardwareAddress = ni.getHardwareAddress();
                if (hardwareAddress != null) {
                    StringBuilder macAddressBuilder = new StringBuilder();
                    for (int i = 0; i < hardwareAddress.length; i++) {
                        macAddressBuilder.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? ":" : ""));
                    }
                    macString = macAddressBuilder.toString();
                }
            }
        }
        return macString;
    }

    /**
     * Adds the device identifier as mac_device to the caller's own payload object, then posts it;
     * errors are logged, not thrown.
     */
    public static void saveCommandsInBudapi(JSONObject payload){
        try{
            String macString= DeviceIdentifier.getUUIDDevice();
            payload.put("mac_device",macString);
            sendPost(String.format("%s/api/config/upsert-commands",System.getProperty("yuumi.api", "https://api.example")),payload.toString());
        }catch (Exception e){
            log.error("ERROR EN ENVIO A BUDAPI",e);
        }
    }

    /**
     * Returns the response body text on a 2xx status and null otherwise: a non-2xx status becomes
     * an IOException that is caught below, as network errors are.
     */
    public static String sendPost(String url, String jsonPayload) {
        // Crear el cuerpo de la solicitud
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonPayload);

        // Crear la solicitud
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Hacer la solicitud y obtener la respuesta
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Error en petición: " + response);
            }
            // Logs the ResponseBody object's own toString, not its text; the text can be read only
            // once, on the next line.
            log.info(response.body().toString());
            return response.body() != null ? response.body().string() : null;
        } catch (IOException e) {
            log.error("ERROR EN ENVIAR POST: ",e);
            return null;
        }
    }

    /**
     * Drops every non-hex character and lowercases the rest, so 0A:1B-2C becomes 0a1b2c; the same
     * address with any separators or case gives the same result.
     */
    public static String normalizeMac(String mac) {
        String normalized = mac.replaceAll("[^a-fA-F0-9]", "");
        return normalized.toLowerCase();
    }

    /**
     * Uses the UTF-8 bytes of the key and of the normalized identifier; the result is always 64
     * lowercase hex characters, because HMAC-SHA256 gives 32 bytes.
     */
    public static String tagForMac(String mac, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        String normalizedMac = normalizeMac(mac);
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        hmacSha256.init(secretKeySpec);
        byte[] hashedBytes = hmacSha256.doFinal(normalizedMac.getBytes(StandardCharsets.UTF_8));
        return bytesToHex(hashedBytes);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff removes the sign, so byte -1 becomes ff rather than ffffffff; a
            // single digit is padded, so 5 becomes 05.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Creates any missing parent directories and overwrites earlier file content; a write failure
     * throws before the API is told. The API post that follows never throws to the caller, so the
     * file can change even when the server is not updated.
     */
    public static void saveBranchIdToFile(String branchId) throws IOException {
        File parentDir = BRANCH_ID_FILE.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        Files.write(BRANCH_ID_FILE.toPath(), branchId.getBytes(StandardCharsets.UTF_8));

        try {
            JSONObject payload=new JSONObject();
            payload.put("branch",branchId);
            sendPost(String.format("%s/api/config/context-qz-branch",System.getProperty("yuumi.api", "https://api.example")),payload.toString());
        }catch (Exception ex){
            log.error("NO SE PUDO ACTUALIZAR EL BRANCH PARA USAR LA APP QZ",ex);
        }
    }

    public static String loadBranchIdFromFile() throws IOException {
        if (BRANCH_ID_FILE.exists()) {
            // Returns the whole file text as stored, without trimming, so a trailing newline would
            // become part of the branch id; returns null when the file does not exist.
            return new String(Files.readAllBytes(BRANCH_ID_FILE.toPath()), StandardCharsets.UTF_8);
        }
        return null;
    }
}
