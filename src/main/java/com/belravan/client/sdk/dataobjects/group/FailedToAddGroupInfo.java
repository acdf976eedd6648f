/*
 * A Group subtype that also carries the error type of a failed add. from() builds it from a server
 * map, and CREATOR rebuilds it from an Android parcel. writeToParcel appends the error text after
 * the Group fields, and createFromParcel reads the Group fields first and that text last, so the
 * two sides must keep the same order.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.FailedToAddExtraInfo;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

/**
 * A group that could not be added to another group, with the reason.
 */
public class FailedToAddGroupInfo extends Group implements FailedToAddExtraInfo {

	private ErrorType errorType;

	public static final Parcelable.Creator<FailedToAddGroupInfo> CREATOR = new Parcelable.Creator<FailedToAddGroupInfo>() {

		public FailedToAddGroupInfo createFromParcel(Parcel in) {
			FailedToAddGroupInfo group = new FailedToAddGroupInfo();
			Group.fillFieldsFromParcel(group, in);
			group.setErrorType(ErrorType.getTypeByText(in.readString()));
			return group;
		}

		public FailedToAddGroupInfo[] newArray(int size) {
			return new FailedToAddGroupInfo[size];
		}
	};

	public ErrorType getErrorType() {
		return errorType;
	}

	/**
	 * Private, so the error type is set only by from() and the parcel creator.
	 */
	private void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * Returns null when _id is missing or empty; the other keys are then not read.
	 */
	public static FailedToAddGroupInfo from(Map<String, Object> m) {
		FailedToAddGroupInfo g = new FailedToAddGroupInfo();
		String identifier = StructContentUtil.getString(m, "_id");
		if (!Strings.isNullOrEmpty(identifier)) {
			g.setGroupId(new GroupId(identifier));
			g.setName(StructContentUtil.getString(m, "name"));
			g.setErrorType(ErrorType.getTypeByText(StructContentUtil.getString(m, "error")));
		} else {
			g = null;
		}
		return g;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Writes an empty string when there is no error type, so the parcel always holds one
		// string at this position for createFromParcel to read.
		dest.writeString(errorType == null ? "" : errorType.toString());
	}
}
