package com.galretia.persistentmodel;

import com.galretia.userinterface.register.IregChecker;
import com.galretia.utils.SystemProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The registration record of the user, kept and sent to the registration server as a query
 * string ("id=...&amp;activation=...&amp;email=..."). Text fields are "" when unset, except
 * the id, the activation key and the partner id which are null.
 */
public final class UserInfo {

    private static final String ENCODING = "UTF-8";

    private static IregChecker regChecker;

    private String id;
    private String activationKey;
    private int title = -1;
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String ownedProductId = "";
    private String ownedProductSN = "";
    private int age;
    private String address = "";
    private String city = "";
    private String zipcode = "";
    private String country = "";
    private int linespeed = -1;
    private boolean mailInfo;
    private boolean mailPartnersInfo;
    private String partnerId;

    public UserInfo() {
    }

    /**
     * @param queryString a record made by {@link #getAsQueryString()}, may be null or empty
     * @return the record (empty when the string holds none)
     */
    public static UserInfo newFromQueryString(String queryString) {
        UserInfo info = new UserInfo();
        if (queryString == null) {
            return info;
        }
        String[] pairs = queryString.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                info.setField(pairs[i].substring(0, eq), decode(pairs[i].substring(eq + 1)));
            }
        }
        return info;
    }

    private void setField(String key, String value) {
        if (key.equals("id")) {
            id = value;
        } else if (key.equals("activation")) {
            activationKey = value;
        } else if (key.equals("title")) {
            title = parseInt(value, -1);
        } else if (key.equals("firstname")) {
            firstName = value;
        } else if (key.equals("lastname")) {
            lastName = value;
        } else if (key.equals("email")) {
            email = value;
        } else if (key.equals("product")) {
            ownedProductId = value;
        } else if (key.equals("sn")) {
            ownedProductSN = value;
        } else if (key.equals("age")) {
            age = parseInt(value, 0);
        } else if (key.equals("address")) {
            address = value;
        } else if (key.equals("city")) {
            city = value;
        } else if (key.equals("zipcode")) {
            zipcode = value;
        } else if (key.equals("country")) {
            country = value;
        } else if (key.equals("linespeed")) {
            linespeed = parseInt(value, -1);
        } else if (key.equals("mailinfo")) {
            mailInfo = Boolean.valueOf(value).booleanValue();
        } else if (key.equals("mailpartners")) {
            mailPartnersInfo = Boolean.valueOf(value).booleanValue();
        } else if (key.equals("partner")) {
            partnerId = value;
        }
    }

    /**
     * @return the record as a URL encoded query string (no leading '?')
     */
    public String getAsQueryString() {
        StringBuffer query = new StringBuffer();
        append(query, "id", id);
        append(query, "activation", activationKey);
        append(query, "title", String.valueOf(title));
        append(query, "firstname", firstName);
        append(query, "lastname", lastName);
        append(query, "email", email);
        append(query, "product", ownedProductId);
        append(query, "sn", ownedProductSN);
        append(query, "age", String.valueOf(age));
        append(query, "address", address);
        append(query, "city", city);
        append(query, "zipcode", zipcode);
        append(query, "country", country);
        append(query, "linespeed", String.valueOf(linespeed));
        append(query, "mailinfo", String.valueOf(mailInfo));
        append(query, "mailpartners", String.valueOf(mailPartnersInfo));
        append(query, "partner", partnerId);
        return query.toString();
    }

    private static void append(StringBuffer query, String key, String value) {
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(key).append('=').append(encode(value));
    }

    /**
     * @param checker the offline check of activation keys of the brand (null = none)
     */
    public static void setRegChecker(IregChecker checker) {
        regChecker = checker;
    }

    /**
     * @return true if the record has an id and a valid activation key
     */
    public boolean isValidRegistration() {
        return id != null && activationKey != null && isValidActivationKey(activationKey);
    }

    /**
     * Offline check of an activation key: by the brand's checker when there is one; otherwise
     * the key must not be empty and must have the code length of the program (when set).
     */
    public boolean isValidActivationKey(String key) {
        if (key == null || key.length() == 0) {
            return false;
        }
        if (regChecker != null) {
            return regChecker.check(this, key);
        }
        int codeLength = SystemProperties.getInstance().getCodeLength();
        return codeLength <= 0 || key.length() == codeLength;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, ENCODING);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, ENCODING);
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }

    /**
     * @return the index of the title (0..2), -1 when unset
     */
    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = nonNull(firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = nonNull(lastName);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = nonNull(email);
    }

    public String getOwnedProductId() {
        return ownedProductId;
    }

    public void setOwnedProductId(String ownedProductId) {
        this.ownedProductId = nonNull(ownedProductId);
    }

    public String getOwnedProductSN() {
        return ownedProductSN;
    }

    public void setOwnedProductSN(String ownedProductSN) {
        this.ownedProductSN = nonNull(ownedProductSN);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = nonNull(address);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = nonNull(city);
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = nonNull(zipcode);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = nonNull(country);
    }

    /**
     * @return the index of the line speed, -1 when unset
     */
    public int getLinespeed() {
        return linespeed;
    }

    public void setLinespeed(int linespeed) {
        this.linespeed = linespeed;
    }

    public boolean isMailInfo() {
        return mailInfo;
    }

    public void setMailInfo(boolean mailInfo) {
        this.mailInfo = mailInfo;
    }

    public boolean isMailPartnersInfo() {
        return mailPartnersInfo;
    }

    public void setMailPartnersInfo(boolean mailPartnersInfo) {
        this.mailPartnersInfo = mailPartnersInfo;
    }

    /**
     * @return the partner the user accepted news from, or null
     */
    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
