package qz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * The backend's stand-in from stubs/, started once for all tests, with the four settings pointed
 * at it. Its printer listens on 9109, the port of the CUPS queue "yuumi-test" that .ci/run makes.
 */
public final class Backend {
    public static final String QUEUE = "yuumi-test";
    public static final BackendStub STUB = start();

    private static BackendStub start() {
        System.setProperty("yuumi.api", "http://127.0.0.1:18090");
        System.setProperty("yuumi.pos-api", "http://127.0.0.1:18090");
        System.setProperty("yuumi.probe", "http://127.0.0.1:18090/generate_204");
        System.setProperty("yuumi.realtime", "http://127.0.0.1:18091");
        try {
            return new BackendStub(18090, 18091, 9109);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean seen(String text) {
        return STUB.seen.stream().anyMatch(line -> line.contains(text));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not reached within 30 s");
            Thread.sleep(100);
        }
    }
}
