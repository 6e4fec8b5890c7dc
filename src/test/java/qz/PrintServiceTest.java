/*
 * Runs Main on a daemon thread against BackendStub and checks the print service through the stub's
 * log lines and its printer queue. Commands pushed over the event stream and Socket.IO must reach
 * the CUPS queue only when branch and target match. A branch change must be posted and reopen the
 * stream, an ended stream must be reopened, and shutdown must stop reconnecting. All cases share
 * one running service, the files under the home directory, and the stub's seen and printed
 * collections, so printing cases clear printed first and some read seen only past the size
 * recorded at their start.
 */
package qz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static qz.Backend.STUB;
import static qz.Backend.await;
import static qz.Backend.seen;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import qz.utils.ContextBranchYuumi;
import qz.utils.DeviceIdentifier;
import qz.utils.MacAddressUtil;
import qz.utils.RequestsUtil;
import qz.ws.SSEClient;
import qz.ws.WebsocketYuumi;

/** The print service as Main starts it, against the backend's stand-in and the CUPS test queue. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrintServiceTest {
    /**
     * The device id file the running service uses; one case overwrites it and restores it
     * afterwards.
     */
    private static final File DEVICE_FILE = new File(System.getProperty("user.home"), ".config/qz-tray/device_identifier.txt");

    @BeforeAll
    static void startService() throws Exception {
        // Touching STUB runs Backend's static setup, which sets the four yuumi.* properties before
        // Main reads them; clearing also drops jobs left by earlier test classes.
        STUB.printed.clear(); // starts the stand-in before the service
        // Main.main blocks forever joining its own thread, so it needs a thread of its own;
        // checked exceptions are wrapped because a Runnable can't throw them.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[] {"SucA"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so the forever-blocked thread doesn't keep the JVM alive once the tests end.
        main.setDaemon(true);
        main.start();
        // The trailing "&" pins the query value to exactly SucA, so a longer branch starting with
        // SucA can't match.
        await(() -> seen("SSE ABIERTO branch=SucA&") && seen("SOCKET.IO CONECTADO"));
        // The first network probe may still replace the new stream: wait until it is back.
        Thread.sleep(1000);
        // An empty disconnection date is read throughout as the stream being connected.
        await(() -> SSEClient.getDateDisconnection().isEmpty());
    }

    /**
     * The printer is always the test queue, so any command the service accepts ends up in
     * STUB.printed.
     */
    private static JSONObject command(String branch, String target, String data) throws Exception {
        return new JSONObject().put("event", "print-command-qz").put("branch", branch).put("target", target)
                .put("printer", Backend.QUEUE).put("data", data);
    }

    /**
     * Inverts letter case, e.g. "SucA" becomes "sUCa"; characters without case pass through
     * unchanged.
     */
    private static String swapCase(String text) {
        StringBuilder swapped = new StringBuilder();
        for (char c : text.toCharArray()) {
            swapped.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return swapped.toString();
    }

    @Test
    void sseCommandIsPrintedOnlyForThisBranchAndTarget() throws Exception {
        STUB.printed.clear();
        String branch = ContextBranchYuumi.loadBranchIdFromFile();
        String target = RequestsUtil.tagForMac(DeviceIdentifier.getUUIDDevice(), "SECRET_KEY_PLACEHOLDER");
        // Pushes arrive in order and poll takes the oldest job, so if the wrong-branch or
        // wrong-target command printed, poll would return its data instead of "SSE ok".
        STUB.push(command("otra-sucursal", target, "otra branch").toString());
        STUB.push(command(branch, "0".repeat(64), "otro target").toString());
        // The branch letters are swapped, so this expects the branch match to ignore case.
        STUB.push(command(swapCase(branch), target, "SSE ok").toString());
        assertEquals("SSE ok", STUB.printed.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void sseTagsTheMacWhenTheDeviceIdIsNoUuid() throws Exception {
        // Kept so the finally block can restore the id that the service and the other cases rely
        // on.
        String id = DeviceIdentifier.getUUIDDevice();
        STUB.printed.clear();
        // "sin-uuid" is no UUID, so the expected target becomes the tag of the MAC instead of the
        // id.
        Files.writeString(DEVICE_FILE.toPath(), "sin-uuid");
        try {
            String target = RequestsUtil.tagForMac(MacAddressUtil.getPreferredMac(), "SECRET_KEY_PLACEHOLDER");
            STUB.push(command(ContextBranchYuumi.loadBranchIdFromFile(), target, "MAC ok").toString());
            assertEquals("MAC ok", STUB.printed.poll(30, TimeUnit.SECONDS));
        } finally {
            Files.writeString(DEVICE_FILE.toPath(), id);
        }
    }

    @Test
    void socketIoCommandIsPrinted() throws Exception {
        STUB.printed.clear();
        String target = WebsocketYuumi.tagForMac(DeviceIdentifier.getUUIDDevice(), "REPLACE_WITH_SECRET_KEY");
        // push reaches open streams as well as Socket.IO clients, so this passes if either path
        // prints.
        STUB.push(command(WebsocketYuumi.loadBranchIdFromFile(), target, "Socket.IO ok").toString());
        assertEquals("Socket.IO ok", STUB.printed.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void newBranchIsStoredReportedAndReopensTheStream() throws Exception {
        // The timestamp makes the branch new on every run, so neither wait can match earlier log
        // lines.
        String branch = "Suc" + System.currentTimeMillis();
        // The next assertion expects the newline to be stripped on load, while the posted body
        // keeps it as an escaped \n.
        ContextBranchYuumi.saveBranchIdToFile(branch + "\n");
        assertEquals(branch, ContextBranchYuumi.loadBranchIdFromFile());
        // Posting the new branch and reopening the stream happen asynchronously, so both are
        // awaited rather than checked at once.
        await(() -> seen("POST /api/config/context-qz-branch {\"branch\":\"" + branch + "\\n\"}"));
        await(() -> seen("SSE ABIERTO branch=" + branch + "&") && SSEClient.getDateDisconnection().isEmpty());
    }

    @Test
    void endedStreamIsReopenedAndTheDropTimeKeptMeanwhile() throws Exception {
        // Only lines logged after endStreams count for the reopen check.
        int before = STUB.seen.size();
        STUB.endStreams();
        // The date must be set while the stream is down, then a fresh stream must open, then the
        // date must clear.
        await(() -> !SSEClient.getDateDisconnection().isEmpty());
        await(() -> STUB.seen.subList(before, STUB.seen.size()).stream().anyMatch(l -> l.startsWith("SSE ABIERTO")));
        await(() -> SSEClient.getDateDisconnection().isEmpty());
    }

    @Test
    void reportedCommandsCarryTheDeviceId() throws Exception {
        JSONObject payload = new JSONObject().put("comandos", 2);
        WebsocketYuumi.saveCommandsInBudapi(payload);
        String id = DeviceIdentifier.getUUIDDevice();
        // A non-empty id keeps the check below from matching an empty "mac_device" value.
        assertFalse(id.isEmpty());
        await(() -> seen("POST /api/config/upsert-commands") && seen("\"mac_device\":\"" + id + "\""));
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: it stops the service that the other cases use
    void shutdownLeavesTheStreamClosed() throws Exception {
        // Unannotated cases get JUnit's default order, Integer.MAX_VALUE / 2, so this one runs
        // after all of them.
        int before = STUB.seen.size();
        SSEClient.shutdown();
        // Five seconds with no new "SSE ABIERTO" line is taken as proof that reconnecting has
        // stopped.
        Thread.sleep(5000);
        assertFalse(STUB.seen.subList(before, STUB.seen.size()).stream().anyMatch(l -> l.startsWith("SSE ABIERTO")));
    }
}
