package com.galretia.userinterface.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.engine.FlowHistory;
import com.galretia.engine.FlowInstance;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

/** The wallet file (.iwt) of the wallet editor and the documents it writes for the engine. */
public class WalletModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startProgram() {
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
    }

    private static RSSChannel feed(String... titles) {
        RSSChannel channel = new RSSChannel();
        channel.setTitle("Cast");
        for (int i = 0; i < titles.length; i++) {
            RSSItem item = new RSSItem();
            item.setTitle(titles[i]);
            item.setGuid(titles[i]);
            item.setDate(new Date(1700000000000L + i * 86400000L));
            item.setEnclosureURL("http://127.0.0.1/" + i + ".mp3");
            channel.addItem(item);
        }
        return channel;
    }

    private static WalletModel walletWithPodcast() {
        WalletModel wallet = new WalletModel();
        FlowReference podcast = new FlowReference(AllRepositories.getInstance().getFlowRepository().getFlowById("1"));
        podcast.setName("Cast");
        podcast.setParameter("http://127.0.0.1/feed.xml");
        wallet.addNewFlow(podcast);
        FlowHistory history = new FlowHistory();
        history.update(feed("one", "two", "three"), false);
        wallet.setNewFlowHistory(wallet.getFlowId(0), history);
        return wallet;
    }

    @Test
    public void aSavedWalletLoadsWithItsFlowsAndHistorySelection() throws Exception {
        WalletModel wallet = walletWithPodcast();
        FlowProperties flow = wallet.getFlow(wallet.getFlowId(0));
        List<FlowHistoryItemProperties> items = flow.getHistoryItems();
        items.get(0).setSelected(false);
        items.get(2).setSelected(true);
        items.get(2).setCustomTitle("My one");
        wallet.getWallet().setLastSyncDate(1234L);
        String path = new File(tmp.getRoot(), "mypodcasts.iwt").getPath();
        assertTrue(wallet.saveToPath(path));

        WalletModel loaded = new WalletModel();
        assertTrue(loaded.loadWallet(path));
        assertEquals(1, loaded.getFlowCount());
        assertEquals(wallet.getWalletId(), loaded.getWalletId());
        assertEquals(1234L, loaded.getWallet().getLastSyncDate());
        FlowProperties back = loaded.getFlow(loaded.getFlowId(0));
        assertEquals("1", back.getFlowRef().getId());
        assertEquals("Cast", back.getName());
        assertEquals("http://127.0.0.1/feed.xml", back.getFlowRef().getParameter());
        List<FlowHistoryItemProperties> backItems = back.getHistoryItems();
        assertEquals(3, backItems.size());
        assertEquals("three", backItems.get(0).getTitle());
        assertFalse(backItems.get(0).isSelected());
        assertFalse(backItems.get(1).isSelected());
        assertTrue(backItems.get(2).isSelected());
        assertEquals("My one", backItems.get(2).getCustomTitle());
        assertEquals("Cast", back.getHistory().getRssChannel().getTitle());
    }

    @Test
    public void aSyncOfChosenItemsWritesADocumentWithOnlyThoseSelected() throws Exception {
        WalletModel wallet = walletWithPodcast();
        FlowReference other = new FlowReference(AllRepositories.getInstance().getFlowRepository().getFlowById("7"));
        other.setParameter("http://127.0.0.1/news.xml");
        wallet.addNewFlow(other);
        ItemIdentifier flowId = wallet.getFlowId(0);
        int second = wallet.getFlow(flowId).getHistoryItems().get(1).getUid();
        String path = new File(tmp.getRoot(), "part.iwt").getPath();
        ItemIdentifier chosen = new ItemIdentifier(flowId.getWalletId(), flowId.getFlowId(), second);
        assertTrue(wallet.saveToPath(new ItemIdentifier[] { chosen }, path, false));

        DDDocument doc = DocumentLoader.loadDocument(AllRepositories.getInstance(), path);
        assertEquals(1, doc.getFlows().size());
        FlowInstance flow = doc.getFlows().get(0);
        assertEquals("http://127.0.0.1/feed.xml", flow.getInput(FlowInstance.MAININPUT));
        assertEquals(1, flow.getHistory().getSelectedItemUIDs().size());
        assertTrue(flow.getHistory().getSelectedItemUIDs().contains(Integer.valueOf(second)));
        // the editor's own selection is left as it was
        assertTrue(wallet.getFlow(flowId).getHistoryItems().get(0).isSelected());
    }
}
