// Replacement for the eSign REST client (not available here), model FormulaTab: a formula tab; paymentDetails is only tested for null, so it stays untyped.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class FormulaTab extends TabBase {
    private String tabLabel;
    private Object paymentDetails;

    public String getTabLabel() {
        return tabLabel;
    }

    public void setTabLabel(String tabLabel) {
        this.tabLabel = tabLabel;
    }

    public Object getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(Object paymentDetails) {
        this.paymentDetails = paymentDetails;
    }
}
