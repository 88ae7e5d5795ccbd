package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

  @Test
  public void freshInstallShowsFirstStartState() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends MainActivity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
    MainActivity main = Robolectric.buildActivity(start, launch).setup().get();
    assertEquals(app.getString(R.string.file_err_1), text(main, R.id.textView4));
    assertEquals(app.getString(R.string.txt_device), text(main, R.id.textView1));
    assertEquals(app.getString(R.string.sts_no_connect), text(main, R.id.textView2));
    new File(app.getFilesDir(), "dev.cfg").createNewFile();
    main = Robolectric.buildActivity(start, launch).setup().get();
    assertEquals(app.getString(R.string.bt_status), text(main, R.id.textView4));
  }

  private static String text(MainActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }
}
