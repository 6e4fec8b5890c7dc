/*
 * Keeps a random per-device UUID in a text file under the user's .config/qz-tray folder.
 * saveUUIDToFile generates and writes one only when the file is missing or holds no usable value.
 * getUUIDDevice reads it back trimmed and returns null when the file is absent.
 */
package qz.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceIdentifier {
    private static final Logger log = LogManager.getLogger(DeviceIdentifier.class);
    private static final File DEVICE_IDENTIFIER_FILE = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "qz-tray" + File.separator  + "device_identifier.txt");

    /**
     * Returns the raw trimmed text without checking its format; PrintCommandYuumi checks it with
     * isValidUuid.
     */
    public static String getUUIDDevice() throws IOException {
        if(DEVICE_IDENTIFIER_FILE.exists()) {
            return new String(Files.readAllBytes(DEVICE_IDENTIFIER_FILE.toPath()), StandardCharsets.UTF_8).trim();
        }
        return null;
    }

    /**
     * Every exception is logged and swallowed, so a caller can't tell whether an id was stored.
     */
    public static void saveUUIDToFile() {
        try {
            File parentDir = DEVICE_IDENTIFIER_FILE.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            if(DEVICE_IDENTIFIER_FILE.exists()) {
                String currentValue = getUUIDDevice();
                // Content counts as missing when it is empty after trimming or is the word "null"
                // in any case, so "NULL\n" is replaced. Any other text is kept, even if it is not
                // a valid UUID.
                if(currentValue != null && !currentValue.isEmpty() && !currentValue.equalsIgnoreCase("null")) {
                    log.info("IDENTIFICADOR DEL DISPOSITIVO UUID ya existe: {}", currentValue);
                    return;
                }
            }

            String uuid = UUID.randomUUID().toString();

            // Overwrites the file, replacing any blank or "null" content with the new id.
            Files.write(DEVICE_IDENTIFIER_FILE.toPath(), uuid.getBytes(StandardCharsets.UTF_8));
            log.info("IDENTIFICADOR DEL DISPOSITIVO UUID generado y guardado en {}", DEVICE_IDENTIFIER_FILE.getAbsolutePath());

        } catch (Exception e) {
            log.error("IDENTIFICADOR DEL DISPOSITIVO - NO PUDO GENERARL EL UUID", e);
        }
    }
}
