/*
 * Wraps a string identifier, and equality and hashing depend only on that string, so two ids
 * compare by value. SILENCE is the id "0", and isSilenceGroupId tests against it. The Parcel form
 * is the identifier string alone. TO_DOUBLE_QUOTES_IDENTIFIER renders an id wrapped in double
 * quotes for joined request values.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;

public class GroupId
  implements Parcelable
{
  private String identifier;
  public static final GroupId SILENCE = new GroupId("0");
  public static final Parcelable.Creator<GroupId> CREATOR = new Parcelable.Creator()
  {
    // Goes through the checking constructor, so a null or empty string in the parcel, such as one
    // written from a no-arg instance, throws.
    public GroupId createFromParcel(Parcel source)
    {
      return new GroupId(source.readString());
    }

    public GroupId[] newArray(int size)
    {
      return new GroupId[size];
    }
  };
  public static final Function<GroupId, String> TO_DOUBLE_QUOTES_IDENTIFIER = new Function<GroupId, String>()
  {
    public String apply(GroupId input)
    {
      return String.format(Locale.US, "\"%s\"", new Object[] { input.getIdentifier() });
    }
  };

  public GroupId()
  {
  }

  public GroupId(String identifier)
  {
    setIdentifier(identifier);
  }

  public String getIdentifier()
  {
    return this.identifier;
  }

  /**
   * Rejects a null or empty identifier with IllegalArgumentException, and returns this so calls
   * can be chained. Only the no-arg constructor leaves identifier null, and equals and hashCode
   * handle that case.
   */
  public GroupId setIdentifier(String identifier)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(identifier));
    this.identifier = identifier;
    return this;
  }

  public String toString()
  {
    return this.identifier;
  }

  public boolean isSilenceGroupId()
  {
    return equals(SILENCE);
  }

  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + (this.identifier == null ? 0 : this.identifier.hashCode());
    return result;
  }

  /**
   * Because classes are compared with getClass, an instance of a subclass never equals a plain
   * GroupId.
   */
  public boolean equals(Object obj)
  {
    boolean isEqual = true;
    if (this != obj)
    {
      if (obj == null)
      {
        isEqual = false;
      }
      else if (getClass() != obj.getClass())
      {
        isEqual = false;
      }
      else
      {
        GroupId other = (GroupId)obj;
        if (this.identifier == null)
        {
          if (other.identifier != null)
            isEqual = false;
        }
        else if (!this.identifier.equals(other.identifier))
          isEqual = false;
      }
    }
    return isEqual;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.identifier);
  }
}
