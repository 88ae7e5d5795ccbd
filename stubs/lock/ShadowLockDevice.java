// Host part of the stand-in lock: every RFCOMM socket the app opens gets a fresh socket, served by
// the stand-in lock registered for that address on a thread of its own; an address with no lock
// can't be reached. Connects can be held until the screen is up, as a real link takes longer.
// As on Android 12 and later, opening a socket needs the Bluetooth connect permission.
package lock;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {
  private static final List<ShadowLockSocket> held = new ArrayList<>();
  private static boolean holding;
  @RealObject private BluetoothDevice device;

  /** Connects made from now on wait for {@link #releaseConnects()}. */
  public static synchronized void holdConnects() {
    holding = true;
  }

  public static synchronized void releaseConnects() {
    holding = false;
    for (ShadowLockSocket s : held) s.unblockConnect();
    held.clear();
  }

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
    if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT");
    }
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    ShadowLockSocket link = Shadow.extract(socket);
    StandInLock lock = StandInLock.at(device.getAddress());
    if (lock == null || !lock.inRange) {
      link.setConnectException(new IOException("no device at " + device.getAddress()));
      link.close();
      return socket;
    }
    synchronized (ShadowLockDevice.class) {
      if (holding) {
        link.blockConnect();
        held.add(link);
      }
    }
    Thread t = new Thread(() -> {
      try {
        lock.serve(link.toLock.in, link.toApp.out, () -> !link.closed);
      } catch (IOException ignored) {
        // the link is gone
      }
    }, "stand-in lock " + device.getAddress());
    t.setDaemon(true);
    t.start();
    return socket;
  }
}
