// Replacement for the eSign REST client (not available here), model EnvelopeTemplateResults: one page of the template list.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class EnvelopeTemplateResults {
    private String resultSetSize;
    private String totalSetSize;
    private java.util.List<EnvelopeTemplate> envelopeTemplates;

    public String getResultSetSize() {
        return resultSetSize;
    }

    public void setResultSetSize(String resultSetSize) {
        this.resultSetSize = resultSetSize;
    }

    public String getTotalSetSize() {
        return totalSetSize;
    }

    public void setTotalSetSize(String totalSetSize) {
        this.totalSetSize = totalSetSize;
    }

    public java.util.List<EnvelopeTemplate> getEnvelopeTemplates() {
        return envelopeTemplates;
    }

    public void setEnvelopeTemplates(java.util.List<EnvelopeTemplate> envelopeTemplates) {
        this.envelopeTemplates = envelopeTemplates;
    }
}
