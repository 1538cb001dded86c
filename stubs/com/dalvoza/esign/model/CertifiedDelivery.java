// Replacement for the eSign REST client (not available here), model CertifiedDelivery: a certified-delivery recipient (element of Recipients.certifiedDeliveries).
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class CertifiedDelivery extends RecipientBase {
    private String name;
    private String email;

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
}
