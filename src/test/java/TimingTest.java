/*
 * Checks Timing's static helpers, one group per test: the millisecond clock and its tick and
 * estimate calls, randomBytes, the socket buffer getters and setters, connection setup, and two
 * string helpers. Each test compares Timing's results with the platform's own: System.nanoTime,
 * the Socket buffer sizes and URLConnection properties.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

public class TimingTest {
    @Test
    public void clockAdvancesWithRealTime() throws Exception {
        long nanos = System.nanoTime();
        long before = Timing.currentMillis();
        Thread.sleep(200);
        long elapsed = Timing.currentMillis()-before;
        long realElapsed = (System.nanoTime()-nanos)/1000000L;
        // After a 200 ms sleep the clock must show at least 190 ms and differ from the nanoTime
        // span by at most 50 ms.
        assertTrue(elapsed >= 190 && Math.abs(elapsed-realElapsed) <= 50);

        before = Timing.currentMillis();
        // awaitTick must return only after the clock has moved past the reading taken just before.
        assertTrue(Timing.awaitTick() > before);
        int resolution = Timing.tickResolution();
        assertTrue(resolution >= 1 && resolution <= 100);
        before = Timing.currentMillis();
        long estimate = Timing.estimateTime();
        long after = Timing.currentMillis();
        // estimateTime must fall between clock readings taken just before and just after the call.
        assertTrue(before <= estimate && estimate <= after);
    }

    @Test
    public void randomBytesGivesExactlyTheLengthAsked() {
        assertEquals(0, Timing.randomBytes(0).length);
        // 70000 is larger than 65536, the number of possible byte pairs, so lengths past a single
        // block must also come out exact.
        assertEquals(70000, Timing.randomBytes(70000).length);
        byte[] bytes = Timing.randomBytes(20000);
        assertEquals(20000, bytes.length);
        // Within one block each ordered pair of neighbouring bytes occurs at most once.
        boolean[] seen = new boolean[65536];
        // A 20000-byte array has 19999 neighbouring pairs, well under 65536, so any repeated pair
        // is a failure.
        for (int i = 1; i < bytes.length; i++) {
            int pair = (bytes[i-1] & 0xff) << 8 | (bytes[i] & 0xff);
            assertFalse(seen[pair]);
            seen[pair] = true;
        }
    }

    @Test
    public void bufferSettersOnlyRaiseTheSize() throws Exception {
        Socket socket = new Socket();
        try {
            int receive = socket.getReceiveBufferSize();
            int send = socket.getSendBufferSize();
            assertEquals(receive, Timing.getReceiveBufferSize(socket));
            assertEquals(send, Timing.getSendBufferSize(socket));

            // A size of 1 is below the current size, so both setters must leave the sockets' sizes
            // as they were.
            Timing.setReceiveBufferSize(socket, 1);
            Timing.setSendBufferSize(socket, 1);
            assertEquals(receive, socket.getReceiveBufferSize());
            assertEquals(send, socket.getSendBufferSize());

            Timing.setReceiveBufferSize(socket, receive+4096);
            Timing.setSendBufferSize(socket, send+4096);
            // Raising by 4096 must give at least the requested size; the system may give more.
            assertTrue(socket.getReceiveBufferSize() >= receive+4096);
            assertTrue(socket.getSendBufferSize() >= send+4096);
        } finally {
            socket.close();
        }
    }

    @Test
    public void configureConnectionBypassesCaches() throws Exception {
        URLConnection conn = new URL("http://127.0.0.1/").openConnection();
        // Must return the same connection object, with caching off and exactly one request
        // property set.
        assertTrue(conn == Timing.configureConnection(conn));
        assertFalse(conn.getUseCaches());
        assertEquals(1, conn.getRequestProperties().size());
    }

    @Test
    public void stringHelpers() {
        // The result keeps only the low byte of each char: U+0142 becomes 0x42.
        assertArrayEquals(new byte[] { 0x41, 0x42 }, Timing.toBytes("A\u0142"));
        assertNull(Timing.toBytes(null));
        assertEquals("a+b+c", Timing.replaceUpTo("a-b-c", "-", "+"));
        // Eleven x's rather than "xx" shows that the replacement is applied again to its own
        // output, not done in a single pass.
        assertEquals("xxxxxxxxxxx", Timing.replaceUpTo("x", "x", "xx"));
    }
}
