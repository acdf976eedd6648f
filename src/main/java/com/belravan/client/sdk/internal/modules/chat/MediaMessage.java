package com.belravan.client.sdk.internal.modules.chat;

import android.net.Uri;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.GroupId;

/**
 * A photo or video picked for a group's chat: where it is on the device, its kind and the text
 * sent with it.
 */
public class MediaMessage {
    private final Uri uri;
    private final GroupId groupId;
    private final ChatMessage.MediaType mediaType;
    private final String description;

    public MediaMessage(Uri uri, GroupId groupId, ChatMessage.MediaType mediaType, String description) {
        this.uri = uri;
        this.groupId = groupId;
        this.mediaType = mediaType;
        this.description = description;
    }

    public Uri getUri() {
        return uri;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    public ChatMessage.MediaType getMediaType() {
        return mediaType;
    }

    public String getDescription() {
        return description;
    }
}
