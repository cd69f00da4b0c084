/*
 * Pluggable component identified by id and version, notified through register and unregister
 * hooks.
 */
package com.pridanix.api.extension;

public interface ExtensionPoint {
    String getId();
    String getVersion();
    void onRegister();
    void onUnregister();
}
