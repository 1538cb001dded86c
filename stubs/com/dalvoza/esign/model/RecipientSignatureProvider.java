// Replacement for the eSign REST client (not available here), model RecipientSignatureProvider: a recipient's signature provider.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class RecipientSignatureProvider {
    private String signatureProviderName;

    public String getSignatureProviderName() {
        return signatureProviderName;
    }

    public void setSignatureProviderName(String signatureProviderName) {
        this.signatureProviderName = signatureProviderName;
    }
}
