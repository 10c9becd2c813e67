/*
 * Static timing and socket helpers. A static initializer looks up a System method by reflection
 * and, when it is found, anchors currentMillis to it at a millisecond tick edge; otherwise
 * currentMillis is plain System.currentTimeMillis. awaitTick, estimateTime and tickResolution spin
 * on currentMillis to find tick edges and positions within a tick. The other methods read or raise
 * socket buffer sizes by reflection, build byte arrays with no repeated adjacent pair per block,
 * set connection options and do simple string work.
 */
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Random;

public  class Timing {
    private static Random random = new Random(System.currentTimeMillis());
    private static Method nanoTimeMethod;
    private static long baseMillis;
    private static long baseNanos;
    
    public static long estimateTime() {
        long start = currentMillis();
        int cnt1 = 0;
        long cur;
        
        // cnt1 counts spins from entry to the first tick edge, and cnt2 then counts spins across
        // one whole tick.
        for (; (cur = currentMillis()) == start; cnt1++) {
        }
        
        int cnt2 = 0;
        long end;
        do {
            end = currentMillis();
            if (cur != end)
                break;
            cnt2++;
        } while (true);

        int incr1 = (int)(cur-start);
        int incr2 = (int)(end-cur);
        if (incr1 <= 0 || incr2 <= 0)
            return start;
        
        // estimated is the spin count for an incr1-long interval, and cnt1*incr1/estimated turns
        // the spins before the first edge into milliseconds. Example: incr1 = incr2 = 10, cnt2 =
        // 1000 and cnt1 = 300 give estimated 1000 and a result of cur - 3; the subtraction is
        // capped at one tick.
        int estimated = incr1*cnt2/incr2;
        return estimated <= 0
                ? start : cur-Math.min(incr1, cnt1*incr1/estimated);
    }
    
    private static byte[] randomBlock() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int last = 0;
        // mask[a][b] records that byte b has already followed byte a, so no adjacent pair repeats
        // within a block; with 65536 possible pairs a block never exceeds 65536 bytes.
        boolean[][] mask = new boolean[256][256];
        
        for (int i = 0; i < 0x30000; i++) {
            int cur = random.nextInt() & 0xff;
            // Up to seven consecutive values from the random start are tried, each accepted only
            // if its pair with the previous byte is new.
            for (int incr = 0; incr < 7; incr++) {
                int val = (cur+incr) & 0xff;
                if (!mask[last][val]) {
                    baos.write(val);
                    mask[last][val] = true;
                    last = val;
                }
            }
        }
        
        return baos.toByteArray();
    }
    public static int getReceiveBufferSize(Socket socket) {
        try {
            Method method = socket.getClass().getMethod(decodeString(
                                                            "<>/Q>@>:->a.==>1P:)>"));
            // Any failure, including a missing method, yields 0.
            return ((Integer)method.invoke(socket)).intValue();
        } catch (Throwable exc) {
            return 0;
        }
    }
    
    public static int getSendBufferSize(Socket socket) {
        try {
            Method method = socket.getClass().getMethod(decodeString(
                                                            "<>/P>5?a.==>1P:)>"));
            return ((Integer)method.invoke(socket)).intValue();
        } catch (Throwable exc) {
            return 0;
        }
    }
    
    public static int tickResolution() {
        long last = awaitTick();
        // Starting at 100 caps the result at 100; the smallest gap among ten tick edges is taken
        // and raised to at least 1.
        int estimate = 100;
        for (int cnt = 0; cnt < 10; cnt++) {
            long cur = awaitTick();
            estimate = Math.min(estimate, (int)(cur-last));
            last = cur;
        }
        
        return Math.max(1, estimate);
    }
    
    public static byte[] randomBytes(int sz) {
        byte[] bytes = new byte[sz];
        // Blocks vary in length, so each copy takes only what still fits; sz 0 returns an empty
        // array.
        for (int base = 0; base < bytes.length;) {
            byte[] chunk = randomBlock();
			int length = Math.min(bytes.length-base, chunk.length);
            System.arraycopy(chunk, 0, bytes, base, length);
            base += length;
        }
        return bytes;
    }
    
    private static long readNanoTime() {
        if (nanoTimeMethod != null)
            try {
                // Returns 0 when the method was not found or the call fails, which leaves
                // currentMillis on the system clock path.
                return ((Long)nanoTimeMethod.invoke(null)).longValue();
            } catch (Throwable throwable) {
            }
        return 0L;
    }

    public static URLConnection configureConnection(URLConnection conn) {
        conn.setUseCaches(false);
        conn.setRequestProperty(decodeString("`B@;>v`45/147"),
                                decodeString("54v@B@;>"));
        return conn;
    }
    
    public static void setReceiveBufferSize(Socket socket, int sz) {
        // Only raises the size; a request at or below the current reading, or a failed call,
        // changes nothing.
        if (sz > getReceiveBufferSize(socket))
            try {
                Method method = socket.getClass().getMethod(
                                    decodeString("0>/Q>@>:->a.==>1P:)>"),
                                    new Class[] { Integer.TYPE });
                method.invoke(socket, new Object[] { new Integer(sz) });
            } catch (Throwable exc) {
            }	
    }
    
    public static void setSendBufferSize(Socket socket, int sz) {
        if (sz > getSendBufferSize(socket))
            try {
                Method method = socket.getClass().getMethod(
                                    decodeString("0>/P>5?a.==>1P:)>"),
                                    new Class[] { Integer.TYPE });
                method.invoke(socket, new Object[] { new Integer(sz) });
            } catch (Throwable exc) {
            }	
    }

    public static byte[] toBytes(String str) {
        if (str != null) {
            byte[] bytes = new byte[str.length()];
            // This String.getBytes overload keeps only the low 8 bits of each char.
            str.getBytes(0, bytes.length, bytes, 0);
            return bytes;
        }
        return null;
    }
    
    public static String replaceUpTo(String str, String s1, String s2) {
        // Each pass replaces the first match in the current string, so text inserted from s2 can
        // be matched again, and the cap of ten passes bounds that. Example: ("aaa", "a", "b")
        // gives "bbb".
        for (int cnt = 0; cnt < 10; cnt++) {
            int begin = str.indexOf(s1);
            if (begin >= 0) {
                str = str.substring(0, begin)+s2+str.substring(begin+s1.length());
            } else
                break;
        }
        return str;
    }
    
    public static long awaitTick() {
        long cur = currentMillis();
        long last;
        do {
            last = currentMillis();
        } while (last == cur);
        
        return last;
    }
    
    public static long currentMillis() {
        // baseNanos is 0 until initTimer records a nonzero reading, so calls made during
        // initialization use the system clock.
        return baseNanos != 0L
                ? baseMillis+(readNanoTime()-baseNanos)/1000000L
                : System.currentTimeMillis();
    }
    private static void initTimer() {
        try {
            nanoTimeMethod = System.class.getMethod(decodeString("5B54O:6>"));
        } catch (Throwable throwable) {
        }
        
        // Spins to a fresh millisecond edge before sampling, so baseMillis and baseNanos mark the
        // same instant as closely as the clock allows.
        long millis = currentMillis();
        long last;
        do {
            last = currentMillis();
        } while (millis == last);
        baseNanos = readNanoTime();
        baseMillis = last;
    }
    /**
     * Same printable-char mapping as in LatencyProbe, with 10184701 as the constant.
     */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= 32 && c <= 126)
                chars[i] = (char)(32 + (10184701-c)%95);
        }
        return new String(chars);
    }
    
    static {
        // Runs once when the class loads, before any other class can call currentMillis.
        initTimer();
    }
}
