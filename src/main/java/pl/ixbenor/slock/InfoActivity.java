/*
 * Shows the state of one selected device and the app version, and opens the firmware and privacy
 * screens. onCreate takes the device list and flags from the starting intent, cuts the selected
 * entry into address, type, version, admin flag and caption, and picks the status text and colour
 * from the connection state. The firmware button is enabled here only when the device is connected
 * with both upd and adm set, or is not connected with an admin field of "01" while Bluetooth is
 * on.
 */
package pl.ixbenor.slock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class InfoActivity extends AppCompatActivity {

    private ArrayList<String> device = new ArrayList<>();
    private String  linia;

    private TextView	info;
    private TextView	version;
    private Button      btn_ok;
    private Button      btn_fm;
    private Button      btn_pr;

    private int    id_dev;
    private String adres_dev;
    private String typ_dev;
    private String ver_dev;
    private String adm_dev;
    private String cap_dev;

    private int    typ;
    private int    out;
    private boolean adm;
    private boolean upd;
    private boolean conn;

    private int     ver;
    private int     ver_hi;
    private int     ver_lo;

    private boolean bt_on;

@Override
public void onBackPressed() {

    Intent resultIntent = new Intent();
    setResult(RESULT_CANCELED, resultIntent);
    finish();
}


@Override
protected void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_info);
    info = findViewById(R.id.textView5_nfo);
    version = findViewById(R.id.textView4_nfo);
    btn_ok = findViewById(R.id.button1_nfo);
    btn_fm = findViewById(R.id.button2_nfo);
    btn_pr = findViewById(R.id.button3_nfo);

// Defaults kept when no device is selected (id 0), so the firmware screen still receives values it
// can parse.
adres_dev = "00:00:00:00:00:00";
typ_dev = "00";
ver_dev = "00";
adm_dev = "00";
cap_dev = "";
Intent intent =  getIntent();
device = intent.getStringArrayListExtra("dev");
id_dev = intent.getIntExtra("id", 0);
typ = intent.getIntExtra("typ", 0);
out = intent.getIntExtra("out", 0);
adm = intent.getBooleanExtra("adm", false);
upd = intent.getBooleanExtra("upd", false);
conn = intent.getBooleanExtra("cnt", false);
bt_on = intent.getBooleanExtra("bt", false);
// device entry: address, then type, version, admin flag and caption at fixed offsets
if (id_dev > 0) {
    // id is 1-based, so entry id-1 is used; the entry must be at least 35 characters long or
    // substring throws.
    linia = device.get(id_dev-1);
    adres_dev = linia.substring(0,17);
    typ_dev = linia.substring(29,31);
    ver_dev = linia.substring(31,33);
    adm_dev = linia.substring(33,35);
    cap_dev = linia.substring(35);
    }


if (conn) info.setTextColor(Color.parseColor("#FF669900"));
else info.setTextColor(Color.parseColor("#FFCC0000"));
if (conn) {
    // Same version display as the firmware screen: ver/10+1 "." ver%10.
    ver = Integer.parseInt(ver_dev,16);
    ver_hi = ver / 10 + 1;
    ver_lo = ver % 10;
    if (typ == 0) {
        info.setText(getString(R.string.nfo_txt_7));
        }
    // For typ 1, out 0, 1 or 2 picks the text; any other out leaves the text unchanged.
    if (typ == 1) {
        if (out == 0) info.setText(getString(R.string.nfo_txt_5A) + " (v " + ver_hi + "." + ver_lo + ")");
        if (out == 1) info.setText(getString(R.string.nfo_txt_5B) + " (v " + ver_hi + "." + ver_lo + ")");
        if (out == 2) info.setText(getString(R.string.nfo_txt_5C) + " (v " + ver_hi + "." + ver_lo + ")");
        }
    if (typ == 2) {
        info.setText(getString(R.string.nfo_txt_6) + " (v " + ver_hi + "." + ver_lo + ")");
        }
    if (upd  &&  adm) {
        btn_fm.setEnabled(true);
        }
    }
else {
    info.setText(getString(R.string.nfo_txt_4));
    if (adm_dev.equals("01") && bt_on) btn_fm.setEnabled(true);
    }
version.setText(getString(R.string.nfo_txt_8) + " " + BuildConfig.VERSION_NAME);

btn_ok.setOnClickListener(new View.OnClickListener()
  {
  @Override
  public void onClick(View view)
    {
    Intent resultIntent = new Intent();
    setResult(RESULT_OK, resultIntent);
    finish();
    }
  });


btn_fm.setOnClickListener(new View.OnClickListener()
  {
  @Override
  public void onClick(View view)
      {
      // Passes the selected entry's raw fields; FirmActivity parses ver as hex and picks its image
      // by typ.
      Intent i = new Intent(InfoActivity.this, FirmActivity.class);
      i.putExtra("adr", adres_dev);
      i.putExtra("typ", typ_dev);
      i.putExtra("ver", ver_dev);
      i.putExtra("cap", cap_dev);
      i.putExtra("cnt", conn);
      startActivityForResult(i, 1);
      }
  });


btn_pr.setOnClickListener(new View.OnClickListener()
  {
  @Override
  public void onClick(View view)
      {
      Intent i = new Intent(InfoActivity.this, PrivacyActivity.class);
      startActivityForResult(i, 1);
      }
  });

}


}
