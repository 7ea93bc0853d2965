package com.galretia.userinterface.uimain;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.userinterface.models.mainprogress.QueueElement;

import java.util.Vector;

/**
 * A pane whose jobs are shown in the job queue.
 */
public interface MainProgressTrackable {

    /**
     * @param itemId identifier of a job item
     * @return the queue element of this item if it belongs to this pane, else null
     */
    QueueElement getQueueElement(ItemIdentifier itemId);

    /**
     * Transfer again the given items (asked from the job queue).
     *
     * @param itemIds the items
     */
    void transferItems(Vector<ItemIdentifier> itemIds);
}
