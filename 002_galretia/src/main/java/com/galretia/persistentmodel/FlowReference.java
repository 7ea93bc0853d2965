package com.galretia.persistentmodel;

import com.galretia.utils.XMLHelper;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * A kind of flow of a wallet (podcast, RSS, media file...), as listed by the flow repository.
 * A wallet flow starts as a copy of it, given its own name, parameter (feed URL), category...
 */
public final class FlowReference {

    private String id;
    private String name;
    private String iconName = "";
    private String file;
    private boolean hidden;
    private boolean explicit;
    private String parameter;
    private String category;
    private Date date;

    FlowReference() {
    }

    public FlowReference(FlowReference copy) {
        this.id = copy.id;
        this.name = copy.name;
        this.iconName = copy.iconName;
        this.file = copy.file;
        this.hidden = copy.hidden;
        this.explicit = copy.explicit;
        this.parameter = copy.parameter;
        this.category = copy.category;
        this.date = copy.date == null ? null : new Date(copy.date.getTime());
    }

    /**
     * Reads a &lt;Flow id name icon file hidden explicit parameter/&gt; element.
     */
    void load(Element element) {
        id = element.getAttribute("id");
        name = element.getAttribute("name");
        iconName = element.getAttribute("icon");
        file = element.getAttribute("file");
        hidden = XMLHelper.getBooleanAttribute(element, "hidden");
        explicit = XMLHelper.getBooleanAttribute(element, "explicit");
        parameter = element.getAttribute("parameter");
    }

    /**
     * @return the identifier of the kind of flow ("1" podcast, "7" RSS, "9" media file)
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name (message key or text)
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the icon file name, "" when the flow has none
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * @return the name of the flow description file (e.g. "flow_podcast.xml")
     */
    public String getFile() {
        return file;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    /**
     * @return the input of the flow (the feed URL of a podcast or RSS flow)
     */
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
