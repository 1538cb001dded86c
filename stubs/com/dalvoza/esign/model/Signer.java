// Replacement for the eSign REST client (not available here), model Signer: a signer recipient.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Signer extends RecipientBase {
    private String name;
    private String email;
    private String signingGroupId;
    private String signingGroupName;
    private String canSignOffline;
    private String signInEachLocation;
    private String totalTabCount;
    private Tabs tabs;
    private OfflineAttributes offlineAttributes;
    private java.util.List<RecipientSignatureProvider> recipientSignatureProviders;
    private java.util.List<String> excludedDocuments;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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
