/*
 * Holds a session identifier plus muted and in-phone-call flags for a group user. An instance is
 * built from a server map, from defaults, by copying, or from a Parcel. The Parcel form is the
 * identifier string followed by the two flags as boxed Boolean values, and CREATOR reads them back
 * in that same order.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

public class GroupUserSessionState
  implements Parcelable
{
  private String sessionIdentifier;
  private boolean muted;
  private boolean inPhoneCall;
  public static final Parcelable.Creator<GroupUserSessionState> CREATOR = new Parcelable.Creator()
  {
    public GroupUserSessionState createFromParcel(Parcel source)
    {
      GroupUserSessionState sessionState = new GroupUserSessionState();
      sessionState.setSessionIdentifier(source.readString());
      // Unboxing works because writeToParcel always writes a non-null Boolean at this position.
      sessionState.setMuted(((Boolean)source.readValue(Boolean.class.getClassLoader())).booleanValue());
      sessionState.setInPhoneCall(((Boolean)source.readValue(Boolean.class.getClassLoader())).booleanValue());
      return sessionState;
    }

    public GroupUserSessionState[] newArray(int size)
    {
      return new GroupUserSessionState[size];
    }
  };

  public GroupUserSessionState()
  {
  }

  /**
   * Sets only the identifier, so both flags start as false.
   */
  public static GroupUserSessionState defaultUserSessionState(String sessionIdentifier)
  {
    GroupUserSessionState sessionState = new GroupUserSessionState();
    sessionState.setSessionIdentifier(sessionIdentifier);
    return sessionState;
  }

  /**
   * Throws RuntimeException for a null source or one without an identifier, so a copy made here
   * always carries an identifier.
   */
  public GroupUserSessionState(GroupUserSessionState source)
  {
    if ((source == null) || (source.getSessionIdentifier() == null))
      throw new RuntimeException("GroupUserSessionState(source) is wrong =" + source);
    this.sessionIdentifier = source.getSessionIdentifier();
    this.muted = source.isMuted();
    this.inPhoneCall = source.isInPhoneCall();
  }

  public String getSessionIdentifier()
  {
    return this.sessionIdentifier;
  }

  public void setSessionIdentifier(String sessionIdentifier)
  {
    this.sessionIdentifier = sessionIdentifier;
  }

  public boolean isMuted()
  {
    return this.muted;
  }

  public void setMuted(boolean muted)
  {
    this.muted = muted;
  }

  public boolean isInPhoneCall()
  {
    return this.inPhoneCall;
  }

  public void setInPhoneCall(boolean inPhoneCall)
  {
    this.inPhoneCall = inPhoneCall;
  }

  public String toString()
  {
    return MoreObjects.toStringHelper(this).add("sessionId", this.sessionIdentifier).add("isMuted", this.muted).add("isInPhoneCall", this.inPhoneCall).toString();
  }

  /**
   * A null or empty map gives null rather than an object. Only session_id and mute_state are read,
   * so inPhoneCall stays false for states built here.
   */
  public static GroupUserSessionState from(Map<String, Object> details)
  {
    GroupUserSessionState state;
    if ((details != null) && (details.size() > 0))
    {
      state = new GroupUserSessionState();
      state.setSessionIdentifier(StructContentUtil.getString(details, "session_id"));
      state.setMuted(StructContentUtil.getBoolean(details, "mute_state"));
    }
    else
    {
      state = null;
    }
    return state;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.sessionIdentifier);
    dest.writeValue(Boolean.valueOf(this.muted));
    dest.writeValue(Boolean.valueOf(this.inPhoneCall));
  }
}
