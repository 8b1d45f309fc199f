package com.amazon.bueller.settings.bueller.accounts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * This is a simple class that prepares the code and checks if we have an account. If it doesn't have one, it will start
 * the OOBE registration.
 */
public class AccountDisconnectReceiverInit extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // FactoryResetService disables AccountDisconnectReceiver during a reset, so it is
        // re-enabled here.
        ComponentName cnReceiver = new ComponentName(context, AccountDisconnectReceiver.class);
        PackageManager pm = context.getPackageManager();

        if (pm.getComponentEnabledSetting(cnReceiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(cnReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        }
        // Runs the same account check immediately for this broadcast instead of waiting for the
        // next one.
        AccountDisconnectReceiver brReceiver = new AccountDisconnectReceiver();
        brReceiver.onReceive(context, intent);

    }

}
