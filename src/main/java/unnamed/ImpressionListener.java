/*
 * Single-method callback that takes the line item whose impression is being logged.
 */
package unnamed;

public interface ImpressionListener {
    void logImpression(LineItem lineItem);
}
