/*
 * Static helpers that act like a user on a Robolectric-run app: starting through StartApp.launch,
 * opening menu screens, tapping, typing and waiting. Each screen made by opened() is kept in a map
 * with its parent and start intent until returned() passes its result back, so every opened screen
 * must be closed through returned once. Replies from the lock come in over time, so waitFor moves
 * the main looper's clock forward in 100 ms steps and sleeps briefly between checks, giving up
 * after 20 s.
 */
package pl.ixbenor.slock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import lock.Host;
import lock.StandInLock;
import lock.StartApp;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Drives the app as a user does: the launcher start, taps, typing, Back, and waiting for the screen. */
class Phone {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Holds the controller of the latest start; tests call pause().stop().destroy() on it to end the
   * app before a restart.
   */
  static ActivityController<? extends Activity> mainController;

  static MainActivity start() throws Exception {
    mainController = StartApp.launch();
    return (MainActivity) mainController.get();
  }

  /** Settings: picks a paired lock from the list by its name, types its codes and saves. */
  static void pick(MainActivity main, String name, String pin, String admin) throws Exception {
    pick(menu(main, R.id.setting, SetupActivity.class), name, pin, admin);
  }

  static void pick(SetupActivity setup, String name, String pin, String admin) {
    // The row is found by substring, so when one lock's name is contained in another's row, the
    // first matching row wins.
    tapRow(setup, R.id.listDevice_set, row(setup, R.id.listDevice_set, name));
    type(setup, R.id.setPIN_set, pin);
    type(setup, R.id.setADM_set, admin);
    tap(setup, R.id.button1_set);
    returned(setup);
  }

  /** A lock paired and connected through Settings with its admin code. */
  static MainActivity connected(StandInLock lock) throws Exception {
    Host.pair(lock);
    MainActivity main = start();
    pick(main, lock.name, lock.pin, lock.adminCode);
    waitConnected(main);
    return main;
  }

  /** Keys: starts programming mode, then the card is held to the lock's reader and lands in the slot. */
  static void enrol(MainActivity main, StandInLock lock, byte[] card, int slot) throws Exception {
    KeyActivity k = menu(main, R.id.key, KeyActivity.class);
    // button3_key followed by button5_key starts programming mode, confirmed on the main screen by
    // nfo_ok_3.
    tap(k, R.id.button3_key);
    tap(k, R.id.button5_key);
    returned(k);
    assertEquals(string(R.string.nfo_ok_3), text(main, R.id.textView4));
    assertTrue(lock.presentCard(card));
    // The enrolment counts as done once textKey1 ends with log_name_1 and the slot number.
    waitFor("key on the main screen", () -> text(main, R.id.textKey1).endsWith(string(R.string.log_name_1) + " " + slot));
  }

  static void waitConnected(MainActivity main) throws InterruptedException {
    // The status text alone is not enough; button1 must also be enabled.
    waitFor("connected", () -> text(main, R.id.textView2).equals(string(R.string.sts_conn)) && main.findViewById(R.id.button1).isEnabled());
  }

  static int image(Activity a, int id) {
    // Gives the resource id the drawable was made from, so tests can compare it with R.drawable
    // ids.
    return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /** Taps an options-menu item of MainActivity, which must be enabled, and opens the screen it starts. */
  static <T extends Activity> T menu(MainActivity main, int item, Class<T> screen) throws Exception {
    // Calling onOptionsItemSelected directly would bypass a disabled item, so enabled is asserted
    // first.
    assertTrue("menu item enabled", menuOf(main).findItem(item).isEnabled());
    main.onOptionsItemSelected(menuOf(main).findItem(item));
    // A null screen is for items that start nothing, such as exit.
    return screen == null ? null : opened(main, screen);
  }

  static Menu menuOf(MainActivity main) throws Exception {
    // MainActivity's private menu field is read by reflection.
    Field f = MainActivity.class.getDeclaredField("menu");
    f.setAccessible(true);
    return (Menu) f.get(main);
  }

  static <T extends Activity> T opened(Activity parent, Class<T> screen) {
    // Takes the next startActivityForResult intent and builds and sets up the child screen with
    // it.
    IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
    T child = Robolectric.buildActivity(screen, started.intent).setup().get();
    children.put(child, new Object[] {parent, started});
    return child;
  }

  private static final java.util.Map<Activity, Object[]> children = new java.util.HashMap<>();

  /** Hands a finished screen's result back to the screen that opened it. */
  static void returned(Activity child) {
    assertTrue("screen finished", child.isFinishing());
    // A screen not made by opened() has no entry here, so from is null and the next line throws.
    Object[] from = children.remove(child);
    Activity parent = (Activity) from[0];
    // Sends back the original intent with the child's result code and data, then runs the looper
    // so the work it posts is done.
    shadowOf(parent).receiveResult(((IntentForResult) from[1]).intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    idle();
  }

  static void tap(Activity a, int id) {
    View v = a.findViewById(id);
    // Fails with the view's resource name, so a test cannot click a disabled control.
    assertTrue("enabled: " + a.getResources().getResourceEntryName(id), v.isEnabled());
    v.performClick();
    idle();
  }

  static void tapRow(Activity a, int list, int row) {
    ListView l = a.findViewById(list);
    assertTrue("list enabled", l.isEnabled());
    // Passes a null view and uses the position as the row id too.
    l.performItemClick(null, row, row);
    idle();
  }

  static int row(Activity a, int list, String part) {
    ListView l = a.findViewById(list);
    for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i).toString().contains(part)) return i;
    throw new AssertionError("no row with " + part);
  }

  /**
   * setText does not run the looper; the next tap does.
   */
  static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static String string(int id) {
    return app().getString(id);
  }

  static void idle() {
    // Runs the tasks due on the main looper without moving its clock; waitFor moves the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets time pass on the screen (timers, posted work) and on the link until the condition holds. */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // The deadline uses wall-clock time, and the 20 ms sleep lets the link's other threads run
    // between looper steps.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      Thread.sleep(20);
    }
    // The condition is checked once more after the loop, so a timeout fails with its message.
    assertTrue("timed out waiting for " + what, condition.getAsBoolean());
  }

  static String file(String name) throws Exception {
    // Decodes with the platform default charset.
    return new String(Files.readAllBytes(new File(app().getFilesDir(), name).toPath()));
  }
}
