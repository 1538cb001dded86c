// Replacement for the eSign REST client (not available here), model TabGroup: a tab group.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class TabGroup extends TabBase {
    private String groupLabel;
    private String groupRule;
    private String minimumRequired;
    private String maximumAllowed;
    private String validationMessage;
    private String tabScope;
    private String tabType;
    private String templateLocked;

    public String getGroupLabel() {
        return groupLabel;
    }

    public void setGroupLabel(String groupLabel) {
        this.groupLabel = groupLabel;
    }

    public String getGroupRule() {
        return groupRule;
    }

    public void setGroupRule(String groupRule) {
        this.groupRule = groupRule;
    }

    public String getMinimumRequired() {
        return minimumRequired;
    }

    public void setMinimumRequired(String minimumRequired) {
        this.minimumRequired = minimumRequired;
    }

    public String getMaximumAllowed() {
        return maximumAllowed;
    }

    public void setMaximumAllowed(String maximumAllowed) {
        this.maximumAllowed = maximumAllowed;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }

    public String getTabScope() {
        return tabScope;
    }

    public void setTabScope(String tabScope) {
        this.tabScope = tabScope;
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
