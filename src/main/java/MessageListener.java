/**
 * Callback for text messages, which LatencyProbe sends with its measured times.
 */
public  interface MessageListener {
    void onMessage(String message);
}
