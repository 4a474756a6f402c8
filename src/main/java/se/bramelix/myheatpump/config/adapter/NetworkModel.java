/*
 * Holds the SSID, signal level and frequency of one wifi network, none of which change after
 * construction. Two models are equal only when all three values match.
 */
package se.bramelix.myheatpump.config.adapter;

/** Holds data about a wifi network */
public class NetworkModel {

    private static String TAG = "NetworkModel";

    private final String ssid;
    private final int level;
    private final int frequency;

    /**
     * The arguments come in the order frequency, then level, which is not the order of the fields,
     * so callers must not swap them.
     */
    public NetworkModel(String ssid, int frequency, int level) {
        this.ssid = ssid;
        this.frequency = frequency;
        this.level = level;
    }

    public String getSSID() {
        return ssid;
    }
    public int getLevel() {
        return level;
    }
    public int getFrequency() {
        return frequency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkModel that = (NetworkModel) o;

        // Equality needs all three values to match: the same SSID seen again at -55 instead of -60
        // counts as a different model.
        if (!ssid.equals(that.ssid)) return false;
        if (frequency != that.frequency) return false;
        return level == that.level;
    }
}
