/*
 * Wraps one paired Android BluetoothDevice and, once in the constructor, works out from its
 * BluetoothClass which Bluetooth profile ids it may support and whether it is a wearable. Callers
 * then record a connection state per profile, either by asking a BluetoothProfile proxy or by
 * forcing one state onto every known profile. They read these back as a single connected-or-not
 * flag. Profile matching calls BluetoothClass.doesClassMatch through reflection, so any failure
 * there leaves that profile unmatched. The class also picks an AudioManager mode from the device
 * class and exposes the device's service UUIDs.
 */
package smile.android.api.callmedia.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

public class BoundedBluetoothDevice
{
    /**
     * These PROFILE_* codes are only the arguments passed to doesclassMatch; the ids actually
     * stored in bluetoothProfiles are BluetoothProfile values, which use a different numbering.
     */
    private final int PROFILE_HEADSET = 0;
    private final int PROFILE_A2DP = 1;
    private final int PROFILE_OPP = 2;
    private final int PROFILE_HID = 3;
    private final int PROFILE_PANU = 4;
    private final int PROFILE_NAP = 5;
    private final int PROFILE_A2DP_SINK = 6;
    private String TAG = this.getClass().getSimpleName();

    private android.bluetooth.BluetoothDevice bluetoothDevice;

    /**
     * Holds BluetoothProfile ids filled by initBluetoothProfiles; within this class, entries are
     * removed only by removeCurrentConnectionState.
     */
    private ArrayList<Integer> bluetoothProfiles = new ArrayList<>();
    /**
     * Maps a profile id to its last known BluetoothProfile.STATE_* value; it starts empty, so a
     * device with no recorded state reads as not connected.
     */
    private Map<Integer, Integer> currentConnectionState = new HashMap<>();

    /**
     * Set in the constructor, and only when the device class is one of the six WEARABLE_* classes
     * listed in initBluetoothProfiles.
     */
    private boolean isWearable = false;


    public BoundedBluetoothDevice(android.bluetooth.BluetoothDevice bluetoothDevice)
    {
        this.bluetoothDevice = bluetoothDevice;
        // Profiles must be filled before any call to setCurrentConnectionState(int), which takes
        // its keys from this list when the state map is still empty.
        initBluetoothProfiles();
    }


    public android.bluetooth.BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes also change what this object
     * uses to seed connection states.
     */
    public ArrayList<Integer> getBluetoothProfiles()
    {
        return bluetoothProfiles;
    }

    public boolean isWearable()
    {
        return isWearable;
    }

    /**
     * Example: states {HEADSET=STATE_DISCONNECTED, A2DP=STATE_CONNECTING} give 1; an empty map or
     * all-disconnected values give 0.
     */
    public int getCurrentConnectionState()
    {
        List<Integer> items;
        items = currentConnectionState.values().stream().filter(item -> ((int) item == BluetoothProfile.STATE_CONNECTED || (int) item == BluetoothProfile.STATE_CONNECTING)).collect(Collectors.toList());
        // 1 when any profile is connected or connecting, otherwise 0
        return !items.isEmpty() ? 1 : 0;
    }
    /**
     * Queries the proxy for this device's state on the given profile and overwrites any earlier
     * value under that key; if the proxy throws, including a NullPointerException for a null
     * proxy, the trace is printed and the map is left unchanged.
     */
    public void setCurrentConnectionState(int profile, BluetoothProfile proxy)
    {
        try
        {
            int state = proxy.getConnectionState(getBluetoothDevice());
            currentConnectionState.put(profile, state);
            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING)
            {
                ClientApplication.addToLogBuffer(TAG, "setCurrentConnectionState bluetoothDevice.getName()=" + bluetoothDevice.getName() + "  " + currentConnectionState);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Forces one state onto all profiles and returns the wearable flag so the caller can branch on
     * it. When the map is empty, keys are seeded from bluetoothProfiles; otherwise only the
     * profiles already in the map are overwritten. If both are empty, nothing is recorded and
     * getCurrentConnectionState stays 0.
     */
    public boolean setCurrentConnectionState(int state)
    {
        if (currentConnectionState.isEmpty())
        {
            bluetoothProfiles.stream().forEach(item -> currentConnectionState.put(item, state));
        }
        else
        {
            // Replacing the value of an existing key is not a structural change to a HashMap, so
            // iterating keySet while calling put does not throw ConcurrentModificationException.
            currentConnectionState.keySet().stream().forEach(item -> currentConnectionState.put(item, state));
        }
        if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING)
        {
            // A device with no name is logged by its toString instead, so the log line never shows
            // "null".
            ClientApplication.addToLogBuffer(TAG, "setCurrentConnectionState bluetoothDevice.getName()=" + (bluetoothDevice.getName() == null ? bluetoothDevice.toString() : bluetoothDevice.getName())
                    + "  " + currentConnectionState);
        }
        return isWearable();
    }

    /**
     * Removes the profile from the state map and every matching entry from the profile list, so
     * later bulk state updates skip it.
     */
    public void removeCurrentConnectionState(int profile)
    {
        currentConnectionState.remove(profile);
        // Walks the list backwards so that removing by index does not shift an element that has
        // not been checked yet.
        for (int i = (bluetoothProfiles.size() - 1); i >= 0; i--)
        {
            // The Integer element is unboxed here, so this compares values rather than object
            // identity.
            if (bluetoothProfiles.get(i) == profile)
            {
                bluetoothProfiles.remove(i);
            }
        }
    }

    /**
     * Never returns null: a device with no cached UUIDs, for which getUuids returns null, yields
     * an empty list.
     */
    public List<UUID> getUuids()
    {
        List<UUID> uuids = new ArrayList<>();
        android.os.ParcelUuid[] parcelUuids = bluetoothDevice.getUuids();
        if (parcelUuids == null)
        {
            return uuids;
        }
        Arrays.asList(parcelUuids).stream().forEach(el -> uuids.add(el.getUuid()));
        return uuids;
    }

    /**
     * Only a device whose class is AUDIO_VIDEO_LOUDSPEAKER gets MODE_NORMAL; every other device,
     * including one without a BluetoothClass, gets MODE_IN_COMMUNICATION.
     */
    public int getAudioManagerMode()
    {
        int mode = AudioManager.MODE_IN_COMMUNICATION;

        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        if (bluetoothClass != null)
        {
            if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)
            {
                mode = AudioManager.MODE_NORMAL;
            }
        }

        return mode;
    }

    /**
     * Diagnostic dump that logs the major class, the device type, and whether the device class
     * equals each audio, computer and wearable constant. It has no null check, so a device without
     * a BluetoothClass throws here.
     */
    private void getBluetoothClass()
    {
        android.bluetooth.BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();

        ClientApplication.addToLogBuffer(TAG, "bluetoothClass.getMajorDeviceClass()=" + bluetoothClass.getMajorDeviceClass());

        Log.d("found", "type " +  String .valueOf(bluetoothDevice.getType()));
        Log.d("found", "class " +  String .valueOf(bluetoothClass.getDeviceClass()));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
        Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO));

        Log.d("found", "BluetoothClass.Device.COMPUTER_UNCATEGORIZED " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_UNCATEGORIZED));
        Log.d("found", "BluetoothClass.Device.COMPUTER_DESKTOP " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP));
        Log.d("found", "BluetoothClass.Device.COMPUTER_LAPTOP " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP));
        Log.d("found", "BluetoothClass.Device.COMPUTER_WEARABLE " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_WEARABLE));


        Log.d("found", "BluetoothClass.Device.WEARABLE_UNCATEGORIZED " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_UNCATEGORIZED));
        Log.d("found", "BluetoothClass.Device.WEARABLE_WRIST_WATCH " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH));
        Log.d("found", "BluetoothClass.Device.WEARABLE_PAGER " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_PAGER));
        Log.d("found", "BluetoothClass.Device.WEARABLE_JACKET " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_JACKET));
        Log.d("found", "BluetoothClass.Device.WEARABLE_HELMET " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_HELMET));
        Log.d("found", "BluetoothClass.Device.WEARABLE_GLASSES " +  String .valueOf(bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_GLASSES));
    }
    /**
     * A device without a BluetoothClass keeps an empty profile list and is not marked wearable.
     */
    private void initBluetoothProfiles()
    {
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();

        if (bluetoothClass == null)
        {
            return;
        }
        if (doesclassMatch(PROFILE_HEADSET, bluetoothClass))
        {
            bluetoothProfiles.add(BluetoothProfile.HEADSET);
        }
        // Headset takes precedence: once HEADSET is added, no other profile is tried. For example,
        // a class that matches both PROFILE_HEADSET and PROFILE_A2DP ends up as [HEADSET] only.
        if(bluetoothProfiles.isEmpty())
        {
            if (doesclassMatch(PROFILE_A2DP, bluetoothClass))
            {
                bluetoothProfiles.add(BluetoothProfile.A2DP);
            }
            if (doesclassMatch(PROFILE_OPP, bluetoothClass))
            {
                // hidden BluetoothProfile.OPP
                bluetoothProfiles.add(20);
            }
            if (doesclassMatch(PROFILE_HID, bluetoothClass))
            {
                // hidden BluetoothProfile.INPUT_DEVICE
                bluetoothProfiles.add(4);
            }
            if (doesclassMatch(PROFILE_PANU, bluetoothClass))
            {
                // hidden BluetoothProfile.PAN
                bluetoothProfiles.add(5);
            }
            if (doesclassMatch(PROFILE_A2DP_SINK, bluetoothClass))
            {
                // hidden BluetoothProfile.A2DP_SINK
                bluetoothProfiles.add(11);
            }
        }


        // The wearable check does not depend on which profiles matched above.
        if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_UNCATEGORIZED ||
            bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH ||
            bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_PAGER ||
            bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_JACKET ||
            bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_HELMET ||
            bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_GLASSES)
        {
            isWearable = true;
        }
    }

    /**
     * Looks up doesClassMatch through reflection; getMethod finds only public methods. If the
     * lookup or the call throws, the trace is printed and false is returned, so the profile is
     * treated as unsupported.
     */
    private static boolean doesclassMatch(int profile, BluetoothClass bc)
    {
        boolean result = false;
        try
        {
            Method m = BluetoothClass.class.getMethod("doesClassMatch", int.class);
            m.setAccessible(true);
            result = (boolean) m.invoke(bc, profile);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Diagnostic that logs this device's GATT and GATT_SERVER connection states and the list of
     * connected GATT devices; any exception is printed and otherwise ignored.
     */
    private void checkForGATT()
    {
        int state;
        // Gets the system BluetoothManager from the application context held by ClientSingleton.
        BluetoothManager bluetoothManager = (BluetoothManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        try
        {
            state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
            ClientApplication.addToLogBuffer(TAG, "BluetoothDevice : " + bluetoothDevice.getName() + " checkForGATT BluetoothProfile.GATT=" + state);
            state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT_SERVER);
            ClientApplication.addToLogBuffer(TAG, "BluetoothDevice : " + bluetoothDevice.getName() + " checkForGATT BluetoothProfile.GATT_SERVER=" + state);
            ClientApplication.addToLogBuffer(TAG, "BluetoothDevice : " + bluetoothDevice.getName() + " checkForGATT BluetoothProfile.GATT=" + bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Uses the same name-or-toString fallback as the connection-state log.
        return "BoundedBluetoothDevice " + (bluetoothDevice.getName() == null ? bluetoothDevice.toString() : bluetoothDevice.getName());
    }
}
