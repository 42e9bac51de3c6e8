/*
 * Saves a machine and a GLU result in H2, starts the Check-And-Post-Results thread and waits for a
 * fake LIS at /api/machine-results to receive that result as JSON.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dbConnection.H2Connection;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ResultCheckerTest {

    @Test
    void aSavedResultIsPostedToTheLisByTheRunningResultChecker() throws Exception {
        try (FakeLis lis = new FakeLis("/api/machine-results", "")) {
            String machineId = new H2Connection().saveMachine(new Machines("", "Checker Analyzer", "", "", "", "127.0.0.1", "0",
                    "SOCKET", "", "", "", "", ""));
            H2Connection.saveOtherMachineResultWithoutParameter("GLU", "", "5.1", LocalDate.now().toString(), machineId,
                    "CHK-1", "", "", "", "", "");
            new MyThread("Check-And-Post-Results").start();

            String payload;
            do {
                // Other payloads, such as older results in the shared database, are skipped; each
                // poll waits up to 45 s, and null ends the loop as a failure.
                payload = lis.received.poll(45, TimeUnit.SECONDS);
            } while (payload != null && !payload.contains("CHK-1"));
            assertTrue(payload != null && payload.contains("\"test_code\":\"GLU\"") && payload.contains("\"value\":\"5.1\""),
                    "payload: " + payload);
        }
    }
}
