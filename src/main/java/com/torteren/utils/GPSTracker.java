/*
 * Tracks the device position from the GPS provider and reports each change to a MyCallback as an
 * integer event code. The constructor stores the context and callback and then calls getLocation.
 * When GPS is enabled, that call registers this object for location updates, plus a
 * satellite-status listener that counts satellites and sets hasGPSFix. onLocationChanged keeps a
 * new reading only when isBetterLocation prefers it. onStatusChanged clears readiness and
 * satellite counts when the provider becomes unusable. Callers read the public fields after a
 * callback, and call stopUsingGPS to remove both listeners.
 */
package com.torteren.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

public class GPSTracker extends Service implements LocationListener {
 
    /**
     * Used for the location service lookup; the constructor sets it before calling getLocation, so
     * that order must stay.
     */
    private final Context mContext;
 
    // flag for GPS status
    boolean isGPSEnabled = false;
 
    // flag for network status
    boolean isNetworkEnabled = false;
 
    // flag for whether a location can be obtained
    boolean canGetLocation = false;
    
    /**
     * Set true by any non-null reading or an AVAILABLE status, and false by OUT_OF_SERVICE or
     * TEMPORARILY_UNAVAILABLE.
     */
    public boolean gpsReady = false;
    /**
     * True while the last satellite status had at least three satellites used in the fix; cleared
     * by a lower count or GPS_EVENT_STOPPED.
     */
    public boolean hasGPSFix = false;
    /**
     * elapsedRealtime at the last non-null reading, set whether or not that reading replaced the
     * stored one.
     */
    public long mLastLocationMillis = 0;

    /**
     * Best reading so far according to isBetterLocation; null until the first update, and a
     * non-null value stops getLocation from registering listeners.
     */
    public Location location; // location
    /**
     * Message of the last exception caught in a location or status callback, set just before
     * GPS_UNEXPECTED_ERROR is reported; getMessage may return null.
     */
    public String error_message = "";
    
    /**
     * Satellites used in the fix in the last status event; reset to 0 when GPS stops or the
     * provider becomes unavailable.
     */
    public int numberOfSats;
    /**
     * All satellites listed in the last status event, reset to 0 in the same cases as
     * numberOfSats.
     */
    public int maxNumberOfSats;
    
 
    // The minimum distance to change Updates in meters
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 1 meters
 
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 / 10; // 100 milliseconds
 
    // Declaring a Location Manager
    protected LocationManager locationManager;
    
    /**
     * Holds the tracker so the anonymous status listener, where this means the listener, can pass
     * it to requestLocationUpdates.
     */
    private LocationListener locListener;
    
    /**
     * The registered satellite status listener, null until registered and after stopUsingGPS.
     */
    private GpsStatus.Listener statusListener;
    
    /**
     * Receives every event code from this class; it is set once, in the constructor.
     */
    public MyCallback callback;
 
    public GPSTracker(Context context, MyCallback mCallback) {
        this.mContext = context;
        
        locListener = GPSTracker.this;
        callback = mCallback;
        
        // Registration happens at construction; if GPS is off at that moment, nothing is
        // registered until getLocation runs again.
        getLocation();
    } 
    
    /**
     * Returns false until getLocation has set the manager; after that it asks the manager for the
     * GPS provider's current state.
     */
    public boolean checkGPSSetting() {
    	if(locationManager == null) {
    		return false;
    	}
    	else {
    		return locationManager
    				.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	}
    }
    
    /**
     * Returns the stored reading, not a fresh one: requesting updates gives no immediate result,
     * so the first call usually returns null.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
 
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            if (isGPSEnabled || isNetworkEnabled) {
                // Once raised, canGetLocation is never cleared anywhere in this class.
                this.canGetLocation = true;
                
                // If GPS enabled, get location updates using GPS Services
                if (isGPSEnabled) {
                    // Listeners are added only while no fix is stored and no status listener is
                    // registered, so calling this again registers nothing new.
                    if (location == null && statusListener == null) {
                    	
                    	// A minimum of 100 ms and 1 m between updates lets readings arrive up to
                    	// ten times a second.
                    	locationManager
                                .requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        MIN_TIME_BW_UPDATES,
                                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    	
                    	GpsStatus.Listener gpslistener = new GpsStatus.Listener() {
							@Override
							public void onGpsStatusChanged(int event) {
		        	                 // Only satellite-status and stop events are handled; other
		        	                 // GpsStatus events change nothing.
		        	                 switch (event) {
		        	                 case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
		        	         			// Any exception in this block is caught and ignored, and
		        	         			// the status callback for that event is then not made.
		        	         			try {
		       		        	                 // Passing null makes the manager return a new
		       		        	                 // GpsStatus object for each event.
		       		        	                 GpsStatus status = locationManager.getGpsStatus(null);
		       		        	                 Iterable<GpsSatellite> sats = status.getSatellites();
		       		        	                 int satsInFix = 0;
		       		        	                 int allSats = 0;
		       		
		       		        	                 // Counts used and listed satellites in one pass; for
		       		        	                 // example, 7 listed with 4 used gives numberOfSats 4
		       		        	                 // and maxNumberOfSats 7.
		       		        	                 for (GpsSatellite sat : sats) {
		       		        	                     if (sat.usedInFix()) {
		       		        	                         satsInFix++;
		       		        	                     }
		       		        	                     allSats++;
		       		        	                 }
		       		        	         
		       		        	                 numberOfSats = satsInFix;
		       		                             
		       		                             maxNumberOfSats = allSats;
		              		                              
		       		                            // Three used satellites is the threshold: 2 clears
		       		                            // the fix, 3 or more sets it.
		       		                            if(numberOfSats < 3) {
		       		                            	hasGPSFix = false;
		       		                            }
		       		                            else {	       		                                          
		       		                                // With at least 3 satellites in fix, request location updates again.
		       		                                hasGPSFix = true;
		       		                                
		       		                                // Passes locListener, the tracker itself, because
		       		                                // this at this point would be the status listener.
		       		                                locationManager
		       		                                    .requestLocationUpdates(
		       		                                            LocationManager.GPS_PROVIDER,
		       		                                            MIN_TIME_BW_UPDATES,
		       		                                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
		       		                                            locListener);
		  		                            }	
		       		                            
		       		                         // Sent after every satellite status event, fix or
		       		                         // not, so callers can read fresh counts each time.
		       		                         callback.GPSTrackerCallback(MyCallback.GPS_EVENT_STATUS);
		         	        	             
		                        		 } catch(Exception ex) {}
		                        		 
		                        		 break;

			        	                 case GpsStatus.GPS_EVENT_STOPPED:
				        	                 try {
				        	                	// The fix and both counts are cleared before the
				        	                	// callback, so the callback already sees zeros.
				        	                	hasGPSFix = false;
				        	                	numberOfSats = 0;
				        	                    
				        	                    maxNumberOfSats = 0;
				        	                    
				        	                    callback.GPSTrackerCallback(MyCallback.GPS_EVENT_STOPPED);
				                        	} 
				                        	catch(Exception ex) {
				                        		
				                        	}
			                        	
			                        	 break;
			        	              
		        	             }
			  	             }
						};
             
						// stopUsingGPS removes it again.
						locationManager.addGpsStatusListener(gpslistener);
						// Storing the listener makes the registration check above fail on later
						// calls.
						statusListener = gpslistener;
                    }
                }
            }
 
        } catch (Exception e) {
            // Any failure is only printed, and the method still returns whatever location is
            // stored.
            e.printStackTrace();
        }
        
        return location;
    }
    
    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        // Does nothing if getLocation has never set the manager.
        if(locationManager != null){
            locationManager.removeUpdates(GPSTracker.this);
            if (statusListener != null) locationManager.removeGpsStatusListener(statusListener);
            // Clearing the field lets a later getLocation register again, but only while location
            // is still null.
            statusListener = null;
        }       
    }
    
    public boolean canGetLocation() {
        return this.canGetLocation;
    }
 
    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Compares time first, with a one-second window either way, then accuracy. For example, a
        // reading 1500 ms newer wins outright. A reading 500 ms newer with accuracy 30 m against
        // 15 m has a delta of 15: it is less accurate but not by more than 20, so it wins only
        // from the same provider.
        boolean returnValue = false;
         
        if (currentBestLocation == null) {
            // A new location is always better than no location
            returnValue = true;
         }
        else {
	        // Differences are in milliseconds of Location.getTime; a reading exactly 1000 ms newer
	        // is not significantly newer.
	        boolean isSignificantlyNewer = location.getTime() - currentBestLocation.getTime() > 1000;
	        boolean isSignificantlyOlder = location.getTime() - currentBestLocation.getTime() < -1000;
	        boolean isNewer = location.getTime() - currentBestLocation.getTime() > 0;
	         
	        if (isSignificantlyNewer) {
	        	//If it's been more than one second then it's better
	        	returnValue = true;
	        }
	        else if (isSignificantlyOlder) {
	        	//If the new location is significantly older then it is not better
	        	returnValue = false;
	        }
	        else { 
	        	// Check whether the new location is more or less accurate
		        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		        // The float difference is truncated toward zero, so a gap under 1 m, such as 0.6,
		        // counts as equal accuracy and a newer reading then wins.
		        boolean isLessAccurate = accuracyDelta > 0;
		        boolean isMoreAccurate = accuracyDelta < 0;
		        // Within the one-second window, a reading more than 20 m worse never wins, even
		        // from the same provider.
		        boolean isSignificantlyLessAccurate = accuracyDelta > 20;
		         
		        // Check if the old and new location are from the same provider
		        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		         
		        // A more accurate reading wins even if it is up to one second older.
		        if (isMoreAccurate) {
		            returnValue = true;
		        } else if (isNewer && !isLessAccurate) {
		        	returnValue = true;
		        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		        	returnValue = true;
		        }
	        }
        } 
        
        return returnValue;
    }


    /**
     * Two null providers count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

	@Override
	public void onLocationChanged(Location location) {

		// A null reading is ignored and touches neither gpsReady nor the timestamp.
		if(location != null) {
			try {	
				gpsReady = true;
				mLastLocationMillis = SystemClock.elapsedRealtime();
				
				// The first reading is always stored, because the current location is still null.
				if(isBetterLocation(location, this.location)) {
					this.location = location;
					
					callback.GPSTrackerCallback(MyCallback.GPS_LOCATION_CHANGED);
				}
			}
			catch(Exception ex) {
				error_message = ex.getMessage();
				
				callback.GPSTrackerCallback(MyCallback.GPS_UNEXPECTED_ERROR);
			}
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		 // Unavailable states clear readiness and counts and then notify; AVAILABLE requests
		 // updates again but sends no callback.
		 switch (status) {

	    	 case LocationProvider.OUT_OF_SERVICE:
	        	try {
	        		gpsReady = false;
	        		numberOfSats = 0;
	        		maxNumberOfSats = 0;
	        		
	        		callback.GPSTrackerCallback(MyCallback.GPS_OUT_OF_SERVICE);
	        	}
	        	catch(Exception ex) {
	        		error_message = ex.getMessage();

					callback.GPSTrackerCallback(MyCallback.GPS_UNEXPECTED_ERROR);
				}
	        	
	        	break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
            	try {
	            	gpsReady = false;
	            	numberOfSats = 0;
	        		maxNumberOfSats = 0;
	            	
	        		callback.GPSTrackerCallback(MyCallback.GPS_TEMPORARILY_UNAVAILABLE);
				}
				catch (Exception ex) {
					error_message = ex.getMessage();
					
					callback.GPSTrackerCallback(MyCallback.GPS_UNEXPECTED_ERROR);
				}
            	
	        	break;

            case LocationProvider.AVAILABLE:
            	try {
	        		gpsReady = true;
	    			
	    			if(locationManager != null) {
	    				locationManager
	                        .requestLocationUpdates(
	                                LocationManager.GPS_PROVIDER,
	                                MIN_TIME_BW_UPDATES,
	                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	    			}
				}
				catch(Exception ex) {
					error_message = ex.getMessage();
					
					callback.GPSTrackerCallback(MyCallback.GPS_UNEXPECTED_ERROR);
				}
	        	
	        	break;
        }
	}

	/**
	 * Enable and disable notices are ignored; checkGPSSetting reads the provider state when asked.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}


	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound.
		return null;
	}

}
