/*
 * Lists launcher apps in a two-pane settings screen and shows the selected app in a details
 * fragment backed by an AppDetailsPane. The list is rebuilt on every resume from the launcher
 * activities query, skipping packages granted the blacklist permission. When the activity is
 * opened with the manage-applications action, the list keeps only removable apps and each row's
 * summary shows the app's total size, fetched asynchronously. Selecting a row passes the package
 * name and label, stored as intent extras on the preference, to the details pane.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class AllApplicationsSettingsActivity extends DoublePaneSettingsActivity {
	private static final String AMAZON_SETTINGS_ACTION = "com.amazon.device.settings.action.APPLICATION_SETTINGS";
	public static final String APP_LABEL_EXTRA = "application_label";
	public static final String PACKAGE_NAME_EXTRA = "application_package_name";
    private static final String BLACK_LIST_PERMISSION= "amazon.permission.BLACKLISTED_IN_APPS_SETTINGS";
    /**
     * Static, so it is shared by all instances. It starts at 1 and onCreate sets it to 0. onResume
     * removes preferences from the last index down to this value, so 0 clears the whole screen
     * before rebuilding.
     */
    public static int mFirstAppIndex = 1;
    private AppDetailsPane mDetailsPane;
    private Fragment mDetailFragment;

	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	protected int getTitleTextId() {
		// The manage-applications action switches the title to the removable-apps wording,
		// matching the filtered list.
		return calledFromLowDiskSpaceDialog() ? R.string.removable_applications_title : R.string.all_installed_applications_title;
	}

	@Override
	protected int getDetailsPaneLayout() {
		return R.layout.fragment_pane;
	}

	@Override
	protected void refreshDetailsPane() {
		// Nothing happens until a row is selected. The fragment is re-committed, then the pane
		// gets the package name and label that buildInstalledApplicationPreference stored in the
		// row's intent.
		Preference pref = getSelectedPreference();
		if (pref != null) {
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
	        ft.replace(R.id.fragment_container, mDetailFragment);
	        ft.commit();
			String packageName = pref.getIntent().getStringExtra(PACKAGE_NAME_EXTRA);
			String appName  = pref.getIntent().getStringExtra(APP_LABEL_EXTRA);
			mDetailsPane.setApp(packageName, appName);
		}		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
		    super.onCreate(savedInstanceState);
		    // The pane must exist before the fragment is committed, because
		    // DetailFragment.onCreateView reads mDetailsPane when the transaction runs.
		    mDetailsPane = new AppDetailsPane(getPackageManager(), this);
		    mDetailFragment = new DetailFragment();
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        ft.replace(R.id.fragment_container, mDetailFragment);
	        ft.commit();
		    mFirstAppIndex = 0;
		} catch (Throwable t) {
			UnhandledException.onException(TAG, t);
			// A failed setup closes the activity rather than leaving a half-built screen.
			finish();
		}
    }

	@Override
    public void onResume() {
		try {
	        super.onResume();
	        int lastPrefIndex = getPreferenceScreen().getPreferenceCount() - 1;
	        // Removing from the end keeps the indices of the preferences not yet removed stable.
	        // For example, with 3 preferences and index 0, it removes 2, then 1, then 0.
	        for( int i = lastPrefIndex; i >= mFirstAppIndex; i-- ) {
	            getPreferenceScreen().removePreference(getPreferenceScreen().getPreference( i ));
	        }
	        // Rebuilding on each resume picks up apps installed or removed while the screen was
	        // away.
	        buildPreferenceHierarchy();
	        if (mDetailsPane != null)
	        	mDetailsPane.onResume();
		} catch (Throwable t) {
			UnhandledException.onException(TAG, t);
		}
    }

    @Override
    protected void onPause() {
       // mDetailsPane can still be null if onCreate threw before assigning it.
       if (mDetailsPane != null) {
	        mDetailsPane.onPause();
       }
       super.onPause();
    }


	private void buildPreferenceHierarchy() {
		PackageManager pkgManager = getPackageManager();
        Collection<ApplicationInfo> allAppsList = initAllApplicationList(pkgManager);
        for (ApplicationInfo ai : allAppsList) {
        	getPreferenceScreen().addPreference(buildInstalledApplicationPreference(ai));
        }	
    }
        
    private Preference buildInstalledApplicationPreference(final ApplicationInfo ai)
    {
        final PackageManager pm = getPackageManager();
        final Preference pref = new Preference(this);
        pref.setLayoutResource(R.layout.preference_left_icon);
        pref.setWidgetLayoutResource(R.layout.app_preference_icon);
        pref.setSelectable(true);
        pref.setTitle(ai.loadLabel(pm));
        pref.setIcon(ai.loadIcon(pm));
        pref.setIntent(new Intent(AMAZON_SETTINGS_ACTION));
        if(calledFromLowDiskSpaceDialog()) {
            // Sizes are queried only in low-disk mode. The observer may be called off the main
            // thread, so the summary update is posted to the main handler. isFinishing is checked
            // both before posting and inside the runnable, because the activity can close in
            // between.
            pm.getPackageSizeInfo(ai.packageName, new IPackageStatsObserver.Stub(){
                @Override
                public void onGetStatsCompleted(final PackageStats pStats, boolean succeeded) throws RemoteException {
                    if(isFinishing() || pStats == null || !succeeded)
                        return;
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                pref.setSummary(Formatter.formatFileSize(AllApplicationsSettingsActivity.this, AppDetailsPane.getTotalSize(pStats)));
                            }
                        }
                    });
                }});
        }
        Intent intent = pref.getIntent();
        intent.putExtra(PACKAGE_NAME_EXTRA, ai.packageName);
        intent.putExtra(APP_LABEL_EXTRA , ai.loadLabel(pm).toString());
        // setClass makes the intent explicit while keeping the action and extras set above.
        intent.setClass(getApplicationContext(), BuellerApplicationDetailSettingsActivity.class);
        onPreferenceAdded(pref);
        return pref;
    }

	@Override
	protected int getPrefResourceId() {
		return R.xml.all_application_settings;
	}

	/**
     * Gets the list of all apps listed in the LAUNCHER category on this device,
     * leaving out blacklisted apps and, for the low disk space dialog, non-removable system apps.
     * @return a list of all apps listed in the LAUNCHER category on this device.
     */
    private Collection<ApplicationInfo> initAllApplicationList(PackageManager pm) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, PackageManager.GET_PERMISSIONS);
        // Keyed by package name, so a package with several launcher activities yields one entry.
        // The values come back in package-name order, not label order.
        TreeMap<String, ApplicationInfo> allApplications = new TreeMap<String, ApplicationInfo>(); 
        for (ResolveInfo ri : resolveInfos) {
            // Packages granted the blacklist permission are dropped. In low-disk mode, an app is
            // kept only if it is not a system app or is an updated system app. For example, a
            // preinstalled app with FLAG_SYSTEM set and FLAG_UPDATED_SYSTEM_APP clear is left out.
            if( ri.activityInfo != null &&  
            		!allApplications.containsKey(ri.activityInfo.packageName)        		
            			&& pm.checkPermission(BLACK_LIST_PERMISSION, ri.activityInfo.packageName)
            					!= PackageManager.PERMISSION_GRANTED
            			&& ( !calledFromLowDiskSpaceDialog() || ri.activityInfo == null
            							|| ri.activityInfo.applicationInfo == null
            							|| (ri.activityInfo.applicationInfo.flags
            									& ApplicationInfo.FLAG_SYSTEM) == 0
            							|| (ri.activityInfo.applicationInfo.flags
            						            & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0  )) { 
                allApplications.put(ri.activityInfo.packageName, ri.activityInfo.applicationInfo); 
            }
        }
        return allApplications.values();
    }

    private boolean calledFromLowDiskSpaceDialog() {
    	// This action is the only thing that switches on low-disk mode: the filtered list, the
    	// size summaries and the alternate title.
    	return "android.settings.MANAGE_APPLICATIONS_SETTINGS".equals(getIntent().getAction());
    }
    
    /**
     * Public and static, so the fragment manager can make it anew when the activity is restored; it
     * reaches mDetailsPane through its activity.
     */
    public static class DetailFragment extends Fragment {
    
    	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    		// The inflated view is handed to the activity's pane, so the fragment works only when
    		// hosted by this activity.
    		View view = inflater.inflate(R.layout.installed_application_details, container, false);
    		((AllApplicationsSettingsActivity) getActivity()).mDetailsPane.setContainer(view);
    		return view;
    	}
    }
}
