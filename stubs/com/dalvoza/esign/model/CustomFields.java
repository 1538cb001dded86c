// Replacement for the eSign REST client (not available here), model CustomFields: the custom fields of an envelope or template.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class CustomFields {
    private java.util.List<ListCustomField> listCustomFields;
    private java.util.List<TextCustomField> textCustomFields;

    public java.util.List<ListCustomField> getListCustomFields() {
        return listCustomFields;
    }

    public void setListCustomFields(java.util.List<ListCustomField> listCustomFields) {
        this.listCustomFields = listCustomFields;
    }

    public java.util.List<TextCustomField> getTextCustomFields() {
        return textCustomFields;
    }

    public void setTextCustomFields(java.util.List<TextCustomField> textCustomFields) {
        this.textCustomFields = textCustomFields;
    }
}
