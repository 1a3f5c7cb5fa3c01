import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Head icons are cached by cell index. Once maxCache entries are held, icons[1] is returned
 * without a lookup.
 */
public final class IconCache {
    public Image[] icons = new Image[5];
    public Image tabIcons = null;
    public Image tabImage = null;
    public static int tabHeight = 0;
    public static int tabWidth = 0;
    public static int maxCache = 32;

    public Hashtable cache = new Hashtable(16);

    public final void loadAll() {
        loadSysIcons();
        loadTabs();
    }

    private void loadTabs() {
        tabImage = loadImage("/tab.png");
        tabHeight = tabImage.getHeight();
        tabWidth = tabImage.getWidth();
        tabIcons = loadImage("/tab_icons.png");
    }

    public final Image getIcon(int index) {
        if (index >= 0 && index < icons.length) {
            return icons[index];
        }
        return null;
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException io) {
        }
        return image;
    }

    // Cuts the 14x14 system icons out of the sprite strip.
    private void loadSysIcons() {
        Image image = loadImage("/SysIcon.png");
        icons[1] = Image.createImage(14, 14);
        Graphics g1 = icons[1].getGraphics();
        // Anchor 20 is TOP|LEFT. Drawing at x = -14·n shows cell n, so icons[0] takes the fifth
        // cell at x = -56.
        g1.drawImage(image, 0, 0, 20);
        icons[2] = Image.createImage(14, 14);
        Graphics g2 = icons[2].getGraphics();
        g2.drawImage(image, -14, 0, 20);
        icons[3] = Image.createImage(14, 14);
        Graphics g3 = icons[3].getGraphics();
        g3.drawImage(image, -28, 0, 20);
        icons[4] = Image.createImage(14, 14);
        Graphics g4 = icons[4].getGraphics();
        g4.drawImage(image, -42, 0, 20);
        icons[0] = Image.createImage(14, 14);
        Graphics g5 = icons[0].getGraphics();
        g5.drawImage(image, -56, 0, 20);
        System.gc();
    }

    public final Image getHeadIcon(int item, int kind) {
        Image image = null;
        int i;
        // Kind 10 leads to a per-item head icon. Kind 30 gives icons[3], and every other kind
        // gives icons[2].
        switch (kind) {
            case 10:
                break;
            case 20:
            case 40:
                image = icons[2];
                break;
            case 30:
                image = icons[3];
                break;
            default:
                image = icons[2];
                break;
        }
        if (image != null) {
            return image;
        }
        // Each cell covers three item values. For example, item 9 gives cell 3 at x = -42. Cells
        // outside 1..104 get icons[1].
        if ((i = item / 3) >= 1 && i < 105) {
            if (cache.size() >= maxCache) {
                return icons[1];
            }
            String key = String.valueOf(i);
            if (cache.containsKey(key)) {
                image = (Image) cache.get(key);
            }
            if (image == null) {
                image = createHeadIcon(i);
                cache.put(key, image);
            }
            return image;
        }
        return icons[1];
    }

    private static Image createHeadIcon(int index) {
        // The strip is loaded again on every cache miss. The gc call lets it be reclaimed once the
        // cell is copied.
        Image image = loadImage("/HeadOnLine.png");
        Image img = Image.createImage(14, 14);
        Graphics g = img.getGraphics();
        g.drawImage(image, -(index * 14), 0, 20);
        System.gc();
        return img;
    }
}
