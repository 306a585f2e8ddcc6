/*
 * Validates TLS server certificate chains against certificates loaded once from two PKCS12 stores,
 * then checks that the certificate names the server address given to the constructor. The static
 * block loads each store from the classpath or else the home directory, wraps it in a default X509
 * trust manager and collects all issuers. checkServerTrusted tries those managers in turn, then
 * matches the host by CN, wildcard, DNS lookup and alternative names.
 */
package com.smile.security;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import smile.util.ResourceStore;

public class TrustManager implements javax.net.ssl.X509TrustManager {
    private static List<X509TrustManager> pkixTrustManagers = null;
    private static X509Certificate[] acceptedIssuers = null;
    private static boolean nocacerts = false;
    private InetAddress serverAddress = null;
    
    static {
        String[] STORES  = { "security/cacert.p12","security/cacerts.p12"};
        // Every store is opened with an empty password; a store that fails to load is logged and
        // skipped, so the class still initializes with fewer or zero managers.
        char[] PASS = new char[0];
        
        pkixTrustManagers = new ArrayList();
        java.util.Vector v = new java.util.Vector();
        for (int i=0;i<STORES.length;i++) {
           try {
              KeyStore keyStore = getkeyStore(STORES[i],PASS);
              if (keyStore != null) {
                TrustManagerFactory tmf = 
                  TrustManagerFactory.getInstance("X509");
                tmf.init(keyStore);
                // Only the first manager from the factory is kept, and its accepted issuers are
                // merged into one array shared by all instances.
                X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
                X509Certificate[] xcerts = tm.getAcceptedIssuers();
                for (int n=0; n<xcerts.length; n++)
                    v.add(xcerts[n]);

                 pkixTrustManagers.add(tm);
              }
            }
           catch (Throwable th) {
             ResourceStore.error("TrustManager",th);
           }
       }
       acceptedIssuers = new X509Certificate[v.size()];
       v.copyInto(acceptedIssuers);

       // The property is read only here, so changing it after the class loads has no effect.
       nocacerts = "true".equals(System.getProperty("noverifycert"));

       ResourceStore.toLog("TrustManager thread : " + Thread.currentThread().getName() + " acceptedIssuers " + acceptedIssuers.length + " pkixTrustManagers=" + pkixTrustManagers.size() + " noverifycert="+nocacerts);
     }
    
    
    
    public TrustManager(InetAddress serverAddress)
    {
        super();
        this.serverAddress = serverAddress;
        
    }
   
    /**
     * Returns without examining the chain, so this class rejects no client certificate.
     */
    public void checkClientTrusted(X509Certificate[] certs, String authType) 
       throws java.security.cert.CertificateException
    { 
    }
   
                    
    public void checkServerTrusted(X509Certificate[] certs, String authType)
       throws java.security.cert.CertificateException
    {
       boolean trusted = false;
       // The chain is trusted as soon as any one loaded manager accepts it; with no stores loaded
       // the loop never runs and trusted stays false.
       for (int i=0; i<pkixTrustManagers.size(); i++) {
           try {
               pkixTrustManagers.get(i).checkServerTrusted(certs, authType);
               trusted = true;
               break;
           }
           catch (Throwable th) {
           }
       }

      String certChainString = "certificate chain: {";
      if (!trusted) {            
          for(int j=0; j<certs.length; j++) 
            certChainString += " ["+certs[j].getSubjectX500Principal().getName() + "] ";    
      }
      certChainString += "}";  
      if (!trusted) {
          ResourceStore.toLog(certChainString);
          // With noverifycert set, the failure is only logged and the host name check still runs.
          if (!nocacerts) {
           throw new java.security.cert.CertificateException(certChainString);
          }
      }
    
      // Check certificate hostname
      String serverName = this.serverAddress.getHostName();
      // certs[0] is the server's own certificate in a JSSE chain. From a subject such as
      // "CN=srv.lan,O=Org" the code takes the text after the first "CN=" up to the next comma,
      // giving "srv.lan"; a subject without CN skips every check below and reaches the final
      // exception.
      X509Certificate x509Cert0 = certs[0];
      X500Principal x500Principal = x509Cert0.getSubjectX500Principal();
      String name = x500Principal.getName();
      int pos = name.indexOf("CN=");
      if (pos != -1) {
       name = name.substring(pos+3);
       pos = name.indexOf(',');
       if (pos != -1) {
           name = name.substring(0,pos);
       }
       name = name.trim();
       
       ResourceStore.toLog("cn=" + name + " serverName=" + serverName + " serverAddress=" + serverAddress +" host=" + this.serverAddress.getHostAddress());
       
       if (name.equals(serverName) || name.equals(this.serverAddress.getHostAddress()))
           return;
       // A wildcard "*.lan" matches "srv.lan" by the suffix ".lan" and also matches "lan" itself;
       // the suffix test also accepts deeper names such as "a.b.lan".
       if (name.startsWith("*.")) {
       if (serverName.endsWith(name.substring(1)) || serverName.equals(name.substring(2)))
           return;
       }
       
        try {
         // Resolves the CN and accepts it if it yields the same address; an unresolvable name
         // falls through to the alternative-name check.
         InetAddress addr = InetAddress.getByName(name);
         if (this.serverAddress.equals(addr))
            return; // The certificate is good
         }
         catch (java.net.UnknownHostException uhe) {
         }
       
       Collection names = x509Cert0.getSubjectAlternativeNames();
       if(names != null) {
         Iterator i = names.iterator();
         while(i.hasNext()) {
           // Each alternative name is a list whose second element holds the value; only host name
           // and wildcard matches are tried here, not the IP address.
           List list = (List)i.next();
           name = list.get(1).toString();
           if (name.equals(serverName)) {
             return;
           }
           if (name.startsWith("*.")) {
             if (serverName.endsWith(name.substring(1)) || serverName.equals(name.substring(2)))
                 return;
           }
         }
       }
      }
      throw new java.security.cert.CertificateException("Target host name " + serverName + " does not match CN from the server certificate (" + x500Principal.getName() + ")");
    }

    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }  
    
    /**
     * Prefers a classpath resource and falls back to a file with the same relative name under
     * user.home; null means neither exists.
     */
    public static KeyStore getkeyStore(String fileName,char[] password) throws Exception
    {
        KeyStore keystore = loadkeyStoreFromJar(fileName,password);
        if (keystore == null) 
            keystore = loadkeyStore(fileName,password);
        return keystore;
    }

    public static KeyStore loadkeyStoreFromJar(String fileName,char[] password)
    { 
        try {
           ClassLoader loader = TrustManager.class.getClassLoader();
           java.io.InputStream is = loader.getResourceAsStream(fileName);
           if (is == null) {
               return null;
           }
           KeyStore keyStore = KeyStore.getInstance("PKCS12");
           try {
               keyStore.load(is,password);
           } finally {
               is.close();
           }
           return keyStore;
        }
        catch (Exception e)
        {
            // Load errors are printed and turned into null, so a bad store on the classpath still
            // lets getkeyStore try the home directory.
            e.printStackTrace();
        }
        return null; 
    }
    
    /**
     * Unlike the classpath loader, this method passes errors to the caller; the static block
     * catches and logs them.
     */
    public static KeyStore loadkeyStore(String fileName,char[] password) throws Exception
    {
        File keyStoreFile = new File(System.getProperty("user.home"),fileName);
        if (!keyStoreFile.exists()) {
            return null; 
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        java.io.InputStream is = new java.io.FileInputStream(keyStoreFile);
        try {
            keyStore.load(is,password);
        } finally {
            is.close();
        }
        return keyStore;
    }

}
