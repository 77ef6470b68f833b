package common;

/**
 * Tells whether an ad network is named in a comma-separated list of networks.
 */
public final class NetworkFilter {
    private NetworkFilter() {
    }

    /**
     * Names compare without case and surrounding spaces; a null name or an empty list matches
     * nothing.
     */
    public static boolean matches(String networkName, String filter) {
        if (networkName == null || filter == null) return false;
        for (String name : filter.split(",")) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty() && trimmed.equalsIgnoreCase(networkName.trim())) return true;
        }
        return false;
    }
}
