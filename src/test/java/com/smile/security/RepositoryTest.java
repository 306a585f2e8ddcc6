/*
 * Exercises the static Repository together with RepositoryResource and ResourceEntry. A resource
 * holding named entries is registered under a class name and read back. Each entry maps key
 * strings to byte-array signatures, and toSerialNumber derives a serial from a key. The tests use
 * different names, "test.Consumer" and "info", so one test's registration does not change what
 * another sees. Values of the wrong type must read as null.
 */
package com.smile.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The in-memory key repository: resources stored under a consumer's class name, their entries'
 * keys and the serial numbers taken from them, and the "demo" answer while no info entry exists.
 */
public class RepositoryTest {

    @Test
    public void aStoredResourceGivesBackItsEntriesAndTheSerialNumbersOfTheirKeys() {
        RepositoryResource resource = new RepositoryResource("consumer");
        ResourceEntry phone = new ResourceEntry();
        phone.put("SN-100:phone", new byte[]{1, 2});
        phone.put("SN-101:phone", new byte[]{3});
        resource.putResourceEntry("phone", phone);
        // An entry with no keys still shows up among the resource's keys.
        resource.putResourceEntry("video", new ResourceEntry());
        Repository.addRepositoryResource("test.Consumer", resource);

        RepositoryResource read = Repository.getRepositoryResource("test.Consumer");
        assertEquals("consumer", read.getName());
        assertEquals(Set.of("phone", "video"), new HashSet<>(Collections.list(read.getKeysEnumeration())));
        ResourceEntry entry = read.getResourceEntry("phone");
        assertArrayEquals(new byte[]{1, 2}, entry.getKeySignature("SN-100:phone"));
        Set<String> serials = new HashSet<>();
        // The keys are "serial:resource", and the test expects the part before the colon as the
        // serial; for example, "SN-100:phone" gives "SN-100".
        for (Object key : Collections.list(entry.getKeysEnumeration())) serials.add(ResourceEntry.toSerialNumber((String) key));
        assertEquals(Set.of("SN-100", "SN-101"), serials);
    }

    @Test
    public void withoutAnInfoEntryTheRepositoryAnswersDemo() {
        // Holds only while nothing has registered an "info" resource, which no test here does.
        assertNull(Repository.getRepositoryResource("info"));
        assertEquals("demo", Repository.getRepositoryInfo("licence"));
    }

    @Test
    public void valuesOfTheWrongKindReadAsNothing() {
        RepositoryResource resource = new RepositoryResource();
        // put accepts any value, so the getters must check its type; a String where an entry or a
        // signature belongs reads as null.
        resource.put("phone", "not an entry");
        assertNull(resource.getResourceEntry("phone"));
        ResourceEntry entry = new ResourceEntry();
        entry.put("SN-1", "not a signature");
        assertNull(entry.getKeySignature("SN-1"));
        // A null key gives a null serial rather than an exception.
        assertNull(ResourceEntry.toSerialNumber(null));
    }
}
