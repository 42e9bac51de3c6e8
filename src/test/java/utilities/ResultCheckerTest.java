package utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dbConnection.H2Connection;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ResultCheckerTest {

    @Test
    void aSavedResultIsPostedToTheLisByTheRunningResultChecker() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer lis = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lis.createContext("/api/machine-results", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        lis.start();
        H2Connection h2 = new H2Connection();
        try {
            h2.saveSetting("ALIS_IP", "http://127.0.0.1:" + lis.getAddress().getPort());
            String machineId = h2.saveMachine(new Machines("", "Checker Analyzer", "", "", "", "127.0.0.1", "0",
                    "SOCKET", "", "", "", "", ""));
            H2Connection.saveOtherMachineResultWithoutParameter("GLU", "", "5.1", LocalDate.now().toString(), machineId,
                    "CHK-1", "", "", "", "", "");
            new MyThread("Check-And-Post-Results").start();

            String payload;
            do {
                payload = received.poll(45, TimeUnit.SECONDS);
            } while (payload != null && !payload.contains("CHK-1"));
            assertTrue(payload != null && payload.contains("\"test_code\":\"GLU\"") && payload.contains("\"value\":\"5.1\""),
                    "payload: " + payload);
        } finally {
            h2.saveSetting("ALIS_IP", "http://127.0.0.1:8088");
            lis.stop(0);
        }
    }
}
