/*
 * A TimerTask that polls the favorite devices and reports connection changes to registered
 * DeviceListeners. Each checkNow works out which devices are connected now and compares them with
 * the previous tick's devicesConnected. It fires unplug events for devices that are gone, a
 * roots-changed event for devices whose root names changed, and plug events for new devices, then
 * replaces the list. When no favorite is connected, it substitutes a device found through any
 * transport of a visible device format. Busy flags kept per device id decide which of two state
 * events notifyStateDevice fires.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.IFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.DeviceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

public final class CheckDeviceTask extends TimerTask{
	private AllRepositories allRepo;
	private Vector<DeviceListener> eventListeners = new Vector<DeviceListener>();
	private Vector<DeviceInstance> devicesConnected = new Vector<DeviceInstance>();//liste des device connectes
	private Hashtable<String, Boolean> hbusy = new Hashtable<String, Boolean>();//table d'occupation par device
	/**
	 * Holds the root file names last recorded for each device id. Each tick compares against it to
	 * detect root changes.
	 */
	private HashMap<String, List<String>> rootsPerDevice = new HashMap<String, List<String>>();

	// optim liste transport
	private Vector<String> allUsedTransports;

	
	public CheckDeviceTask(AllRepositories allRef){
		this.allRepo=allRef;
		// The transport list is computed once, here; later changes in the device repository are
		// not reflected in it.
		this.allUsedTransports = listAllUsedTransport();

	}
	
	/**
	 * Add an event listener.
	 * @param listener
	 */
	public void addEventListener(DeviceListener listener){
		if(listener!=null)
			eventListeners.add(listener);
	}

	/**
	 * Remove an event listener.
	 * @param listener
	 */
	public void removeEventListener(DeviceListener listener){
		if(listener!=null){
			eventListeners.remove(listener);
		}
	}
	
	public synchronized void checkNow(){
		Iterator it = allRepo.getFavoriteDeviceRepository().getFavoriteDevices(); 
		DeviceInstance tmpDi = null;
		
		// liste devices connectes
		Vector<DeviceInstance> diConnectedCurrent = new Vector<DeviceInstance>();
		// 1) device connecte
		// 2) device connu et dans transport
		// 3) record data
		// 4) transport devient courant
		// 5) fire unplug (si change)
		// 6) fire plug
		while(it.hasNext()){
			DeviceInstance instance = (DeviceInstance)it.next();
			if(!instance.isVisible())
				continue;
			// A device already ready to synchronize counts as connected directly. Any other device
			// must be found by one of the transports of its device format.
			if(instance.isReadyToSynchronize()){
				instance.updateTransportDataDir(null);
				diConnectedCurrent.add(instance);
			}
			else{
				if(findAndChangeTransport(instance)){
					diConnectedCurrent.add(instance);
				}

				// The event with code 4 is fired whenever transportJustChanged is true, whether or
				// not the device was found.
				if(instance.transportJustChanged()){
					fireEvent(new DeviceEvent(instance, 4));
				}
			}
		}
		
		
		
		// device de secours pour la toolbar, garde d'un tick a l'autre
		boolean fallback = false;
		// If no favorite is connected, a fallback device is looked up. When one with the same id
		// and transport id was in the previous list, that old object is reused, so the comparison
		// below sees it as still connected and fires neither unplug nor plug.
		if(diConnectedCurrent.isEmpty()){
			DeviceInstance anyInstance = findAnyDevice();
			if(anyInstance!=null){
				for(DeviceInstance old : devicesConnected){
					if(anyInstance.getId().equals(old.getId()) && anyInstance.getTransportId().equals(old.getTransportId()))
						anyInstance = old;
				}
				diConnectedCurrent.add(anyInstance);
				fallback = true;
			}
		}
		
		// unplug old connected devices 
		Iterator<DeviceInstance> ite = devicesConnected.iterator();
		while(ite.hasNext()){
			tmpDi = ite.next();
			// must unplug
			if(!diConnectedCurrent.contains(tmpDi)){
				notifyUnPlugDevice(tmpDi);
				rootsPerDevice.remove(tmpDi.getId());
			}
			else{
				IFile[] roots = tmpDi.getRoots();
				List<String> newroots = new ArrayList<String>(roots.length);
				for (int i = 0; i < roots.length; i++) {
					newroots.add(i, roots[i].getName());
				}
				List<String> oldroots = rootsPerDevice.get(tmpDi.getId());
				// A missing entry gives null, which never equals the new list. Example: recorded
				// [A, B] against current [A] fires the code 8 event and stores [A].
				if(!newroots.equals(oldroots)){
					notifyRootsChanged(tmpDi);
					rootsPerDevice.put(tmpDi.getId(), newroots);
				}
			}
		}
		
		
		// plugged fire must be **after**
		Iterator itc = diConnectedCurrent.iterator();
		while(itc.hasNext()){
			tmpDi = (DeviceInstance)itc.next();
			// For a newly connected device, its roots are recorded so the next tick has a baseline
			// to compare against.
			if(!devicesConnected.contains(tmpDi)){
				notifyPlugDevice(tmpDi);
				IFile[] roots = tmpDi.getRoots();
				List<String> newroots = new ArrayList<String>(roots.length);
				for (int i = 0; i < roots.length; i++) {
					newroots.add(i, roots[i].getName());
				}
				rootsPerDevice.put(tmpDi.getId(), newroots);					

			}
		}
		
		
		//on remplace la liste des device connecte
		devicesConnected = diConnectedCurrent;

		// The list is empty here only when the fallback search also found nothing. The search is
		// tried once more, and any hit is recorded with its roots and announced as plugged.
		if(devicesConnected.isEmpty()){
			// on va chercher au moins un device pour la toolbar
			DeviceInstance instance = findAnyDevice();
			if(instance!=null){
				devicesConnected.add(instance);
				IFile[] roots = instance.getRoots();
				List<String> newroots = new ArrayList<String>(roots.length);
				for (int i = 0; i < roots.length; i++) {
					newroots.add(i, roots[i].getName());
				}
				rootsPerDevice.put(instance.getId(), newroots);						
				notifyPlugDevice(instance);
			}
		}
		else if(!fallback){
			// State events go to every connected device, but only when the list did not come from
			// the fallback device.
			Iterator<DeviceInstance> it2=devicesConnected.iterator();
			while(it2.hasNext()){
				tmpDi = it2.next();
				notifyStateDevice(tmpDi);
			}
		}
	}
	
	/**
	 * Returns the transport ids used by all visible device formats, without duplicates and in
	 * first-seen order.
	 */
	private Vector<String> listAllUsedTransport(){
		
		Vector<String> transportFound = new Vector<String>();
		Iterator ite = allRepo.getDeviceRepository().getKeyIterator();
		while(ite.hasNext()){

			String devName = (String)ite.next();
			DeviceFormat dev = allRepo.getDeviceRepository().getDeviceByName(devName);
			if(dev==null || dev.isHidden())
				continue;
			
			String transports[] = dev.getTransports().toArray(new String[0]);
			for(int i=0;i<transports.length;i++){
				if(!transportFound.contains(transports[i]))
					transportFound.add(transports[i]);
			}
		}
		return transportFound;
	}

	/**
	 * Returns the first device found by a transport, trying transports in allUsedTransports order,
	 * or null when none is found or no transport is registered.
	 */
	private DeviceInstance findAnyDevice(){
		Transport tr = null;
		DeviceInstance instance;
		Iterator<String> ite = allUsedTransports.iterator();
		while(ite.hasNext()){
			tr = allRepo.getTransportRepository().getTransport(ite.next());
			if(tr!=null){
				instance = (DeviceInstance)tr.findMe();
				if(instance!=null)
					return instance;
			}
		}
		return null;
	}
	
	/**
	 * Collects the transports of the device's format. The list is empty when the format is unknown
	 * or hidden, and then the result is false. Otherwise each registered transport in that list is
	 * asked to find the device, and the first success returns true.
	 */
	private boolean findAndChangeTransport(DeviceInstance di){
		String deviceId = di.getId();
		Vector<String> vt = new Vector<String>();
		DeviceFormat dev = allRepo.getDeviceRepository().getDeviceById(deviceId);
		if(dev!=null && !dev.isHidden()){
			
			String transports[] = dev.getTransports().toArray(new String[0]);
			for(int i=0;i<transports.length;i++){
				if(!vt.contains(transports[i]))
					vt.add(transports[i]);
			}
		}
		Iterator ite = allRepo.getTransportRepository().getTransports();
		while(ite.hasNext()){
			Transport tr = (Transport)ite.next();
			if(!vt.contains(tr.getId()))
				continue;
			
			if(tr.findMe(di, deviceId))
				return true;
		}
		return false;
	}


	public void notifyPlugDevice(IDeviceInstance device){
		fireEvent(new DeviceEvent(device, 0));
	}
	
	public void notifyUnPlugDevice(IDeviceInstance device){
		fireEvent(new DeviceEvent(device, 1));
	}

	public void notifyRootsChanged(IDeviceInstance device){
		fireEvent(new DeviceEvent(device, 8));
	}

	public void notifyContentChanged(IDeviceInstance device, boolean updateInfo){
			DeviceEvent de = new DeviceEvent(device, 5);
			// data is set to 1 only when updateInfo is false; otherwise the event keeps its
			// default data.
			if(!updateInfo)
				de.data=1;
			fireEvent(de);
	}
	
	public void notifyStateDevice(IDeviceInstance device){
		if(device==null)
			return;
		// Busy devices get the code 2 event and all others get code 3.
		if(isDeviceBusy(device))
			fireEvent(new DeviceEvent(device, 2));
		else
			fireEvent(new DeviceEvent(device, 3));
	}
	
	public void run() {
		checkNow();
	}
	
	private void fireEvent(DeviceEvent deviceEvent){
		deviceEvent.fire(eventListeners);
	}

	/**
	 * Set the DeviceInstance busy or not busy.
	 * Cette m&eacute;thode ne g&egrave;re pas si le device disparaitra OU apparaitra dans un Transport.
	 * @param device le device
	 * @param busy occupe ou non
	 */
	public void setDeviceBusy(IDeviceInstance device, boolean busy){
		if(device==null)
			return;
		
		// A device with a null id is not recorded, but it is still notified, and isDeviceBusy
		// always reports it as not busy.
		if(device.getId() != null)
			hbusy.put(device.getId(), busy);
		
		notifyStateDevice(device);
	
	}
	
	/**
	 * Ids never marked busy default to false.
	 */
	public boolean isDeviceBusy(IDeviceInstance device){
		if(device != null && device.getId()!=null){
			Boolean b = hbusy.get(device.getId());
			if(b!=null)
				return b.booleanValue();
		}
		return false;
	}
	
}
