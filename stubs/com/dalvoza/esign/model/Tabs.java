// Replacement for the eSign REST client (not available here), model Tabs: the tabs of one recipient, one list per tab type.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Tabs {
    private java.util.List<SignHere> signHereTabs;
    private java.util.List<InitialHere> initialHereTabs;
    private java.util.List<Text> textTabs;
    private java.util.List<FullName> fullNameTabs;
    private java.util.List<Title> titleTabs;
    private java.util.List<DateSigned> dateSignedTabs;
    private java.util.List<Checkbox> checkboxTabs;
    private java.util.List<List> listTabs;
    private java.util.List<FirstName> firstNameTabs;
    private java.util.List<LastName> lastNameTabs;
    private java.util.List<EmailAddress> emailAddressTabs;
    private java.util.List<Company> companyTabs;
    private java.util.List<RadioGroup> radioGroupTabs;
    private java.util.List<Email> emailTabs;
    private java.util.List<Approve> approveTabs;
    private java.util.List<Decline> declineTabs;
    private java.util.List<FormulaTab> formulaTabs;
    private java.util.List<EnvelopeId> envelopeIdTabs;
    private java.util.List<Note> noteTabs;
    private java.util.List<Number> numberTabs;
    private java.util.List<SignerAttachment> signerAttachmentTabs;
    private java.util.List<Ssn> ssnTabs;
    private java.util.List<Zip> zipTabs;
    private java.util.List<TabGroup> tabGroups;
    private java.util.List<Date> dateTabs;
    private java.util.List<Notarize> notarizeTabs;
    private java.util.List<Object> viewTabs;

    public java.util.List<SignHere> getSignHereTabs() {
        return signHereTabs;
    }

    public void setSignHereTabs(java.util.List<SignHere> signHereTabs) {
        this.signHereTabs = signHereTabs;
    }

    public java.util.List<InitialHere> getInitialHereTabs() {
        return initialHereTabs;
    }

    public void setInitialHereTabs(java.util.List<InitialHere> initialHereTabs) {
        this.initialHereTabs = initialHereTabs;
    }

    public java.util.List<Text> getTextTabs() {
        return textTabs;
    }

    public void setTextTabs(java.util.List<Text> textTabs) {
        this.textTabs = textTabs;
    }

    public java.util.List<FullName> getFullNameTabs() {
        return fullNameTabs;
    }

    public void setFullNameTabs(java.util.List<FullName> fullNameTabs) {
        this.fullNameTabs = fullNameTabs;
    }

    public java.util.List<Title> getTitleTabs() {
        return titleTabs;
    }

    public void setTitleTabs(java.util.List<Title> titleTabs) {
        this.titleTabs = titleTabs;
    }

    public java.util.List<DateSigned> getDateSignedTabs() {
        return dateSignedTabs;
    }

    public void setDateSignedTabs(java.util.List<DateSigned> dateSignedTabs) {
        this.dateSignedTabs = dateSignedTabs;
    }

    public java.util.List<Checkbox> getCheckboxTabs() {
        return checkboxTabs;
    }

    public void setCheckboxTabs(java.util.List<Checkbox> checkboxTabs) {
        this.checkboxTabs = checkboxTabs;
    }

    public java.util.List<List> getListTabs() {
        return listTabs;
    }

    public void setListTabs(java.util.List<List> listTabs) {
        this.listTabs = listTabs;
    }

    public java.util.List<FirstName> getFirstNameTabs() {
        return firstNameTabs;
    }

    public void setFirstNameTabs(java.util.List<FirstName> firstNameTabs) {
        this.firstNameTabs = firstNameTabs;
    }

    public java.util.List<LastName> getLastNameTabs() {
        return lastNameTabs;
    }

    public void setLastNameTabs(java.util.List<LastName> lastNameTabs) {
        this.lastNameTabs = lastNameTabs;
    }

    public java.util.List<EmailAddress> getEmailAddressTabs() {
        return emailAddressTabs;
    }

    public void setEmailAddressTabs(java.util.List<EmailAddress> emailAddressTabs) {
        this.emailAddressTabs = emailAddressTabs;
    }

    public java.util.List<Company> getCompanyTabs() {
        return companyTabs;
    }

    public void setCompanyTabs(java.util.List<Company> companyTabs) {
        this.companyTabs = companyTabs;
    }

    public java.util.List<RadioGroup> getRadioGroupTabs() {
        return radioGroupTabs;
    }

    public void setRadioGroupTabs(java.util.List<RadioGroup> radioGroupTabs) {
        this.radioGroupTabs = radioGroupTabs;
    }

    public java.util.List<Email> getEmailTabs() {
        return emailTabs;
    }

    public void setEmailTabs(java.util.List<Email> emailTabs) {
        this.emailTabs = emailTabs;
    }

    public java.util.List<Approve> getApproveTabs() {
        return approveTabs;
    }

    public void setApproveTabs(java.util.List<Approve> approveTabs) {
        this.approveTabs = approveTabs;
    }

    public java.util.List<Decline> getDeclineTabs() {
        return declineTabs;
    }

    public void setDeclineTabs(java.util.List<Decline> declineTabs) {
        this.declineTabs = declineTabs;
    }

    public java.util.List<FormulaTab> getFormulaTabs() {
        return formulaTabs;
    }

    public void setFormulaTabs(java.util.List<FormulaTab> formulaTabs) {
        this.formulaTabs = formulaTabs;
    }

    public java.util.List<EnvelopeId> getEnvelopeIdTabs() {
        return envelopeIdTabs;
    }

    public void setEnvelopeIdTabs(java.util.List<EnvelopeId> envelopeIdTabs) {
        this.envelopeIdTabs = envelopeIdTabs;
    }

    public java.util.List<Note> getNoteTabs() {
        return noteTabs;
    }

    public void setNoteTabs(java.util.List<Note> noteTabs) {
        this.noteTabs = noteTabs;
    }

    public java.util.List<Number> getNumberTabs() {
        return numberTabs;
    }

    public void setNumberTabs(java.util.List<Number> numberTabs) {
        this.numberTabs = numberTabs;
    }

    public java.util.List<SignerAttachment> getSignerAttachmentTabs() {
        return signerAttachmentTabs;
    }

    public void setSignerAttachmentTabs(java.util.List<SignerAttachment> signerAttachmentTabs) {
        this.signerAttachmentTabs = signerAttachmentTabs;
    }

    public java.util.List<Ssn> getSsnTabs() {
        return ssnTabs;
    }

    public void setSsnTabs(java.util.List<Ssn> ssnTabs) {
        this.ssnTabs = ssnTabs;
    }

    public java.util.List<Zip> getZipTabs() {
        return zipTabs;
    }

    public void setZipTabs(java.util.List<Zip> zipTabs) {
        this.zipTabs = zipTabs;
    }

    public java.util.List<TabGroup> getTabGroups() {
        return tabGroups;
    }

    public void setTabGroups(java.util.List<TabGroup> tabGroups) {
        this.tabGroups = tabGroups;
    }

    public java.util.List<Date> getDateTabs() {
        return dateTabs;
    }

    public void setDateTabs(java.util.List<Date> dateTabs) {
        this.dateTabs = dateTabs;
    }

    public java.util.List<Notarize> getNotarizeTabs() {
        return notarizeTabs;
    }

    public void setNotarizeTabs(java.util.List<Notarize> notarizeTabs) {
        this.notarizeTabs = notarizeTabs;
    }

    public java.util.List<Object> getViewTabs() {
        return viewTabs;
    }

    public void setViewTabs(java.util.List<Object> viewTabs) {
        this.viewTabs = viewTabs;
    }
}
