/*
 * Common contract for report objects that ReportQueue batches and hands to the server as a list.
 */
package unnamed;

import com.google.gson.JsonObject;

public interface JsonReport {
    JsonObject toJson();
}
