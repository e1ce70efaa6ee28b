// Stand-in for the Google API client GoogleAccountManager: finds the device's com.google accounts through the platform AccountManager.
package com.google.api.client.googleapis.extensions.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccountManager {
	private final AccountManager manager;

	public GoogleAccountManager(Context context) { manager = AccountManager.get(context); }

	public Account getAccountByName(String name) {
		if (name != null)
			for (Account a : manager.getAccountsByType("com.google"))
				if (name.equals(a.name)) return a;
		return null;
	}
}
