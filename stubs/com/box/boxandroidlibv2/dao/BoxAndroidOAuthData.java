// Stand-in for the Box Android SDK v2 BoxAndroidOAuthData: a parcelable access/refresh token pair.
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;
import com.box.boxjavalibv2.dao.BoxOAuthToken;

public class BoxAndroidOAuthData extends BoxOAuthToken implements Parcelable {
	public BoxAndroidOAuthData(String accessToken, String refreshToken) { super(accessToken, refreshToken); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the two tokens cross the parcel; the SDK's token also carries an expiry and token
		// type.
		out.writeString(getAccessToken());
		out.writeString(getRefreshToken());
	}

	public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<>() {
		@Override
		public BoxAndroidOAuthData createFromParcel(Parcel in) { return new BoxAndroidOAuthData(in.readString(), in.readString()); }

		@Override
		public BoxAndroidOAuthData[] newArray(int n) { return new BoxAndroidOAuthData[n]; }
	};
}
