/*
 * Turns the stored address text of a machine into a list of host/port endpoints, and turns
 * endpoints back into text. A value may hold several entries separated by line breaks, commas or
 * semicolons. Each entry is read as host:port, as a bare port or as a bare host. The separate port
 * value is used only when that yields nothing, and the format methods write one endpoint per line
 * so the same split reads them back.
 */
package utilities;

import java.util.ArrayList;
import java.util.List;

public final class NetworkEndpointParser {

    private NetworkEndpointParser() {
        // Utility class
    }

    public static final class Endpoint {
        private final String host;
        private final int port;

        public Endpoint(String host, int port) {
            this.host = host == null ? "" : host.trim();
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String toHostPort() {
            if (host.isBlank() && port > 0) {
                return String.valueOf(port);
            }
            if (port > 0) {
                return host + ":" + port;
            }
            return host;
        }
    }

    public static List<Endpoint> parse(String ipAddressValue, String portValue) {
        List<Endpoint> endpoints = parseMultiEndpointValue(ipAddressValue);
        if (!endpoints.isEmpty()) {
            return endpoints;
        }

        String host = ipAddressValue == null ? "" : ipAddressValue.trim();
        int port = parsePort(portValue);
        if (host.isBlank() && port <= 0) {
            return endpoints;
        }

        endpoints.add(new Endpoint(host, port));
        return endpoints;
    }

    public static List<Endpoint> parseMultiEndpointValue(String rawValue) {
        List<Endpoint> endpoints = new ArrayList<>();

        if (rawValue == null || rawValue.isBlank()) {
            return endpoints;
        }

        // Runs of separators collapse into one split; a leading separator yields an empty first
        // piece, which the blank check below skips.
        String[] candidates = rawValue.split("[\\r\\n,;]+");
        for (String candidate : candidates) {
            String normalized = candidate == null ? "" : candidate.trim();
            if (normalized.isBlank()) {
                continue;
            }
            Endpoint endpoint = parseCandidate(normalized);
            if (endpoint != null) {
                endpoints.add(endpoint);
            }
        }

        return endpoints;
    }

    public static String formatForEditor(String ipAddressValue, String portValue) {
        List<Endpoint> endpoints = parse(ipAddressValue, portValue);
        if (endpoints.isEmpty()) {
            return "";
        }

        List<String> lines = new ArrayList<>();
        for (Endpoint endpoint : endpoints) {
            lines.add(endpoint.toHostPort());
        }
        return String.join(System.lineSeparator(), lines);
    }

    public static String formatForStorage(List<Endpoint> endpoints) {
        if (endpoints == null || endpoints.isEmpty()) {
            return "";
        }
        List<String> values = new ArrayList<>();
        for (Endpoint endpoint : endpoints) {
            if (endpoint == null) {
                continue;
            }
            String hostPort = endpoint.toHostPort();
            if (!hostPort.isBlank()) {
                values.add(hostPort);
            }
        }
        return String.join(System.lineSeparator(), values);
    }

    private static Endpoint parseCandidate(String candidate) {
        // Only the text after the last colon is tried as the port; a trailing colon, as in
        // "host:", skips this branch.
        int separatorIndex = candidate.lastIndexOf(':');
        if (separatorIndex > -1 && separatorIndex < candidate.length() - 1) {
            String host = candidate.substring(0, separatorIndex).trim();
            int port = parsePort(candidate.substring(separatorIndex + 1).trim());
            if (port > 0) {
                return new Endpoint(host, port);
            }
        }

        // A candidate that is just a positive number becomes a port with an empty host; "0" or
        // "-5" fall through and are kept as host text.
        int portOnly = parsePort(candidate);
        if (portOnly > 0) {
            return new Endpoint("", portOnly);
        }

        // Anything else is kept whole as a host with port -1, so this method never returns null.
        return new Endpoint(candidate, -1);
    }

    /**
     * Returns -1 for null, blank or non-numeric text; any int passes through, including zero,
     * negatives and values above 65535, and callers treat only positive values as ports.
     */
    private static int parsePort(String value) {
        if (value == null || value.isBlank()) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
