/*
 * Declares paired getters and setters for a string id and a byte-array value.
 */
package io.realm;

public interface CryptedTranslationRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public byte[] realmGet$value();
    public void realmSet$value(byte[] value);
}
