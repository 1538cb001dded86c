// Replacement for the eSign REST client (not available here), model Recipients: the recipients of an envelope or template, one list per recipient type.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Recipients {
    private java.util.List<Signer> signers;
    private java.util.List<InPersonSigner> inPersonSigners;
    private java.util.List<CarbonCopy> carbonCopies;
    private java.util.List<CertifiedDelivery> certifiedDeliveries;
    private java.util.List<Agent> agents;
    private java.util.List<Editor> editors;
    private java.util.List<Intermediary> intermediaries;
    private java.util.List<Seal> seals;

    public java.util.List<Signer> getSigners() {
        return signers;
    }

    public void setSigners(java.util.List<Signer> signers) {
        this.signers = signers;
    }

    public java.util.List<InPersonSigner> getInPersonSigners() {
        return inPersonSigners;
    }

    public void setInPersonSigners(java.util.List<InPersonSigner> inPersonSigners) {
        this.inPersonSigners = inPersonSigners;
    }

    public java.util.List<CarbonCopy> getCarbonCopies() {
        return carbonCopies;
    }

    public void setCarbonCopies(java.util.List<CarbonCopy> carbonCopies) {
        this.carbonCopies = carbonCopies;
    }

    public java.util.List<CertifiedDelivery> getCertifiedDeliveries() {
        return certifiedDeliveries;
    }

    public void setCertifiedDeliveries(java.util.List<CertifiedDelivery> certifiedDeliveries) {
        this.certifiedDeliveries = certifiedDeliveries;
    }

    public java.util.List<Agent> getAgents() {
        return agents;
    }

    public void setAgents(java.util.List<Agent> agents) {
        this.agents = agents;
    }

    public java.util.List<Editor> getEditors() {
        return editors;
    }

    public void setEditors(java.util.List<Editor> editors) {
        this.editors = editors;
    }

    public java.util.List<Intermediary> getIntermediaries() {
        return intermediaries;
    }

    public void setIntermediaries(java.util.List<Intermediary> intermediaries) {
        this.intermediaries = intermediaries;
    }

    public java.util.List<Seal> getSeals() {
        return seals;
    }

    public void setSeals(java.util.List<Seal> seals) {
        this.seals = seals;
    }
}
