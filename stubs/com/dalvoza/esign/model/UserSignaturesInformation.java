// Replacement for the eSign REST client (not available here), model UserSignaturesInformation: a user's signatures.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class UserSignaturesInformation {
    private java.util.List<UserSignature> userSignatures;

    public java.util.List<UserSignature> getUserSignatures() {
        return userSignatures;
    }

    public void setUserSignatures(java.util.List<UserSignature> userSignatures) {
        this.userSignatures = userSignatures;
    }
}
