package com.zalnoren.eclipse.mprm.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Stores information about the already registered servers.<br>
 * <code>ServerData</code> objects holds the name and the address of the server. 
 * <p>
 * A server can be added or removed from this list, or it's data can be changed. The modification
 * can be tracked by a {@link ServerModifyListener}.
 * 
 */
public final class ServerList {
	
	/**
	 * Both lists are created on first use. A null history means the stored file had no history
	 * element, and saveList then writes none.
	 */
	private ArrayList servers	= null;	
	private ArrayList history	= null;
	private HashSet listeners	= null;	

	private static ServerList	defaultInstance;
	
	/**
	 * Returns the default server list which is stored in the default bundle file path.
	 * 
	 * @return the default server list. 
	 */
	public static synchronized ServerList getDefault() {
		// The first call also loads the stored file, under the class lock, so only one instance is
		// built and restored.
		if (defaultInstance == null) {
			defaultInstance = new ServerList();
			defaultInstance.restoreList();
		}
		return defaultInstance;
	}

	
	/**
	 * The name of the file where the servers are stored. The file is created in the bundle's
	 * data directory.
	 */
	private static final String STORAGE_FILE = "mPRM_Servers.xml";

	/**
	 * The types and tag names in the data file
	 */
	private static final String ROOT_TYPE = "mprm_config";
	
	private static final String SERVER_LIST_TYPE = "servers";
	private static final String SERVER_LIST_ELEMENT_TYPE = "server";
	
	private static final String CONNECTION_TYPE_KEY = "connection_type";
	private static final String SERVER_IP_KEY = "server_ip";
	private static final String SERVER_PORT_KEY = "server_port";
	private static final String USER_KEY = "user";

	private static final String CERTIFICATE_UID_KEY = "uid";
	private static final String CERTIFICATE_LIST_TYPE = "certificates";
	private static final String CERTIFICATE_ELEMENT_TYPE = "certificate";
	
	private static final String HISTORY_LIST_TYPE = "history";
	private static final String HISTORY_LIST_ELEMENT_TYPE = "server";
	
	/**
	 * Returns the list with the registered servers' data.
	 * 
	 * @return registered servers
	 */
	public List getServers() {
		if (servers == null) {
			servers = new ArrayList();
		}
		return servers;
	}	

	/**
	 * Returns the list with the "history" servers'.
	 * 
	 * @return history servers
	 */
	public List getHistory() {
		if (history == null) {
			history = new ArrayList();
		}
		return history;
	}	

	/**
	 * Adds a server to the servers list.<br>
	 * The server list can be found in {@link #getServers()}. 
	 * <p>
	 * A {@link ServerModifyListener#serverAdded(ServerData)} notification is sent to 
	 * the listeners.
	 * <p>
	 * The method does nothing if the server is already in the servers list. 
	 * 
	 * @param address the address of the server to add
	 */
	public void addServer(ServerData address) {
		// ServerData does not override equals, so contains, remove and indexOf in this class match
		// only the same instance, not another object with the same address.
		if ((servers != null) && servers.contains(address)) {
			return;
		}
		
		getServers().add(address);
		// Listeners sit in a HashSet, so the notification order is unspecified. A listener that
		// adds or removes listeners from inside a callback makes this iterator throw.
		if (listeners != null) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				((ServerModifyListener)iterator.next()).serverAdded(address);
			}
		}
	}
	
	/**
	 * Removes the specified server from the servers list and from the history.<br>
	 * The server list can be found in {@link #getServers()}. 
	 * <p>
	 * The server is compared to others by {@link ServerData#equals(Object)}. A 
	 * {@link ServerModifyListener#serverRemoved(ServerData)} notification is sent to 
	 * all listeners.
	 * 
	 * @param address the server data
	 */
	public void removeServer(ServerData address) {
		if (servers == null) {
			return;
		}
		
		// Listeners are notified even when the server was not in the list.
		servers.remove(address);
		if (history != null) {
			history.remove(address);
		}
		
		if (listeners != null) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				((ServerModifyListener)iterator.next()).serverRemoved(address);
			}
		}
	}
	
	/**
	 * Replaces a ServerData in the server list.
	 * 
	 * @param oldAddress the server data to remove
	 * @param newAddress the new data
	 */
	public void changeServer(ServerData oldAddress, ServerData newAddress) {
		if (servers == null) {
			return;
		}
		
		int pos = servers.indexOf(oldAddress);
		// If the old server is unknown, nothing is replaced and no notification is sent.
		if (pos == -1) {
				return;
		}
		servers.set(pos, newAddress);
		// History is only updated in place. A server that is absent from history is not added to
		// it.
		pos = (history == null) ? -1 : history.indexOf(oldAddress);
		if (pos >= 0){
			history.set(pos, newAddress);
		}

		if (listeners != null) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				((ServerModifyListener)iterator.next()).serverChanged(oldAddress, newAddress);
			}
		}
	}
	
	/**
	 * Adds a server modification listener.
	 * 
	 * @param listener the obsevrer for changes to this server list
	 */
	public void addModifyListener(ServerModifyListener listener) {
		if (listener == null) {
			return;
		}
		if (listeners == null) {
			listeners = new HashSet();
		}
		
		listeners.add(listener);
	}
	
	/**
	 * Removes a server modification listener.
	 * 
	 * @param listener the obsevrer for changes to this server list
	 */
	public void removeModifyListener(ServerModifyListener listener) {
		if (listener == null) {
			return;
		}
		if (listeners == null) {
			return;
		}
		
		listeners.remove(listener);
	}
	
	/**
	 * Stores the server list.
	 */
	public void saveList() {		
		// If no server list was ever created, nothing is written, not even the history.
		if (servers == null) {
			return;
		}
		
		XMLMemento config = XMLMemento.createWriteRoot(ROOT_TYPE);
		IMemento serversMemento = config.createChild(SERVER_LIST_TYPE);
		for (Iterator iterator = servers.iterator(); iterator.hasNext();) {
			IMemento serverItem = serversMemento.createChild(SERVER_LIST_ELEMENT_TYPE);
			ServerData sData = (ServerData)iterator.next();			
			serverItem.putInteger(CONNECTION_TYPE_KEY, sData.connectionType);
			serverItem.putString(SERVER_IP_KEY, sData.ip);
			serverItem.putInteger(SERVER_PORT_KEY, sData.port);
			serverItem.putString(USER_KEY, sData.user);
			
			if (sData.signCertUids != null) {
				IMemento certificatesMemento = serverItem.createChild(CERTIFICATE_LIST_TYPE);
				
				// Each UID is cast to String, so signCertUids must hold only Strings.
				for (Iterator certIterator = sData.signCertUids.iterator(); certIterator.hasNext();) {
					IMemento certificateItem = certificatesMemento.createChild(CERTIFICATE_ELEMENT_TYPE);
					certificateItem.putString(CERTIFICATE_UID_KEY, (String)certIterator.next());
				}
			}
		}
		if ( history != null){
			IMemento historyMemento = config.createChild(HISTORY_LIST_TYPE);
			for (Iterator iterator = history.iterator(); iterator.hasNext();) {
				// History entries are saved without their certificates.
				IMemento serverItem = historyMemento.createChild(HISTORY_LIST_ELEMENT_TYPE);
				ServerData sData = (ServerData) iterator.next();			
				serverItem.putInteger(CONNECTION_TYPE_KEY, sData.connectionType);
				serverItem.putString(SERVER_IP_KEY, sData.ip);
				serverItem.putInteger(SERVER_PORT_KEY, sData.port);
				serverItem.putString(USER_KEY, sData.user);
			}
		}
		try {
			if(Activator.getDefault() == null){
				// the plug-in is not available, nothing can be stored
				return;
			}
			File configFile = new File(Activator.getDefault().getStateLocation().toFile(), STORAGE_FILE);
			FileOutputStream stream = new FileOutputStream(configFile);
			// The file is written as UTF-8 to match the reader in restoreList. I/O errors are
			// logged.
			try (OutputStreamWriter writer = new OutputStreamWriter(stream, "utf-8")) {
				config.save(writer);
			}
		} catch (IOException e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * Restores the server list.
	 */
	public void restoreList() {
		XMLMemento config = null;;
		try {
			File configFile = new File(Activator.getDefault().getStateLocation().toFile(), STORAGE_FILE);
			InputStream input = new FileInputStream(configFile);
			try (InputStreamReader reader = new InputStreamReader(input, "utf-8")) {
				config = XMLMemento.createReadRoot(reader);
			}
		} catch (FileNotFoundException e) {			
		} catch (IOException e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
		} catch (WorkbenchException e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
		}
		
		// A missing or unreadable file leaves both lists as they were; an unreadable one is logged.
		if (config == null) {
			return;
		}
		IMemento serversMemento = config.getChild(SERVER_LIST_TYPE);
		// Without a servers element the history is not read either.
		if (serversMemento == null) {
			return;
		}
		// getServers guarantees the list exists for the adds below.
		getServers().clear();
		IMemento[] serversChildren = serversMemento.getChildren(SERVER_LIST_ELEMENT_TYPE);
		for (int i = 0; i < serversChildren.length; i++) {
			// Entries without a connection type are skipped. Entries without an IP are built but
			// dropped below.
			if (serversChildren[i].getInteger(CONNECTION_TYPE_KEY) == null) {
				continue;
			}
			ServerData sData = new ServerData();
			sData.connectionType = serversChildren[i].getInteger(CONNECTION_TYPE_KEY).intValue();
			sData.ip = serversChildren[i].getString(SERVER_IP_KEY);
			sData.port = serversChildren[i].getInteger(SERVER_PORT_KEY).intValue();
			sData.user = serversChildren[i].getString(USER_KEY);
			
			IMemento certificatesMemento = serversChildren[i].getChild(CERTIFICATE_LIST_TYPE);
			if (certificatesMemento != null) {
				// A certificates element with no usable uid gives an empty, non-null list.
				ArrayList uids = new ArrayList();				
				IMemento[] certificates = certificatesMemento.getChildren(CERTIFICATE_ELEMENT_TYPE);
				for (int j = 0; j < certificates.length; j++) {
					String uid = certificates[j].getString(CERTIFICATE_UID_KEY);
					if (uid != null) {
						uids.add(uid);
					}
				}
				sData.signCertUids = uids;
			}
			if (sData.ip != null) {
				servers.add(sData);
			}
		}
		IMemento historyMemento = config.getChild(HISTORY_LIST_TYPE);
		if (historyMemento != null) {
			// getHistory creates the list if needed, so the adds below work.
			getHistory().clear();;
			IMemento[] historyChildren = historyMemento.getChildren(HISTORY_LIST_ELEMENT_TYPE);
			for (int i = 0; i < historyChildren.length; i++) {
				if (historyChildren[i].getInteger(CONNECTION_TYPE_KEY) == null) {
					continue;
				}
				ServerData sData = new ServerData();
				sData.connectionType = historyChildren[i].getInteger(CONNECTION_TYPE_KEY).intValue();
				sData.ip = historyChildren[i].getString(SERVER_IP_KEY);
				sData.port = historyChildren[i].getInteger(SERVER_PORT_KEY).intValue();
				sData.user = historyChildren[i].getString(USER_KEY);
				
				if (sData.ip != null) {
					history.add(sData);
				}
			}
		} else {
			// Null rather than empty, so that saveList writes no history element.
			history = null;
		}
	}
	
	/**
	 * Interface for objects interested in server data modification.
	 * 
	 */
	public interface ServerModifyListener {
		/**
		 * This method is called when a new server is added.
		 * 
		 * @param server the newly added server data
		 */
		public void serverAdded(ServerData server);
		/**
		 * This method is called when server data is changed.
		 * 
		 * @param oldServer the old server data
		 * @param newServer the new server data 
		 */
		public void serverChanged(ServerData oldServer, ServerData newServer);
		/**
		 * This method is called when server data is removed.
		 * 
		 * @param server the server data to be removed
		 */
		public void serverRemoved(ServerData server);
	}
}
