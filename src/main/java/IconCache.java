/*
 * Loads and slices the bitmaps once, then hands out cells by index, so loadAll must run before any
 * getter. It cuts five 14x14 system icons, four tab cells sized from tab.png and 96 emoticon
 * squares, and loads the corner and overlay images. getHeadIcon picks a system icon by status, or
 * cuts a head icon from HeadOnLine.png and keeps it in a Hashtable keyed by cell number.
 * getEmojiIcon maps a character through mappingArray.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Head icons are cached by cell index. Once maxCache entries are held, icons[1] is returned
 * for a cell that is not cached.
 */
public final class IconCache {
    public Image[] icons = new Image[5];
    public Image tabIcons = null;
    public Image tabImage = null;
    /**
     * Static, and set from the size of tab.png in loadTabs, so every tab cell gets that size.
     */
    public static int tabHeight = 0;
    public static int tabWidth = 0;
    public static int maxCache = 32;

    public Hashtable cache = new Hashtable(16);
    public static int emojiCount = 96;
    public static int mappingCount = 96;
    public static int baseCellSize = 15;
    public static int emojiWidth = 15;
    public static int charBase = 65;
    /**
     * Indexed by character code minus charBase; each value is a position in images, so every value
     * must stay below emojiCount.
     */
    public static short[] mappingArray = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 80,
            81, 82, 83, 84, 45, 85, 44, 43, 40, 41, 86, 42, 87, 57, 88, 52,
            89, 63, 64, 65, 66, 67, 53, 69, 90, 91, 74, 92, 93, 75, 76, 77,
            94, 95, 15, 16, 17, 18, 19, 26, 27, 28, 29, 46, 47, 48, 49, 60,
            61, 62, 68, 70, 71, 72, 73, 78, 59, 20, 21, 22, 23, 24, 25, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 54, 55, 56, 58, 79};
    public Image[] images = new Image[emojiCount];
    private Image[] tabCells = new Image[4];
    private Image[] corners = new Image[2];
    private Image overlay = null;

    public final void loadAll() {
        loadSysIcons();
        // loadTabs must come before this loop, because it sets the tabWidth, tabHeight and
        // tabIcons that the loop reads.
        loadTabs();
        for (int i = 0; i < tabCells.length; i++) {
            tabCells[i] = Image.createImage(tabIcons, i * tabWidth, 0, tabWidth, tabHeight, 0);
        }
        Image strip = loadImage("/emoticons.png");
        for (int i = 0; i < emojiCount; i++) {
            // Each cell is a 15-pixel square starting at x = i * 15, so cell 3 covers x 45 to 59.
            images[i] = Image.createImage(strip, i * emojiWidth, 0, emojiWidth, emojiWidth, 0);
        }
        corners[0] = loadImage("/corner0.png");
        corners[1] = loadImage("/corner1.png");
        overlay = loadImage("/overlay.png");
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

    /**
     * An IOException yields null, so a missing resource only shows up later, where the image is
     * used.
     */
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
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Drawing the strip at a negative x onto a
        // 14x14 image keeps only the slice at that offset, which gives 14 pixels per icon.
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
        // Requests collection now that the strip, held only by a local, is no longer needed.
        System.gc();
    }

    public final Image getHeadIcon(int iconId, int status) {
        Image image = null;
        int i;
        // Status 10 leads to a head icon by iconId. Status 30 gives icons[3], and every other status
        // gives icons[2].
        switch (status) {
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
        // Each cell covers three icon ids. For example, iconId 9 gives cell 3 at x = -42. Cells
        // outside 1..104 get icons[1].
        if ((i = iconId / 3) >= 1 && i < 105) {
            if (cache.size() >= maxCache && !cache.containsKey(String.valueOf(i))) {
                return icons[1];
            }
            String key = String.valueOf(i);
            if (cache.containsKey(key)) {
                image = (Image) cache.get(key);
            }
            // A cell not yet cached is cut and stored, so while the cache has room each cell is
            // built at most once.
            if (image == null) {
                image = createHeadIcon(i);
                cache.put(key, image);
            }
            return image;
        }
        return icons[1];
    }

    private static Image createHeadIcon(int index) {
        Image image = loadImage("/HeadOnLine.png");
        Image img = Image.createImage(14, 14);
        Graphics g = img.getGraphics();
        // Reloads all of HeadOnLine.png for each new cell and shifts it left, so only this index's
        // 14-pixel column remains.
        g.drawImage(image, -(index * 14), 0, 20);
        System.gc();
        return img;
    }

    public final Image getTabImage(int index, boolean selected) {
        // selected is not read; index must lie in 0 to 3, the four cells loaded by loadAll.
        return tabCells[index];
    }

    public final Image getCornerImage(int which) {
        return corners[which];
    }

    public final Image getOverlayImage() {
        return overlay;
    }

    // The wire code is charBase plus an offset; mappingArray turns the offset into the grid index.
    public final Image getEmojiIcon(char code) {
        // For example, 'A' (65) gives p = 0; codes below charBase, or at 161 and above, return
        // null.
        int p = code - charBase;
        if (p >= 0 && p < mappingCount) {
            return images[mappingArray[p]];
        }
        return null;
    }
}
