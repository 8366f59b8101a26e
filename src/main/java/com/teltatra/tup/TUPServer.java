/*
 * Holds a primary server address and a retry address, each set through a chaining setter and read
 * through a getter of the same name.
 */
package com.teltatra.tup;

public class TUPServer {

    private String serverAddress;
    private String retryServerAddress;

    public TUPServer retryServer(String server) {
        retryServerAddress = server;

        return this;
    }

    public String retryServer() {
        return retryServerAddress;
    }

    public TUPServer server(String server) {
        serverAddress = server;

        return this;
    }

    public String server() {
        return serverAddress;
    }
}
