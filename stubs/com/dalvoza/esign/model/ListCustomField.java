// Replacement for the eSign REST client (not available here), model ListCustomField: a list custom field.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class ListCustomField {
    private String fieldId;
    private String name;
    private String value;
    private String required;
    private String show;
    private String configurationType;
    private java.util.List<String> listItems;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(String configurationType) {
        this.configurationType = configurationType;
    }

    public java.util.List<String> getListItems() {
        return listItems;
    }

    public void setListItems(java.util.List<String> listItems) {
        this.listItems = listItems;
    }
}
