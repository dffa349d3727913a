package com.hp.systinet.pushnotification.impl.dao;

/**
 * A stored delayed notification: its key, its descriptor as XML, its serialized data with the
 * serializer's class, and when it is due and was created (epoch milliseconds).
 */
public class DelayedNotification {

    private Long id;
    private String notificationType;
    private String uniqueId;
    private String descriptorXml;
    private String serializerClass;
    private String serializedData;
    private long dueTime;
    private long createdTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getDescriptorXml() {
        return descriptorXml;
    }

    public void setDescriptorXml(String descriptorXml) {
        this.descriptorXml = descriptorXml;
    }

    /**
     * The class of the serializer bean; null when the notification has no data.
     */
    public String getSerializerClass() {
        return serializerClass;
    }

    public void setSerializerClass(String serializerClass) {
        this.serializerClass = serializerClass;
    }

    public String getSerializedData() {
        return serializedData;
    }

    public void setSerializedData(String serializedData) {
        this.serializedData = serializedData;
    }

    public long getDueTime() {
        return dueTime;
    }

    public void setDueTime(long dueTime) {
        this.dueTime = dueTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
