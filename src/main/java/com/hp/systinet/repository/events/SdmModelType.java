package com.hp.systinet.repository.events;

/**
 * The model an artifact type belongs to: business types or system types.
 */
public enum SdmModelType {
    PUBLIC, SYSTEM
}
