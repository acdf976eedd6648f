/*
 * When run, notifies the facade that a group leave or delete has finished. The parent's leave flag
 * picks which notification is sent, and the parent's group id is the payload.
 */
package com.belravan.client.sdk.internal;

class GroupLeaveOrDeleteRunnable implements Runnable {

    final ApiProxy$25 parent;

    GroupLeaveOrDeleteRunnable(ApiProxy$25 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.leave) {
            // Notify facade.
            parent.apiProxy.getFacade().sendNotification("ApiGroupLeaveResult", parent.groupId);
        } else {
            // Notify facade.
            parent.apiProxy.getFacade().sendNotification("ApiGroupDeleteResult", parent.groupId);
        }
    }

    
}
