/*
 * Works in three steps that share the node list. layout first turns the text into nodes and then
 * gives each kept node a line number and x offset; setScroll clamps the scroll offset against the
 * laid-out content height; and paint draws the lines visible at that offset. Painting happens only
 * while dirty is set, which layout, invalidate and a scroll change all do, and paint clears it.
 * Callers that draw over the panel must therefore call invalidate to get it redrawn. The top and
 * bottom rows, one font height each, are bars with scroll arrows, leaving height minus two font
 * heights for text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out marked-up text into a linked list of nodes, each tagged with its line, x offset and
 * color, then paints the visible lines between a top and bottom bar.
 */
public final class TextPanel {
    private BitmapFont font;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Pixel offset of the first shown text row, kept in range by setScroll.
     */
    public int scrollY;
    /**
     * Height of all laid-out lines, which is (last line + 1) times the font height.
     */
    private int contentHeight;
    private int barColor;
    private int arrowColor;
    private int backColor;
    private Image[] images;
    private boolean hasBackground;
    /**
     * True while the panel needs drawing; when it is false, paint only saves and restores the
     * clip.
     */
    private boolean dirty;
    /**
     * Head of a singly linked list kept in reading order, which after layout is also line order.
     * paint relies on that order to skip nodes and to stop by line.
     */
    private Node firstNode;

    /**
     * Color tags change the color of later nodes and produce no node, while align and image tags,
     * words, spaces and newlines become nodes. With wrap the text breaks between words; without
     * it, runs are cut mid-word at whatever fits. Calling layout again discards the previous list.
     */
    public final void layout(BitmapFont font, String text, int x, int y, int width, int height, boolean wrap, Image[] images) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.images = images;
        this.barColor = 0x000000;
        this.arrowColor = 0xFF0000;
        this.backColor = 0x000000;
        this.hasBackground = true;
        this.dirty = true;
        this.firstNode = null;
        int color = 0xFFFFFF;
        int avgCharWidth = 1;

        if (text.length() > 0) {
            // Average advance per character, at least 1, used as a first guess of how many
            // characters fit when cutting a run. For example, 120 px over 20 characters gives 6.
            avgCharWidth = Math.max(font.measure(text) / text.length(), 1);
        }

        int pos = 0;
        //processing text
        while (pos < text.length()) {
            char ch;
            if ((ch = text.charAt(pos)) == '<') {
                // The whole tag, from '<' through the '>' at tagEnd, becomes the label.
                int tagEnd = text.indexOf('>', pos + 1);
                String tag;
                if ((tag = text.substring(pos, tagEnd + 1)).startsWith("<color=")) {
                    String value;
                    // A one-letter value picks a named color, and an unknown letter keeps the
                    // current color.
                    if ((value = getAttribute("color", tag)).length() == 1) {
                        switch (value.charAt(0)) {
                            case 'B':
                                color = 0x000000;
                                break;
                            case 'b':
                                color = 0x0000FF;
                                break;
                            case 'c':
                                color = 0x00FFFF;
                                break;
                            case 'g':
                                color = 0x00FF00;
                                break;
                            case 'm':
                                color = 0xFF00FF;
                                break;
                            case 'r':
                                color = 0xFF0000;
                                break;
                            case 'w':
                                color = 0xFFFFFF;
                                break;
                            case 'y':
                                color = 0xFFFF00;
                                break;
                            default:
                                break;
                        }
                    } else if (value.length() == 6) {
                        // RRGGBB in hex; the color is taken only when all six digits are valid
                        int rgb = 0;
                        for (int n = 0; n < 6; n++) {
                            int shifted = rgb << 4;
                            char digit;
                            if ((digit = value.charAt(n)) >= '0' && digit <= '9') {
                                rgb = shifted + (digit - '0');
                            } else if (digit >= 'A' && digit <= 'F') {
                                rgb = shifted + (digit - 'A' + 10);
                            } else {
                                if (digit < 'a' || digit > 'f') {
                                    break;
                                }
                                rgb = shifted + (digit - 'a' + 10);
                            }
                            // "FF8000" builds up 0xFF8000 at four bits per digit, while a stray
                            // letter in "FF80zz" stops the loop before n reaches 5.
                            if (n == 5) {
                                color = rgb;
                            }
                        }
                    }
                } else {
                    // Every other tag, such as align or image, becomes its own node for the line
                    // pass.
                    addNode(color, tag);
                }
                pos = tagEnd + 1;
                continue;
            }
            if (ch == '\n') {
                addNode(color, "\n");
                pos++;
                continue;
            }
            if (ch == '\r') {
                pos++;
                continue;
            }
            // A run of blanks collapses into one " " node, and the line pass removes such a node
            // when it would start a line.
            if (wrap && (ch == ' ' || ch == '\t')) {
                addNode(color, " ");
                while (pos < text.length() && ((ch = text.charAt(pos)) == ' ' || ch == '\t')) {
                    pos++;
                }
                continue;
            }
            if (wrap) {
                int wordStart = pos;
                for (; pos < text.length(); pos++) {
                    char c;
                    // A word stops at whitespace or at '<', so a tag inside a word splits the word
                    // into two nodes.
                    if ((c = text.charAt(pos)) == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '<') {
                        break;
                    }
                }

                addNode(color, text.substring(wordStart, pos));
                continue;
            }
            // Without wrap, spaces stay inside the run, which ends only at a line break or a tag.
            int runStart = pos;
            for (int c; pos < text.length(); pos++) {
                c = text.charAt(pos);
                if (c == '\n' || c == '\r' || c == '<') {
                    break;
                }
            }

            addNode(color, text.substring(runStart, pos));
        }
        // Second pass: walks the node list to assign lines. Align, newline and line-leading space
        // nodes are unlinked, and every other node starts a line that takes as many following
        // nodes as fit in lineWidth.
        StringBuffer lineText = new StringBuffer();
        int line = 0;
        int lineWidth = width;
        int align = 0;
        int alignPos = 0;
        Node node = this.firstNode;
        while (node != null) {
            // The first letter sets the side and a default anchor percentage: l gives 0, r gives
            // 100 and c gives 50. Up to three following digits replace that percentage, stopping
            // at the first non-digit, so "c30" centers lines on 30% of the width.
            if (node.label.startsWith("<align=")) {
                String s = getAttribute("align", node.label);
                if (s.startsWith("l")) {
                    align = 0;
                    alignPos = 0;
                } else if (s.startsWith("r")) {
                    align = 1;
                    alignPos = 100;
                } else if (s.startsWith("c")) {
                    align = 2;
                    alignPos = 50;
                }
                if (s.length() > 1 && s.length() <= 4) {
                    int percent = 0;
                    for (int n = 1; n < s.length(); n++) {
                        char c;
                        if ((c = s.charAt(n)) >= '0' && c <= '9') {
                            percent = percent * 10 + c - '0';
                            continue;
                        }

                        break;
                    }

                    alignPos = percent;
                }
                // removeNode leaves node.next set, so stepping through it after unlinking still
                // reaches the following node.
                removeNode(node);
                node = node.next;
            } else if (node.label.equals("\n")) {
                // Several newline nodes in a row leave empty lines.
                line++;
                removeNode(node);
                node = node.next;
            } else if (node.label.equals(" ")) {
                removeNode(node);
                node = node.next;
            } else {
                int usedWidth = 0;
                Node end;
                // Wrap mode measures the joined text of the line so far, so space and word nodes
                // are measured together. The first node is always taken, even when it alone is
                // wider than lineWidth.
                if (wrap) {
                    lineText.setLength(0);
                    end = node.next;
                    int imagesWidth;
                    int textWidth;
                    if (node.label.startsWith("<image=")) {
                        Image image = images[Integer.parseInt(getAttribute("image", node.label))];
                        imagesWidth = image.getWidth();
                        textWidth = 0;
                    } else {
                        lineText.append(node.label);
                        imagesWidth = 0;
                        textWidth = font.measure(lineText.toString());
                    }
                    // Stops at an align tag, a newline or the first node that would overflow; that
                    // node becomes end and starts the next line.
                    for (; end != null; end = end.next) {
                        if (end.label.startsWith("<align=") || end.label.equals("\n")) {
                            break;
                        }
                        if (end.label.startsWith("<image=")) {
                            Image image = images[Integer.parseInt(getAttribute("image", end.label))];
                            if (textWidth + imagesWidth + image.getWidth() > lineWidth) {
                                break;
                            }
                            imagesWidth += image.getWidth();
                        } else {
                            lineText.append(end.label);
                            int previousWidth = textWidth;
                            // On overflow, textWidth goes back to its last value so that usedWidth
                            // covers only the kept nodes.
                            if ((textWidth = font.measure(lineText.toString())) + imagesWidth > lineWidth) {
                                textWidth = previousWidth;
                                break;
                            }
                        }
                    }

                    usedWidth = textWidth + imagesWidth;
                } else {
                    // Without wrap, remaining counts down the free width, and a text node that
                    // overflows is split.
                    int remaining = lineWidth;
                    end = node;
                    while (end != null && remaining > 0) {
                        if (end.label.startsWith("<image=")) {
                            // An image is never split: it is taken whole when it fits or starts
                            // the line, else the line is closed before it.
                            int imageWidth = images[Integer.parseInt(getAttribute("image", end.label))].getWidth();
                            if (end != node && imageWidth > remaining) {
                                remaining = 0;
                                continue;
                            }
                            remaining -= imageWidth;
                            usedWidth = lineWidth - remaining;
                            end = end.next;
                            continue;
                        }
                        if (!end.label.startsWith("<align=") && !end.label.equals("\n")) {
                            // number of characters of this node that fit into the rest of the line
                            int count = Math.min(end.label.length(), remaining / avgCharWidth);
                            // Refines the guess by stepping up while the prefix still fits and
                            // down while it does not. With remaining 50 and an average of 6, the
                            // guess is 8 characters; if 8 measure 48 and 9 measure 54, count ends
                            // at 8. Stepping past the label length leaves count one above it,
                            // which counts as the whole label.
                            fit: {
                                if (font.measureRange(end.label, 0, count) <= remaining) {
                                    do {
                                        count++;
                                        if (count > end.label.length()) {
                                            break fit;
                                        }
                                    } while (font.measureRange(end.label, 0, count) <= remaining);
                                    count--;
                                } else {
                                    while (--count > 0 && font.measureRange(end.label, 0, count) > remaining) {
                                    }
                                }
                            }
                            // A partial fit splits the node: the rest goes into a new node right
                            // after it, with the same color and line, and the next line places it.
                            if (count > 0) {
                                if (count < end.label.length()) {
                                    Node rest = new Node();
                                    rest.next = end.next;
                                    rest.line = end.line;
                                    rest.color = end.color;
                                    rest.label = end.label.substring(count);
                                    end.next = rest;
                                    end.label = end.label.substring(0, count);
                                }
                                remaining -= font.measure(end.label);
                                usedWidth = lineWidth - remaining;
                                end = end.next;
                                continue;
                            }
                            // Not even one character fits, so the line ends before this node.
                            remaining = 0;
                            continue;
                        }
                        // An align tag or newline ends the line and is left for the outer loop to
                        // handle.
                        remaining = 0;
                    }
                }

                // Places usedWidth against the anchor at alignPos percent of width. With width 200
                // and usedWidth 80, center at 50 gives 60, right at 100 gives 120, and left at 0
                // gives 0.
                int posX;
                if (align == 2) {
                    posX = alignPos * width / 100 - usedWidth / 2;
                } else if (align == 1) {
                    posX = alignPos * width / 100 - usedWidth;
                } else {
                    posX = alignPos * width / 100;
                }
                while (node != end) {
                    // Neighboring text nodes of the same color on this line are joined into one
                    // node, so paint makes one draw call for them; images are never joined.
                    if (node.next != null && node.next != end && node.next.color == node.color && !node.label.startsWith("<image=") && !node.next.label.startsWith("<image=")) {
                        node.label = node.label + node.next.label;
                        if (end == node.next) {
                            end = node.next.next;
                        }
                        node.next = node.next.next;
                        continue;
                    }
                    node.x = posX;
                    node.line = line;
                    this.contentHeight = (line + 1) * font.getHeight();
                    if (node.label.startsWith("<image=")) {
                        posX += images[Integer.parseInt(getAttribute("image", node.label))].getWidth();
                    } else {
                        posX += font.measure(node.label);
                    }
                    node = node.next;
                }

                // An align tag that ends a line does not start a new line, so an alignment change
                // can continue on the same line; a newline that ends it counts the line itself.
                if (node != null && !end.label.startsWith("<align=") && !end.label.equals("\n")) {
                    line++;
                }
            }
            // After every node, the width for the next line is set from the alignment. Left at p
            // leaves 100 - p percent, right at p leaves p percent, and center at p takes twice the
            // distance to the nearer edge, so center at 30 on a width of 200 gives 120.
            int widthPercent;
            if (align == 2) {
                widthPercent = alignPos < 50 ? alignPos * 2 : (100 - alignPos) * 2;
            } else if (align == 0) {
                widthPercent = 100 - alignPos;
            } else {
                widthPercent = alignPos;
            }
            lineWidth = widthPercent * width / 100;
        }

    }

    public final void invalidate() {
        dirty = true;
    }

    /**
     * Returns the text after "name=" up to whitespace or '>'. It returns an empty string when the
     * first occurrence of name is not followed by '='. For example, "<image=3>" with name "image"
     * gives "3".
     */
    private String getAttribute(String name, String label) {
        int keyBeginIndex;
        if ((keyBeginIndex = label.indexOf(name)) != -1 && (keyBeginIndex += name.length()) < label.length() && label.charAt(keyBeginIndex) == '=') {
            keyBeginIndex++;
            int keyEndIndex = keyBeginIndex;
            int labelLength = label.length();
            char next;
            while (keyEndIndex < labelLength && (next = label.charAt(keyEndIndex)) != '\n' && next != '\r' && next != '\t' && next != ' ' && next != '>') {
                keyEndIndex++;
            }
            return label.substring(keyBeginIndex, keyEndIndex);
        } else {
            return "";
        }
    }

    /**
     * Appends at the tail by walking the whole list, so adding n nodes costs time quadratic in n.
     */
    private void addNode(int color, String label) {
        Node newNode = new Node();
        newNode.color = color;
        newNode.label = label;
        newNode.next = null;
        if (firstNode == null) {
            firstNode = newNode;
            return;
        }
        Node pointer = firstNode;
        while (pointer.next != null) {
            pointer = pointer.next;
        }
        pointer.next = newNode;
    }

    /**
     * The node must be in the list, and its own next link is left as it is.
     */
    private void removeNode(Node node) {
        if (firstNode == node) {
            firstNode = firstNode.next;
            return;
        }
        Node pointer = firstNode;
        while (pointer.next != node) {
            pointer = pointer.next;
        }
        pointer.next = node.next;
    }

    /**
     * The text area is height minus the two bars. The offset is clamped to 0..contentHeight minus
     * that area, and it is 0 when the content is shorter than the area. Height 100, font 10 and
     * content 150 give an area of 80 and a largest offset of 70. Only an actual change marks the
     * panel dirty.
     */
    public final void setScroll(int scroll) {
        int oldScroll = scrollY;
        int fontHeight = font.getHeight();
        int maxHeight = height - 2 * fontHeight;
        if (scroll < 0 || contentHeight < maxHeight) {
            scrollY = 0;
        } else if (scroll < contentHeight - maxHeight) {
            scrollY = scroll;
        } else {
            scrollY = contentHeight - maxHeight;
        }
        if (oldScroll != scrollY) {
            invalidate();
        }
    }

    public final void paint(Graphics g) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        if (dirty) {
            int fontHeight = font.getHeight();
            int startIndex = scrollY / fontHeight;
            int endIndex = startIndex + (scrollY % fontHeight + height - fontHeight - 1) / fontHeight;
            // Node colors never exceed 0xFFFFFF, so this start value never matches one, and the
            // first text node always sets the font colors.
            int color = 0xDEADBEEF;
            // Line n is drawn at y + fontHeight * (n + 1) - scrollY, just below the top bar.
            int startY = y - scrollY + fontHeight;
            // The shadow shows only when the font draws through a platform Font; sheet glyphs
            // ignore it.
            font.setShadow(1, 1);
            if (hasBackground) {
                g.setColor(backColor);
                g.fillRect(x, y + fontHeight, width, height - 2 * fontHeight);
            }
            Node currentNode;
            // Skips earlier lines by walking from the head, which relies on the nodes being in
            // line order.
            for (currentNode = firstNode; currentNode != null && currentNode.line < startIndex; ) {
                currentNode = currentNode.next;
            }
            for (; currentNode != null && currentNode.line < endIndex; currentNode = currentNode.next) {
                if (currentNode.label.startsWith("<image=")) {
                    Image image = images[Integer.parseInt(getAttribute("image", currentNode.label))];
                    // Images are aligned to the bottom of their line.
                    g.drawImage(image, x + currentNode.x, startY + fontHeight * currentNode.line + fontHeight - image.getHeight(), 0);
                    continue;
                }
                if (currentNode.color != color) {
                    color = currentNode.color;
                    font.color = color;
                    // Each channel is halved. The mask first clears each channel's low bit so the
                    // shift does not carry into the next channel, so 0xFFFFFF gives 0x7F7F7F.
                    font.shadowColor = (color & 0xfefefe) >> 1;
                }
                font.draw(g, currentNode.label, x + currentNode.x, startY + fontHeight * currentNode.line);
            }
            // The bars are filled after the text, so lines partly scrolled into the bar rows get
            // covered.
            g.setColor(barColor);
            g.fillRect(x, y, width, fontHeight);
            g.fillRect(x, y + height - fontHeight, width, fontHeight);
            int cx = width / 2 + x;
            // Each arrow is triSize rows, each row one pixel wider per side than the one before.
            // For example, a font height of 12 gives 4 rows.
            int triSize = (fontHeight - 4) / 2;
            g.setColor(arrowColor);
            // The up arrow shows once the panel is scrolled, and the down arrow shows while
            // content remains below the area.
            if (scrollY != 0) {
                for (int i = 1; i <= triSize; i++) {
                    int arrowY = y + i + 3;
                    g.drawLine(cx - i, arrowY, cx + i, arrowY);
                }

            }
            if (scrollY < contentHeight - (height - 2 * fontHeight)) {
                for (int i = 1; i <= triSize; i++) {
                    int arrowY = (y + height) - (i + 3);
                    g.drawLine(cx - i, arrowY, cx + i, arrowY);
                }

            }
            dirty = false;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
