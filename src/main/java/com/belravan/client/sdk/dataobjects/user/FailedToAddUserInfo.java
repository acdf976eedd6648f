/*
 * Builds a user record that carries an error type, from a string-keyed map or a Parcel, and writes
 * it back to a Parcel. The Parcel holds the base user fields followed by one error-type string, so
 * reading and writing must keep that order.
 */
package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.FailedToAddExtraInfo;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

public class FailedToAddUserInfo extends User implements FailedToAddExtraInfo {

	private ErrorType errorType;

	public static final Parcelable.Creator<FailedToAddUserInfo> CREATOR = new Parcelable.Creator<FailedToAddUserInfo>() {

		public FailedToAddUserInfo createFromParcel(Parcel in) {
			FailedToAddUserInfo user = new FailedToAddUserInfo();
			User.fillFieldsFromParcel(user, in);
			// Read last because writeToParcel appends the error-type string after the base fields.
			user.setErrorType(ErrorType.getTypeByText(in.readString()));
			return user;
		}

		public FailedToAddUserInfo[] newArray(int size) {
			return new FailedToAddUserInfo[size];
		}
	};

	public ErrorType getErrorType() {
		return errorType;
	}

	private void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * Returns null when "phone_number" is missing or empty, so callers must check for null; an
	 * entry with only "error" set still yields null.
	 */
	public static FailedToAddUserInfo from(Map<String, Object> m) {
		FailedToAddUserInfo u = new FailedToAddUserInfo();
		String phone = StructContentUtil.getString(m, "phone_number");
		if (!Strings.isNullOrEmpty(phone)) {
			u.setPhoneNumber(new PhoneNo(phone));
			u.setDisplayName(StructContentUtil.getString(m, "display_name"));
			String type = StructContentUtil.getString(m, "error");
			u.setErrorType(ErrorType.getTypeByText(type));
		} else {
			u = null;
		}
		return u;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// A null error type is written as an empty string so this trailing field is always present
		// for createFromParcel to read.
		dest.writeString(errorType == null ? "" : errorType.toString());
	}

}
