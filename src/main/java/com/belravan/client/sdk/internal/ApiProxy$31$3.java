/*
 * Collects raw real-time payloads into lists of updates grouped by group id and sorts each list by
 * time. It then hands the whole map to the SdkProxy found through the facade. Each element of
 * dataList is read as a map whose "messages" entry holds maps that are each parsed into a
 * RealTimeUpdate.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.session.RealTimeUpdate;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ApiProxy$31$3 implements Runnable {
    final ApiProxy$31 parent;
    final List dataList;

    ApiProxy$31$3(ApiProxy$31 parent, List dataList) {
        this.parent = parent;
        this.dataList = dataList;
    }

    public void run() {
        Map<GroupId, List<RealTimeUpdate>> changesMap = new HashMap();
        for (Object data : this.dataList) {
            for (Map map : StructContentUtil.getListOfMaps((Map) data, "messages")) {
                RealTimeUpdate realTimeUpdate = RealTimeUpdate.from(map);
                // Updates of type ACTION_NOT_DEFINED are dropped here, and updates without a group
                // id are dropped below, so neither kind reaches the map.
                if (realTimeUpdate.getType() != RealTimeUpdate.ActionType.ACTION_NOT_DEFINED) {
                    GroupId groupId = realTimeUpdate.getGroupId();
                    if (groupId != null) {
                        // A group's list is created on its first update, so every list in the map
                        // holds at least one entry.
                        List<RealTimeUpdate> updates = (List) changesMap.get(groupId);
                        if (updates == null) {
                            updates = new ArrayList();
                            changesMap.put(groupId, updates);
                        }
                        updates.add(realTimeUpdate);
                    }
                }
            }
        }
        for (List<RealTimeUpdate> updates2 : changesMap.values()) {
            if (updates2.size() > 0) {
                // The sort puts the oldest first and null times last. For example, times 5, null,
                // 3 become 3, 5, null.
                Collections.sort(updates2, new ApiProxy$31$3$1(this));
            }
        }
        ((SdkProxy) this.parent.apiProxy.getFacade().retrieveProxy("SdkProxy")).handleRealTimeUpdateChanges(changesMap);
    }
}
