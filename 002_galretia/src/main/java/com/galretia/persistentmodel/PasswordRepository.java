package com.galretia.persistentmodel;

import com.galretia.security.UserInfo;
import com.galretia.utils.RepositoryLoader;

import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The logins and passwords the user keeps for web sites (protected feeds...), by site address,
 * edited with the password manager and saved in the user configuration folder:
 * &lt;PasswordRepository&gt;&lt;Password site="..." login="..." password="..."/&gt;&lt;/PasswordRepository&gt;
 */
public final class PasswordRepository extends RepositoryLoader {

    private static final String ROOTELEMENT = "PasswordRepository";
    private static final String PASSWORD = "Password";
    private static final String SITEATTRIBUTE = "site";
    private static final String LOGINATTRIBUTE = "login";
    private static final String PASSWORDATTRIBUTE = "password";

    private TreeMap<String, UserInfo> passwords = new TreeMap<String, UserInfo>();

    public PasswordRepository(String path) {
        super(path);
    }

    @Override
    protected String getRootTag() {
        return ROOTELEMENT;
    }

    @Override
    protected String getElementTag() {
        return PASSWORD;
    }

    @Override
    protected void initLoad(Element rootElement) {
        passwords.clear();
    }

    @Override
    protected int initElement(Element element) {
        String site = element.getAttribute(SITEATTRIBUTE);
        if (site.length() == 0) {
            return 0;
        }
        passwords.put(site, new UserInfo(element.getAttribute(LOGINATTRIBUTE),
            element.getAttribute(PASSWORDATTRIBUTE)));
        return 1;
    }

    @Override
    protected void initSave(Element rootElement) {
    }

    @Override
    protected Set<String> getKeys() {
        return passwords.keySet();
    }

    @Override
    protected void addElement(String key, Element rootElement) {
        UserInfo info = passwords.get(key);
        Element element = rootElement.getOwnerDocument().createElement(PASSWORD);
        element.setAttribute(SITEATTRIBUTE, key);
        element.setAttribute(LOGINATTRIBUTE, info.getLogin() == null ? "" : info.getLogin());
        element.setAttribute(PASSWORDATTRIBUTE, info.getPassword() == null ? "" : info.getPassword());
        rootElement.appendChild(element);
    }

    /**
     * @return the sites that have a login, sorted
     */
    public Set<String> getSites() {
        return passwords.keySet();
    }

    /**
     * @return the login and password kept for the site, or null
     */
    public UserInfo getUserInfo(String site) {
        return passwords.get(site);
    }

    /**
     * Adds or replaces the login and password of a site.
     */
    public void setUserInfo(String site, UserInfo info) {
        passwords.put(site, info);
    }

    public void remove(String site) {
        passwords.remove(site);
    }

    public void save() {
        saveRepository();
    }
}
