// The start: Android's part, played by Robolectric. Pairs a stand-in lock the way a phone owner
// would, starts the app through its launcher intent and prints what the main screen shows.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package lock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /** Starts the launcher activity of the app's manifest, as Android does when its icon is tapped. */
  public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(main, launch).setup();
  }

  @Test
  public void start() throws Exception {
    Host.pair(new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678"));
    Activity main = launch().get();
    System.out.println("Main screen (" + main.getClass().getSimpleName() + ")");
    print(main.findViewById(android.R.id.content), "  ");
  }

  private static void print(View v, String indent) {
    if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f) {
      String line = indent + v.getResources().getResourceEntryName(v.getId()) + " " + v.getClass().getSimpleName()
          + (v.getVisibility() == View.VISIBLE ? "" : " hidden") + (v.isEnabled() ? "" : " disabled");
      if (v instanceof TextView) line += ": \"" + ((TextView) v).getText() + "\"";
      System.out.println(line);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
  }
}
