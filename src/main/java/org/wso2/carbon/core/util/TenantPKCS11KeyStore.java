/*
 * Resolves a tenant's key entry on a PKCS11 token whose entries are shared by all tenants, and
 * deletes it again. A small properties descriptor names the entry label, and that label must equal
 * the tenant's own label before the token is touched. Tokens are loaded once per provider name,
 * cached in a shared map, and reloaded when the registered provider instance changes or an entry
 * is missing. After a miss, load waits at least ten seconds before reloading the same provider and
 * label again, while deleteEntry reloads on every miss. A successful load returns a read-only key
 * store that holds only that entry under the caller's alias.
 */
package org.wso2.carbon.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.wso2.carbon.utils.security.KeystoreUtils;

/**
 * Utility for handling PKCS11 key stores whose tenants share a single token. The key store
 * descriptor has to identify the key entry by its label, which has to belong to the requesting
 * tenant.
 */
public final class TenantPKCS11KeyStore {

    /**
     * Name of the only property read from or written to a descriptor.
     */
    public static final String LABEL_PROPERTY = "label";
    public static final String LABEL_PREFIX = "wso2-tenant-";
    /**
     * Minimum gap between token reloads triggered by load missing the same provider and label; for
     * example, a miss at 0 ms reloads, a miss at 4000 ms does not, and a miss at 12000 ms reloads
     * again.
     */
    public static final long MISSING_LABEL_RELOAD_INTERVAL_MILLIS = 10000;

    /**
     * Characters a label may contain when a descriptor is created; the check covers the whole
     * label, so an empty label is rejected.
     */
    private static final Pattern LABEL_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");
    private static final String SHARED_LABEL_ALIAS_SEPARATOR = "/";
    /**
     * Loaded tokens keyed by provider name; entries are replaced only inside the synchronized
     * reloadToken.
     */
    private static final Map<String, KeyStore> TOKENS = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last load-triggered reload, keyed by "provider/label"; the key
     * is removed once that label is found or deleted, so the next miss reloads at once.
     */
    private static final Map<String, Long> MISSING_LABEL_RELOADS = new ConcurrentHashMap<>();

    private TenantPKCS11KeyStore() {
    }

    /**
     * Gets the dedicated token entry label of a tenant.
     *
     * @param tenantUniqueId the unique ID of the tenant
     * @return the token entry label "wso2-tenant-" + tenantUniqueId
     */
    public static String labelFor(String tenantUniqueId) {
        if (StringUtils.isBlank(tenantUniqueId)) {
            throw new IllegalArgumentException("The tenant unique ID can't be empty.");
        }
        // The ID is trimmed but not checked against the label pattern, so an ID such as "a b"
        // yields a label that createDescriptor rejects.
        return LABEL_PREFIX + tenantUniqueId.trim();
    }

    /**
     * Creates a key store descriptor pointing to a token entry label.
     *
     * @param label the token entry label - allowed characters: [A-Za-z0-9._-]
     * @return the descriptor content
     */
    public static byte[] createDescriptor(String label) {
        if (label == null || !LABEL_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException("Invalid token entry label: " + label + ". Allowed "
                    + "characters: letters, digits, '.', '_' and '-'.");
        }
        // For label "wso2-tenant-t1" the content is the bytes of "label=wso2-tenant-t1\n", which
        // getLabel parses back to the same label.
        return (LABEL_PROPERTY + "=" + label + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Extracts the token entry label from a key store descriptor.
     *
     * @param descriptor the descriptor content
     * @return the token entry label
     * @throws KeyStoreException if the descriptor is invalid or has no 'label' property
     */
    public static String getLabel(byte[] descriptor) throws KeyStoreException {
        if (descriptor == null || descriptor.length == 0) {
            throw new KeyStoreException("Empty PKCS11 key store descriptor.");
        }
        Properties properties = new Properties();
        try (InputStream in = new ByteArrayInputStream(descriptor)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new KeyStoreException("Invalid PKCS11 key store descriptor.", e);
        }
        String label = properties.getProperty(LABEL_PROPERTY);
        if (StringUtils.isBlank(label)) {
            throw new KeyStoreException("PKCS11 key store descriptor has no '" + LABEL_PROPERTY +
                    "'.");
        }
        return label.trim();
    }

    /**
     * Loads the token entry pointed to by a key store descriptor.
     *
     * @param provider     the JCA provider of the token
     * @param pin          the token PIN
     * @param descriptor   the key store descriptor
     * @param tenantUniqueId the unique ID of the tenant the key belongs to
     * @param alias        the alias for the returned view
     * @return a key store view exposing the token entry with the given alias
     */
    public static KeyStore load(String provider, char[] pin, byte[] descriptor,
                                String tenantUniqueId, String alias)
            throws KeyStoreException, NoSuchProviderException {
        if (StringUtils.isBlank(alias)) {
            throw new KeyStoreException("Alias of the tenant key can't be empty.");
        }
        // The tenant check comes first, so a descriptor naming another tenant's label fails before
        // any token is loaded.
        String label = getTenantLabel(descriptor, tenantUniqueId);
        KeyStore token = getToken(provider, pin);
        // A missing label gets at most one throttled reload; if it is still absent, duplicated
        // labels are reported in preference to a plain "not found".
        if (!token.isKeyEntry(label)) {
            token = reloadForMissingLabel(provider, pin, token, label);
            if (!token.isKeyEntry(label)) {
                checkLabelNotShared(token, label, provider);
                throw new KeyStoreException("No key entry with label '" + label + "' in the PKCS11 "
                        + "token of provider: " + provider);
            }
        }
        // Clearing the throttle on success lets a later miss for this label reload immediately.
        MISSING_LABEL_RELOADS.remove(missingLabelKey(provider, label));
        Key key;
        try {
            // The key is read with a null password; the token was already opened with the PIN in
            // loadToken.
            key = token.getKey(label, null);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Error while reading the key with label '" + label +
                    "' from the PKCS11 token of provider: " + provider, e);
        }
        Certificate[] chain = token.getCertificateChain(label);
        // The view needs both a key and a non-empty chain, because SingleEntrySpi returns chain[0]
        // as the entry's certificate.
        if (key == null || chain == null || chain.length == 0) {
            throw new KeyStoreException("The entry with label '" + label + "' in the PKCS11 token "
                    + "of provider: " + provider + " has no key or certificate.");
        }
        KeyStore view = new View(new SingleEntrySpi(alias, key, chain,
                getCreationDate(token, label)), token);
        try {
            // A KeyStore refuses most calls until it is loaded; the SPI ignores this load because
            // its entry is set on construction.
            view.load(null, null);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new KeyStoreException("Error while initializing the tenant key store view.", e);
        }
        return view;
    }

    /**
     * Deletes the token entry pointed to by a key store descriptor.
     *
     * @return <code>true</code> if the entry existed and was deleted
     */
    public static boolean deleteEntry(String provider, char[] pin, byte[] descriptor,
                                      String tenantUniqueId)
            throws KeyStoreException, NoSuchProviderException {
        String label = getTenantLabel(descriptor, tenantUniqueId);
        KeyStore token = getToken(provider, pin);
        // Unlike load, a missing entry here always reloads the token without the throttle, so a
        // delete sees the token's latest contents.
        if (!token.containsAlias(label)) {
            token = reloadToken(provider, pin, token);
            if (!token.containsAlias(label)) {
                checkLabelNotShared(token, label, provider);
                return false;
            }
        }
        try {
            try {
                token.deleteEntry(label);
            } catch (KeyStoreException e) {
                // A failed delete is retried once on a freshly loaded token; a failure on the
                // retry is wrapped in the exception below.
                reloadToken(provider, pin, token).deleteEntry(label);
            }
        } catch (KeyStoreException e) {
            throw new KeyStoreException("Error while deleting the entry with label '" + label +
                    "' from the PKCS11 token of provider: " + provider +
                    ". The token refuses changes when certificate labels on it are not unique.", e);
        }
        MISSING_LABEL_RELOADS.remove(missingLabelKey(provider, label));
        return true;
    }

    /**
     * Drops every cached token and every throttle time, so the next call loads each provider's
     * token anew.
     */
    static void clearLoadedTokens() {
        TOKENS.clear();
        MISSING_LABEL_RELOADS.clear();
    }

    private static Date getCreationDate(KeyStore token, String label) {
        try {
            return token.getCreationDate(label);
        } catch (KeyStoreException | RuntimeException e) {
            // Treat this as an unavailable timestamp, not as a failure to load the tenant key
            // material.
            return null;
        }
    }

    private static String getTenantLabel(byte[] descriptor, String tenantUniqueId)
            throws KeyStoreException {
        String label = getLabel(descriptor);
        // The match is exact after trimming on both sides: with ID "t1", only the label
        // "wso2-tenant-t1" passes, and a blank ID is rejected before labelFor can throw.
        if (StringUtils.isBlank(tenantUniqueId) || !labelFor(tenantUniqueId).equals(label)) {
            throw new KeyStoreException("The PKCS11 key store descriptor of tenant: " +
                    tenantUniqueId + " names the token entry '" + label + "', which does not " +
                    "belong to the tenant.");
        }
        return label;
    }

    private static void checkLabelNotShared(KeyStore token, String label, String provider)
            throws KeyStoreException {
        // An alias of the form "<label>/..." is taken as a second certificate carrying the same
        // label, so the lookup is reported as ambiguous rather than missing.
        String sharedLabelPrefix = label + SHARED_LABEL_ALIAS_SEPARATOR;
        for (String tokenAlias : Collections.list(token.aliases())) {
            if (tokenAlias.startsWith(sharedLabelPrefix)) {
                throw new KeyStoreException("More than one certificate in the PKCS11 token of " +
                        "provider: " + provider + " has the label '" + label + "'. Token entry " +
                        "labels must be unique.");
            }
        }
    }

    private static KeyStore getToken(String provider, char[] pin)
            throws KeyStoreException, NoSuchProviderException {
        if (StringUtils.isBlank(provider)) {
            throw new KeyStoreException("A JCA provider is required for a PKCS11 key store.");
        }
        // A cached token is reused only if it was created by the provider instance now registered
        // under that name; otherwise a new token is loaded.
        KeyStore token = TOKENS.get(provider);
        if (isCurrent(token, provider)) {
            return token;
        }
        return reloadToken(provider, pin, token);
    }

    private static KeyStore reloadForMissingLabel(String provider, char[] pin, KeyStore seen,
                                                 String label)
            throws KeyStoreException, NoSuchProviderException {
        String key = missingLabelKey(provider, label);
        long now = System.currentTimeMillis();
        Long lastReload = MISSING_LABEL_RELOADS.get(key);
        // Within the interval no reload happens; the newest cached token is returned if it is
        // still current, else the token the caller already had.
        if (lastReload != null &&
                now - lastReload < MISSING_LABEL_RELOAD_INTERVAL_MILLIS) {
            KeyStore current = TOKENS.get(provider);
            return isCurrent(current, provider) ? current : seen;
        }
        // The time is recorded before reloading, so concurrent misses for the same label within
        // the interval skip their own reloads.
        MISSING_LABEL_RELOADS.put(key, now);
        return reloadToken(provider, pin, seen);
    }

    /**
     * Synchronized so that only one thread loads a token at a time; threads holding the same stale
     * token share a single reload.
     */
    private static synchronized KeyStore reloadToken(String provider, char[] pin, KeyStore seen)
            throws KeyStoreException, NoSuchProviderException {
        KeyStore current = TOKENS.get(provider);
        // If another thread already replaced the token this caller saw, and the replacement is
        // current, it is reused instead of loading again.
        if (current != null && current != seen && isCurrent(current, provider)) {
            return current;
        }
        KeyStore token = loadToken(provider, pin);
        TOKENS.put(provider, token);
        return token;
    }

    private static boolean isCurrent(KeyStore token, String provider) {
        // Compares provider object identity, so removing and re-registering a provider under the
        // same name makes every cached token for it stale.
        return token != null && token.getProvider() == Security.getProvider(provider);
    }

    private static String missingLabelKey(String provider, String label) {
        return provider + "/" + label;
    }

    private static KeyStore loadToken(String provider, char[] pin)
            throws KeyStoreException, NoSuchProviderException {
        if (StringUtils.isBlank(provider)) {
            throw new KeyStoreException("A JCA provider is required for a PKCS11 key store.");
        }
        KeyStore token = KeystoreUtils.getKeystoreInstance(KeystoreUtils.StoreFileType.PKCS11
                .name(), provider);
        try {
            // A PKCS11 key store reads no stream; the null stream and the PIN open the token
            // itself.
            token.load(null, pin);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new KeyStoreException("Error while loading the PKCS11 token of provider: "
                    + provider, e);
        }
        return token;
    }

    /**
     * Binds a KeyStore to a view SPI while exposing the delegated token's provider and type.
     */
    private static final class View extends KeyStore {
        /**
         * KeyStore's constructor is protected, so this subclass binds the SPI and reports the
         * token's provider and type as its own.
         */
        View(KeyStoreSpi spi, KeyStore token) {
            super(spi, token.getProvider(), token.getType());
        }
    }

    /**
     * A read-only view of a single tenant key entry.
     */
    private static final class SingleEntrySpi extends KeyStoreSpi {

        private static final String READ_ONLY = "The tenant PKCS11 key store view is read-only.";

        private final String alias;
        private final Key key;
        private final Certificate[] chain;
        private final Date creationDate;

        SingleEntrySpi(String alias, Key key, Certificate[] chain, Date creationDate) {
            this.alias = alias;
            this.key = key;
            // The chain array is copied here and again on each read, so callers cannot change the
            // stored order; the certificates and the key themselves are shared.
            this.chain = chain.clone();
            // The date is copied in and out because Date is mutable; a null date stays null,
            // matching an unreadable creation date.
            this.creationDate = creationDate == null ? null : new Date(creationDate.getTime());
        }

        private boolean isTenantAlias(String requestedAlias) {
            // Alias matching is exact and case-sensitive; a null alias never matches.
            return alias.equals(requestedAlias);
        }

        @Override
        public Key engineGetKey(String requestedAlias, char[] password) {
            return isTenantAlias(requestedAlias) ? key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String requestedAlias) {
            return isTenantAlias(requestedAlias) ? chain.clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String requestedAlias) {
            // The first element is the entry certificate; load guarantees the chain is not empty.
            return isTenantAlias(requestedAlias) ? chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String requestedAlias) {
            return isTenantAlias(requestedAlias) && creationDate != null ?
                    new Date(creationDate.getTime()) : null;
        }

        @Override
        public void engineSetKeyEntry(String requestedAlias, Key key, char[] password,
                                      Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException(READ_ONLY);
        }

        @Override
        public void engineSetKeyEntry(String requestedAlias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException(READ_ONLY);
        }

        @Override
        public void engineSetCertificateEntry(String requestedAlias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException(READ_ONLY);
        }

        @Override
        public void engineDeleteEntry(String requestedAlias) throws KeyStoreException {
            throw new KeyStoreException(READ_ONLY);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(Collections.singletonList(alias));
        }

        @Override
        public boolean engineContainsAlias(String requestedAlias) {
            return isTenantAlias(requestedAlias);
        }

        @Override
        public int engineSize() {
            return 1;
        }

        @Override
        public boolean engineIsKeyEntry(String requestedAlias) {
            return isTenantAlias(requestedAlias);
        }

        @Override
        public boolean engineIsCertificateEntry(String requestedAlias) {
            // The single entry is a key entry, so no alias ever names a trusted-certificate entry.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Only the entry certificate is matched, not the rest of the chain; a null certificate
            // returns null.
            return chain[0].equals(cert) ? alias : null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException(READ_ONLY);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The view is populated on construction; there is nothing to load.
        }
    }
}
