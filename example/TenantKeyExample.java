import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.wso2.carbon.core.util.TenantPKCS11KeyStore;

/**
 * Loads the key of one tenant from a PKCS11 token.
 * Arguments: the SunPKCS11 config file, the token PIN and the tenant unique ID.
 */
public class TenantKeyExample {

    public static void main(String[] args) throws Exception {
        Provider provider = Security.getProvider("SunPKCS11").configure(args[0]);
        Security.addProvider(provider);
        String tenantUniqueId = args[2];
        byte[] descriptor = TenantPKCS11KeyStore.createDescriptor(
                TenantPKCS11KeyStore.labelFor(tenantUniqueId));
        KeyStore keyStore = TenantPKCS11KeyStore.load(provider.getName(), args[1].toCharArray(),
                descriptor, tenantUniqueId, "tenant-key");
        String alias = keyStore.aliases().nextElement();
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        System.out.println(alias + ": " + certificate.getSubjectX500Principal().getName());
    }
}
