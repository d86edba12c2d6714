/*
 * Describes how a waterfall walk resumes and where it suspends. It pairs two enums, each mapped to
 * an integer wire code, with an optional item id. WaterfallData reads these codes from server
 * JSON, and the int lookups return null so that caller can choose its own fallback.
 */
package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

public class WalkStrategy {
    public enum SuspendType {
        Bottom(200),
        FullCircle(201);

        private final int _value;

        SuspendType(int value) {
            _value = value;
        }

        @Nullable
        public static SuspendType valueOf(int value) {
            for (SuspendType type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum ResumeType {
        FromLatestItem(100),
        FromTopItem(101),
        FromSpecificItem(102);

        private final int _value;

        ResumeType(int value) {
            _value = value;
        }

        @Nullable
        public static ResumeType valueOf(int value) {
            for (ResumeType type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public WalkStrategy(ResumeType resumeType, SuspendType suspendType, String fromItemId) {
        this.resumeType = resumeType;
        this.suspendType = suspendType;
        // WaterfallData sets this only when resuming FromSpecificItem and fromItemSid was present,
        // so otherwise it is null.
        this.fromItemId = fromItemId;
    }

    public ResumeType getResumeType() {
        return resumeType;
    }
    public SuspendType getSuspendType() {
        return suspendType;
    }

    public String getFromItemId() {
        return fromItemId;
    }

    private final ResumeType resumeType;
    private final SuspendType suspendType;
    private final String fromItemId;
}
