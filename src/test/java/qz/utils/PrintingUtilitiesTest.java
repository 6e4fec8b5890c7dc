package qz.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.print.PrintException;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import qz.Backend;

class PrintingUtilitiesTest {

    @Test
    void sendsDataUnchangedToTheNamedQueue() throws Exception {
        Backend.STUB.printed.clear();
        String data = "\u001b@Recibo \u00f1\n\u001dV\u0001";
        PrintingUtilities.processPrintRequest(null, null,
                new JSONObject().put("printer", Backend.QUEUE).put("data", data));
        assertEquals(data, Backend.STUB.printed.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void unknownPrinterThrows() throws Exception {
        PrintException e = assertThrows(PrintException.class, () -> PrintingUtilities.processPrintRequest(null, null,
                new JSONObject().put("printer", "no-such-printer").put("data", "x")));
        assertTrue(e.getMessage().contains("no-such-printer"));
    }
}
