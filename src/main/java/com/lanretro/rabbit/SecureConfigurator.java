/*
 * Sets up TLS on a RabbitMQ ConnectionFactory from a FlexMap configuration, which can take one of
 * three forms: a "secure" block, a legacy "ssl" block, or only an amqps URI. config is the single
 * public entry point, and it rejects a configuration that has both blocks. configSecure and
 * configLegacySecure build key managers and trust managers from keystore files, truststore files
 * or certificate files through the three loader methods, then install an SSLContext on the
 * factory. A loader returns null when its settings are absent, and SSLContext.init treats null
 * managers as no client key and the platform default trust. Load and security failures are
 * rethrown as RabbitFactoryException, with store passwords left out of the messages and logs.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.ConnectionFactory;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.util.Strings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureConfigurator
{
    private SecureConfigurator()
    {
        // No State
    }
    
    private static boolean isSecureURI(String uri)
    {
        uri = uri.toLowerCase().trim();
        
        return uri.startsWith("amqps:");
    }
    
    /**
     * Returns null, meaning no client certificate, when any of the three settings is null; the
     * same password unlocks both the store and the keys inside it.
     */
    private static KeyManager[] getKeyManagers(String keyStoreType, String keyStorePath, String keyStorePassword)
    {
        if (logger.isDebugEnabled())
            logger.debug("keystore type: {}, path: {}, password: {}",
                         Strings.doubleQuote(keyStoreType),
                         Strings.doubleQuote(keyStorePath),
                         (keyStorePassword == null) ? "null" : "(not shown)");
        
        if (keyStoreType == null || keyStorePath == null || keyStorePassword == null)
        {
            logger.info("Not using keystore; not using client certificates");
            
            return null;
        }
        
        try
        {
            // The store type is used as given, for example "JKS" or "PKCS12"; an unknown type
            // fails here and is wrapped in the catch below.
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            
            try (InputStream is = new BufferedInputStream(new FileInputStream(keyStorePath)))
            {
                keyStore.load(is, keyStorePassword.toCharArray());
            }
            
            final KeyManagerFactory keyManagerFactory;
            
            // The algorithm is the JVM's default for KeyManagerFactory.
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
            
            logger.info("Using keystore for client certificate(s)");
            
            return keyManagerFactory.getKeyManagers();
        }
        catch (Exception ex)
        {
            /*
             *  Wrap any failure in our own standard Exception here.
             */
             
            throw new RabbitFactoryException(String.format
                    ("Problem with keystore. Type: \"%s\". Path: \"%s\". Password: (not shown).",
                     keyStoreType, keyStorePath),
                    ex);
        }
    }
    
    /**
     * Follows the same null rule as getKeyManagers; the password is only used to load the store,
     * since a trust factory's init takes none.
     */
    private static TrustManager[] getTrustManagers(String trustStoreType,
                                                   String trustStorePath,
                                                   String trustStorePassword)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("truststore type: {}, path: {}, password: {}",
                         Strings.doubleQuote(trustStoreType),
                         Strings.doubleQuote(trustStorePath),
                         (trustStorePassword == null) ? "null" : "(not shown)");
        }
        
        if (trustStoreType == null || trustStorePath == null || trustStorePassword == null)
        {
            logger.info("Not using truststore; not trusting specific certificates");
            return null;
        }
        
        try
        {
            final KeyStore keyStore = KeyStore.getInstance(trustStoreType);
            
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(trustStorePath)))
            {
                keyStore.load(inputStream, trustStorePassword.toCharArray());
            }
            
            final TrustManagerFactory trustManagerFactory;
            
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            
            logger.info("Using truststore to trust specific certificate(s)");
            
            return trustManagerFactory.getTrustManagers();
        }
        catch (Exception ex)
        {
            /*
             *  Wrap any failure in our own standard Exception here.
             */
             
            throw new RabbitFactoryException(String.format
                    ("Problem with truststore. Type: \"%s\". Path: \"%s\". Password (not shown).",
                     trustStoreType, trustStorePath),
                    ex);
        }
    }
    
    private static TrustManager[] getTrustManagersForCertificatesAtPath(String trustedCertificatePath)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Creating truststore based on X.509 certificate(s) at path: {}",
                        trustedCertificatePath);
        }
        
        // Builds a trust store in memory from a file of X.509 certificates, so a server can be
        // trusted without a prepared truststore file.
        try (InputStream is = new BufferedInputStream(new FileInputStream(trustedCertificatePath)))
        {
            final KeyStore ks;
            
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            
            // load(null) creates an empty store of the JVM default type; nothing is written to
            // disk.
            ks.load(null);
            
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            
            int certNumber = 0;
            
            // generateCertificates reads every certificate in the stream, so each one in a file of
            // several concatenated certificates is added.
            for (Certificate cert : cf.generateCertificates(is))
            {
                ++certNumber;
                
                // The cast holds because the factory was created for "X.509".
                final X509Certificate x509Cert = (X509Certificate) cert;
                final StringBuilder sb;
                final String alias;
                
                sb = new StringBuilder();
                
                // The alias is "Certificate N" followed by the subject when there is one, e.g.
                // "Certificate 2: CN=broker"; the running number keeps aliases distinct when two
                // certificates share a subject, because setCertificateEntry would otherwise
                // replace the earlier entry.
                sb.append("Certificate ").append(certNumber);
                
                final X500Principal principal = x509Cert.getSubjectX500Principal();
                
                if (principal != null)
                {
                    sb.append(": ").append(principal.toString());
                }
                
                alias = sb.toString();
                
                logger.info(alias);
                
                ks.setCertificateEntry(alias, x509Cert);
            }
            
            final TrustManagerFactory trustManagerFactory;
            
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(ks);
            
            if (logger.isInfoEnabled())
            {
                logger.info("Using truststore containing {} X.509 certificate(s) at path: {}",
                            certNumber, trustedCertificatePath);
            }
            
            return trustManagerFactory.getTrustManagers();
        }
        catch (IOException ex)
        {
            // An unreadable file and a malformed certificate or store error get different
            // messages.
            throw new RabbitFactoryException
                ("Problem loading certificate file: " + trustedCertificatePath, ex);
        }
        catch (GeneralSecurityException ex)
        {
            throw new RabbitFactoryException
                ("SSL problem with certificate file: " + trustedCertificatePath, ex);
        }
    }
    
    /**
     * Runs only when a "secure" block exists. The checks come in this order: a non-amqps URI turns
     * TLS off; then use_ssl (default false) must be true; then an optional keystore is loaded;
     * then at most one of truststore and trust_cert_path may be given. With neither key nor trust
     * managers, the "protocol" setting or the JVM default context is used; with either, a new
     * context for "protocol", or TLSv1.2 by default, is initialised with them.
     */
    private static void configSecure(ConnectionFactory factory, FlexMap config)
        throws GeneralSecurityException
    {
        final String uri;
        
        uri = config.getString("uri");
        
        // With no URI at all, the secure block alone decides.
        if (uri != null && !isSecureURI(uri))
        {
            /*
             *  When both a URI and "secure" settings are present,
             *  SSL is only used when the URI scheme is secure.
             */
            
            return;
        }
        
        final FlexMap secureConfig;
        
        secureConfig = config.getRequiredFlexMap(SECURE_CONFIG);
        
        if (!secureConfig.getBoolean("use_ssl", false))
        {
            logger.info("Using plaintext AMQP connection (not using SSL)");
            return;
        }
        
        final KeyManager[] keyManagers;
        final FlexMap ksConfig;
        
        // The keystore is optional, but once it is present its type, path and password are all
        // required, unlike in the legacy form.
        ksConfig = secureConfig.getFlexMap(KEYSTORE_CONFIG);
        
        if (ksConfig == null)
        {
            keyManagers = null;
        }
        else
        {
            keyManagers = getKeyManagers
                              (ksConfig.getRequiredString("type"),
                               ksConfig.getRequiredString("path"),
                               ksConfig.getRequiredString("password"));
        }
        
        // This check runs after the keystore has been loaded, so a bad keystore is reported before
        // a conflicting trust setting.
        if (secureConfig.containsKey(TRUSTSTORE_CONFIG) &&
            secureConfig.containsKey(TRUST_CERT_PATH))
        {
            throw new BadValueException(String.format
                    ("Illegal use of both \"%s\" and \"%s\"",
                     secureConfig.scoped(TRUSTSTORE_CONFIG),
                     secureConfig.scoped(TRUST_CERT_PATH)));
        }
        
        final TrustManager[] trustManagers;
        final FlexMap tsConfig;
        
        tsConfig = secureConfig.getFlexMap(TRUSTSTORE_CONFIG);
        
        if (tsConfig == null)
        {
            final String certPath;
            
            certPath = secureConfig.getString(TRUST_CERT_PATH);
            
            // An empty path counts as absent and leaves the default trust.
            if (certPath == null || certPath.isEmpty())
            {
                trustManagers = null;
            }
            else
            {
                trustManagers = getTrustManagersForCertificatesAtPath(certPath);
            }
        }
        else
        {
            trustManagers = getTrustManagers
                                (tsConfig.getRequiredString("type"),
                                 tsConfig.getRequiredString("path"),
                                 tsConfig.getRequiredString("password"));
            
        }
        
        // Example: use_ssl true with only protocol "TLSv1.3" gives a fresh TLSv1.3 context
        // initialised with defaults; with no protocol, the shared JVM default context is used as
        // it is.
        if ((keyManagers == null) && (trustManagers == null))
        {
            final String sslProtocol;
            
            sslProtocol = secureConfig.getString("protocol");
            
            final SSLContext sslContext;
            
            if (sslProtocol == null)
            {
                sslContext = SSLContext.getDefault();
            }
            else
            {
                sslContext = SSLContext.getInstance(sslProtocol);
        
                sslContext.init(null, null, null);
            }
            
            factory.useSslProtocol(sslContext);
            
            if (logger.isInfoEnabled())
                logger.info("Using secure AMQP connection with SSL protocol {} (secure config)",
                            sslContext.getProtocol());
            
            return;
        }
        
        final String sslProtocol;
        final SSLContext sslContext;
        
        // Example: a keystore alone with no protocol gives a TLSv1.2 context that presents the
        // client certificate and, with null trust managers, trusts the platform defaults.
        sslProtocol = secureConfig.getString("protocol", DEFAULT_SSL_PROTOCOL);
        sslContext = SSLContext.getInstance(sslProtocol);
        
        // A null array makes init use its default for that role, and the null SecureRandom makes
        // it pick the default source.
        sslContext.init(keyManagers, trustManagers, null);
        factory.useSslProtocol(sslContext);
        
        if (logger.isInfoEnabled())
            logger.info("Using secure AMQP connection with SSL protocol {} (secure config defining key and/or trust managers)",
                        sslContext.getProtocol());
    }
    
    /**
     * In the legacy form the "ssl" block supplies only sslContextAlgorithm, while the store
     * settings come from a "keystore" map at the top level of config, not inside "ssl". Each key
     * or trust triple in it is optional, and the loader skips a triple that lacks any member.
     */
    private static void configLegacySecure(ConnectionFactory factory, FlexMap config)
        throws GeneralSecurityException
    {
        final FlexMap sslConfig;
        
        sslConfig = config.getRequiredFlexMap(LEGACY_SSL_CONFIG);
        
        final FlexMap ksConfig;
        
        ksConfig = config.getFlexMap(KEYSTORE_CONFIG);
        
        if (ksConfig == null)
        {
            final String sslProtocol;
        
            sslProtocol = sslConfig.getString("sslContextAlgorithm");
            
            final SSLContext sslContext;
            
            if (sslProtocol == null)
            {
                // Without a keystore map, the named algorithm is used, or else the JVM default
                // context.
                sslContext = SSLContext.getDefault();
            }
            else
            {
                sslContext = SSLContext.getInstance(sslProtocol);
        
                sslContext.init(null, null, null);
            }
            
            factory.useSslProtocol(sslContext);
            
            if (logger.isInfoEnabled())
                logger.info("Using secure AMQP connection with SSL protocol {} (legacy SSL config)",
                            sslContext.getProtocol());
            
            return;
        }
        
        final String keyStoreType,
                     keyStorePath,
                     keyStorePassword;
        
        keyStoreType = ksConfig.getString("keyManagerStoreInstanceType");
        keyStorePath = ksConfig.getString("keyManagerStorePath");
        keyStorePassword = ksConfig.getString("keyManagerStorePassphrase");
        
        final String trustStoreType,
                     trustStorePath,
                     trustStorePassword;
        
        // The trust store settings live in the same keystore map, under keys that start with
        // trustManager.
        trustStoreType = ksConfig.getString("trustManagerStoreInstanceType");
        trustStorePath = ksConfig.getString("trustManagerStorePath");
        trustStorePassword = ksConfig.getString("trustManagerStorePassphrase");
        
        final KeyManager[] keyManagers;
        
        keyManagers = getKeyManagers(keyStoreType, keyStorePath, keyStorePassword);
        
        final TrustManager[] trustManagers;
        
        trustManagers = getTrustManagers(trustStoreType, trustStorePath, trustStorePassword);
        
        final String sslProtocol;
        final SSLContext sslContext;
        
        // The TLSv1.2 default only applies when a keystore map exists; without one, the earlier
        // branch uses the JVM default context.
        sslProtocol = sslConfig.getString("sslContextAlgorithm", DEFAULT_SSL_PROTOCOL);
        sslContext = SSLContext.getInstance(sslProtocol);
        
        sslContext.init(keyManagers, trustManagers, null);
        factory.useSslProtocol(sslContext);
        
        if (logger.isInfoEnabled())
            logger.info("Using secure AMQP connection with SSL protocol {} (legacy SSL config defining key and/or trust managers)",
                        sslContext.getProtocol());
    }
    
    /**
     * Decision order: both blocks give BadValueException; "secure" goes to configSecure; "ssl"
     * goes to configLegacySecure; otherwise an amqps URI gets the JVM default SSLContext and
     * anything else stays plaintext. A GeneralSecurityException from any branch, such as an
     * unknown protocol name, becomes a RabbitFactoryException.
     */
    public static void config(ConnectionFactory factory, FlexMap config)
    {
        Objects.requireNonNull(factory, "factory");
        Objects.requireNonNull(config, "config");

        /*
         *  Note:  It is illegal to specify both "secure" and "ssl" configuration.
         */
        
        if (config.containsKey(SECURE_CONFIG) && config.containsKey(LEGACY_SSL_CONFIG))
        {
            throw new BadValueException(String.format
                    ("Illegal use of both \"%s\" and \"%s\"",
                     config.scoped(SECURE_CONFIG),
                     config.scoped(LEGACY_SSL_CONFIG)));
        }
        
        try
        {
            if (config.containsKey(SECURE_CONFIG))
            {
                configSecure(factory, config);
            }
            else if (config.containsKey(LEGACY_SSL_CONFIG))
            {
                configLegacySecure(factory, config);
            }
            else
            {
                final String uri;
                
                uri = config.getString("uri");
                
                if (uri != null && isSecureURI(uri))
                {
                    final SSLContext sslContext;
                    
                    sslContext = SSLContext.getDefault();
                    factory.useSslProtocol(sslContext);
                    
                    if (logger.isInfoEnabled())
                        logger.info("Using secure AMQP connection with SSL protocol {} (AMQPS URI)",
                                    sslContext.getProtocol());
                }
                else
                {
                    logger.info("Using plaintext AMQP connection");
                }
            }
        }
        catch (GeneralSecurityException ex)
        {
            throw new RabbitFactoryException("SSL problem", ex);
        }
    }
    
    private static final Logger logger = LoggerFactory.getLogger(SecureConfigurator.class);
    
    /**
     * Used only when key or trust managers are built and no protocol is configured.
     */
    private static final String DEFAULT_SSL_PROTOCOL = "TLSv1.2";
    private static final String SECURE_CONFIG = "secure";
    private static final String LEGACY_SSL_CONFIG = "ssl";
    private static final String KEYSTORE_CONFIG = "keystore";
    private static final String TRUSTSTORE_CONFIG = "truststore";
    
    /*
     *  When the server but not the client needs to be authenticated,
     *  you can put the needed certificate(s) in a file,
     *  and specify this path in the configuration instead of trust store parameters.
     */
    
    private static final String TRUST_CERT_PATH = "trust_cert_path";
}
