// Replacement for the eSign REST client (not available here), model Ssn: an SSN tab (element of Tabs.ssnTabs).
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Ssn extends TabBase {
    private String tabLabel;

    public String getTabLabel() {
        return tabLabel;
    }

    public void setTabLabel(String tabLabel) {
        this.tabLabel = tabLabel;
    }
}
