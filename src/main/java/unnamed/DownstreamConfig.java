/*
 * Holds server-sent downstream settings, currently just an optional banner refresh interval, built
 * through a small builder. fromJsonUnsafe reads the JSON and may throw; fromJson wraps it, logs
 * any failure and returns null. Nil is the empty instance used when nothing is configured.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public final class DownstreamConfig {
    /**
     * Its interval is null, so callers fall back to their own default.
     */
    public static final DownstreamConfig Nil = new DownstreamConfigBuilder().build();

    private final Integer bannerRefreshIntervalMillis;

    /**
     * A missing field leaves the interval null; a present field goes through Gson's getAsInt, so a
     * numeric string such as "3000" gives 3000 and a JSON null or non-numeric text throws.
     */
    public static DownstreamConfig fromJsonUnsafe(@NonNull JsonObject json) {
        DownstreamConfigBuilder builder = new DownstreamConfigBuilder();
        if (json.has("bannerRefreshIntervalMs")) {
            int val = json.get("bannerRefreshIntervalMs").getAsInt();
            builder.withBannerRefreshIntervalMillis(val);
        }
        return builder.build();
    }

    @Nullable
    public static DownstreamConfig fromJson(@Nullable JsonObject jsonObject, @NonNull ErrorLogger logger) {
        if (jsonObject == null) {
            return null;
        }
        try {
            return fromJsonUnsafe(jsonObject);
        } catch (Exception e) {
            logger.logException(e, "DownstreamConfig.fromJson");
            return null;
        }
    }

    private DownstreamConfig(DownstreamConfigBuilder builder) {
        this.bannerRefreshIntervalMillis = builder.bannerRefreshIntervalMillis;
    }

    @Nullable
    public Integer getBannerRefreshIntervalMillis() {
        return bannerRefreshIntervalMillis;
    }

    public static class DownstreamConfigBuilder {
        private Integer bannerRefreshIntervalMillis = null;

        public DownstreamConfigBuilder withBannerRefreshIntervalMillis(int bannerRefreshIntervalMillis) {
            this.bannerRefreshIntervalMillis = bannerRefreshIntervalMillis;
            return this;
        }

        public DownstreamConfig build() {
            return new DownstreamConfig(this);
        }
    }
}
