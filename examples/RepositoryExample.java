import java.util.Collections;

import com.smile.security.Repository;
import com.smile.security.RepositoryResource;
import com.smile.security.ResourceEntry;

/**
 * Stores a resource with two key entries in the in-memory key repository under a consumer's class
 * name, reads it back, prints the serial number of each key, and the repository's answer while it
 * holds no info entry.
 */
public class RepositoryExample {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        RepositoryResource resource = new RepositoryResource("example");
        ResourceEntry phone = new ResourceEntry();
        phone.put("SN-100:phone", new byte[]{1, 2, 3});
        phone.put("SN-200:phone", new byte[]{4, 5});
        resource.putResourceEntry("phone", phone);
        Repository.addRepositoryResource("example.Consumer", resource);

        RepositoryResource read = Repository.getRepositoryResource("example.Consumer");
        ResourceEntry entry = read.getResourceEntry("phone");
        for (Object key : Collections.list(entry.getKeysEnumeration()))
            System.out.println(read.getName() + "/phone key " + key + " serial " + ResourceEntry.toSerialNumber((String) key)
                    + " signature bytes " + entry.getKeySignature((String) key).length);
        System.out.println("info licence: " + Repository.getRepositoryInfo("licence"));
    }
}
