/*
 * Maps parameter UI names to classes read from parameterui.xml in the configuration directory.
 * initElement resolves each element's class attribute with Class.forName and stores the result
 * under its name attribute, and getParamUIClass looks it up.
 */
package com.galretia.userinterface.models;

import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Cache of parameter UI classes, loaded from parameterui.xml.
 */
public final class ParameterUIRepository extends RepositoryLoader
{
  private final static String ROOTELEMENT = "ParameterUIRepository";
  private final static String PARAMETERUI = "ParameterUI";
  private final static String NAMEATTRIBUTE = "name";
  private final static String CLASSATTRIBUTE = "class";
  private TreeMap<String, Class<?>> parameterUIs = new TreeMap<String, Class<?>>();

  /**
   * Parameter UI repository constructor, loads parameterui.xml.
   */
  public ParameterUIRepository()
  {
    // The path is built by plain concatenation, so getConfigPath must end with a separator.
    super(SystemProperties.getInstance().getConfigPath() + "parameterui.xml");
  }

  @Override
  protected String getRootTag()
  {
    return ParameterUIRepository.ROOTELEMENT;
  }

  @Override
  protected String getElementTag()
  {
    return ParameterUIRepository.PARAMETERUI;
  }

  @Override
  public int initElement( Element element )
  {
    Class<?> c = null;
    try
    {
      c = Class.forName( element.getAttribute( CLASSATTRIBUTE ) );
    }
    catch (ClassNotFoundException e)
    {
    	// A class that cannot be found gets no entry, so getParamUIClass returns null for that
    	// name.
    	return 1;
    }
    // TreeMap keeps names sorted, and a repeated name replaces the earlier class.
    this.parameterUIs.put( element.getAttribute( NAMEATTRIBUTE ), c );
    return 1;
  }

  public Class<?> getParamUIClass( String name )
  {
    return parameterUIs.get( name );
  }

  @Override
  protected void addElement( String name, Element element )
  {
  }

  @Override
  protected Set<String> getKeys()
  {
    return null;
  }

@Override
protected void initLoad(Element element) {
}

@Override
protected void initSave(Element element) {
}
}
