package qz.utils;

public class SuspendDetector {
    private long lastCheck = System.currentTimeMillis();

    /**
     * Each call resets the reference time. The first call measures from construction.
     */
    public boolean checkIfResumed() {
        long now = System.currentTimeMillis();
        long diff = now - lastCheck;
        lastCheck = now;
        return diff > 60_000; // más de 60s de "salto" => probablemente suspendió
    }
}
