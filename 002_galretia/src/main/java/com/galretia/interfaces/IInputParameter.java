package com.galretia.interfaces;

/**
 * Description of an input parameter (of a transport, a flow input...) edited by the user.
 */
public interface IInputParameter {

    /**
     * @return the identifier of the parameter
     */
    public String getId();

    /**
     * @return the default value of the parameter
     */
    public String getDefaultValue();

    /**
     * @return the maximum length of the value
     */
    public int getLength();

    /**
     * @return the characters allowed in the value
     */
    public String getAllowedChars();

    /**
     * @return the kind of widget editing the value (e.g. "browsedir")
     */
    public String getUIType();
}
