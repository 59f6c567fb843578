package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the logo and the MIDlet version while the game loads.
 */
public final class SplashCanvas extends Canvas {

    private Image logo;

    private String version;

    private long created = System.currentTimeMillis();

    public SplashCanvas(Image logo, String version) {
        this.logo = logo;
        this.version = version;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (version != null) {
            g.setColor(0x0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(version, getWidth() / 2, getHeight() / 2 + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Called when loading is done: keeps the splash up until it has been shown for two seconds.
     */
    public final void showSplash() {
        repaint();
        serviceRepaints();
        long left = created + 2000 - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
            }
        }
    }
}
