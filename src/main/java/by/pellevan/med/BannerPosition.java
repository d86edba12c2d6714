/*
 * Seven banner anchors: three top, one centered, three bottom.
 */
package by.pellevan.med;

/**
 * Where the banner sits on the screen.
 */
public enum BannerPosition {
    TopLeft, TopCenter, TopRight, Centered, BottomLeft, BottomCenter, BottomRight
}
