/*
 * Screen that loads a firmware image bundled with the app and writes it to a device over the
 * shared Bluetooth socket. onCreate reads the device address, type, version and caption from the
 * starting intent, loads the image chosen by type into buf_raw and shows the old and new versions.
 * The connect button either checks an open link with a framed command or opens one in the
 * background through Connect; only a success enables the update button, whose Transfer task
 * streams buf_raw page by page and closes the socket at the end. Once a connect attempt was made,
 * the OK button returns to MainActivity.
 */
package pl.ixbenor.slock;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FirmActivity extends AppCompatActivity {

  /**
   * Set once the connect button is pressed; makes the OK button restart MainActivity before
   * finishing.
   */
  private boolean wsk_upd;

  /**
   * Whether MainActivity.BS is taken to be connected; starts from the intent and is updated by
   * Connect.
   */
  private boolean conn;
  private String  adres_dev;
  private String  typ_dev;
  private String  ver_dev;
  private String  cap_dev;
  private int     ver;
  private int     ver_hi;
  private int     ver_lo;
  private int     ver_new;
  private int     new_hi;
  private int     new_lo;

  /**
   * Firmware image read from the raw resource; Transfer sends its first 128 × 64 = 8192 bytes.
   */
  private byte[] buf_raw = new byte[65536];
  private byte[] dane = new byte[32];
  /**
   * One page as sent by Transfer; LiczCHS sums it.
   */
  private byte[] ramka  = new byte[64];

  private ProgressBar pasek;
  private ProgressBar wait;
  private TextView    txt_head;
  private TextView    txt_name;
  private TextView    txt_dev_cap;
  private TextView    txt_fmw_old;
  private TextView    txt_fmw_new;
  private TextView    txt_status;
  private TextView    txt_info;
  private Button      btn_cnt;
  private Button      btn_upd;
  private Button      btn_ok;


/**
 * Back reports RESULT_CANCELED.
 */
@Override
public void onBackPressed()
  {
  Intent resultIntent = new Intent();
  setResult(RESULT_CANCELED, resultIntent);
  finish();
}


@Override
protected void onCreate(Bundle savedInstanceState)
  {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_firm);

  pasek               = findViewById(R.id.progress_frm_1);
  wait                = findViewById(R.id.progress_frm_2);
  txt_head            = findViewById(R.id.textView0_frm);
  txt_name            = findViewById(R.id.textView1_frm);
  txt_dev_cap         = findViewById(R.id.textView3_frm);
  txt_fmw_old         = findViewById(R.id.textView5_frm);
  txt_fmw_new         = findViewById(R.id.textView7_frm);
  txt_status          = findViewById(R.id.textView8_frm);
  txt_info            = findViewById(R.id.textView10_frm);
  btn_cnt             = findViewById(R.id.btn_1_frm);
  btn_upd             = findViewById(R.id.btn_2_frm);
  btn_ok              = findViewById(R.id.btn_3_frm);

  Intent intent =  getIntent();
  adres_dev = intent.getStringExtra("adr");
  typ_dev = intent.getStringExtra("typ");
  ver_dev = intent.getStringExtra("ver");
  cap_dev = intent.getStringExtra("cap");
  conn = intent.getBooleanExtra("cnt", false);
  // The version arrives as a two-digit hex string and is shown as ver/10+1 "." ver%10: "0C" is 12,
  // shown as 2.2.
  ver = Integer.parseInt(ver_dev,16);
  ver_hi = ver / 10 + 1;
  ver_lo = ver % 10;
  // The image must be loaded before its byte 6 is read below.
  LoadBIN();
  // firmware version byte inside the image
  ver_new = buf_raw[6] &0xff;
  // Same display formula as the installed version, so the two labels compare directly.
  new_hi = ver_new / 10 + 1;
  new_lo = ver_new % 10;
  txt_name.setText(cap_dev);
  // Type "41" or "21" picks the caption here and the image in LoadBIN; any other type leaves the
  // caption unchanged.
  if (typ_dev.equals("41")) {
    txt_dev_cap.setText(R.string.frm_txt_7A);
  }
  if (typ_dev.equals("21")) {
    txt_dev_cap.setText(R.string.frm_txt_7B);
  }
  txt_fmw_old.setText(ver_hi+"."+ver_lo);
  txt_fmw_new.setText(new_hi+"."+new_lo);
  btn_cnt.setEnabled(true);
  if (conn) {
    txt_head.setText(R.string.frm_txt_0);
    }
  else {
    txt_head.setText(R.string.frm_txt_1);
    }


  btn_cnt.setOnClickListener(new View.OnClickListener()
    {
    @Override
    public void onClick(View view)
      {
      // Disabled so the check or connect runs once; nothing on this screen enables it again.
      btn_cnt.setEnabled(false);
      wsk_upd = true;
      if (conn) {
        for (int x=0; x<32; x++) {
          dane[x] = (byte)0x00;
          }
        // An open link is verified by sending command 0x0E with 32 zero bytes and requiring a full
        // 144-byte reply; this runs on the UI thread and blocks for at least the 500 ms wait in
        // SendRead.
        if (BTClass.SendRead((byte)0x0E, dane) == 144) {
          txt_status.setTextColor(Color.parseColor("#FF669900"));
          txt_status.setText(R.string.frm_txt_9);
          btn_upd.setEnabled(true);
          }
        else {
          txt_status.setTextColor(Color.parseColor("#FFCC0000"));
          txt_status.setText(R.string.frm_txt_8);
          btn_upd.setEnabled(false);
          }
        }
      else {
        // Without a link, the socket is opened off the UI thread; Connect updates the status and
        // buttons when done.
        Connect device_con = new Connect();
        device_con.execute(adres_dev);
        }
      }
    });


  btn_upd.setOnClickListener(new View.OnClickListener()
    {
    @Override
    public void onClick(View view)
      {
      Transfer prog_firm = new Transfer();
      prog_firm.execute();
      }
    });


  btn_ok.setOnClickListener(new View.OnClickListener()
    {
    @Override
    public void onClick(View view)
      {
      // After a connect attempt, MainActivity is brought back with CLEAR_TOP and an EXIT extra,
      // clearing activities above it; either way this screen finishes with RESULT_OK.
      if (wsk_upd) {
        Intent fActivity = new Intent(getApplicationContext(), MainActivity.class);
        fActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fActivity.putExtra("EXIT", true);
        startActivity(fActivity);
        }
      Intent resultIntent = new Intent();
      setResult(RESULT_OK, resultIntent);
      finish();
      }
    });
  }



  /**
   * Opens the image matching typ_dev and fills buf_raw with one read call, returning that call's
   * byte count, which onCreate does not use. On IOException the status line shows an error.
   */
  private int LoadBIN()
          {
          int status = 0;
          InputStream fs = null;
          BufferedReader rd;
          try {
          if (typ_dev.equals("41"))
              fs = getResources().openRawResource(R.raw.smartkey);
          if (typ_dev.equals("21"))
              fs = getResources().openRawResource(R.raw.smartlock);
          rd = new BufferedReader(new InputStreamReader(fs));
          status = fs.read(buf_raw);
          rd.close();
          fs.close();
          }
          catch (IOException e)
              {
              txt_status.setTextColor(Color.parseColor("#FFCC0000"));
              txt_status.setText(R.string.frm_txt_10);
              }
          return status;
          }


   /**
    * Runs on Connect's background thread. Without BLUETOOTH_CONNECT it requests the permission
    * (request code 2) and returns 1 without trying. Otherwise it stores a new RFCOMM socket for
    * MainActivity.BTUUID in MainActivity.BS, the socket BTClass uses, and connects; 0 means
    * connected, 1 means failure with the socket closed.
    */
   private int ConnectFMW(String adr_dev)
           {
           BluetoothDevice device = MainActivity.BT.getRemoteDevice(adr_dev);
           if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
             ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
             return 1;
           }
           try {
               MainActivity.BS = device.createRfcommSocketToServiceRecord(MainActivity.BTUUID);
               MainActivity.BS.connect();
           }
           catch (IOException e)
                   {
                   try {
                       if (MainActivity.BS !=null) MainActivity.BS.close();
                      }
                   catch (IOException ee) {}
                   return 1;
                   }
           return 0;
           }


   /**
    * Shows the wait indicator while ConnectFMW runs, then sets conn and the update button from its
    * result; on failure it also closes the socket.
    */
   private class Connect extends AsyncTask<String, Void, Integer>
   {
     @Override
     protected void onPreExecute()
       {
       super.onPreExecute();
       btn_upd.setEnabled(false);
       txt_status.setTextColor(Color.DKGRAY);
       txt_status.setText(R.string.frm_txt_11);
       wait.setVisibility(View.VISIBLE);
       }

     @Override
     protected Integer doInBackground(String... args)
       {
       return ConnectFMW(args[0]);
       }

     @Override
     protected void onPostExecute(Integer result)
       {
       super.onPostExecute(result);
       wait.setVisibility(View.INVISIBLE);
       if (result == 0) {
         conn = true;
         txt_status.setTextColor(Color.parseColor("#FF669900"));
         txt_status.setText(R.string.frm_txt_9);
         btn_upd.setEnabled(true);
         }
       else {
         conn = false;
         txt_status.setTextColor(Color.parseColor("#FFCC0000"));
         txt_status.setText(R.string.frm_txt_8);
         btn_upd.setEnabled(false);
         BTClass.DisconnectBT();
         }
       }
    }


  /**
   * Sum of all 64 ramka bytes, low 8 bits; signed addition gives the same low byte as unsigned.
   */
  private byte LiczCHS()
          {
          int chs = 0;
          for (int x=0; x<64; x++) {
              chs += ramka[x];
          }
          return (byte)(chs & 0xFF);
          }


  private class Transfer extends AsyncTask<Void, Integer, Integer>
          {
          int     status;
          int     page;
          int     page_max;
          int     page_size;
          int     adres;
          int     licz;
          int     bajt;
          int     ack;
          byte    chsum;
          byte    code;


          @Override
          protected void onPreExecute()
                  {
                  super.onPreExecute();
                  btn_cnt.setEnabled(false);
                  btn_upd.setEnabled(false);
                  btn_ok.setEnabled(false);
                  btn_upd.setTextColor(Color.parseColor("#FFA0A0A0"));
                  // 128 pages of 64 bytes; the progress bar counts pages.
                  page_max = 128;
                  page_size = 64;
                  pasek.setVisibility(View.VISIBLE);
                  pasek.setProgress(0);
                  pasek.setMax(page_max);
                  txt_status.setText(R.string.frm_txt_12);
                  }


          // Sends the image page by page, each page followed by its one-byte checksum;
          // the device answers with one byte, 0 meaning the page was accepted. A failed send
          // or a missing answer counts as a rejected page.
          @Override
          protected Integer doInBackground(Void... args)
              {
                    adres = 0;
                    licz = 0;
                  for (page=0; page<page_max; page++)
                          {
                          for (bajt=0; bajt<page_size; bajt++)
                                  {
                                  // Page p covers buf_raw[p*64 .. p*64+63]; page 2, for example,
                                  // starts at byte 128.
                                  adres = page * page_size + bajt;
                                  ramka[bajt] = buf_raw[adres];
                                  }
                          status = BTClass.SendRaw(ramka, page_size);
                          // The checksum is computed before ramka is changed, so it covers the
                          // page just sent; it then goes into ramka[0] because SendReadRaw writes
                          // only that byte.
                          ramka[0] = LiczCHS();
                          if (status == 0) status = BTClass.SendReadRaw(ramka);
                          // status is 1 only when ReadPack read exactly one byte; then the
                          // device's reply byte decides.
                          ack = (status == 1) ? BTClass.rxbuf[0] : 1;
                          // The first rejected page stops the transfer; no page is retried.
                          if (ack != 0) break;
                          // Published only after acceptance, so the bar shows the index of the
                          // last accepted page, 127 at most against a maximum of 128.
                          publishProgress(page);
                          }
                    // ack holds the last page's answer; 0 after all 128 pages means success.
                    if (ack != 0)   return 1;
                    return 0;
                  }


          @Override
          protected void onProgressUpdate(Integer... args)
              {
                  super.onProgressUpdate();
                  pasek.setProgress(args[0]);

              }


          @Override
          protected void onPostExecute(Integer result)
              {
                  super.onPostExecute(result);
                  // The socket is closed whatever the outcome, and the OK button is the only one
                  // enabled afterwards.
                  BTClass.DisconnectBT();
                  btn_ok.setEnabled(true);
                  // On success the bar is hidden; on failure it stays, showing how far the
                  // transfer got.
                  if (result == 0) {
                    pasek.setVisibility(View.INVISIBLE);
                    txt_status.setTextColor(Color.parseColor("#FF669900"));
                    txt_status.setText(R.string.frm_txt_14);
                    }
                  else {
                    txt_status.setTextColor(Color.parseColor("#FFCC0000"));
                    // error message resource picked by offsetting with the result code
                    txt_status.setText(result + 2131558453);
                    }
              }
    	}



}
