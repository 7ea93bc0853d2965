package org.eclipse.swt.dnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.rssselector.dnd.RSSReferenceTransfer;

/** RSS references dragged between the program's widgets, as RSSSelector's drag source and RSSCategories' drop target do. */
public class DDObjectTransferTest {

    private static Display display;

    @BeforeClass
    public static void openDisplay() {
        display = new Display();
    }

    @AfterClass
    public static void closeDisplay() {
        display.dispose();
    }

    @Test
    public void referencesComeBackAtTheDrop() {
        RSSReferenceTransfer transfer = RSSReferenceTransfer.getInstance();
        RSSReference[] dragged = new RSSReference[] { new RSSReference(), new RSSReference() };

        // the drag source's dragSetData hands the array to the transfer, the drop target reads event.data
        TransferData data = transfer.getSupportedTypes()[0];
        transfer.javaToNative(dragged, data);
        assertSame(dragged, transfer.nativeToJava(data));

        // the same through the native selection, with the URL list offered beside it
        Clipboard clipboard = new Clipboard(display);
        try {
            String[] urls = new String[] { "http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml" };
            clipboard.setContents(new Object[] { dragged, urls },
                    new Transfer[] { transfer, DDURLTransfer.getInstance() });
            assertSame(dragged, clipboard.getContents(transfer));
            assertArrayEquals(urls, (String[]) clipboard.getContents(DDURLTransfer.getInstance()));
        } finally {
            clipboard.dispose();
        }
    }

    @Test
    public void onlyItsOwnTypeAndTheCurrentDragAreTaken() {
        RSSReferenceTransfer transfer = RSSReferenceTransfer.getInstance();
        TransferData data = transfer.getSupportedTypes()[0];
        try {
            transfer.javaToNative(new String[] { "not a reference" }, data);
            fail("a String[] is not RSS references");
        } catch (SWTException expected) {
            // DND.ERROR_INVALID_DATA
        }

        // data of an earlier drag no longer names the objects
        transfer.javaToNative(new RSSReference[] { new RSSReference() }, data);
        TransferData earlier = data;
        TransferData later = transfer.getSupportedTypes()[0];
        transfer.javaToNative(new RSSReference[] { new RSSReference() }, later);
        assertNull(transfer.nativeToJava(earlier));

        // another type of data is not read as references
        assertNull(transfer.nativeToJava(DDURLTransfer.getInstance().getSupportedTypes()[0]));
    }
}
