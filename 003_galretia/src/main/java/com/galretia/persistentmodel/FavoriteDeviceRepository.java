/*
 * Keeps the user's favorite devices as DeviceInstance objects in a map keyed by device id and
 * persists them to an XML file, by default favoritedevicesrepository.xml under the user config
 * path. On load each Device element becomes a DeviceInstance, and entries whose id does not
 * resolve to a known format are dropped. save writes the root element and has each device write
 * itself; write failures are reported through MessageStack, not thrown. The AllRepositories passed
 * in is handed to every DeviceInstance created so that it can resolve formats and transports.
 */
package com.galretia.persistentmodel;

import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public final class FavoriteDeviceRepository extends RepositoryLoader {

	private static final String ROOTELEMENT = "FavoriteDevices";
	
	/**
	 * Keyed by device id, so adding a device whose id is already present replaces the earlier one.
	 */
	private HashMap<String,DeviceInstance> favoriteDevices = new HashMap<String,DeviceInstance>();
	private AllRepositories allRepositories;

	public FavoriteDeviceRepository(AllRepositories allRepositories) {
		super(SystemProperties.getInstance().getUserConfigPath()+"favoritedevicesrepository.xml");
		this.allRepositories=allRepositories;
	}

	public FavoriteDeviceRepository(AllRepositories allRepositories,
			String string) {
		super(string);
		this.allRepositories=allRepositories;
	}

	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	@Override
	protected String getElementTag() {
		return DeviceInstance.DEVICE;
	}

	@Override
	protected void addElement(String key, Element element) {
		// does nothing
	}

	/**
	 * A DeviceInstance whose id did not resolve has a null id after load and is not added; the
	 * return value is 1 either way.
	 */
	@Override
	public int initElement(Element element) {
		DeviceInstance dev = new DeviceInstance(this.allRepositories);
		dev.load(element);
		if (dev.getId()!=null)
			this.add(dev);
		return 1;
	}

	@Override
	protected Set<String> getKeys() {
		return null;
	}

	@Override
	protected void initLoad(Element element) {
		
	}

	@Override
	protected void initSave(Element element) {
		
	}

	public void clear() {
		this.favoriteDevices.clear();
	}

	public void add(DeviceInstance dev) {
		this.favoriteDevices.put(dev.getId(),dev);
	}

	public Iterator<DeviceInstance> getFavoriteDevices() {
		return this.favoriteDevices.values().iterator();
	}

	public DeviceInstance getFavoriteDevice(String DeviceInstanceId) {
		return this.favoriteDevices.get(DeviceInstanceId);
	}

	public int getVisibleCount() {
		int count = 0;
		Iterator<DeviceInstance> iter = this.favoriteDevices.values().iterator();
		while (iter.hasNext()) {
			if (iter.next().isVisible()) count++;
		}
		return count;
	}

	/**
	 * Returns the first visible device in HashMap iteration order, which is not the insertion
	 * order; null when no device is visible.
	 */
	public String getDefaultDeviceId() {
		Iterator<DeviceInstance> iter = this.favoriteDevices.values().iterator();
		while (iter.hasNext()) {
			DeviceInstance device = iter.next();
			if (device.isVisible())
				return device.getId();
		}
		return null;
	}

	/**
	 * Rewrites the whole file from the in-memory map, with UTF-8 encoding and device elements
	 * written in HashMap iteration order.
	 */
	public void save() {
		String path = this.getRepositoryPath();
		try {
			File file = new File(path);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(fileOutputStream,"utf-8");
			out.write("<"+ROOTELEMENT+">\n");
			Iterator<DeviceInstance> iterator = this.favoriteDevices.values().iterator();
			while (iterator.hasNext()) {
				DeviceInstance dev = iterator.next();
				dev.save(out);
			}
			out.write("</"+ROOTELEMENT+">");
			out.flush();
			out.close();
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			// Both failure kinds are reported with the same message code, level and key, with the
			// exception text added as a detail.
			MessageInfo messageInfo = new MessageInfo(2,
					"ERR-DD-FIL001", "$err.CantOpenFile", path);
			messageInfo.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(messageInfo);
		} catch (IOException e) {
			MessageInfo messageInfo = new MessageInfo(2,
					"ERR-DD-FIL001", "$err.CantOpenFile", path);
			messageInfo.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(messageInfo);
		}
				
	}
	
	
	
}
