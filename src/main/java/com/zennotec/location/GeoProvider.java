/*
 * Finds the device's position as latitude and longitude. It first uses the last fix held by the
 * GPS or network location provider; failing that, it sends the serving GSM cell's identifiers over
 * HTTPS to a remote location service. getMyLocation drives the lookup and leaves its result in the
 * coordinate, cell and status fields, which callers then read through the getters. Separately,
 * registerLocationListeners subscribes a listener that hands each new fix to the application
 * object, and unregisterLocationListeners removes it; those updates do not touch the fields here.
 */
package com.zennotec.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.zennotec.wb.MyApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoProvider {
	private MyApp appdata;
	private String provider;
	private LocationManager locationManager;
	private LocationProvider gpsProvider;
	private LocationProvider networkProvider;
	/**
	 * Last fix read in getMyLocation; null when no provider had one.
	 */
	private Location location = null;
	private ConnectivityManager mConnectivity;
	private String type = "network";//network provider default
	private boolean providerStatus = false;
	/**
	 * Set true at the start of each getMyLocation and false when that lookup fails.
	 */
	private boolean geoInfoStatus =true;// geo status
	/**
	 * Filled from the operator code and the GSM cell before a cell lookup, and kept between calls.
	 */
	private int mcc = 0;
	private int mnc = 0;
	private int lac = -1;
	private int cellId = -1;
	/**
	 * 500 lies outside any valid coordinate and is the value getMyLocation checks to decide that
	 * no position was found. Once a lookup succeeds, the values persist across later calls that
	 * find nothing.
	 */
	private double latitude= 500;
	private double longitude = 500;
	private String country ="";
	private String region ="";
	private String city ="";
	private String county ="";
	private String street ="";
	private String street_number ="";
    private TelephonyManager telephonyManager;
    private final LocationListener myLocalListener = new LocationListener() {
    	
		public void onLocationChanged(Location location) {
			// Fixes from registered updates go only to the application object, not to this
			// object's location field.
			appdata.setLocation(location);
			Log.i("Location Changed", "received location is "+location.getProvider());
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {		
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {			
		}

    };
	
	public GeoProvider(Context ctx){ 	
		
		telephonyManager =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);	
		mConnectivity =(ConnectivityManager)ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
		// The cast throws ClassCastException if the application object is not a MyApp.
		appdata = ((MyApp)ctx.getApplicationContext());
		// A provider the device lacks, or one that cannot be read here, leaves its field null.
		// Every method that uses these fields checks for null and skips that provider.
		try{
			gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
			networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		}catch (Exception e){
			e.printStackTrace();
		}

	}
    /************************************************
     * 获得VER位置**
     */
	public void getMyLocation()
	 {
		 geoInfoStatus = true;
		 try
		 {	
		     
			 long now = System.currentTimeMillis();
			 // use the last known location of the providers
			 try{
			 
				 if (gpsProvider != null){
					 location = locationManager.getLastKnownLocation(gpsProvider.getName());
					 // A GPS fix older than one minute (1000*60 ms) counts as stale. With now at
					 // 200000 ms and a fix time of 130000, 130000 < 140000, so the network
					 // provider's last fix is used instead, or none if there is no network
					 // provider.
					 if (location == null || location.getTime() < (now-1000*60) ) {//if location is missing or overdue
						 if (networkProvider!=null){
							 location = locationManager.getLastKnownLocation(networkProvider.getName());
						 }else{
							 location = null;
						 }
					 }
				 }else{
					 // Without GPS, only the network provider's last fix is tried.
					 if (networkProvider!=null){
						 location =locationManager.getLastKnownLocation(networkProvider.getName());
					 }
				 }
				 
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			 // Null here covers both no fix on either provider and an exception while reading
			 // them. The exception is printed and control falls through to the cell lookup.
			 if (location == null){
				 Log.i("Location","get location by cellID");
				 /*get location from cellID*/
				 getPhoneLocation();
			 }else{
				 latitude = location.getLatitude();
				 longitude = location.getLongitude();
			 }
			 
			 // When neither source produced coordinates, latitude and longitude keep what earlier
			 // calls left, which is 500 until the first success.
			 setLatitude(latitude);
			 setLongitude(longitude);
			 // The 500 initial value still being present means no source ever supplied that
			 // coordinate, so the status is cleared.
			 if (latitude == 500 || longitude ==500){
				geoInfoStatus = false;
			 }
		 }
		 catch(Exception e){Log.e("GeoProvider","Get Geo Exception:"+e.toString());}	
	 }

	 public String getProvider(){
		 return provider;
	 }
	 
	 public LocationManager getLocationManager(){
		 return locationManager;
	 }
	 
	 public LocationListener getLocationListener(){
		 return myLocalListener;
	 }
	 
	 
	 /**
	  * Minimum time and distance of 0 ask for every update the providers deliver. Only the network
	  * registration is guarded, so a failure to register GPS propagates to the caller.
	  */
	 public void registerLocationListeners(){
			if (locationManager != null) {
				if (gpsProvider != null)
					locationManager.requestLocationUpdates(gpsProvider.getName(),
							0, 0, myLocalListener);
				try {
					if (networkProvider != null)
						locationManager.requestLocationUpdates(networkProvider
								.getName(), 0, 0, myLocalListener);
				} catch (RuntimeException e) {
					Log.w("register location listener",
							"Could not register network location listener.");
				}
			}
		}
	 	/**
	 	 * removeUpdates detaches the one listener from both providers at once.
	 	 */
	 	public void unregisterLocationListeners(){
			// Close the location providers (and avoid leaking them)
			if (locationManager != null)
				locationManager.removeUpdates(myLocalListener);
	 	}
	//=====================================以下为获取基站位置
	private void getPhoneLocation(){
	  Log.i("Location","NetworkCountryIso: " +telephonyManager.getNetworkCountryIso());
      // With no operator code, nothing is looked up and the cell fields keep their earlier values.
      if (telephonyManager.getNetworkOperator()!=null && !telephonyManager.getNetworkOperator().equals(""))
      {
	      // The operator code is split into country and network parts: "12345" gives mcc 123 and
	      // mnc 45. A code shorter than five characters, or one with non-digits, throws, and
	      // getMyLocation's outer catch logs it.
	      mcc = Integer.valueOf(telephonyManager.getNetworkOperator().substring(0, 3));
	      mnc = Integer.valueOf(telephonyManager.getNetworkOperator().substring(3, 5));
	      GsmCellLocation cellLocation = null;
	      try{
			// The cast fails on non-GSM cell locations. cellLocation then stays null and no lookup is
			// made.
			cellLocation=(GsmCellLocation)telephonyManager.getCellLocation();
	      }catch(Exception e){
	    	e.printStackTrace();
	      }
	      
	      // With no GSM cell, no request is made and geoInfoStatus is left as it was.
	      if (cellLocation !=null){
		      lac = cellLocation.getLac();
		      cellId = cellLocation.getCid();  	   			
		      Log.i("Location","cellid"+cellLocation.getCid()+" lac" +cellLocation.getLac());
	    	  HttpParams httpParameters = new BasicHttpParams();
	    	  // Set the timeout in milliseconds until a connection is established.
	    	  int timeoutConnection = 60000;
	    	  // Both the connect and the read timeout are 60000 ms, so the blocking execute call
	    	  // can hold the calling thread for up to a minute at each stage.
	    	  HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    	  // Set the default socket timeout (SO_TIMEOUT) 
	    	  // in milliseconds which is the timeout for waiting for data.
	    	  int timeoutSocket = 60000;
	    	  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	   		 
	    	  DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			  try{	
	    		        HttpPost post = new HttpPost("https://www.google.com/loc/json"); 
	    		        // The JSON body names the single serving cell by cell id, area code and
	    		        // operator codes, asks for an address in Chinese, and marks the reading as
	    		        // fresh with age 0.
	    		        JSONObject holder = new JSONObject(); 
	    		        holder.put("version", "1.1.0"); 
	    		        holder.put("host", "maps.google.com"); 
	    		        holder.put("home_mobile_country_code",mcc);    	    		       
	    		        holder.put("home_mobile_network_code",mnc); 
	    		        holder.put("radio_type", "gsm"); 
	    		        holder.put("request_address", true); 
	    		       holder.put("address_language", "zh_CN"); 
	    		       JSONObject data = new JSONObject(); 
	    		       JSONArray array = new JSONArray(); 
	    		       data = new JSONObject(); 
	    		       data.put("cell_id", String.valueOf(cellId)); 
	    		       data.put("location_area_code", lac); 
	    		       data.put("mobile_country_code", mcc); 
	    		       data.put("mobile_network_code",mnc); 
	    		       data.put("age", 0); 
	    		       array.put(data);
	    		       holder.put("cell_towers", array); 
	    		       StringEntity se = new StringEntity(holder.toString()); 
	    		       Log.i("Location send",holder.toString());
		    	       post.setEntity(se); 
		    	       
		    	       HttpResponse resp = client.execute(post); 
		    	       // Only a 200 reply is read. Any other status leaves the coordinates
		    	       // unchanged and does not clear the status.
		    	       if(resp.getStatusLine().getStatusCode() == 200){
		    	   	    HttpEntity entity = resp.getEntity(); 
		    	    	    	                    
		    	        BufferedReader br = new BufferedReader( 
		    	            new InputStreamReader(entity.getContent())); 
		    	        StringBuffer sb = new StringBuffer(); 
		    	        String result = br.readLine(); 
		    	        // Lines are joined without separators, which is enough for a JSON body.
		    	        while (result != null)
		    	        { 
		    	        	sb.append(result); 
		    	        	result = br.readLine();  
		    	        } 
		    	        String result_location =""+sb;    	
		    	        Log.i("Locaiton reseive",result_location);
		    	        JSONObject reply = null;
		    	        if(result_location != null && !result_location.equals("") )
		    	        {
		    		        reply = new JSONObject(result_location); 
		    		        if (!reply.isNull("location")){
		    		        	
			    		        // Each coordinate is taken on its own, so a reply carrying only
			    		        // one of them updates only that field. A value the JSON parser
			    		        // returns as an Integer fails the Double cast and ends in the
			    		        // catch below.
			    		        data = (JSONObject) reply.get("location"); 
			    		        Double lat = null ; 
			    		        Double longit = null;
								if (!data.isNull("latitude")){
							        lat = (Double) data.get("latitude"); 
								}
			    		        if (!data.isNull("longitude")){
			    		        	longit = (Double) data.get("longitude"); 
			    		        }
			    		        
			    		        if (lat!=null){
			    		        	latitude =lat;
			    		        }
			    		        if(longit != null){
			    		        	longitude = longit;
			    		        }
		    		        }
		    	        }     	    
		    	        
		    	    }   
				}
				catch (Exception e){				
					  e.printStackTrace();
					  // Any failure while building, sending or parsing marks the lookup as failed,
					  // though coordinates from earlier calls stay in place.
					  geoInfoStatus =false; 
				}finally{					
						 // Shutting down the connection manager releases the client's connections
						 // whether or not the request succeeded.
						 client.getConnectionManager().shutdown();
				}
	      }
      }

	}
	
// Getters and Setters of all
	public String getCountry(){
		// These private address fields are not written after declaration in this class. The cell
		// lookup asks for an address but reads only coordinates from the reply, so these getters
		// return empty strings.
		return country;
	}
	public String getRegion(){
		return region;
	}
	public String getCity(){
		return city;
	}
	public String getCounty(){
		return county;
	}
	public String getStreet(){
		return street;
	}
	public String getStreetNumber(){
		return street_number;
	}
	public boolean getGeoInfoStatus(){
		return geoInfoStatus;
	}
	public boolean getProviderStatus(){
		return providerStatus;
	}
	public String getType(){
		return type;
	}
	public void setType(String type){
		this.type =type;
	}
	/**
	 * The last provider fix from getMyLocation; null when the cell lookup was used instead.
	 */
	public Location getLocation(){
		return location;
	}

	public int getMcc(){
		return mcc;
	}
	public int getMnc(){
		return mnc;
	}
	public int getLac(){
		return lac;
	}
	public int getCellId(){
		return cellId;
	}
	
	public void setLatitude(double latitude){
		this.latitude = latitude;
	}
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}
	public double getLatitude(){
		return latitude;
	}
	public double getLongitude(){
		return longitude;
	}
}
