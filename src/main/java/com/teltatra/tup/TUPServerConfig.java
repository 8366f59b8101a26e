/*
 * Returns the same primary and retry addresses for every environment and request, and no RSA
 * public key.
 */
package com.teltatra.tup;

public class TUPServerConfig {

    public TUPRSAPublicKey getRsaPublicKey() {
        return null;
    }

    public TUPServer getServer(int environment, ATUPRequest request) {
        TUPServer server = new TUPServer();
        server.retryServer("http://backup-server.example");
        server.server("http://primary-server.example");
        return server;
    }
}
