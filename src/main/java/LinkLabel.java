/*
 * AWT panel that draws one line of text, aligned left, center or right within its width, with an
 * optional underline. When linkEnabled is set it shows a hand cursor on mouse move and posts an
 * ACTION_EVENT from itself on mouse release; otherwise both handlers still return true and consume
 * the events. Its size comes from the font metrics of the text and the hint text.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;

public class LinkLabel extends Panel {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    private String hintText;
    private String text;
    private int alignment;
    private boolean underlined;
    private boolean linkEnabled;
    
    public LinkLabel() {
        this("", ALIGN_LEFT);
    }
    
    public LinkLabel(String text) {
        this(text, ALIGN_LEFT);
    }
    
    public LinkLabel(String text, int alignment) {
        setText(text);
        setAlignment(alignment);
    }
    
    public int getAlignment() {
        return alignment;
    }
    
    public String getText() {
        return text;
    }
    
    public String getHintText() {
        // Null hint text is read as empty, so it adds no width.
        return (hintText != null) ? hintText : "";
    }
    
    /**
     * Width fits whichever is wider, the text or the hint text, so the component is sized for
     * both; height is one font line.
     */
    public Dimension minimumSize() {
        FontMetrics metrics = getFontMetrics(getFont());
        int width = Math.max(metrics.stringWidth(getText()), 
                             metrics.stringWidth(getHintText()));
        return new Dimension(width, metrics.getHeight());
    }
    
    public boolean mouseMove(Event e, int x, int y) {
        if (linkEnabled)
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        return true;
    }
    
    public boolean mouseUp(Event e, int x, int y) {
        if (linkEnabled)
            postEvent(new Event(this, Event.ACTION_EVENT, null));
        return true;
    }
    
    public void paint(Graphics g) {
        FontMetrics metrics = g.getFontMetrics();
        int alignment = getAlignment();
        String text = getText();
        int textWidth = metrics.stringWidth(text);
        int x = 0;
        
        // Any alignment value other than center or right draws from x = 0; for a 100-pixel panel
        // and 40-pixel text, center gives x = 30 and right gives x = 60, and text wider than the
        // panel gets a negative x.
        if (alignment == ALIGN_CENTER) {
            x = (size().width-textWidth)/2;
        } else if (alignment == ALIGN_RIGHT) {
            x = size().width-textWidth;
        }
        // Baseline sits one leading plus ascent below the top; the underline runs along that
        // baseline across the full panel width, not just under the text.
        int y = metrics.getLeading()+metrics.getAscent();
        g.drawString(text, x, y);
        if (underlined)
            g.drawLine(0, y, size().width, y);
    }
    
    public Dimension preferredSize() {
        return minimumSize();
    }
    
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        repaint();
    }
    
    public void setBackground(Color color) {
        super.setBackground(color);
        repaint();
    }
    
    /**
     * Neither this nor setUnderlined repaints, so the change shows on the next paint.
     */
    public void setLinkEnabled(boolean linkEnabled) {
        this.linkEnabled = linkEnabled;
    }
    
    public void setForeground(Color color) {
        super.setForeground(color);
        repaint();
    }
    
    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }
    
    /**
     * invalidate marks the layout stale because the preferred size depends on the text.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
        repaint();
    }
    
    public void setHintText(String hintText) {
        this.hintText = hintText;
    }
}
