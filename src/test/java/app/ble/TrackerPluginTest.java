package app.ble;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.cyvitix.single_pager.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerPluginTest {

  @Test
  public void appStartsAndAnswersPlatformVersion() {
    DartSide dart = new DartSide();
    assertEquals("Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion", null));
  }
}
