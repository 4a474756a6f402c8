/*
 * A mutable holder for the values gathered during configuration: the user network SSID and
 * password, the box network SSID and password, the box ID and an error text. Every setter returns
 * the same instance, so calls can be chained. finish() runs the callback given to the constructor,
 * and in ConfigActivity that callback moves to the next page.
 */
package se.bramelix.myheatpump.config;

/** Settings from the config process */
public class ConfigSettings {

    private String networkSSID;
    private String networkPassword;
    private String boxNetworkSSID;
    private String boxNetworkPassword;
    private String boxID;
    private String error;
    /**
     * Run by finish() with no null check, so passing null to the constructor makes finish() throw
     * a NullPointerException.
     */
    private Runnable onFinish;


    public ConfigSettings(Runnable onFinish) {
        this.onFinish = onFinish;
    }


    public String getNetworkSSID() {
        return networkSSID;
    }
    public ConfigSettings setNetworkSSID(String networkSSID) {
        this.networkSSID = networkSSID;
        return this;
    }

    public String getNetworkPassword() {
        return networkPassword;
    }
    public ConfigSettings setNetworkPassword(String networkPassword) {
        this.networkPassword = networkPassword;
        return this;
    }

    public String getBoxNetworkSSID() {
        return boxNetworkSSID;
    }
    public ConfigSettings setBoxNetworkSSID(String boxNetworkSSID) {
        this.boxNetworkSSID = boxNetworkSSID;
        return this;
    }

    public String getBoxNetworkPassword() {
        return boxNetworkPassword;
    }
    public ConfigSettings setBoxNetworkPassword(String boxNetworkPassword) {
        this.boxNetworkPassword = boxNetworkPassword;
        return this;
    }

    public String getBoxID() {
        return this.boxID;
    }
    public ConfigSettings setBoxID(String boxID) {
        this.boxID = boxID;
        return this;
    }

    /**
     * Only null counts as no error, so setError(null) clears a previous error.
     */
    public boolean hasError() {
        return this.error != null;
    }
    public ConfigSettings setError(String error) {
        this.error = error;
        return this;
    }
    public String getError() {
        return this.error;
    }

    public void finish() {
        this.onFinish.run();
    }
}
