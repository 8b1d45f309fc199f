/*
 * Builds an About screen whose rows (system, network, controllers, check for update, report an
 * issue) each rebuild one shared detail pane through refreshDetailsPane. Storage sizes arrive
 * through StorageMeasurement callbacks, the controller count comes from a CursorLoader, and
 * network details are read when a connectivity broadcast arrives. The update row runs a
 * SystemUpdateState machine: user clicks, background OTA tasks and an OTA status listener all call
 * setSystemUpdateState, which does the work of entering a state and redraws the pane. Every
 * background task and the listener reach the activity only through a WeakReference and skip their
 * work once it is gone or finishing. mOtaController must exist before any task is built, because
 * each task copies it in its constructor.
 */
package com.amazon.bueller.settings.bueller;

import android.accounts.Account;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.eth.EthernetConfiguration;
import android.net.eth.TIEthernetManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.ui.view.FontableTextView;
import com.amazon.bueller.launcher.ui.view.ProgressView;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.StorageMeasurement;
import com.amazon.bueller.settings.bueller.accounts.AccountHelpers;
import com.amazon.bueller.settings.bueller.accounts.AccountManagerDelegate;
import com.amazon.bueller.settings.bueller.accounts.IAccountManager;
import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAInstallWaitReason;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class BuellerAboutSettingsActivity extends DoublePaneSettingsActivity
						  								implements LoaderManager.LoaderCallbacks<Cursor>,
														StorageMeasurement.MeasurementReceiver													
{	
	/*
	 * Local definitions
	 */
	// The max length for a tag is 23 for pre-Nougat devices
	private static final String S_TAG = BuellerAboutSettingsActivity.class.getSimpleName().substring(0, 23);
	/**
	 * Content provider queried by the LOADER_PAIRED loader; each row it returns is counted as one
	 * controller.
	 */
	private static final String BASE_URI = "content://com.amazon.device.controller.provider/device";
	/**
	 * Lower bound for a plausible OS install time: UpdateOtaDatesTask treats an install date that
	 * is not after this as bad and shows the build time instead.
	 */
	private static final long THE_DISTANT_FUTURE__THE_YEAR_TWO_THOUSAND__MS =  946702800000L;
	private static final Date THE_DISTANT_FUTURE__THE_YEAR_TWO_THOUSAND =  new Date( THE_DISTANT_FUTURE__THE_YEAR_TWO_THOUSAND__MS );
	/**
	 * Loader id that onCreateLoader and onLoadFinished switch on.
	 */
	private static final int LOADER_PAIRED = 1;
	/**
	 * Delay of 5000 ms before re-attaching to an update after a Deduped status.
	 */
	private static final int OTA_REFRESH_MSECS = 5 * 1000;
	
	/**
	 * Interface names passed to NetworkInterface.getByName to read hardware addresses in
	 * setDefaultText.
	 */
	private static final String INTERFACE_NAME_WIFI = "wlan0";
	private static final String INTERFACE_NAME_ETHERNET = "eth0";
	
	/*
	 * Types
	 */
	private enum State
	{
		/**
		 * The order of these constants must match the order of rows in the preference list,
		 * because the selected list position minus the header count is used as the ordinal.
		 */
		SYSTEM(R.string.about_pane_system_title),
		NETWORK(R.string.about_pane_network_title),
		CONTROLLERS(R.string.about_pane_controllers_title),
		CHECK_FOR_UPDATE(R.string.about_pane_check_for_update_title),
		REPORT_AN_ISSUE(R.string.about_pane_report_an_issue_title);

		public final int mLabel;

		State( int label )
		{
			mLabel = label;
		}

		/**
		 * Overload that maps a list index to a constant and throws IllegalArgumentException when
		 * the index is out of range; refreshDetailsPane checks the range first, so it never
		 * reaches the throw from there.
		 */
		public static State valueOf( int ordinal )
		{
			if ( (ordinal < 0) || (ordinal >= values().length) )
			{
				Log.e( S_TAG, "State.valueOf: unrecognized ordinal: " + ordinal );
				throw new IllegalArgumentException();
			}
			return values()[ordinal];
		}
	}

	/**
	 * Transitions: INIT goes to CHECKING on a click, CHECKING goes to DOWNLOADING or back to INIT
	 * when the availability task ends, the status listener moves DOWNLOADING to DOWNLOADED, a
	 * click or the listener moves DOWNLOADED to INSTALLING, and a click cancels DOWNLOADING or
	 * INSTALLING back to INIT. Failures from several places lead to FATAL_ERROR.
	 */
	private enum SystemUpdateState
	{
		INIT,	//Initial state 
		CHECKING, //Actively attempting to push "Check For Update" 
		DOWNLOADING, //A new update is being downloaded in the background
		DOWNLOADED, //A new update has been downloaded; ready to install
		INSTALLING, //A new update has be attached to and is currently installing
		/**
		 * Clicks do nothing in this state; only the status listener (Installed, Complete or
		 * Deduped) moves it back to INIT.
		 */
		FATAL_ERROR,
	}

	private static final Uri mDevicesUri = Uri.parse( BASE_URI );
	/**
	 * Created in onCreate, then closed and set to null in onPause once the activity is finishing.
	 */
	private OTAController mOtaController;
	/**
	 * Listener attached to mActiveUpdate by a background task and handed over in its
	 * onPostExecute; entering INIT unregisters it and clears this field.
	 */
	private OtaProgressCallback mOtaProgressCallback;
	/**
	 * The OS update manifest being tracked. Entering INIT while this is set starts a CancelOtaTask
	 * for it.
	 */
	private UpdateManifest mActiveUpdate;
	/**
	 * Either Build.DISPLAY or its fourth whitespace-separated token; see onCreate.
	 */
	private String mBuildString;
	/**
	 * Shows the "checking" text until UpdateOtaDatesTask publishes a date; an empty result leaves
	 * that text in place.
	 */
	private String mUpdateCheckedString;
	private String mInstalledDateString; // The date the current installed update was installed
	private String mLabelSystemBuild;
	private String mLabelSystemTime;
	private String mLabelSystemAccount;
	private String mValueSystemAccountNotConnected;
	private String mLabelStorageCapacity;
	private String mLabelDeviceName;
	private String mLabelNetworkSsid;
	private String mLabelNetworkIpAddress;
	private String mLabelNetworkGateway;
	private String mLabelNetworkSubnetMask;
	private String mLabelNetworkDns;
	private String mLabelEthernetMacAddress;
	private String mLabelWiFiMacAddress;
	/**
	 * Non-null only while the DOWNLOADING pane is on screen. Each redraw clears it, so the
	 * listener stops updating a detached view.
	 */
	private ProgressView mOtaProgressBar = null;
	private BroadcastReceiver mConnectivityReceiver;
	private IntentFilter mConnectivityFilter;
	private String mLabelHardwareSerial;
	private String mUnknownInfo;
	private IAccountManager mAccountManager;
	/**
	 * Sizes in bytes reported by StorageMeasurement. mTotalSize stays 0 until the first callback,
	 * and getDisplayedStorageCapacity shows "unavailable" for 0.
	 */
	private long mTotalSize;
	private long mAvailSize;
	/**
	 * Number of rows the paired-devices loader returned; stays 0 until the first load finishes.
	 */
	private int mDeviceCount;
	/**
	 * Shown only on non-user builds. OTAInstallabilityCheckAsyncTask may append install wait
	 * reasons to it.
	 */
	private String mUpdateErrorString; // The error string to display in the update area
	/**
	 * Set by onLoadFinished and cleared by onLoaderReset; getRemoteInfo uses it to choose between
	 * restarting and initializing the loader.
	 */
	private boolean mLoaded;
	/**
	 * Starts as null, so the first setSystemUpdateState(INIT) in onCreate passes the "state
	 * changed" test and runs the INIT branch, which sets the row title.
	 */
	private SystemUpdateState mSystemUpdateState;
	private String mLabelReportAnIssue;
	
	// View IDs associated with layout elements refreshed through the updates
	private final int mInstallViewId = View.generateViewId();
	/**
	 * The generated ids let updateOtaLastChecked and updateOtaInstallDate find the value views
	 * drawn by addInfo after a background task finishes.
	 */
	private final int mLastCheckedViewId = View.generateViewId();
	
	/*
	 * Protected functions.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{		
		super.onCreate( savedInstanceState );
		
		// The System row starts selected, so the first pane drawn is the one that shows storage.
		setInitialSelection( getString( R.string.key_about_system ), false );

		// Registers this activity as the receiver, drops any cached result and starts a new
		// measurement. The sizes arrive later through updateApproximate or updateDetails.
		StorageMeasurement sm = StorageMeasurement.getInstance( this, null );			
		sm.setReceiver( this );
		sm.invalidate();
		sm.measure();
		
		Resources res = getResources();
		mDeviceCount = 0;
		// Starts the paired-devices load and draws the pane; mDeviceCount is still 0 at this
		// point.
		getRemoteInfo();
		
		mLabelSystemBuild = res.getString( R.string.about_system_software_build );
		mLabelSystemTime = res.getString( R.string.about_system_time );
		mLabelSystemAccount = res.getString( R.string.about_system_account );
		mValueSystemAccountNotConnected = res.getString( R.string.about_system_account_not_connected );
		mLabelStorageCapacity = res.getString( R.string.about_system_storage_capacity );
		mLabelDeviceName =  res.getString( R.string.about_system_device_name );

		mLabelNetworkSsid = res.getString( R.string.about_network_ssid );
		mLabelNetworkIpAddress = res.getString( R.string.about_network_ip_address );
		mLabelNetworkGateway = res.getString( R.string.about_network_gateway );
		mLabelNetworkSubnetMask = res.getString( R.string.about_network_subnet_mask );
		mLabelNetworkDns = res.getString( R.string.about_network_dns );
		mLabelEthernetMacAddress = res.getString(R.string.about_ethernet_mac_address);
		mLabelWiFiMacAddress = res.getString(R.string.about_wifi_mac_address);

		mConnectivityFilter = new IntentFilter();
		// The receiver only redraws when the Network pane is selected. It is registered in
		// onResume and unregistered in onPause.
		mConnectivityFilter.addAction( "android.net.conn.CONNECTIVITY_CHANGE" );
		mConnectivityReceiver = new BroadcastReceiver()
		{	
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// For example, with one header view and list position 2, the index is 1, which is
				// NETWORK. Positions that are headers or beyond the enum give an index outside the
				// range and are ignored.
				int index = getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount();
				if ( (index < 0) || (index >= State.values().length) )
				{
					return;
				}
				State curState = State.values()[index];
				if ( curState == State.NETWORK )
				{
					refreshDetailsPane();
				}
			}
		};

		mLabelHardwareSerial = res.getString(R.string.about_hardware_serial);
		mLabelReportAnIssue = res.getString( R.string.about_report_an_issue_summary );

		mUnknownInfo = res.getString( R.string.about_unknown_info );
		
		mAccountManager = AccountManagerDelegate.get(this);
		
		mBuildString = Build.DISPLAY;
		// For example, a DISPLAY string of five space-separated tokens gives index 3, its fourth
		// token. With three or fewer tokens the whole string is kept.
		String[] buildInfo = mBuildString.split("\\s");
		if ( buildInfo.length > 3 ) {
			mBuildString = buildInfo[3];
		}
		
		// Must be created before CheckOtaInfoTask is built below, because that task copies
		// mOtaController in its constructor.
		mOtaController = new OTAController(getApplicationContext());
		
		// The installed date also shows the "checking" text until UpdateOtaDatesTask delivers a
		// real date.
		mUpdateCheckedString = getString(R.string.about_update_checking);
		mInstalledDateString = getString(R.string.about_update_checking);
		
		// Populate the installed and last checked dates as a background tasks.
		new CheckOtaInfoTask(this).execute();
		
		// Initializes the update check UI
		setSystemUpdateState( SystemUpdateState.INIT );
		
		// Removes the "Report an issue" page in the settings activity if there's
		// no activity registered to handle the "Report an issue" action.
		
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if(preferenceScreen != null){
			Preference reportAnIssuePref = preferenceScreen.findPreference(getString(R.string.key_report_an_issue));
			if(reportAnIssuePref != null){
				PackageManager m = getPackageManager();
				
				if(m != null){
					// resolveActivity returns null when no activity matches the row's intent; in
					// that case the row is removed.
					ResolveInfo info = m.resolveActivity(reportAnIssuePref.getIntent(), 0);
					
					if (info == null){
						preferenceScreen.removePreference(reportAnIssuePref);

					}
				}
				else {
					Log.e(TAG, "Unable to find PackageManager");
				}
			}
		}
		else {
		 	Log.e(TAG, "Unable to find the preferenceScreen");
		}
								
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Paired with the unregisterReceiver call in onPause, so connectivity redraws happen only
		// while the screen is in the foreground.
		registerReceiver( mConnectivityReceiver, mConnectivityFilter );		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		unregisterReceiver( mConnectivityReceiver );
		// Teardown runs only when the activity is finishing, not on every pause. mActiveUpdate is
		// cleared before entering INIT, so that step only unregisters the listener and retitles
		// the row; no cancel task is started. It must come before close(), because the INIT branch
		// still calls mOtaController.
		if(isFinishing()) {
			StorageMeasurement sm = StorageMeasurement.getInstance(this, null);
			sm.cleanUp();
			if(mActiveUpdate != null) {
				mActiveUpdate = null;
				setSystemUpdateState( SystemUpdateState.INIT );
			}
			mOtaController.close();
			mOtaController = null;
		}
	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		
		StorageMeasurement sm = StorageMeasurement.getInstance( this, null );			
		// Releases the measurement singleton again. onPause already does this when the activity is
		// finishing.
		sm.cleanUp();						
	}
	
	@Override
	protected int getPrefResourceId()
	{
		return R.xml.bueller_about_settings;
	}

	@Override
	protected int getTitleIconId()
	{
		return R.drawable.system_35;
	}
	
	@Override
	protected int getTitleTextId()
	{
		return R.string.bueller_about_settings;
	}

	@Override
	protected int getDetailsPaneLayout()
	{
		return R.layout.about_info_pane;
	}

	@Override
	protected void refreshDetailsPane()
	{
		try
		{
			// The selected row maps to a State by subtracting header views from the list position.
			// If nothing valid is selected, the pane is left as it is.
			int index = getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount();
			if ( (index >= 0) && (index < State.values().length) )
			{
				LinearLayout container = (LinearLayout)findViewById(R.id.about_info_container);
				if ( container == null )
				{
					Log.e( TAG, "refreshDetailsPane: missing container" );
				}
				else
				{			
					// Every redraw rebuilds the pane from scratch. mOtaProgressBar is dropped with
					// the old views and only the DOWNLOADING branch creates it again.
					container.removeAllViews();					
					mOtaProgressBar = null;
					
					State curState = State.valueOf(index);
					switch ( curState )
					{
						case SYSTEM:
							showSystemInfo( container );
							break;

						case NETWORK:
							showNetworkInfo( container );
							break;								
							
						case CONTROLLERS:
							showControllersInfo( container );
							break;
							
						case CHECK_FOR_UPDATE:
							showCheckForUpdateInfo( container );
							break;
							
						case REPORT_AN_ISSUE:
							showReportAnIssueInfo(container);
							break;
							
						default:
							showUnknownInfo(container);
							break;
					}				
				}			
			}
		}
		catch ( Throwable t ) {
			// Any exception from building the pane goes to UnhandledException instead of reaching
			// the caller.
			UnhandledException.onException( TAG, t );
		}
	}	
	
	@Override
	public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen, Preference preference )  
	{		
		if ( Log.isLoggable( TAG, Log.VERBOSE ) )
		{
			Log.v( TAG, "onPreferenceTreeClick" );
		}
		// Rows other than check for update are handled by the base class; only the update row is
		// handled here.
		if ( !getString( R.string.key_check_for_update ).equals( preference.getKey() ) )
		{
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		// A click on the update row acts according to the current state: it starts a check from
		// INIT, installs from DOWNLOADED, cancels DOWNLOADING or INSTALLING, and does nothing
		// otherwise. The method returns true in all these cases.
		switch ( mSystemUpdateState )
		{
			case INIT:
				// Update availability is not known so check for updates
				playNavSound();
				setSystemUpdateState( SystemUpdateState.CHECKING );
				break;
			case DOWNLOADED:
				// Update has been downloaded but not yet installed so install the update
				getAudioManager().playSuccessSound();
				setSystemUpdateState( SystemUpdateState.INSTALLING );
				break;
			case CHECKING:
				// Intentionally ignored. Cannot cancel CHECKING.
				break;
			case DOWNLOADING:
			case INSTALLING:
				// Cancel the update
				getAudioManager().playBackNavigationSound();
				setSystemUpdateState( SystemUpdateState.INIT );
				break;
			case FATAL_ERROR:
				// Conveniently do nothing
				break;
			default:
				Log.e( TAG, "onPreferenceTreeClick: unknown state " + mSystemUpdateState );
				break;
		}
		return true;
	}

	private void showControllersInfo( LinearLayout container )
	{			
		// Exactly one device uses the singular string. Any other count, including 0, uses the
		// plural format with the count filled in.
		if ( mDeviceCount == 1 )
		{
			addInfo( container, getString( R.string.about_controller_details_text ), null, false );
		}
		else
		{
			addInfo( container, getString( R.string.about_controllers_details_text, mDeviceCount), null, false );
		}
	}			
	
	
	private void addInfo( LinearLayout container, String label, String value, boolean sameLine )
	{
		// Defaults to multi-line values.
		addInfo( container, label, value, sameLine, false );
	}
	
	private void addInfo( LinearLayout container, String label, String value, boolean sameLine, boolean singleLine )
	{
		// When both label and value are null, nothing is added.
		if ( (label != null) || (value != null) )
		{
			int layoutId;
			// sameLine picks a layout that puts the key and the value on one row.
			if ( sameLine )
			{
				layoutId = R.layout.about_info_pane_info_same_line;
			}
			else
			{
				layoutId = R.layout.about_info_pane_info;
			}
			View infoView = getLayoutInflater().inflate( layoutId, null );	
						
			FontableTextView text = (FontableTextView)infoView.findViewById( R.id.about_info_key );
			if ( text != null )
			{			
				text.setText( label );
				// A null label hides the key view. An empty string keeps it visible but blank, as
				// showUnknownInfo does.
				text.setVisibility( label != null ? View.VISIBLE: View.GONE );
			}

			FontableTextView text2 = (FontableTextView)infoView.findViewById( R.id.about_info_value );
			// If label is "Installed Date", set the field's ID to mInstallViewId so we keep the reference by progamatically setting the id
			if (getString(R.string.about_update_installed_date).equals(label)) {
				text2.setId(mInstallViewId);
			}
			if (getString(R.string.about_update_update_checked).equals(label)) {
				text2.setId(mLastCheckedViewId);
			}
			if ( text2 != null )
			{
				text2.setSingleLine( singleLine );
				text2.setText( value );
				// A null value hides the value view, so a row with a null value shows only its
				// label.
				text2.setVisibility( value != null ? View.VISIBLE: View.GONE);
			}

			container.addView( infoView );
		}
	}

	private void showSystemInfo( LinearLayout container )
	{
		// Get the account name and the device name as available
		String accountName = mValueSystemAccountNotConnected;
		String deviceName = mValueSystemAccountNotConnected;
		
		if ( AccountHelpers.isAmazonAccountRegistered( mAccountManager ) )
		{
			// There is currently a amazon account registered
			Account amznAccount = AccountHelpers.getAmazonAccount( mAccountManager );
			if ( amznAccount != null )
			{
				// A amazon account is registered
				accountName = amznAccount.name;
				deviceName = mAccountManager.getUserData( amznAccount, "com.amazon.dcp.sso.property.devicename" );
			}
		}
		addInfo( container, mLabelDeviceName, deviceName, false, true  );
		addInfo( container, mLabelStorageCapacity, getDisplayedStorageCapacity(), false, true );
		addInfo( container, mLabelSystemAccount, accountName, false, true );
		addInfo( container, mLabelSystemBuild, mBuildString, false, true );
		addInfo(container, mLabelHardwareSerial, Build.SERIAL, false, true);
		Date now = Calendar.getInstance().getTime();
		String strDateTime = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.LONG ).format( now );
		// When TIME_12_24 is unset it is treated as HOURS_12. Only HOURS_24 switches to a date
		// followed by a time pattern taken from resources.
		if ( Settings.System.getInt( getContentResolver(), Settings.System.TIME_12_24,
				BuellerDateTimeSettingsActivity.HOURS_12 ) == BuellerDateTimeSettingsActivity.HOURS_24 )
		{
			strDateTime = DateFormat.getDateInstance().format(now) + 
					new SimpleDateFormat(getString(R.string.time_format_appended), Locale.getDefault()).format(now);
		}
		addInfo( container, mLabelSystemTime, strDateTime, false, true );
	}

	
	private void showNetworkInfo( LinearLayout container )
	{				
		// The constructor reads all network details synchronously, on this thread, each time the
		// pane is drawn.
		NetworkState networkState = new NetworkState();

		// ssid is null only when Ethernet configuration was read, so the SSID row is left out for
		// Ethernet. In the "not connected" case it holds the default text and is shown.
		if ( networkState.ssid != null )
		{
			addInfo( container, mLabelNetworkSsid, networkState.ssid, true );
		}
		addInfo( container, mLabelNetworkIpAddress, networkState.ip, true );
		addInfo( container, mLabelNetworkGateway, networkState.gateway, true );
		addInfo( container, mLabelNetworkSubnetMask, networkState.subnetMask, true );
		addInfo( container, mLabelNetworkDns, networkState.dns, true );
		addInfo(container, mLabelWiFiMacAddress, networkState.wifiMac, false);
		addInfo(container, mLabelEthernetMacAddress, networkState.ethernetMac, false);
	}

	private void showReportAnIssueInfo(LinearLayout container)
	{
		// A null label shows only the summary text.
		addInfo(container, null, mLabelReportAnIssue, true);
	}
	
	private void showCheckForUpdateInfo( LinearLayout container )
	{				
		List<Update> updates;
		Update curUpdate;
		
		// These listings vary with each enumerated state
		switch ( mSystemUpdateState )
		{
			case INIT:
			case CHECKING:
				// INIT and CHECKING show the same three rows. While CHECKING, the last-checked
				// value is null, so only its label appears.
				addInfo(container, getString(R.string.about_update_current_build),
						mBuildString, false);
				addInfo(container, getString(R.string.about_update_installed_date),
						mInstalledDateString, false);
				addInfo(container, getString(R.string.about_update_update_checked),
						(mSystemUpdateState == SystemUpdateState.CHECKING) ? null: mUpdateCheckedString, false);
				break;
			case DOWNLOADING:
				if ( mActiveUpdate == null )
				{
					Log.e( TAG, "showCheckForUpdateInfo DOWNLOADING: mActiveUpdate is null");
				}
				else
				{
					addInfo(container, getString(R.string.about_update_downloading), 
							getString(R.string.about_update_downloading_desc), false);
					// Stored in a field so the status listener can update it; it starts at 0 and
					// the listener posts the download percentage to it.
					mOtaProgressBar = (ProgressView) getLayoutInflater().inflate( R.layout.carousel_progress, null );
					mOtaProgressBar.setBackgroundResource( R.drawable.progress_bar_base );
					mOtaProgressBar.findViewById( R.id.progress_bar ).setBackgroundResource( R.drawable.progress_bar_indicator );
					mOtaProgressBar.setVisibility( View.VISIBLE );
					container.addView( mOtaProgressBar );
					
					// addView gave the bar default LinearLayout parameters, which extend
					// MarginLayoutParams, so this cast works. The margins are in pixels.
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mOtaProgressBar.getLayoutParams();
					layoutParams.topMargin = 10; // intentional magic number
					layoutParams.bottomMargin = 20; // intentional magic number
					mOtaProgressBar.setLayoutParams( layoutParams );
					
					mOtaProgressBar.setProgress(0);

					updates = mActiveUpdate.getUpdates();
					// Only the first update in the manifest is described.
					curUpdate = ( ( updates == null ) || updates.isEmpty() ) ? null: updates.get( 0 );							
					if ( curUpdate != null ) {
						addInfo( container, getString( R.string.about_update_downloading_ver ), 
								curUpdate.getPackageVersionName(), false );

						// Release notes are shown only on build types other than "user".
						if (! Build.TYPE.equals("user")) {
							String releaseNotes = curUpdate.getReleaseNotes();
							if (null != releaseNotes && ! releaseNotes.isEmpty()) {
								addInfo(container, "Debug release notes", releaseNotes, false);
							}
						}
					}
				}				
				break;
			case INSTALLING:
				if ( mActiveUpdate == null )
				{
					Log.e( TAG, "showCheckForUpdateInfo INSTALLING: mActiveUpdate is null");
				}
				// The installing text is shown even when mActiveUpdate is null; the null case is
				// only logged.
				addInfo(container, getString(R.string.about_update_installing), 
						getString(R.string.about_update_installing_desc), false);
				break;
			case DOWNLOADED:
				if ( mActiveUpdate == null )
				{
					Log.e( TAG, "showCheckForUpdateInfo DOWNLOADED: mActiveUpdate is null");
				}
				else
				{
					addInfo(container, getString(R.string.about_update_downloaded), 
							getString(R.string.about_update_downloaded_desc), false);

					updates = mActiveUpdate.getUpdates();
					curUpdate = ( ( updates == null ) || updates.isEmpty() ) ? null: updates.get( 0 );							
					if ( curUpdate != null ) {
						addInfo( container, getString( R.string.about_update_downloaded_ver ), 
								curUpdate.getPackageVersionName(), false );

						if (! Build.TYPE.equals("user")) {
							String releaseNotes = curUpdate.getReleaseNotes();
							if (null != releaseNotes && ! releaseNotes.isEmpty()) {
								addInfo(container, "Debug release notes", releaseNotes, false);
							}
						}
					}
				}
				break;
			case FATAL_ERROR:
				addInfo(container, getString(R.string.about_update_error), 
						getString(R.string.about_update_error_desc), false);
		
				// The error detail is shown only on build types other than "user", and only when
				// it is not empty.
				if (! Build.TYPE.equals("user")) {
					if (! TextUtils.isEmpty(mUpdateErrorString)) {
						addInfo(container, "Debug error code", mUpdateErrorString, false);
					}
				}
				break;
			default:
				Log.e( TAG, "showCheckForUpdateInfo: unknown state " + mSystemUpdateState );
				break;
		}
	}

	private void showUnknownInfo( LinearLayout container)
	{
		addInfo( container, "", mUnknownInfo, false);
	}
	
	@Override
	public void updateApproximate( StorageMeasurement meas, final long totalSize, final long availSize )
	{
		// Compares on the calling thread first, so a callback with unchanged sizes posts nothing.
		if ( (mTotalSize != totalSize) || (mAvailSize != availSize) )
		{
			Handler mainHandler = getMainHandler();
			mainHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The check is repeated on the main thread because several posts can be
						// queued with the same sizes. Only the first one that changes
						// mTotalSize/mAvailSize triggers a redraw, and only when the System pane,
						// the one that shows storage, is selected (the sizes may arrive before
						// any row is).
						if ( (mTotalSize != totalSize) || (mAvailSize != availSize) )
						{
							mTotalSize = totalSize;
							mAvailSize = availSize;

							Preference pref = getSelectedPreference();
							if ( pref != null && getString( R.string.key_about_system ).equals( pref.getKey() ) )
							{
								refreshDetailsPane();
							}
						}
					}
				});
		}
	}
	
	@Override
	public void updateDetails( StorageMeasurement meas, StorageMeasurement.MeasurementDetails details )
	{
		// Forwards the detailed totals through the same path as an approximate result, then
		// releases the measurement.
		updateApproximate( meas, details.totalSize, details.availSize );
		meas.cleanUp();
	}
		
	private String getDisplayedStorageCapacity()
	{
		String strCapacity;

		// A total of 0, meaning not yet measured, shows "unavailable" instead of "0 B".
		if ( mTotalSize <= 0 )
		{
			strCapacity = getString( R.string.status_unavailable );
		}
		else
		{
			// Get the value strings for the total and available sizes
			String strTotal =  Formatter.formatFileSize(this, mTotalSize);
			String strAvail =  Formatter.formatFileSize(this, mAvailSize);
			
			// Make the formatted value string using the sizes
			strCapacity = getString( R.string.about_storage_mask, strAvail, strTotal );
		}	
	 
		return strCapacity;
	}	
		
	private void getRemoteInfo()
	{		
		// restartLoader discards the previous result and queries again; initLoader reuses an
		// existing loader for the id if there is one.
		if ( mLoaded )
		{
			getLoaderManager().restartLoader(LOADER_PAIRED, null, this);
		}
		else
		{
			getLoaderManager().initLoader(LOADER_PAIRED, null, this);
		}
		
		refreshDetailsPane();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args )
	{
		Loader<Cursor> loader = null;
		switch ( id )
		{
			case LOADER_PAIRED:
				// Queries every row with no projection or selection, because only the row count is
				// used. Unknown ids return null.
				loader = new CursorLoader( this, mDevicesUri, null, null, null, null );					
				break;

			default:
				break;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor data )
	{
		switch (loader.getId())
		{
			case LOADER_PAIRED:
				mLoaded = true;
				if ( data != null )
				{
					// The pane is not redrawn here, so the Controllers pane shows the new count at
					// its next refresh.
					mDeviceCount = data.getCount();
				}
				break;
		}
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader )
	{
		mLoaded = false;
	}
	
	private void setSystemUpdateState( SystemUpdateState state )
	{
		Preference pref = null;
		if (Log.isLoggable( TAG, Log.DEBUG ))
		{
			Log.d( TAG, "setState: from " + mSystemUpdateState + " to " + state );
		}
		
		// Setting the current state again does nothing, not even a redraw.
		if (mSystemUpdateState != state) {

			try
			{
				PreferenceScreen preferenceScreen = getPreferenceScreen();
				pref = preferenceScreen.findPreference( getString( R.string.key_check_for_update ) );
				
				switch ( state )
				{
					case INIT:
						// The listener is unregistered before the update is cancelled, so the
						// cancellation does not feed status back into this screen.
						if ( mOtaProgressCallback != null )
						{
							mOtaController.unregisterStatusListener( mOtaProgressCallback );
							mOtaProgressCallback = null;
						}
						if ( mActiveUpdate != null )
						{
							// The manifest is handed to the task before the field is cleared, so
							// the cancel still targets the right update.
							new CancelOtaTask( this, mActiveUpdate ).execute();
							mActiveUpdate = null;
						}
						pref.setTitle( R.string.about_pane_check_for_update_title );
						break;
					case CHECKING:
						// The "from" checks in these branches only log; the transition happens
						// anyway.
						if ( mSystemUpdateState != SystemUpdateState.INIT )
						{
							Log.e( TAG, "setSystemUpdateState: unexpected state change from " + mSystemUpdateState + " to " + state );
						}
						pref.setTitle( R.string.about_pane_check_for_update_checking);
						// The availability task reports back through its onPostExecute, which
						// moves the state to INIT, DOWNLOADING or FATAL_ERROR.
						new CheckOtaAvailabilityTask( this ).execute();
						ensureNetworkConnectivity();
						break;
	
					case DOWNLOADED:
						if ( mSystemUpdateState != SystemUpdateState.DOWNLOADING )
						{
							Log.e( TAG, "setSystemUpdateState: unexpected state change from " + mSystemUpdateState + " to " + state );
						}
						pref.setTitle( R.string.about_pane_check_for_update_install );
						if ( (mActiveUpdate == null) || (mOtaProgressCallback == null) )
						{
							Log.e( TAG, "setSystemUpdateState: missing mActiveUpdate or mOtaProgressCallback" );
						}
						break;
	
					case DOWNLOADING:
						if ( (mSystemUpdateState != SystemUpdateState.CHECKING) && (mSystemUpdateState != SystemUpdateState.INIT) )
						{
							Log.e( TAG, "setSystemUpdateState: unexpected state change from " + mSystemUpdateState + " to " + state );
						}
						pref.setTitle( R.string.about_pane_check_for_update_cancel );
						if ( (mActiveUpdate == null) || (mOtaProgressCallback == null) )
						{
							Log.e( TAG, "setSystemUpdateState: missing mActiveUpdate or mOtaProgressCallback" );
						}
						break;
	
					case INSTALLING:
						if ( mSystemUpdateState != SystemUpdateState.DOWNLOADED )
						{
							Log.e( TAG, "setSystemUpdateState: unexpected state change from " + mSystemUpdateState + " to " + state );
						}
						pref.setTitle( R.string.about_pane_check_for_update_cancel );
						// Installation of the tracked manifest is started on this thread.
						mOtaController.startInstallUpdates( mActiveUpdate );
						break;
	
					case FATAL_ERROR:
						pref.setTitle( R.string.about_pane_check_for_update_error );
						// Once per entry into FATAL_ERROR, on non-user builds: the check may add install
						// wait reasons to mUpdateErrorString and redraw the pane.
						if (! Build.TYPE.equals("user")) {
							new OTAInstallabilityCheckAsyncTask( this ).execute();
						}
						break;
	
					default:
						Log.e( TAG, "setSystemUpdateState: unknown state " + state );
						break;
				}
			}
			catch ( Throwable t )
			{
				// Any exception while entering a state, such as a row that cannot be found, turns
				// the target into FATAL_ERROR with the exception's class name as detail. That
				// fallback sets only the field: the FATAL_ERROR branch's retitle and
				// installability check do not run.
				Log.e(  TAG, "setSystemUpdateState: exception", t );
	
				// Switch to FATAL_ERROR unless that is already the target state
				if ( state != SystemUpdateState.FATAL_ERROR )
				{
					// Re-use the following to pass the error (exception) message to the fatal handler
					mUpdateErrorString = t.getClass().getName();
					
					state = SystemUpdateState.FATAL_ERROR;
				}
							
			}
	
			// The state is committed even after an exception. The pane is redrawn only when the
			// update row is the selected preference.
			mSystemUpdateState = state;
			if (getSelectedPreference() == pref) {
				refreshDetailsPane();
			}
		}
	}

	// Will update the date when OTA Last checked is passed in as an argument. 
	// this doesn't update the view if the view isn't created;
	private void updateOtaLastChecked(String lastChecked)
	{
		// A null or empty date keeps the previous text. The value is stored first, so a later
		// redraw uses it even when the view does not exist yet.
		if ( !TextUtils.isEmpty( lastChecked ) )
		{
			mUpdateCheckedString = lastChecked;
			// The view exists only while the update pane shows INIT or CHECKING.
			TextView updateCheckView = (TextView) BuellerAboutSettingsActivity.this.findViewById(mLastCheckedViewId);
			if (updateCheckView != null) {
				updateCheckView.setText(mUpdateCheckedString);
			}
		}
	}

	// Will update the date when OTA Installation is passed in as an argument. 
	// this doesn't update the view if the view isn't created;
	private void updateOtaInstallDate(String installDate)
	{
		if ( !TextUtils.isEmpty(installDate))
		{
			mInstalledDateString = installDate;
			TextView installDateView = (TextView) BuellerAboutSettingsActivity.this.findViewById(mInstallViewId);
			if (installDateView != null) {
				installDateView.setText(mInstalledDateString);
			}
		}
	}
	
	// WeakReference: A reference that does not prevent its target from being reclaimed
	private static class OtaProgressCallback implements OTAController.UpdateStatusListener
	{
		/**
		 * A weak reference, so the OTA controller holding this listener does not keep a closed
		 * activity alive.
		 */
		WeakReference<BuellerAboutSettingsActivity> mActivity;

		private OtaProgressCallback( BuellerAboutSettingsActivity activity )
		{
			mActivity = new WeakReference<BuellerAboutSettingsActivity>( activity );
		}

		/**
		 * Returns null once the activity has been collected or is finishing, so late status
		 * updates are dropped. The tasks below use the same pattern.
		 */
		private BuellerAboutSettingsActivity getActivity()
		{
			BuellerAboutSettingsActivity activity;
			activity = mActivity.get();

			if ( (activity == null) || (activity.isFinishing()) )
			{
				activity = null;
			}

			return activity;
		}

		@Override
		public void onStatusUpdate( final Status status )
		{
			BuellerAboutSettingsActivity activity;

			if ( Log.isLoggable( S_TAG, Log.VERBOSE ) )
			{
				Log.v( S_TAG, "onStatusUpdate. state = " + status.getState() + " percentage = " + status.getDownloadProgress() );
			}

			activity = getActivity();
			if ( activity != null )
			{
				switch ( status.getState() )
				{
					case Downloading:
						// The progress is narrowed to int. The bar is checked before posting and
						// again inside the runnable, because a redraw in between may have removed
						// it.
						final int progress = (int)status.getDownloadProgress();
						if ( activity.mOtaProgressBar != null )
						{
							activity.getMainHandler().post(
								new Runnable() {
									@Override
									public void run() {
										BuellerAboutSettingsActivity activity = getActivity();

										if(activity != null && !activity.isFinishing() && activity.mOtaProgressBar != null)
											activity.mOtaProgressBar.setProgress(progress);
									}
								});
						}
						break;

					case Downloaded:
						activity.setSystemUpdateState( SystemUpdateState.DOWNLOADED );
						break;

					case Installing:
						activity.setSystemUpdateState( SystemUpdateState.INSTALLING );
						break;
						
					// Returning to INIT unregisters this listener, and because mActiveUpdate is
					// still set, a CancelOtaTask is also started for it.
					case Installed:
					case Complete:
						activity.setSystemUpdateState( SystemUpdateState.INIT );
						break;
											
					case DownloadPaused:
					case Unknown:
					case Failed:
						Log.e( S_TAG, "onStatusUpdate failed. Reason : " + status.getState() );
						activity.getMainHandler().post(
								new Runnable() {
									@Override
									public void run() {
										BuellerAboutSettingsActivity activity = getActivity();
										if(activity != null) {
											// The state name replaces any earlier error text
											// instead of being appended to it.
											activity.mUpdateErrorString = status.getState().toString();
											activity.setSystemUpdateState( SystemUpdateState.FATAL_ERROR );
										}
									}
								});
						break;
					case Deduped:
						// After 5000 ms mActiveUpdate is cleared so INIT only unregisters the
						// listener; CHECKING then runs the availability task, which attaches to
						// the active update again. If the state is already INIT, the first call
						// does nothing.
						Log.e( S_TAG, "onStatusUpdate deduped. Try to reattach" );
						
						// Try to reattach to the update after a delay
						activity.getMainHandler().postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										BuellerAboutSettingsActivity activity = getActivity();

										if ( activity != null )
										{
											activity.mActiveUpdate = null;											
											activity.setSystemUpdateState( SystemUpdateState.INIT );
											activity.setSystemUpdateState( SystemUpdateState.CHECKING );

										}
									}
								},
							OTA_REFRESH_MSECS );
						break;
					default:
						Log.w( S_TAG, "onStatusUpdate: not handling state " + status.getState() );
						break;
				}
			}
		}
	}
		
	/**
	 * Reads the last-check and OS install dates on a background thread. The last-check date is
	 * sent as progress and the install date as the result, and each updates its stored string and,
	 * if shown, its view.
	 */
	private static class UpdateOtaDatesTask extends AsyncTask<Void, String, String>
	{
		private final WeakReference<BuellerAboutSettingsActivity> mActivity;	
		private final OTAController mOtaController;

		private UpdateOtaDatesTask( BuellerAboutSettingsActivity activity )
		{
			mActivity = new WeakReference<BuellerAboutSettingsActivity>( activity );
			mOtaController = activity.mOtaController;
		}

		private BuellerAboutSettingsActivity getActivity()
		{
			BuellerAboutSettingsActivity activity;
			activity = mActivity.get();

			if ( (activity == null) || (activity.isFinishing()) )
			{
				activity = null;
			}

			return activity;
		}

		@Override
		protected String doInBackground( Void... params )
		{
			String installDate = null;
			
			try
			{
				if ( Log.isLoggable( S_TAG, Log.VERBOSE ) )
				{
					Log.v( S_TAG, "CheckOtaDatesTask: start" );
				}

				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					// FULL date style in the default locale and time zone, so no time of day is
					// included.
					DateFormat df = getDateFormatter();									
					Date d = mOtaController.getLastCheckDate();
					if ( d != null )
					{
						// Update the last checked date on this thread
						publishProgress(df.format(d));
					}
					
					d = mOtaController.getLastOSInstallationDate();
					// A null install date, or one not after the lower bound, is replaced with
					// Build.TIME, the build time in milliseconds.
					if ( d == null || !d.after(THE_DISTANT_FUTURE__THE_YEAR_TWO_THOUSAND)) 
					{
						Log.w( S_TAG, "Got a bad date from Ota getLastOSInstallationDate");
						// Fall back to the time when the system was built
						d = new Date(Build.TIME);
					}
					installDate = df.format(d);
				}
			}
			catch ( Throwable t )
			{
				// On any exception the result is null, and updateOtaInstallDate then keeps the
				// "checking" text.
				Log.e( S_TAG, "CheckOtaDatesTask unexpected exception:", t );
			}
			return installDate;		
		}
		
		@Override
		protected void onProgressUpdate( String... lastCheckDate )
		{
			try
			{
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					// Only the first published value is used; doInBackground publishes at most one
					// per run.
					activity.updateOtaLastChecked(lastCheckDate[0]);
				}
			}
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CheckOtaDatesTask.onPostExecute exception", t );
			}			
		}
		
		@Override
		protected void onPostExecute( String installDate )
		{
			try
			{
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					activity.updateOtaInstallDate(installDate);
				}
			}
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CheckOtaDatesTask.onPostExecute exception", t );
			}			
		}
		
		private static DateFormat getDateFormatter() {
			DateFormat df = DateFormat.getDateInstance( DateFormat.FULL, Locale.getDefault() );
			TimeZone tz = TimeZone.getDefault();
			df.setTimeZone(tz);
			return df;
		}	
	}
	
	/**
	 * Check for Ota availability and last update dates as soon as possible in onCreate
	 */
	private static class CheckOtaInfoTask extends AsyncTask<Void, Void, UpdateManifest>
	{
		private OtaProgressCallback mProgressCallback = null;
		private final WeakReference<BuellerAboutSettingsActivity> mActivity;	
		private final OTAController mOtaController;

		private CheckOtaInfoTask( BuellerAboutSettingsActivity activity )
		{
			mActivity = new WeakReference<BuellerAboutSettingsActivity>( activity );
			mOtaController = activity.mOtaController;
		}
		
		private BuellerAboutSettingsActivity getActivity()
		{
			BuellerAboutSettingsActivity activity;
			activity = mActivity.get();
			
			if ( (activity == null) || (activity.isFinishing()) )
			{
				activity = null;
			}
			
			return activity;
		}
		
		@Override
		protected UpdateManifest doInBackground( Void... args )
		{
			UpdateManifest um = null;
			
			try
			{
				if ( Log.isLoggable( S_TAG, Log.VERBOSE ) )
				{
					Log.v( S_TAG, "CheckOtaInfoTask: start" );
				}
				
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					// Only OS updates are queried; when several manifests are active, the first
					// one is used.
					UpdateType[] types = { UpdateType.OS };
					
					List<UpdateManifest> manifests = mOtaController.getActiveUpdates( types );
					
					new UpdateOtaDatesTask( activity ).execute();

					um = ( ( manifests == null ) || manifests.isEmpty() ) ? null: manifests.get( 0 );
					if ( um == null )
					{
						um = null;
					}
					else
					{
						if ( Log.isLoggable( S_TAG, Log.DEBUG ) )
						{
							Log.d( S_TAG, "CheckOtaInfoTask: attaching to active update: " + um.getIdentifier() );
						}
						
						// The listener is registered on the background thread, and the activity
						// receives it only in onPostExecute.
						mProgressCallback = new OtaProgressCallback( activity );
						mOtaController.registerUpdateStatusListener( um, mProgressCallback );
					}
				}
			}
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CheckOtaInfoTask unexpected exception:", t );
				um = null;
			}
			return um;
		}

		@Override
		protected void onPostExecute( final UpdateManifest um )
		{
			try
			{
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity == null ) {
					return;
				}
				
				// The manifest and listener are handed to the activity before the state changes,
				// because entering DOWNLOADING logs an error when either is missing. Without an
				// attached update the state is set to INIT, which does nothing if it is already
				// INIT.
				activity.mActiveUpdate = um;
				activity.mOtaProgressCallback = mProgressCallback;
					
				if ( ( um == null ) || ( mProgressCallback == null ) ) {
					activity.setSystemUpdateState( SystemUpdateState.INIT );
				} else {
					activity.setSystemUpdateState( SystemUpdateState.DOWNLOADING );
				}
			}
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CheckOtaInfoTask.onPostExecute exception", t );
			}
		}

	}

	/**
	 * Started when the state enters CHECKING. It first looks for an active OS update, and only
	 * when there is none asks the controller for one with reason Unscheduled; either result gets a
	 * status listener and the date task is rerun.
	 */
	private static class CheckOtaAvailabilityTask extends AsyncTask<Void, Void, UpdateManifest>
	{
		/**
		 * Set when doInBackground throws, so that onPostExecute goes to FATAL_ERROR instead of
		 * INIT.
		 */
		private Throwable mThrown = null;
		private OtaProgressCallback mProgressCallback = null;
		private final WeakReference<BuellerAboutSettingsActivity> mActivity;	
		private final OTAController mOtaController;

		private CheckOtaAvailabilityTask( BuellerAboutSettingsActivity activity )
		{
			mActivity = new WeakReference<BuellerAboutSettingsActivity>( activity );
			mOtaController = activity.mOtaController;
		}
		
		private BuellerAboutSettingsActivity getActivity()
		{
			BuellerAboutSettingsActivity activity;
			activity = mActivity.get();
			
			if ( (activity == null) || (activity.isFinishing()) )
			{
				activity = null;
			}
			
			return activity;
		}
		
		@Override
		protected UpdateManifest doInBackground( Void... args )
		{
			UpdateManifest um = null;
			
			try
			{
				if ( Log.isLoggable( S_TAG, Log.VERBOSE ) )
				{
					Log.v( S_TAG, "CheckOtaAvailabilityTask: start" );
				}
				
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					UpdateType[] types = { UpdateType.OS };
					
					List<UpdateManifest> manifests = mOtaController.getActiveUpdates( types );
					um = ( ( manifests == null ) || manifests.isEmpty() ) ? null: manifests.get( 0 );
					if ( um != null )
					{
						if ( Log.isLoggable( S_TAG, Log.INFO ) )
						{
							Log.i( S_TAG, "CheckOtaAvailabilityTask: attaching to active update: " + um.getIdentifier() );
						}
					}
					else
					{
						manifests = mOtaController.checkForUpdates( UpdateCheckReason.Unscheduled, types );
						um = ( ( manifests == null ) || manifests.isEmpty() ) ? null: manifests.get( 0 );						
						if ( Log.isLoggable( S_TAG, Log.INFO ) )
						{
							if ( um == null )
							{
								Log.i( S_TAG, "CheckOtaAvailabilityTask: no update available" );
							}
							else
							{
								// Only logs each update's package details when INFO logging is
								// enabled; it does not affect the result.
								for ( Update update : um.getUpdates() )
								{
									Log.i( S_TAG, "CheckOtaAvailabilityTask: begin download and install of " + update.getPackageName() + " " + update.getPackageVersionName() + " " + update.getPackageVersionCode() );
								}
							}
						}
					}
					
					new UpdateOtaDatesTask( activity ).execute();
					
					if ( um == null )
					{
						um = null;
					}
					else
					{
						mProgressCallback = new OtaProgressCallback( activity );
						mOtaController.registerUpdateStatusListener( um, mProgressCallback );
					}
				}
			}
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CheckOtaAvailabilityTask unexpected exception:", t );
				mThrown = t;
				um = null;
			}
			return um;
		}
	
		@Override
		protected void onPostExecute( final UpdateManifest um )
		{
			try
			{
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					activity.mActiveUpdate = um;
					activity.mOtaProgressCallback = mProgressCallback;
						
					// An exception's toString becomes the error detail. Otherwise no update gives
					// INIT, ending the check, and an attached update gives DOWNLOADING.
					if ( mThrown != null ) {
						activity.mUpdateErrorString = mThrown.toString();
						activity.setSystemUpdateState( SystemUpdateState.FATAL_ERROR );
					} else {
						if ( ( um == null ) || ( mProgressCallback == null ) ) {
							activity.setSystemUpdateState( SystemUpdateState.INIT );
						} else {
							activity.setSystemUpdateState( SystemUpdateState.DOWNLOADING );
						}
					}
				}
			}
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CheckOtaAvailabilityTask.onPostExecute exception", t );
			}
		}
	}
	
	/**
	 * Started on entry to FATAL_ERROR on non-user builds. It asks the controller why the tracked
	 * update would wait to install and appends every reason whose severity is not
	 * SilentInstallBlocker to the error detail.
	 */
	private static class OTAInstallabilityCheckAsyncTask extends AsyncTask<Void, Void, List<OTAInstallWaitReason> > {
		private final WeakReference<BuellerAboutSettingsActivity> mActivity;
		private final OTAController mOtaController;

		private OTAInstallabilityCheckAsyncTask(BuellerAboutSettingsActivity activity) {
			mActivity = new WeakReference<BuellerAboutSettingsActivity>( activity );
			mOtaController = activity.mOtaController;
		}

		private BuellerAboutSettingsActivity getActivity()
		{
			BuellerAboutSettingsActivity activity;
			activity = mActivity.get();

			if ( (activity == null) || (activity.isFinishing()) )
			{
				activity = null;
			}

			return activity;
		}

		@Override
		protected List<OTAInstallWaitReason> doInBackground(Void... params) {
			List<OTAInstallWaitReason> waitReasons = null;
			try {
				if ( Log.isLoggable( S_TAG, Log.VERBOSE ) )
				{
					Log.v( S_TAG, "OTAInstallabilityCheckAsyncTask start" );
				}
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null) {
					if (activity.mActiveUpdate != null) {
						// With no tracked update, nothing is queried and the result is null, so
						// onPostExecute does nothing.
						waitReasons = mOtaController.getReasonsNotToInstallUpdates(activity.mActiveUpdate);
					}
				}
			} catch (Throwable t) {
				UnhandledException.onException( S_TAG, t );
			}
			return waitReasons;
		}

		@Override
		protected void onPostExecute(List<OTAInstallWaitReason> reasonsToNotInstall) {
			try
			{
				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null) {
					if (activity.mActiveUpdate != null) {
						if (reasonsToNotInstall != null) {
							boolean hasUpdate = false;
							for (OTAInstallWaitReason e : reasonsToNotInstall) {
								if (e.getSeverity() != OTAInstallWaitReason.Severity.SilentInstallBlocker) {
									hasUpdate = true;
									// For example, reasons A and B with an empty detail give "A;
									// B"; if the detail was already "Failed", it becomes "Failed;
									// A; B".
									if (TextUtils.isEmpty(activity.mUpdateErrorString)) {
										activity.mUpdateErrorString = e.toString();
									} else {
										activity.mUpdateErrorString += "; " + e.toString();
									}
								}
							}
							if (hasUpdate) {
								// The state is usually FATAL_ERROR already, so this call does
								// nothing. The explicit redraw below is what shows the new reasons
								// when the update row is selected.
								activity.setSystemUpdateState(SystemUpdateState.FATAL_ERROR);
								Preference pref = activity.getSelectedPreference();
								if (activity.getString(R.string.key_check_for_update).equals(pref.getKey())) {
									activity.refreshDetailsPane();
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				UnhandledException.onException( S_TAG, t );
			}
		}
	}

	/**
	 * Cancels the given manifest through the controller on a background thread. Nothing is
	 * cancelled once the activity is gone or finishing.
	 */
	private static class CancelOtaTask extends AsyncTask<Void, Void, Void>
	{					
		private final WeakReference<BuellerAboutSettingsActivity> mActivity;	
		private final OTAController mOtaController;
		private final UpdateManifest mUpdateManifest;

		private CancelOtaTask( BuellerAboutSettingsActivity activity, UpdateManifest updateManifest )
		{
			mActivity = new WeakReference<BuellerAboutSettingsActivity>( activity );
			mOtaController = activity.mOtaController;
			mUpdateManifest = updateManifest;
		}
		
		private BuellerAboutSettingsActivity getActivity()
		{
			BuellerAboutSettingsActivity activity;
			activity = mActivity.get();
			
			if ( (activity == null) || (activity.isFinishing()) )
			{
				activity = null;
			}
			
			return activity;
		}
		
		@Override
		protected Void doInBackground( Void... args )
		{
			try
			{
				if ( Log.isLoggable( S_TAG, Log.VERBOSE ) )
				{
					Log.v( S_TAG, "CancelOtaTask: start" );
				}

				BuellerAboutSettingsActivity activity = getActivity();
				if ( activity != null )
				{
					mOtaController.cancelUpdates( mUpdateManifest );
				}
			} 			
			catch ( Throwable t )
			{
				Log.e( S_TAG, "CancelOtaTask exception", t );
			}
			return null;
		}
	}
	
	/**
	 * An inner class, so it can use the activity's getSystemService and getString. All fields are
	 * filled once in the constructor and read directly by showNetworkInfo.
	 */
	private class NetworkState
	{
		public String ssid;
		public String ip;
		public String gateway;
		public String subnetMask;
		public String dns;
		public String ethernetMac;
		private String wifiMac;

		public NetworkState()
		{
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
			
			// Ethernet is checked before Wi-Fi. Any other network type, or no active network,
			// shows the "not connected" text in every field except the hardware addresses.
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if ( isConnected( networkInfo, ConnectivityManager.TYPE_ETHERNET ) )
			{
				initFromEthernet();
				initMacAddresses();
			}
			else if ( isConnected( networkInfo, ConnectivityManager.TYPE_WIFI ) )
			{
				initFromWifi();
				initMacAddresses();
			}
			else
			{
				setDefaultText( getString( R.string.about_network_not_connected ) );
			}
			
		}

		/**
		 * Fills all seven fields, then replaces the two MAC fields with addresses read from the
		 * interfaces that exist. A SocketException on the Wi-Fi lookup also skips the Ethernet
		 * lookup.
		 */
		private void setDefaultText(String defaultText) {
			ethernetMac = defaultText;
			wifiMac = defaultText;
			dns = defaultText;
			subnetMask = defaultText;
			gateway = defaultText;
			ip= defaultText;
			ssid = defaultText;

			try {
				NetworkInterface wifi = NetworkInterface.getByName(INTERFACE_NAME_WIFI);
				if (null != wifi) {
					byte[] macWifi = wifi.getHardwareAddress();
					wifiMac = stringFromHexArray(macWifi);
				}

				NetworkInterface eth = NetworkInterface.getByName(INTERFACE_NAME_ETHERNET);
				if (null != eth) {
					byte[] macEth = eth.getHardwareAddress();
					ethernetMac= stringFromHexArray(macEth);
				}
			} catch (SocketException e) {
				Log.e(TAG, "Failed to fetch mac address", e);
			}
		}

		/**
		 * For example, bytes 0A 1B give "0A:1B:", and the final colon is trimmed to give "0A:1B".
		 * The capacity allows three characters per byte.
		 */
		private String stringFromHexArray(byte[] arrayHex) {
			StringBuilder strBuffer = new StringBuilder( arrayHex.length * 3 );
			for ( byte b : arrayHex ) {
				strBuffer.append( String.format( "%02X:", b ) );
			}

			return strBuffer.substring( 0, strBuffer.length() - 1 );
		}

		private boolean isConnected( NetworkInfo networkInfo, int type )
		{
			// A network that is still connecting also counts as connected.
			return (networkInfo != null) && (networkInfo.getType() == type) && networkInfo.isConnectedOrConnecting();
		}

		private void initFromEthernet()
		{
			// Each field starts as the "unknown" text and is replaced only where the configuration
			// provides a value; ssid is set to null to hide the SSID row.
			setDefaultText(getString( R.string.about_network_unknown ));

 			TIEthernetManager ethManager = (TIEthernetManager) getSystemService(Context.ETHERNET_SERVICE);
 			
 			EthernetConfiguration ethManagerConfig = ethManager.readConfiguration();
 			if ( ethManagerConfig != null )
 			{
 				this.ssid = null;
 				InetAddress inetAddress = ethManagerConfig.getIfaceAddress();
 				if(inetAddress != null){
 					this.ip = inetAddress.getHostAddress();
 				}
 				InetAddress gatewayInetAddress = ethManagerConfig.getGateway();
 				if(gatewayInetAddress != null){
 					this.gateway = gatewayInetAddress.getHostAddress();
 				}
 				this.subnetMask = prefixLengthToSubnetMask(ethManagerConfig.getPrefixLength());
 				List<InetAddress> dnsAddresses = ethManagerConfig.getDNSaddresses();
 				if(dnsAddresses != null && !dnsAddresses.isEmpty()){
 					// Only the first DNS server is shown.
 					this.dns = dnsAddresses.get(0).getHostAddress();
 				}
 			}
		}

		private void initFromWifi()
		{
			setDefaultText(getString( R.string.about_network_unknown ));

			WifiManager wifiManager = (WifiManager)getSystemService( Context.WIFI_SERVICE );	
		
			WifiConfiguration  config = getActiveWifiConfig(wifiManager);
			if(config != null) {
				if ( config.SSID != null ){
					this.ssid = config.SSID;

					//Per documentation this may be wrapped in quotes
					if(this.ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"'){
						this.ssid = ssid.substring(1, ssid.length() - 1);
					}

				}

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				LinkProperties linkProps = connMgr.getLinkProperties(connMgr.getActiveNetwork());
				if (linkProps == null) {
					// An empty LinkProperties leaves all three collections empty, so the "unknown"
					// defaults stay in place.
					linkProps = new LinkProperties();
				}
				Collection<LinkAddress> ips = linkProps.getLinkAddresses();
				if(!ips.isEmpty()){
					// Only the first link address and the first route are used, for the IP, subnet
					// mask and gateway.
					LinkAddress linkAddress = ips.iterator().next();
					this.ip = linkAddress.getAddress().getHostAddress();
					this.subnetMask = prefixLengthToSubnetMask(linkAddress.getNetworkPrefixLength());

				}

				Collection<RouteInfo> routes = linkProps.getRoutes();
				if(!routes.isEmpty()){
					this.gateway = routes.iterator().next().getGateway().getHostAddress();

				}
				Collection<InetAddress> dnss = linkProps.getDnsServers();
				if(!dnss.isEmpty()){
					this.dns = dnss.iterator().next().getHostAddress();

				}
			}



		}

		private WifiConfiguration getActiveWifiConfig(WifiManager wifiManager) {

			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// Returns the saved configuration whose networkId matches the current connection, or
			// null when none matches; in that case initFromWifi leaves every field as "unknown".
			for (WifiConfiguration config : configuredNetworks) {
				if(config.networkId == connectionInfo.getNetworkId()) {
					return config;

				}

			}
			return null;


		}

		private String intToIpAddr(int ipAsInt) {
			return NetworkUtils.intToInetAddress(ipAsInt).getHostAddress();
		}

		/**
		 * Converts a prefix length to dotted form; for example, 24 gives 255.255.255.0.
		 */
		private String prefixLengthToSubnetMask(int prefixLength){
			int subnetMask =  NetworkUtils.prefixLengthToNetmaskInt(prefixLength);

			return intToIpAddr(subnetMask);

		}

		/**
		 * Replaces the addresses read in setDefaultText with the ones the managers report,
		 * uppercased to match the format of stringFromHexArray. Each read has its own try, so a
		 * failure in one keeps the other's earlier value.
		 */
		private void initMacAddresses() {

			try {
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				this.wifiMac = wifiInfo.getMacAddress().toUpperCase();
			} catch(Throwable t) {
                UnhandledException.onException( TAG, t );
            }

			try {
				TIEthernetManager ethManager = (TIEthernetManager) getSystemService(Context.ETHERNET_SERVICE);
				this.ethernetMac = ethManager.getHardwareAddress().toUpperCase();
			} catch(Throwable t) {
                UnhandledException.onException( TAG, t );
            }
		}
	}
}
