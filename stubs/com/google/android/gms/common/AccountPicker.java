// Stand-in for Google Play services AccountPicker: hands on to the platform's account chooser.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;

public final class AccountPicker {
	@SuppressWarnings("deprecation")
	public static Intent newChooseAccountIntent(Account selected, ArrayList<Account> allowable, String[] types, boolean alwaysPrompt,
			String description, String authTokenType, String[] features, Bundle options) {
		return AccountManager.newChooseAccountIntent(selected, allowable, types, alwaysPrompt, description, authTokenType, features, options);
	}
}
