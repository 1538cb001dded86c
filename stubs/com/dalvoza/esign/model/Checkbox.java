// Replacement for the eSign REST client (not available here), model Checkbox: a checkbox tab.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Checkbox extends TabBase {
    private String tabLabel;
    private String name;
    private String required;
    private String locked;
    private String selected;
    private String tabType;
    private String templateLocked;

    public String getTabLabel() {
        return tabLabel;
    }

    public void setTabLabel(String tabLabel) {
        this.tabLabel = tabLabel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public String getTemplateLocked() {
        return templateLocked;
    }

    public void setTemplateLocked(String templateLocked) {
        this.templateLocked = templateLocked;
    }
}
