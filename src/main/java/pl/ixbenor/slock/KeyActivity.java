/*
 * Lets the user view and edit two 8-bit masks, one checkbox per bit, and hands them back to the
 * calling activity. onCreate reads the act, set and cfg bytes and the box labels from the
 * launching Intent. It turns each byte into an 8-character bit string and ticks the boxes from the
 * act bits. When cfg bit 0 is set, it enables only the boxes whose set bit is 1. The program,
 * delete and OK buttons move rt_cmd through a small set of modes, and each box click rebuilds
 * rt_act_0 and rt_act_1 from the ticked boxes before OK returns all five bytes plus rt_cmd.
 */
package pl.ixbenor.slock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class KeyActivity extends AppCompatActivity {
  /**
   * Bytes exchanged with the caller: the act masks are the ticked boxes, the set masks decide
   * which boxes may be enabled, and cfg bit 0 gates the enabling logic in onCreate.
   */
  private byte rt_act_0;
  private byte rt_act_1;
  private byte rt_set_0;
  private byte rt_set_1;
  /**
   * Int working copies; LoadUsrCBX rebuilds dec_act_0 and dec_act_1 from the boxes, then narrows
   * them back into rt_act_0 and rt_act_1.
   */
  private int  dec_act_0;
  private int  dec_act_1;
  private byte rt_cfg;
  private int  dec_cfg;
  /**
   * cbx01 to cbx08 stand for bits 0 to 7 of the first byte of each pair, and cbx09 to cbx16 for
   * bits 0 to 7 of the second.
   */
  private CheckBox cbx01, cbx02, cbx03, cbx04, cbx05, cbx06, cbx07, cbx08;
  private CheckBox cbx09, cbx10, cbx11, cbx12, cbx13, cbx14, cbx15, cbx16;
  /**
   * Eight-character bit strings of the matching rt_ bytes, with the most significant bit at index
   * 0, so charAt(7) is bit 0 and charAt(0) is bit 7.
   */
  private String bin_act_0;
  private String bin_act_1;
  private String bin_set_0;
  private String bin_set_1;
  private String bin_cfg;
  /**
   * Mode sent back as cmd: 0 idle, 3 after the program button, 4 after the first delete press, 5
   * after the second, 6 after a box click while idle. Both button handlers and SetControls branch
   * on it.
   */
  private byte rt_cmd;
  private int kod_oper;
  private String code_b;
  private String code_a;
  /**
   * Labels for the boxes; onCreate reads indices 16 to 31, so the list passed as nam_t needs at
   * least 32 entries.
   */
  private ArrayList<String> nam_txt = new ArrayList<>();
  private TextView a_text,p_text,info_card;
  private Button btn_del,btn_prg,btn_ok;
  private TextView info_kod;
  private EditText editPIN;
  private EditText editADM;
  private String rt_pin;
  private String rt_adm;

  @Override
  public void onBackPressed() {
  // Backing out with RESULT_CANCELED sends none of the edited masks back.
  Intent resultIntent = new Intent();
  setResult(RESULT_CANCELED,resultIntent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_key);

    btn_prg   =  findViewById(R.id.button3_key);
    btn_del   =  findViewById(R.id.button4_key);
    btn_ok    =  findViewById(R.id.button5_key);
    cbx01  = findViewById(R.id.checkBox1_key);
    cbx02  = findViewById(R.id.checkBox2_key);
    cbx03  = findViewById(R.id.checkBox3_key);
    cbx04  = findViewById(R.id.checkBox4_key);
    cbx05  = findViewById(R.id.checkBox5_key);
    cbx06  = findViewById(R.id.checkBox6_key);
    cbx07  = findViewById(R.id.checkBox7_key);
    cbx08  = findViewById(R.id.checkBox8_key);
    cbx09  = findViewById(R.id.checkBox9_key);
    cbx10  = findViewById(R.id.checkBox10_key);
    cbx11  = findViewById(R.id.checkBox11_key);
    cbx12  = findViewById(R.id.checkBox12_key);
    cbx13  = findViewById(R.id.checkBox13_key);
    cbx14  = findViewById(R.id.checkBox14_key);
    cbx15  = findViewById(R.id.checkBox15_key);
    cbx16  = findViewById(R.id.checkBox16_key);
    info_card  = findViewById(R.id.textView4_key);
    Intent intent = getIntent();
    // getStringArrayListExtra returns null when nam_t is absent, and the setText calls below would
    // then throw. The byte extras fall back to 0 instead.
    nam_txt =  intent.getStringArrayListExtra("nam_t");
    rt_set_0 = intent.getByteExtra("set_0",(byte) 0);
    rt_set_1 = intent.getByteExtra("set_1",(byte) 0);
    rt_act_0 = intent.getByteExtra("act_0",(byte) 0);
    rt_act_1 = intent.getByteExtra("act_1",(byte) 0);
    rt_cfg   = intent.getByteExtra("cfg",(byte) 0);

    // Widening keeps the sign, so an incoming byte of -128 becomes -128 here, not 128.
    dec_act_0 = rt_act_0;
    dec_act_1 = rt_act_1;
    dec_cfg = rt_cfg;

    cbx01.setText(nam_txt.get(16));
    cbx02.setText(nam_txt.get(17));
    cbx03.setText(nam_txt.get(18));
    cbx04.setText(nam_txt.get(19));
    cbx05.setText(nam_txt.get(20));
    cbx06.setText(nam_txt.get(21));
    cbx07.setText(nam_txt.get(22));
    cbx08.setText(nam_txt.get(23));
    cbx09.setText(nam_txt.get(24));
    cbx10.setText(nam_txt.get(25));
    cbx11.setText(nam_txt.get(26));
    cbx12.setText(nam_txt.get(27));
    cbx13.setText(nam_txt.get(28));
    cbx14.setText(nam_txt.get(29));
    cbx15.setText(nam_txt.get(30));
    cbx16.setText(nam_txt.get(31));

    kod_oper = 0;
    rt_cmd = 0;
    info_card.setTextColor(Color.parseColor("#FF0099CC"));

    // Padding covers small positive bytes, and the substring covers negative ones. For 5, "101"
    // pads to "00000101". For -128, toBinaryString sees the sign-extended int and returns 32
    // characters, "11111111111111111111111110000000", and the last eight give "10000000".
    bin_act_0 = String.format("%8s", Integer.toBinaryString(rt_act_0)).replace(" ", "0");
    bin_act_0 = bin_act_0.substring(bin_act_0.length() - 8);
    bin_act_1 = String.format("%8s", Integer.toBinaryString(rt_act_1)).replace(" ", "0");
    bin_act_1 = bin_act_1.substring(bin_act_1.length() - 8);
    bin_set_0 = String.format("%8s", Integer.toBinaryString(rt_set_0)).replace(" ", "0");
    bin_set_0 = bin_set_0.substring(bin_set_0.length() - 8);
    bin_set_1 = String.format("%8s", Integer.toBinaryString(rt_set_1)).replace(" ", "0");
    bin_set_1 = bin_set_1.substring(bin_set_1.length() - 8);
    bin_cfg = String.format("%8s", Integer.toBinaryString(rt_cfg)).replace(" ", "0");
    bin_cfg = bin_cfg.substring(bin_cfg.length() - 8);

    // SetCBX reads bin_act_0 and bin_act_1, so it must run after they are built above.
    SetCBX(); //Wartos CBXow

    // Without cfg bit 0, the boxes and the program and delete buttons keep whatever enabled state
    // the layout gives them.
    if(bin_cfg.charAt(7)=='1') {
      UnlockCBX();
      // A box whose act bit is 1 but whose set bit is 0 stays ticked yet disabled by UnlockCBX, so
      // its label gets a separate colour to mark it.
      if (bin_set_0.charAt(7) == '0' && bin_act_0.charAt(7) == '1') {
        cbx01.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(6) == '0' && bin_act_0.charAt(6) == '1') {
        cbx02.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(5) == '0' && bin_act_0.charAt(5) == '1') {
        cbx03.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(4) == '0' && bin_act_0.charAt(4) == '1') {
        cbx04.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(3) == '0' && bin_act_0.charAt(3) == '1') {
        cbx05.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(2) == '0' && bin_act_0.charAt(2) == '1') {
        cbx06.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(1) == '0' && bin_act_0.charAt(1) == '1') {
        cbx07.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_0.charAt(0) == '0' && bin_act_0.charAt(0) == '1') {
        cbx08.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(7) == '0' && bin_act_1.charAt(7) == '1') {
        cbx09.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(6) == '0' && bin_act_1.charAt(6) == '1') {
        cbx10.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(5) == '0' && bin_act_1.charAt(5) == '1') {
        cbx11.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(4) == '0' && bin_act_1.charAt(4) == '1') {
        cbx12.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(3) == '0' && bin_act_1.charAt(3) == '1') {
        cbx13.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(2) == '0' && bin_act_1.charAt(2) == '1') {
        cbx14.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(1) == '0' && bin_act_1.charAt(1) == '1') {
        cbx15.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_set_1.charAt(0) == '0' && bin_act_1.charAt(0) == '1') {
        cbx16.setTextColor(Color.parseColor("#FFD89696"));
      }
      if (bin_cfg.charAt(1) == '0') {
      }
      if (bin_cfg.charAt(4) == '0') {
      }

      // A byte of -1 has all eight bits set, so programming is disabled only when all 16 set bits
      // are 1.
      if (rt_set_0 == -1 && rt_set_1 == -1) {
        btn_prg.setEnabled(false); //nie ma zadnych setow
      } else {
        btn_prg.setEnabled(true);  //sa jakies sety ?
      }

      // When both set bytes are zero, UnlockCBX enabled no box at all, so delete is disabled.
      if (rt_set_0 == 0 && rt_set_1 == 0) {
        btn_del.setEnabled(false); //nie ma zadnych actow
      } else {
        btn_del.setEnabled(true);  //puki co sa jakies acty
      }
    }

    /*****   CLICK - BUTTONS   *****/
    btn_prg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every box is locked regardless of its set bit, so the masks can no longer change. OK is
        // the only way forward and returns cmd 3 with whatever masks are current, including edits
        // made before this press.
        info_card.setTextColor(Color.parseColor("#FFCC0000") );
        info_card.setText(R.string.key_txt_2);  //tryb konfiguracji
        LockCBX();
        btn_prg.setEnabled(false);
        btn_del.setEnabled(false);
        btn_ok.setEnabled(true);
        rt_cmd = 3;
      }
    });

    btn_del.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checking 4 before 0 keeps one press to one step, because the first press sets rt_cmd to
        // 4 and would otherwise run straight into this branch. Any other value (3, 5 or 6) matches
        // neither branch, so the press changes nothing.
        if(rt_cmd==4){  //dodatkowe potwierdzenie kasowania gdy juz raz wcisnieta
          info_card.setTextColor(Color.parseColor("#FFCC0000") );
          info_card.setText(getString(R.string.key_txt_4));  //Say again
          UnlockCBX();
          // setChecked does not fire the click listeners, so SetControls below reloads rt_act_0
          // and rt_act_1 from the cleared boxes and keeps OK disabled until a box is ticked.
          ClearCBX();

          btn_prg.setEnabled(false);
          btn_del.setEnabled(false);

          rt_cmd = 5;
          SetControls();
        }


        // The first press locks all boxes and relabels delete as a confirmation. OK is enabled
        // meanwhile, so the user can also return cmd 4 with the masks unchanged.
        if(rt_cmd==0){  //awaryjne kasowanie danych
          info_card.setTextColor(Color.parseColor("#FFCC0000") );
          info_card.setText(getString(R.string.key_txt_3));  //kasowanie danych konfiguracji
          LockCBX();

          btn_prg.setEnabled(false);
          btn_del.setEnabled(true);
          btn_del.setText(getString(R.string.key_btn_3)); //opcja potwierdzenia skasowania

          btn_ok.setEnabled(true);
          rt_cmd = 4;  /*** KASOWANIE ***/
        }
      }
    });

    btn_ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The rt_ fields are bytes, so these extras are byte-typed and the caller must read them
        // with getByteExtra.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("act_0", rt_act_0); //odpalamy zdalnie sety
        resultIntent.putExtra("act_1", rt_act_1);
        resultIntent.putExtra("set_0", rt_set_0);
        resultIntent.putExtra("set_1", rt_set_1);
        resultIntent.putExtra("cfg", rt_cfg);
        resultIntent.putExtra("cmd", rt_cmd);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
      }
    });

    /*****   CHKBOX - BUTTONS   *****/
      cbx01.setOnClickListener(v -> SetControls());
      cbx02.setOnClickListener(v -> SetControls());
      cbx03.setOnClickListener(v -> SetControls());
      cbx04.setOnClickListener(v -> SetControls());
      cbx05.setOnClickListener(v -> SetControls());
      cbx06.setOnClickListener(v -> SetControls());
      cbx07.setOnClickListener(v -> SetControls());
      cbx08.setOnClickListener(v -> SetControls());
      cbx09.setOnClickListener(v -> SetControls());
      cbx10.setOnClickListener(v -> SetControls());
      cbx11.setOnClickListener(v -> SetControls());
      cbx12.setOnClickListener(v -> SetControls());
      cbx13.setOnClickListener(v -> SetControls());
      cbx14.setOnClickListener(v -> SetControls());
      cbx15.setOnClickListener(v -> SetControls());
      cbx16.setOnClickListener(v -> SetControls());
  }

  /**
   * Copies the ticks into the act masks, moves idle to mode 6, and decides whether OK may be
   * pressed.
   */
  private void SetControls() {
    LoadUsrCBX();

    // Only idle becomes 6. Modes 3 and 4 lock every box, so no clicks arrive in them, and mode 5
    // must stay 5 for the OK check below to keep applying.
    if (rt_cmd == 0) {
      rt_cmd = 6;
    }
    // In mode 5, OK stays disabled until at least one box is ticked. In every other mode, a box
    // click enables OK.
    if (rt_cmd == 5 && rt_act_0==0 && rt_act_1==0 ) { // kasowanie i brak bitow
      btn_ok.setEnabled(false);
    }else{
      btn_ok.setEnabled(true); //mozna zapisac
    }

  }

  /**
   * Rebuilds both masks from scratch, so unticking a box clears its bit. For example, cbx01, cbx03
   * and cbx16 ticked give dec_act_0 = 0x5 and dec_act_1 = 0x80.
   */
  private void LoadUsrCBX() {

    dec_act_0= 0;
    dec_act_1= 0;

    if(cbx01.isChecked()){  dec_act_0 |= 0x1;  }
    if(cbx02.isChecked()){  dec_act_0 |= 0x2;  }
    if(cbx03.isChecked()){  dec_act_0 |= 0x4;  }
    if(cbx04.isChecked()){  dec_act_0 |= 0x8;  }
    if(cbx05.isChecked()){  dec_act_0 |= 0x10; }
    if(cbx06.isChecked()){  dec_act_0 |= 0x20; }
    if(cbx07.isChecked()){  dec_act_0 |= 0x40; }
    if(cbx08.isChecked()){  dec_act_0 |= 0x80; }
    if(cbx09.isChecked()){  dec_act_1 |= 0x1;  }
    if(cbx10.isChecked()){  dec_act_1 |= 0x2;  }
    if(cbx11.isChecked()){  dec_act_1 |= 0x4;  }
    if(cbx12.isChecked()){  dec_act_1 |= 0x8;  }
    if(cbx13.isChecked()){  dec_act_1 |= 0x10; }
    if(cbx14.isChecked()){  dec_act_1 |= 0x20; }
    if(cbx15.isChecked()){  dec_act_1 |= 0x40; }
    if(cbx16.isChecked()){  dec_act_1 |= 0x80; }

    // The mask never exceeds 255, and the cast wraps values above 127. 0x80 alone becomes -128,
    // the same bit pattern that getByteExtra delivered.
    rt_act_0= (byte) (dec_act_0  & 255);
    rt_act_1= (byte) (dec_act_1  & 255);
  }

  /**
   * Disables all 16 boxes unconditionally, unlike UnlockCBX, which consults the set bits.
   */
  private void LockCBX(){
    cbx01.setEnabled(false);
    cbx02.setEnabled(false);
    cbx03.setEnabled(false);
    cbx04.setEnabled(false);
    cbx05.setEnabled(false);
    cbx06.setEnabled(false);
    cbx07.setEnabled(false);
    cbx08.setEnabled(false);
    cbx09.setEnabled(false);
    cbx10.setEnabled(false);
    cbx11.setEnabled(false);
    cbx12.setEnabled(false);
    cbx13.setEnabled(false);
    cbx14.setEnabled(false);
    cbx15.setEnabled(false);
    cbx16.setEnabled(false);
  }

  /**
   * Only unticks the boxes; rt_act_0 and rt_act_1 keep their old values until LoadUsrCBX runs.
   */
  private void ClearCBX(){
    cbx01.setChecked(false);
    cbx02.setChecked(false);
    cbx03.setChecked(false);
    cbx04.setChecked(false);
    cbx05.setChecked(false);
    cbx06.setChecked(false);
    cbx07.setChecked(false);
    cbx08.setChecked(false);
    cbx09.setChecked(false);
    cbx10.setChecked(false);
    cbx11.setChecked(false);
    cbx12.setChecked(false);
    cbx13.setChecked(false);
    cbx14.setChecked(false);
    cbx15.setChecked(false);
    cbx16.setChecked(false);
  }

  /**
   * Enables a box only where its set bit is 1 and disables the rest, so it can also re-disable
   * boxes. It relies on bin_set_0 and bin_set_1 being built in onCreate first.
   */
  private void UnlockCBX(){
    if(bin_set_0.charAt(7) == '0') {  cbx01.setEnabled(false);  } else { cbx01.setEnabled(true); }
    if(bin_set_0.charAt(6) == '0') {  cbx02.setEnabled(false);  } else { cbx02.setEnabled(true); }
    if(bin_set_0.charAt(5) == '0') {  cbx03.setEnabled(false);  } else { cbx03.setEnabled(true); }
    if(bin_set_0.charAt(4) == '0') {  cbx04.setEnabled(false);  } else { cbx04.setEnabled(true); }
    if(bin_set_0.charAt(3) == '0') {  cbx05.setEnabled(false);  } else { cbx05.setEnabled(true); }
    if(bin_set_0.charAt(2) == '0') {  cbx06.setEnabled(false);  } else { cbx06.setEnabled(true); }
    if(bin_set_0.charAt(1) == '0') {  cbx07.setEnabled(false);  } else { cbx07.setEnabled(true); }
    if(bin_set_0.charAt(0) == '0') {  cbx08.setEnabled(false);  } else { cbx08.setEnabled(true); }
    if(bin_set_1.charAt(7) == '0') {  cbx09.setEnabled(false);  } else { cbx09.setEnabled(true); }
    if(bin_set_1.charAt(6) == '0') {  cbx10.setEnabled(false);  } else { cbx10.setEnabled(true); }
    if(bin_set_1.charAt(5) == '0') {  cbx11.setEnabled(false);  } else { cbx11.setEnabled(true); }
    if(bin_set_1.charAt(4) == '0') {  cbx12.setEnabled(false);  } else { cbx12.setEnabled(true); }
    if(bin_set_1.charAt(3) == '0') {  cbx13.setEnabled(false);  } else { cbx13.setEnabled(true); }
    if(bin_set_1.charAt(2) == '0') {  cbx14.setEnabled(false);  } else { cbx14.setEnabled(true); }
    if(bin_set_1.charAt(1) == '0') {  cbx15.setEnabled(false);  } else { cbx15.setEnabled(true); }
    if(bin_set_1.charAt(0) == '0') {  cbx16.setEnabled(false);  } else { cbx16.setEnabled(true); }
  }

  /**
   * Mirrors the act bits onto the ticks, from cbx01 at bin_act_0 index 7 (bit 0) up to cbx16 at
   * bin_act_1 index 0 (bit 7). setChecked fires no click listener, so rt_cmd stays 0 here.
   */
  private void SetCBX(){

    if(bin_act_0.charAt(7) == '0') {  cbx01.setChecked(false);  } else { cbx01.setChecked(true); }
    if(bin_act_0.charAt(6) == '0') {  cbx02.setChecked(false);  } else { cbx02.setChecked(true); }
    if(bin_act_0.charAt(5) == '0') {  cbx03.setChecked(false);  } else { cbx03.setChecked(true); }
    if(bin_act_0.charAt(4) == '0') {  cbx04.setChecked(false);  } else { cbx04.setChecked(true); }
    if(bin_act_0.charAt(3) == '0') {  cbx05.setChecked(false);  } else { cbx05.setChecked(true); }
    if(bin_act_0.charAt(2) == '0') {  cbx06.setChecked(false);  } else { cbx06.setChecked(true); }
    if(bin_act_0.charAt(1) == '0') {  cbx07.setChecked(false);  } else { cbx07.setChecked(true); }
    if(bin_act_0.charAt(0) == '0') {  cbx08.setChecked(false);  } else { cbx08.setChecked(true); }
    if(bin_act_1.charAt(7) == '0') {  cbx09.setChecked(false);  } else { cbx09.setChecked(true); }
    if(bin_act_1.charAt(6) == '0') {  cbx10.setChecked(false);  } else { cbx10.setChecked(true); }
    if(bin_act_1.charAt(5) == '0') {  cbx11.setChecked(false);  } else { cbx11.setChecked(true); }
    if(bin_act_1.charAt(4) == '0') {  cbx12.setChecked(false);  } else { cbx12.setChecked(true); }
    if(bin_act_1.charAt(3) == '0') {  cbx13.setChecked(false);  } else { cbx13.setChecked(true); }
    if(bin_act_1.charAt(2) == '0') {  cbx14.setChecked(false);  } else { cbx14.setChecked(true); }
    if(bin_act_1.charAt(1) == '0') {  cbx15.setChecked(false);  } else { cbx15.setChecked(true); }
    if(bin_act_1.charAt(0) == '0') {  cbx16.setChecked(false);  } else { cbx16.setChecked(true); }

  }

  //Wewnetrzne procedury
  private void Beep(){

    // Builds a new ToneGenerator on each call and plays a 200 ms tone on the alarm stream at
    // volume 75 of 100.
    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,200);
  }

  /**
   * The lifecycle overrides only call super. rt_cmd and the masks are never saved, and onCreate
   * rebuilds them from the launching Intent.
   */
  @Override
  protected void onStart() {
    super.onStart();
    //Wewnetrzny lifecycle activity
  }

  @Override
  protected void onResume() {
    super.onResume();
    //aktywnosc wlasnie jest odpalana
  }

  @Override
  protected void onPause(){
    super.onPause();
    //aktywnosc zostala czesciowo zaslonieta
  }

  @Override
  protected void onStop() {
    super.onStop();
    //aktywnosc programu przejdzie calkowicie w ukrycie
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
