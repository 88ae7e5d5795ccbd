/*
 * Tests the log screen. It covers downloading the log when the screen opens, newest-first order,
 * and saving to tab_1.log and tab_1.txt. It also covers reading only new entries on the next open,
 * filtering by tapping rows, renaming users and keys, the reset and long-press re-reads, and error
 * numbers after failed downloads. openLog counts the download as done once both button1 on the
 * main screen and btn_2_log are enabled again.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.ixbenor.slock.Phone.*;

import android.widget.ListView;
import lock.StandInLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
  /**
   * Matches a row's stamp: three two-digit date parts separated by dots, a space, an hh:mm:ss time
   * and a trailing space.
   */
  private static final String STAMP = "\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d ";
  private final StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");

  private static LogActivity openLog(MainActivity main) throws Exception {
    LogActivity log = menu(main, R.id.log, LogActivity.class);
    waitFor("download", () -> main.findViewById(R.id.button1).isEnabled() && log.findViewById(R.id.btn_2_log).isEnabled());
    return log;
  }

  private static String row(LogActivity log, int i) {
    return (String) ((ListView) log.findViewById(R.id.listEvent_log)).getItemAtPosition(i);
  }

  private static int rows(LogActivity log) {
    return ((ListView) log.findViewById(R.id.listEvent_log)).getCount();
  }

  @Test
  public void logIsDownloadedNewestFirstAndSavedThenOnlyNewEntriesAreRead() throws Exception {
    // One unlock cycle leaves three entries, with the system relock entry numbered 2 at the top
    // and entry 0 at the bottom.
    MainActivity main = connected(lock);
    tap(main, R.id.button1);
    waitFor("relocked", () -> image(main, R.id.imageView1) == R.drawable.smartlock_lock);
    LogActivity log = openLog(main);
    assertEquals(string(R.string.log_info_2), text(log, R.id.textView1_log));
    assertEquals(3, rows(log));
    assertTrue(row(log, 0), row(log, 0).matches(STAMP + "System\n2 " + string(R.string.log_txt_80)));
    assertTrue(row(log, 1).endsWith(string(R.string.log_name_2) + " 1\n1 " + string(R.string.log_txt_01)));
    assertTrue(row(log, 2).endsWith("\n0 " + string(R.string.log_txt_00)));
    log.onBackPressed();
    returned(log);
    assertTrue(file("tab_1.log").contains(string(R.string.log_txt_01)));
    // tab_1.txt is expected to end with 3 after trimming.
    assertTrue(file("tab_1.txt").trim().endsWith("3"));

    // The second open sends command 9 and still shows 3 rows, whereas the long press further down
    // sends 0x0A.
    log = openLog(main);
    assertEquals(9, lock.lastCommand);
    assertEquals(3, rows(log));
  }

  @Test
  public void tappingAnEntryFiltersByDeviceThenDateAndBackStepsBack() throws Exception {
    MainActivity main = connected(lock);
    enrol(main, lock, new byte[] {0x0F, 1, 1, 1, 1, 1, 1, 1}, 1);
    LogActivity log = openLog(main);
    assertEquals(2, rows(log));
    // The first tap keeps only the tapped entry's device, and both buttons are disabled while a
    // filter is on.
    tapRow(log, R.id.listEvent_log, 0);
    assertEquals(1, rows(log));
    assertTrue(row(log, 0).contains(string(R.string.log_name_1) + " 1\n"));
    assertTrue(!log.findViewById(R.id.btn_1_log).isEnabled() && !log.findViewById(R.id.btn_2_log).isEnabled());
    // The second tap also filters by date, and the header gains " + " and the first 8 characters
    // of the row.
    tapRow(log, R.id.listEvent_log, 0);
    assertEquals(1, rows(log));
    assertTrue(text(log, R.id.textView1_log).endsWith(" + " + row(log, 0).substring(0, 8)));
    // Each Back removes one filter; the second Back brings back both rows and enables the buttons.
    log.onBackPressed();
    assertEquals(1, rows(log));
    log.onBackPressed();
    assertEquals(2, rows(log));
    assertTrue(log.findViewById(R.id.btn_1_log).isEnabled() && log.findViewById(R.id.btn_2_log).isEnabled());
  }

  @Test
  public void usersAndKeysAreRenamedInTheLogAndSavedWithIt() throws Exception {
    MainActivity main = connected(lock);
    enrol(main, lock, new byte[] {0x0F, 1, 1, 1, 1, 1, 1, 1}, 1);
    LogActivity log = openLog(main);
    tap(log, R.id.btn_1_log);
    NameActivity names = opened(log, NameActivity.class);
    String[] renamed = {"Anna", "Card"};
    // Row 0 of the name list is the user and row 1 is the card, as the log rows checked below
    // show.
    for (int i = 0; i < 2; i++) {
      tapRow(names, R.id.listName_nam, i);
      type(names, R.id.editText1_nam, renamed[i]);
      tap(names, R.id.button1_nam);
    }
    assertFalse("save waits for a row", names.findViewById(R.id.button1_nam).isEnabled());
    tap(names, R.id.button2_nam);
    returned(names);
    assertTrue(row(log, 0).matches(STAMP + "Card\n.*"));
    assertTrue(row(log, 1).matches(STAMP + "Anna\n.*"));
    log.onBackPressed();
    returned(log);
    // The new names are kept in both tab_1.txt and tab_1.log.
    assertTrue(file("tab_1.txt").contains("\nAnna\n"));
    assertTrue(file("tab_1.log").contains(" Card\n"));
  }

  @Test
  public void resetReadsNewEntriesAndLongPressReadsAllAgain() throws Exception {
    MainActivity main = connected(lock);
    LogActivity log = openLog(main);
    assertEquals(1, rows(log));
    // Programming mode plus a presented card adds one entry that reset then reads as new.
    lock.programming = true;
    lock.presentCard(new byte[] {0x0F, 1, 1, 1, 1, 1, 1, 1});
    tap(log, R.id.btn_2_log);
    waitFor("re-read", () -> log.findViewById(R.id.btn_2_log).isEnabled());
    assertEquals(2, rows(log));
    assertTrue(row(log, 0).endsWith(string(R.string.log_txt_40)));
    log.findViewById(R.id.btn_2_log).performLongClick();
    // performLongClick does not go through tap, so the looper is run here by hand.
    idle();
    waitFor("read all", () -> log.findViewById(R.id.btn_2_log).isEnabled());
    assertEquals(2, rows(log));
    assertEquals(0x0A, lock.lastCommand);
  }

  @Test
  public void failedDownloadShowsItsErrorNumberAndKeepsTheOrder() throws Exception {
    MainActivity main = connected(lock);
    enrol(main, lock, new byte[] {0x0F, 1, 1, 1, 1, 1, 1, 1}, 1);
    LogActivity log = openLog(main);
    String newest = row(log, 0);
    // With the lock not answering, the download ends with error number 1 and the rows keep their
    // order.
    lock.answering = false;
    tap(log, R.id.btn_2_log);
    waitFor("download failed", () -> log.findViewById(R.id.btn_2_log).isEnabled());
    assertEquals(string(R.string.log_info_1) + " - 1", text(log, R.id.textView1_log));
    assertEquals(newest, row(log, 0));
    lock.answering = true;
    // A short reply to command 0x0A makes the long-press read fail with error number 6.
    lock.shortReplyTo = 0x0A;
    log.findViewById(R.id.btn_2_log).performLongClick();
    idle();
    waitFor("cut reply", () -> log.findViewById(R.id.btn_2_log).isEnabled());
    assertEquals(string(R.string.log_info_1) + " - 6", text(log, R.id.textView1_log));
  }
}
