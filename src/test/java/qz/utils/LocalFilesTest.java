/*
 * Checks the real files in the user's .config/qz-tray. Saving the device id must keep an existing
 * id and replace the text "null" with a valid UUID. Each saveCounterCommands call must append one
 * JSON line to commands.txt. Because the files persist between runs, the log test counts lines
 * instead of expecting an empty file.
 */
package qz.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The files under .config/qz-tray: the device id and the local commands log. */
class LocalFilesTest {
    private static final File DIR = new File(System.getProperty("user.home"), ".config/qz-tray");

    @Test
    void deviceIdIsKeptAndReplacedWhenNull() throws Exception {
        DeviceIdentifier.saveUUIDToFile();
        String id = DeviceIdentifier.getUUIDDevice();
        DeviceIdentifier.saveUUIDToFile();
        assertEquals(id, DeviceIdentifier.getUUIDDevice());

        // The literal text "null" is expected to count as no id, so the next save writes a new
        // UUID.
        Files.writeString(new File(DIR, "device_identifier.txt").toPath(), "null");
        DeviceIdentifier.saveUUIDToFile();
        String replaced = DeviceIdentifier.getUUIDDevice();
        assertNotEquals("null", replaced);
        assertTrue(PrintCommandYuumi.isValidUuid(replaced));
    }

    @Test
    void commandsLogAppendsOneJsonLinePerCall() throws Exception {
        File log = new File(DIR, "commands.txt");
        // A missing file counts as 0 lines; with 5 lines before, the new objects sit at indexes 5
        // and 6 of 7.
        int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        ContextBranchYuumi.saveCounterCommands(new JSONObject().put("n", 1));
        ContextBranchYuumi.saveCounterCommands(new JSONObject().put("n", 2));
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(before + 2, lines.size());
        assertEquals(1, new JSONObject(lines.get(before)).getInt("n"));
        assertEquals(2, new JSONObject(lines.get(before + 1)).getInt("n"));
    }
}
