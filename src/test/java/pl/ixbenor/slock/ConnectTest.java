/*
 * Tests connecting to a lock. The first test picks and saves a lock and logs in. The second checks
 * that the Bluetooth connect permission is asked for before the device list and before a link. The
 * third covers an unlock, after which the lock relocks by itself and pushes its state. Each test
 * builds its own StandInLock, pairs it through Host and waits on the screen with Phone's helpers,
 * because replies from the link arrive over time.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.ixbenor.slock.Phone.*;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ListView;
import lock.Host;
import lock.StandInLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

  @Test
  public void pickSaveConnectAndLogIn() throws Exception {
    StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");
    MainActivity main = connected(lock);
    assertEquals(0, lock.lastCommand);
    assertEquals(R.drawable.smartlock_lock, image(main, R.id.imageView1));
    assertEquals("FrontDoor", text(main, R.id.textView1));
    // With the right admin code the Users item is enabled; the wrong admin code in the unlock test
    // leaves it disabled but keeps Log enabled.
    assertTrue(menuOf(main).findItem(R.id.users).isEnabled());
    main.onBackPressed();
    mainController.pause().stop().destroy();
    // The exit is only seen by the lock after the link work runs, so the test waits instead of
    // checking at once.
    waitFor("exit command", () -> lock.lastCommand == 31);
    // With one saved lock, dev.cfg holds the address, the PIN, the admin code, further fields and
    // the name, ended by a newline.
    assertEquals("00:11:22:33:44:551234123456784107" + "01FrontDoor\n", file("dev.cfg"));
  }

  @Test
  public void theBluetoothPermissionIsAskedForBeforeTheListAndTheLink() throws Exception {
    String permission = Manifest.permission.BLUETOOTH_CONNECT;
    StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");
    Host.pair(lock);
    // With the permission denied before start, the Settings list comes up empty and the permission
    // is requested.
    shadowOf(app()).denyPermissions(permission);
    MainActivity main = start();
    SetupActivity s = menu(main, R.id.setting, SetupActivity.class);
    assertEquals(0, ((ListView) s.findViewById(R.id.listDevice_set)).getCount());
    assertEquals(permission, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app()).grantPermissions(permission);
    // Robolectric does not call onRequestPermissionsResult by itself, so after granting, the test
    // delivers the result by hand.
    s.onRequestPermissionsResult(2, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
    pick(s, "FrontDoor", "1234", "12345678");
    waitConnected(main);
    main.onBackPressed();
    mainController.pause().stop().destroy();

    // On a later start with the permission denied again, the saved lock gets no link and the
    // permission is asked for once more.
    shadowOf(app()).denyPermissions(permission);
    MainActivity again = start();
    waitFor("no link", () -> text(again, R.id.textView2).equals(string(R.string.sts_no_response)));
    assertEquals(permission, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void unlockThenTheLockRelocksAndPushesItsState() throws Exception {
    StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");
    // Flag bit 0x20 is set before pairing; with it, the main screen is expected to show both the
    // key and the RFID icons on.
    lock.flags |= 0x20;
    Host.pair(lock);
    MainActivity main = start();
    // Logging in with a wrong admin code still connects, but without the admin menu items.
    pick(main, "FrontDoor", "1234", "00000000");
    waitConnected(main);
    assertEquals(string(R.string.pwr_sts_2) + " 100%", text(main, R.id.textView4));
    assertEquals(R.drawable.smartlock_key_on, image(main, R.id.imageView2));
    assertEquals(R.drawable.smartlock_rfid_on, image(main, R.id.imageView3));
    assertTrue(!menuOf(main).findItem(R.id.users).isEnabled() && menuOf(main).findItem(R.id.log).isEnabled());
    tap(main, R.id.button1);
    assertEquals(R.drawable.smartlock_unlock, image(main, R.id.imageView1));
    assertTrue(!main.findViewById(R.id.button1).isEnabled());
    assertTrue(text(main, R.id.textKey1).startsWith(string(R.string.log_txt_01)));
    // The lock relocks by itself, and the state it pushes restores the locked image and re-enables
    // button1.
    waitFor("relocked", () -> image(main, R.id.imageView1) == R.drawable.smartlock_lock);
    assertTrue(main.findViewById(R.id.button1).isEnabled());
  }
}
