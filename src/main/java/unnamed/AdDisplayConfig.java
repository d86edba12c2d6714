/*
 * Plain holder of ad display settings; fields are public and mutable, and unset Integer fields
 * stay null rather than zero.
 */
package unnamed;

public class AdDisplayConfig {
    public String url;
    public String type;

    public boolean showTimer;
    public boolean showProgressBar;
    public String sayPosition;
    public Integer length;
    public Integer skipAfter;
    public Integer clickableAfter;
    public String closePosition;
    public double height;
    public double width;
}
