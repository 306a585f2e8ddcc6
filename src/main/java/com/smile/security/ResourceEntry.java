/*
 * A Hashtable of string keys to byte arrays, with a helper that trims a colon-separated key to its
 * first part.
 */
package com.smile.security;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class ResourceEntry extends java.util.Hashtable implements java.util.Map
{
    public Enumeration getKeysEnumeration()
    {
         return super.keys();
    }

    
    public byte[] getKeySignature(String key)
    {
        try {
            return (byte[])super.get(key);
        }
        catch (Throwable th) {
            return null;
        }
    }
    
   
    /**
     * Returns the first colon-separated token, so "AB:CD" gives "AB"; a string made only of colons
     * has no token, so the exception is caught and the input is returned unchanged.
     */
    public static String toSerialNumber(String keyStoreKey)
    {
        try {
            StringTokenizer st = new StringTokenizer(keyStoreKey,":");
            return st.nextToken();
        }
        catch (Throwable th) {
        }
        return keyStoreKey;
    }  
    
}
