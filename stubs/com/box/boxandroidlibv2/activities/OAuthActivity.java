// Stand-in for the Box Android SDK v2 OAuthActivity: grants access without a server, answering RESULT_OK with fresh random tokens.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import java.util.UUID;

public class OAuthActivity extends Activity {
	public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret) {
		return new Intent(context, OAuthActivity.class);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setResult(RESULT_OK, new Intent().putExtra("boxAndroidClient_oauth",
				new BoxAndroidOAuthData(UUID.randomUUID().toString(), UUID.randomUUID().toString())));
		finish();
	}
}
