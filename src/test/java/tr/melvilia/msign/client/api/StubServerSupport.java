package tr.melvilia.msign.client.api;

import stub.signart.StubServer;

/** Starts the SignArt server stand-in of stubs/server once for all tests, on a free loopback port. */
public final class StubServerSupport {
    private static StubServer server;

    private StubServerSupport() {
    }

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0, StubServer.DEFAULT_SETTINGS);
        }
        return server;
    }

    /** A client logged in as the settings file's API user. */
    public static SignArtClientAPI loggedInClient() throws Exception {
        SignArtClientAPI api = new SignArtClientAPI();
        api.setSignArtUrl(server().getBaseUrl());
        api.loginSignArt("signart", "signart-pass");
        return api;
    }
}
