/*
 * Gives callers the app key and the current player's data.
 */
package unnamed;

public interface AppContext {
    String getAppKey();
    PlayerData getPlayer();
}
