/*
 * Exposes GDPR applicability, consent and whether personal data may be collected, and notifies
 * registered listeners when consent changes.
 */
package unnamed;

public interface PrivacyManager {
    public static interface ConsentListener {
        void onConsentChanged();
    }

    public Boolean isGdprApplicable();
    public boolean hasGdprConsent();
    public boolean canCollectPersonalInfo();

    public void addConsentListener(ConsentListener cl);
    public void removeConsentListener(ConsentListener cl);
}
