import java.awt.Event;
import java.awt.Frame;
import java.net.URL;

/**
 * Example: a Frame with one LinkLabel; a click on it measures the latency to the URL given as the
 * first argument. Run: java -cp target/classes examples/LatencyExample.java http://127.0.0.1:8080/
 */
public class LatencyExample extends Frame {
    private LinkLabel label = new LinkLabel("Measure latency", LinkLabel.ALIGN_CENTER);
    private URL url;

    public LatencyExample(URL url) {
        super("Latency");
        this.url = url;
        label.setUnderlined(true);
        label.setLinkEnabled(true);
        label.setHintText("Click to time TCP connects to " + url);
        add("Center", label);
        pack();
    }

    /**
     * Runs on every action event from the label, so each click measures again, and each progress
     * line replaces the label text. Returning true marks the event as handled.
     */
    public boolean action(Event e, Object arg) {
        int latency = new LatencyProbe().measureLatency(new MessageListener() {
            public void onMessage(String message) {
                label.setText(message);
                System.out.println(message);
            }
        }, url);
        System.out.println(latency);
        return true;
    }

    public boolean handleEvent(Event e) {
        // Closing the window ends the process. All other events go to the default handling.
        if (e.id == Event.WINDOW_DESTROY)
            System.exit(0);
        return super.handleEvent(e);
    }

    public static void main(String[] args) throws Exception {
        new LatencyExample(new URL(args[0])).show();
    }
}
