// Replacement for the eSign REST client (not available here), model EnvelopeId: an envelope-id tab.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class EnvelopeId extends TabBase {
    private String tabLabel;

    public String getTabLabel() {
        return tabLabel;
    }

    public void setTabLabel(String tabLabel) {
        this.tabLabel = tabLabel;
    }
}
