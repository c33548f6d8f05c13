/*
 * Serves requests with one new thread per accepted socket. Each thread reads until end of stream,
 * passes the whole byte array to SnapshotAgent.handle and writes back whatever it returns. The
 * socket closes when the thread finishes. Errors on accept or in a thread are only logged, and the
 * accept loop keeps going.
 */
package newagent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import QuadeFen.SnapshotAgent;

/**
 * Accepts the management server's connections. Each carries one request: the client writes it
 * and shuts its output; the reply from SnapshotAgent.handle is written back and the connection
 * closed. No code here holds this object's lock while calling handle, which takes the
 * SnapshotAgent lock first.
 */
public class ConnectionManager implements Runnable
{
    static Logger log = Logger.getLogger("agent_log");

    private final ServerSocket server;
    private final SnapshotAgent snap;

    public ConnectionManager(ServerSocket server, SnapshotAgent snap)
    {
        this.server = server;
        this.snap = snap;
    }

    public void run()
    {
        while (true) {
            try {
                final Socket con = server.accept();
                // One thread per connection with no limit, so concurrent requests reach handle at
                // the same time.
                new Thread(() -> serve(con)).start();
            } catch (IOException e) {
                log.debug("", e);
            }
        }
    }

    private void serve(Socket con)
    {
        try (Socket c = con) {
            // readAllBytes returns only at end of stream, so a client must shut its output, as
            // Send and AgentTest do, or this thread waits forever.
            byte[] msg = c.getInputStream().readAllBytes();
            byte[] ret = snap.handle(msg, msg.length);
            // A null reply closes the socket with nothing written, and the client reads zero
            // bytes.
            if (ret != null)
                c.getOutputStream().write(ret);
        } catch (Exception e) {
            log.debug("", e);
        }
    }
}
