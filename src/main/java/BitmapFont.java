/*
 * Draws and measures text either through a platform Font or through a glyph sheet image plus a
 * glyph table that load reads. The constructor fixes which path runs, because a non-null
 * javameFont takes priority in getHeight, measureRange and drawString. For the sheet path, image
 * must be set and load must fill charIndex and glyphData before any measuring or drawing, since
 * both read those arrays directly. Color and shadow settings apply only on the platform-font path;
 * sheet glyphs are drawn with the sheet's own pixels.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Font javameFont;
    public int color;
    public int shadowColor;
    private int shadowX;
    private int shadowY;
    public int lineHeight;
    public int glyphCount;
    /**
     * Maps the low byte of a character to its glyph number, with -1 (255 once masked) meaning the
     * character has no glyph.
     */
    public byte[] charIndex;
    /**
     * Holds seven unsigned bytes per glyph, in this order: sheet x, sheet y, draw offset x, offset
     * y, width, height and advance.
     */
    public byte[] glyphData;
    public Image image;

    public BitmapFont(Image image) {
        color = 0xffffff;
        shadowColor = 0x808080;
        this.image = image;
    }

    public BitmapFont(int face, int style, int size) {
        color = 0xffffff;
        shadowColor = 0x808080;
        javameFont = Font.getFont(face, style, size);
    }

    public BitmapFont() {
        color = 0xffffff;
        shadowColor = 0x808080;
    }

    public final void loadFromResource(String name) {
        load(getClass().getResourceAsStream("/" + name));
    }

    /**
     * Reads a line-height byte, two ignored bytes, a glyph-count byte, that many character codes,
     * and then seven bytes per glyph. Any exception stops loading with the fields left as far as
     * they got, and the stream is closed whether loading succeeds or not.
     */
    public final void load(InputStream in) {
        try {
            DataInputStream inputStream = new DataInputStream(in);
            lineHeight = inputStream.read();
            inputStream.read();
            inputStream.read();
            glyphCount = inputStream.read();
            // Every code starts out unmapped, so characters absent from the file add nothing when
            // measured and are skipped when drawn.
            charIndex = new byte[256];
            for (int i = 0; i < 256; i++) {
                charIndex[i] = -1;
            }
            for (int i = 0; i < glyphCount; i++) {
                int code = inputStream.read();
                // A code listed twice keeps the later glyph number.
                charIndex[code] = (byte) i;
            }

            //каждый символ описывается сразу семью байтами
            glyphData = new byte[7 * glyphCount];
            BaseCanvas.readFully(inputStream, glyphData, glyphCount * 7);
            System.gc();
        } catch (Exception exception) {
        } finally {
            try {
                in.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * A sheet font whose table has not been loaded yet reports a height of 0.
     */
    public final int getHeight() {
        if (javameFont != null) {
            return javameFont.getHeight();
        }
        if (glyphData != null) {
            return lineHeight;
        } else {
            return 0;
        }
    }

    public final void setShadow(int shadowX, int shadowY) {
        this.shadowX = shadowX;
        this.shadowY = shadowY;
    }

    /**
     * Sums the advances of count characters starting at index, and characters without a glyph add
     * nothing. For example, "AB" with advances 5 and 6 measures 11.
     */
    public final int measureRange(String s, int index, int count) {
        int ret = 0;

        if (javameFont != null) {
            ret = javameFont.substringWidth(s, index, count);
        } else {
            for (int i = index; i < index + count; i++) {
                // Only the low byte of each char is looked up, so chars above 255 share table
                // entries with lower codes.
                int c = s.charAt(i) & 0xff;
                int j;
                if ((j = charIndex[c] & 0xff) != 255) {
                    ret += glyphData[j * 7 + 6] & 0xff;
                }
            }

        }
        return ret;
    }

    public final int measure(String s) {
        return measureRange(s, 0, s.length());
    }

    public final void draw(Graphics g, String text, int x, int y) {
        draw(g, text, x, y, 0);
    }

    public final void draw(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, 0, text.length(), x, y, anchor);
    }

    /**
     * On the sheet path the anchor bits are applied by hand. RIGHT moves x left by the full width
     * and HCENTER by half of it, BOTTOM moves y up by lineHeight and VCENTER by half of it, and
     * anchor 0 draws from the top-left.
     */
    public final void drawString(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        if (javameFont == null) {
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= measureRange(text, offset, length);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= measureRange(text, offset, length) / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lineHeight;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= lineHeight / 2;
            }

            for (int i = offset; i < offset + length; i++) {
                int c = text.charAt(i) & 0xff;
                int j;
                if ((j = charIndex[c] & 0xff) == 255) {
                    continue;
                }
                j *= 7;
                int offsetX = glyphData[j + 2] & 0xff;
                int offsetY = glyphData[j + 3] & 0xff;
                int width = glyphData[j + 4] & 0xff;
                int height = glyphData[j + 5] & 0xff;
                int sheetX = glyphData[j + 0] & 0xff;
                int sheetY = glyphData[j + 1] & 0xff;
                int advance = glyphData[j + 6] & 0xff;
                // Drawing is clipped to the glyph's box, and the whole sheet is shifted so the
                // glyph's sheet corner lands on that box. For sheet (20,10), offset (1,2) and pen
                // (100,50), the clip starts at (101,52) and the image is drawn at (81,42).
                BaseCanvas.clipTo(g, x + offsetX, y + offsetY, width, height);
                g.drawImage(image, (x + offsetX) - sheetX, (y + offsetY) - sheetY, Graphics.TOP | Graphics.LEFT);
                BaseCanvas.resetClip(g);
                x += advance;
            }

        } else {
            g.setFont(javameFont);
            // The shadow is drawn first so the main text paints over it, and it is skipped when
            // both offsets are zero.
            if (shadowX != 0 || shadowY != 0) {
                g.setColor(shadowColor);
                g.drawSubstring(text, offset, length, x + shadowX, y + shadowY, anchor);
            }
            g.setColor(color);
            g.drawSubstring(text, offset, length, x, y, anchor);
        }
    }
}
