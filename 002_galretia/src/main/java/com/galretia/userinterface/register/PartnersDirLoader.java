package com.galretia.userinterface.register;

import com.galretia.utils.RepositoryLoader;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads the partners file published next to the registration script:
 * <pre>
 * &lt;partners&gt;
 *   &lt;partner id="..." name="..." description="..." tooltip="..." url="http://..." icon="logo.png"/&gt;
 * &lt;/partners&gt;
 * </pre>
 * The file is remote: it is downloaded through the cache by RepositoryLoader. It is never saved.
 */
public class PartnersDirLoader extends RepositoryLoader {

    private final PartnersDirectory directory;

    /**
     * @param url address of the partners file
     * @param directory the directory to fill
     */
    public PartnersDirLoader(String url, PartnersDirectory directory) {
        super(url);
        this.directory = directory;
    }

    @Override
    protected String getRootTag() {
        return "partners";
    }

    @Override
    protected String getElementTag() {
        return "partner";
    }

    @Override
    protected void initLoad(Element rootElement) {
        // nothing on the root element
    }

    @Override
    protected int initElement(Element element) {
        String id = element.getAttribute("id");
        if (id.length() == 0)
            return 0;
        PartnerReference partner = new PartnerReference();
        partner.setId(id);
        partner.setName(element.getAttribute("name"));
        partner.setDescription(element.getAttribute("description"));
        partner.setTooltip(element.getAttribute("tooltip"));
        partner.setUrl(element.getAttribute("url"));
        partner.setIcon(element.getAttribute("icon"));
        directory.addPartner(partner);
        return 1;
    }

    @Override
    protected void initSave(Element rootElement) {
        // the partners file is never saved
    }

    @Override
    protected Set<String> getKeys() {
        return null;
    }

    @Override
    protected void addElement(String key, Element rootElement) {
        // the partners file is never saved
    }
}
