/*
 * An immutable pair of a width and a height; nil holds -1 for both.
 */
package unnamed;

public final class Size {
    public static final Size nil = new Size(-1, -1);

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
