package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Reads/writes CloudServices from/to shared prefs
 *
 */
public class CloudServiceManager {

	/**
	 * Keyed by account id in sorted order. Stays null until getServices or addService runs. Shared
	 * prefs are the persistent store.
	 */
	private SortedMap<String, CloudService> services;
	private Context context = null;
	private CloudService activeService = null;

	public CloudServiceManager(final Context context) {
		this.context = context;
	}

	/**
	 * Creates an instance of a cloud service.
	 *
	 * @param jsonVal the json that describes the service
	 * @param type the cloud service type
	 * @return a cloud service subclass
	 */
	private CloudService buildService(final JSONObject jsonVal, final CloudType type) {
		// Returns null if the constructor throws. A null jsonVal builds a fresh service, as
		// createService does. The Sample service gets no manager.
		CloudService service = null;
		try {
			switch (type) {
			case DropBox:
				service = new DropboxService(jsonVal, context, this);
				break;
			case GoogleDrive:
				service = new GoogleDriveService(jsonVal, context, this);
				break;
			case Box:
				service = new BoxService(jsonVal, context, this);
				break;
			case Cubby:
				service = new CubbyService(jsonVal, context, this);
				break;
			case WebDAV:
				service = new WebDavCloud(jsonVal, context, this);
				break;
			case Filesystem:
				service = new LocalFilesystemService(jsonVal, context, this);
				break;
			case Sample:
				service = new SampleCloudService(jsonVal, context);
				break;
			}
		} catch (Exception e) {
			Log.e("ILCC", "Failed to parse json into service", e);
		}
		return (service);
	}

	/**
	 * Gets the cloud service being used now
	 *
	 * @return the current cloud service
	 */
	public CloudService getActiveService() {
		// Loading the services also picks the active one from prefs.
		if (activeService == null) {
			Log.d("ILCC","Getting active services");
			getServices();
		}
		return (activeService);
	}

	/**
	 * Builds an instance of a cloud service.  Doesn't add
	 * it to the list of services.
	 */
	public CloudService createService(final CloudType type) {
		return (buildService(null, type));
	}

	/**
	 * Removes the active cloud service from saved cloud services and
	 * falls back to the previously active one
	 *
	 * @param service the cloud service to remove
	 */
	public void removeService(final CloudService service) {
		// Acts only when the given service is the active one; any other service is left untouched.
		if (activeService == service) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String previousService = sp.getString("PreviousActiveCloudService", null);

			if (previousService != null) {
				activeService = services.get(previousService);
			}

			// No fallback is used when the previous id is unset, unknown, or belongs to the
			// service being removed.
			if (activeService == null || previousService == null || activeService == service) {
				activeService = null;
			} else {
				// This records the fallback as active and the removed service's id as previous.
				this.setActiveService(activeService);
			}
			services.remove(service.getAccountId());
			this.saveServices();
		}
	}

	/**
	 * Sets the cloud service that is being used
	 *
	 * @param service the cloud service being used
	 */
	public void setActiveService(final CloudService service) {
		activeService = service;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String oldService = sp.getString("ActiveCloudService", null);

		// Prefs are written only when the active id changes. Re-selecting the same service keeps
		// PreviousActiveCloudService intact. apply() writes asynchronously.
		if (!service.getAccountId().equals(sp.getString("ActiveCloudService", ""))) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ActiveCloudService", service.getAccountId());
			if (oldService != null) {
				editor.putString("PreviousActiveCloudService", oldService);
			}
			editor.apply();
		}
	}

	/**
	 * Gets the list of cloud service
	 *
	 * @return a list of cloud services
	 */
	public CloudService[] getServices() {

		if (services == null) {
			services = new TreeMap<String, CloudService>();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String activeValue = sp.getString("ActiveCloudService", "");
			Set<String> set = sp.getStringSet("CloudServices", null);
			if (set != null) {
				for (String val : set) {
					Log.d("ILCC", "Activity: " + val);
					try {
						JSONObject jsonVal = new JSONObject(val);
						// "type" is an index into CloudType.cloneValues(). An out-of-range index,
						// or a null service from buildService, lands in the catch and the entry is
						// skipped.
						CloudService service = buildService(jsonVal, CloudType.cloneValues()[jsonVal.getInt("type")]);
						if (service.getAccountId().equals(activeValue)) {
							activeService = service;
						}
						// Stored under the JSON "id", while other methods key by getAccountId. The
						// two must match for lookups and removal to work.
						services.put(jsonVal.getString("id"), service);
					} catch (Exception e) {
						Log.e("ILCC", "Failed to parse cloud service string: " + val, e);
					}
				}
			}

			// One-time migration: the legacy "CalibrePath" pref becomes a Dropbox service with
			// account id "DropBox". The pref is then removed so this does not run again.
			if (services == null || services.size() == 0) {
				//attempt to convert old path to new cloudservice
				String calibrePath = sp.getString("CalibrePath", null);
				if (calibrePath != null) {
					try {
						DropboxService ds = new DropboxService(context, this);
						ds.setAccountId("DropBox");
						ds.setPath(calibrePath);
						ds.setLiveDbName(new File(context.getFilesDir(), "metadata-" + ds.getAccountId() + ".db").getAbsolutePath());
						services = new TreeMap<String, CloudService>();
						services.put(ds.getAccountId(), ds);
						this.setActiveService(ds);
						this.saveServices();
						SharedPreferences.Editor editor = sp.edit();
						editor.remove("CalibrePath");
						editor.apply();
					} catch (Exception e) {
						Log.e("ILCC", "Failed to convert old path", e);
					}
				}
			}
		}
		// Services are returned in account-id order.
		return (services != null ? services.values().toArray(new CloudService[0]) : null);
	}

	/**
	 * Saves the list of cloud services
	 */
	public void saveServices() {
		// Nothing is written while the services are not loaded; an empty map is written, so a
		// removed last service stays removed. Each service is stored as its toJson string, so the
		// order within the set does not matter.
		if (services != null) {
			Set<String> set = new TreeSet<String>();
			for (CloudService cs : services.values()) {
				JSONObject jsonVal = cs.toJson();
				set.add(jsonVal.toString());
			}
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putStringSet("CloudServices", set);
			editor.apply();
		}
	}

	/**
	 * Saves a single instance of a cloud service
	 *
	 * @param service the cloud service
	 */
	public void addService(final CloudService service) {
		if (services == null) {
			services = new TreeMap<String, CloudService>();
		}
		//Keyed by account id, so a service is stored only once
		services.put(service.getAccountId(), service);
		this.saveServices();
	}

	/**
	 * Closes the databases of all cloud services and resets them
	 */
	public void closeAll() {
		if (services != null) {
			for (CloudService service: services.values()) {
				// Each database is closed before its service is reset.
				service.getDatabase().close();
				service.reset();
			}
		}
	}
}
