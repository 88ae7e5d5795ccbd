/*
 * Checks the main screen of a fresh install with ANDROID_ID set to Host.PHONE_ID: without dev.cfg
 * it shows file_err_1, the default device text and not-connected; once an empty dev.cfg exists,
 * the next start shows bt_status instead.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static pl.ixbenor.slock.Phone.*;

import android.provider.Settings;
import java.io.File;
import lock.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

  @Test
  public void freshInstallShowsFirstStartState() throws Exception {
    Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, Host.PHONE_ID);
    MainActivity main = start();
    assertEquals(string(R.string.file_err_1), text(main, R.id.textView4));
    assertEquals(string(R.string.txt_device), text(main, R.id.textView1));
    assertEquals(string(R.string.sts_no_connect), text(main, R.id.textView2));
    new File(app().getFilesDir(), "dev.cfg").createNewFile();
    main = start();
    assertEquals(string(R.string.bt_status), text(main, R.id.textView4));
  }
}
