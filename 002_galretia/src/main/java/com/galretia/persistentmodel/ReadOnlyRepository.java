package com.galretia.persistentmodel;

import com.galretia.utils.RepositoryLoader;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * A repository the program only reads (shipped in the configuration folder, or a remote file): one root
 * element holding elements of one tag; nothing is saved.
 */
public abstract class ReadOnlyRepository extends RepositoryLoader {

    private final String rootTag;
    private final String elementTag;

    protected ReadOnlyRepository(String path, String rootTag, String elementTag) {
        super(path);
        this.rootTag = rootTag;
        this.elementTag = elementTag;
    }

    @Override
    protected String getRootTag() {
        return rootTag;
    }

    @Override
    protected String getElementTag() {
        return elementTag;
    }

    @Override
    protected void initSave(Element rootElement) {
        // read-only repository
    }

    @Override
    protected Set<String> getKeys() {
        return null;
    }

    @Override
    protected void addElement(String key, Element rootElement) {
        // read-only repository
    }
}
