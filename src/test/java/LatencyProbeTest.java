/*
 * Checks LatencyProbe.measureLatency against loopback servers the tests open themselves: one
 * accepts and closes every connection, one is closed mid-run from inside the listener, and one is
 * closed before the run. Each test gets an ephemeral port from bindLoopback, runs measure against
 * it, and checks the returned latency against the lines a Recorder collected, whose leading number
 * numberIn pulls out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

public class LatencyProbeTest {
    /**
     * Collects every listener message in order, so tests can count the lines and compare the
     * numbers in them with the returned latency.
     */
    static class Recorder extends Vector implements MessageListener {
        public void onMessage(String message) {
            addElement(message);
        }

        int numberIn(int index) {
            return Integer.parseInt(((String)elementAt(index)).replaceAll("\\D+", " ").trim()
                                    .split(" ")[0]);
        }
    }

    private static ServerSocket bindLoopback() throws IOException {
        // Port 0 lets the system pick a free port, read back with getLocalPort; the backlog is 50
        // and only the loopback address is bound.
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static ServerSocket openServer() throws IOException {
        final ServerSocket server = bindLoopback();
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    // Accepts and at once closes each connection; the loop ends only when accept
                    // throws, which closing the server causes.
                    while (true)
                        server.accept().close();
                } catch (IOException exc) {
                }
            }
        };
        // As a daemon, the acceptor cannot keep the test JVM alive if it is still blocked in
        // accept.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static int measure(Recorder recorder, int port) throws IOException {
        return new LatencyProbe().measureLatency(recorder,
                                                 new URL("http://127.0.0.1:" + port + "/"));
    }

    @Test
    public void reportsEachConnectThenTheSmallestWithAddressAndPort() throws Exception {
        ServerSocket server = openServer();
        Recorder messages = new Recorder();
        int latency = measure(messages, server.getLocalPort());
        server.close();

        assertTrue(latency > 0);
        // Three per-connect lines plus a summary line; the returned latency must equal the
        // smallest of the three connect times.
        assertEquals(4, messages.size());
        assertEquals(Math.min(messages.numberIn(0), Math.min(messages.numberIn(1),
                                                             messages.numberIn(2))), latency);
        String summary = (String)messages.lastElement();
        assertTrue(summary, summary.contains("127.0.0.1"));
        assertTrue(summary, summary.contains(String.valueOf(server.getLocalPort())));
    }

    @Test
    public void laterFailedConnectsKeepTheSmallestSuccessfulTime() throws Exception {
        // No acceptor: a thread blocked in accept would keep the socket listening after close.
        // Closing the server on the first progress line makes the two remaining connects fail.
        final ServerSocket server = bindLoopback();
        Recorder messages = new Recorder() {
            public void onMessage(String message) {
                super.onMessage(message);
                try {
                    server.close();
                } catch (IOException exc) {
                }
            }
        };
        int latency = measure(messages, server.getLocalPort());

        // Only the first connect succeeds, so just two lines arrive and the result is the time
        // from the first.
        assertEquals(2, messages.size());
        assertEquals(messages.numberIn(0), latency);
    }

    @Test
    public void nothingListeningGivesZeroAndNoMessage() throws Exception {
        ServerSocket closed = bindLoopback();
        closed.close();
        Recorder messages = new Recorder();

        // With the port already closed every connect fails, so the result is 0 and the listener is
        // never called.
        assertEquals(0, measure(messages, closed.getLocalPort()));
        assertTrue(messages.isEmpty());
    }
}
