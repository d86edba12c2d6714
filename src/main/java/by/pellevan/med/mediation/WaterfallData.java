/*
 * Builds a waterfall from server JSON: an id, one ad type, an ordered list of line items and a
 * walk strategy. fromJson wraps fromJsonUnsafe and turns any exception into a logged
 * INVALID_SERVER_DATA error and a null result. fromJsonUnsafe parses line items one at a time and
 * takes the first parsed item's ad type as the waterfall's. It drops items of any other type and
 * those rejected by loggingOptions.consumeLineItem, then reads the optional walkStrategy with
 * defaults. The constructor refuses an empty item list, so a waterfall whose items were all
 * dropped also ends as null from fromJson.
 */
package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LogLevel;
import by.pellevan.med.mediation.WalkStrategy.ResumeType;
import by.pellevan.med.mediation.WalkStrategy.SuspendType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.ErrorCodes;
import unnamed.LineItem;
import unnamed.LoggingOptions;
import unnamed.MedLogger;

public class WaterfallData {

    /**
     * Thrown by the constructor when no line items remain; its message is just the waterfall id.
     */
    public static class EmptyWaterfallException extends RuntimeException {
        public EmptyWaterfallException(String waterfallId) {
            this._waterfallId = waterfallId; }
        @Override public String getMessage() {
            return this._waterfallId; }
        private final String _waterfallId;
    }

    @Nullable
    public static WaterfallData fromJson(@Nullable JsonObject json, LoggingOptions loggingOptions) {
        if (json == null) {
            return null; }
        try {
            return fromJsonUnsafe(json, loggingOptions);
        } catch (Exception e) {
            loggingOptions.logException(ErrorCodes.INVALID_SERVER_DATA, e,
                    "WaterfallData.fromJson");
            return null;
        }
    }

    /**
     * Throws on a missing id or item array and when every item is dropped. It returns null only
     * when one item fails to parse and silentNullOnParseErrors is set.
     */
    @Nullable
    public static WaterfallData fromJsonUnsafe(JsonObject json,
            LoggingOptions loggingOptions) {
        String id = json.get("waterfallSid").getAsString();
        AdType waterfallAdType = null;
        JsonArray jsonLineItems = json.getAsJsonArray("lineItems");
        // The capacity is only an upper bound, since items may be skipped below.
        ArrayList<LineItem> lineItems = new ArrayList<>(jsonLineItems.size());
        for (JsonElement jsonLineItem : jsonLineItems) {
            try {
                LineItem item = LineItem.fromJsonUnsafe(jsonLineItem.getAsJsonObject(), id);

                // The first item that parses successfully fixes the type. For items typed A, B, A,
                // both A items are kept and B is logged and skipped. If the first item fails to
                // parse, the next good one sets the type.
                if (waterfallAdType == null) {
                    waterfallAdType = item.getAdType();
                }

                if (waterfallAdType != item.getAdType()) {
                    loggingOptions.logError(ErrorCodes.INVALID_SERVER_DATA,
                            String.format("Waterfall with id %s adtype %s contains Lineitem %s adtype %s. Skipping it",
                                    id, waterfallAdType.toString(),
                                    item.getId(), item.getAdType().toString()));
                    continue;
                }

                // A false return drops the item here without any log of its own.
                if (loggingOptions.consumeLineItem(item)) {
                    lineItems.add(item);
                }
            } catch (Exception e) {
                // In silent mode one bad item discards the whole waterfall; otherwise the failure
                // is logged and the loop moves on to the next item.
                if (loggingOptions.silentNullOnParseErrors()) {
                    return null;
                } else {
                    loggingOptions.logException(ErrorCodes.INVALID_SERVER_DATA, e,
                            "WaterfallData.fromJsonUnsafe");
                }
            }
        }

        // These defaults apply when walkStrategy is absent or lacks the field in question.
        ResumeType resumeType = ResumeType.FromTopItem;
        SuspendType suspendType = SuspendType.Bottom;
        String fromItemId = null;
        if (json.has("walkStrategy")) {
            JsonObject walkStrategy = json.getAsJsonObject("walkStrategy");
            JsonElement jResumeType = walkStrategy.get("resume");
            JsonElement jSuspendType = walkStrategy.get("suspend");
            JsonElement jFromItemId = walkStrategy.get("fromItemSid");

            if (jResumeType != null) {
                // An unlisted code such as 105 logs a warning and falls back to FromTopItem.
                resumeType = ResumeType.valueOf(jResumeType.getAsInt());
                if (resumeType == null) {
                    MedLogger.log(LogLevel.Warning,
                            String.format(Locale.ENGLISH, "Unknown ResumeType %d", jResumeType.getAsInt()));
                    resumeType = ResumeType.FromTopItem;
                }

                // fromItemSid is read only for FromSpecificItem. Without it the type reverts to
                // FromTopItem and fromItemId stays null.
                if (resumeType == ResumeType.FromSpecificItem) {
                    if (jFromItemId != null) {
                        fromItemId = jFromItemId.getAsString();
                    } else {
                        loggingOptions.logError(ErrorCodes.INVALID_SERVER_DATA,
                                String.format("Missing field %s with ResumeType %s. Fallback to %s",
                                        "fromItemSid", resumeType.toString(), ResumeType.FromTopItem.toString())
                        );
                        resumeType = ResumeType.FromTopItem;
                    }
                }
            }

            if (jSuspendType != null) {
                suspendType = SuspendType.valueOf(jSuspendType.getAsInt());
                if (suspendType == null) {
                    MedLogger.log(LogLevel.Warning,
                            String.format(Locale.ENGLISH, "Unknown SuspendType %d", jSuspendType.getAsInt()));
                    // An unlisted suspend code falls back to FullCircle, while an absent field
                    // keeps the Bottom default.
                    suspendType = SuspendType.FullCircle;
                }
            }
        }

        WalkStrategy walkStrategy = new WalkStrategy(resumeType, suspendType, fromItemId);
        return new WaterfallData(id, waterfallAdType, lineItems, walkStrategy);
    }

    public WaterfallData(String id,
            AdType adType,
            ArrayList<LineItem> lineItems,
            WalkStrategy walkStrategy)
    {
        // Every constructed instance starts with at least one item. The list is stored as passed,
        // not copied, so later changes by the caller show through isEmpty and size.
        if (lineItems.isEmpty()) {
            throw new WaterfallData.EmptyWaterfallException(id); }
        this.adType = adType;
        this.lineItems = lineItems;
        this.id = id;
        this.walkStrategy = walkStrategy;
    }

    public String getId() {
        return id;
    }

    public boolean isEmpty() {
        return lineItems.isEmpty();
    }

    public int size() {
        return lineItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to size() - 1.
     */
    public LineItem getLineItem(int position) {
        return lineItems.get(position);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof WaterfallData)) {
            return false;
        }

        WaterfallData data = (WaterfallData) obj;

        if (!id.equals(data.id)) {
            return false;
        }

        if (lineItems.size() != data.lineItems.size()) {
            return false;
        }

        for (int i = 0; i < lineItems.size(); ++i) {
            if (!lineItems.get(i).getId().equals(data.lineItems.get(i).getId())) {
                return false;
            }
        }

        return true;
    }

    public WalkStrategy getWalkStrategy() {
        return walkStrategy;
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * A shallow copy: callers may reorder or trim it without touching this waterfall, but the
     * LineItem objects are shared.
     */
    public ArrayList<LineItem> copyLineItems() {
        return new ArrayList<>(lineItems);
    }

    private final AdType adType;
    private final ArrayList<LineItem> lineItems;
    private final String id;
    private final WalkStrategy walkStrategy;
}
