/*
 * Immutable privacy snapshot built only through Builder: whether GDPR applies, the user's consent
 * with its timestamp, and an optional country. Applicability is fixed when the builder is created;
 * consent defaults to Unknown with timestamp 0, and country defaults to null.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.UserGdprConsent;

public class PrivacyInfo {
    private final boolean gdprApplicable;
    private final UserGdprConsent gdprConsent;
    private final long gdprConsentTs;
    private final String country;

    private PrivacyInfo(Builder builder) {
        this.gdprApplicable = builder.gdprApplicable;
        this.gdprConsent = builder.gdprConsent;
        this.gdprConsentTs = builder.gdprConsentTs;
        this.country = builder.country;
    }

    public boolean isGdprApplicable() {
        return gdprApplicable;
    }

    public UserGdprConsent getGdprConsent() {
        return gdprConsent;
    }

    public long getGdprConsentTs() {
        return gdprConsentTs;
    }

    /**
     * Null when withCountry was never called or was given null.
     */
    @Nullable
    public String getCountry() {
        return country;
    }

    public static class Builder {
        private final boolean gdprApplicable;
        private UserGdprConsent gdprConsent = UserGdprConsent.Unknown;
        private long gdprConsentTs = 0;
        private String country = null;

        public Builder(boolean gdprApplicable) {
            this.gdprApplicable = gdprApplicable;
        }

        /**
         * Consent and timestamp are set together, so a consent never keeps a timestamp from an
         * earlier call; calling again overwrites both.
         */
        public Builder withGdprConsent(@NonNull UserGdprConsent consent, long ts) {
            this.gdprConsent = consent;
            this.gdprConsentTs = ts;
            return this;
        }

        public Builder withCountry(String country) {
            this.country = country;
            return this;
        }

        /**
         * Each build copies the builder's current values, so later builder changes don't alter an
         * already built PrivacyInfo.
         */
        public PrivacyInfo build() {
            return new PrivacyInfo(this);
        }
    }
}
