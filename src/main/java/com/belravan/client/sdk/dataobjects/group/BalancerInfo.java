/*
 * Holds a group identifier, a SIP address and a list of ICE servers, and converts them between
 * three forms: a server response map, a media-connect map and an Android Parcel. Both map readers
 * pass the server list through mapIceServersFromServersMapsData, which accepts either ready server
 * objects or uri/username/password maps. The Parcel form writes each server as a counted set of
 * string key/value pairs built by mapFromIceServer, and initFieldsFromParcel reads that layout
 * back through serverFromMap. The copy constructor reuses this round trip, so writeToParcel and
 * initFieldsFromParcel must stay in step.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import co.pridania.budrtcclient.BudRTCICEServer;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BalancerInfo
  implements Parcelable
{
  private GroupId groupId;
  private String sipAddress;
  private List<BudRTCICEServer> iceServers;
  public static final Parcelable.Creator<BalancerInfo> CREATOR = new Parcelable.Creator()
  {
    public BalancerInfo createFromParcel(Parcel source)
    {
      BalancerInfo info = new BalancerInfo();
      BalancerInfo.initFieldsFromParcel(source, info);
      return info;
    }

    public BalancerInfo[] newArray(int size)
    {
      return new BalancerInfo[size];
    }
  };

  public BalancerInfo()
  {
  }

  /**
   * Copies by writing the source into a temporary Parcel, rewinding to position 0 so reading
   * starts at the first written value, and reading it back into this object. The servers in the
   * copy are new objects rebuilt from their uri, username and password.
   */
  public BalancerInfo(BalancerInfo sourceBalancerInfo)
  {
    Parcel tempParcel = Parcel.obtain();
    sourceBalancerInfo.writeToParcel(tempParcel, 0);
    tempParcel.setDataPosition(0);
    initFieldsFromParcel(tempParcel, this);
    tempParcel.recycle();
  }

  public GroupId getGroupId()
  {
    return this.groupId;
  }

  public void setGroupId(GroupId groupId)
  {
    this.groupId = groupId;
  }

  public String getSipAddress()
  {
    return this.sipAddress;
  }

  public void setSipAddress(String sipAddress)
  {
    this.sipAddress = sipAddress;
  }

  public List<BudRTCICEServer> getIceServers()
  {
    return this.iceServers;
  }

  public void setIceServers(List<BudRTCICEServer> iceServers)
  {
    this.iceServers = iceServers;
  }

  public String toString()
  {
    return MoreObjects.toStringHelper(this).add("groupId", this.groupId).add("sipAddress", this.sipAddress).add("iceServers", this.iceServers).toString();
  }

  /**
   * A null or empty "groupId" string leaves groupId null instead of building a GroupId, because
   * setIdentifier rejects empty identifiers.
   */
  public static BalancerInfo from(Map<String, Object> infoDetails)
  {
    String groupIdentifier = StructContentUtil.getString(infoDetails, "groupId");
    Object groupId;
    if (!Strings.isNullOrEmpty(groupIdentifier))
    {
      GroupId newGroupId = new GroupId();
      newGroupId.setIdentifier(groupIdentifier);
      groupId = newGroupId;
    }
    else
    {
      groupId = null;
    }
    BalancerInfo result = new BalancerInfo();
    result.setGroupId((GroupId)groupId);
    result.setSipAddress(StructContentUtil.getString(infoDetails, "sipAddress"));
    List iceServersMaps = StructContentUtil.getListOfMaps(infoDetails, "iceServers");
    result.mapIceServersFromServersMapsData(iceServersMaps);
    return result;
  }

  /**
   * The type of the first element decides how the whole list is read. If it is a BudRTCICEServer,
   * all elements are added as they are. If it is a Map, each element goes through serverFromMap,
   * and any element that throws is dropped. For example, a map whose "uri" holds a number fails
   * its String cast and is skipped. Any other first type gives an empty list, and a null or empty
   * input sets the servers to null.
   */
  private void mapIceServersFromServersMapsData(List iceServersMaps)
  {
    if ((iceServersMaps != null) && (iceServersMaps.size() > 0))
    {
      ArrayList<BudRTCICEServer> servers = new ArrayList<>();
      Object firstObject = iceServersMaps.get(0);
      if ((firstObject instanceof BudRTCICEServer))
      {
        servers.addAll(iceServersMaps);
      }
      else if ((firstObject instanceof Map))
      {
        Iterator iterator = iceServersMaps.iterator();
        while (iterator.hasNext())
        {
          Map serverMap = (Map)iterator.next();
          BudRTCICEServer server;
          try
          {
            server = serverFromMap(serverMap);
          }
          catch (Exception e)
          {
            // skip entries that cannot be turned into a server
            continue;
          }
          servers.add(server);
        }
      }
      setIceServers(servers);
    }
    else
    {
      setIceServers(null);
    }
  }

  /**
   * Missing keys become null arguments, and a value that is not a String throws
   * ClassCastException.
   */
  public static BudRTCICEServer serverFromMap(Map<String, Object> serverMap)
  {
    return new BudRTCICEServer((String)serverMap.get("uri"), (String)serverMap.get("username"), (String)serverMap.get("password"));
  }

  /**
   * Returns null for a null server. If a getter throws, the entries already put are kept, so the
   * map can hold fewer than three keys.
   */
  public static Map<String, String> mapFromIceServer(BudRTCICEServer server)
  {
    if (server == null)
      return null;
    Map<String, String> map = new HashMap<>();
    try
    {
      map.put("uri", server.getUri());
      map.put("username", server.getUsername());
      map.put("password", server.getPassword());
    }
    catch (Exception e)
    {
      // keep whatever was filled in
    }
    return map;
  }

  /**
   * Expects the shape mediaConnectData produces, with a GroupId object rather than a string under
   * "groupId"; other value types fail the casts.
   */
  public static BalancerInfo fromMediaData(Map<String, Object> mediaConnectData)
  {
    BalancerInfo result = new BalancerInfo();
    result.setGroupId((GroupId)mediaConnectData.get("groupId"));
    result.setSipAddress((String)mediaConnectData.get("sipAddress"));
    result.mapIceServersFromServersMapsData((List)mediaConnectData.get("iceServers"));
    return result;
  }

  /**
   * groupId and sipAddress are put even when null. "iceServers" is added only for a non-empty
   * list, as a new ArrayList so the map does not hold this object's list, and fromMediaData reads
   * a missing key back as null servers.
   */
  public Map<String, Object> mediaConnectData()
  {
    HashMap result = new HashMap();
    result.put("groupId", getGroupId());
    result.put("sipAddress", getSipAddress());
    List servers = getIceServers();
    if ((servers != null) && (servers.size() > 0))
      result.put("iceServers", new ArrayList(servers));
    return result;
  }

  public int describeContents()
  {
    return 0;
  }

  /**
   * The layout is the GroupId parcelable, the SIP string, then the server count, or -1 for a null
   * list so that null and empty stay distinct. Each server follows as an entry count and its
   * key/value strings; one server writes 1, then 3, then six strings.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeParcelable(this.groupId, flags);
    dest.writeString(this.sipAddress);
    if (this.iceServers == null)
    {
      dest.writeInt(-1);
    }
    else
    {
      dest.writeInt(this.iceServers.size());
      Iterator serverIterator = this.iceServers.iterator();
      while (serverIterator.hasNext())
      {
        BudRTCICEServer iceServer = (BudRTCICEServer)serverIterator.next();
        Map map = mapFromIceServer(iceServer);
        int mapSize = map.size();
        dest.writeInt(mapSize);
        Iterator entryIterator = map.entrySet().iterator();
        while (entryIterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)entryIterator.next();
          dest.writeString((String)entry.getKey());
          dest.writeString((String)entry.getValue());
        }
      }
    }
  }

  /**
   * Reads in exactly the order writeToParcel wrote. A server whose entry count is 0 adds nothing.
   * The HashMap key order does not matter, since serverFromMap looks each value up by key.
   */
  public static void initFieldsFromParcel(Parcel source, BalancerInfo info)
  {
    info.setGroupId((GroupId)source.readParcelable(GroupId.class.getClassLoader()));
    info.setSipAddress(source.readString());
    int size = source.readInt();
    List<BudRTCICEServer> servers = null;
    if (size != -1)
    {
      servers = new ArrayList<>();
      for (int i = 0; i < size; i++)
      {
        int mapSize = source.readInt();
        if (mapSize != 0)
        {
          Map<String, Object> map = new HashMap<>();
          for (int j = 0; j < mapSize; j++)
          {
            String key = source.readString();
            String value = source.readString();
            map.put(key, value);
          }
          servers.add(serverFromMap(map));
        }
      }
    }
    info.setIceServers(servers);
  }
}
