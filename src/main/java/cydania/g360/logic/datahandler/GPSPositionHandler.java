/*
 * Tracks the device position through Android's LocationManager as a static singleton, using the
 * gps provider and falling back to network, and hands positions to screens either as a Handler
 * message or as a dialog. Each public request method records the calling activity, the target
 * Handler and a mode, checks enablement, freshness and an accuracy preference, and then either
 * replies at once or starts a GeoCoding task. That task's reply reaches localHandler, which uses
 * the stored mode to choose between forwarding a message and showing GPSPositionDialog. Location
 * callbacks update the shared loc, gpsState and enabled fields and notify an optional
 * IGPSStateListener. GPSPositionDialog shows a location, an optional address and resources, and on
 * accept posts the position bundle to the caller's handler.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.interfaces.IGPSStateListener;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.logic.GeoCoding;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;
import cydania.g360.util.UnitHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * One instance is registered as listener for up to two providers. The request methods all write
 * the same mode, handler and activity fields, so an asynchronous geocoding reply is handled with
 * the context of the most recent request.
 */
public class GPSPositionHandler implements LocationListener {
	
	public static final int GPS_OK=2;
	public static final int GPS_NOT_AVAILABLE=1;
	public static final int GPS_DEACTIVATED=0;
	/**
	 * GPS_INACCURATE is only ever returned by the request methods. gpsState is never set to it.
	 */
	public static final int GPS_INACCURATE=3;
	
	private static GPSPositionHandler instance;
	/**
	 * These values select the branch localHandler takes when a GeoCoding reply arrives. Only the
	 * request methods set mode.
	 */
	private static final int MODE_DELIVER_POS = 0;
	private static final int MODE_SHOWCURRENTPOS_DIALOG = 1;
	private static final int MODE_SHOWPOS_DIALOG = 2;
	
	private static final String TAG = "GPSHANDLER";
	private int mode;
	private boolean enabled;

	
	/**
	 * Passed to requestLocationUpdates as the minimum time and distance between updates.
	 */
	public static final int GPS_INTERVAL_MILLIS = 10000;
	public static final int GPS_DISTANCE_METERS = 50;
	/**
	 * Freshness window of 30 s, applied both to last-known fixes and to the cached loc in
	 * checkActPos.
	 */
	private static final int GPS_TIME_LASTKNOWN_MILLIS = 30000;

	private int gpsState;
	private Location loc;
	/**
	 * Controller clock time of the latest onLocationChanged. The last-known checks use
	 * System.currentTimeMillis and the fix time instead.
	 */
	private long lastUpdateDate;
	private String activeProvider;
	
	LocationManager lm;
	
	/**
	 * activity serves MODE_DELIVER_POS, while tmpContext serves the two dialog modes.
	 */
	private ActMoment activity;
	private ActMoment tmpContext;
	private Handler externHandler;
	private boolean doReverseGeoCode;
	private String address;
	
	private GPSPositionDialog tmpDialog;
	private IGPSStateListener gpsListener;
	
	/**
	 * Handler() binds to the Looper of the thread that creates the singleton, so getInstance must
	 * first run on a looper thread. GeoCoding replies arrive here, and a reply with what 6 carries
	 * the address under "ADDRESS".
	 */
	private Handler localHandler = new Handler(){
		public void handleMessage(Message msg){		
			if(mode == MODE_DELIVER_POS){
				activity.hideWaitDialog();
				Bundle tmpBundle = new Bundle();
				Message m = new Message();
				tmpBundle = locationToBundle(tmpBundle, loc);
				// Reply 6 is forwarded as 6 together with its address, and reply 23 is forwarded
				// as 41. Any other code leaves m.what at its default of 0.
				if(msg.what == 6){
					m.what = 6;
					tmpBundle.putString("ADDRESS", msg.getData().getString("ADDRESS"));
				}else if(msg.what == 23){
					m.what = 41;
				}
				m.setData(tmpBundle);
				externHandler.sendMessage(m);
			}else if(mode == MODE_SHOWCURRENTPOS_DIALOG){
				tmpContext.hideWaitDialog();
				 
				if(msg.what == 6)
					address = msg.getData().getString("ADDRESS");
					
				// A new dialog is built here with the geocoded address. The field dialog created
				// by requestGPSPositionDialog before geocoding is not the one shown.
				GPSPositionDialog tmpDialog = GPSPositionDialog.newInstance( GPSPositionHandler.this,  loc,  address, externHandler);
				tmpDialog.show(tmpContext.getSupportFragmentManager(), "gpsdialog");
			}else if(mode == MODE_SHOWPOS_DIALOG){
			
				// Any exception from hiding the wait dialog is printed, and the dialog is still
				// shown below.
				try{
					tmpContext.hideWaitDialog();
				}catch(Exception e){
					e.printStackTrace();
				}
					
				// The dialog prepared by one of the show-position methods receives the address
				// before it is shown.
				if(msg.what == 6){
					address = msg.getData().getString("ADDRESS");
					tmpDialog.setAddressString(address);
				}
				
				tmpDialog.show(tmpContext.getSupportFragmentManager(), "gpsdialog");
			}
			
		}
	};
	
	
	/**
	 * Tries gps first and registers network as well when gps is off or has no fresh fix. Because
	 * initGPSState always requests updates, both providers then stay registered. Any exception is
	 * printed and leaves the defaults in place: gpsState 0, which is GPS_DEACTIVATED, and enabled
	 * false.
	 */
	private GPSPositionHandler(Context context){
		 lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 
		 try{
			 initGPSState("gps");
			 if(gpsState ==  GPS_NOT_AVAILABLE || gpsState == GPS_DEACTIVATED)
				 initGPSState("network");
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Not synchronized. The context is used only on the first call to obtain the LocationManager,
	 * and later contexts are ignored.
	 */
	public static GPSPositionHandler getInstance(Context context){
		if(instance == null)
			instance = new GPSPositionHandler(context);
		
		return instance;
	}
		
	/**
	 * POSBUNDLE is "<time>;lat;lon;alt;speed;accuracy;accuracy", where the time is the current
	 * Controller clock, not the fix time. A fix at 52.5, 13.4 with altitude 34 m, speed 0 and
	 * accuracy 12 m gives "<time>;52.5;13.4;34.0;0.0;12.0;12.0".
	 */
	private static Bundle locationToBundle(Bundle tmpBundle, Location loc) {
		String locUpdateString = DateHelpers.generate_CultureInvariant_String(new Date(Controller.get().clock_getCurrentTimeMillis())) + ";";
		locUpdateString += loc.getLatitude() + ";" + loc.getLongitude() + ";" + loc.getAltitude() + ";" + loc.getSpeed() + ";" + loc.getAccuracy() + ";" + loc.getAccuracy() ;
		tmpBundle.putString("POSBUNDLE", locUpdateString);
		tmpBundle.putDouble("MAPLAT",  loc.getLatitude());
		tmpBundle.putDouble("MAPLONG", loc.getLongitude());
		tmpBundle.putFloat("MAPACCURACY", loc.getAccuracy());
		tmpBundle.putFloat("GPSSPEED", loc.getSpeed());
		return tmpBundle;
	}
	
	/**
	 * enabled is OR-ed, so once one provider was on it stays true when the network fallback runs.
	 * A last-known fix that is 20 s old becomes loc with GPS_OK, while one that is 45 s old clears
	 * loc and sets GPS_NOT_AVAILABLE. When the provider is off, the state becomes GPS_DEACTIVATED
	 * only if no earlier provider was enabled. Updates are requested in every case.
	 */
	private void initGPSState(String provider){
		// check if service is available
		 enabled = lm.isProviderEnabled(provider) || enabled;

		 
		 if(lm.isProviderEnabled(provider)){
			 activeProvider = provider;
			 
			// check if last known is valid
		    Location tmpLoc = lm.getLastKnownLocation(provider);
		    if(tmpLoc != null){
		    	if(System.currentTimeMillis() - tmpLoc.getTime() < GPS_TIME_LASTKNOWN_MILLIS){
		    		loc = tmpLoc;
		    		gpsState = GPS_OK;
		    		Logger.info("INIT: Location: " + loc.getLatitude() + " " + loc.getLongitude() + " ACC: " + loc.getAccuracy());
		    	}else{
		    		Logger.info("INIT: Position out of Date: " + DateHelpers.getDateTimeFromTime(tmpLoc.getTime(), activity));
		    		loc = null;
		    		gpsState = GPS_NOT_AVAILABLE;
		    	}
		    }else{
		    	Logger.info("INIT: last pos invalid");

		    	gpsState = GPS_NOT_AVAILABLE;
		    }
		 }else{
			 Logger.info("INIT: Service not active");
			 gpsState = enabled ?  gpsState : GPS_DEACTIVATED;
		 }
		 
		 lm.requestLocationUpdates(provider, GPS_INTERVAL_MILLIS,  GPS_DISTANCE_METERS, this);  

	}

	/**
	 * Reports the current enablement to the new listener at once, so newListener must not be null.
	 */
	public void setGPSStateListener(IGPSStateListener newListener){
		gpsListener = newListener;
		
		if(enabled)
			gpsListener.onProviderEnabled();
		else
			gpsListener.onProviderDisabled();
	}
	
	public IGPSStateListener getGpsStateListener(){
		return gpsListener;
	}
		
	/**
	 * LocationManager.removeUpdates drops this listener's registrations for every provider.
	 */
	public void removeUpdates(){
		if(lm != null)
			lm.removeUpdates(this);
	}
		
	/**
	 * First, a cached fix is dropped when the state is GPS_NOT_AVAILABLE and the last update is
	 * more than 30 s old. Then an empty loc is refilled from activeProvider's last-known fix if
	 * that fix is under 30 s old. While the state is GPS_OK, the cached fix is kept whatever its
	 * age. gpsState itself is not changed here.
	 */
	public void checkActPos(){
		if(gpsState == GPS_NOT_AVAILABLE && loc != null && Controller.get().clock_getCurrentTimeMillis() -lastUpdateDate > GPS_TIME_LASTKNOWN_MILLIS ){
			Logger.info("Position out of Date: " + DateHelpers.getDateTimeFromTime(lastUpdateDate, activity));
			loc = null;
		}

		if(loc == null){
			Location tmpLoc = lm.getLastKnownLocation(activeProvider);
			if(tmpLoc != null){
		    	if(System.currentTimeMillis() - tmpLoc.getTime() < GPS_TIME_LASTKNOWN_MILLIS){
		    		loc = tmpLoc;
		    	}else{
		    		Logger.info("Position out of Date: " + DateHelpers.getDateTimeFromTime(tmpLoc.getTime(), activity));
		    		loc = null;
		    	}
			}
		}
	}
	
	public int getGPSState(){
		return gpsState;
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	public Location getCurrentPosition(){
		return loc;
	}
	
	/**
	 * Used by the dialog's refresh button, reusing the handler and geocode flag from the previous
	 * request.
	 */
	private void requestGPSPositionDialog(ActMoment currentActivity){
		requestGPSPositionDialog(currentActivity, externHandler, doReverseGeoCode) ;
	}
	
	/**
	 * The returned code is synchronous, and the position itself arrives later through aHandler.
	 * The caller's fields are stored before the enabled check, so they change even when the method
	 * returns GPS_DEACTIVATED.
	 */
	public int requestGPSPosition(ActMoment currentActivity, Handler aHandler, boolean aDoReverseGeoCode){
		this.activity = currentActivity;
		mode = MODE_DELIVER_POS;
		this.externHandler = aHandler;
		
		if(!enabled){
			return GPS_DEACTIVATED;
		}
		
		checkActPos();
		if(loc != null){
			Log.i("GPS", "POSITION FOUND: " + DateHelpers.getDateTimeFromTime(loc.getTime(), currentActivity) + " CURRENT TIME: " + DateHelpers.getDateTimeFromTime(System.currentTimeMillis(), currentActivity));

			// An accuracy preference of 0 disables the check. Otherwise the accuracy must be
			// strictly below it: with a preference of 50, accuracy 50 gives GPS_INACCURATE and
			// 49.9 passes.
			if(PreferenceManager.getDefaultSharedPreferences(activity).getInt("VALUE_GPS_ACCURACY", 0) != 0 && 
					! (loc.getAccuracy() < PreferenceManager.getDefaultSharedPreferences(activity).getInt("VALUE_GPS_ACCURACY", 0)))
					return GPS_INACCURATE;
			
			// With geocoding, a wait dialog is shown and localHandler delivers the result in
			// MODE_DELIVER_POS. Without it, the position is sent at once as what 42.
			if(aDoReverseGeoCode){
				currentActivity.showWaitDialog(null, true);
				GeoCoding geoCoding = new GeoCoding();
				geoCoding.setContext(currentActivity, localHandler);
				geoCoding.execute(loc, null, null);
			}else{
				Message m = new Message();
				m.what = 42;
				m.setData(locationToBundle(new Bundle(), loc));
				aHandler.sendMessage(m);
			}
			return GPS_OK;
		}
		return GPS_NOT_AVAILABLE;
	}
	
	/**
	 * Makes the same enablement, freshness and accuracy checks as requestGPSPosition, then shows
	 * the position dialog with refresh enabled, either at once or after geocoding.
	 */
	public int requestGPSPositionDialog(ActMoment currentActivity, Handler aHandler, boolean aDoReverseGeoCode){
		tmpContext = currentActivity;
		mode = MODE_SHOWCURRENTPOS_DIALOG;
		this.externHandler = aHandler;
		this.doReverseGeoCode = aDoReverseGeoCode;
		
		if(!enabled)
			return GPS_DEACTIVATED;
		
		checkActPos();
		if(loc != null){
			Log.i("GPS", "POSITION FOUND: " + DateHelpers.getDateTimeFromTime(loc.getTime(), currentActivity) + " CURRENT TIME: " + DateHelpers.getDateTimeFromTime(System.currentTimeMillis(), currentActivity));

			if(PreferenceManager.getDefaultSharedPreferences(currentActivity).getInt("VALUE_GPS_ACCURACY", 0) != 0 && 
					! (loc.getAccuracy() < PreferenceManager.getDefaultSharedPreferences(currentActivity).getInt("VALUE_GPS_ACCURACY", 0)))
					return GPS_INACCURATE;
			
			
			tmpDialog = GPSPositionDialog.newInstance( this,  loc,  null, externHandler);
			if(aDoReverseGeoCode){
				currentActivity.showWaitDialog(null, true);
				GeoCoding geoCoding = new GeoCoding();
				geoCoding.setContext(currentActivity, localHandler);
				geoCoding.execute(loc, null, null);
			}else{
				tmpDialog.show(currentActivity.getSupportFragmentManager(), "gpsdialog");
			}
			
			
			return GPS_OK;
		}
		return GPS_NOT_AVAILABLE;
	}
	
	/**
	 * Shows a given location without any enablement or freshness check, and with refresh disabled.
	 * mode changes only when an address must first be geocoded. With an address given, the dialog
	 * shows at once and mode keeps its previous value.
	 */
	public void requestGPSPositionDialog(ActMoment currentActivity, Location aLoc, String addressString, String header, Handler aHandler){
		this.externHandler = aHandler;
		
		tmpContext = currentActivity;
		tmpDialog = GPSPositionDialog.newInstance( this,  aLoc,  addressString, externHandler);
		tmpDialog.setHeaderText(header);
		tmpDialog.setDisableRefresh();
		if(addressString == null){
			mode = MODE_SHOWPOS_DIALOG;
			
			tmpContext = currentActivity;
			currentActivity.showWaitDialog(null, true);
			GeoCoding geoCoding = new GeoCoding();
			geoCoding.setContext(currentActivity, localHandler);
			geoCoding.execute(aLoc, null, null);
		}else
			tmpDialog.show(currentActivity.getSupportFragmentManager(), "gpsdialog");	
	}
	
	/**
	 * Behaves like the previous method and also shows the two resources above the address.
	 */
	public void requestGPSPosForResourceDialog(ActMoment currentActivity, Location aLoc, String addressString, Resource res, Resource posRes, String header, Handler aHandler){
		this.externHandler = aHandler;
		
		tmpContext = currentActivity;
		tmpDialog = GPSPositionDialog.newInstance( this,  aLoc,  addressString, externHandler);
		tmpDialog.setResource(res);
		tmpDialog.setPosRes(posRes);
		tmpDialog.setHeaderText(header);
		tmpDialog.setDisableRefresh();
		if(addressString == null){
			mode = MODE_SHOWPOS_DIALOG;
			tmpContext = currentActivity;

			currentActivity.showWaitDialog(null, true);
			GeoCoding geoCoding = new GeoCoding();
			geoCoding.setContext(currentActivity, localHandler);
			geoCoding.execute(aLoc, null, null);
		}else
			tmpDialog.show(currentActivity.getSupportFragmentManager(), "gpsdialog");	
	}
	
	
	@Override
	public void onLocationChanged(Location aLoc) {
		Logger.info("Loc update: " + aLoc.getLatitude() + " " + aLoc.getLongitude() + " ACC: " + aLoc.getAccuracy());
		if(gpsState != GPS_OK)
			gpsState = GPS_OK;
		
		loc = aLoc;
		lastUpdateDate = Controller.get().clock_getCurrentTimeMillis();

		if(gpsListener != null)
			gpsListener.onProviderStatusUpdate(GPS_OK);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.info("Status Update: " + provider + " STATUS: " + status + " hasData: " + (extras != null));
		
		// switch listening from gps to network provider
		if(provider.equals("gps")){
			// removeUpdates drops every registration of this listener, gps and network alike,
			// before re-registering on the chosen provider. gps stays registered after a fallback
			// so its status updates keep arriving.
			if(status == LocationProvider.TEMPORARILY_UNAVAILABLE){
				removeUpdates();
				initGPSState("network");
				lm.requestLocationUpdates("gps", GPS_INTERVAL_MILLIS,  GPS_DISTANCE_METERS, this);
			}else if(status == LocationProvider.AVAILABLE){
				removeUpdates();
				// Only gps is registered again here, so network fixes stop once gps reports itself
				// available.
				initGPSState("gps");
			}
		}
		
		// Stores the raw LocationProvider status. OUT_OF_SERVICE 0, TEMPORARILY_UNAVAILABLE 1 and
		// AVAILABLE 2 match GPS_DEACTIVATED, GPS_NOT_AVAILABLE and GPS_OK in value. This
		// assignment overrides whatever initGPSState set above.
		gpsState = status;
		
		if(gpsListener != null){
			int newState;
	        switch (status) {
		        case LocationProvider.OUT_OF_SERVICE:
			       newState = GPS_DEACTIVATED;
			       break;
		        case LocationProvider.TEMPORARILY_UNAVAILABLE:
			       newState = GPS_NOT_AVAILABLE;
			       break;
		        default :
			       newState = GPS_OK;
		    }
			
			gpsListener.onProviderStatusUpdate(newState);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.info("Provider Enabled: " + provider);
		enabled = true;
		if(activeProvider == null)
			activeProvider = provider;
		
		if(gpsListener != null)
			gpsListener.onProviderEnabled();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.info("Provider Disabled: " + provider);
		enabled = false;
		
		if(gpsListener != null)
			gpsListener.onProviderDisabled();
	}

	
	/**
	 * State reaches this fragment through newInstance and setters, not through an arguments
	 * Bundle, so it lives only in this instance.
	 */
	public static class GPSPositionDialog extends MomentDialogFragment {
		
		private GPSPositionHandler listener;
		private Handler messageHandler;
		private Location location;
		private String addressString;
		private boolean disableRefresh;
		private String headerText;
		private Resource resource;
		private Resource posResource;
		
		public static GPSPositionDialog newInstance(GPSPositionHandler aListener, Location aLoc, String addressString, Handler messageHandler) {
			GPSPositionDialog dialog = new GPSPositionDialog();
			dialog.listener = aListener;
			dialog.location = aLoc;
			dialog.addressString = addressString;
			dialog.messageHandler = messageHandler;
			return dialog;
		}
		
		public void setDisableRefresh(){
			disableRefresh = true;
		}
		
		public void setAddressString(String adressString){
			this.addressString = adressString;
		}
		
		public void setHeaderText(String newHeader){
			headerText = newHeader;
		}
		
		public void setResource(Resource res){
			resource = res;
		}
		
		public void setPosRes(Resource pos){
			posResource = pos;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// With no header text set, the header falls back to the own-position string.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), (headerText == null) ?  getCustomString(R.string.T_addressOwnPos) : headerText, R.drawable.ic_my_location_white);
			
			LinearLayout dialogFooter ;
			LinearLayout dialogBody = new LinearLayout(getActivity());
			dialogBody.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialogBody.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			dialogBody.setOrientation(LinearLayout.VERTICAL);
			dialogBody.setBackgroundResource(R.color.White);

			// add resource
			if(resource != null){
				LinearLayout resourceLayout = (LinearLayout)inflater.inflate(R.layout.resource, container);
				resourceLayout.setGravity(Gravity.CENTER);
				ResourceGuiRenderer.renderResourceMainView(resource,  null,  resourceLayout, getActivity(), 0, true);
				dialogBody.addView(resourceLayout);
				dialogBody.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
			}	
			
			// add position resource
			if(posResource != null){
				LinearLayout resourceLayout = (LinearLayout)inflater.inflate(R.layout.resource, container);
				resourceLayout.setGravity(Gravity.CENTER);
				ResourceGuiRenderer.renderResourceMainView(posResource,  null,  resourceLayout, getActivity(), 0, true);
				dialogBody.addView(resourceLayout);
				dialogBody.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
			}	

			LinearLayout addressLayout = (LinearLayout) inflater.inflate(R.layout.resourceaddress, container, false);
			// A null or empty address hides the address text, leaving only the coordinates.
			if(TextUtils.isEmpty(addressString)){
				addressLayout.findViewById(R.id.addressText).setVisibility(View.GONE);
			}else{
				((TextView)addressLayout.findViewById(R.id.addressText)).setText(addressString);
				addressLayout.findViewById(R.id.addressText).setVisibility(View.VISIBLE);
			}
			addressLayout.findViewById(R.id.LLAddressDetails).setVisibility(View.GONE);
			// Coordinates and accuracy are shown with three decimals, so a latitude of 52.52001
			// displays as "52.520".
			DecimalFormat coordinateDecimalFormat = new DecimalFormat("0.000") ;
			((TextView)addressLayout.findViewById(R.id.addressPositionText)).setText(coordinateDecimalFormat.format(location.getLatitude()) + " " + coordinateDecimalFormat.format(location.getLongitude()));

			// Android reports an accuracy of 0.0 when the fix has none, and in that case the
			// accuracy row is hidden.
			if(location.getAccuracy() != 0){
				addressLayout.findViewById(R.id.LLAddressPositionAcc).setVisibility(View.VISIBLE);
				
				UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(inflater.getContext());
				String accuarcy = coordinateDecimalFormat.format(UnitHelper.ensureUnits(location.getAccuracy(), unit)) + UnitHelper.lengthUnit(unit);
				((TextView)addressLayout.findViewById(R.id.addressPositionAccText)).setText(accuarcy);
			}else{
				addressLayout.findViewById(R.id.LLAddressPositionAcc).setVisibility(View.GONE);
			}
			
			if(location != null){
				addressLayout.findViewById(R.id.LLAddressPositionTime).setVisibility(View.VISIBLE);
				((TextView)addressLayout.findViewById(R.id.addressPositionTimeText)).setText(DateHelpers.getDateTimeFromTime(location.getTime(), getActivity()));
			    // Tapping the address delegates to the host activity, which must implement
			    // IResourceClickListener for the cast to succeed.
			    addressLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((IResourceClickListener)getActivity()).onAddressClick(addressString, location.getLongitude(), location.getLatitude(), v);					
					}
				});
			}
			
			dialogBody.addView(addressLayout);

			// Button to reload the pos
			if(!disableRefresh){
				View refreshPos = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.bg_white, getCustomString(R.string.GPS_RETRY), R.style.myTextViewStyleDarkBold, 
						 null, -1, R.drawable.ic_autorenew_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);
				refreshPos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    dismiss();
					    listener.requestGPSPositionDialog((ActMoment)getActivity());
					}
				});
				dialogBody.addView(refreshPos);
			}
			
			// Accept and back buttons appear only when a handler was given. Accept sends what 42
			// with the same bundle layout as an immediate delivery, plus "ADDRESS" when an address
			// is known.
			if(messageHandler != null){
				dialogFooter = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
				dialogFooter.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
				((TextView)dialogFooter.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
				dialogFooter.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						Message m = new Message();
						m.what = 42;
						Bundle aBundle = locationToBundle(new Bundle(), location);
						if(addressString != null)
							aBundle.putString("ADDRESS", addressString);
						m.setData(aBundle);
						messageHandler.sendMessage(m);
					}
				});
				dialogFooter.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				
			}else{
				// Without a handler there is nothing to return a position to, so only a back
				// button is shown.
				dialogFooter = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
				dialogFooter.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}	

			// The final argument tells the layout whether the fragment is embedded rather than
			// shown as a dialog.
			View dialog = ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogFooter, dialogBody, !this.getShowsDialog());
			return dialog;
		}
	}

}
