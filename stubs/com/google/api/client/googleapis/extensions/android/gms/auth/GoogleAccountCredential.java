// Stand-in for the Google API client GoogleAccountCredential: sign-in grants a random token, without a server, for any com.google account on the device.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import java.util.Collection;
import java.util.UUID;

public class GoogleAccountCredential {
	private final GoogleAccountManager accounts;
	private Account account;

	private GoogleAccountCredential(Context context) { accounts = new GoogleAccountManager(context); }

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential(context);
	}

	public GoogleAccountCredential setSelectedAccountName(String name) {
		account = accounts.getAccountByName(name);
		return this;
	}

	public String getToken() {
		if (account == null) throw new IllegalStateException("No account selected");
		return UUID.randomUUID().toString();
	}
}
