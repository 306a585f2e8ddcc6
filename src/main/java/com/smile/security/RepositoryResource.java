/*
 * A Hashtable with a display name that stores ResourceEntry tables under string keys; Repository
 * builds one of these per manager name.
 */
package com.smile.security;

import java.util.Enumeration;

public class RepositoryResource extends java.util.Hashtable implements java.util.Map
{
    String name = "resource";
    
    public RepositoryResource()
    {
        super();
    }

    public RepositoryResource(String name)
    {
        super();
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public Enumeration getKeysEnumeration()
    {
         return super.keys();
    }
   
    /**
     * Returns null both when the key is absent and when the stored value is not a ResourceEntry,
     * because the ClassCastException is caught.
     */
    public ResourceEntry getResourceEntry(String resourceEntry)
    {
        try {
            return (ResourceEntry)super.get(resourceEntry);
        }
        catch (Throwable th) {
            return null;
        }
    }

    public void putResourceEntry(String resourceEntry,ResourceEntry value)
    {
        super.put(resourceEntry,value);
    }

    
}
