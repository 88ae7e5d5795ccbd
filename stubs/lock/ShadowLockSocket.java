// Host part of the stand-in lock: an RFCOMM socket whose two directions are plain byte queues, so
// that neither end depends on which thread wrote or read last (Java pipes do).
package lock;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Carries bytes between app and lock thread in one queue per direction. close only sets a flag;
 * unlike Android's BluetoothSocket, it leaves a read waiting on an empty queue blocked.
 */
@Implements(BluetoothSocket.class)
public class ShadowLockSocket extends ShadowBluetoothSocket {
  final Queue toLock = new Queue();
  final Queue toApp = new Queue();
  volatile boolean closed;

  @Implementation
  @Override
  protected InputStream getInputStream() {
    return toApp.in;
  }

  @Implementation
  @Override
  protected OutputStream getOutputStream() {
    return toLock.out;
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    closed = true;
    super.close();
  }

  static class Queue {
    private final java.util.ArrayDeque<Byte> bytes = new java.util.ArrayDeque<>();

    final OutputStream out = new OutputStream() {
      @Override
      public void write(int b) {
        synchronized (bytes) {
          bytes.add((byte) b);
          bytes.notifyAll();
        }
      }
    };

    final InputStream in = new InputStream() {
      @Override
      public int read() throws IOException {
        synchronized (bytes) {
          while (bytes.isEmpty()) {
            try {
              bytes.wait();
            } catch (InterruptedException e) {
              throw new IOException(e);
            }
          }
          return bytes.poll() & 0xFF;
        }
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        b[off] = (byte) read();
        int n = 1;
        synchronized (bytes) {
          while (n < len && !bytes.isEmpty()) b[off + n++] = bytes.poll();
        }
        return n;
      }

      @Override
      public int available() {
        synchronized (bytes) {
          return bytes.size();
        }
      }
    };
  }
}
