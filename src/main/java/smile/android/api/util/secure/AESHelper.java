package smile.android.api.util.secure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * AES-256 for the settings kept in SharedPreferences. The keys come from the seed (the device's
 * id) and a random secret kept in the app's private files, by PBKDF2. The same text under the
 * same seed always gives the same result, because ClientSettings also stores values under
 * encrypted names and must find them again: the IV is an HMAC of the text (synthetic IV), which
 * decrypt checks, so a changed or foreign value is refused.
 */
public class AESHelper {

    private static final String SECRET_FILE = "aes.secret";
    private static final int IV_LENGTH = 16;
    private static final Map<String, byte[][]> keys = new HashMap<>();

    public static String encrypt(String seed, String clearText) throws Exception {
        byte[][] k = keys(seed);
        byte[] plain = clearText.getBytes(StandardCharsets.UTF_8);
        byte[] iv = Arrays.copyOf(mac(k[1], plain), IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[][] k = keys(seed);
        byte[] in = Base64.getDecoder().decode(encrypted);
        if (in.length < 2 * IV_LENGTH)
            throw new GeneralSecurityException("too short");
        byte[] iv = Arrays.copyOf(in, IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        if (!MessageDigest.isEqual(iv, Arrays.copyOf(mac(k[1], plain), IV_LENGTH)))
            throw new GeneralSecurityException("not encrypted with this key");
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * { cipher key, MAC key } for the seed, derived once per seed.
     */
    private static synchronized byte[][] keys(String seed) throws Exception {
        String s = seed == null ? "" : seed;
        byte[][] k = keys.get(s);
        if (k == null) {
            PBEKeySpec spec = new PBEKeySpec(s.toCharArray(), secret(), 10000, 512);
            byte[] both = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            k = new byte[][]{Arrays.copyOfRange(both, 0, 32), Arrays.copyOfRange(both, 32, 64)};
            keys.put(s, k);
        }
        return k;
    }

    /**
     * The app's random secret, made on first use in its private files folder.
     */
    private static byte[] secret() throws IOException {
        File dir = ClientSingleton.getClassSingleton().getFilesDir();
        File file = new File(dir, SECRET_FILE);
        if (file.length() == 32)
            return Files.readAllBytes(file.toPath());
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        Files.write(file.toPath(), secret);
        file.setReadable(false, false);
        file.setReadable(true, true);
        return secret;
    }
}
