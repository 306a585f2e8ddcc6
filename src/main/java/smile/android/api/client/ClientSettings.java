/*
 * Reads and writes application settings in the default SharedPreferences. Values are stored either
 * plainly by key or, for connection and password values, with both key and string value passed
 * through AESHelper using the device's ANDROID_ID as seed. Typed getters funnel into getParameter,
 * and setters into setParameter or setEncryptParameter, each committing at once. Login and
 * password keys are built from the same seed, and getPassword still reads a plain-stored password
 * when no encrypted one exists.
 */
package smile.android.api.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.secure.AESHelper;

public class ClientSettings {

    /**
     * Stored entry names are these exact strings, except where a key goes through the encrypted
     * methods, as keyAddress does in setConnectionParameters.
     */
    public static final String keyBluetoothCallInterface = "keyUseCallBluetoothInterface";
    public static final String keyStreamDelay = "keyStreamDelay";
    public static final String keyNewInstall = "newInstall";
    public static final String keyAddress = "keyAddress";
    public static final String keyProxy = "keyProxy";
    public static final String keyPort = "keyPort";
    public static final String keyGeoEnable = "keyGeoEnable";
    public static final String keyDeliveryReport = "keyDeliveryReport";
    public static final String keyNotifyVibro = "keyCallVibro";
    public static final String keyNotifyRingtone = "keyNotifyRingtone";
    public static final String keySessMessagesLifeTime = "keySessMessagesLifeTime";
    public static final String keySaveImageToGallery = "keySaveImageToGallery";
    public static final String keyCallContacts = "keyCallContacts";
    public static final String keyAnnounceCallId = "keyAnnounceCallId";
    public static final String keyCallRingtone = "keyCallRingtone";
    public static final String keyReadContacts = "keyReadContacts";
    public static final String keySaveOnExternal = "keySaveOnExternal";
    public static final String keySaveTrunk = "keySaveTrunk";
    public static final String keySaveMe = "keySaveMe";
    public static final String keyWalkietalkie = "keyWalkietalkie";
    public static final String keyNotifySound = "keyNotifySound";
    public static final String keyRecorderAGC = "keyRecorderAGC";
    public static final String keyPlayerAGC = "keyPlyerAGC";

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getClassSingleton().getApplicationContext());
    }

    public static boolean getBoolean(String key) {
        // Defaults used when a key is absent: false here, null for getString and -1 for
        // getInteger.
        return getBoolean(key, false);
    }
    public static boolean getBoolean(String key, boolean defValue) {
        return (Boolean) getParameter(key, defValue, "Boolean");
    }

    public static String getString(String key) {
        return getString(key, null);
    }
    public static String getString(String key, String defValue) {
        return (String) getParameter(key, defValue, "String");
    }

    public static int getInteger(String key) {
        return getInteger(key, -1);
    }
    public static int getInteger(String key, int defValue) {
        return (Integer) getParameter(key, defValue, "Integer");
    }

    /**
     * The type tag picks the typed getter, and any tag other than "Boolean" or "Integer" takes the
     * String branch. For Boolean and Integer, defValue is unboxed and must be non-null. Reading a
     * key stored with a different type makes SharedPreferences throw ClassCastException.
     */
    private static Object getParameter(String key, Object defValue, String type) {
        System.currentTimeMillis();
        Object result = defValue;
        if(type.equals("Boolean"))
            result = getPreferences().getBoolean(key,  (boolean) defValue);
        else if(type.equals("Integer")) {
            result = getPreferences().getInt(key, (int) defValue);
        } else {
            // Reading with a null default lets an absent key keep defValue, whatever it is.
            String returnStr = getPreferences().getString(key, null);
            if(returnStr != null)
                result = returnStr;
        }
        return result;
    }

    public static void setParameter(String key, Object value) {
        System.currentTimeMillis();
        SharedPreferences.Editor editor = getPreferences().edit();
        // Only String, Integer and Boolean values are written; any other value, null included,
        // puts nothing but still commits.
        if(value instanceof String)
            editor.putString(key, (String)value);
        else if(value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        else if(value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
            // Storing newInstall as false also calls setRegistered(3) on ClientSingleton; storing
            // true does not.
            if(key.equals("newInstall") && (Boolean)value == false){
                ClientSingleton.getClassSingleton().setRegistered(3);
            }
        }
        editor.commit();
    }

    public static void setObjectSerialized(String key, ArrayList value){
        SharedPreferences.Editor editor = getPreferences().edit();
        try {
            // If serialization throws, nothing is put, and the commit below leaves the entry
            // unchanged.
            editor.putString(key, ObjectSerializer.serialize(value));
        }catch (IOException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public static ArrayList getObjectSerialized(String key) {
        ArrayList ary = new ArrayList();
        try {
            // The default is a serialized empty list, so an absent key yields an empty list; on
            // either exception the empty list created above is returned.
            ary = (ArrayList) ObjectSerializer.deserialize(getPreferences().getString(key, ObjectSerializer.serialize(new ArrayList())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ary;
    }

    public static void setEncryptParameter(String key, Object value) {
        System.currentTimeMillis();
        // The key itself is encrypted, so a later lookup finds the entry only if encrypting the
        // same key again gives the same string. If encryption fails, the empty string is used as
        // the name.
        String eKey = encryption(key);
        SharedPreferences.Editor editor = getPreferences().edit();
        if(value instanceof String)
            editor.putString(eKey, encryption((String) value));
        else if(value instanceof Integer) {
            editor.putInt(eKey, (Integer) value);
        }
        else if(value instanceof Boolean)
            editor.putBoolean(eKey, (Boolean)value);

        editor.commit();
    }

    public static void removeDecryptParameter(String key) {
        String eKey = encryption(key);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(eKey);

        editor.commit();
    }

    public static void removeParameter(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);

        editor.commit();
    }

    public static void setConnectionParameters(String address, String proxy, String port) {
        setEncryptParameter(keyAddress, address);
        setEncryptParameter(keyProxy, proxy);
        setEncryptParameter(keyPort, port);
    }

    public static String getDecryptParameter(String key, String defValue) {
        System.currentTimeMillis();

        String eKey = encryption(key);

        // An absent entry returns defValue unchanged; a present one is decrypted, which gives an
        // empty string if decryption fails.
        String returnStr = getPreferences().getString(eKey, null);
        if(returnStr != null)
            defValue = decryption(returnStr);

        return defValue;
    }

    public static String getPassword() {
        // The encrypted entry is read first. If it is absent, a plain string stored under the same
        // unencrypted key is returned, or an empty string when neither exists.
        String passwordKey = "p" + getSeed();
        String password = getDecryptParameter(passwordKey, null);
        if (password == null)
            password = getString(passwordKey, "");
        return password;
    }

    public static String getLogin() {
        return getString("l" + getSeed(), "");
    }

    public static void setAuthorizeParams(String login, String password) {
        // The login is stored in plain text under "l" plus the seed; only the password is
        // encrypted.
        setParameter("l" + getSeed(), login);
        String passwordKey = "p" + getSeed();
        setEncryptParameter(passwordKey, password);
        // This runs after the encrypted write and removes any plain-stored copy under the
        // unencrypted key, so getPassword then finds only the encrypted one.
        removeParameter(passwordKey);
    }

    private static String  encryption(String strNormalText) {
        // Keys and values are both encrypted with this seed, so entries written under one
        // ANDROID_ID cannot be found or decrypted once that ID differs.
        String seedValue = getSeed();

        String normalTextEnc="";
        try {
            normalTextEnc = AESHelper.encrypt(seedValue, strNormalText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return normalTextEnc;
    }

    private static String decryption(String strEncryptedText) {
        String seedValue = getSeed();

        String normalTextDec="";

        try {
            normalTextDec = AESHelper.decrypt(seedValue, strEncryptedText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return normalTextDec;
    }

    private static String getSeed() {
        // ANDROID_ID from the content resolver serves both as the encryption seed and as the
        // suffix of the login and password keys.
        return Settings.Secure.getString(ClientSingleton.getClassSingleton().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
