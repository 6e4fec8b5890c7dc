/*
 * Queues print command objects onto one background thread and prints only those addressed to this
 * machine. A command must carry a "branch" equal, ignoring case, to the stored branch id. Its
 * "target" must equal a tag computed from the device UUID, or from the preferred MAC address when
 * the stored id isn't a valid UUID. Matching commands go to PrintingUtilities.processPrintRequest;
 * others are dropped after logging.
 */
package qz.utils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class PrintCommandYuumi {

    private static final Logger log = LogManager.getLogger(PrintCommandYuumi.class);
    /**
     * One worker thread, so commands run one at a time in the order they were added.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void addCommand(JSONObject data) {
        // Returns at once; the Future is ignored because handlePrintCommand catches its own
        // exceptions.
        executor.submit(()-> handlePrintCommand(data));
    }

    /**
     * True only for strings UUID.fromString accepts; null and malformed text give false without
     * throwing.
     */
    public static boolean isValidUuid(String uuidString) {
        if (uuidString == null) {
            return false;
        }
        try {
            UUID.fromString(uuidString);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void handlePrintCommand(JSONObject data) {
        try {
            String branchId = ContextBranchYuumi.loadBranchIdFromFile();

            String printerName = data.optString("printer");

            String macString = DeviceIdentifier.getUUIDDevice();
            String hashUser = "";

            // When the device file is missing (null) or its text is not a UUID, the MAC address is
            // used instead, and that value is both tagged and logged.
            if(isValidUuid(macString)) {
                hashUser = RequestsUtil.tagForMac(macString, "SECRET_KEY_PLACEHOLDER");
            }else{
                macString = MacAddressUtil.getPreferredMac();
                hashUser = RequestsUtil.tagForMac(macString, "SECRET_KEY_PLACEHOLDER");
            }

            log.info("BRANCH ID: "+branchId+" - HASH: "+hashUser+" - MAC: "+macString+" - IMPRESORA A USAR: "+printerName);

            // With no stored branch, branchId is null and equalsIgnoreCase returns false, so
            // nothing prints until a branch is saved.
            if(data.optString("branch").equalsIgnoreCase(branchId) && data.optString("target").equals(hashUser)) {
                PrintingUtilities.processPrintRequest(null, null, data);
            }
        } catch (Exception e) {
            log.error("Error al procesar el comando de impresi\u00f3n.", e);
        }
    }

    /**
     * Stops accepting commands, waits up to 5 seconds for queued ones, then interrupts the worker.
     * If the wait itself is interrupted, it forces shutdown and restores the caller's interrupt
     * flag.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
