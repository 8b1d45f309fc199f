/*
 * Declares the two account lookups that account code calls, implemented by AccountManagerDelegate
 * over AccountManager.
 */
package com.amazon.bueller.settings.bueller.accounts;

import android.accounts.Account;

/**
 * Interface for getting account information.
 */
public interface IAccountManager {
    public Account[] getAccountsByType(String accountType);
    public String getUserData(Account account, String key);
}
