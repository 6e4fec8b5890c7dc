package qz.utils;

import java.nio.charset.StandardCharsets;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class PrintingUtilities {

    private static final Logger log = LogManager.getLogger(PrintingUtilities.class);

    /**
     * Sends the command's "data", the printer's raw commands as text, unchanged as one raw job to
     * the print service named by its "printer". Each character up to U+00FF goes out as the byte
     * of the same value. session and UID are not used.
     */
    public static void processPrintRequest(Object session, String UID, JSONObject params) throws PrintException {
        String printerName = params.optString("printer");
        PrintService printer = null;
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(printerName)) {
                printer = service;
            }
        }
        if (printer == null) {
            throw new PrintException("Impresora no encontrada: " + printerName);
        }

        byte[] data = params.optString("data").getBytes(StandardCharsets.ISO_8859_1);
        printer.createPrintJob().print(new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        log.info("Trabajo enviado a la impresora {} ({} bytes)", printerName, data.length);
    }
}
