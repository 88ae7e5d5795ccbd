/*
 * Tests the admin screens of the app (Settings, Users, Keys and Schedule) against one StandInLock
 * that each test instance creates. Each test first reaches a connected MainActivity. It then opens
 * a screen from the options menu, taps and types on it, and calls returned so the result reaches
 * MainActivity before anything is asserted. The checks cover both the fields of the lock and what
 * the main screen shows. The Settings test also restarts the app and checks what was saved in
 * dev.cfg.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.ixbenor.slock.Phone.*;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import java.lang.reflect.Method;
import lock.StandInLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
  /**
   * The lock is built from an address, a name, a PIN and an admin code; connected() logs in with
   * these same codes, so each test starts with admin rights.
   */
  private final StandInLock lock = new StandInLock("00:11:22:33:44:55", "FrontDoor", "1234", "12345678");

  /** Runs one of Settings' three-step code flows: current code, new code, new code again. */
  private static void changeCode(SetupActivity s, int button, int field, String current, String fresh) {
    tap(s, button);
    for (String code : new String[] {current, fresh, fresh}) {
      type(s, field, code);
      tap(s, button);
    }
  }

  /** Another phone registered at the lock before this one logs in. */
  private MainActivity connectedWithAnotherUser() throws Exception {
    // Slot 1 gets an id and bit 1 of userActive (0b10) marks it active, so the Users screen opens
    // with the second user's box ticked.
    lock.users[1] = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
    lock.userActive = 0b10;
    return connected(lock);
  }

  private static boolean checked(Activity a, int id) {
    return ((CheckBox) a.findViewById(id)).isChecked();
  }

  @Test
  public void settingsChangeCodesNamesVibrationQuickButtonsAndTheLockName() throws Exception {
    MainActivity main = connected(lock);
    SetupActivity s = menu(main, R.id.setting, SetupActivity.class);
    tap(s, R.id.button2_set);
    // The repeat 5679 does not match 5678, so the flow stops at the set_kod_2 prompt instead of
    // finishing.
    for (String code : new String[] {"1234", "5678", "5679"}) {
      type(s, R.id.editPIN_set, code);
      tap(s, R.id.button2_set);
    }
    assertEquals(string(R.string.set_kod_2), text(s, R.id.textView2_set));
    // After the mismatch only the new code and its repeat are asked again, not the current code.
    for (String code : new String[] {"5678", "5678"}) {
      type(s, R.id.editPIN_set, code);
      tap(s, R.id.button2_set);
    }
    // The PIN is checked on the lock only after saving and returned, since the result is applied
    // by MainActivity.
    tap(s, R.id.button1_set);
    returned(s);
    assertEquals("5678", lock.pin);
    assertEquals(string(R.string.nfo_ok_8), text(main, R.id.textView4));

    s = menu(main, R.id.setting, SetupActivity.class);
    changeCode(s, R.id.button3_set, R.id.editADM_set, "12345678", "CAFEBABE");
    tap(s, R.id.button1_set);
    returned(s);
    assertEquals("CAFEBABE", lock.adminCode);

    s = menu(main, R.id.setting, SetupActivity.class);
    // The rename is checked on the main screen title; the lock's own name is changed later through
    // the button4_set flow.
    tapRow(s, R.id.listDevice_set, row(s, R.id.listDevice_set, "FrontDoor"));
    type(s, R.id.editNAM_set, "Gate");
    tap(s, R.id.button5_set);
    tap(s, R.id.button1_set);
    returned(s);
    assertEquals("Gate", text(main, R.id.textView1));
    s = menu(main, R.id.setting, SetupActivity.class);
    tap(s, R.id.checkBox1_set);
    tap(s, R.id.button6_set);
    tap(s, R.id.button1_set);
    returned(s);
    assertEquals(string(R.string.txt_btn_speed), text(main, R.id.textView4));
    // The -1 default makes a missing DEVM entry fail the check instead of passing by chance.
    assertTrue(main.getPreferences(0).getBoolean("VIB", false));
    assertEquals(0, main.getPreferences(0).getInt("DEVM", -1));
    main.onBackPressed();
    mainController.pause().stop().destroy();
    // Destroying the activity leaves dev.cfg starting with the address, the new PIN and admin
    // code, further fields, and the new name.
    assertTrue(file("dev.cfg").startsWith("00:11:22:33:44:555678CAFEBABE410701Gate"));

    // After the restart the saved lock is listed under its new name, and logging in needs the new
    // PIN and admin code.
    main = start();
    pick(main, "Gate", "5678", "CAFEBABE");
    waitConnected(main);
    s = menu(main, R.id.setting, SetupActivity.class);
    changeCode(s, R.id.button4_set, R.id.editPAR_set, "CAFEBABE", "NEWNAME1");
    tap(s, R.id.button1_set);
    returned(s);
    assertEquals("NEWNAME1", lock.name);
    assertEquals(string(R.string.nfo_ok_9), text(main, R.id.textView4));
    assertEquals(string(R.string.sts_disc), text(main, R.id.textView2));
  }

  @Test
  public void usersAreDisabledFlaggedAndCleared() throws Exception {
    MainActivity main = connectedWithAnotherUser();
    UserActivity u = menu(main, R.id.users, UserActivity.class);
    assertTrue(checked(u, R.id.cbx_2_usr));
    // The first user's box cannot be changed, so only other users can be unticked.
    assertFalse(u.findViewById(R.id.cbx_1_usr).isEnabled());
    tap(u, R.id.cbx_2_usr);
    tap(u, R.id.cbx_hmn_adm);
    tap(u, R.id.btn_1_usr);
    returned(u);
    // Unticking user 2 and ticking cbx_hmn_adm leaves only bit 0 of userActive set and bit 0x08 of
    // flags on, and the main screen switches its icon.
    assertEquals(6, lock.lastCommand);
    assertEquals(0b01, lock.userActive);
    assertEquals(0x08, lock.flags & 0x08);
    assertEquals(R.drawable.smartlock_hmn_on, image(main, R.id.imageView4));

    u = menu(main, R.id.users, UserActivity.class);
    assertFalse(checked(u, R.id.cbx_2_usr));
    // btn_2_usr followed by save empties users[0], after which the app reports nfo_ok_10 and shows
    // itself disconnected.
    tap(u, R.id.btn_2_usr);
    tap(u, R.id.btn_1_usr);
    returned(u);
    assertEquals(13, lock.lastCommand);
    assertEquals(null, lock.users[0]);
    assertEquals(string(R.string.nfo_ok_10), text(main, R.id.textView4));
    assertEquals(string(R.string.sts_disc), text(main, R.id.textView2));
  }

  @Test
  public void keysAreProgrammedDeactivatedAndDeleted() throws Exception {
    MainActivity main = connected(lock);
    // Two cards are enrolled in slots 1 and 2 so the Keys screen has two boxes to work with.
    enrol(main, lock, new byte[] {0x0F, 1, 1, 1, 1, 1, 1, 1}, 1);
    enrol(main, lock, new byte[] {0x0F, 2, 2, 2, 2, 2, 2, 2}, 2);
    KeyActivity k = menu(main, R.id.key, KeyActivity.class);
    assertTrue(checked(k, R.id.checkBox2_key));
    // Each enrolled key starts ticked and is labelled with log_name_1 followed by its slot number.
    assertEquals(string(R.string.log_name_1) + " 2", text(k, R.id.checkBox2_key));
    tap(k, R.id.checkBox1_key);
    tap(k, R.id.button5_key);
    returned(k);
    // With key 1 unticked, only bit 1 of keyActive stays set.
    assertEquals(0b10, lock.keyActive);

    k = menu(main, R.id.key, KeyActivity.class);
    assertFalse(checked(k, R.id.checkBox1_key));
    // A second tap on button4_key leaves nothing to save, so the save button is disabled until a
    // box is changed.
    tap(k, R.id.button4_key);
    tap(k, R.id.button4_key);
    assertFalse(k.findViewById(R.id.button5_key).isEnabled());
    tap(k, R.id.checkBox2_key);
    tap(k, R.id.button5_key);
    returned(k);
    assertEquals(5, lock.lastCommand);
    assertEquals(0b01, lock.keySet);

    k = menu(main, R.id.key, KeyActivity.class);
    // A single tap on button4_key followed by save empties keySet, unlike the double tap above.
    tap(k, R.id.button4_key);
    tap(k, R.id.button5_key);
    returned(k);
    assertEquals(4, lock.lastCommand);
    assertEquals(0, lock.keySet);
    assertEquals(string(R.string.nfo_ok_4), text(main, R.id.textView4));
  }

  /** Turns an hour picker to the hour, as a user's swipe does. */
  private static void hour(Activity a, int picker, int value) throws Exception {
    // NumberPicker.setValue does not notify the value-change listener; the private
    // setValueInternal with true does, as a swipe would.
    Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
    set.setAccessible(true);
    set.invoke(a.findViewById(picker), value, true);
  }

  @Test
  public void scheduleIsReadEditedAndWrittenBack() throws Exception {
    // Byte 28 is set on the lock before login so that the schedule read at opening finds one entry
    // already taken.
    lock.schedule[28] = 0x01;
    MainActivity main = connectedWithAnotherUser();
    ScheduleActivity s = menu(main, R.id.schedule, ScheduleActivity.class);
    assertEquals(7, lock.lastCommand);
    // days, hours, and the list row picked first (slot 4 before slot 3)
    int[][] slots = {{R.id.checkBox1_shd, 8, 16, 0}, {R.id.checkBox2_shd, 9, 17, 0}, {R.id.checkBox3_shd, 10, 18, 4}, {R.id.checkBox4_shd, 11, 19, 0}};
    for (int[] slot : slots) {
      // Only the third slot picks a list row before its day box is ticked.
      if (slot[3] > 0) tapRow(s, R.id.list_task_shd, slot[3]);
      tap(s, slot[0]);
      tap(s, R.id.checkBox12_shd);
      hour(s, R.id.picker_1_shd, slot[1]);
      hour(s, R.id.picker_2_shd, slot[2]);
      tap(s, R.id.button1_shd);
    }
    // After four slots plus the entry read from the lock, one more attempt leaves the add button
    // disabled.
    tap(s, R.id.checkBox12_shd);
    assertFalse("all slots are taken", s.findViewById(R.id.button1_shd).isEnabled());
    // Row 0 is picked and changed before button3_shd writes the whole schedule back.
    tapRow(s, R.id.list_task_shd, 0);
    tap(s, R.id.checkBox12_shd);
    tap(s, R.id.button1_shd);
    tap(s, R.id.button3_shd);
    returned(s);
    assertEquals(8, lock.lastCommand);
    // Entries start at bytes 0, 7, 14, 21 and 28; byte 28 keeps the value the lock already held.
    assertEquals(0x01, lock.schedule[0]);
    assertEquals(0x16, lock.schedule[6]);
    assertEquals(0x02, lock.schedule[7]);
    assertEquals(0x08, lock.schedule[14]);
    assertEquals(0x04, lock.schedule[21]);
    assertEquals(0x01, lock.schedule[28]);
    assertEquals(0x02, lock.schedule[30] & 0x02);

    s = menu(main, R.id.schedule, ScheduleActivity.class);
    android.widget.ListView list = s.findViewById(R.id.list_task_shd);
    // A row shows the hours, the day, the key line with she_txt_no and the access line, joined by
    // newlines.
    assertEquals("08:00 - 16:00 - Mon\nK: " + string(R.string.she_txt_no) + "\nA: 2", list.getItemAtPosition(1));
    // button2_shd followed by writing back empties byte 0 on the lock.
    tap(s, R.id.button2_shd);
    tap(s, R.id.button3_shd);
    returned(s);
    assertEquals(0, lock.schedule[0]);
  }
}
