/*
 * Starts OOBE registration when a broadcast arrives and no account of the checked type remains,
 * unless FreeTimeUtil.isInFreeTime is true; FactoryResetService disables this component during a
 * reset.
 */
package com.amazon.bueller.settings.bueller.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.bueller.launcher.util.FreeTimeUtil;

public class AccountDisconnectReceiver extends BroadcastReceiver {

    /**
     * Android log tags are limited to 23 characters, so the 25-character class name is cut to its
     * first 23.
     */
    private static final String TAG = AccountDisconnectReceiver.class.getSimpleName().substring(0, 23);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FreeTimeUtil.isInFreeTime(context)) {
            Log.i(TAG, "In Freetime, Ignoring change");
        } else {
            IAccountManager amgr = AccountManagerDelegate.get(context);
            if (!AccountHelpers.isAmazonAccountRegistered(amgr)) {
                Log.i(TAG, "No Amazon accounts registered, starting register activity");
                AccountHelpers.startOOBERegistration(context);
            }
        }
    }

}
