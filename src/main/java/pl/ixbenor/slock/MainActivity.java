/*
 * Runs the main screen of an Android client for lock controllers reached over a Bluetooth RFCOMM
 * socket. It connects to a stored device and sends numbered commands carrying a PIN, an admin code
 * and the phone's ID, then decodes each reply into lock state, icons, menu rights and access-log
 * lines. Known devices are fixed-width text records in dev.cfg, addressed 1-based by id_dev, with
 * per-device name tables and logs in tab_<id>.txt and tab_<id>.log; up to four quick-select
 * buttons and the vibration flag live in preferences. A Connect task opens the link and runs the
 * command-0 handshake, after which RxTimer polls for packets; SendCMD pauses that polling, sends,
 * decodes and restarts it. Child screens receive state as intent extras, and onActivityResult
 * applies their edits and forwards any returned command code to the device.
 */
package pl.ixbenor.slock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Firmware versions below these make DecodePack set wsk_upd: FMW_VER_A applies to type-1
     * devices (header byte 4 equal to 0x41) and FMW_VER_B to type-2 devices (0x21). For example a
     * type-1 device reporting version 7 is flagged, since 7 < 8.
     */
    public static final int FMW_VER_A = 8;
    public static final int FMW_VER_B = 8;

    /**
     * ConnectBT opens BS through BT, passing BTUUID as the service UUID to
     * createRfcommSocketToServiceRecord.
     */
    public static BluetoothAdapter BT;
    public static BluetoothSocket BS;
    public static final UUID BTUUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Alarm-stream tone generators held for the activity's lifetime and released in onDestroy; the
     * second constructor argument is the volume.
     */
    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM,75);
    ToneGenerator toneA = new ToneGenerator(AudioManager.STREAM_ALARM,200);
    private ConstraintLayout panel;
    private TextView nazwa,stan,komunikat;
    private TextView dev_0,dev_1,dev_2,dev_3,acs_0,acs_1,acs_2,acs_3;
    private ImageButton dev_btn_0,dev_btn_1,dev_btn_2,dev_btn_3;
    private ImageView icon_keys,icon_rfid,icon_time,icon_lock;
    private Vibrator VIB;
    private Button btn_unlock;
    ProgressBar wait;
    private Menu menu;
    /**
     * Access log kept as three parallel lists that share an index per entry; they are read and
     * written as consecutive line triples in tab_<id>.log.
     */
    private ArrayList<String> list_log_dev = new ArrayList<>();
    private ArrayList<String> list_log_txt = new ArrayList<>();
    private ArrayList<String> list_log_raw = new ArrayList<>();
    /**
     * Per-device name table of 32 slots: log_dev_id holds each slot's 16-hex-digit serial and
     * log_dev_name its display name. ClearTabDev fills both with placeholders, so later set()
     * calls by index stay inside the lists.
     */
    private ArrayList<String> log_dev_id = new ArrayList<>();
    private ArrayList<String> log_dev_name = new ArrayList<>();
    /**
     * Device records read from dev.cfg, one line each: characters 0-16 the MAC, 17-20 the PIN,
     * 21-28 the admin code, 29-30 the type, 31-32 the firmware, 33-34 the admin flag, and the name
     * from 35 on. id_dev is a 1-based index into this list; 0 means no record is selected.
     */
    private ArrayList<String> id_device = new ArrayList<>();
    /**
     * Quick-select slots holding 1-based record numbers, 0 meaning empty. SaveSet persists all
     * eight, but only the first DEV_BTN_MAX appear as buttons, and max_btn counts the filled ones.
     */
    private int[] btn_device = new int[8];
    /**
     * dane is the request payload MakeBlock fills for each command. pilot is a copy of the 16-byte
     * reply header. ramka holds up to 128 payload bytes, and DecodePack rejects longer declared
     * lengths. ttime carries the 32-byte schedule between the device and ScheduleActivity.
     */
    private byte[] dane = new byte[32],pilot = new byte[16];
    private byte[] ramka = new byte[128];
    private byte[] ttime = new byte[32];
    /**
     * Text fields of the current device record. DecodePack refreshes typDEV and fmvDEV as
     * two-digit hex from the reply header and sets admDEV to 01 or 00 from the admin bit; the
     * record is then rebuilt by concatenating them in record order.
     */
    private String adresMAC,nameDEV,setMAC,setDEV,kodPIN,kodADM,kodPAR,userID,textPRG,admDEV,fmvDEV,typDEV;
    /**
     * Raw bytes copied from a decoded reply; most of them are handed to child screens as extras.
     * dvc_cfg is the flag byte whose top bit grants the admin menus.
     */
    private byte cnt_act_0,cnt_act_1,key_set_0,key_set_1,key_act_0,key_act_1,dvc_cfg,adc_rd;
    private byte prm_cnt_0,prm_cnt_1,prm_key_0,prm_key_1;
    /**
     * wsk_bt means Bluetooth was on at start, wsk_conn that the link is up, wsk_exit that the user
     * chose to quit, and wsk_read that ReadPACK is mid-read, which SendCMD waits on. wsk_adm,
     * wsk_mds and wsk_upd come from the last reply.
     */
    private boolean wsk_adm,wsk_bt,wsk_conn,wsk_exit,wsk_mds,wsk_upd,wsk_vib,wsk_read;
    /**
     * kod_cmd is the command a child screen asked for, and cmd the one last sent or decoded.
     * onActivityResult forwards only kod_cmd values above 2 as device commands.
     */
    private byte kod_cmd,cmd,cnt_adm_0,cnt_adm_1,rx_lg;
    private int type_dev,dev_ver,cnt_max,log_poz,max_btn,id_dev,licz_time,mode_out,pack_test;
    private String nazwa_BT;
    SharedPreferences ustawienia;
    public static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";
    public static final int MAX_LOG_MEM = 500;
    public static final int DEV_BTN_MAX = 4;

    @Override
    public void onBackPressed(){
        // Marks a deliberate exit, so onStop saves and, when connected, sends command 31 and
        // closes the link.
        wsk_exit=true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // finish() only queues the close, so the rest of onCreate still runs when the EXIT extra
        // is present.
        if (getIntent().hasExtra("EXIT")) finish();
        BT=BluetoothAdapter.getDefaultAdapter();
        VIB = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        btn_unlock = findViewById(R.id.button1);
        nazwa = findViewById(R.id.textView1);
        stan = findViewById(R.id.textView2);
        komunikat = findViewById(R.id.textView4);
        wait = findViewById(R.id.progressBar1);
        panel = findViewById(R.id.panel_dev);
        dev_btn_0 = findViewById(R.id.imgButton1);
        dev_btn_1 = findViewById(R.id.imgButton2);
        dev_btn_2 = findViewById(R.id.imgButton3);
        dev_btn_3 = findViewById(R.id.imgButton4);
        icon_lock = findViewById(R.id.imageView1);
        icon_keys = findViewById(R.id.imageView2);
        icon_rfid = findViewById(R.id.imageView3);
        icon_time = findViewById(R.id.imageView4);
        dev_0 = findViewById(R.id.textDev1);
        dev_1 = findViewById(R.id.textDev2);
        dev_2 = findViewById(R.id.textDev3);
        dev_3 = findViewById(R.id.textDev4);
        acs_0 = findViewById(R.id.textKey1);
        acs_1 = findViewById(R.id.textKey2);
        acs_2 = findViewById(R.id.textKey3);
        acs_3 = findViewById(R.id.textKey4);
        // These private preferences hold the quick-select slots, their count and the vibration
        // flag. Missing keys read as 0 or false, which leaves the button panel empty.
        ustawienia = getPreferences(Context.MODE_PRIVATE);
        btn_device[0] = ustawienia.getInt("DEV0", 0);
        btn_device[1] = ustawienia.getInt("DEV1", 0);
        btn_device[2] = ustawienia.getInt("DEV2", 0);
        btn_device[3] = ustawienia.getInt("DEV3", 0);
        btn_device[4] = ustawienia.getInt("DEV4", 0);
        btn_device[5] = ustawienia.getInt("DEV5", 0);
        btn_device[6] = ustawienia.getInt("DEV6", 0);
        btn_device[7] = ustawienia.getInt("DEV7", 0);
        max_btn = ustawienia.getInt("DEVM", 0);
        wsk_vib = ustawienia.getBoolean("VIB", false);
        kod_cmd = 0;
        type_dev = 0;
        dev_ver = 0;
        wsk_adm = false;
        wsk_mds = false;
        wsk_read=false;
        wsk_conn=false;
        wsk_upd=false;
        wsk_exit=false;
        wsk_bt=false;
        // The upper-cased Android ID becomes the user identifier. MakeBlock parses its first 16
        // characters as eight hex byte pairs for commands 0 and 13.
        userID=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
        // These defaults stay in place until a record is loaded. kodPIN and kodADM must remain 4
        // and 8 hex digits, because MakeBlock parses them pair by pair.
        log_poz=0;
        nameDEV="";
        adresMAC="00:00:00:00:00:00";
        kodPIN="0000";
        kodADM="FFFFFFFF";
        kodPAR="00000000";
        typDEV="00";
        fmvDEV="00";
        admDEV="00";
        id_dev=0;
        // A connection is started only when the adapter was already enabled here; otherwise a red
        // notice is shown and no Connect task is executed.
        if(BT.isEnabled()) wsk_bt=true;
        else {
            komunikat.setTextColor(Color.parseColor("#FFCC0000"));
            komunikat.setText(R.string.bt_status);
        }
        // ClearTabDev must run before any LoadFileDev, because that method fills the 32 name slots
        // with set(), which needs the slots to exist already.
        ClearTabDev();
        LoadFileSys();
        dev_btn_0.setVisibility(View.INVISIBLE);
        dev_btn_1.setVisibility(View.INVISIBLE);
        dev_btn_2.setVisibility(View.INVISIBLE);
        dev_btn_3.setVisibility(View.INVISIBLE);
        dev_0.setVisibility(View.INVISIBLE);
        dev_1.setVisibility(View.INVISIBLE);
        dev_2.setVisibility(View.INVISIBLE);
        dev_3.setVisibility(View.INVISIBLE);
        // Nothing is saved, so the placeholder name is shown and the quick-select panel is hidden.
        if(max_btn==0){
            id_dev=0;
            nazwa.setTextColor(Color.parseColor("#8a000000"));
            nazwa.setText(R.string.txt_device);
            stan.setText(R.string.sts_no_connect);
            panel.setVisibility(View.INVISIBLE);
        }
        // A single saved device is connected to at once without showing the panel. Its record is
        // split at the fixed offsets described at id_device, so the record must be at least 35
        // characters long.
        if(max_btn==1){
            id_dev=btn_device[0];
            String linia=id_device.get(id_dev-1);
            adresMAC=linia.substring(0,17);
            kodPIN=linia.substring(17,21);
            kodADM=linia.substring(21,29);
            typDEV=linia.substring(29,31);
            fmvDEV=linia.substring(31,33);
            admDEV=linia.substring(33,35);
            nameDEV=linia.substring(35);
            nazwa.setText(nameDEV);
            panel.setVisibility(View.INVISIBLE);
            Connect dev_bt = new Connect();
            if(wsk_bt) dev_bt.execute(adresMAC);
        }
        // With two to four saved devices the user picks one. Each visible button shows the name
        // part, from character 35, of its record, and id_dev stays 0 until Reconnect sets it.
        if(max_btn>1){
            id_dev=0;
            String nazwa=id_device.get(btn_device[0]-1).substring(35);
            dev_0.setText(nazwa);
            dev_0.setVisibility(View.VISIBLE);
            dev_btn_0.setVisibility(View.VISIBLE);
            nazwa=id_device.get(btn_device[1]-1).substring(35);
            dev_1.setText(nazwa);
            dev_1.setVisibility(View.VISIBLE);
            dev_btn_1.setVisibility(View.VISIBLE);
            if(max_btn>2){
                nazwa=id_device.get(btn_device[2]-1).substring(35);
                dev_2.setText(nazwa);
                dev_2.setVisibility(View.VISIBLE);
                dev_btn_2.setVisibility(View.VISIBLE);
            }
            if(max_btn>3){
                nazwa=id_device.get(btn_device[3]-1).substring(35);
                dev_3.setText(nazwa);
                dev_3.setVisibility(View.VISIBLE);
                dev_btn_3.setVisibility(View.VISIBLE);
            }
            panel.setVisibility(View.VISIBLE);
        }
        // Unlock sends command 1. The button is greyed out at once and becomes enabled again only
        // when DecodePack finds the lock-state bit cleared; any nonzero status shows the error and
        // drops the link.
        btn_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_unlock.setBackgroundColor(Color.parseColor("#FF6B6B6B"));
                btn_unlock.setEnabled(false);
                kod_cmd=1;
                cmd=1;
                int status=SendCMD(cmd);
                if(wsk_vib) VIB.vibrate(100);
                if(status!=0){
                    ERRDisplay(status);
                    DisableCTR();
                    Disconnect();
                }
            }
        });
        // Each quick-select button reconnects to the record number stored in its slot.
        dev_btn_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wsk_vib) VIB.vibrate(100);
                Reconnect(btn_device[0]);
            }
        });
        dev_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wsk_vib) VIB.vibrate(100);
                Reconnect(btn_device[1]);
            }
        });
        dev_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wsk_vib) VIB.vibrate(100);
                Reconnect(btn_device[2]);
            }
        });
        dev_btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wsk_vib) VIB.vibrate(100);
                Reconnect(btn_device[3]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // DecodePack and DisableCTR look their items up in this menu, so both need the menu to
        // have been created first.
        this.menu=menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // MenuBuilder is the support library's menu implementation; enabling optional icons shows
        // the item icons in the overflow list.
        if (menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Intent intent;
        // Polling stops while a child screen is open, and onActivityResult restarts it if still
        // connected. Request codes 1 to 6 tell onActivityResult which screen answered.
        RxTimer.cancel();
        switch(item.getItemId()){
            case R.id.users:
                intent= new Intent(this, UserActivity.class);
                intent.putExtra("nam_t",log_dev_name);
                intent.putExtra("cnt_0",cnt_act_0);
                intent.putExtra("cnt_1",cnt_act_1);
                intent.putExtra("adm_0",cnt_adm_0);
                intent.putExtra("adm_1",cnt_adm_1);
                intent.putExtra("max",cnt_max);
                intent.putExtra("cfg",dvc_cfg);
                intent.putExtra("typ",type_dev);
                startActivityForResult(intent,4);
                return true;
            case R.id.key:
                intent= new Intent(this, KeyActivity.class);
                intent.putExtra("nam_t",log_dev_name);
                intent.putExtra("set_0",key_set_0);
                intent.putExtra("set_1",key_set_1);
                intent.putExtra("act_0",key_act_0);
                intent.putExtra("act_1",key_act_1);
                intent.putExtra("cfg",dvc_cfg);
                startActivityForResult(intent,2);
                return true;
            case R.id.schedule:
                intent= new Intent(this, ScheduleActivity.class);
                intent.putExtra("set_0",key_set_0);
                intent.putExtra("set_1",key_set_1);
                intent.putExtra("adm_0",cnt_adm_0);
                intent.putExtra("adm_1",cnt_adm_1);
                intent.putExtra("max",cnt_max);
                intent.putExtra("typ",type_dev);
                startActivityForResult(intent,3);
                return true;
            case R.id.setting:
                intent= new Intent(this, SetupActivity.class);
                intent.putExtra("dev",id_device);
                intent.putExtra("id",id_dev);
                intent.putExtra("cnt",wsk_conn);
                intent.putExtra("wam",wsk_adm);
                intent.putExtra("vib",wsk_vib);
                intent.putExtra("clr",max_btn);
                startActivityForResult(intent,1);
                return true;
            case R.id.log:
                intent= new Intent(this, LogActivity.class);
                intent.putExtra("usr",userID);
                intent.putExtra("log_d",list_log_dev);
                intent.putExtra("log_t",list_log_txt);
                intent.putExtra("log_r",list_log_raw);
                intent.putExtra("nam_d",log_dev_id);
                intent.putExtra("nam_t",log_dev_name);
                intent.putExtra("log_p",log_poz);
                startActivityForResult(intent,5);
                return true;
            case R.id.info:
                intent= new Intent(this, InfoActivity.class);
                intent.putExtra("dev",id_device);
                intent.putExtra("id",id_dev);
                intent.putExtra("typ",type_dev);
                intent.putExtra("out",mode_out);
                intent.putExtra("adm",wsk_adm);
                intent.putExtra("upd",wsk_upd);
                intent.putExtra("cnt",wsk_conn);
                intent.putExtra("bt",wsk_bt);
                startActivityForResult(intent,6);
                return true;
            // Same exit path as the back button.
            case R.id.exit:
                wsk_exit=true;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void ClearTabDev(){
        // Resets the name table to 32 placeholder rows and empties the three log lists, so data
        // from a previous device does not carry over.
        log_dev_id.clear();
        log_dev_name.clear();
        for (int x=0;x<32;x++){
            log_dev_id.add("0000000000000000");
            log_dev_name.add(getString(R.string.log_name_3));
        }
        log_poz=0;
        list_log_dev.clear();
        list_log_txt.clear();
        list_log_raw.clear();
    }

    private void LoadFileSys(){
        // Reads every line of dev.cfg into id_device. When the file is missing the list stays
        // empty, id_dev becomes 0 and a red file-error message is shown.
        String path_cfg = "dev.cfg";
        File plik_cfg = new File(this.getFilesDir(),path_cfg);
        id_device.clear();
        try {
            Scanner sk = new Scanner(plik_cfg);
            while(sk.hasNextLine()) id_device.add(sk.nextLine());
            sk.close();
        }catch(final IOException e) {
            id_dev=0;
            komunikat.setTextColor(Color.parseColor("#FFCC0000"));
            komunikat.setText(getString(R.string.file_err_1));
        }
    }


    private void LoadFileDev(){
        // Loads the current device's files, named by record number; for example id_dev 3 reads
        // tab_3.txt and tab_3.log. The table file holds 32 serial lines, then 32 name lines, then
        // the log position, which is the layout SaveFile writes.
        String path_tab = "tab_"+String.valueOf(id_dev)+".txt";
        String path_log = "tab_"+String.valueOf(id_dev)+".log";
        File plik_tab = new File(this.getFilesDir(),path_tab);
        File plik_log = new File(this.getFilesDir(),path_log);
        try {
            Scanner sk = new Scanner(plik_tab);
            for (int x=0;x<32;x++) log_dev_id.set(x,sk.nextLine());
            for (int x=0;x<32;x++) log_dev_name.set(x,sk.nextLine());
            log_poz=Integer.valueOf(sk.nextLine());
            sk.close();
            // The log file is read as line triples, three lines per pass, so a file written by
            // SaveFile restores the three lists in step.
            FileInputStream in = new FileInputStream(plik_log);
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String linia;
            int licznik=0;
            while((linia=rd.readLine())!=null){
                list_log_dev.add(licznik,linia);
                list_log_txt.add(licznik,rd.readLine());
                list_log_raw.add(licznik,rd.readLine());
                licznik++;
            }
            rd.close();
            in.close();
        }catch(final IOException e) {
            ClearTabDev();
            komunikat.setTextColor(Color.parseColor("#FFCC0000"));
            komunikat.setText(getString(R.string.file_err_2));
        }
    }


    /**
     * Writes dev.cfg with all records, then the current device's table and log in the layouts
     * LoadFileDev reads back. With id_dev 0 the per-device files are named tab_0.
     */
    private void SaveFile(){
        String path_cfg = "dev.cfg";
        String path_tab = "tab_"+String.valueOf(id_dev)+".txt";
        String path_log = "tab_"+String.valueOf(id_dev)+".log";
        File plik_cfg = new File(this.getFilesDir(),path_cfg);
        File plik_tab = new File(this.getFilesDir(),path_tab);
        File plik_log = new File(this.getFilesDir(),path_log);
        try{
            PrintWriter pc = new PrintWriter(plik_cfg);
            for (int x=0;x<id_device.size();x++) pc.println(id_device.get(x));
            pc.close();
            PrintWriter pw = new PrintWriter(plik_tab);
            for (int x=0;x<32;x++) pw.println(log_dev_id.get(x));
            for (int x=0;x<32;x++) pw.println(log_dev_name.get(x));
            pw.println(String.valueOf(log_poz));
            pw.close();
            FileOutputStream out = new FileOutputStream(plik_log);
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out));
            for (int x=0;x<list_log_dev.size();x++){
                wr.write(list_log_dev.get(x));
                wr.newLine();
                wr.write(list_log_txt.get(x));
                wr.newLine();
                wr.write(list_log_raw.get(x));
                wr.newLine();
            }
            wr.close();
            out.close();
        }catch(final IOException e) {
            komunikat.setTextColor(Color.parseColor("#FFCC0000"));
            komunikat.setText(getString(R.string.file_err_3));
        }
    }


    /**
     * Returns 0 on connect and 1 on failure, also while the Bluetooth permission is still being
     * asked for. It runs on the AsyncTask background thread, so it only touches the socket.
     */
    private int ConnectBT(String adr_dev){
        int status = 0;
        BluetoothDevice device = BT.getRemoteDevice(adr_dev);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_CONNECT},2);
            return 1;
        }
        try {
            // connect() blocks until the link is up or fails. On failure the socket is closed and
            // status 1 is returned.
            BS=device.createRfcommSocketToServiceRecord(BTUUID);
            BS.connect();
        }catch(IOException e){
            try{if(BS!=null)BS.close();}catch(IOException e1){}
            status=1;
        }
        return status;
    }

    private void Disconnect(){
        // Polling is cancelled first so RxTimer does not read from the link while it is being
        // cleared and closed.
        RxTimer.cancel();
        BTClass.ClearBT();
        BTClass.DisconnectBT();
        wsk_conn=false;
    }

    /**
     * Sends without waiting for a reply. It is called only for the closing command 31, and its
     * result is not checked.
     */
    private int Send(byte cmd){
        MakeBlock(cmd);
        return BTClass.Send(cmd,dane);
    }

    /**
     * Sends one command and decodes the reply. It returns the DecodePack result (0 on success), -3
     * when BTClass reports 0, -4 for any other positive code than 0x90, or BTClass's own negative
     * code unchanged. Polling resumes only after a 0x90 reply has been decoded, even if the
     * decoder reported an error.
     */
    private int SendCMD(byte cmd){
        int status=0;
        RxTimer.cancel();
        // wait up to ~300 ms for a background read to finish
        for(int x=300;x>0;x--) {
            // The loop always makes 300 passes but sleeps only while wsk_read is set, so it
            // finishes almost at once when no read is in progress.
            if (wsk_read) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        }
        BTClass.ClearBT();
        // MakeBlock has to run before SendRead because it fills dane for this command; for
        // commands it does not handle, dane is sent as the previous command left it.
        MakeBlock(cmd);
        status=BTClass.SendRead(cmd,dane);
        pack_test=status;
        if(status>=0) {
            if(status==0){
                status=-3;
                return status;
            }
            if(status==0x90){
                status=DecodePack(BTClass.rxbuf);
                RxTimer.start();
            }else{
                status=-4;
            }
        }
        return status;
    }

    /**
     * Polling read used by RxTimer. It returns 0 when BTClass reports no data, DecodePack's result
     * for a 0x90 packet, -4 for other positive codes, and BTClass's negative codes unchanged.
     * wsk_read is raised during the read so SendCMD can wait for it.
     */
    private int ReadPACK(){
        int status=0;
        wsk_read=true;
        status=BTClass.OnlyRead();
        pack_test=status;
        if(status>=0) {
            if(status==0){
                wsk_read=false;
                return 0;
            }
            if(status==0x90){
                status=DecodePack(BTClass.rxbuf);
                wsk_read=false;
            }else{
                status=-4;
            }
        }
        return status;
    }

    /**
     * Fills dane for the outgoing command from the current fields. Commands 0 and 13 carry the
     * PIN, admin code and user ID; 11 carries the PIN and admin code; 5 and 6 the key and counter
     * bytes; 8 the schedule; and 12 the new name as ASCII. Hex strings become bytes two characters
     * at a time, so kodPIN "1234" gives dane[0]=0x12 and dane[1]=0x34.
     */
    private void MakeBlock(byte cmd){
        if(cmd==0||cmd==13){
            dane[0]=(byte)(Integer.parseInt(kodPIN.substring(0,2),16) & 0xFF);
            dane[1]=(byte)(Integer.parseInt(kodPIN.substring(2,4),16) & 0xFF);
            dane[2]=(byte)(Integer.parseInt(kodADM.substring(0,2),16) & 0xFF);
            dane[3]=(byte)(Integer.parseInt(kodADM.substring(2,4),16) & 0xFF);
            dane[4]=(byte)(Integer.parseInt(kodADM.substring(4,6),16) & 0xFF);
            dane[5]=(byte)(Integer.parseInt(kodADM.substring(6,8),16) & 0xFF);
            // Bytes 6 to 13 take the user ID's first 16 characters, so the ID must supply at least
            // 16 hex digits for substring and parseInt to succeed.
            dane[6]=(byte)(Integer.parseInt(userID.substring(0,2),16) & 0xFF);
            dane[7]=(byte)(Integer.parseInt(userID.substring(2,4),16) & 0xFF);
            dane[8]=(byte)(Integer.parseInt(userID.substring(4,6),16) & 0xFF);
            dane[9]=(byte)(Integer.parseInt(userID.substring(6,8),16) & 0xFF);
            dane[10]=(byte)(Integer.parseInt(userID.substring(8,10),16) & 0xFF);
            dane[11]=(byte)(Integer.parseInt(userID.substring(10,12),16) & 0xFF);
            dane[12]=(byte)(Integer.parseInt(userID.substring(12,14),16) & 0xFF);
            dane[13]=(byte)(Integer.parseInt(userID.substring(14,16),16) & 0xFF);
        }
        if(cmd==5){
            dane[0]=key_act_0;
            dane[1]=key_act_1;
        }
        if(cmd==6){
            dane[0]=key_act_0;
            dane[1]=key_act_1;
            dane[2]=cnt_act_0;
            dane[3]=cnt_act_1;
            dane[4]=dvc_cfg;
        }
        if(cmd==8){
            for(int x=0;x<32;x++) dane[x]=ttime[x];
        }
        if(cmd==11){
            dane[0]=(byte)(Integer.parseInt(kodPIN.substring(0,2),16) & 0xFF);
            dane[1]=(byte)(Integer.parseInt(kodPIN.substring(2,4),16) & 0xFF);
            dane[2]=(byte)(Integer.parseInt(kodADM.substring(0,2),16) & 0xFF);
            dane[3]=(byte)(Integer.parseInt(kodADM.substring(2,4),16) & 0xFF);
            dane[4]=(byte)(Integer.parseInt(kodADM.substring(4,6),16) & 0xFF);
            dane[5]=(byte)(Integer.parseInt(kodADM.substring(6,8),16) & 0xFF);
        }
        if(cmd==12){
            // Only the first eight ASCII bytes of the new name are sent, so kodPAR needs at least
            // eight characters.
            byte[] asc = kodPAR.getBytes(StandardCharsets.US_ASCII);
            dane[0]=asc[0];
            dane[1]=asc[1];
            dane[2]=asc[2];
            dane[3]=asc[3];
            dane[4]=asc[4];
            dane[5]=asc[5];
            dane[6]=asc[6];
            dane[7]=asc[7];
        }
    }


    /**
     * Parses one reply into the activity's state. It returns 1 for a bad length or checksum, 2, 3
     * or 4 for device errors 0x02, 0x0B and 0x0C, and 0 otherwise, including for the other device
     * errors, which are only shown as text. Every caller treats a nonzero result as fatal and
     * drops the link.
     */
    private int DecodePack(byte[] rxbuf){
        byte err,sk,sk_rx;
        byte[] wpis=new byte[16];
        int rx_length;
        MenuItem item_key = menu.findItem(R.id.key);
        MenuItem item_usr = menu.findItem(R.id.users);
        MenuItem item_she = menu.findItem(R.id.schedule);
        MenuItem item_log = menu.findItem(R.id.log);
        // Any running message timer is stopped so it cannot overwrite the text set for this reply.
        wsk_upd=false;
        Wait_PRG.cancel();
        Wait_DSP.cancel();
        komunikat.setText("");
        // 16-byte header: error, command, payload length, firmware, device type, config, ..., checksum
        System.arraycopy(rxbuf,0,pilot,0,16);
        err=pilot[0];
        cmd=pilot[1];
        rx_length=0xFF & pilot[2];
        dev_ver=0xFF & pilot[3];
        // Byte 4 selects the device type: 0x41 is type 1 and 0x21 is type 2. Any other value
        // leaves type_dev as it was.
        if(pilot[4]==0x41){
            type_dev=1;
            if(dev_ver<FMW_VER_A) wsk_upd=true;
        }
        if(pilot[4]==0x21){
            type_dev=2;
            if(dev_ver<FMW_VER_B) wsk_upd=true;
        }
        dvc_cfg=pilot[5];
        mode_out=(0xFF & pilot[12]);
        cnt_max=(0xFF & pilot[13]);
        adc_rd=pilot[14];
        sk_rx=pilot[15];
        fmvDEV=String.format("%02X",pilot[3]);
        typDEV=String.format("%02X",pilot[4]);
        // byte sum over header (checksum byte zeroed) and payload
        if(rx_length>ramka.length||16+rx_length>rxbuf.length) return 1;
        sk=0;
        // The received checksum is already saved in sk_rx, and its slot is zeroed so it adds
        // nothing to the sum; this modifies rxbuf itself.
        rxbuf[15]=0;
        // The 8-bit wrapping sum covers 16 + rx_length bytes. With a 32-byte payload it adds 48
        // bytes, modulo 256.
        for(int x=0;x<(16+rx_length);x++)sk=(byte)(sk+rxbuf[x]);
        if(sk!=sk_rx) return 1;
        if(wsk_vib) VIB.vibrate(100);
        System.arraycopy(rxbuf,16,ramka,0,rx_length);
        // config flags as an 8-character bit string, most significant bit first
        String bin_cfg = String.format("%8s",Integer.toBinaryString(dvc_cfg)).replace(" ","0");
        // dvc_cfg is a byte, so a value with the top bit set is sign-extended and toBinaryString
        // returns 32 digits; keeping the last 8 restores the byte. For example, 0x90 yields a long
        // run of ones ending in 10010000, which is cut to 10010000, meaning admin on and the
        // lock-state bit set.
        bin_cfg=bin_cfg.substring(bin_cfg.length()-8);
        // On success the flags drive the screen: character 0 (bit 7) grants the admin menus, 1
        // sets the key icon, 2 sets wsk_mds, 3 gives the lock state, 4 sets the time icon and 7
        // the RFID icon. The key menu also requires type 1.
        if(err==0){
            komunikat.setTextColor(Color.parseColor("#FF669900"));
            item_log.setEnabled(true);
            if(bin_cfg.charAt(0)=='1'){
                item_usr.setEnabled(true);
                item_she.setEnabled(true);
                if(type_dev==1) item_key.setEnabled(true);
                wsk_adm=true;
                admDEV="01";
            }else{
                item_key.setEnabled(false);
                item_usr.setEnabled(false);
                item_she.setEnabled(false);
                wsk_adm=false;
                admDEV="00";
            }
            if(bin_cfg.charAt(1)=='1') icon_keys.setImageResource(R.drawable.smartlock_key_on);
            else icon_keys.setImageResource(R.drawable.smartlock_key_off);
            if(bin_cfg.charAt(2)=='1') wsk_mds=true;
            else wsk_mds=false;
            // With the lock-state bit set, the unlock button stays disabled. When the bit is clear
            // the button turns green and is enabled again, which re-arms it after the click
            // handler disabled it.
            if(bin_cfg.charAt(3)=='1'){
                icon_lock.setImageResource(R.drawable.smartlock_unlock);
                btn_unlock.setBackgroundColor(Color.parseColor("#FF6B6B6B"));
                btn_unlock.setEnabled(false);
            }else{
                icon_lock.setImageResource(R.drawable.smartlock_lock);
                btn_unlock.setBackgroundColor(Color.parseColor("#FF5D8B01"));
                btn_unlock.setEnabled(true);
            }
            if(bin_cfg.charAt(4)=='1') icon_time.setImageResource(R.drawable.smartlock_hmn_on);
            else icon_time.setImageResource(R.drawable.smartlock_hmn_off);
            // When the RFID flag is off, the key icon is replaced with the no-key image whatever
            // bit 6 says.
            if(bin_cfg.charAt(7)=='1') icon_rfid.setImageResource(R.drawable.smartlock_rfid_on);
            else {
                icon_rfid.setImageResource(R.drawable.smartlock_rfid_off);
                icon_keys.setImageResource(R.drawable.smartlock_key_no);
            }
            // Replies to commands below 7, compared unsigned, refresh the key and counter pairs
            // from payload offsets 0-1, 4-5, 8-9 and 12-13.
            if((0xFF & cmd)<7){
                key_set_0=ramka[0];
                key_set_1=ramka[1];
                key_act_0=ramka[4];
                key_act_1=ramka[5];
                cnt_adm_0=ramka[8];
                cnt_adm_1=ramka[9];
                cnt_act_0=ramka[12];
                cnt_act_1=ramka[13];
            }
            if(cmd==3) komunikat.setText(R.string.nfo_ok_3);
            if(cmd==4) komunikat.setText(R.string.nfo_ok_4);
            if(cmd==5) komunikat.setText(R.string.nfo_ok_5);
            if(cmd==6) komunikat.setText(R.string.nfo_ok_6);
            // Command 7 returns the 32-byte schedule, which is kept in ttime for ScheduleActivity
            // and for sending back with command 8.
            if(cmd==7){
                for(int x=0;x<32;x++) ttime[x]=ramka[x];
            }
            if(cmd==8) komunikat.setText(R.string.nfo_ok_7);
            if(cmd==11){
                komunikat.setText(getString(R.string.nfo_ok_8));
                // A confirmed code change (command 11) also saves the preferences.
                SaveSet();
            }
            // Rename (12) and reset (13) replies end the session: the link is closed and 0 is
            // returned before the log blocks are read.
            if(cmd==12){
                DisableCTR();
                Disconnect();
                komunikat.setTextColor(Color.parseColor("#FFCC0000"));
                komunikat.setText(R.string.nfo_ok_9);
                stan.setText(R.string.sts_disc);
                return 0;
            }
            if(cmd==13){
                DisableCTR();
                Disconnect();
                komunikat.setTextColor(Color.parseColor("#FFCC0000"));
                komunikat.setText(R.string.nfo_ok_10);
                stan.setText(R.string.sts_disc);
                return 0;
            }
            // Replies to commands 0-2 show the status line at once. For other commands the
            // confirmation stays up until Wait_DSP replaces it after 3 seconds.
            if(cmd<3) MDSDisplay(type_dev,wsk_mds);
            if(cmd>2) Wait_DSP.start();
        }
        // err is a signed byte, so codes 0x80 and above are negative and skip this block. Codes
        // 0x02, 0x0B and 0x0C return before any text is set, which leaves the message to
        // ERRDisplay.
        if(err>0){
            komunikat.setTextColor(Color.parseColor("#FFCC0000"));
            if(err==0x02) return 2;
            if(err==0x03) komunikat.setText(getString(R.string.nfo_err_3));
            if(err==0x04) komunikat.setText(R.string.nfo_err_4);
            if(err==0x05) komunikat.setText(R.string.nfo_err_5);
            if(err==0x06) komunikat.setText(R.string.nfo_err_6);
            if(err==0x07) komunikat.setText(R.string.nfo_err_7);
            if(err==0x08) komunikat.setText(R.string.nfo_err_8);
            if(err==0x09) komunikat.setText(R.string.nfo_err_9);
            if(err==0x0A) komunikat.setText(R.string.nfo_err_A);
            if(err==0x0B) return 3;
            if(err==0x0C) return 4;
            if(err==0x0D) komunikat.setText(R.string.nfo_err_D);
            if(err==0x0E) komunikat.setText(R.string.nfo_err_E);
            if(err==0x0F) komunikat.setText(R.string.nfo_err_F);
            // Text for codes up to 0x0F is replaced by the status line after Wait_DSP's 3 seconds.
            // Codes 0x10 and 0x11 start Wait_PRG's 30-second countdown instead.
            if(err<=0x0F) Wait_DSP.start();
            if(err==0x10){
                textPRG=getString(R.string.nfo_err_10);
                licz_time=30;
                Wait_PRG.start();
            }
            if(err==0x11){
                textPRG=getString(R.string.nfo_err_11);
                licz_time=30;
                Wait_PRG.start();
            }
            if(err==0x12){
                komunikat.setText(R.string.nfo_err_12);
                Wait_DSP.start();
            }
        }
        // payload blocks 1..7 are 16-byte access log entries
        for(int x=1;x<8;x++){
            // Block x starts at x*16, so block 7 ends exactly at the 128-byte end of ramka. Bytes
            // 10-15 are printed as hex pairs in the order 13.14.15 12:11:10, and bytes 2-9 form
            // the 16-digit serial.
            System.arraycopy(ramka,(x*16),wpis,0,16);
            String time=String.format("%02X",wpis[13]);
            time = time+"."+String.format("%02X",wpis[14]);
            time = time+"."+String.format("%02X",wpis[15]);
            time = time+" "+String.format("%02X",wpis[12]);
            time = time+":"+String.format("%02X",wpis[11]);
            time = time+":"+String.format("%02X",wpis[10]);
            String serial = String.format("%02X",wpis[2]);
            serial = serial+String.format("%02X",wpis[3]);
            serial = serial+String.format("%02X",wpis[4]);
            serial = serial+String.format("%02X",wpis[5]);
            serial = serial+String.format("%02X",wpis[6]);
            serial = serial+String.format("%02X",wpis[7]);
            serial = serial+String.format("%02X",wpis[8]);
            serial = serial+String.format("%02X",wpis[9]);
            // Blocks whose serial is sixteen zero digits are skipped.
            if(!serial.equals("0000000000000000")){
                int id=0xFF & wpis[0];
                int typ=0xFF & wpis[1];
                String txt="";
                String name="";
                // Types 0-63 use table slot id, and types 64-127 use slot id+16. A serial that
                // does not match its slot takes it over under a numbered default name; for example
                // id 2 with type 65 uses slot 18 and, if new, is named log_name_1 followed by 3,
                // since 18-15 = 3.
                if(typ>=0&&typ<64&&id<log_dev_id.size()&&id<log_dev_name.size()){
                    if(serial.equals(log_dev_id.get(id))) name=log_dev_name.get(id);
                    else {
                        name=getString(R.string.log_name_2)+" "+String.valueOf(id+1);
                        log_dev_id.set(id,serial);
                        log_dev_name.set(id,name);
                    }
                }
                if(typ>=64&&typ<128&&id+16<log_dev_id.size()&&id+16<log_dev_name.size()){
                    id=id+16;
                    if(serial.equals(log_dev_id.get(id))) name=log_dev_name.get(id);
                    else {
                        name=getString(R.string.log_name_1)+" "+String.valueOf(id-15);
                        log_dev_id.set(id,serial);
                        log_dev_name.set(id,name);
                    }
                }
                // Only types 1, 64, 65 and 67 produce a line. Blocks 7, 6, 5 and 4 fill the four
                // access lines from top to bottom, while blocks 1-3 only update the name table.
                if(typ==1) txt=getString(R.string.log_txt_01);
                if(typ==64) txt=getString(R.string.log_txt_40);
                if(typ==65) txt=getString(R.string.log_txt_41);
                if(typ==67) txt=getString(R.string.log_txt_43);
                if(!txt.equals("")){
                    if(x==7) acs_0.setText(txt+"\n"+time+" "+name);
                    if(x==6) acs_1.setText(txt+"\n"+time+" "+name);
                    if(x==5) acs_2.setText(txt+"\n"+time+" "+name);
                    if(x==4) acs_3.setText(txt+"\n"+time+" "+name);
                }
            }
        }
        return 0;
    }

    /**
     * Selects record nr (1-based) and starts Connect. Only the MAC and name are needed here,
     * because onPostExecute reads the full record again.
     */
    private void Reconnect(int nr){
        id_dev=nr;
        adresMAC=id_device.get(nr-1).substring(0,17);
        nameDEV=id_device.get(id_dev-1).substring(35);
        Connect dev_bt = new Connect();
        if(wsk_bt) dev_bt.execute(adresMAC);
    }

    /**
     * Shows the status line for the mode flag. For type 1 the adc byte maps to a battery level in
     * 10% steps: 112 and above is 100%, 103 is 10%, and 102 or below is 0%. The colour is green
     * from 110, amber for 106-109 and red at 105 or below, so 108 shows 60% in amber. Type 2 shows
     * a fixed red message instead.
     */
    private void MDSDisplay(int typ,boolean mds){
        int adc=0xFF & adc_rd;
        if(mds==true){
            if(typ==1){
                if(adc>116){
                    komunikat.setTextColor(Color.parseColor("#FF669900"));
                    komunikat.setText(getString(R.string.pwr_sts_1));
                    komunikat.setText("");
                }
                if(adc<=116){
                    String linia="";
                    if(adc>=110) komunikat.setTextColor(Color.parseColor("#FF669900"));
                    if (adc<=109&&adc>105) komunikat.setTextColor(Color.parseColor("#FFBD7101"));
                    if (adc<=105) komunikat.setTextColor(Color.parseColor("#FFCC0000"));
                    if(adc>=112) linia="100%";
                    if(adc==111) linia="90%";
                    if(adc==110) linia="80%";
                    if(adc==109) linia="70%";
                    if(adc==108) linia="60%";
                    if(adc==107) linia="50%";
                    if(adc==106) linia="40%";
                    if(adc==105) linia="30%";
                    if(adc==104) linia="20%";
                    if(adc==103) linia="10%";
                    if(adc<=102) linia="0%";
                    komunikat.setText(getString(R.string.pwr_sts_2)+" "+linia);
                }
            }
            if(typ==2){
                komunikat.setTextColor(Color.parseColor("#FFCC0000"));
                komunikat.setText(getString(R.string.sts_mds));
            }
        }else{
            if(typ==1) komunikat.setText("");
            if(typ==2) komunikat.setText("");
        }
    }

    /**
     * Shows the message for a status from SendCMD or ReadPACK: 1-4 are DecodePack results, -3 and
     * -4 are SendCMD's own codes, and -1 and -2 are passed through from BTClass. Any other value,
     * such as the 0 used on exit, only turns the texts red and marks the device as disconnected.
     */
    private void ERRDisplay(int status){
        nazwa.setTextColor(Color.parseColor("#FFCC0000"));
        komunikat.setTextColor(Color.parseColor("#FFCC0000"));
        if(status==1) komunikat.setText(getString(R.string.nfo_err_txt_5));
        if(status==2) komunikat.setText(getString(R.string.nfo_err_txt_6));
        if(status==3) komunikat.setText(getString(R.string.nfo_err_txt_7));
        if(status==4) komunikat.setText(getString(R.string.nfo_err_txt_8));
        if(status==-1) komunikat.setText(getString(R.string.nfo_err_txt_1));
        if(status==-2) komunikat.setText(getString(R.string.nfo_err_txt_2));
        if(status==-3) komunikat.setText(getString(R.string.nfo_err_txt_3));
        if(status==-4) komunikat.setText(getString(R.string.nfo_err_txt_4));
        stan.setText(getString(R.string.sts_disc));
    }

    /**
     * Enables or greys out the four quick-select buttons together, with the panel's transparency
     * to match.
     */
    private void EnableDEV(){
        dev_btn_0.setEnabled(true);
        dev_btn_1.setEnabled(true);
        dev_btn_2.setEnabled(true);
        dev_btn_3.setEnabled(true);
        panel.setAlpha(1f);
    }
    private void DisableDEV(){
        dev_btn_0.setEnabled(false);
        dev_btn_1.setEnabled(false);
        dev_btn_2.setEnabled(false);
        dev_btn_3.setEnabled(false);
        panel.setAlpha(0.5f);
    }


    /**
     * Returns the screen to its not-connected look: admin and log menus off, access lines blank,
     * neutral icons, unlock disabled and message timers stopped. It looks items up in menu, so
     * onCreateOptionsMenu must have run first.
     */
    private void DisableCTR(){
        MenuItem item_key = menu.findItem(R.id.key);
        MenuItem item_she = menu.findItem(R.id.schedule);
        MenuItem item_adm = menu.findItem(R.id.users);
        MenuItem item_log = menu.findItem(R.id.log);
        item_key.setEnabled(false);
        item_she.setEnabled(false);
        item_adm.setEnabled(false);
        item_log.setEnabled(false);
        acs_0.setText("");
        acs_1.setText("");
        acs_2.setText("");
        acs_3.setText("");
        icon_lock.setImageResource(R.drawable.smartlock_no);
        icon_keys.setImageResource(R.drawable.smartlock_key_no);
        icon_rfid.setImageResource(R.drawable.smartlock_rfid_off);
        icon_time.setImageResource(R.drawable.smartlock_hmn_off);
        btn_unlock.setBackgroundColor(Color.parseColor("#FF6B6B6B"));
        btn_unlock.setEnabled(false);
        Wait_PRG.cancel();
        Wait_DSP.cancel();
    }

    /**
     * 30-second countdown started by device errors 0x10 and 0x11. Each one-second tick lowers
     * licz_time from 30 and shows it after textPRG, and the line is cleared when the countdown
     * ends.
     */
    CountDownTimer Wait_PRG = new CountDownTimer(30000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            licz_time=licz_time-1;
            komunikat.setText(textPRG+" "+String.valueOf(licz_time)+" sek");
        }
        @Override
        public void onFinish() {
            komunikat.setText("");
        }
    };


    /**
     * Holds a confirmation or error text for 3 seconds, after which MDSDisplay restores the normal
     * status line.
     */
    CountDownTimer Wait_DSP = new CountDownTimer(3000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            MDSDisplay(type_dev,wsk_mds);
        }
    };


    /**
     * Polls every second through ReadPACK and restarts itself on finish, so it runs until
     * cancelled, or until a read fails and the link is dropped as after a failed command.
     */
    CountDownTimer RxTimer = new CountDownTimer(10000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // ReadPACK returns 0 when nothing arrived, so quiet ticks change nothing. A failed
            // read shows the error and closes the link, and Disconnect also cancels this timer.
            int status=ReadPACK();
            if(status!=0){
                ERRDisplay(status);
                DisableCTR();
                Disconnect();
            }
        }
        @Override
        public void onFinish() {
            RxTimer.start();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Polling restarts before the cancel check, so it resumes even when the child screen was
        // cancelled.
        if(wsk_conn) RxTimer.start();
        if(resultCode==RESULT_CANCELED) return;
        // The codes in force before the setup screen are kept so later steps can tell whether the
        // user changed them.
        String actPIN=kodPIN;
        String actADM=kodADM;
        kod_cmd=0;
        // The setup screen (request 1) can replace the record list, the name, address, codes, new
        // name and vibration setting, and it returns a command code.
        if(requestCode==1){
            id_device=data.getStringArrayListExtra("dev");
            setDEV=data.getStringExtra("name");
            setMAC=data.getStringExtra("adres");
            kodPIN=data.getStringExtra("pin");
            kodADM=data.getStringExtra("adm");
            kodPAR=data.getStringExtra("par");
            wsk_vib=data.getBooleanExtra("vib",false);
            kod_cmd=data.getByteExtra("cmd",(byte) 0);
        }
        // The keys (2), schedule (3) and users (4) screens return edited bytes, which MakeBlock
        // sends with the returned command code.
        if(requestCode==2){
            key_set_0=data.getByteExtra("set_0",(byte) 0);
            key_set_1=data.getByteExtra("set_1",(byte) 0);
            key_act_0=data.getByteExtra("act_0",(byte) 0);
            key_act_1=data.getByteExtra("act_1",(byte) 0);
            dvc_cfg=data.getByteExtra("cfg",(byte) 0);
            kod_cmd=data.getByteExtra("cmd",(byte) 0);
        }
        if(requestCode==3){
            ttime=data.getByteArrayExtra("ht");
            kod_cmd=data.getByteExtra("cmd",(byte) 0);
        }
        if(requestCode==4){
            cnt_act_0=data.getByteExtra("cnt_0",(byte) 0);
            cnt_act_1=data.getByteExtra("cnt_1",(byte) 0);
            dvc_cfg=data.getByteExtra("cfg",(byte) 0);
            kod_cmd=data.getByteExtra("cmd",(byte) 0);
        }
        // The log screen (5) returns its possibly edited lists; they replace these lists and are
        // saved at once.
        if(requestCode==5){
            log_dev_id=data.getStringArrayListExtra("nam_d");
            log_dev_name=data.getStringArrayListExtra("nam_t");
            list_log_dev=data.getStringArrayListExtra("log_d");
            list_log_txt=data.getStringArrayListExtra("log_t");
            list_log_raw=data.getStringArrayListExtra("log_r");
            log_poz=data.getIntExtra("log_p",0);
            SaveFile();
        }
        // Commands above 2 go to the device at once, and a rejection drops the link. After command
        // 11 succeeds the record is rewritten with the new PIN and admin code, and after 12 the
        // new name is shown.
        if(wsk_conn&&kod_cmd>2){
            int status=SendCMD(kod_cmd);
            if(status!=0) {
                ERRDisplay(status);
                DisableCTR();
                Disconnect();
                return;
            }
            if(kod_cmd==11){
                id_device.set(id_dev-1,adresMAC+kodPIN+kodADM+typDEV+fmvDEV+admDEV+nameDEV);
            }
            if(kod_cmd==12){
                nazwa.setText(kodPAR);
            }
        }
        // Command 1 from setup selects or edits a device. If the address is unchanged and the link
        // is up, unchanged codes only update the record; changed codes are first checked with a
        // command-0 handshake, and then the record is saved.
        if(kod_cmd==1){
            nameDEV=setDEV;
            nazwa.setText(nameDEV);
            if(setMAC.equals(adresMAC)&&wsk_conn){
                if(kodPIN.equals(actPIN)&&kodADM.equals(actADM)){
                    id_device.set(id_dev-1,adresMAC+kodPIN+kodADM+typDEV+fmvDEV+admDEV+nameDEV);
                }else{
                    int status =SendCMD((byte)0);
                    if(status!=0) {
                        ERRDisplay(status);
                        DisableCTR();
                        Disconnect();
                        return;
                    }
                    id_device.set(id_dev-1,adresMAC+kodPIN+kodADM+typDEV+fmvDEV+admDEV+nameDEV);
                    SaveFile();
                }
                return;
            }
            // Switching to another device saves and drops the current session. The address is then
            // matched against the first 17 characters of each record to reuse its number;
            // otherwise id_dev stays 0 so Connect appends a new record.
            if(wsk_conn){
                SaveFile();
                ClearTabDev();
                DisableCTR();
                Disconnect();
            }
            adresMAC=setMAC;
            id_dev=0;
            for(int x=0;x<id_device.size();x++)
                if(adresMAC.equals(id_device.get(x).substring(0,17))){
                    id_dev=x+1;
                    break;
                }
            if(id_dev>0) id_device.set(id_dev-1,adresMAC+kodPIN+kodADM+typDEV+fmvDEV+admDEV+nameDEV);
            // The UI thread pauses half a second between closing the old link and opening the new
            // one.
            try {
                Thread.sleep(500);
            }catch(InterruptedException e){}
            Connect dev_bt = new Connect();
            dev_bt.execute(adresMAC);
        }
        // Command 2 clears the quick-select buttons and saves the empty set.
        if(kod_cmd==2){
            max_btn=0;
            btn_device[0]=0;
            btn_device[1]=0;
            btn_device[2]=0;
            btn_device[3]=0;
            panel.setVisibility(View.INVISIBLE);
            SaveSet();
            komunikat.setTextColor(Color.parseColor("#FFCC0000"));
            komunikat.setText(getString(R.string.txt_btn_speed));
            Wait_DSP.start();
        }
    }

    /**
     * Opens the link off the UI thread. Back on the UI thread it loads or creates the record, adds
     * it to the quick-select slots and runs the command-0 handshake.
     */
    private class Connect extends AsyncTask<String,  Void, Integer> {
        int status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The UI is locked while connecting: the buttons are disabled and the panel is hidden.
            wsk_conn=false;
            nazwa.setText(nameDEV);
            nazwa.setTextColor(Color.DKGRAY);
            stan.setText(getString(R.string.sts_wait));
            wait.setVisibility(View.VISIBLE);
            dev_btn_0.setEnabled(false);
            dev_btn_1.setEnabled(false);
            dev_btn_2.setEnabled(false);
            dev_btn_3.setEnabled(false);
            panel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Integer doInBackground(String... dataTH1){
            return ConnectBT(dataTH1[0]);
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            wait.setVisibility(View.INVISIBLE);
            if(result==0){
                wsk_conn=true;
                stan.setText(getString(R.string.sts_conn));
                nazwa.setTextColor(Color.parseColor("#FF669900"));
                // A new device's record is appended and id_dev becomes its 1-based index; with two
                // records stored it becomes 3. A known device has its fields and table reloaded
                // instead.
                if(id_dev==0) {
                    id_device.add(adresMAC + kodPIN + kodADM + typDEV + fmvDEV + admDEV + nameDEV);
                    id_dev = id_device.size();
                } else {
                    String linia=id_device.get(id_dev-1);
                    adresMAC=linia.substring(0,17);
                    kodPIN=linia.substring(17,21);
                    kodADM=linia.substring(21,29);
                    typDEV=linia.substring(29,31);
                    fmvDEV=linia.substring(31,33);
                    admDEV=linia.substring(33,35);
                    nameDEV=linia.substring(35);
                    LoadFileDev();
                }
                boolean wsk_find=false;
                // The device takes the next free slot only when fewer than DEV_BTN_MAX slots are
                // filled and it is not already in one.
                if(max_btn<DEV_BTN_MAX) {
                    for (int x = 0; x < DEV_BTN_MAX; x++)
                        if (btn_device[x] == id_dev){
                            wsk_find=true;
                            break;
                        }
                    if(!wsk_find){
                        btn_device[max_btn]=id_dev;
                        max_btn++;
                    }
                }
                // The handshake is tried up to four times in all, retrying only on negative
                // transport statuses. A positive status is a device rejection and is not retried.
                cmd=0;
                status=SendCMD(cmd);
                if(status<0){
                    BTClass.ClearBT();
                    status=SendCMD(cmd);
                }
                if(status<0){
                    BTClass.ClearBT();
                    status=SendCMD(cmd);
                }
                if(status<0){
                    BTClass.ClearBT();
                    status=SendCMD(cmd);
                }
                if(status!=0) {
                    ERRDisplay(status);
                    DisableCTR();
                    Disconnect();
                    return;
                }
                if(wsk_vib) VIB.vibrate(100);
                // The record is rebuilt so that the type, firmware and admin fields from the
                // handshake reply are stored.
                id_device.set(id_dev-1,adresMAC+kodPIN+kodADM+typDEV+fmvDEV+admDEV+nameDEV);

            }else{
                // On failure the current fields return to their defaults and the panel is shown
                // again so another device can be chosen.
                stan.setText(getString(R.string.sts_no_response));
                nazwa.setTextColor(Color.parseColor("#FFCC0000"));
                nameDEV="";
                adresMAC="00:00:00:00:00:00";
                kodPIN="0000";
                kodADM="00000000";
                typDEV="00";
                fmvDEV="00";
                admDEV="00";
                dev_btn_0.setEnabled(true);
                dev_btn_1.setEnabled(true);
                dev_btn_2.setEnabled(true);
                dev_btn_3.setEnabled(true);
                panel.setAlpha(1f);
                panel.setVisibility(View.VISIBLE);
                Disconnect();
            }
        }
    }


    /**
     * commit() writes synchronously, so the slots are stored before onStop or onDestroy carry on.
     */
    private void SaveSet(){
        SharedPreferences.Editor wpis = ustawienia.edit();
        wpis.putInt("DEV0",btn_device[0]);
        wpis.putInt("DEV1",btn_device[1]);
        wpis.putInt("DEV2",btn_device[2]);
        wpis.putInt("DEV3",btn_device[3]);
        wpis.putInt("DEV4",btn_device[4]);
        wpis.putInt("DEV5",btn_device[5]);
        wpis.putInt("DEV6",btn_device[6]);
        wpis.putInt("DEV7",btn_device[7]);
        wpis.putInt("DEVM",max_btn);
        wpis.putBoolean("VIB",wsk_vib);
        wpis.commit();
    }


    /**
     * Plays a 50 ms alert tone on the alarm stream, using a new generator on each call.
     */
    private void Beep(){
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
    }




    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Preferences are saved on every stop. The link is closed only when the user chose to
        // exit, so it stays open while the app is merely in the background.
        SaveSet();
        if(wsk_exit){
            if(wsk_conn){
                SaveFile();
                cmd=31;
                Send(cmd);
                ERRDisplay(0);
                DisableCTR();
                Disconnect();
            }
            RxTimer.cancel();
            Wait_PRG.cancel();
            Wait_DSP.cancel();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SaveSet();
        // If still connected, this saves the files, sends command 31, resets the screen and drops
        // the link. It then stops all timers and frees the tone generators.
        if(wsk_conn){
            SaveFile();
            cmd=31;
            Send(cmd);
            ERRDisplay(0);
            DisableCTR();
            Disconnect();
        }
        RxTimer.cancel();
        Wait_PRG.cancel();
        Wait_DSP.cancel();
        toneG.release();
        toneA.release();
    }

}
