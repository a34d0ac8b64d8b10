/*
 * Holds an ad consent record: a consent string, whether ads may be requested, and an integer
 * consent status. Each value is read and written through plain accessors with no validation, and
 * every field starts at its Java default.
 */
package com.galmemex.schnopsn.communication.data;

public class AdConsentStatus {
    String consentString;
    boolean canRequestAds;
    int consentStatus;

    public String getConsentString() {
        return consentString;
    }

    public void setConsentString(String consentString) {
        this.consentString = consentString;
    }

    public boolean isCanRequestAds() {
        return canRequestAds;
    }

    public void setCanRequestAds(boolean canRequestAds) {
        this.canRequestAds = canRequestAds;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }
}
