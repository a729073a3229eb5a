/**
 * A linked list entry of TextPanel: a piece of text or a tag, with its line, colour and x offset.
 */
public final class Node {
    public int line, color, x;
    public String label;
    public Node next;
}
