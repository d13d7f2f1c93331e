package open.lpd.printclient;

import java.util.List;

/**
 * Jackson fills this from remote JSON through the no-argument constructor and setters. Both fields
 * stay null when absent.
 */
public class RemoteConfiguration {
    private List<String> servers; // "Console name|console URL"
    private String message;

    public RemoteConfiguration() {
    }

    // Getter for servers
    public List<String> getServers() {
        return servers;
    }

    // Setter for servers
    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    // Getter for message
    public String getMessage() {
        return message;
    }

    // Setter for message
    public void setMessage(String message) {
        this.message = message;
    }
}
