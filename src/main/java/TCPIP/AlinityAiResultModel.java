package TCPIP;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlinityAiResultModel {
    private static final Pattern SERIAL_PATTERN = Pattern.compile("(?i)\\bM\\d{3,}\\b");

    private AlinityAiResultModel() {
    }

    public static Decision process(String rawMessage) {
        List<String> segments = segments(rawMessage);
        String[] msh = fields(first(segments, "MSH"));
        String messageType = field(msh, 8);
        if (!messageType.contains("OUL^R22")) {
            return new Decision(messageType, "", List.of(), 1d, "Message does not contain Alinity test results");
        }

        String sample = firstField(segments, "SAC", 3);
        if (sample.isBlank()) {
            sample = firstField(segments, "SPM", 2);
        }
        if (sample.isBlank()) {
            sample = firstField(segments, "PID", 3);
        }
        String messageTimestamp = field(msh, 6);
        String finalResult = supplementalFinalResult(segments);
        List<Result> results = new ArrayList<>();
        for (String segment : segments) {
            if (!segment.startsWith("OBX|")) {
                continue;
            }
            String[] obx = fields(segment);
            if (integer(field(obx, 1)) != 1) {
                continue;
            }
            String valueType = field(obx, 2);
            String code = component(field(obx, 3), 1);
            if (code.isBlank()) {
                code = component(field(obx, 3), 0);
            }
            String outcome = field(obx, 5);
            String units = field(obx, 6);
            String timestamp = field(obx, 14);
            if (timestamp.isBlank()) {
                timestamp = messageTimestamp;
            }
            String serialField = field(obx, 18);
            String serial = serial(serialField);
            String flags = field(obx, 8);
            if ("\"\"".equals(flags)) {
                flags = "";
            }
            boolean exception = "CE".equalsIgnoreCase(valueType) || !flags.isBlank();
            String status = exception ? "Exception" : "Result";
            String resultText = outcome + units;
            results.add(new Result(sample, code, outcome, units, resultText, finalResult, timestamp,
                    serial, flags, status, integer(field(obx, 1))));
        }

        double confidence = results.isEmpty() || sample.isBlank() ? 0.45d : 1.0d;
        String rationale = results.isEmpty()
                ? "OUL^R22 recognized but no primary OBX|1 result was found"
                : "Sample identified from SAC/SPM/PID and primary result identified from OBX|1";
        return new Decision(messageType, sample, List.copyOf(results), confidence, rationale);
    }

    private static List<String> segments(String rawMessage) {
        String normalized = rawMessage == null ? "" : rawMessage
                .replace("\u000B", "")
                .replace("\u001C", "")
                .replace('\n', '\r');
        List<String> output = new ArrayList<>();
        for (String segment : normalized.split("\r")) {
            String trimmed = segment.trim();
            if (!trimmed.isEmpty()) {
                output.add(trimmed);
            }
        }
        return output;
    }

    private static String first(List<String> segments, String prefix) {
        String target = prefix + "|";
        for (String segment : segments) {
            if (segment.startsWith(target)) {
                return segment;
            }
        }
        return "";
    }

    private static String firstField(List<String> segments, String segmentName, int index) {
        return field(fields(first(segments, segmentName)), index);
    }

    private static String supplementalFinalResult(List<String> segments) {
        for (String segment : segments) {
            if (!segment.startsWith("OBX|")) {
                continue;
            }
            String[] obx = fields(segment);
            if (integer(field(obx, 1)) != 2) {
                continue;
            }
            String value = field(obx, 5);
            String upper = value.toUpperCase();
            if (upper.contains("NOT DETECTED")) {
                return "Not Detected";
            }
            if (upper.contains("DETECTED")) {
                return "Detected";
            }
            if (!value.isBlank()) {
                return value;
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

    private static String component(String field, int index) {
        String[] parts = field == null ? new String[0] : field.split("\\^", -1);
        return field(parts, index);
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private static String serial(String instrumentField) {
        Matcher matcher = SERIAL_PATTERN.matcher(instrumentField == null ? "" : instrumentField);
        return matcher.find() ? matcher.group() : instrumentField;
    }

    public record Decision(String messageTrigger, String sampleId, List<Result> results,
                           double confidence, String rationale) {
    }

    public record Result(String sampleId, String testCode, String value, String units,
                         String resultText, String finalResult, String dateTime,
                         String analyzerSerial, String flags, String status, int obxSequence) {
    }
}
