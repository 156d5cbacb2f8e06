/*
 * Tests TenantPKCS11KeyStore against a SoftHSM2 token reached through SunPKCS11. createToken runs
 * once per class: it writes the SoftHSM2 and SunPKCS11 config files, initialises a token and
 * registers the shared provider. clearCache then empties the loaded-token cache before each test.
 * Tests put tenant keys on the token with keytool, under the label that labelFor gives, and call
 * load and deleteEntry through helpers that build the descriptor from the same tenant ID. External
 * tools go through run, which fails the test on any nonzero exit.
 */
package org.wso2.carbon.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The token tests run on a SoftHSM2 token, reached through SunPKCS11, that is made in
 * target/softhsm2.
 */
public class TenantPKCS11KeyStoreTest {

    /**
     * Path of the SoftHSM2 PKCS#11 module; both the SunPKCS11 config and pkcs11-tool load it.
     */
    private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * User PIN set by --init-token; it is the provider login, the keytool store password and the
     * pkcs11-tool PIN.
     */
    private static final String PIN = "1234";

    /**
     * Registered in createToken and shared by every test; load and deleteEntry receive its name,
     * not the object.
     */
    private static Provider provider;
    /**
     * SunPKCS11 config file; keytool gets it as -providerArg so its own provider opens the same
     * token.
     */
    private static Path config;

    @BeforeClass
    public static void createToken() throws Exception {
        // Surefire sets SOFTHSM2_CONF; the module reads that file when the provider is configured.
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF")).toAbsolutePath();
        Files.createDirectories(conf.getParent());
        // A new temporary token directory per run, so objects left by earlier runs are not on this
        // token.
        Path tokens = Files.createTempDirectory(conf.getParent(), "tokens");
        Files.write(conf, ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n")
                .getBytes(StandardCharsets.UTF_8));
        config = conf.resolveSibling("pkcs11.cfg");
        // slotListIndex 0 selects the first slot the module lists, which holds the only token in
        // the new directory.
        Files.write(config, ("name = tenants\nlibrary = " + MODULE + "\nslotListIndex = 0\n")
                .getBytes(StandardCharsets.UTF_8));
        run("softhsm2-util", "--init-token", "--free", "--label", "tenants", "--pin", PIN,
                "--so-pin", "5678");
        // Added to Security so that the lookup by provider name inside load and deleteEntry finds
        // it.
        provider = Security.getProvider("SunPKCS11").configure(config.toString());
        Security.addProvider(provider);
    }

    @Before
    public void clearCache() {
        // Each test starts without tokens cached by an earlier test, whatever order JUnit runs
        // them in.
        TenantPKCS11KeyStore.clearLoadedTokens();
    }

    @Test
    public void labelForPrefixesTheTrimmedId() {
        // The ID is trimmed and prefixed with "wso2-tenant-"; an ID that is blank after trimming
        // is refused.
        assertEquals("wso2-tenant-abc", TenantPKCS11KeyStore.labelFor(" abc "));
        assertThrows(IllegalArgumentException.class, () -> TenantPKCS11KeyStore.labelFor(" "));
    }

    @Test
    public void createDescriptorNamesTheLabel() {
        // The descriptor is "label=" plus the label and a newline, in ISO-8859-1; dots and
        // underscores pass, a space is refused.
        assertEquals("label=wso2-tenant-a.b_c\n", new String(TenantPKCS11KeyStore.createDescriptor(
                "wso2-tenant-a.b_c"), StandardCharsets.ISO_8859_1));
        assertThrows(IllegalArgumentException.class,
                () -> TenantPKCS11KeyStore.createDescriptor("wso2-tenant-a b"));
    }

    @Test
    public void getLabelReadsTheDescriptor() throws Exception {
        // getLabel inverts createDescriptor; an empty array, or a descriptor with no label key,
        // throws KeyStoreException.
        assertEquals("wso2-tenant-abc", TenantPKCS11KeyStore.getLabel(
                TenantPKCS11KeyStore.createDescriptor("wso2-tenant-abc")));
        assertThrows(KeyStoreException.class, () -> TenantPKCS11KeyStore.getLabel(new byte[0]));
        assertThrows(KeyStoreException.class, () -> TenantPKCS11KeyStore.getLabel(
                "name=x\n".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void loadGivesAReadOnlyViewOfTheTenantEntry() throws Exception {
        addKey("loaded");
        // The key is stored under the label wso2-tenant-loaded, but the view exposes it only under
        // the caller's alias "signing".
        KeyStore view = load("loaded", "signing");

        assertEquals(Collections.singletonList("signing"), Collections.list(view.aliases()));
        // The key is read with a null password, since the token login already happened with the
        // PIN.
        assertTrue(view.getKey("signing", null) instanceof PrivateKey);
        X509Certificate certificate = (X509Certificate) view.getCertificateChain("signing")[0];
        assertEquals("CN=loaded", certificate.getSubjectX500Principal().getName());
        assertEquals(provider, view.getProvider());
        assertEquals("PKCS11", view.getType());
        assertThrows(KeyStoreException.class, () -> view.deleteEntry("signing"));
    }

    @Test
    public void deleteEntryRemovesTheTenantEntry() throws Exception {
        addKey("deleted");
        // The second call finds no entry and returns false instead of throwing.
        assertTrue(delete("deleted"));
        assertFalse(delete("deleted"));
    }

    @Test
    public void otherTenantsLabelsAndBlankAliasesAreRefused() throws Exception {
        addKey("owner");
        byte[] ownersDescriptor = descriptor("owner");
        // The descriptor names the owner's label while the tenant ID is "intruder", so both load
        // and deleteEntry refuse the mismatch.
        assertThrows(KeyStoreException.class, () -> TenantPKCS11KeyStore.load(provider.getName(),
                PIN.toCharArray(), ownersDescriptor, "intruder", "key"));
        assertThrows(KeyStoreException.class, () -> TenantPKCS11KeyStore.deleteEntry(
                provider.getName(), PIN.toCharArray(), ownersDescriptor, "intruder"));
        // A blank alias is refused even for the rightful tenant.
        assertThrows(KeyStoreException.class, () -> load("owner", " "));
    }

    @Test
    public void missingAndSharedLabelsAreRefused() throws Exception {
        assertMessage("No key entry", assertThrows(KeyStoreException.class,
                () -> load("missing", "key")));

        addKey("shared");
        String label = TenantPKCS11KeyStore.labelFor("shared");
        String certificate = config.resolveSibling("shared.der").toString();
        // The certificate is exported to DER and written back with id 99 under the same label, so
        // two certificate objects carry that label.
        keytool("-exportcert", "-alias", label, "-file", certificate);
        run("pkcs11-tool", "--module", MODULE, "--login", "--pin", PIN, "--write-object",
                certificate, "--type", "cert", "--label", label, "--id", "99");
        assertMessage("More than one certificate", assertThrows(KeyStoreException.class,
                () -> load("shared", "key")));
        assertMessage("More than one certificate", assertThrows(KeyStoreException.class,
                () -> delete("shared")));
    }

    @Test
    public void missingLabelReloadsTheTokenOncePerInterval() throws Exception {
        // This miss happens before either key exists, so it leaves the token loaded without them.
        assertThrows(KeyStoreException.class, () -> load("late", "key"));
        addKey("late");
        addKey("other");
        // Within the interval a second miss of the same label doesn't reload the token...
        assertThrows(KeyStoreException.class, () -> load("late", "key"));
        // ...but the first miss of another label does, and that reload serves both.
        assertEquals(1, load("other", "key").size());
        assertEquals(1, load("late", "key").size());
    }

    @Test
    public void tokenIsReloadedOnceTheProviderIsRemoved() throws Exception {
        addKey("provided");
        load("provided", "key");
        Security.removeProvider(provider.getName());
        try {
            // With the provider gone, load throws instead of serving the token it loaded earlier.
            assertThrows(NoSuchProviderException.class, () -> load("provided", "key"));
        } finally {
            Security.addProvider(provider);
        }
        // After the provider is re-added, the entry loads again.
        assertEquals(1, load("provided", "key").size());
    }

    private static void assertMessage(String expected, Exception e) {
        // The actual message doubles as the failure text.
        assertTrue(e.getMessage(), e.getMessage().contains(expected));
    }

    private static byte[] descriptor(String tenant) {
        return TenantPKCS11KeyStore.createDescriptor(TenantPKCS11KeyStore.labelFor(tenant));
    }

    private static KeyStore load(String tenant, String alias) throws Exception {
        // The descriptor is derived from the tenant ID itself, so label and tenant always match
        // here.
        return TenantPKCS11KeyStore.load(provider.getName(), PIN.toCharArray(), descriptor(tenant),
                tenant, alias);
    }

    private static boolean delete(String tenant) throws Exception {
        return TenantPKCS11KeyStore.deleteEntry(provider.getName(), PIN.toCharArray(),
                descriptor(tenant), tenant);
    }

    private static void addKey(String tenant) throws Exception {
        // The SunPKCS11 key store uses the alias as the object label, so the key lands where the
        // tenant's descriptor points.
        keytool("-genkeypair", "-alias", TenantPKCS11KeyStore.labelFor(tenant), "-keyalg", "EC",
                "-dname", "CN=" + tenant);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // keytool comes from the running JVM's java.home, so it uses the same JDK's SunPKCS11.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        // -keystore NONE is what keytool needs for a PKCS11 store type.
        command.addAll(Arrays.asList("-storetype", "PKCS11", "-providerClass",
                "sun.security.pkcs11.SunPKCS11", "-providerArg", config.toString(), "-storepass",
                PIN, "-keystore", "NONE"));
        run(command.toArray(new String[0]));
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // Merging stderr lets one read drain all output; reading before waitFor keeps the child
        // from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Requires exit code 0; the failure message holds the command line and its output.
        assertEquals(String.join(" ", command) + "\n" + output, 0, process.waitFor());
    }
}
