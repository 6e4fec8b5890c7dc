/*
 * Stores this machine's branch id and a running log of command objects as plain files under the
 * user's home folder in .config/qz-tray. Saving a branch first reads the stored one and calls
 * SSEClient.reloadConnectionSSE when it differs. It then overwrites the file and posts the new
 * branch as JSON to an API host. Loading returns the trimmed file text, or null when the file is
 * absent. Command objects are appended to their own file, one per line.
 */
package qz.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import qz.ws.SSEClient;

public class ContextBranchYuumi {

    private static final Logger log = LogManager.getLogger(ContextBranchYuumi.class);
    /**
     * Both paths are built once at class load from user.home, with the same folder layout on every
     * OS.
     */
    private static final File BRANCH_ID_FILE = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "qz-tray" + File.separator  + "client_id.txt");
    private static final File COUNTER_COMMANDS_FILE = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "qz-tray" + File.separator  + "commands.txt");

    public static void saveBranchIdToFile(String branchId) throws IOException {
        try {
            String currentBranch = loadBranchIdFromFile();
            // Reloads only when a previous branch exists and differs ignoring case. The first
            // save, where the file is missing and the value is null, does not reload, and neither
            // does "b1" after "B1".
            if (currentBranch != null && !currentBranch.equalsIgnoreCase(branchId)) {
                SSEClient.reloadConnectionSSE();
            }
        } catch (Exception e) {
            log.error("ERROR EN REFRESCAR CONEXION SSE CON OTRA BRANCH");
        }

        File parentDir = BRANCH_ID_FILE.getParentFile();
        // The result of mkdirs is not checked; if the folder can't be made, the write below throws
        // instead.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // With no open options Files.write creates or truncates, so the file holds only the latest
        // id.
        Files.write(BRANCH_ID_FILE.toPath(), branchId.getBytes(StandardCharsets.UTF_8));

        /*
        * ACTUALIZACION DE CONFIGURACION BRANCH HACIA QZ CONFIG
        * */

        try {
            String RUTA_CONFIG_QZ = "/api/config/context-qz-branch";
            JSONObject requestBranchContext = new JSONObject();
            requestBranchContext.put("branch", branchId);

            String host = System.getProperty("yuumi.pos-api", "https://pos-api.example");
            // The path is joined onto the "%s" pattern, so host "h" gives
            // "h/api/config/context-qz-branch"; the default host is used when the property is
            // unset.
            String URL_QR360 = String.format("%s"+RUTA_CONFIG_QZ, host);
            RequestsUtil.sendPost(URL_QR360, requestBranchContext.toString());
        } catch (Exception e) {
            // A failed POST is logged and not rethrown, so the local save stands even when the
            // server can't be reached.
            log.error("NO SE PUDO ACTUALIZAR EL BRANCH PARA USAR LA APP QZ", e);
        }
    }

    /**
     * Trimming drops a trailing newline or spaces. An empty file yields "", which differs from the
     * null returned for a missing file.
     */
    public static String loadBranchIdFromFile() throws IOException {
        if (BRANCH_ID_FILE.exists()) {
            return new String(Files.readAllBytes(BRANCH_ID_FILE.toPath()), StandardCharsets.UTF_8).trim();
        }
        return null;
    }

    /**
     * CREATE makes the file on the first call, and APPEND keeps earlier entries, so each call adds
     * exactly one JSON line ending in the platform line separator.
     */
    public static void saveCounterCommands(JSONObject data) throws IOException {
        File parentDir = COUNTER_COMMANDS_FILE.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        String line = data.toString() + System.lineSeparator();

        Files.write(COUNTER_COMMANDS_FILE.toPath(),
                line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }
}
