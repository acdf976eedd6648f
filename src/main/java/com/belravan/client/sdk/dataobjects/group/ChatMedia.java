package com.belravan.client.sdk.dataobjects.group;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

/**
 * Media attached to a chat message. The server copy and the on-device copy are tracked by separate
 * URLs.
 */
public class ChatMedia
{

    /**
     * media url on the server
     */
    private String serverUrl;

    /**
     * media url on the device
     */
    private String localUrl;

    /**
     * MIME type string as given under the "mime" key in from().
     */
    private String mime;

    /**
     * the file name
     */
    private String filename;

    private ChatMessage chatMessage;

    public ChatMedia()
    {
    }

    /**
     * Stores the given references as they are.
     */
    public ChatMedia(String serverUrl, String localUrl, String mime, String filename, ChatMessage chatMessage)
    {
        this.serverUrl = serverUrl;
        this.localUrl = localUrl;
        this.mime = mime;
        this.filename = filename;
        this.chatMessage = chatMessage;
    }

    /**
     * @param urlOnServer
     *            the urlOnServer to set
     */
    public void setServerUrl(String urlOnServer)
    {
        this.serverUrl = urlOnServer;
    }

    /**
     * @return the serverUrl
     */
    public String getServerUrl()
    {
        return serverUrl;
    }

    /**
     * @return the mime
     */
    public String getMime()
    {
        return mime;
    }

    /**
     * @param mime
     *            the mime to set
     */
    public void setMime(String mime)
    {
        this.mime = mime;
    }

    /**
     * @return the filename
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * @param filename
     *            the filename to set
     */
    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    /**
     * Reads only "url", "mime" and "filename". The local URL and the chat message stay null until
     * they are set separately.
     */
    public static ChatMedia from(Map<String, Object> photoMap)
    {
        ChatMedia result = new ChatMedia();
        result.setServerUrl(StructContentUtil.getString(photoMap, "url"));
        result.setMime(StructContentUtil.getString(photoMap, "mime"));
        result.setFilename(StructContentUtil.getString(photoMap, "filename"));
        return result;
    }

    public void setLocalUrl(String localUrl)
    {
        this.localUrl = localUrl;
    }

    public String getLocalUrl()
    {
        return localUrl;
    }

    /**
     * @return the chatMessage
     */
    public ChatMessage getChatMessage()
    {
        return chatMessage;
    }

    /**
     * @param chatMessage
     *            the chatMessage to set
     */
    public void setChatMessage(ChatMessage chatMessage)
    {
        this.chatMessage = chatMessage;
    }
}
