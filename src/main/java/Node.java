/**
 * A linked list entry holding a value with code, size and level fields.
 */
public final class Node {
    public int code, size, level;
    public String label;
    public Node next;
}
