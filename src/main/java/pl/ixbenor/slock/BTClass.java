/*
 * Builds frames and exchanges them with a device over the Bluetooth socket kept in
 * MainActivity.BS, which every method here reaches through static calls. Send and SendRead pass a
 * command code and 32 payload bytes to CodeBlock, which fills the shared 80-byte bufor; SendPack
 * then drains stale input and writes the frame, and ReadPack collects a reply into the shared
 * rxbuf. SendRaw and SendReadRaw skip the framing and write the caller's bytes as they are.
 * Because bufor and rxbuf are static, a frame must be sent before the next CodeBlock call rewrites
 * it, and rxbuf holds only the latest reply.
 */
package pl.ixbenor.slock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.security.SecureRandom;

public class BTClass
{
  private static final byte IDFCT0 = (byte)0xE5;
  private static final byte IDFCT1 = (byte)0x85;
  private static final byte IDFCT2 = (byte)0xB3;
  private static final byte IDDEV0 = (byte)0x03;
  private static final byte IDDEV1 = (byte)0x01;
  private static final byte IDDEV2 = (byte)0x41;
  private static String userNM;
  private static boolean wsk_rx;

  /**
   * Reply buffer filled by ReadPack; its 144 bytes match the size SendRead and OnlyRead ask for,
   * and callers read results such as rxbuf[0] straight from it.
   */
  public static byte[] rxbuf = new byte[144];
  /**
   * Outgoing frame, rewritten in full by each CodeBlock call.
   */
  private static byte[] bufor = new byte[80];
  /**
   * kluczA and kluczB are recomputed from the frame's bytes 16..31 on every CodeBlock call; kluczK
   * is set in CodeBlock before either is derived.
   */
  private static byte[] kluczA = new byte[16];
  private static byte[] kluczB = new byte[16];
  private static byte[] kluczK = new byte[16];


  // Builds the 80-byte command frame in bufor: header, BCD date/time, payload at offset 32,
  // payload encrypted with keys derived from the random bytes 16..31, checksum at byte 15.
  private static void CodeBlock(byte code, byte[] dane)
    {
    SecureRandom rand = new SecureRandom();
    // The random fill leaves bytes 16..31 as a fresh per-frame value; nothing below overwrites
    // them, and they stay unencrypted because only bytes 32..79 are transformed.
    rand.nextBytes(bufor);
    
    Calendar DataCzas = Calendar.getInstance();
    DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
    String date = df.format(DataCzas.getTime()); 
    int dayOfWeek = DataCzas.get(Calendar.DAY_OF_WEEK);
    bufor[0] = IDFCT0;
    bufor[1] = IDFCT1;
    bufor[2] = IDFCT2;
    bufor[3] = IDDEV0;
    bufor[4] = IDDEV1;
    bufor[5] = code;
    bufor[6] = 0;
    bufor[7] = 0;
    // Each two-digit date field is parsed as hex, giving BCD: "25" becomes 0x25, so the byte's hex
    // digits read as the decimal value.
    bufor[8]  = (byte)(Integer.parseInt(date.substring(0,2),16)  & 0xFF);
    bufor[9]  = (byte)(Integer.parseInt(date.substring(2,4),16)  & 0xFF);
    bufor[10] = (byte)(Integer.parseInt(date.substring(4,6),16)  & 0xFF);
    bufor[11] = (byte)(Integer.parseInt(date.substring(6,8),16)  & 0xFF);
    bufor[12] = (byte)(Integer.parseInt(date.substring(8,10),16) & 0xFF);
    bufor[13] = (byte)(Integer.parseInt(date.substring(10,12),16) & 0xFF);
    // Calendar numbers days from 1 (Sunday) to 7 (Saturday).
    bufor[14] = (byte)dayOfWeek;
    bufor[15] = (byte)0x00;
    // dane must hold at least 32 bytes or arraycopy throws; it fills bytes 32..63, and bytes
    // 64..79 keep their random values.
    System.arraycopy(dane, 0, bufor, 32, 32);
    // shared device key
    kluczK[0] = (byte)0x00;  kluczK[1] = (byte)0x00; kluczK[2] = (byte)0x00; kluczK[3] = (byte)0x00;
    kluczK[4] = (byte)0x00;  kluczK[5] = (byte)0x00; kluczK[6] = (byte)0x00; kluczK[7] = (byte)0x00;
    kluczK[8] = (byte)0x00;  kluczK[9] = (byte)0x00; kluczK[10] = (byte)0x00; kluczK[11] = (byte)0x00;
    kluczK[12] = (byte)0x00; kluczK[13] = (byte)0x00; kluczK[14] = (byte)0x00; kluczK[15] = (byte)0x00;
    // kluczA takes the random bytes in reverse order: kluczA[0] comes from bufor[31] and
    // kluczA[15] from bufor[16].
    for (int key=0; key<16; key++) {
                int nr_znaku = 31 - key;
      byte dat_byte = bufor[nr_znaku];
      dat_byte ^= kluczK[key];
      dat_byte += kluczK[key];
                kluczA[key] = dat_byte;
                }
    // kluczB uses the same bytes in forward order, mixed with kluczA, so both keys depend only on
    // bytes 16..31 and kluczK.
    for (int key=0; key<16; key++) {
                int nr_znaku = 16 + key;
      byte dat_byte = bufor[nr_znaku];
      dat_byte ^= kluczA[key];
      dat_byte = (byte)(dat_byte - kluczA[key]);
                kluczB[key] = dat_byte;
                }
      byte fac = (byte)0x55;
      // Pages 2..4 are bytes 32..79 (page 2, nr 0 is 32; page 4, nr 15 is 79). fac starts at 0x55
      // and is then taken from each output byte, so every encrypted byte depends on all earlier
      // ones and the bytes must be processed in this order.
      for (int page=2; page<5; page++) {
      for (int nr=0; nr<16; nr++) {
                int nr_znaku = page * 16 + nr;
      byte dat_byte = bufor[nr_znaku];
      byte out_byte = (byte)(kluczB[nr] ^ dat_byte);
                     out_byte = (byte)(out_byte - fac);
                     out_byte = (byte)(kluczA[nr] ^ out_byte);
                     fac = (byte)((out_byte + kluczB[nr]) ^ kluczA[nr]);
                    bufor[nr_znaku] = out_byte;
                    }
                }
        // Summed after encryption while bufor[15] is still 0, so the checksum covers the frame as
        // sent; only the low 8 bits are kept, and signed addition does not change them.
        int chs = 0;
      for (int x=0; x<80; x++) {
                chs += bufor[x];
                }
      bufor[15] = (byte)(chs & 0xFF);
      }


  /**
   * Drops any unread input first, so the next ReadPack sees only the reply to this write. Returns
   * 0 on success; on IOException it closes the socket and returns -1.
   */
  private static int SendPack(byte[] dane, int count)
    {
    try {
        InputStream  inSTR = MainActivity.BS.getInputStream();
        OutputStream outSTR = MainActivity.BS.getOutputStream();
        int pack = inSTR.available();
        if (pack > 0) {
          inSTR.skip(pack);
          }
        outSTR.write(dane, 0, count);
        return 0;
      }  catch (IOException ioe) {
        DisconnectBT();
        return -1;
      }
    }


  /**
   * Polls available() about once a millisecond for up to 100 rounds, until size bytes are waiting.
   * Only when exactly size bytes arrived does it read them into rxbuf and return read's count;
   * otherwise it discards what is waiting and returns the skipped count, so callers test the
   * result against size. IOException gives -2.
   */
  private static int ReadPack(int size)
    {
    int pack = 0;
    try {
      int count = 0;
      int last = 0;
      InputStream inSTR = MainActivity.BS.getInputStream();
      // the wait starts again only while more bytes keep arriving
      for (int timeout=100; timeout>0 && count<size; timeout--) {
        count = inSTR.available();
        // On the last round, any growth since the previous check resets the countdown to 100, so a
        // slow reply that is still arriving gets more time.
        if (timeout == 1) {
          if (count > last) {
            last = count;
            timeout = 100;
          }
        }
        try { Thread.sleep(1); }  catch (InterruptedException ie1) {}
      }
      if (count == size) pack = inSTR.read(rxbuf, 0, count);
      if (count != size) pack = (int)inSTR.skip(count);
    } catch (IOException ioe) {
      pack = -2;
      }
    return pack;
    }


  public static int Send(byte code, byte[] dane) {
    CodeBlock(code, dane);
    return SendPack(bufor, 80);
  }

  /**
   * Returns the negative SendPack status if the write fails, else ReadPack's result, which is 144
   * only for a full reply; the 500 ms pause gives the device time to answer.
   */
  public static int SendRead(byte code, byte[] dane) {
    int status;
    CodeBlock(code, dane);
    status = SendPack(bufor, 80);
    if (status < 0 ) return status;
    try { Thread.sleep(500); } catch (InterruptedException ie) { }
    return ReadPack(144);
  }

  public static int OnlyRead() {
    return ReadPack(144);
  }

  public static int SendRaw(byte[] dane, int count) {
    return SendPack(dane, count);
  }

  /**
   * Only dane[0] is written, and a single reply byte is expected in rxbuf[0]; a result of 1 means
   * that byte arrived.
   */
  public static int SendReadRaw(byte[] dane) {
    int  status;
    status = SendPack(dane, 1);
    if (status < 0 ) return status;
    try { Thread.sleep(50); } catch (InterruptedException ie) { }
    return ReadPack(1);
  }

  /**
   * Discards pending input; errors are ignored.
   */
  public static void ClearBT() {
    try {
      InputStream inSTR = MainActivity.BS.getInputStream();
      int count = inSTR.available();
      if (count > 0) {
        inSTR.skip(count);
        }
    }  catch (IOException e) {}
  }


  /**
   * Closes the shared socket if one exists, ignoring errors from close.
   */
  public static void DisconnectBT()
    {
    try {
        if (MainActivity.BS !=null)  MainActivity.BS.close();
        }
        catch (IOException e) {}
  }


}
