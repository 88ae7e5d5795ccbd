/*
 * Lets the user pick a paired Bluetooth device, change the PIN, admin code, par code, name and
 * vibration flag stored for it, and hand the result back to the launching activity. onCreate reads
 * the stored device list and flags from the intent, parses the preselected entry and wires every
 * listener. The listeners then work on shared fields (rt_pin, rt_adm, rt_par, rt_name, rt_device,
 * wsk_vib, rt_cmd), which the save button packs into the result intent. The PIN, admin and par
 * buttons share one step counter, kod_oper, that walks through checking the old code, entering a
 * new one and confirming it. Choosing a row in the list that setListDevice builds from bonded
 * devices unlocks direct entry of the PIN and admin code through UnlockCode.
 */
package pl.ixbenor.slock;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Keeps all screen state in fields, because the anonymous listeners created in onCreate read and
 * change it across separate clicks.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * setListDevice fills adres, name and the adapter in the same loop, so index i in each list
     * describes row i of the ListView; the item click handler depends on this.
     */
    private ArrayList<String> adres = new ArrayList<>();
    private ArrayList<String> name = new ArrayList<>();
    /**
     * Each entry is a fixed-layout string: characters 0-16 hold the 17-character address, 17-20
     * the PIN, 21-28 the admin code, and 29-34 are carried along unchanged; the name runs from 35
     * to the end. onCreate replaces this empty list with the one from the intent.
     */
    private ArrayList<String> rt_device = new ArrayList<>();
    private ArrayAdapter<String> adapter ;
    private ListView lista;
    private String rt_name;
    private String rt_adres;
    private String rt_pin;
    private String rt_adm;
    /**
     * Snapshot of the admin code taken in onCreate; the setADM watcher enables saving only when
     * rt_adm differs from it.
     */
    private String adm_set;
    /**
     * Par code returned on save; it stays "00000000" unless the par dialogue completes.
     */
    private String rt_par;
    private EditText setPIN;
    private EditText setADM;
    private EditText editNAM;
    private EditText editPIN;
    private EditText editADM;
    private EditText editPAR;
    private TextView info_kod;
    private TextView selDev;
    private TextView p_set;
    private TextView a_set;
    private TextView p_edit;
    private TextView a_edit;
    private TextView r_edit;
    private CheckBox ch_vib;
    private Button btn_save;
    private Button btn_pin;
    private Button btn_adm;
    private Button btn_par;
    private Button btn_name;
    private Button btn_clr;
    /**
     * kod_a holds the code being checked, or the first entry of a new code; kod_b holds the
     * confirmation entry that must equal it.
     */
    private String kod_a;
    private String kod_b;
    private Boolean wsk_con;
    private Boolean wsk_adm;
    private Boolean wsk_vib;
    /**
     * Step of the code-change dialogue shared by the three code buttons: 0 idle, 1 waiting for the
     * current code, 2 waiting for the new code, 3 waiting for confirmation. It also stays at 3
     * after a successful change.
     */
    private int kod_oper;
    /**
     * Command returned on save: 1 from list selection or direct code edits, 2 from btn_clr, 11
     * from a PIN or admin change, 12 from a par change, and 0 when setPIN has the wrong length.
     * Each action overwrites it, so only the latest one is sent back.
     */
    private byte rt_cmd;
    /**
     * Read from the intent as a 1-based index into rt_device, with 0 meaning none. After a list
     * selection it holds the 0-based index of the matching entry, which btn_name uses.
     */
    private int nr_dev;
    private int dev_clr;

    /**
     * Back returns RESULT_CANCELED with an empty intent, so the caller receives none of the edits
     * made here.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        lista = findViewById(R.id.listDevice_set);
        setPIN = findViewById(R.id.setPIN_set);
        setADM = findViewById(R.id.setADM_set);
        editNAM = findViewById(R.id.editNAM_set);
        editPIN = findViewById(R.id.editPIN_set);
        editADM = findViewById(R.id.editADM_set);
        editPAR = findViewById(R.id.editPAR_set);

        info_kod = findViewById(R.id.textView2_set);
        selDev = findViewById(R.id.textView3_set);
        p_set = findViewById(R.id.textView4_set);
        a_set = findViewById(R.id.textView5_set);
        p_edit = findViewById(R.id.textView7_set);
        a_edit = findViewById(R.id.textView8_set);
        r_edit = findViewById(R.id.textView9_set);

        btn_save = findViewById(R.id.button1_set);
        btn_pin = findViewById(R.id.button2_set);
        btn_adm = findViewById(R.id.button3_set);
        btn_par = findViewById(R.id.button4_set);
        btn_name = findViewById(R.id.button5_set);
        btn_clr = findViewById(R.id.button6_set);

        ch_vib = findViewById(R.id.checkBox1_set);

        // The intent supplies the stored device list, the preselected index and the flags that
        // decide which controls start enabled.
        Intent intent = getIntent();
        rt_device = intent.getStringArrayListExtra("dev");
        nr_dev = intent.getIntExtra("id", 0);
        wsk_con = intent.getBooleanExtra("cnt", false);
        wsk_adm = intent.getBooleanExtra("wam", false);
        wsk_vib = intent.getBooleanExtra("vib", false);
        dev_clr = intent.getIntExtra("clr", 0);

        kod_oper = 0;
        rt_cmd = 0;

        // Splits the preselected entry by fixed offsets. For example,
        // "AA:BB:CC:DD:EE:FF"+"1234"+"ABCDEF12"+six more characters+"Gate" gives the address, PIN
        // "1234", admin "ABCDEF12" and name "Gate".
        if (nr_dev > 0) {
            String linia = rt_device.get(nr_dev-1);
            rt_adres = linia.substring(0,17);
            rt_pin = linia.substring(17,21);
            rt_adm = linia.substring(21,29);
            rt_name = linia.substring(35);

            // The three code-change buttons are enabled here only when both the "wam" and "cnt"
            // flags are true.
            if (wsk_adm && wsk_con) {
                btn_pin.setEnabled(true);
                btn_adm.setEnabled(true);
                btn_par.setEnabled(true);
                info_kod.setTextColor(Color.parseColor("#FF0099CC"));
            };
        }

        // With no preselected device, the codes fall back to "0000" and "FFFFFFFF" and the address
        // to all zeros.
        if (nr_dev == 0) {
            rt_name = "";
            rt_adres = "00:00:00:00:00:00";
            rt_pin = "0000";
            rt_adm = "FFFFFFFF";
        }

        // Name editing stays off until a list selection finds a stored entry for the chosen
        // address.
        editNAM.setText("");
        editNAM.setEnabled(false);
        btn_name.setEnabled(false);

        // These setText calls run before any TextWatcher is attached, so they change neither
        // rt_cmd nor the save button.
        setPIN.setText(rt_pin);
        setADM.setText(rt_adm);

        editPIN.setText(rt_pin);
        editADM.setText(rt_adm);
        editPAR.setText("00000000");

        rt_par = "00000000";
        // Taken after rt_adm is parsed but before the disconnected branch below may reset rt_adm.
        adm_set = rt_adm;

        if (wsk_vib) {ch_vib.setChecked(true);}
            else {ch_vib.setChecked(false);};

        // btn_clr is enabled here only when the "clr" extra is positive.
        if (dev_clr>0) {btn_clr.setEnabled(true);}

        // The adapter must exist before setListDevice runs, because that method calls
        // adapter.clear().
        adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1);
        lista.setAdapter(adapter);

        setListDevice();
        // Direct PIN and admin entry stays locked until a device is chosen from the list, which
        // calls UnlockCode.
        LockCode(); //blokada

        // When not connected, the codes reset to their defaults and the direct fields are emptied;
        // the watchers are not attached yet, so rt_cmd stays 0.
        if (wsk_con) {
            selDev.setTextColor(Color.parseColor("#FF669900"));
            selDev.setText(getString(R.string.set_txt_5) + " " + rt_name);
            setPIN.setText(rt_pin);
            setADM.setText(rt_adm);
        } else {
            selDev.setTextColor(Color.parseColor("#FF0099CC"));
            selDev.setText(R.string.set_txt_3);
            rt_pin = "0000";
            rt_adm = "FFFFFFFF";
            setPIN.setText("");
            setADM.setText("");
        };

        // The steps are tested in the order 3, 2, 1, 0, so a block that raises kod_oper is not
        // picked up by a later test in the same click. Trace: a click at 0 opens editing; "1234"
        // plus a click checks the old PIN (1 to 2); "5678" plus a click stores it (2 to 3); "5678"
        // again plus a click commits.
        btn_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (kod_oper == 3) {
                    kod_b = editPIN.getText().toString();
                    // On a mismatch the step drops back to 2. The return matters, because the
                    // step-2 block comes next and would otherwise read the just-emptied field as
                    // the new code.
                    if (!kod_b.equals(kod_a)) {
                        info_kod.setTextColor(Color.parseColor("#FFCC0000"));
                        info_kod.setText(R.string.set_kod_2);
                        editPIN.setText("");
                        btn_pin.setEnabled(false);
                        kod_oper = 2;
                        return;
                    } else {
                        p_edit.setEnabled(false);
                        editPIN.setEnabled(false);
                        info_kod.setTextColor(Color.parseColor("#FF0099CC"));
                        info_kod.setText(R.string.set_txt_2);
                        btn_pin.setText(R.string.set_btn_pin);
                        btn_pin.setEnabled(false);
                        // Success commits the confirmed code and sets command 11; kod_oper stays 3
                        // and the editor is disabled, so this click does nothing further.
                        rt_pin = kod_a;
                        kod_oper = 3;
                        btn_save.setEnabled(true);
                        rt_cmd = 11;
                    };
                };
                // Stores the first entry of the new code and asks for it again.
                if (kod_oper == 2) {
                    kod_a = editPIN.getText().toString();
                    editPIN.setText("");
                    info_kod.setTextColor(Color.parseColor("#FF669900"));
                    info_kod.setText(R.string.set_pin_3);
                    btn_pin.setEnabled(false);
                    kod_oper = 3;
                };
                if (kod_oper == 1) {
                    kod_a = editPIN.getText().toString();
                    editPIN.setText("");
                    // A wrong current code leaves the step at 1; clearing editPIN fires its
                    // watcher, which disables the button until four characters are typed again.
                    if (!kod_a.equals(rt_pin)) {
                        info_kod.setTextColor(Color.parseColor("#FFCC0000"));
                        info_kod.setText(R.string.set_kod_1);
                        return;
                    } else {
                        info_kod.setTextColor(Color.parseColor("#FF669900"));
                        info_kod.setText(R.string.set_pin_2);
                        btn_pin.setEnabled(false);
                        kod_oper = 2;
                    };
                };
                // Entering step 0 disables the list, the other code buttons and save, so only one
                // code change runs at a time. This handler does not enable them again.
                if (kod_oper == 0) {
                    p_edit.setEnabled(true);
                    editPIN.setEnabled(true);
                    editPIN.setText("");
                    info_kod.setTextColor(Color.parseColor("#FF669900"));
                    info_kod.setText(R.string.set_pin_1);
                    btn_pin.setText(R.string.set_btn_add);
                    btn_pin.setEnabled(false);
                    lista.setEnabled(false);
                    btn_adm.setEnabled(false);
                    btn_par.setEnabled(false);
                    btn_save.setEnabled(false);
                    kod_oper = 1;
                    return;
                };
            }
        });

        // Same four-step dialogue as btn_pin, applied to editADM (eight characters) and rt_adm;
        // success sets command 11.
        btn_adm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (kod_oper == 3) {
                    kod_b = editADM.getText().toString();
                    if (!kod_b.equals(kod_a)) {
                        info_kod.setTextColor(Color.parseColor("#FFCC0000"));
                        info_kod.setText(R.string.set_kod_2);
                        editADM.setText("");
                        btn_adm.setEnabled(false);
                        kod_oper = 2;
                        return;
                    } else {
                        a_edit.setEnabled(false);
                        editADM.setEnabled(false);
                        info_kod.setTextColor(Color.parseColor("#FF0099CC"));
                        info_kod.setText(R.string.set_txt_2);
                        btn_adm.setText(R.string.set_btn_adm);
                        btn_adm.setEnabled(false);
                        // After this, step 1 of the par dialogue checks against the newly
                        // confirmed admin code.
                        rt_adm = kod_a;
                        kod_oper = 3;
                        btn_save.setEnabled(true);
                        rt_cmd = 11;
                    };
                };
                if (kod_oper == 2) {
                    kod_a = editADM.getText().toString();
                    editADM.setText("");
                    info_kod.setTextColor(Color.parseColor("#FF669900"));
                    info_kod.setText(R.string.set_adm_3);
                    btn_adm.setEnabled(false);
                    kod_oper = 3;
                };
                if (kod_oper == 1) {
                    kod_a = editADM.getText().toString();
                    editADM.setText("");
                    if (!kod_a.equals(rt_adm)) {
                        info_kod.setTextColor(Color.parseColor("#FFCC0000"));
                        info_kod.setText(R.string.set_kod_1);
                        return;
                    } else {
                        info_kod.setTextColor(Color.parseColor("#FF669900"));
                        info_kod.setText(R.string.set_adm_2);
                        btn_adm.setEnabled(false);
                        kod_oper = 2;
                    };
                };
                if (kod_oper == 0) {
                    a_edit.setEnabled(true);
                    editADM.setEnabled(true);
                    editADM.setText("");
                    info_kod.setTextColor(Color.parseColor("#FF669900"));
                    info_kod.setText(R.string.set_adm_1);
                    btn_adm.setText(R.string.set_btn_add);
                    btn_adm.setEnabled(false);
                    lista.setEnabled(false);
                    btn_pin.setEnabled(false);
                    btn_par.setEnabled(false);
                    btn_save.setEnabled(false);
                    kod_oper = 1;
                    return;
                };
            }
        });

        // Same four-step dialogue for the par code. Step 1 compares the entry with rt_adm rather
        // than rt_par, and success stores rt_par and sets command 12.
        btn_par.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (kod_oper == 3) {
                    kod_b = editPAR.getText().toString();
                    if (!kod_b.equals(kod_a)) {
                        info_kod.setTextColor(Color.parseColor("#FFCC0000"));
                        info_kod.setText(R.string.set_kod_2);
                        editPAR.setText("");
                        btn_par.setEnabled(false);
                        kod_oper = 2;
                        return;
                    } else {
                        r_edit.setEnabled(false);
                        editPAR.setEnabled(false);
                        info_kod.setTextColor(Color.parseColor("#FF0099CC"));
                        info_kod.setText(R.string.set_txt_2);
                        btn_par.setText(R.string.set_btn_par);
                        btn_par.setEnabled(false);
                        rt_par = kod_a;
                        kod_oper = 3;
                        btn_save.setEnabled(true);
                        rt_cmd = 12;
                    };
                };
                if (kod_oper == 2) {
                    kod_a = editPAR.getText().toString();
                    editPAR.setText("");
                    info_kod.setTextColor(Color.parseColor("#FF669900"));
                    info_kod.setText(R.string.set_par_3);
                    btn_par.setEnabled(false);
                    kod_oper = 3;
                };
                if (kod_oper == 1) {
                    kod_a = editPAR.getText().toString();
                    editPAR.setText("");
                    if (!kod_a.equals(rt_adm)) {
                        info_kod.setTextColor(Color.parseColor("#FFCC0000"));
                        info_kod.setText(R.string.set_kod_1);
                        return;
                    } else {
                        info_kod.setTextColor(Color.parseColor("#FF669900"));
                        info_kod.setText(R.string.set_par_2);
                        btn_par.setEnabled(false);
                        kod_oper = 2;
                    };
                };
                if (kod_oper == 0) {
                    r_edit.setEnabled(true);
                    editPAR.setEnabled(true);
                    editPAR.setText("");
                    info_kod.setTextColor(Color.parseColor("#FF669900"));
                    info_kod.setText(R.string.set_adm_1);
                    btn_par.setText(R.string.set_btn_add);
                    btn_par.setEnabled(false);
                    lista.setEnabled(false);
                    btn_pin.setEnabled(false);
                    btn_adm.setEnabled(false);
                    btn_save.setEnabled(false);
                    kod_oper = 1;
                    return;
                };
            }
        });

        // One-shot action: disables itself, sets command 2 and allows saving.
        btn_clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_clr.setEnabled(false);
                btn_save.setEnabled(true);
                rt_cmd = 2;
            }
        });

        // Rebuilds entry nr_dev from its first 35 characters (address, codes and the six carried
        // characters) plus the typed name, so only the name part changes.
        btn_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String linia = rt_device.get(nr_dev).substring(0, 35);
                linia = linia + editNAM.getText().toString();
                rt_device.set(nr_dev, linia);
                rt_name = editNAM.getText().toString();
                // Refreshing the list makes the bracketed caption show the new name at once.
                setListDevice();
                btn_save.setEnabled(true);
            }
        });

        // Returns the possibly edited device list together with the chosen device's fields and the
        // latest command for the caller to act on.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("dev",rt_device);
                returnIntent.putExtra("name",rt_name);
                returnIntent.putExtra("adres",rt_adres);
                returnIntent.putExtra("pin",rt_pin);
                returnIntent.putExtra("adm",rt_adm);
                returnIntent.putExtra("par",rt_par);
                returnIntent.putExtra("vib",wsk_vib);
                returnIntent.putExtra("cmd",rt_cmd);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });

        // position is valid for name and adres because setListDevice fills them in step with the
        // adapter rows.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rt_name = name.get(position);
                rt_adres = adres.get(position);
                selDev.setTextColor(Color.parseColor("#FF669900"));
                selDev.setText(getString(R.string.set_txt_4)+ " " + rt_name);

                // UnlockCode empties setPIN and setADM after the watchers are attached. The setPIN
                // watcher therefore disables save and sets rt_cmd to 0, and the setADM watcher
                // resets rt_adm to "FFFFFFFF" before the search below.
                UnlockCode();
                boolean wsk_find = false;
                // rt_pin and rt_adm are overwritten on every pass, even without a match; the
                // not-found branch below restores the defaults.
                for (int x=0;x<rt_device.size();x++) {
                    String tab_adr = rt_device.get(x).substring(0,17);
                    rt_pin = rt_device.get(x).substring(17,21);
                    rt_adm = rt_device.get(x).substring(21,29);
                    String tab_nam = rt_device.get(x).substring(35);
                    if (rt_adres.equals(tab_adr)) {
                        editNAM.setText(tab_nam);
                        editNAM.setEnabled(true);
                        // Filling the fields fires their watchers again: a four-character PIN
                        // re-enables save with command 1, and the admin watcher compares against
                        // adm_set.
                        setPIN.setText(rt_pin);
                        setADM.setText(rt_adm);
                        btn_name.setEnabled(true);
                        // From here nr_dev is a 0-based index into rt_device, as btn_name expects.
                        nr_dev = x;
                        rt_name = tab_nam;
                        wsk_find = true;
                        break;
                    };
                };
                if (!wsk_find) {
                    editNAM.setText("");
                    editNAM.setEnabled(false);
                    rt_pin = "0000";
                    rt_adm = "FFFFFFFF";
                    setPIN.setText("");
                    setADM.setText("");
                    btn_name.setEnabled(false);
                };
                // Set last, so the selection reports command 1 even when emptying setPIN has just
                // set it to 0. Save stays disabled in that case.
                rt_cmd = 1;
            }
        });

        editNAM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The name can be applied only when it is non-empty.
            @Override
            public void afterTextChanged(Editable s) {
                if (editNAM.getText().toString().length()>0) {
                    btn_name.setEnabled(true);
                } else {
                    btn_name.setEnabled(false);
                };
            }
        });

        setPIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only an exact length of 4 updates rt_pin. For example, typing "123" disables save
            // and sets command 0, and the fourth digit stores "1234" and sets command 1. rt_pin
            // keeps its last four-character value while the field is shorter.
            @Override
            public void afterTextChanged(Editable s) {
                if (setPIN.getText().toString().length()==4) {
                    rt_pin = setPIN.getText().toString();
                    btn_save.setEnabled(true);
                    rt_cmd = 1;
                } else {
                    btn_save.setEnabled(false);
                    rt_cmd = 0;
                };
            }
        });

        setADM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Eight characters set rt_adm, and fewer reset it to "FFFFFFFF". For example, with
            // adm_set "FFFFFFFF", typing "12345678" makes them differ and enables save with
            // command 1. Returning to the snapshot value does not disable save again.
            @Override
            public void afterTextChanged(Editable s) {
                if (setADM.getText().toString().length()==8) {
                    rt_adm = setADM.getText().toString();
                };
                if (setADM.getText().toString().length()<8) {
                    rt_adm = "FFFFFFFF";
                };
                if (!adm_set.equals(rt_adm)) {
                    btn_save.setEnabled(true);
                    rt_cmd = 1;
                }
            }
        });

        editPIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Also runs when the dialogue clears editPIN with setText(""), so the button turns off
            // until a full four-character code is typed.
            @Override
            public void afterTextChanged(Editable s) {
                if (editPIN.getText().toString().length()==4) {
                    btn_pin.setEnabled(true);
                } else {
                    btn_pin.setEnabled(false);
                };
            }
        });

        editADM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Same gate for the admin code, at exactly eight characters.
            @Override
            public void afterTextChanged(Editable s) {
                if (editADM.getText().toString().length()==8) {
                    btn_adm.setEnabled(true);
                } else {
                    btn_adm.setEnabled(false);
                };
            }
        });

        editPAR.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Same gate for the par code, at exactly eight characters.
            @Override
            public void afterTextChanged(Editable s) {
                if (editPAR.getText().toString().length()==8) {
                    btn_par.setEnabled(true);
                } else {
                    btn_par.setEnabled(false);
                };
            }
        });

        // Toggling vibration only updates wsk_vib and allows saving; rt_cmd is left as it was.
        ch_vib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ch_vib.isChecked()) {
                    wsk_vib = true;
                } else {
                    wsk_vib = false;
                }
                btn_save.setEnabled(true);
            }
        });
    }

    /**
     * Disables the direct PIN and admin fields and their labels until a device is chosen.
     */
    private void LockCode() {
        p_set.setEnabled(false);
        a_set.setEnabled(false);
        setPIN.setEnabled(false);
        setADM.setEnabled(false);
    }

    /**
     * Resets the codes to their defaults and clears the fields before enabling them, so stale
     * values from an earlier selection are not reused.
     */
    private void UnlockCode() {
        rt_pin = "0000";
        rt_adm = "FFFFFFFF";

        setPIN.setText("");
        setADM.setText("");
        p_set.setEnabled(true);
        a_set.setEnabled(true);
        setPIN.setEnabled(true);
        setADM.setEnabled(true);
    }

    /**
     * Rebuilds all three parallel lists from scratch on each call, so calling it again after a
     * rename causes no duplicate rows.
     */
    private void setListDevice() {
        int x;
        int nr = 1;
        adres.clear();
        name.clear();
        adapter.clear();
        String adr,nam,cap;

        // The permission request is asynchronous, so the list stays empty until
        // onRequestPermissionsResult fills it once the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is not checked in onRequestPermissionsResult; a grant there calls
            // this method again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},2);
            return;
        }

        MainActivity.BT.enable(); //włącz BT
        Set<BluetoothDevice> sparowane = MainActivity.BT.getBondedDevices();

        // Rows are numbered from 1 in iteration order of the bonded set, matching the indexes in
        // adres and name.
        if (sparowane.size() > 0) {
            // Fill the list with paired devices
            for (BluetoothDevice device: sparowane) {
                adr = device.getAddress();
                nam = device.getName();
                cap = "";
                // Looks up the stored name by address. If several entries share the address, the
                // last one wins. A row then reads, for example, "1. Lock (Gate)", or "1. Lock "
                // with no stored entry.
                for (x=0;x<rt_device.size();x++) {
                    if (adr.equals(rt_device.get(x).substring(0,17))) {
                        cap = "(" + rt_device.get(x).substring(35) + ")";
                    };
                };
                adres.add(adr);
                name.add(nam);
                adapter.add(nr + ". " + nam + " " + cap);
                nr++;
            };
        }
    }

    /**
     * Refills the list whenever the first result is a grant, whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setListDevice();
    }

    /**
     * These lifecycle overrides only call the superclass; all state lives in fields set in
     * onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
