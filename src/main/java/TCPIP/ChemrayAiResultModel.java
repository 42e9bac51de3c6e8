package TCPIP;

import java.util.ArrayList;
import java.util.List;

public final class ChemrayAiResultModel {

    public record Result(String sampleId, String patientName, String testCode, String value, String units,
                         String referenceRange, String flags, String status, String resultDateTime, int obxSequence) {
    }

    public record Decision(String messageTrigger, String sampleId, String patientName, List<Result> results,
                           double confidence, String rationale) {
    }

    private ChemrayAiResultModel() {
    }

    public static List<String> splitMessages(String input) {
        List<String> messages = new ArrayList<>();
        if (input == null || input.isBlank()) {
            return messages;
        }

        // Messages are separated by the MLLP end block (FS); start block and STX/ETX/ETB framing are stripped.
        String[] framedMessages = input.split("\u001C", -1);
        for (String framedMessage : framedMessages) {
            String cleaned = framedMessage.replace("\u000B", "")
                    .replace("\u0002", "")
                    .replace("\u0003", "")
                    .replace("\u0017", "")
                    .trim();
            if (!cleaned.isBlank() && cleaned.contains("MSH|")) {
                messages.add(cleaned);
            }
        }

        // No MSH-bearing frame found: treat the whole input as a single message.
        if (messages.isEmpty()) {
            String cleaned = input.replace("\u000B", "").replace("\u001C", "").trim();
            if (!cleaned.isBlank()) {
                messages.add(cleaned);
            }
        }
        return List.copyOf(messages);
    }

    public static List<Decision> processBatch(String input) {
        List<Decision> decisions = new ArrayList<>();
        for (String message : splitMessages(input)) {
            decisions.add(process(message));
        }
        return List.copyOf(decisions);
    }

    public static Decision process(String message) {
        List<String> segments = segments(message);
        String[] msh = fields(first(segments, "MSH"));
        String trigger = field(msh, 8);
        if (!trigger.contains("ORU^R01")) {
            return new Decision(trigger, "", "", List.of(), 1.0, "Message is not a Chemray ORU^R01 result");
        }

        String[] obr = fields(first(segments, "OBR"));
        String[] pid = fields(first(segments, "PID"));
        String patientName = component(field(pid, 5), 0);
        String sampleId = firstNonBlank(patientName, field(obr, 3), field(pid, 3));
        String fallbackDateTime = firstNonBlank(field(obr, 7), field(obr, 14), field(msh, 6));

        List<Result> extracted = new ArrayList<>();
        for (String segment : segments) {
            if (!segment.startsWith("OBX|")) {
                continue;
            }
            String[] obx = fields(segment);
            String standardIdentifier = field(obx, 3);
            String chemrayIdentifier = field(obx, 4);
            String testCode = identifier(firstNonBlank(chemrayIdentifier, standardIdentifier));
            String value = field(obx, 5);
            if (testCode.isBlank()) {
                continue;
            }
            extracted.add(new Result(
                    sampleId,
                    patientName,
                    testCode,
                    value,
                    field(obx, 6),
                    field(obx, 7),
                    field(obx, 8),
                    field(obx, 11),
                    firstNonBlank(field(obx, 14), fallbackDateTime),
                    integer(field(obx, 1))
            ));
        }

        double confidence = !sampleId.isBlank() && !extracted.isEmpty() ? 1.0 : 0.45;
        String rationale = extracted.isEmpty()
                ? "ORU^R01 recognized but no Chemray OBX test identifiers were found"
                : "Patient ID identified from PID-5 (OBR-3/PID-3 fallback) and Chemray tests normalized from OBX-4 with OBX-3 fallback";

        return new Decision(trigger, sampleId, patientName, List.copyOf(extracted), confidence, rationale);
    }

    private static List<String> segments(String message) {
        String cleaned = message == null ? "" : message
                .replace("\u000B", "")
                .replace("\u001C", "")
                .replace("\u0002", "")
                .replace("\u0003", "")
                .replace("\u0017", "")
                .replace('\n', '\r');

        List<String> result = new ArrayList<>();
        for (String raw : cleaned.split("\r")) {
            String segment = raw.trim();
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    private static String first(List<String> segments, String name) {
        String prefix = name + "|";
        for (String segment : segments) {
            if (segment.startsWith(prefix)) {
                return segment;
            }
        }
        return "";
    }

    private static String[] fields(String segment) {
        return segment == null ? new String[0] : segment.split("\\|", -1);
    }

    private static String field(String[] fields, int index) {
        return index >= 0 && index < fields.length ? fields[index].trim() : "";
    }

    private static String component(String value, int index) {
        return field(value == null ? new String[0] : value.split("\\^", -1), index);
    }

    private static String identifier(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        for (String component : value.split("\\^", -1)) {
            if (!component.isBlank()) {
                return component.trim();
            }
        }
        return "";
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static int integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
