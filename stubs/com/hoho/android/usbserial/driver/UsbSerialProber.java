/*
 * Stand-in for the usb-serial library's UsbSerialProber: finds the port of the USB sensor stand-in
 * that is plugged in, in place of probing the USB devices that UsbManager lists.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbManager;

public class UsbSerialProber {

    private static volatile UsbSerialDriver sPlugged;

    /** The port that is plugged in, or null when none is. */
    public static UsbSerialDriver acquire(UsbManager usbManager) {
        // Ignores usbManager; the library probes it.
        return sPlugged;
    }

    /** Plugs a sensor's port in; null unplugs it. */
    public static void plugIn(UsbSerialDriver port) {
        sPlugged = port;
    }
}
