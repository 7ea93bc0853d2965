package com.galretia.userinterface.podcastselector.dnd;

import com.galretia.persistentmodel.PodcastReference;

import org.eclipse.swt.dnd.DDObjectTransfer;

/**
 * Drag and drop of podcast references (from the podcast list to a category).
 */
public final class PodcastReferenceTransfer extends DDObjectTransfer<PodcastReference> {

   private static PodcastReferenceTransfer theInstance = new PodcastReferenceTransfer();

   private PodcastReferenceTransfer() {
      super();
      setTypeNames(new String[] { "dd_podcastreference" });
   }

   public static PodcastReferenceTransfer getInstance() {
      return theInstance;
   }

   protected boolean checkMyType(Object object) {
      if (object == null || !(object instanceof PodcastReference[])) {
         return false;
      } else {
         return true;
      }
   }

}
