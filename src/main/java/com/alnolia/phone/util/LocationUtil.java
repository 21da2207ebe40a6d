/*
 * Returns the last known device location without requesting a new fix. It tries the enabled GPS,
 * network and passive providers in that order and returns the first non-null result. The
 * LocationManager is looked up once from AppHolder's context and cached in a static field.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.log.Logger;

import java.util.List;

public class LocationUtil {
	private static LocationManager locationManager;

	public static Location getLocation() {
		if (AppHolder.getInstance().getContext() == null) {
			return null;
		}
		if (locationManager == null) {
			locationManager = (LocationManager) AppHolder.getInstance().getContext()
					.getSystemService(Context.LOCATION_SERVICE);
		}
		// true limits the list to enabled providers, so a disabled GPS is skipped even if the
		// hardware exists.
		List<String> providerList = locationManager.getProviders(true);
		Location location;
		if (providerList.contains(LocationManager.GPS_PROVIDER)) {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				return location;
			}
		}
		if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				return location;
			}
		}
		if (providerList.contains(LocationManager.PASSIVE_PROVIDER)) {
			location = locationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (location != null) {
				return location;
			}
		}

		Logger.log("LocationUtil", "there is no valid location provider");
		// Also returns null when every enabled provider has no cached fix yet.
		return null;
	}
}
