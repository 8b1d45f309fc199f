package com.amazon.bueller.settings.bueller.accounts;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Static helpers that read the account list and launch the OOBE registration or deregistration
 * activity.
 */
public class AccountHelpers {

    private static final String OOBE_PACKAGE = "com.amazon.tv.oobe";
    private static final String OOBE_ACTIVITY = "com.amazon.tv.oobe.OOBEActivity";
    private static final String OOBE_REGISTER = "com.amazon.tv.oobe.RegistrationActivity";
    private static final String OOBE_DEREGISTER = "com.amazon.tv.oobe.DeregistrationActivity";
    private static final String OOBE_EXTRA_PENDING_INTENT = "amazon.tv.oobe.extras.pending_intent";

    /**
     * True when at least one account of this type exists; an empty array gives false.
     */
    public static boolean isAmazonAccountRegistered(IAccountManager accountManager) {
        Account[] accountList = accountManager.getAccountsByType("com.amazon.account");
        return accountList.length > 0;
    }

    /**
     * Returns null when none is registered, otherwise the first account in the returned order.
     */
    public static Account getAmazonAccount(IAccountManager accountManager) {
        if (!isAmazonAccountRegistered(accountManager)) {
            return null;
        }
        return accountManager.getAccountsByType("com.amazon.account")[0];
    }

    /**
     * This method will process the intent to initiate or end OOBE. We use the launcher pending intent to let the user
     * return home.
     *
     * @param context          the context used to execute the intent
     * @param className        the intent class that needs to be called
     * @param register         a boolean to request a pending intent when registering.
     * @param activityNewTask  if true it will start the activity in a new task
     */
    private static void oobeSignInProcess(Context context, String className, boolean register,
                                         boolean activityNewTask) {

        // Check the state of the OOBE activity and only process if it's neither enabled nor in its default state.
        ComponentName component = new ComponentName(OOBE_PACKAGE, OOBE_ACTIVITY);
        int oobeState = context.getPackageManager().getComponentEnabledSetting(component);

        if (oobeState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                oobeState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            // With OOBE enabled or in its default state, nothing is launched and the caller gets
            // no indication.
            return;
        }

        Intent oobeIntent = new Intent();

        // enable the requested OOBE activity
        ComponentName oobeEnable = new ComponentName(OOBE_PACKAGE, className);
        // The target activity is enabled before the intent is built so that the start can resolve.
        // Flags 0 lets the system stop the OOBE package's process on the state change.
        context.getPackageManager().setComponentEnabledSetting(oobeEnable,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

        oobeIntent.setComponent(oobeEnable);
        // only register will need to be told to redirect back to home.
        if (register) {
            Intent intentHome = new Intent(Intent.ACTION_MAIN);
            intentHome.setPackage("com.amazon.tv.launcher");
            intentHome.addCategory(Intent.CATEGORY_HOME);
            intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent and FLAG_ONE_SHOT
            // allows a single send, so each registration gets one fresh return-home intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentHome,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            oobeIntent.putExtra(OOBE_EXTRA_PENDING_INTENT, pendingIntent);
        }
        // some calls need to be told to start the activity into a new task
        if (activityNewTask) {
            oobeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(oobeIntent);
    }

    /**
     * This will start the registration activity by OOBE. It will grab the Home pending intent to return the user to
     * launcher.
     *
     * @param context
     */
    public static void startOOBERegistration(Context context) {

        oobeSignInProcess(context, OOBE_REGISTER, true, true);
    }

    /**
     * This method will launch the de-register activity in OOBE.
     *
     * @param context the context used that will launch the activity.
     */
    public static void startOOBEDeregistration(Context context) {
        // Without FLAG_ACTIVITY_NEW_TASK, this form needs an Activity context.
        oobeSignInProcess(context, OOBE_DEREGISTER, false, false);
    }

    /**
     * This method will launch the de-register activity in OOBE.
     *
     * @param context         the context used that will launch the activity.
     * @param activityNewTask if true it will start the activity in a new task
     */
    public static void startOOBEDeregistration(Context context, boolean activityNewTask) {
        oobeSignInProcess(context, OOBE_DEREGISTER, false, activityNewTask);
    }
}
