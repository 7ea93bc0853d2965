package com.galretia.persistentmodel;

import com.galretia.datadispatcher.ISynchronizer;
import com.galretia.utils.MessageStack;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * The transports (ways to reach a device) known by the program, read-only:
 * <pre>
 * &lt;TransportRepository&gt;
 *   &lt;Transport id="FILESYS" name="..." help="..." class="com.galretia.datadispatcher.SyncFileSystem"&gt;
 *     &lt;Parameter id="3" name="..." uitype="browsedir" default="" length="0" allowedchars=""/&gt;
 *   &lt;/Transport&gt;
 * &lt;/TransportRepository&gt;
 * </pre>
 * Each entry's synchronizer plug-in is made from its class name; an entry whose plug-in cannot
 * be loaded here (class or native library missing) is skipped.
 */
public final class TransportRepository extends ReadOnlyRepository {

    private LinkedHashMap<String, Transport> transports = new LinkedHashMap<String, Transport>();

    public TransportRepository(String path) {
        super(path, "TransportRepository", Transport.TRANSPORT);
    }

    @Override
    protected void initLoad(Element rootElement) {
        transports.clear();
    }

    @Override
    protected int initElement(Element element) {
        String className = element.getAttribute("class");
        ISynchronizer plugin;
        try {
            plugin = (ISynchronizer) Class.forName(className).newInstance();
        } catch (Exception e) {
            MessageStack.getInstance().addText("TransportRepository: transport "
                + element.getAttribute("id") + " skipped, cannot make " + className + ": " + e);
            return 0;
        } catch (LinkageError e) {
            MessageStack.getInstance().addText("TransportRepository: transport "
                + element.getAttribute("id") + " skipped, cannot load " + className + ": " + e);
            return 0;
        }
        Transport transport = new Transport(plugin);
        transport.load(element);
        transports.put(transport.getId(), transport);
        return 1;
    }

    /**
     * @param id a transport identifier (FILESYS, WPD...)
     * @return the transport, or null if unknown or not loadable here
     */
    public Transport getTransport(String id) {
        if (id == null) {
            return null;
        }
        return transports.get(id);
    }

    /**
     * @return all the loaded transports
     */
    public Iterator<Transport> getTransports() {
        return transports.values().iterator();
    }
}
