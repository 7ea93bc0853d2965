/*
 * Contract for a "send to" service plugin. Each service reports its name, icon and home page,
 * lists the OutputType values it accepts, receives a parent Shell for its UI, and is handed a
 * batch of media references to send.
 */
package com.galretia.userinterface.sendto;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.OutputType;

import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

public interface ISendToPlugin {

   public abstract void initShell(Shell shell);

   public abstract String getServiceName();

   public abstract String getServiceIcon();

   public abstract String getServiceHomePage();

   /**
    * Lists the OutputType values the service declares it can accept as input.
    */
   public abstract Vector<OutputType> getPossibleInputs();

   /**
    * The whole selection is passed as one Vector, so the plugin handles the batch rather than one
    * call per media item.
    */
   public abstract void sendTo(Vector<MediaReference> mediaReferences);

}
