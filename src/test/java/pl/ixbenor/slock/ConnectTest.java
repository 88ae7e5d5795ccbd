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
    SetupActivity setup = menu(main, R.id.setting, SetupActivity.class);
    tapRow(setup, R.id.listDevice_set, 0);
    type(setup, R.id.setPIN_set, "1234");
    type(setup, R.id.setADM_set, "12345678");
    tap(setup, R.id.button1_set);
    returned(setup);
    waitFor("login", () -> text(main, R.id.textView2).equals(string(R.string.sts_conn)) && main.findViewById(R.id.button1).isEnabled());
    assertEquals(0, lock.lastCommand);
    assertEquals("FrontDoor", text(main, R.id.textView1));
    assertTrue(menuOf(main).findItem(R.id.users).isEnabled());
    main.onBackPressed();
    mainController.pause().stop().destroy();
    assertEquals(31, lock.lastCommand);
    assertEquals("00:11:22:33:44:551234123456784107" + "01FrontDoor\n", file("dev.cfg"));
  }
}
