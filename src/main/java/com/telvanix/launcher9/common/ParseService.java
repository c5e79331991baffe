/*
 * Works out a country code for the device, downloads the ad records stored under the class
 * "FullAds" for that code from the Parse backend, and mirrors them in Parse's local datastore.
 * onStart initializes Parse, restores saved codes from shared preferences and calls detectCountry,
 * which takes the code either from the mobile network or, through a fused location request and a
 * reverse geocode, from the device's position. Both routes end in refreshAds, then fetchAds, then
 * syncLocalAds, which share the ads list and prefs. The service stops itself after each pin
 * callback, and a timer posted in onStart stops it ten minutes after start.
 */
package com.telvanix.launcher9.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.telvanix.launcher9.MyApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ParseService extends Service implements ConnectionCallbacks, OnConnectionFailedListener, LocationListener {
    /**
     * Id of the start request being handled; the timer and the pin callbacks pass it to stopSelf,
     * which only stops the service if no later start has arrived.
     */
    int startId;
    public SharedPreferences prefs;
    public boolean cacheExists;
    /**
     * Server results from the latest successful fetchAds; syncLocalAds and its worker threads read
     * it, so it must be set before syncLocalAds runs.
     */
    List<ParseObject> ads;
    /**
     * Code used to filter the fetch, where "all" means no specific country; detectCountry and
     * applyCountryCode copy it into the two fields below.
     */
    public String countryCode = "";
    public String bannersCountryCode="";
    public String iconsCountryCode="";
    /**
     * Query for the "FullAds" class built in onStart; refreshAds passes it to fetchAds, which adds
     * the country filter to it.
     */
    ParseQuery<ParseObject> adsQuery;
    /**
     * Optional receiver from the start intent; when it is null, pin results are not reported to
     * anyone.
     */
    ResultReceiver receiver;
    /**
     * Set to null when the country comes from location instead of the network; onLocationChanged
     * and detectCountry test this to tell the two routes apart.
     */
    TelephonyManager tm;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient = null;

    int attempts = 0;

    @Override
    public void onStart(Intent intent, int startId) {
        // Reading the extra is guarded so a bad or missing intent leaves receiver null instead of
        // aborting the start.
        try {
            receiver = intent.getParcelableExtra("receiver");
        } catch (Exception e) {
            receiver = null;
        }
        // Keys come from the app config; if initialization throws, the start ends here with no
        // timer and no fetch.
        try {
            Parse.initialize(this, MyApplication.getInstance().getConfig().getString("parse_app_id", "YOUR_PARSE_APP_ID"), MyApplication.getInstance().getConfig().getString("parse_client_id", "YOUR_PARSE_CLIENT_KEY"));
        } catch (Exception ex) {
            return;
        }
        this.startId = startId;
        // Stop the service after ten minutes at most
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				stopSelf(ParseService.this.startId);
			}
		}, 600000);
        // Saved codes default to "all" and act as the fallback whenever detection produces nothing
        // better.
        adsQuery = ParseQuery.getQuery("FullAds");
        prefs = getSharedPreferences("gogonea", 0);
        countryCode=prefs.getString("countryCode", "all");
        bannersCountryCode=prefs.getString("countryCodeBanners","all");
        iconsCountryCode=prefs.getString("countryCodeIcons","all");
        cacheExists = prefs.getBoolean("cacheExists", false);
        detectCountry();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void fetchAds(ParseQuery<ParseObject> adsQuery, boolean doSync) {
        // The filter is added to the query passed in, so repeated refreshAds calls keep adding to
        // the same adsQuery object.
        adsQuery.whereContains("country_code", countryCode);
        
            adsQuery.findInBackground(new FindCallback() {

                @Override
                public void done(List list, ParseException e) {
                    // On a query error nothing is stored, retried or synced.
                    if (e == null) {
                        // An empty result for a specific code falls back to "all": with
                        // countryCode "fr" and no rows, the code becomes "all", is saved, and the
                        // query runs again; with "all" any result, even empty, is accepted, which
                        // ends the retry.
                        if ((list != null && list.size() >= 1) || countryCode.equals("all")) {
                            ads = list;
                            syncLocalAds();
                        } else {
                            countryCode = "all";
                            prefs.edit().putString("countryCode", countryCode).commit();
                            // A new query is used because the old one still carries the "fr"
                            // filter.
                            fetchAds(ParseQuery.getQuery("FullAds"), true);
                        }
                    }
                }
            });
        
    }

    /**
     * Compares the pinned local copies against the freshly fetched ads list and reconciles the two
     * in both directions.
     */
    private void syncLocalAds() {
        ParseQuery<ParseObject> localAds = ParseQuery.getQuery("FullAds");
        localAds.fromLocalDatastore();
        localAds.findInBackground(new FindCallback() {

            @Override
            public void done(final List list, ParseException e) {
                if (e == null) {
                    // Local copies whose id is still on the server are refreshed in the
                    // background; those no longer listed are unpinned, which removes them from the
                    // local datastore.
                    for (int i = 0; i < list.size(); i++) {
                        boolean stillExists = false;
                        for (int j = 0; j < ads.size(); j++) {
                            if (((ParseObject) list.get(i)).hasSameId(ads.get(j))) {
                                ads.get(j).fetchInBackground();
                                stillExists = true;
                            }
                        }
                        if (!stillExists) {
                            try {
                                ((ParseObject) list.get(i)).unpin();
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }
                        }
                    }
                    
                    // Each fetched ad with no local copy gets its own thread that downloads its
                    // image bytes and pins it, so the blocking getData call does not run inside
                    // the callback.
                    for (int i = 0; i < ads.size(); i++) {
                        boolean stillExists = false;
                        for (int j = 0; j < list.size(); j++) {
                            // The ternary only ever turns stillExists on, so one match anywhere in
                            // the local list is enough.
                            stillExists = ads.get(i).hasSameId((ParseObject) list.get(j)) ? true : stillExists;
                        }
                        if (!stillExists) {
                            // position captures i for the thread, since the changing loop variable
                            // can't be used inside the anonymous class.
                            final int position = i;
                            new Thread(new Runnable(){
                                public void run() {
                                    try {
                                        String link = ads.get(position).getString("link");
                                        // Reading the image data before pinning means an ad whose
                                        // file can't be loaded throws here and is never pinned.
                                        byte[] imageBytes = ((ParseFile) ads.get(position).get("image")).getData();
                                        // Once pinned, marks the cache as present for later starts
                                        // and reports it to the receiver under result code 111.
                                        ads.get(position).pinInBackground(new SaveCallback() {
                                            
                                            @Override
                                            public void done(ParseException pe) {
                                                if (pe == null && ads.size() > 0) {
                                                    prefs.edit().putBoolean("cacheExists", true).commit();
                                                    if (receiver != null) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putBoolean("cacheExists", true);
                                                        receiver.send(111, bundle);
                                                    }
                                                }
                                                // stopSelf is called after every pin result, success
                                                // or failure, using the stored start id.
                                                stopSelf(startId);
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        

                    }
                }

            }
        });
    }

    /**
     * Chooses between the network country and the location route, and on the network route fetches
     * at once.
     */
    private void detectCountry() {
        tm = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
        // Devices with no telephony service, no phone radio or a CDMA radio don't use the network
        // country; a location client is built instead and tm is cleared to mark that route.
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || tm.getPhoneType() == tm.PHONE_TYPE_CDMA)
        {
            tm = null;
            apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build();
        }
        else if (tm.getNetworkCountryIso() == null || tm.getNetworkCountryIso().equals(""))
        {
            // An empty network country ISO takes the same location route as above.
            tm = null;
            apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build();
        }
        else
            if (!tm.getNetworkCountryIso().equals(""))
            {
                // The network ISO is lowercased and saved under all three keys, e.g. "US" becomes
                // "us" for countryCode, countryCodeBanners and countryCodeIcons, then ads are
                // fetched.
                iconsCountryCode = tm.getNetworkCountryIso().toLowerCase(Locale.ENGLISH);
                bannersCountryCode=iconsCountryCode;
                countryCode = bannersCountryCode;
                prefs.edit().putString("countryCode", countryCode).commit();
                prefs.edit().putString("countryCodeBanners", countryCode).commit();
                prefs.edit().putString("countryCodeIcons", countryCode).commit();
                refreshAds();
            }

        // On the location route, connecting leads to onConnected; with location off, the saved
        // codes are used directly.
        if (tm == null) {
            if (apiClient != null) {
                if (isLocationEnabled(getBaseContext())){
               		apiClient.connect();
                }
                else {
                	// These reread the same keys loaded in onStart, so the fetch uses the last
                	// saved codes or "all".
                	countryCode = prefs.getString("countryCode", "all");
                	bannersCountryCode = prefs.getString("countryCodeBanners", "all");
                	iconsCountryCode = prefs.getString("countryCodeIcons", "all");
                	refreshAds();
                }
            }
        }
    }

    private void refreshAds() {
        fetchAds(adsQuery, true);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for high-accuracy fixes; updates keep arriving until applyCountryCode or onDestroy
        // disconnects the client.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Any exception from the request is swallowed, leaving this start without a location-based
        // refresh.
        try {
        	LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the location route geocodes; every fix that arrives before the client disconnects
        // starts another geocode task.
        if (tm == null) {
            reverseGeocode(location);
        }
    }

    public void reverseGeocode(Location location) {
        // Without a geocoder on the device nothing happens, so no fetch follows from this fix.
        if (Build.VERSION.SDK_INT >= 9 && Geocoder.isPresent()) {
            (new GeocodeTask(this)).execute(location);
        }
    }

    /**
     * Runs the geocoder lookup on a background thread and applies the resulting code on the main
     * thread in onPostExecute.
     */
    private class GeocodeTask extends AsyncTask<Location, Void, Object> {

        Context context;

        @Override
        protected Object doInBackground(Location... locations) {
            return geocode(locations);
        }

        @Override
        protected void onPostExecute(Object geocodeResult) {
            // geocode returns a String on every path, so the cast holds; error texts fall through
            // to the fallback in applyCountryCode because they aren't two characters long.
            applyCountryCode((String) geocodeResult);
        }

        public GeocodeTask(Context context) {
            this.context = context;
        }

        protected String geocode(Location... locations) {
            // Only the first address is needed, since just its country code is used.
            int maxResults = 1;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            Location location = locations[0];
            List<android.location.Address> addresses = null;
            String address = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), maxResults);
            } catch (IOException ioException) {
                // Catch network or other I/O problems
                String errorMessage = "IO Exception trying to get address";
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                return errorMessage;
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values
                String errorMessage = "Illegal arguments "
                        + Double.toString(location.getLatitude()) + " , "
                        + Double.toString(location.getLongitude()) + " passed to address service";
                Log.e("LocationSampleActivity", errorMessage);
                illegalArgumentException.printStackTrace();
                return errorMessage;
            }
            // Handle case where no address was found.
            if (addresses == null || addresses.size() <= 0) {
                address = "No address found";
            } else {
                Address first = addresses.get(0);
                // String.format turns a null country code into "null", which is four characters
                // and so is rejected by applyCountryCode.
                address = String.format("%s", first.getCountryCode());
            }
            return address;
        }

        protected void applyCountryCode(String address) {
            // Only a two-letter result is accepted, e.g. "DE" becomes "de"; anything else keeps
            // the current code unless the saved code is "all".
            if (address != null && !address.equals("No address found") && address.length() == 2) {
                countryCode = address.toLowerCase(Locale.ENGLISH);
            } else {
                // A saved "all" forces "all"; otherwise the code loaded from prefs in onStart
                // stays in place.
                if (prefs.getString("countryCode", "all").equalsIgnoreCase("all")) {
                    countryCode = "all";
                }
            }
            bannersCountryCode=countryCode;
            iconsCountryCode=bannersCountryCode;
            prefs.edit().putString("countryCode", countryCode).commit();
            prefs.edit().putString("countryCodeBanners", countryCode).commit();
            prefs.edit().putString("countryCodeIcons", countryCode).commit();
            // Disconnecting stops further location updates, so later fixes don't trigger more
            // geocodes and fetches.
            if (apiClient != null) {
                apiClient.disconnect();
            }
            refreshAds();
        }
    }
	
	@Override
	public void onDestroy() {
		if( apiClient != null )
            apiClient.disconnect();
		super.onDestroy();
	};
	
	/**
	 * Reports whether location is on: from API 19 the location mode setting is checked, before
	 * that the list of allowed providers must be non-empty.
	 */
	public boolean isLocationEnabled(Context context) {
		   
	    int locationMode = 0;
	    String locationProviders;

	    if(Build.VERSION.SDK_INT >= 19){
	        try {
	            // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
	            // so the method returns false.
	            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

	        } catch (Settings.SettingNotFoundException e) {
	            e.printStackTrace();
	        }

	        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	        
	    }else{
	        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        return !TextUtils.isEmpty(locationProviders);
	    }

	}

}
