/*
 * Tests DemoActivity against a scripted USB sensor under Robolectric, with each test playing the
 * sensor's side of the serial link. A test plugs a port in, starts the activity, reads the frames
 * the app writes with written() and answers with port.reply, while the app's reader thread posts
 * results back to the main looper. Time moves in two ways: tick() and idle() advance the looper
 * clock that drives polling, and waitFor() and settle() spend real time so the reader thread can
 * deliver. GL checks record a frame's calls through a proxy GL10 and read back the y of each point
 * of the drawn line strip.
 */
package obsarex.bm.smjg.vtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    private static final byte[] CONFIG_REQUEST = {(byte) 0xFA, 0x52};
    private static final byte[] POLL = {(byte) 0xFA, 0x40};
    private static final byte[] CLEAR = {(byte) 0xFC};

    private UsbSerialDriver port;
    private ActivityController<DemoActivity> controller;
    private DemoActivity activity;

    /**
     * Unplugs so the next test's start() finds no port unless it plugs one in itself.
     */
    @After
    public void unplug() throws Exception {
        UsbSerialProber.plugIn(null);
        if (port != null) {
            port.close();
        }
    }

    @Test
    public void withoutSensorNameAShowsNoSensor() {
        start();
        assertEquals("No Sensor!!!", text(activity.namea));
    }

    @Test
    public void configurationFillsTheScreen() throws Exception {
        port = new UsbSerialDriver();
        UsbSerialProber.plugIn(port);
        start();
        assertTrue(port.isOpen());
        // Order is baud rate, data bits, stop bits and parity, as setParameters stores them.
        assertArrayEquals(new int[] {19200, 8, 2, 0}, port.getParameters());
        assertArrayEquals(CONFIG_REQUEST, written());

        // With min -10, config() stores 0xF6 at 24 and 0xFF at 25, the little-endian 16-bit form
        // of the value.
        byte[] config = config(-10, 80);
        port.reply(Arrays.copyOf(config, 127));
        // One byte short of the 128-byte block must change nothing on screen, which shows the app
        // waits for the whole block.
        settle(300);
        assertEquals("", text(activity.namea));
        port.reply(config[127]);
        // Trailing bytes after the block must not keep the screen from filling.
        port.reply(new byte[48]);
        Thread.sleep(300);
        waitFor(() -> text(activity.namea).equals("Temp"));
        assertArrayEquals(CLEAR, written());
        // After the clear frame nothing more goes out before the first tick.
        assertNull(port.nextWritten(100));

        assertEquals("Humidity", text(activity.nameb));
        assertEquals("Pressure", text(activity.namec));
        assertEquals("C", text(activity.unita));
        assertEquals("%", text(activity.unitb));
        assertEquals("hPa", text(activity.unitc));
        assertEquals("C", text(activity.minunit));
        assertEquals("C", text(activity.maxunit));
        assertEquals("Select", text(activity.bsel));
        assertEquals("OK", text(activity.bok));
        assertEquals("-10 ... 80", text(activity.nametop));
        Button[] labels = {activity.lab1, activity.lab2, activity.lab3, activity.lab4, activity.lab5,
                activity.lab6, activity.lab7, activity.lab8, activity.lab9, activity.lab10};
        for (int i = 0; i < labels.length; i++) {
            // The ten labels step down by ten from max: i = 0 gives 80.0 and i = 9 gives -10.0,
            // the min.
            assertEquals(String.format("%.01f", 80f - 10 * i), text(labels[i]));
        }
    }

    @Test
    public void pollingShowsTheValuesOfEachCompleteReply() throws Exception {
        configured();
        assertArrayEquals(CLEAR, written());
        tick();
        assertArrayEquals(POLL, written());
        tick();
        // While a poll is unanswered, the next tick writes nothing.
        assertNull(port.nextWritten(100));

        byte[] reply = {(byte) 0xE8, 0x03, 0x0A, 0x05, 0x00, 0x11, 0x7B, 0x00, 0x09,
                0x02, 0x00, 0x00, 0x10, 0x27, 0x02};
        // As with the configuration block, 14 of the 15 reply bytes leave the values empty until
        // the last byte arrives.
        port.reply(Arrays.copyOf(reply, 14));
        settle(300);
        assertEquals("", text(activity.vala));
        port.reply(reply[14]);
        waitFor(() -> text(activity.vala).equals("10"));
        assertEquals("-50", text(activity.valb));
        assertEquals("12.3", text(activity.valc));
        assertEquals("2", text(activity.valmin));
        assertEquals("1000000", text(activity.valmax));

        tick();
        assertArrayEquals(POLL, written());
    }

    @Test
    public void noReplyForMoreThanTenTicksShowsTimeout() throws Exception {
        configured();
        assertArrayEquals(CLEAR, written());
        // Nine seconds write one poll and then leave it unanswered, with the name still unchanged.
        idle(Duration.ofSeconds(9));
        assertArrayEquals(POLL, written());
        assertEquals("Temp", text(activity.namea));
        // The following tick turns the name into the timeout text and writes a fresh poll, which
        // answer(7) then shows is still served.
        tick();
        assertEquals("TIMEOUT!!!", text(activity.namea));
        assertArrayEquals(POLL, written());
        answer(7);
    }

    @Test
    public void clearHistoryReplacesTheNextPoll() throws Exception {
        configured();
        assertArrayEquals(CLEAR, written());
        tick();
        assertArrayEquals(POLL, written());
        answer(1);
        // The click makes the next tick write a clear frame in place of a poll, and polling
        // resumes one tick later.
        activity.findViewById(R.id.clhist).performClick();
        tick();
        assertArrayEquals(CLEAR, written());
        tick();
        assertArrayEquals(POLL, written());
    }

    @Test
    public void loggedValuesAreDrawnNewestFortyOne() throws Exception {
        configured();
        written();
        List<Object[]> gl = new ArrayList<>();
        activity.mRenderer.onSurfaceCreated(recorder(gl), null);
        release(activity.bdown);
        // Releasing bdown switches the flipper to its fourth child, where the graph is drawn.
        assertEquals(3, activity.flipper.getDisplayedChild());

        for (int value = 1; value <= 2; value++) {
            poll(value);
        }
        float[] strip = drawnStrip(gl);
        assertEquals(2, strip.length);
        // A value v is drawn at y = v / 100 + 0.07 - 1, so value 2 lands at -0.91.
        assertEquals(0.07f - 1 + 0.02f, strip[1], 1e-5);

        for (int value = 3; value <= 42; value++) {
            poll(value);
        }
        strip = drawnStrip(gl);
        // After 42 values only the newest 41 are drawn: value 1 is gone, strip[0] is value 2 and
        // strip[40] is value 42.
        assertEquals(41, strip.length);
        assertEquals(0.07f - 1 + 0.02f, strip[0], 1e-5);
        assertEquals(0.07f - 1 + 0.42f, strip[40], 1e-5);

        activity.mRenderer.act40[40] = 0.5f;
        // After chkf is released, the frame draws the value written straight into act40's last
        // slot.
        release(activity.chkf);
        assertEquals(0.5f, drawnStrip(gl)[40], 1e-5);

        // With the log count at the log's full length, a new poll still shows up as the newest
        // point.
        activity.nrlog = activity.loga.length;
        poll(43);
        assertEquals(0.07f - 1 + 0.43f, drawnStrip(gl)[40], 1e-5);
    }

    @Test
    public void backKeySavesTheLogWhenAsked() throws Exception {
        DemoActivity first = start();
        back();
        assertTrue(first.isFinishing());

        TimeZone zone = TimeZone.getDefault();
        // Hour of the UTC day, from epoch milliseconds.
        int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Picks an offset in -9..14 that makes local time 15 o'clock: UTC hour 0 gives 15, mapped
        // to -9, and UTC hour 20 gives -5.
        int offset = 15 - hour > 14 ? 15 - hour - 24 : 15 - hour;
        // At 15 local, hour digits of 12 or more in the file name can only come from a 24-hour
        // field; a 12-hour field would give 03.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        try {
            configured();
            written();
            activity.mRenderer.onSurfaceCreated(recorder(new ArrayList<>()), null);
            File folder = new File(Environment.getExternalStorageDirectory(), "Usbsensors");

            logAndGoBack(25);
            assertEquals(0, activity.flipper.getDisplayedChild());
            assertFalse(activity.isFinishing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you want to save logged data?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Runs what the dialog click posted before the folder is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Declining must leave no file behind.
            assertFalse(folder.exists() && folder.list().length > 0);

            logAndGoBack(50);
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd_HH_mm");
            // Formatting before and after the click covers a minute that turns over between them.
            String before = format.format(new Date());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String after = format.format(new Date());
            assertEquals(0, activity.flipper.getDisplayedChild());

            String[] files = folder.list();
            assertEquals(1, files.length);
            assertTrue(files[0], files[0].equals(before + ".csv") || files[0].equals(after + ".csv"));
            // Characters 9 and 10 of yy-MM-dd_HH_mm are the hour digits.
            assertTrue(files[0], Integer.parseInt(files[0].substring(9, 11)) >= 12);
            // The file holds only the two values of the second round, numbered from 0.
            assertEquals(String.format("Nr_sec,Value\n%d,%.01f\n%d,%.01f\n", 0, 50.0, 1, 51.0),
                    new String(Files.readAllBytes(new File(folder, files[0]).toPath()),
                            StandardCharsets.UTF_8));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void exitAndLeavingStopPollingAndCloseThePort() throws Exception {
        configured();
        written();
        tick();
        written();
        answer(1);
        activity.bexit.performClick();
        assertTrue(activity.isFinishing());
        // Three looper seconds would give three ticks, yet no frame may follow exit.
        idle(Duration.ofSeconds(3));
        assertNull(port.nextWritten(100));

        port.close();
        configured();
        assertArrayEquals(CLEAR, written());
        // Pausing alone must close the port, finish the activity and stop polling.
        controller.pause();
        assertFalse(port.isOpen());
        assertTrue(activity.isFinishing());
        idle(Duration.ofSeconds(3));
        assertNull(port.nextWritten(100));
    }

    @Test
    public void sendbufWritesTheTextsBytes() throws Exception {
        configured();
        written();
        activity.sendbuf("AT\r");
        assertArrayEquals("AT\r".getBytes(), written());
    }

    // The sensor's side and the app's clock.

    private DemoActivity start() {
        // setup() runs the activity through create, start and resume, so a plugged-in port is
        // opened and sent the config request here.
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app with a port plugged in and answers its configuration request. */
    private void configured() throws Exception {
        port = new UsbSerialDriver();
        UsbSerialProber.plugIn(port);
        start();
        assertArrayEquals(CONFIG_REQUEST, written());
        port.reply(config(0, 90));
        // Waits for the name slot of the block, which shows the whole block was taken in.
        waitFor(() -> text(activity.namea).equals("Temp"));
    }

    /** The 128-byte configuration block. */
    private static byte[] config(int min, int max) {
        // Slots not set stay zero, so each text is followed by zero bytes up to the next offset.
        byte[] block = new byte[128];
        block[24] = (byte) min;
        block[25] = (byte) (min >> 8);
        block[26] = (byte) max;
        block[27] = (byte) (max >> 8);
        put(block, 40, "C");
        put(block, 48, "%");
        put(block, 56, "hPa");
        put(block, 64, "Temp");
        put(block, 80, "Humidity");
        put(block, 96, "Pressure");
        put(block, 112, "Select");
        put(block, 120, "OK");
        return block;
    }

    private static void put(byte[] block, int offset, String text) {
        // Copied without a terminator; the zeros around it in the block end the text.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, offset, bytes.length);
    }

    /** Answers the poll that was written with value A (whole, below 256) and waits for it to show. */
    private void answer(int value) {
        // Only the first byte is set; the other 14 stay zero.
        byte[] reply = new byte[15];
        reply[0] = (byte) value;
        port.reply(reply);
        waitFor(() -> text(activity.vala).equals(Integer.toString(value)));
    }

    /** Lets a tick write a poll and answers it. */
    private void poll(int value) throws Exception {
        tick();
        assertArrayEquals(POLL, written());
        answer(value);
    }

    private void logAndGoBack(int value) throws Exception {
        // Shows the graph page so the two polled values are logged before back() asks to save
        // them.
        release(activity.bdown);
        poll(value);
        poll(value + 1);
        back();
    }

    private void back() {
        // Sends only the key-down event, with no matching key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private byte[] written() throws InterruptedException {
        // Frames come out in the order the app wrote them, so each call consumes one; waits up to
        // 2 s and fails if none came.
        byte[] frame = port.nextWritten(2000);
        assertNotNull("nothing written", frame);
        return frame;
    }

    private void tick() {
        idle(Duration.ofSeconds(1));
    }

    private static void idle(Duration duration) {
        // Advances Robolectric's main-looper clock by the duration, running each task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs what the reader posts to the main thread until the condition holds, for 5 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        // Counts real time, not looper time, because the reader thread works in real time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(10);
        }
    }

    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while runs the looper at least once even for 0 ms, and yield gives the reader thread
        // room to post.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        } while (System.currentTimeMillis() < end);
    }

    private static void release(View view) {
        // A whole touch, down and up at the view's origin.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(Button button) {
        return button.getText().toString();
    }

    // OpenGL's part: a GL10 that records its calls, and what a frame draws with it.

    private static GL10 recorder(List<Object[]> calls) {
        // Each call is stored as its method name followed by its arguments, and every call returns
        // null.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    calls.add(call.toArray());
                    return null;
                });
    }

    /** Draws a frame and returns the y of each point of its line strip. */
    private float[] drawnStrip(List<Object[]> calls) {
        // Clears earlier records so that only this frame's calls are searched.
        calls.clear();
        activity.mRenderer.onDrawFrame(recorder(calls));
        FloatBuffer vertices = null;
        for (Object[] call : calls) {
            if (call[0].equals("glVertexPointer")) {
                // The fourth argument of glVertexPointer is the vertex buffer; the last one set
                // before the strip is used.
                vertices = (FloatBuffer) call[4];
            } else if (call[0].equals("glDrawElements") && call[1].equals(GL10.GL_LINE_STRIP)) {
                // glDrawElements takes mode, count, type and indices, so call[1] is the mode and
                // call[2] the point count.
                float[] y = new float[(Integer) call[2]];
                for (int i = 0; i < y.length; i++) {
                    // Reads the second of three floats per vertex, taking the first count vertices
                    // in buffer order rather than through the index list; the absolute get leaves
                    // the position unchanged.
                    y[i] = vertices.get(i * 3 + 1);
                }
                return y;
            }
        }
        // A frame that draws no line strip gives an empty array.
        return new float[0];
    }
}
