package com.zensadex.beaconstac.scanner.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BTUtils {

    public static boolean isBluetoothEnabled() {
        boolean enabled = false;
        // A null default adapter means no Bluetooth hardware, reported here as not enabled.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        enabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        return enabled;
    }

    public static boolean isBluetoothSupported() {
        boolean supported = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        supported = mBluetoothAdapter != null;
        return supported;
    }

    public static boolean isBleSupported(Context context) {
        boolean supported = false;
        PackageManager pm = context.getPackageManager();
        // BLE is a separate system feature; a device can have Bluetooth without it.
        supported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return supported;
    }
}
