/*
 * Tests the Info screen and the firmware update screen. savedButNotConnected makes the
 * saved-but-unlinked state by connecting once, then restarting while the lock is out of range
 * until no response shows, then putting the lock back in range. firmware() goes from Info to Firm,
 * puts the lock into update mode, runs the transfer, and returns once the finish button is
 * enabled. The tests then check either success through updatedAndRestarted, or failure caused by a
 * rejected page or a page the lock does not answer.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.ixbenor.slock.Phone.*;

import android.content.Intent;
import android.widget.ProgressBar;
import lock.StandInLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoFirmwareTest {
  private final StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");

  /** Connected as admin, then a restart while the lock is out of reach: a saved lock, no link. */
  private MainActivity savedButNotConnected() throws Exception {
    MainActivity main = connected(lock);
    main.onBackPressed();
    mainController.pause().stop().destroy();
    lock.inRange = false;
    MainActivity again = start();
    waitFor("no response", () -> text(again, R.id.textView2).equals(string(R.string.sts_no_response)));
    // The lock is back in range only after the failed link, so the later firmware steps can reach
    // it.
    lock.inRange = true;
    return again;
  }

  @Test
  public void infoShowsTheLockAndAppVersionsAndOpensPrivacy() throws Exception {
    MainActivity main = connected(lock);
    InfoActivity info = menu(main, R.id.info, InfoActivity.class);
    // The lock version is expected as 1.7 and the app version as 2.2.9.
    assertEquals(string(R.string.nfo_txt_5A) + " (v 1.7)", text(info, R.id.textView5_nfo));
    assertEquals(string(R.string.nfo_txt_8) + " 2.2.9", text(info, R.id.textView4_nfo));
    assertTrue(info.findViewById(R.id.button2_nfo).isEnabled());
    tap(info, R.id.button3_nfo);
    PrivacyActivity privacy = opened(info, PrivacyActivity.class);
    assertEquals(string(R.string.prv_txt_1), text(privacy, R.id.textView1_prv));
    tap(privacy, R.id.button1_prv);
    returned(privacy);
    tap(info, R.id.button1_nfo);
    returned(info);

    // With no link the lock version text becomes nfo_txt_4, yet the firmware button stays enabled,
    // which the update-mode test relies on.
    info = menu(savedButNotConnected(), R.id.info, InfoActivity.class);
    assertEquals(string(R.string.nfo_txt_4), text(info, R.id.textView5_nfo));
    assertTrue(info.findViewById(R.id.button2_nfo).isEnabled());
  }

  private FirmActivity firmware(MainActivity main) throws Exception {
    InfoActivity info = menu(main, R.id.info, InfoActivity.class);
    tap(info, R.id.button2_nfo);
    FirmActivity firm = opened(info, FirmActivity.class);
    // The current version is 1.7 and the available one is 1.8.
    assertEquals("1.7", text(firm, R.id.textView5_frm));
    assertEquals("1.8", text(firm, R.id.textView7_frm));
    // btn_1_frm puts the lock into update mode, and btn_2_frm is enabled once the lock is ready.
    tap(firm, R.id.btn_1_frm);
    waitFor("ready", () -> firm.findViewById(R.id.btn_2_frm).isEnabled());
    assertEquals(string(R.string.frm_txt_9), text(firm, R.id.textView8_frm));
    assertTrue(lock.updateMode);
    tap(firm, R.id.btn_2_frm);
    waitFor("transfer ended", () -> firm.findViewById(R.id.btn_3_frm).isEnabled());
    return firm;
  }

  private void updatedAndRestarted(FirmActivity firm) {
    assertEquals(string(R.string.frm_txt_14), text(firm, R.id.textView8_frm));
    // After a full transfer the progress bar stands at 127 and lock.firmware reads 8, whereas a
    // rejected page leaves it at 7.
    assertEquals(127, ((ProgressBar) firm.findViewById(R.id.progress_frm_1)).getProgress());
    assertEquals(8, lock.firmware);
    tap(firm, R.id.btn_3_frm);
    // Finishing starts MainActivity with EXIT and CLEAR_TOP; since the lock is out of range, the
    // MainActivity built from that intent is already finishing.
    Intent restart = shadowOf(firm).getNextStartedActivity();
    assertTrue(restart.getBooleanExtra("EXIT", false));
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    lock.inRange = false; // it restarts on its new image
    assertTrue(Robolectric.buildActivity(MainActivity.class, restart).setup().get().isFinishing());
  }

  @Test
  public void firmwareUpdateWhileConnected() throws Exception {
    FirmActivity firm = firmware(connected(lock));
    assertEquals(0x0E, lock.lastCommand);
    updatedAndRestarted(firm);
  }

  @Test
  public void firmwareUpdateOfALockWaitingInUpdateMode() throws Exception {
    MainActivity main = savedButNotConnected();
    // The lock waits in update mode while unlinked, and firmware() still goes through the same
    // steps.
    lock.updateMode = true;
    updatedAndRestarted(firmware(main));
  }

  @Test
  public void rejectedPageShowsTransferFailed() throws Exception {
    lock.rejectPage = 5;
    FirmActivity firm = firmware(connected(lock));
    assertEquals(string(R.string.frm_txt_13), text(firm, R.id.textView8_frm));
    assertEquals(7, lock.firmware);
    // After the failure the transfer cannot be started again from btn_2_frm.
    assertFalse(firm.findViewById(R.id.btn_2_frm).isEnabled());
  }

  @Test
  public void unansweredPageShowsTransferFailed() throws Exception {
    lock.silentPage = 5;
    FirmActivity firm = firmware(connected(lock));
    assertEquals(string(R.string.frm_txt_13), text(firm, R.id.textView8_frm));
    // A page left unanswered stops the progress bar at 4.
    assertEquals(4, ((ProgressBar) firm.findViewById(R.id.progress_frm_1)).getProgress());
  }
}
