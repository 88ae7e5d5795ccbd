// Host part: what a phone owner does outside the app before using it - Bluetooth on, the lock
// paired under its name, the Bluetooth permission granted, and the phone's ANDROID_ID.
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;

public class Host {
  public static final String PHONE_ID = "0123456789abcdef";

  public static void pair(StandInLock... locks) {
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    Set<BluetoothDevice> bonded = new HashSet<>();
    for (StandInLock lock : locks) {
      BluetoothDevice device = adapter.getRemoteDevice(lock.address);
      shadowOf(device).setName(lock.name);
      shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
      bonded.add(device);
    }
    shadowOf(adapter).setBondedDevices(bonded);
  }
}
