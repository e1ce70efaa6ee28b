/*
 * Sets up a WebDAV account for Cubby. It fixes only the type, the display name and the server URL,
 * icon and label passed to the WebDAV login screen, and inherits everything else from WebDavCloud.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvevio.calibrecloud.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class CubbyService extends WebDavCloud {
	public CubbyService(JSONObject json, Context context, CloudServiceManager listener) throws JSONException {
		super(json, context, listener);
	}

	@Override
	public final CloudType getType() {
		return CloudType.Cubby;
	}

	@Override
	public final boolean startAuthentication(Activity activity) {
		Intent i = new Intent(activity, WebDAVAuthActivity.class);
		i.putExtra("url", "https://webdav.cubby.com");
		i.putExtra("iconres", R.drawable.cubby);
		i.putExtra("service", getDisplayName());
		// The activity result for this login screen comes back under request code 5001.
		activity.startActivityForResult(i, 5001);
		return true;
	}

	@Override
	public final String getDisplayName() {
		return getContext().getString(R.string.cubby);
	}
}
