/*
 * Stand-in for the usb-serial library's SerialInputOutputManager: reads the port in a loop and
 * hands each chunk read to its listener until stop(), or until the port fails.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MILLIS = 200;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialDriver mDriver;
    private final Listener mListener;
    private volatile boolean mStopped;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!mStopped) {
                int n = mDriver.read(buffer, READ_TIMEOUT_MILLIS);
                if (n > 0) {
                    mListener.onNewData(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException e) {
            mListener.onRunError(e);
        }
    }
}
