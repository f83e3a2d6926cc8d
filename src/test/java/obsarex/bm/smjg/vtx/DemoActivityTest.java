package obsarex.bm.smjg.vtx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    @Test
    public void noSensor() {
        DemoActivity a = Robolectric.buildActivity(DemoActivity.class).setup().get();
        assertEquals("No Sensor!!!", a.namea.getText().toString());
    }
}
