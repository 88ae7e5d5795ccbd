/*
 * Each failed login pairs one StandInLock, picks it in Settings with the given PIN, and waits
 * until textView4 shows the expected message before checking the status line. The cases are a
 * wrong PIN, a silent lock, a bad checksum, no room for a new user, and this phone's id already in
 * a slot but not active. The unreachable lock is checked only by its status line.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static pl.ixbenor.slock.Phone.*;

import lock.Host;
import lock.StandInLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

  private void failsWith(StandInLock lock, String pin, int message, int status) throws Exception {
    Host.pair(lock);
    MainActivity main = start();
    pick(main, lock.name, pin, lock.adminCode);
    waitFor("error shown", () -> text(main, R.id.textView4).equals(string(message)));
    assertEquals(string(status), text(main, R.id.textView2));
  }

  @Test
  public void wrongPinShowsItsMessageAndDisconnects() throws Exception {
    // The lock's PIN is 1234, so the PIN 9999 is wrong.
    failsWith(new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678"), "9999", R.string.nfo_err_txt_6, R.string.sts_disc);
  }

  @Test
  public void unreachableLockShowsNoResponse() throws Exception {
    StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");
    lock.inRange = false;
    Host.pair(lock);
    MainActivity main = start();
    pick(main, "FrontDoor", "1234", "12345678");
    waitFor("no response", () -> text(main, R.id.textView2).equals(string(R.string.sts_no_response)));
  }

  @Test
  public void silentGarbledDisabledOrFullLockShowsItsMessage() throws Exception {
    // Each lock in this test has its own address and name, so pick finds each one by name in
    // Settings' list.
    StandInLock silent = new StandInLock("00:11:22:33:44:55", "Silent", "1234", "12345678");
    silent.answering = false;
    failsWith(silent, "1234", R.string.nfo_err_txt_3, R.string.sts_disc);
    StandInLock garbled = new StandInLock("00:11:22:33:44:58", "Garbled", "1234", "12345678");
    garbled.badChecksum = true;
    failsWith(garbled, "1234", R.string.nfo_err_txt_5, R.string.sts_disc);
    StandInLock full = new StandInLock("00:11:22:33:44:56", "Full", "1234", "12345678");
    // A user limit of 0 leaves no room for this phone as a new user.
    full.userLimit = 0;
    failsWith(full, "1234", R.string.nfo_err_txt_8, R.string.sts_disc);
    StandInLock disabled = new StandInLock("00:11:22:33:44:57", "Disabled", "1234", "12345678");
    // Slot 0 holds this phone's id, read as a hex number and turned into bytes, while userActive
    // keeps no bit for it.
    disabled.users[0] = new java.math.BigInteger(Host.PHONE_ID, 16).toByteArray();
    failsWith(disabled, "1234", R.string.nfo_err_txt_7, R.string.sts_disc);
  }
}
