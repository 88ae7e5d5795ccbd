/*
 * Pairs two locks and connects to FrontDoor, then leaves through the exit menu item, which saves
 * tab_1.txt beginning with the phone id in upper case. On the next start the saved lock reconnects
 * by itself, and the test switches to BackDoor through Settings. A third start shows quick buttons
 * for both saved locks, and tapping the second one connects to BackDoor.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.ixbenor.slock.Phone.*;

import android.view.View;
import lock.Host;
import lock.ShadowLockDevice;
import lock.StandInLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

  @Test
  public void savedLocksComeBackAtStartAndQuickButtonsSwitchBetweenThem() throws Exception {
    StandInLock front = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");
    StandInLock back = new StandInLock("00:11:22:33:44:66", "BackDoor", "4321", "87654321");
    Host.pair(front, back);
    MainActivity main = start();
    pick(main, "FrontDoor", "1234", "12345678");
    waitConnected(main);
    // Exit opens no screen, so no screen class is passed.
    menu(main, R.id.exit, null);
    mainController.pause().stop().destroy();
    waitFor("exit command", () -> front.lastCommand == 31);
    assertTrue(file("tab_1.txt").startsWith(Host.PHONE_ID.toUpperCase()));

    // Connects are held while the activity starts and released afterwards, so the reconnect shows
    // up only through waitConnected.
    ShadowLockDevice.holdConnects();
    MainActivity again = start();
    ShadowLockDevice.releaseConnects();
    waitConnected(again);
    assertEquals("FrontDoor", text(again, R.id.textView1));
    pick(again, "BackDoor", "4321", "87654321");
    waitConnected(again);
    assertEquals("BackDoor", text(again, R.id.textView1));
    again.onBackPressed();
    mainController.pause().stop().destroy();

    MainActivity third = start();
    assertEquals(View.VISIBLE, third.findViewById(R.id.panel_dev).getVisibility());
    assertEquals("FrontDoor", text(third, R.id.textDev1));
    assertEquals("BackDoor", text(third, R.id.textDev2));
    // With two saved locks the third quick button stays invisible.
    assertEquals(View.INVISIBLE, third.findViewById(R.id.imgButton3).getVisibility());
    tap(third, R.id.imgButton2);
    waitConnected(third);
    assertEquals("BackDoor", text(third, R.id.textView1));
    assertEquals(0, back.lastCommand);
  }
}
