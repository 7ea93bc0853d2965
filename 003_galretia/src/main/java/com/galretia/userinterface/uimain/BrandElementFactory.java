package com.galretia.userinterface.uimain;

import com.galretia.interfaces.IMainEditorElement;
import com.galretia.interfaces.IOptionsTabElement;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class can be used to retrieve a 'branded' element of the editor.
 * 
 * The <br> assumption is <br>
 * (1) that the package name <br>
 * (2) that the class name<br>
 * <br> of the branded element is built from the constants you define in the static class SystemProperties. Meaning that <br>
 *  'manufacturer' is 'lowercase' , and <br> 'productID' is used as it is<br>
 *  
 * So if you get the following strings returned to you <br>
 * <pre><code>
 * systemProperties.manufacturer) : e.g. 'MANUFAC' <br>
 * systemProperties.productID) : e.g. 'prod1' <br>
 * </pre></code>
 * <br>
 * Then the only 'branded element' that this factory knows about is the package and class<br> 
 * <pre><code>
 * com.galretia.userinterface.brand.manufac.prod1.[element].java
 * com.galretia.userinterface.brand.manufac.[element].java
 * </pre></code>
 * 
 * Note that if the most desirable element 'com.galretia.userinterface.brand.manufac.prod1.[element].java' doesnt exist that we can fall back onto the less desirable com.galretia.userinterface.brand.manufac.[element].java 
 * If we have not found any element in the brand subpackages,  then no element.
 * 
 *
 */
public final class BrandElementFactory {
   /**
    * All brand classes are looked up under this package. The manufacturer segment is lowercased
    * and the product ID is used as given.
    */
   private static String basePackage = "com.galretia.userinterface.brand";
   
   private BrandElementFactory() {
      // Empty to prevent instantiation
   }
   
   /*
    * Use reflection to get an instance of the IMainEditorElement:
    * (a) try on the assumption that the element supplied is part of a package comprising the manufacturer name, and product ID
    * (b) try on the assumption that the element supplied is part of a package comprising the manufacturer name
    * if anything fails then return null. In other words, act as
    * if we were a plugin mechanism which if it does not find the Class with the name
    * does not find a plugin.
    */
   public static IMainEditorElement getMainEditorElement(){
      // Returns null when no manufacturer is set or when neither candidate class can be loaded and
      // created.
      IMainEditorElement mainEditorElement = null;
      // The null test always holds here; the block runs only when both manufacturer and product ID
      // are non-empty.
      if (mainEditorElement == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0
            && SystemProperties.getInstance().getProductID() != null
            && SystemProperties.getInstance().getProductID().length() > 0 ) {
         // For example, manufacturer "MANUFAC" and product ID "prod1" give
         // com.galretia.userinterface.brand.manufac.prod1.MainEditorElement.
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID();
         mainEditorElement  = newMainEditorElement(manufac + "." + "MainEditorElement");
      }
      // This manufacturer-only fallback runs when the product class is absent or could not be
      // created, and also when the product ID is empty. Example:
      // com.galretia.userinterface.brand.manufac.MainEditorElement.
      if (mainEditorElement == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase();
         mainEditorElement  = newMainEditorElement(manufac + "." + "MainEditorElement");
      }
      return mainEditorElement;
   }

   /**
    * The class needs a public no-argument constructor. A missing class or a failed instantiation
    * of the kinds caught below yields null rather than an exception.
    */
   private static IMainEditorElement newMainEditorElement(String className){
      final Class<?> classDefinition;
      Object uiInterface = null;
      try {
         // forName loads and initialises the class, running its static initialisers.
         classDefinition = Class.forName(className);
         // Class.newInstance passes any exception thrown by the constructor straight through to
         // the caller, checked ones included, without wrapping.
         uiInterface = classDefinition.newInstance();
         return (IMainEditorElement)uiInterface;
      } catch (java.lang.NoClassDefFoundError e) {
         // do nothing! This is OK
      } catch (ClassNotFoundException e) {
         // do nothing! This is OK
      } catch (IllegalArgumentException e) {
         // do nothing! This is OK
      } catch (InstantiationException e) {
         // do nothing! This is OK
      } catch (IllegalAccessException e) {
         // do nothing! This is OK
      } catch (SecurityException e) {
         // do nothing! This is OK
      } catch (NullPointerException e) {
         // do nothing! This is OK
      }
      
      return null;             
   }

   // /////////////////////////////////////////////////////////////////
   
   public static IOptionsTabElement getOptionsTabElement(){
      // Uses the same lookup order as getMainEditorElement, for a class named OptionsTabElement.
      IOptionsTabElement optionsTabElement = null;
      if (optionsTabElement == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0
            && SystemProperties.getInstance().getProductID() != null
            && SystemProperties.getInstance().getProductID().length() > 0 ) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID();
         optionsTabElement  = newOptionsTabElement(manufac + "." + "OptionsTabElement");
      }
      if (optionsTabElement == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase();
         optionsTabElement  = newOptionsTabElement(manufac + "." + "OptionsTabElement");
      }
      return optionsTabElement;
   }

   /**
    * Same contract as newMainEditorElement: a public no-argument constructor is required, and null
    * is returned on the caught failures.
    */
   private static IOptionsTabElement newOptionsTabElement(String className){
      final Class<?> classDefinition;
      Object uiInterface = null;
      try {
         classDefinition = Class.forName(className);
         uiInterface = classDefinition.newInstance();
         return (IOptionsTabElement)uiInterface;
      } catch (java.lang.NoClassDefFoundError e) {
         // do nothing! This is OK
      } catch (ClassNotFoundException e) {
         // do nothing! This is OK
      } catch (IllegalArgumentException e) {
         // do nothing! This is OK
      } catch (InstantiationException e) {
         // do nothing! This is OK
      } catch (IllegalAccessException e) {
         // do nothing! This is OK
      } catch (SecurityException e) {
         // do nothing! This is OK
      } catch (NullPointerException e) {
         // do nothing! This is OK
      }
      
      return null;             
   }
   
   // /////////////////////////////////////////////////////////////////
   
   public static IUIPlugin getUIPlugin(final MainPane parent){
      // Uses the same product-then-manufacturer order; the plugin class must be named UIPlugin and
      // is handed the parent pane.
      IUIPlugin uiPlugin  = null;
      if (uiPlugin == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0
            && SystemProperties.getInstance().getProductID() != null
            && SystemProperties.getInstance().getProductID().length() > 0 ) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID();
         uiPlugin  = newUIPluginElement(manufac + "." + "UIPlugin", parent);
      }
      if (uiPlugin == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase();
         uiPlugin  = newUIPluginElement(manufac + "." + "UIPlugin", parent);
      }
      return uiPlugin;
   }

   private static IUIPlugin newUIPluginElement(String className, MainPane parent){
      final Class<?> classDefinition;
      Object uiInterface = null;
      try {
         // The class must declare a public constructor taking exactly one MainPane. getConstructor
         // finds no other, and the resulting NoSuchMethodException gives null.
         classDefinition = Class.forName(className);         
         // NOTE: here we unpack the generic 'Constructor' class from the 
         // classDeffinition, so we can specify the class parameter for the 
         // constructor, and this is then used to instantiate, having
         // had the parameter presented!
         final Constructor<?> co = classDefinition.getConstructor(MainPane.class);
         // Exceptions thrown inside the plugin constructor arrive wrapped in
         // InvocationTargetException and also give null.
         uiInterface = co.newInstance(parent);
         return (IUIPlugin)uiInterface;
      } catch (java.lang.NoClassDefFoundError e) {
         // do nothing! This is OK
      } catch (ClassNotFoundException e) {
         // do nothing! This is OK
      } catch (IllegalArgumentException e) {
         // do nothing! This is OK
      } catch (InstantiationException e) {
         // do nothing! This is OK
      } catch (IllegalAccessException e) {
         // do nothing! This is OK
      } catch (SecurityException e){
         // do nothing! This is OK
      } catch (InvocationTargetException e){
         // do nothing! This is OK
      } catch (NoSuchMethodException e){
         // do nothing! This is OK
      }
      return null;             
   }

   // /////////////////////////////////////////////////////////////////
   
   public static IDeviceSummary getDeviceSummary(final MainEditorUI mainEditor, final MainPane mainPane){
      // Uses the same product-then-manufacturer order, for a class named DeviceSummary.
      IDeviceSummary deviceSummary  = null;
      if (deviceSummary == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0
            && SystemProperties.getInstance().getProductID() != null
            && SystemProperties.getInstance().getProductID().length() > 0 ) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID();
         deviceSummary  = newDeviceSummary(manufac + "." + "DeviceSummary", mainEditor, mainPane);
      }
      if (deviceSummary == null
            && SystemProperties.getInstance().getManufacturer() != null
            && SystemProperties.getInstance().getManufacturer().length() > 0) {
         String manufac = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase();
         deviceSummary  = newDeviceSummary(manufac + "." + "DeviceSummary", mainEditor, mainPane);
      }
      return deviceSummary;
   }

   private static IDeviceSummary newDeviceSummary(String className, MainEditorUI mainEditor, final MainPane mainPane){
      final Class<?> classDefinition;
      Object uiInterface = null;
      try {
         classDefinition = Class.forName(className);         
         // A public constructor with parameters (MainEditorUI, MainPane), in that order, is
         // required; any other signature gives null.
         final Constructor<?> co = classDefinition.getConstructor(MainEditorUI.class, MainPane.class);
         uiInterface = co.newInstance(mainEditor, mainPane);
         return (IDeviceSummary)uiInterface;
      } catch (java.lang.NoClassDefFoundError e) {
         // do nothing! This is OK
      } catch (ClassNotFoundException e) {
         // do nothing! This is OK
      } catch (IllegalArgumentException e) {
         // do nothing! This is OK
      } catch (InstantiationException e) {
         // do nothing! This is OK
      } catch (IllegalAccessException e) {
         // do nothing! This is OK
      } catch (SecurityException e){
         // do nothing! This is OK
      } catch (InvocationTargetException e){
         // do nothing! This is OK
      } catch (NoSuchMethodException e){
         // do nothing! This is OK
      }
      return null;             
   }

}
