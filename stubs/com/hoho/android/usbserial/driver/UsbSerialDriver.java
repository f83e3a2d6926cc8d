/*
 * Stand-in for the usb-serial library's UsbSerialDriver: one serial port whose far end is the USB
 * sensor stand-in. Whoever plays the sensor (a test) plugs it in with UsbSerialProber.plugIn, takes
 * the frames that the app wrote with nextWritten and answers with reply.
 */
package com.hoho.android.usbserial.driver;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UsbSerialDriver {

    private final BlockingDeque<byte[]> mWritten = new LinkedBlockingDeque<byte[]>();
    private final BlockingDeque<byte[]> mReplies = new LinkedBlockingDeque<byte[]>();
    private volatile boolean mOpen;
    private int[] mParameters;

    public void open() throws IOException {
        // This only sets a flag, while the library's open connects to the USB device.
        mOpen = true;
    }

    public void close() throws IOException {
        mOpen = false;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        mParameters = new int[] {baudRate, dataBits, stopBits, parity};
    }

    /** Hands the bytes to the sensor side. */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        mWritten.add(src.clone());
        return src.length;
    }

    /**
     * Returns the next chunk that the sensor sent, as much of it as fits in dest, or 0 when none
     * came within the timeout.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        byte[] chunk;
        try {
            chunk = mReplies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (chunk == null) {
            return 0;
        }
        int n = Math.min(chunk.length, dest.length);
        System.arraycopy(chunk, 0, dest, 0, n);
        if (n < chunk.length) {
            mReplies.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
        }
        return n;
    }

    private void checkOpen() throws IOException {
        if (!mOpen) {
            throw new IOException("Port not open");
        }
    }

    // The sensor's side.

    public boolean isOpen() {
        return mOpen;
    }

    /** baud rate, data bits, stop bits and parity, as last set, or null. */
    public int[] getParameters() {
        return mParameters;
    }

    /** The next frame that the app wrote, in order, or null when none came within the timeout. */
    public byte[] nextWritten(long timeoutMillis) throws InterruptedException {
        return mWritten.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Sends one chunk of reply bytes to the app. */
    public void reply(byte... data) {
        mReplies.add(data.clone());
    }
}
