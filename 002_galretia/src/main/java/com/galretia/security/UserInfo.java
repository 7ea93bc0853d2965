package com.galretia.security;

/**
 * Credentials of the user (login and password), stored by SystemProperties
 * (e.g. the remembered password of the Kapsys login).
 */
public class UserInfo {

    private String login;
    private String password;

    /**
     * @param login login of the user
     * @param password password of the user, may be null
     */
    public UserInfo(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
