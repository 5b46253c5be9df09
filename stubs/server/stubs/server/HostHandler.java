package stubs.server;

/**
 * Part of the stub server (stubs/): the handling of one host that the SDK talks to.
 */
public interface HostHandler {

    /**
     * Answers one request sent to this host. path is the request's path ("/" at least), query its
     * raw query or null, body the bytes posted (empty for a GET). Returns the response body, sent
     * with status 200, or null for a 404.
     */
    byte[] handle(StubServer server, String method, String path, String query, byte[] body) throws Exception;
}
