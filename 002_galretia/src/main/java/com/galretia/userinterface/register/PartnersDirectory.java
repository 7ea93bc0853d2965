package com.galretia.userinterface.register;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Partners offered in the registration dialog, by id, in file order (loaded by PartnersDirLoader).
 */
public class PartnersDirectory {

    private final LinkedHashMap<String, PartnerReference> partners = new LinkedHashMap<String, PartnerReference>();

    public PartnersDirectory() {
    }

    /**
     * @return the partner ids, in file order
     */
    public Set<String> getIds() {
        return partners.keySet();
    }

    /**
     * @param id a partner id
     * @return the partner, null if unknown
     */
    public PartnerReference getPartner(String id) {
        return partners.get(id);
    }

    /**
     * @param partner the partner to add (replaces one with the same id)
     */
    public void addPartner(PartnerReference partner) {
        partners.put(partner.getId(), partner);
    }
}
