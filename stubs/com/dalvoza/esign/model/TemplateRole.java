// Replacement for the eSign REST client (not available here), model TemplateRole: a template role filled when an envelope is created from a template.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class TemplateRole {
    private String roleName;
    private String name;
    private String email;
    private String inPersonSignerName;
    private String routingOrder;
    private Tabs tabs;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInPersonSignerName() {
        return inPersonSignerName;
    }

    public void setInPersonSignerName(String inPersonSignerName) {
        this.inPersonSignerName = inPersonSignerName;
    }

    public String getRoutingOrder() {
        return routingOrder;
    }

    public void setRoutingOrder(String routingOrder) {
        this.routingOrder = routingOrder;
    }

    public Tabs getTabs() {
        return tabs;
    }

    public void setTabs(Tabs tabs) {
        this.tabs = tabs;
    }
}
