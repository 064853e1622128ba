/*
 * Keeps the latest GPS location for Servicio. Construction registers this listener for GPS updates
 * every 1000 ms with no minimum distance and seeds location from the last known reading;
 * onLocationChanged then replaces it on every update. The getters turn a missing location into
 * fixed fallback values. Without location permission the registration throws SecurityException,
 * which is swallowed, so location stays null until ObtenerUbicacion is called again once
 * permission exists.
 */
package ar.jalrarix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

//---------------------------------------------------------------------------------------
// Obtiene la ubicacion del dispositivo por GPS
//---------------------------------------------------------------------------------------
public class Servicio_GPS implements LocationListener {
	private LocationManager locationManager;
	public Location location;						// Ultima ubicacion obtenida (null si no hay)
	/**
	 * Set only after a successful request, so repeated ObtenerUbicacion calls register once, while
	 * a request that threw is retried on the next call.
	 */
	private boolean escuchando 				= false;	// Indica si recibe las actualizaciones del GPS

	public Servicio_GPS(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ObtenerUbicacion();
	}

	// Actualiza la ubicacion
	public void ObtenerUbicacion() {
		try {
			if (!escuchando) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
				escuchando = true;
			}

			Location ultima = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// A null last-known reading never clears a location already held.
			if (ultima != null)
				location = ultima;
		} catch (SecurityException e) { }	// Sin permiso de ubicacion
	}

	// Indica si el GPS esta activo
	public boolean canGetLocation() {
		// Reports only whether the provider is enabled, not whether a location has been received.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// Detiene las actualizaciones del GPS
	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
		// Clearing the flag lets a later ObtenerUbicacion register the listener again.
		escuchando = false;
	}

	public double getLatitude() {
		// Without a location both coordinates read 0.
		return (location != null)? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return (location != null)? location.getLongitude() : 0;
	}

	// Velocidad en km/h, menor a 0 si no hay ubicacion
	public double getVelocidad() {
		// getSpeed is in metres per second, so 10 m/s times 3.6 gives 36 km/h; with no location
		// the result is -1.
		return (location != null)? location.getSpeed() * 3.6 : -1;
	}

	// Exactitud en metros (sin ubicacion no la hay)
	public float getExactitud() {
		// With no location the result is 9999.
		return (location != null)? location.getAccuracy() : 9999;
	}

	public int getSatelites() {
		Bundle extras = (location != null)? location.getExtras() : null;
		// Reads the "satellites" extra; no location, no extras or no such key all give 0, the
		// Bundle.getInt default.
		return (extras != null)? extras.getInt("satellites") : 0;
	}

	@Override
	public void onLocationChanged(Location nueva) {
		location = nueva;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }
}
