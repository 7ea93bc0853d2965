package com.galretia.userinterface.register;

/**
 * A partner offered in the registration dialog (opt-in to its information mails).
 */
public class PartnerReference {

    private String id = "";
    private String name = "";
    private String description = "";
    private String tooltip = "";
    /** web site of the partner */
    private String url = "";
    /** logo, path relative to the partners file */
    private String icon = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the text of the opt-in check box
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * @return the web site of the partner
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the logo, relative to the partners file address ("" if none)
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
