// Replacement for the eSign REST client (not available here), model Seal: an electronic-seal recipient (element of Recipients.seals).
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Seal extends RecipientBase {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
