// Replacement for the eSign REST client (not available here), model AccountSettingsInformation: account settings (read, and written back for the sign date format).
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class AccountSettingsInformation {
    private String allowOfflineSigning;
    private String recipientsCanSignOffline;
    private String signerCanSignOnMobile;
    private String inSessionEnabled;
    private String senderCanSignInEachLocation;
    private String signDateFormat;
    private String signTimeFormat;
    private String signTimeShowAmPm;

    public String getAllowOfflineSigning() {
        return allowOfflineSigning;
    }

    public void setAllowOfflineSigning(String allowOfflineSigning) {
        this.allowOfflineSigning = allowOfflineSigning;
    }

    public String getRecipientsCanSignOffline() {
        return recipientsCanSignOffline;
    }

    public void setRecipientsCanSignOffline(String recipientsCanSignOffline) {
        this.recipientsCanSignOffline = recipientsCanSignOffline;
    }

    public String getSignerCanSignOnMobile() {
        return signerCanSignOnMobile;
    }

    public void setSignerCanSignOnMobile(String signerCanSignOnMobile) {
        this.signerCanSignOnMobile = signerCanSignOnMobile;
    }

    public String getInSessionEnabled() {
        return inSessionEnabled;
    }

    public void setInSessionEnabled(String inSessionEnabled) {
        this.inSessionEnabled = inSessionEnabled;
    }

    public String getSenderCanSignInEachLocation() {
        return senderCanSignInEachLocation;
    }

    public void setSenderCanSignInEachLocation(String senderCanSignInEachLocation) {
        this.senderCanSignInEachLocation = senderCanSignInEachLocation;
    }

    public String getSignDateFormat() {
        return signDateFormat;
    }

    public void setSignDateFormat(String signDateFormat) {
        this.signDateFormat = signDateFormat;
    }

    public String getSignTimeFormat() {
        return signTimeFormat;
    }

    public void setSignTimeFormat(String signTimeFormat) {
        this.signTimeFormat = signTimeFormat;
    }

    public String getSignTimeShowAmPm() {
        return signTimeShowAmPm;
    }

    public void setSignTimeShowAmPm(String signTimeShowAmPm) {
        this.signTimeShowAmPm = signTimeShowAmPm;
    }
}
