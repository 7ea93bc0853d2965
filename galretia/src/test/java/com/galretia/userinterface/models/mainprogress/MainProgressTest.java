package com.galretia.userinterface.models.mainprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.MainProgressAdapter;
import com.galretia.events.MainProgressEvent;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/** The job queue window: the jobs MainEditorUI reports, how each ended, and the full view of the list. */
public class MainProgressTest {

    private Display display;

    @BeforeClass
    public static void startProgram() {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
    }

    @After
    public void disposeDisplay() {
        if (display != null) {
            display.dispose();
        }
    }

    private static QueueElement element(ItemIdentifier id, String title) {
        return new QueueElement(null, id, title, 4, new StatusInfo());
    }

    @Test
    public void theQueueTellsHowEachJobEndedAndStartsAnewAfterAllFinished() {
        display = new Display();
        Shell shell = new Shell(display);
        IMainProgressUI view = MainProgressUIFactory.getInstance().newMainProgressUI(true);
        view.init(null, shell);
        view.registerListeners();
        final AtomicInteger finished = new AtomicInteger();
        MainProgress queue = MainProgress.getInstance();
        queue.addMainProgressListener(new MainProgressAdapter() {
            public void allJobFinished(MainProgressEvent evt) {
                finished.incrementAndGet();
            }
        });
        ItemIdentifier copied = new ItemIdentifier("w", "f", 1);
        ItemIdentifier refreshed = new ItemIdentifier("w", "f", 2);
        ItemIdentifier failed = new ItemIdentifier("w", "f", 3);

        // as MainEditorUI reports the sync and copy queues
        queue.addSyncJob(element(copied, "copied"));
        queue.addSyncJob(element(refreshed, "refreshed"));
        queue.addSyncJob(element(failed, "failed"));
        queue.endSyncJob(failed, false, false);
        queue.addCopyJob(element(copied, "copied"));
        queue.endSyncJob(copied, true, false);
        queue.endSyncJob(refreshed, true, false);
        assertEquals(1, queue.getEndedCount());
        queue.endCopyJob(copied, true, false);
        queue.allJobFinished();
        assertEquals(1, finished.get());
        assertEquals(3, queue.getEndedCount());
        assertFalse(queue.hasOnlyCanceledItems());

        Table table = (Table) shell.getChildren()[0];
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end
                && !(table.getItemCount() == 3 && table.getItem(1).getText(1).equals(messages.getMessage("$ui.OK")))) {
            while (display.readAndDispatch()) {
            }
        }
        assertEquals(3, table.getItemCount());
        assertEquals("copied", table.getItem(0).getText(0));
        assertEquals(messages.getMessage("$ui.OK"), table.getItem(0).getText(1));
        assertEquals(messages.getMessage("$ui.OK"), table.getItem(1).getText(1));
        assertEquals(messages.getMessage("$ui.Error"), table.getItem(2).getText(1));

        // the next job starts a new list
        ItemIdentifier next = new ItemIdentifier("w", "f", 4);
        queue.addSyncJob(element(next, "next"));
        queue.endSyncJob(next, false, true);
        assertEquals(1, queue.getElements().size());
        assertTrue(queue.hasOnlyCanceledItems());
    }
}
