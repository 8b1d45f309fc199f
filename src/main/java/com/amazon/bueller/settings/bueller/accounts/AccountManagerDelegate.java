/*
 * Adapts the platform AccountManager to IAccountManager by forwarding each call unchanged, so
 * callers such as AccountHelpers depend only on the interface. get wraps the AccountManager for
 * the given context in a new delegate on every call.
 */
package com.amazon.bueller.settings.bueller.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Delegate class that communicates with an AccountManager.
 */
public class AccountManagerDelegate implements IAccountManager {
    private final AccountManager mAccountManager;

    public AccountManagerDelegate(AccountManager accountManager) {
        mAccountManager = accountManager;
    }

    @Override
    public Account[] getAccountsByType(String accountType) {
        return mAccountManager.getAccountsByType(accountType);
    }

    @Override
    public String getUserData(Account account, String key) {
        return mAccountManager.getUserData(account, key);
    }

    public static IAccountManager get(Context context) {
        return new AccountManagerDelegate(AccountManager.get(context));
    }
}
