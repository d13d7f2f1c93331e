/*
 * Holds the client's settings: a list of web service configurations, a message string and a
 * default site location, each read and set through its own accessor pair.
 */
package open.lpd.printclient;

import java.util.List;

public class Configuration {
    /**
     * Null until the setter is called, because the no-argument constructor fills nothing.
     */
    private List<WebServiceConfig> webServiceConfigs; // List of web service configurations
    private String message;
    private String defaultSiteLocation;

    public Configuration() {
    }

    // Getter for webServiceConfigs
    public List<WebServiceConfig> getWebServiceConfigs() {
        return webServiceConfigs;
    }

    // Setter for webServiceConfigs
    public void setWebServiceConfigs(List<WebServiceConfig> webServiceConfigs) {
        this.webServiceConfigs = webServiceConfigs;
    }

    @Override
    public String toString() {
        // Only the web service list appears in the text; message and default site location are
        // left out.
        return "Configuration{" +
                "webServiceConfigs=" + webServiceConfigs +
                '}';
    }

    // Getter for message
    public String getMessage() {
        return message;
    }

    // Setter for message
    public void setMessage(String message) {
        this.message = message;
    }

    public String getDefaultSiteLocation() {
        return defaultSiteLocation;
    }

    public void setDefaultSiteLocation(String siteLocation) {
        this.defaultSiteLocation = siteLocation;
    }
}
