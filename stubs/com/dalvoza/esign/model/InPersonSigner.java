// Replacement for the eSign REST client (not available here), model InPersonSigner: an in-person signer recipient.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class InPersonSigner extends RecipientBase {
    private String signerName;
    private String signerEmail;
    private String hostName;
    private String hostEmail;
    private String signingGroupId;
    private String signingGroupName;
    private String inPersonSigningType;
    private String canSignOffline;
    private String signInEachLocation;
    private String totalTabCount;
    private Tabs tabs;
    private OfflineAttributes offlineAttributes;
    private java.util.List<RecipientSignatureProvider> recipientSignatureProviders;
    private java.util.List<String> excludedDocuments;

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getSignerEmail() {
        return signerEmail;
    }

    public void setSignerEmail(String signerEmail) {
        this.signerEmail = signerEmail;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostEmail() {
        return hostEmail;
    }

    public void setHostEmail(String hostEmail) {
        this.hostEmail = hostEmail;
    }

    public String getSigningGroupId() {
        return signingGroupId;
    }

    public void setSigningGroupId(String signingGroupId) {
        this.signingGroupId = signingGroupId;
    }

    public String getSigningGroupName() {
        return signingGroupName;
    }

    public void setSigningGroupName(String signingGroupName) {
        this.signingGroupName = signingGroupName;
    }

    public String getInPersonSigningType() {
        return inPersonSigningType;
    }

    public void setInPersonSigningType(String inPersonSigningType) {
        this.inPersonSigningType = inPersonSigningType;
    }

    public String getCanSignOffline() {
        return canSignOffline;
    }

    public void setCanSignOffline(String canSignOffline) {
        this.canSignOffline = canSignOffline;
    }

    public String getSignInEachLocation() {
        return signInEachLocation;
    }

    public void setSignInEachLocation(String signInEachLocation) {
        this.signInEachLocation = signInEachLocation;
    }

    public String getTotalTabCount() {
        return totalTabCount;
    }

    public void setTotalTabCount(String totalTabCount) {
        this.totalTabCount = totalTabCount;
    }

    public Tabs getTabs() {
        return tabs;
    }

    public void setTabs(Tabs tabs) {
        this.tabs = tabs;
    }

    public OfflineAttributes getOfflineAttributes() {
        return offlineAttributes;
    }

    public void setOfflineAttributes(OfflineAttributes offlineAttributes) {
        this.offlineAttributes = offlineAttributes;
    }

    public java.util.List<RecipientSignatureProvider> getRecipientSignatureProviders() {
        return recipientSignatureProviders;
    }

    public void setRecipientSignatureProviders(java.util.List<RecipientSignatureProvider> recipientSignatureProviders) {
        this.recipientSignatureProviders = recipientSignatureProviders;
    }

    public java.util.List<String> getExcludedDocuments() {
        return excludedDocuments;
    }

    public void setExcludedDocuments(java.util.List<String> excludedDocuments) {
        this.excludedDocuments = excludedDocuments;
    }
}
