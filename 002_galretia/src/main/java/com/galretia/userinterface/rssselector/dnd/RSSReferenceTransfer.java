/*
 * Provides the drag-and-drop transfer type used to move RSSReference objects between widgets. One
 * shared instance is registered under the single type name "dd_rssreference", and checkMyType
 * accepts only RSSReference arrays.
 */
package com.galretia.userinterface.rssselector.dnd;

import com.galretia.persistentmodel.RSSReference;

import org.eclipse.swt.dnd.DDObjectTransfer;

public final class RSSReferenceTransfer extends DDObjectTransfer<RSSReference> {

   /**
    * Created eagerly when the class loads, and the constructor is private, so getInstance always
    * returns this same transfer.
    */
   private static RSSReferenceTransfer theInstance = new RSSReferenceTransfer();

   private RSSReferenceTransfer() {
      super();
      setTypeNames(new String[] { "dd_rssreference" });
   }

   public static RSSReferenceTransfer getInstance() {
      return theInstance;
   }

   /**
    * Only an RSSReference[] passes this check; a single RSSReference, an array of another type or
    * null is rejected.
    */
   protected boolean checkMyType(Object object) {
      if (object == null || !(object instanceof RSSReference[])) {
         return false;
      } else {
         return true;
      }
   }

}
