package qz;

import qz.utils.ContextBranchYuumi;
import qz.utils.DeviceIdentifier;
import qz.ws.SSEClient;
import qz.ws.WebsocketYuumi;

/**
 * Starts the print service: java -jar backend.jar [BRANCH]. It runs until the process is stopped.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        DeviceIdentifier.saveUUIDToFile();
        if (args.length > 0) {
            ContextBranchYuumi.saveBranchIdToFile(args[0]);
            SSEClient.connectSSEFromSetBranch();
        } else {
            SSEClient.connectSSE();
        }
        new WebsocketYuumi().connect();
        Runtime.getRuntime().addShutdownHook(new Thread(SSEClient::shutdown));
        Thread.currentThread().join();
    }
}
