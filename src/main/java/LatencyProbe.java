/*
 * Measures TCP connect latency to a URL's host on a worker thread. measureLatency stores the
 * listener and URL in fields, starts run() on a new thread and waits for it. run resolves the
 * host, makes one untimed warm-up connect, then up to three timed connects through measureConnect,
 * and keeps the smallest positive time in latency. The caller clears the running flag, which both
 * ends the loop and silences messages once waiting stops; startTime is written by both threads.
 */
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public  class LatencyProbe implements Runnable {
    private volatile boolean running;
    private MessageListener listener;
    private URL url;
    private long startTime;
    private int latency = 0;
    
    /**
     * Waits for the clock to tick so the start lies on a tick edge, then uses estimateTime to
     * place the end inside its tick; the result is floored at 1 ms, and any failure gives -1.
     */
    private int measureConnect(InetAddress inetAddr, int port) {
        Socket socket = null;
        
        try {
            startTime = Timing.currentMillis();
            long firstTick = Timing.awaitTick();
            socket = new Socket(inetAddr, port);
            long lastTick = Timing.estimateTime();
            startTime = Timing.currentMillis();
            return Math.max(1, (int)(lastTick-firstTick));
        } catch (Throwable exc) {
        } finally {
            try {
                socket.close();
            } catch (Throwable exc) {
            }
        }
        return -1;
    }
    
    public int measureLatency(MessageListener listener, URL url) {
        running = true;
        this.listener = listener;
        this.url = url;
        Thread thread = new Thread(this, decodeString("%X~allmE }}"));
        thread.start();
        
        // The 8000 ms limit counts from startTime, which the worker thread also resets, so each
        // reset extends the wait; join(1000) rechecks the limit at least once a second.
        for (startTime = Timing.currentMillis(); thread.isAlive()
                 && Timing.currentMillis()-startTime < 8000;) {
            try {
                thread.join(1000);
            } catch (Throwable exc) {
            }
        }
        // Cleared before returning so later reportMessage calls are dropped; latency stays 0 if no
        // connect succeeded in time.
        running = false;
        return latency;
    }
    
    private void reportMessage(String message) {
        if (running)
            listener.onMessage(message);
    }
    
    public void run() {
        startTime = Timing.currentMillis();
        InetAddress realAddr, inetAddr = null;
        try {
            // Resolving the host and then resolving that address's text form leaves inetAddr null
            // if either lookup fails, which skips all measurement.
            realAddr = InetAddress.getByName(url.getHost());
            inetAddr = InetAddress.getByName(realAddr.getHostAddress());
        } catch (Throwable exc) {
        }
        
        if (inetAddr != null) {
            startTime = Timing.currentMillis();
            int port = url.getPort();
            if (port <= 0)
                port = 80;
            
            // Warm-up connect whose time is discarded.
            measureConnect(inetAddr, port);
            
            int minLatency = -1;
            for (int cnt = 0; running && cnt < 3; cnt++) {
                int latency = measureConnect(inetAddr, port);
                if (latency > 0) {
                    reportMessage(decodeString("R")+latency+decodeString("Rd^"));
                }
                
                // A failed connect (-1) is skipped, so only successful times are kept.
                if (latency > 0)
                    minLatency = minLatency < 0 ? latency : Math.min(minLatency,
                                                                     latency);
            }
            
            if (minLatency > 0) {
                this.latency = minLatency;
                reportMessage(decodeString(" }}5")+minLatency+decodeString("RJ")+inetAddr
                              +decodeString("8")+port+decodeString("I"));
            }
        }
    }
    /**
     * Maps each printable ASCII char c to 32 + (677147 - c) mod 95 and leaves all other chars
     * unchanged.
     */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= 32 && c <= 126)
                chars[i] = (char)(32 + (677147-c)%95);
        }
        return new String(chars);
    }
}
