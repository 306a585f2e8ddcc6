/*
 * Holds a process-wide, in-memory table from class-name strings to RepositoryResource maps, each
 * mapping device class names to ResourceEntry key tables. The static initializer fills in three
 * manager entries before any method can run, and callers then read or replace entries through the
 * static accessors. getRepositoryInfo reads from an "info" resource that exists only if a caller
 * adds it.
 */
package com.smile.security;

import java.util.Hashtable;

/**
 * Simple Class to save information in JVM memory (repository)
 * 
 * 
 */
public class Repository 
{
  public static final String DEFAULT_FILENAME = ".sp";
  
  private static Hashtable repository = new Hashtable();
  
  static {
      // Each of the three manager names gets its own resource with fresh phone and video entries,
      // so changing one manager's entries leaves the others untouched.
      RepositoryResource pbxManagerEntry = new RepositoryResource();
      repository.put("smile.cti.client.PbxServiceManager",pbxManagerEntry);
      ResourceEntry phone = new ResourceEntry();
      phone.put("12345",new byte[3]);
      pbxManagerEntry.putResourceEntry("smile.cti.phone.PhoneDevice",phone);
      ResourceEntry video = new ResourceEntry();
      video.put("67890",new byte[3]);
      pbxManagerEntry.putResourceEntry("com.smile.telephony.sip.SipVideoDevice",video);
      
      RepositoryResource ivieManagerEntry = new RepositoryResource();
      repository.put("smile.cti.client.IvieServiceManager",ivieManagerEntry);
      phone = new ResourceEntry();
      phone.put("12345",new byte[3]);
      ivieManagerEntry.putResourceEntry("smile.cti.phone.PhoneDevice",phone);
      video = new ResourceEntry();
      video.put("67890",new byte[3]);
      ivieManagerEntry.putResourceEntry("com.smile.telephony.sip.SipVideoDevice",video);

      RepositoryResource unifiedManagerEntry = new RepositoryResource();
      repository.put("smile.cti.client.UnifiedServiceManager",unifiedManagerEntry);
      phone = new ResourceEntry();
      phone.put("12345",new byte[3]);
      unifiedManagerEntry.putResourceEntry("smile.cti.phone.PhoneDevice",phone);
      video = new ResourceEntry();
      video.put("67890",new byte[3]);
      unifiedManagerEntry.putResourceEntry("com.smile.telephony.sip.SipVideoDevice",video);
  
  }
  
  public static RepositoryResource getRepositoryResource(String className)
  {
      return (RepositoryResource)repository.get(className);
  }
  
  /**
   * Replaces any resource already stored under the same name, including the preset ones.
   */
  public static void addRepositoryResource(String className,RepositoryResource resource)
  {
      repository.put(className,resource);
  }
  
  /**
   * 
   * @param key info key
   * @return value 
   */

    public static String getRepositoryInfo(String key) {
        try {
          // The static block registers no "info" resource, so unless addRepositoryResource added
          // one, r is null, r.get throws NullPointerException and the catch returns "demo"; a key
          // missing from an existing resource returns null instead.
          RepositoryResource r = getRepositoryResource("info");
          return (String)r.get(key);
        }
        catch (Exception ex) {
            return "demo";
        }
    }
    
    /**
     * Builds a new Date on each call, so it reports the current time rather than a stored value.
     */
    public static java.util.Date getSignedDate()
    {
        return new java.util.Date();
    }   
}
