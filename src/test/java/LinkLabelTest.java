/*
 * Drives LinkLabel through AWT and checks what a user or layout would see. A mouse release reaches
 * a parent panel as an action event only in link mode. The preferred size follows the wider of the
 * text and the hint at the font's height. Painting into an off-screen image and finding the
 * non-white pixel columns shows where each alignment puts the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class LinkLabelTest {
    static class Container extends Panel {
        /**
         * Holds the last event passed to action, or stays null if the label never posts one.
         */
        Event received;

        public boolean action(Event e, Object arg) {
            received = e;
            return true;
        }
    }

    private static Container release(LinkLabel label) {
        Container container = new Container();
        // The label needs a parent so the action it posts has a container to reach.
        container.add(label);
        // A one-click release at (1, 1) inside the label.
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED,
                                           System.currentTimeMillis(), 0, 1, 1, 1, false));
        return container;
    }

    @Test
    public void releaseInLinkModeReachesContainerAsAction() {
        LinkLabel label = new LinkLabel("link");
        label.setLinkEnabled(true);
        Event e = release(label).received;
        assertEquals(Event.ACTION_EVENT, e.id);
        assertSame(label, e.target);

        // Without setLinkEnabled the same release must produce no action at all.
        assertNull(release(new LinkLabel("plain")).received);
    }

    @Test
    public void preferredSizeFollowsWiderOfTextAndHint() {
        LinkLabel label = new LinkLabel("ab");
        label.setFont(new Font("Dialog", Font.PLAIN, 12));
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        label.setHintText("a much longer hint");
        // The hint is wider than "ab", so it sets the width; after it is cleared, the text alone
        // sets it.
        assertEquals(metrics.stringWidth("a much longer hint"), label.preferredSize().width);
        assertEquals(metrics.getHeight(), label.preferredSize().height);
        label.setHintText(null);
        assertEquals(metrics.stringWidth("ab"), label.preferredSize().width);
    }

    /** Returns the leftmost and rightmost x that the painted text covers. */
    private static int[] paintedSpan(int alignment) {
        LinkLabel label = new LinkLabel("MMMM", alignment);
        label.setSize(200, 30);
        BufferedImage image = new BufferedImage(200, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 30);
        g.setColor(Color.black);
        label.paint(g);
        // Starts inverted (left 200, right -1), so an image with no painted pixel is easy to spot.
        int[] span = { 200, -1 };
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 30; y++)
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
        return span;
    }

    @Test
    public void paintPlacesTextByAlignment() {
        int[] left = paintedSpan(LinkLabel.ALIGN_LEFT);
        int[] center = paintedSpan(LinkLabel.ALIGN_CENTER);
        int[] right = paintedSpan(LinkLabel.ALIGN_RIGHT);
        assertTrue(left[0] <= 2 && left[1] > 0);
        // Centred text has left + right near 199, the sum of the first and last column, so its
        // midpoint sits near column 99.5, within 4 pixels.
        assertTrue(Math.abs(center[0]+center[1]-199) <= 4);
        // Right-aligned text must end within the last four columns, 196 to 199.
        assertTrue(right[1] >= 196 && right[1] < 200);
    }
}
