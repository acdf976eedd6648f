/*
 * Extends Group with user ids to remove and phone numbers to add, and appends them to the
 * parameters Group builds for three request targets: an ImmutableMap builder, an OkHttp form body
 * and a multipart body. Each list is sent only when non-empty, as its elements converted by the
 * UserId or PhoneNo function, joined by commas and wrapped in brackets; two converted elements x
 * and y give "[x,y]". For a Parcel, the Group fields are written first and then the two typed
 * lists, and CREATOR reads them back in that order. onNotOwnedGroupChangeCleanRequestParameters
 * removes group-setting keys and remove_user_ids from an already built parameter set.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

public class EditGroup extends Group {

  private List<UserId> removeUserIds;
  private List<PhoneNo> addedPhoneNumbers;

  /**
   * Reads the Group fields through fillFieldsFromParcel before the two lists, matching the order
   * writeToParcel writes them.
   */
  public static final Parcelable.Creator<EditGroup> CREATOR = new Parcelable.Creator<EditGroup>() {
    public EditGroup createFromParcel(Parcel source) {
      EditGroup editGroup = new EditGroup();
      fillFieldsFromParcel((Group) editGroup, source);
      List<UserId> removeUserIds = new ArrayList<>();
      source.readTypedList(removeUserIds, UserId.CREATOR);
      editGroup.setRemoveUserIds(removeUserIds);
      List<PhoneNo> addedPhoneNumbers = new ArrayList<>();
      source.readTypedList(addedPhoneNumbers, PhoneNo.CREATOR);
      editGroup.setAddedPhoneNumbers(addedPhoneNumbers);
      return editGroup;
    }

    public EditGroup[] newArray(int size) {
      return new EditGroup[size];
    }
  };

  public List<UserId> getRemoveUserIds()
  {
    return this.removeUserIds;
  }

  public void setRemoveUserIds(List<UserId> removeUserIds)
  {
    this.removeUserIds = removeUserIds;
  }

  public List<PhoneNo> getAddedPhoneNumbers()
  {
    return this.addedPhoneNumbers;
  }

  public void setAddedPhoneNumbers(List<PhoneNo> addedPhoneNumbers)
  {
    this.addedPhoneNumbers = addedPhoneNumbers;
  }

  public EditGroup()
  {
  }

  public EditGroup(Group anotherGroup)
  {
    super(anotherGroup);
  }

  /**
   * Calls to first, so the Group fields are in the builder before the extra keys; the same builder
   * is returned.
   */
  public ImmutableMap.Builder<String, Object> toParametersWithUsers(ImmutableMap.Builder<String, Object> requestParametersWithUsers)
  {
    to(requestParametersWithUsers);

    if ((this.removeUserIds != null) && (this.removeUserIds.size() > 0)) {
      requestParametersWithUsers.put("remove_user_ids", String.format(Locale.US,
              "[%s]", new Object[] { Joiner.on(',').join(Lists.transform(this.removeUserIds, UserId.TO_DOUBLE_QUOTES_IDENTIFIER)).toString() }));
    }

    if ((this.addedPhoneNumbers != null) && (this.addedPhoneNumbers.size() > 0)) {
      requestParametersWithUsers.put("add_phone_numbers", String.format(Locale.US,
              "[%s]", new Object[] { Joiner.on(',').join(Lists.transform(this.addedPhoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS)).toString() }));
    }

    return requestParametersWithUsers;
  }

  /**
   * Adds the Group form fields through super first, then appends the two list fields in the same
   * bracketed format.
   */
  public void toParametersWithUsers(boolean isOwner, FormBody.Builder builder, Gson gson) {
    super.toParametersWithUsers(isOwner, builder, gson);
    if ((this.removeUserIds != null) && (this.removeUserIds.size() > 0)) {
      builder.add("remove_user_ids", String.format(Locale.US,
              "[%s]", new Object[] { Joiner.on(',').join(Lists.transform(this.removeUserIds, UserId.TO_DOUBLE_QUOTES_IDENTIFIER)).toString() }));
    }
    if ((this.addedPhoneNumbers != null) && (this.addedPhoneNumbers.size() > 0))
      builder.add("add_phone_numbers", String.format(Locale.US,
              "[%s]", new Object[] { Joiner.on(',').join(Lists.transform(this.addedPhoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS)).toString() }));
  }

  /**
   * Same as the form-body variant, but each list is added as a multipart form-data part.
   */
  public void toParametersWithUsers(boolean isOwner, MultipartBody.Builder builder, Gson gson)
  {
    super.toParametersWithUsers(isOwner, builder, gson);
    if ((this.removeUserIds != null) && (this.removeUserIds.size() > 0)) {
      builder.addFormDataPart("remove_user_ids", String.format(Locale.US,
              "[%s]", new Object[] { Joiner.on(',').join(Lists.transform(this.removeUserIds, UserId.TO_DOUBLE_QUOTES_IDENTIFIER)).toString() }));
    }
    if ((this.addedPhoneNumbers != null) && (this.addedPhoneNumbers.size() > 0))
      builder.addFormDataPart("add_phone_numbers", String.format(Locale.US,
              "[%s]", new Object[] { Joiner.on(',').join(Lists.transform(this.addedPhoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS)).toString() }));
  }

  /**
   * Builds the given parameters and copies them into a mutable HashMap, removes the listed keys,
   * and returns a fresh builder holding the rest. add_phone_numbers and any key not listed
   * survive. Because build() is called, duplicate keys in the incoming builder throw
   * IllegalArgumentException here.
   */
  public ImmutableMap.Builder<String, Object> onNotOwnedGroupChangeCleanRequestParameters(ImmutableMap.Builder<String, Object> requestParameters)
  {
    HashMap infoCopy = new HashMap(requestParameters.build());
    infoCopy.remove("name");
    infoCopy.remove("description");
    infoCopy.remove("remove_user_ids");
    infoCopy.remove("organization_id");
    infoCopy.remove("is_public");
    infoCopy.remove("public_type");
    infoCopy.remove("announcements_only");
    infoCopy.remove("max_users");

    return new ImmutableMap.Builder().putAll(infoCopy);
  }

  /**
   * The order must match CREATOR: Group fields, then removeUserIds, then addedPhoneNumbers.
   */
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeTypedList(this.removeUserIds);
    dest.writeTypedList(this.addedPhoneNumbers);
  }
}
