// Replacement for the eSign REST client (not available here), model CarbonCopy: a carbon-copy recipient.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class CarbonCopy extends RecipientBase {
    private String name;
    private String email;
    private String signingGroupId;
    private String signingGroupName;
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

    public java.util.List<String> getExcludedDocuments() {
        return excludedDocuments;
    }

    public void setExcludedDocuments(java.util.List<String> excludedDocuments) {
        this.excludedDocuments = excludedDocuments;
    }
}
