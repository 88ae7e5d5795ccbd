package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.ixbenor.slock.Phone.*;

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
    Host.pair(lock);
    MainActivity main = start();
    pick(main, "FrontDoor", "1234", "12345678");
    waitConnected(main);
    assertEquals(0, lock.lastCommand);
    assertEquals(R.drawable.smartlock_lock, image(main, R.id.imageView1));
    assertEquals("FrontDoor", text(main, R.id.textView1));
    assertTrue(menuOf(main).findItem(R.id.users).isEnabled());
    main.onBackPressed();
    mainController.pause().stop().destroy();
    assertEquals(31, lock.lastCommand);
    assertEquals("00:11:22:33:44:551234123456784107" + "01FrontDoor\n", file("dev.cfg"));
  }

  @Test
  public void unlockThenTheLockRelocksAndPushesItsState() throws Exception {
    StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");
    lock.flags |= 0x20;
    Host.pair(lock);
    MainActivity main = start();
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
    waitFor("relocked", () -> image(main, R.id.imageView1) == R.drawable.smartlock_lock);
    assertTrue(main.findViewById(R.id.button1).isEnabled());
  }
}
