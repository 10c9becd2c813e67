import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

public class LatencyProbeTest {
    private static ServerSocket openServer() throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    while (true)
                        server.accept().close();
                } catch (IOException exc) {
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static int firstNumber(String line) {
        return Integer.parseInt(line.replaceAll("\\D+", " ").trim().split(" ")[0]);
    }

    @Test
    public void reportsEachConnectThenTheSmallestWithAddressAndPort() throws Exception {
        ServerSocket server = openServer();
        final Vector messages = new Vector();
        try {
            int latency = new LatencyProbe().measureLatency(new MessageListener() {
                public void onMessage(String message) {
                    messages.addElement(message);
                }
            }, new URL("http://127.0.0.1:" + server.getLocalPort() + "/"));

            assertTrue(latency > 0);
            assertEquals(4, messages.size());
            int smallest = Integer.MAX_VALUE;
            for (int i = 0; i < 3; i++)
                smallest = Math.min(smallest, firstNumber((String)messages.elementAt(i)));
            assertEquals(smallest, latency);
            String summary = (String)messages.lastElement();
            assertTrue(summary, summary.contains("127.0.0.1"));
            assertTrue(summary, summary.contains(String.valueOf(server.getLocalPort())));
        } finally {
            server.close();
        }
    }

    @Test
    public void laterFailedConnectsKeepTheSmallestSuccessfulTime() throws Exception {
        final ServerSocket server = openServer();
        final Vector messages = new Vector();
        // Closing the server on the first progress line makes the two remaining connects fail.
        int latency = new LatencyProbe().measureLatency(new MessageListener() {
            public void onMessage(String message) {
                messages.addElement(message);
                try {
                    server.close();
                } catch (IOException exc) {
                }
            }
        }, new URL("http://127.0.0.1:" + server.getLocalPort() + "/"));

        assertEquals(2, messages.size());
        assertEquals(firstNumber((String)messages.firstElement()), latency);
    }

    @Test
    public void nothingListeningGivesZeroAndNoMessage() throws Exception {
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        final Vector messages = new Vector();

        int latency = new LatencyProbe().measureLatency(new MessageListener() {
            public void onMessage(String message) {
                messages.addElement(message);
            }
        }, new URL("http://127.0.0.1:" + port + "/"));

        assertEquals(0, latency);
        assertTrue(messages.isEmpty());
    }
}
