package org.wso2.carbon.utils.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

/**
 * Utility for creating key store instances.
 */
public final class KeystoreUtils {

    /**
     * The key store types.
     */
    public enum StoreFileType {
        PKCS11
    }

    private KeystoreUtils() {
    }

    /**
     * Gets a key store of a type from a named JCA provider.
     *
     * @param type     the key store type
     * @param provider the name of the JCA provider
     * @return the key store, not loaded yet
     * @throws KeyStoreException       if the provider has no key store of that type
     * @throws NoSuchProviderException if no provider of that name is registered
     */
    public static KeyStore getKeystoreInstance(String type, String provider)
            throws KeyStoreException, NoSuchProviderException {
        return KeyStore.getInstance(type, provider);
    }
}
