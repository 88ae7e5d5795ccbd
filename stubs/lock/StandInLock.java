// Stand-in for the Bluetooth smart lock, a device these machines don't have. It is not the lock's
// firmware: it reads the app's 80-byte frames from an RFCOMM link, undoes their scrambling, checks
// the checksum and answers each command with a 144-byte reply worked out from what it holds
// (codes, users, keys, schedule, a 500-entry access log). See ../shared/STANDIN.md.
package lock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself by address for at(); serve then polls the link every 2 ms under the object's
 * lock, which presentCard also takes from another thread. In update mode it takes 65-byte firmware
 * pages, answering 0 or 1 to each, and leaves that mode once 128 are stored; otherwise it decodes
 * 80-byte frames and passes the command number and 32-byte payload to command, whose replies are
 * built by reply and sum. Login (command 0) picks the user that later log entries name. addLog
 * fills a 500-entry ring stamped in BCD from a clock that each frame's bytes 8 to 13 set. Public
 * fields such as answering, silentPage or badChecksum let a test make it misbehave.
 */
public class StandInLock {
  public static final int LOG_SIZE = 500;
  public static final long RELOCK_MS = 3000;
  private static final Map<String, StandInLock> LOCKS = new ConcurrentHashMap<>();

  public final String address;
  public String name;
  public String pin;
  public String adminCode;
  public int type = 0x41;
  public int firmware = 7;
  public int flags = 0x40 | 0x01;
  public int userLimit = 16;
  public final byte[][] users = new byte[16][];
  public int userActive, userAdmin;
  public final byte[][] keys = new byte[16][];
  public int keySet, keyActive;
  public byte[] schedule = new byte[32];
  public final byte[][] log = new byte[LOG_SIZE][];
  public int logWrite;
  public boolean logFull, logCleared;
  public boolean updateMode, programming, answering = true, inRange = true, badChecksum;
  public int pagesReceived, lastCommand = -1, rejectPage = -1;
  /** From this page on, pages get no answer. */
  public int silentPage = -1;
  /** The reply to this command stops after 100 of its 144 bytes. */
  public int shortReplyTo = -1;
  public final byte[] image = new byte[128 * 64];

  private LocalDateTime clock = LocalDateTime.of(2000, 1, 1, 0, 0);
  private long clockSetAt = System.nanoTime();
  private long unlockedAt;
  private int user = -1;
  private boolean admin;
  private OutputStream out;

  public StandInLock(String address, String name, String pin, String adminCode) {
    this.address = address;
    this.name = name;
    this.pin = pin;
    this.adminCode = adminCode;
    LOCKS.put(address, this);
  }

  public static StandInLock at(String address) {
    return LOCKS.get(address);
  }

  /** Serves one link until isOpen turns false and what was sent before is read: frames in, replies out. */
  public void serve(InputStream in, OutputStream out, java.util.function.BooleanSupplier isOpen) throws IOException {
    user = -1;
    admin = false;
    this.out = out;
    while (isOpen.getAsBoolean() || in.available() >= (updateMode ? 65 : 80)) {
      synchronized (this) {
        if (unlockedAt != 0 && System.nanoTime() - unlockedAt > RELOCK_MS * 1_000_000) {
          unlockedAt = 0;
          flags &= ~0x10;
          addLog(0, 0x80, new byte[8]);
          write(status(0));
        }
        if (updateMode && in.available() >= 65) {
          page(readFully(in, 65));
        } else if (!updateMode && in.available() >= 80) {
          byte[] frame = decode(readFully(in, 80));
          if (frame != null) {
            lastCommand = frame[5] & 0xFF;
            if (answering) {
              byte[] reply = command(frame[5] & 0xFF, Arrays.copyOfRange(frame, 32, 64));
              if (reply != null) write(lastCommand == shortReplyTo ? Arrays.copyOf(reply, 100) : reply);
            }
          }
        }
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** A card held to the reader while programming mode is on is enrolled in the first free slot. */
  public synchronized boolean presentCard(byte[] serial) {
    int slot = free(keys);
    if (!programming || slot < 0) return false;
    programming = false;
    keys[slot] = serial.clone();
    keySet |= 1 << slot;
    keyActive |= 1 << slot;
    addLog(slot, 0x40, serial);
    try {
      if (out != null) write(status(0));
    } catch (IOException ignored) {
      // no link open: the app sees the key at its next login
    }
    return true;
  }

  // Runs CodeBlock's scrambling backwards over bytes 32..79; null when the checksum is wrong.
  static byte[] decode(byte[] f) {
    int sum = 0;
    for (int i = 0; i < 80; i++) if (i != 15) sum += f[i];
    if ((byte) sum != f[15]) return null;
    byte[] a = new byte[16], b = new byte[16];
    for (int k = 0; k < 16; k++) {
      a[k] = f[31 - k];
      b[k] = (byte) ((f[16 + k] ^ a[k]) - a[k]);
    }
    byte fac = 0x55;
    for (int i = 32; i < 80; i++) {
      int k = i % 16;
      byte enc = f[i];
      f[i] = (byte) ((byte) ((a[k] ^ enc) + fac) ^ b[k]);
      fac = (byte) ((byte) (enc + b[k]) ^ a[k]);
    }
    return f;
  }

  private void setClock(byte[] f) {
    try {
      clock = LocalDateTime.of(2000 + bcd(f[8]), bcd(f[9]), bcd(f[10]), bcd(f[11]), bcd(f[12]), bcd(f[13]));
      clockSetAt = System.nanoTime();
    } catch (RuntimeException ignored) {
      // a frame with a date the clock can't take leaves the clock as it was
    }
  }

  private byte[] command(int cmd, byte[] p) {
    switch (cmd) {
      case 0:
        if (!hex(p, 0, 2).equals(pin)) return error(cmd, 0x02);
        byte[] id = Arrays.copyOfRange(p, 6, 14);
        user = find(users, id);
        if (user < 0) {
          user = free(users);
          if (user < 0 || user >= userLimit) return error(cmd, 0x0C);
          users[user] = id;
          userActive |= 1 << user;
        }
        if ((userActive & (1 << user)) == 0) return error(cmd, 0x0B);
        admin = hex(p, 2, 4).equals(adminCode);
        if (admin) userAdmin |= 1 << user;
        addLog(user, 0x00, id);
        return status(cmd);
      case 1:
        flags |= 0x10;
        unlockedAt = System.nanoTime();
        addLog(user, 0x01, users[user]);
        return status(cmd);
      case 3:
        programming = true;
        return status(cmd);
      case 4:
      case 5:
        int chosen = cmd == 4 ? keySet : word(p, 0);
        for (int k = 0; k < 16; k++) {
          if ((chosen & keySet & (1 << k)) == 0) continue;
          addLog(k, cmd == 4 ? 0x48 : 0x52, keys[k]);
          keys[k] = null;
          keySet &= ~(1 << k);
          keyActive &= ~(1 << k);
        }
        return status(cmd);
      case 6:
        keyActive = word(p, 0) & keySet;
        userActive = word(p, 2);
        flags = (flags & ~0x68) | (p[4] & 0x68);
        return status(cmd);
      case 7:
        return reply(cmd, 0, schedule);
      case 8:
        schedule = Arrays.copyOf(p, 32);
        flags = scheduled() ? flags | 0x08 : flags & ~0x08;
        return status(cmd);
      case 9:
        return logHeader(p);
      case 0x0A:
        byte[] entries = new byte[128];
        int from = position(p);
        for (int x = 0; x < 8; x++) {
          byte[] e = log[(from + x) % LOG_SIZE];
          if (e != null) System.arraycopy(e, 0, entries, 16 * x, 16);
        }
        return reply(cmd, 0, entries);
      case 11:
        pin = hex(p, 0, 2);
        adminCode = hex(p, 2, 4);
        return status(cmd);
      case 12:
        name = new String(p, 0, 8, java.nio.charset.StandardCharsets.US_ASCII);
        return status(cmd);
      case 13:
        if (!hex(p, 0, 2).equals(pin) || !hex(p, 2, 4).equals(adminCode)) return error(cmd, 0x04);
        Arrays.fill(users, null);
        userActive = userAdmin = 0;
        Arrays.fill(log, null);
        logWrite = 0;
        logFull = false;
        logCleared = true;
        return status(cmd);
      case 0x0E:
        updateMode = true;
        pagesReceived = 0;
        return status(cmd);
      case 31:
        return null;
      default:
        return error(cmd, 0x03);
    }
  }

  private boolean scheduled() {
    for (int x = 0; x < 28; x += 7) if (schedule[x] != 0) return true;
    return false;
  }

  // Command 9: log type 0 when the app's last entry matches the ring at its position, 1 when not,
  // 2 once after the log was cleared; payload = user ids (p[8] = 0) or key serials (p[8] = 16).
  private byte[] logHeader(byte[] p) {
    int logType = 1;
    byte[] e = log[position(p) % LOG_SIZE];
    if (e != null && e[13] == p[2] && e[14] == p[3] && e[15] == p[4] && e[12] == p[5] && e[11] == p[6] && e[10] == p[7]) logType = 0;
    if (logCleared) logType = 2;
    if (p[8] == 16) logCleared = false;
    byte[][] table = p[8] == 16 ? keys : users;
    byte[] ids = new byte[128];
    for (int x = 0; x < 16; x++) if (table[x] != null) System.arraycopy(table[x], 0, ids, 8 * x, 8);
    byte[] r = reply(9, 0, ids);
    r[11] = (byte) logType;
    r[12] = (byte) ((logWrite >> 8) | (logFull ? 0x80 : 0));
    r[13] = (byte) logWrite;
    return sum(r);
  }

  private void page(byte[] data) throws IOException {
    if (pagesReceived == silentPage) return;
    int sum = 0;
    for (int i = 0; i < 64; i++) sum += data[i];
    boolean ok = (byte) sum == data[64] && pagesReceived != rejectPage;
    if (ok) {
      System.arraycopy(data, 0, image, 64 * pagesReceived, 64);
      pagesReceived++;
    }
    out.write(ok ? 0 : 1);
    out.flush();
    if (ok && pagesReceived == 128) {
      firmware = image[6] & 0xFF;
      updateMode = false;
    }
  }

  private byte[] status(int cmd) {
    byte[] p = new byte[128];
    p[0] = (byte) keySet;
    p[1] = (byte) (keySet >> 8);
    p[4] = (byte) keyActive;
    p[5] = (byte) (keyActive >> 8);
    p[8] = (byte) userAdmin;
    p[9] = (byte) (userAdmin >> 8);
    p[12] = (byte) userActive;
    p[13] = (byte) (userActive >> 8);
    for (int b = 7, n = 1; b >= 1 && n <= (logFull ? LOG_SIZE : logWrite); b--, n++) {
      System.arraycopy(log[Math.floorMod(logWrite - n, LOG_SIZE)], 0, p, 16 * b, 16);
    }
    return reply(cmd, 0, p);
  }

  private byte[] error(int cmd, int err) {
    return reply(cmd, err, new byte[128]);
  }

  private byte[] reply(int cmd, int err, byte[] payload) {
    byte[] r = new byte[144];
    r[0] = (byte) err;
    r[1] = (byte) cmd;
    r[2] = (byte) 128;
    r[3] = (byte) firmware;
    r[4] = (byte) type;
    r[5] = (byte) (flags | (admin ? 0x80 : 0));
    int count = 0;
    for (byte[] u : users) if (u != null) count++;
    r[13] = (byte) count;
    r[14] = 112;
    System.arraycopy(payload, 0, r, 16, payload.length);
    return sum(r);
  }

  private byte[] sum(byte[] r) {
    int s = badChecksum ? 1 : 0;
    r[15] = 0;
    for (int i = 0; i < 144; i++) s += r[i];
    r[15] = (byte) s;
    return r;
  }

  private void addLog(int id, int type, byte[] serial) {
    LocalDateTime t = clock.plus(Duration.ofNanos(System.nanoTime() - clockSetAt));
    byte[] e = new byte[16];
    e[0] = (byte) id;
    e[1] = (byte) type;
    if (serial != null) System.arraycopy(serial, 0, e, 2, 8);
    int[] time = {t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100};
    for (int i = 0; i < 6; i++) e[10 + i] = (byte) ((time[i] / 10) * 16 + time[i] % 10);
    log[logWrite] = e;
    logWrite = (logWrite + 1) % LOG_SIZE;
    if (logWrite == 0) logFull = true;
  }

  private void write(byte[] r) throws IOException {
    out.write(r);
    out.flush();
  }

  private byte[] readFully(InputStream in, int n) throws IOException {
    byte[] b = new byte[n];
    for (int got = 0; got < n; ) got += in.read(b, got, n - got);
    if (n == 80) setClock(b);
    return b;
  }

  private static int find(byte[][] table, byte[] id) {
    for (int i = 0; i < table.length; i++) if (Arrays.equals(table[i], id)) return i;
    return -1;
  }

  private static int free(byte[][] table) {
    return find(table, null);
  }

  private static int word(byte[] p, int at) {
    return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
  }

  // log positions go big-endian, unlike the key and user words
  private static int position(byte[] p) {
    return (p[0] & 0xFF) << 8 | (p[1] & 0xFF);
  }

  private static String hex(byte[] p, int at, int n) {
    StringBuilder s = new StringBuilder();
    for (int i = at; i < at + n; i++) s.append(String.format("%02X", p[i]));
    return s.toString();
  }

  private static int bcd(byte b) {
    return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
  }
}
