package com.galretia.userinterface.register;

import com.galretia.persistentmodel.ReadOnlyRepository;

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
public class PartnersDirLoader extends ReadOnlyRepository {

    private final PartnersDirectory directory;

    /**
     * @param url address of the partners file
     * @param directory the directory to fill
     */
    public PartnersDirLoader(String url, PartnersDirectory directory) {
        super(url, "partners", "partner");
        this.directory = directory;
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
}
