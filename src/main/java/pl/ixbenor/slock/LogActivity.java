/*
 * Downloads an event log and a 32-slot device name table over Bluetooth through BTClass, decodes
 * the binary replies into text, and lists the entries newest first with optional filtering.
 * onCreate takes the previously held log, names and read position from the launching intent, then
 * starts DownloadLog. DownloadLog asks for the name table and the device's write pointer, works
 * out which ring slots to fetch, and reads them in packets of up to eight entries. log_dev,
 * log_txt and log_raw are parallel lists indexed by ring slot, and log_rd marks the slot after the
 * newest entry; DSPList relies on that to order rows. Back first removes filters, then returns all
 * lists, the read position and the download status to the caller.
 */
package pl.ixbenor.slock;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class LogActivity extends AppCompatActivity {

    private ListView lista;
    private ProgressBar pasek;
    private TextView komunikat;
    private Button btn_name;
    private Button btn_reset;
    private ArrayAdapter adapter;

    /**
     * Request payload for SendRead: bytes 0–1 hold a big-endian slot number, 2–7 a timestamp and 8
     * the first name slot wanted (see MakeLastLOG).
     */
    private byte[] dane=new byte[32];
    private byte[] pilot=new byte[16];
    /**
     * The 128 data bytes that follow the 16-byte header in each reply: 16 serials of 8 bytes for
     * the name table, or 8 log entries of 16 bytes.
     */
    private byte[] ramka=new byte[128];

    private String userID;
    /**
     * Device write pointer from the first reply, turned into the last written slot before the read
     * range is worked out.
     */
    private int log_wr;
    /**
     * Ring slot after the newest entry held locally; also the index DecodeLogList writes to next
     * and where DSPList splits the list.
     */
    private int log_rd;
    /**
     * Read mode from reply byte 11 (0–3), or forced to 3 when the local position is not held.
     */
    private int log_tp;
    /**
     * log_rd as it stood after the last download, restored by a short press on the reset button.
     */
    private int bck_rd;
    /**
     * First name-table slot asked for in the current request: 0, then 16.
     */
    private int dev_rd;
    private String lastLOG;
    /**
     * Result of the last download, 0 on success; it decides the activity result when Back
     * finishes.
     */
    private int sts;
    /**
     * List position tapped to apply a filter, restored when Back removes it.
     */
    private int poz;
    /**
     * Filter depth: 0 none, 1 by name, 2 by name and the timestamp prefix.
     */
    private int typ;
    private boolean wsk_busy;
    /**
     * Set when the device flags its ring as wrapped (top bit of reply byte 12).
     */
    private boolean wsk_full;
    /**
     * Set by MakeLastLOG when the requested slot is not held locally; forces a whole read.
     */
    private boolean wsk_rst;
    private String filtr_dev;
    private String filtr_tim;

    /**
     * Parallel per-slot lists: header (timestamp and name), slot number with event text, and the
     * raw hex of id, type, serial and timestamp used to rebuild names.
     */
    private ArrayList<String> log_dev=new ArrayList<String>();
    private ArrayList<String> log_txt=new ArrayList<String>();
    private ArrayList<String> log_raw=new ArrayList<String>();
    /**
     * Name table of 32 slots, each a serial as 16 hex characters with its display name; slots 16
     * and up serve entries of types 0x40–0x7F.
     */
    private ArrayList<String> nam_dev=new ArrayList<String>();
    private ArrayList<String> nam_txt=new ArrayList<String>();
    private ArrayList<String> tmp_nam_dev=new ArrayList<String>();
    private ArrayList<String> tmp_nam_txt=new ArrayList<String>();

    /**
     * Back steps out of one filter level at a time; only from the unfiltered view does it return
     * the lists and finish, with RESULT_OK only when the last download ended with status 0.
     */
    @Override
    public void onBackPressed(){
        // Ignored while a download runs, so a partly filled log is never returned.
        if(wsk_busy)return;
        if(typ>0){
            typ-=1;
            DSPList(typ);
            // Scroll back to the row that was tapped to enter the filter.
            lista.setSelection(poz);
            if(typ==0){
                btn_name.setEnabled(true);
                btn_reset.setEnabled(true);
            }
            return;
        }
        Intent resultIntent=new Intent();
        resultIntent.putExtra("nam_d", nam_dev);
        resultIntent.putExtra("nam_t",nam_txt);
        resultIntent.putExtra("log_d",log_dev);
        resultIntent.putExtra("log_t",log_txt);
        resultIntent.putExtra("log_r",log_raw);
        resultIntent.putExtra("log_p",log_rd);
        resultIntent.putExtra("sts",sts);
        if(sts!=0)setResult(RESULT_CANCELED,resultIntent);
        if(sts==0)setResult(RESULT_OK,resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        lista=findViewById(R.id.listEvent_log);
        pasek=findViewById(R.id.progressBar_log);
        komunikat=findViewById(R.id.textView1_log);
        btn_name=findViewById(R.id.btn_1_log);
        btn_reset=findViewById(R.id.btn_2_log);

        // DecodeDevList writes slots 0 to 31, so the name lists passed in need at least 32
        // entries.
        Intent intent=getIntent();
        userID=intent.getStringExtra("usr");
        log_dev=intent.getStringArrayListExtra("log_d");
        log_txt=intent.getStringArrayListExtra("log_t");
        log_raw=intent.getStringArrayListExtra("log_r");
        nam_dev=intent.getStringArrayListExtra("nam_d");
        nam_txt=intent.getStringArrayListExtra("nam_t");
        log_rd=intent.getIntExtra("log_p",0);
        bck_rd=log_rd;
        tmp_nam_dev.addAll(nam_dev);
        tmp_nam_txt.addAll(nam_txt);
        wsk_busy=false;
        wsk_full=false;
        sts=0;
        poz=0;
        typ=0;
        filtr_dev="";
        filtr_tim="";

        adapter=new ArrayAdapter(this,android.R.layout.simple_list_item_1);
        lista.setAdapter(adapter);

        try{Thread.sleep(50);}catch (InterruptedException ignored){}

        DownloadLog dwn_log=new DownloadLog();
        dwn_log.execute();

        // Each row reads "timestamp name\nslot text"; characters from 18 to the line break are the
        // name (after the 17-character timestamp and a space), and the first 8 are the dotted part
        // of the timestamp. A first tap filters by name, a second also by that prefix, a third is
        // ignored.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(typ>1)return;
                String linia=(String)adapter.getItem(position);
                filtr_dev=linia.substring(18,linia.indexOf("\n"));
                filtr_tim=linia.substring(0,8);
                poz=position;
                typ+=1;
                btn_name.setEnabled(false);
                btn_reset.setEnabled(false);
                DSPList(typ);
            }
        });

        btn_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(LogActivity.this,NameActivity.class);
                i.putExtra("usr",userID);
                i.putExtra("nam_d",nam_dev);
                i.putExtra("nam_t",nam_txt);
                startActivityForResult(i,1);
            }
        });

        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the position left by the last download and asks again; what gets
                // fetched depends on the mode the device replies with.
                log_rd=bck_rd;
                DownloadLog dwn_log=new DownloadLog();
                dwn_log.execute();
            }
        });

        // long press: drop the local log and read it again from the start
        btn_reset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                log_rd=0;
                log_dev.clear();
                log_txt.clear();
                log_raw.clear();
                DownloadLog dwn_log=new DownloadLog();
                dwn_log.execute();
                return true;
            }
        });
    }

    /**
     * Rebuilds the list newest first: slots log_rd-1 down to 0, then the end of the list down to
     * log_rd, so with 10 entries and log_rd 3 the order is 2,1,0,9,...,3. Filter 1 keeps rows
     * whose name part (from index 18) equals filtr_dev; filter 2 also needs the first 8 characters
     * to equal filtr_tim.
     */
    private void DSPList(int typ){
        String linia_tim;
        String linia_dev;

        adapter.clear();

        if(typ==0){
            komunikat.setText("");
            for(int x=log_rd-1; x>-1; x--)adapter.add(log_dev.get(x)+"\n"+log_txt.get(x));
            for(int x=log_dev.size()-1; x>log_rd-1; x--)adapter.add(log_dev.get(x)+"\n"+log_txt.get(x));
        }

        if(typ==1){
            komunikat.setTextColor(Color.parseColor("#FF669900"));
            komunikat.setText("Filtr: "+filtr_dev);
            for(int x=log_rd-1; x>-1; x--) {
                linia_dev=log_dev.get(x).substring(18);
                if(filtr_dev.equals(linia_dev))adapter.add(log_dev.get(x)+"\n"+log_txt.get(x));
            }
            for(int x=log_dev.size()-1; x>log_rd-1; x--) {
                linia_dev=log_dev.get(x).substring(18);
                if(filtr_dev.equals(linia_dev))adapter.add(log_dev.get(x)+"\n"+log_txt.get(x));
            }
        }

        if(typ==2){
            komunikat.setTextColor(Color.parseColor("#FF669900"));
            komunikat.setText("Filtr: "+filtr_dev+" + "+filtr_tim);
            for(int x=log_rd-1; x>-1; x--) {
                linia_tim=log_dev.get(x).substring(0,8);
                linia_dev=log_dev.get(x).substring(18);
                if((filtr_tim.equals(linia_tim)) && (filtr_dev.equals(linia_dev)))adapter.add(log_dev.get(x)+"\n"+log_txt.get(x));
            }
            for(int x=log_dev.size()-1; x>log_rd-1; x--) {
                linia_tim=log_dev.get(x).substring(0,8);
                linia_dev=log_dev.get(x).substring(18);
                if((filtr_tim.equals(linia_tim)) && (filtr_dev.equals(linia_dev)))adapter.add(log_dev.get(x)+"\n"+log_txt.get(x));
            }
        }
        lista.setSelection(0);
    }

    // fills the request with the position and timestamp of the last known log entry
    private void MakeLastLOG(int poz_last){
        // All-zero timestamp used when the slot is not held; the slot bytes then also stay 0 and
        // wsk_rst is set.
        String linia="00.00.00 00:00:00";

        dane[0]=0;
        dane[1]=0;

        if(poz_last<log_dev.size()){
            dane[0]=(byte)(poz_last/256);
            dane[1]=(byte)(poz_last%256);
            linia=log_dev.get(poz_last).substring(0,17);
        }
        else{
            wsk_rst=true;
        }

        // Each two-character group of the stored timestamp is parsed as hex, which turns the %02X
        // text built in DecodeLogList back into its byte: "25" gives 0x25. The bytes go out in
        // display order, not the entry's byte order.
        dane[2]=(byte)(Integer.parseInt(linia.substring(0,2),16)&0xFF);
        dane[3]=(byte)(Integer.parseInt(linia.substring(3,5),16)&0xFF);
        dane[4]=(byte)(Integer.parseInt(linia.substring(6,8),16)&0xFF);
        dane[5]=(byte)(Integer.parseInt(linia.substring(9,11),16)&0xFF);
        dane[6]=(byte)(Integer.parseInt(linia.substring(12,14),16)&0xFF);
        dane[7]=(byte)(Integer.parseInt(linia.substring(15,17),16)&0xFF);
        // dev_rd picks which half of the name table the reply carries.
        dane[8]=(byte)dev_rd;
    }

    /**
     * Reads 16 serials of 8 bytes from the reply body into name slots adres to adres+15. A slot
     * keeps its name while its serial is unchanged; a slot that was empty gets a default numbered
     * name (slot 3 gets log_name_2 4, slot 18 gets log_name_1 3), and an all-zero serial is named
     * with log_name_3.
     */
    private void DecodeDevList(byte[] rxbuf,int adres){
        String dev_sr;
        String serial;

        System.arraycopy(rxbuf,16,ramka,0,128);

        for(int x=0; x<128; x+=8) {
            serial=String.format("%02X", ramka[x]);
            serial+=String.format("%02X", ramka[x+1]);
            serial+=String.format("%02X", ramka[x+2]);
            serial+=String.format("%02X", ramka[x+3]);
            serial+=String.format("%02X", ramka[x+4]);
            serial+=String.format("%02X", ramka[x+5]);
            serial+=String.format("%02X", ramka[x+6]);
            serial+=String.format("%02X", ramka[x+7]);
            dev_sr=nam_dev.get(adres);
            if(!dev_sr.equals(serial)){
                if(dev_sr.equals("0000000000000000")){
                    if(adres<16)nam_txt.set(adres,getString(R.string.log_name_2)+" "+String.valueOf(adres+1));
                    if(adres>15)nam_txt.set(adres,getString(R.string.log_name_1)+" "+String.valueOf(adres-15));
                }
                if(serial.equals("0000000000000000"))nam_txt.set(adres,getString(R.string.log_name_3));
                nam_dev.set(adres,serial);
            }
            adres++;
        }
    }

    /**
     * Decodes lw entries of 16 bytes from the reply body: byte 0 id, byte 1 type, bytes 2–9
     * serial, bytes 10–15 timestamp fields printed in the order 13.14.15 12:11:10. Each entry is
     * written at slot log_rd, which then advances and wraps, so the caller's packet loop walks the
     * device ring.
     */
    private void DecodeLogList(byte[] rxbuf,int lw){
        byte[] wpis=new byte[16];
        String time;
        String serial;
        String name;
        String raw_id;
        String raw_tp;
        String txt;
        String poz_read;
        int id;
        int tp;
        int adc;

        System.arraycopy(rxbuf,0,pilot,0,16);
        System.arraycopy(rxbuf,16,ramka,0,128);

        for(int x=0; x<lw; x++) {
            System.arraycopy(ramka,16*x,wpis,0,16);

            time=String.format("%02X", wpis[13]);
            time+="."+String.format("%02X", wpis[14]);
            time+="."+String.format("%02X", wpis[15]);
            time+=" "+String.format("%02X", wpis[12]);
            time+=":"+String.format("%02X", wpis[11]);
            time+=":"+String.format("%02X", wpis[10]);

            serial=String.format("%02X", wpis[2]);
            serial+=String.format("%02X", wpis[3]);
            serial+=String.format("%02X", wpis[4]);
            serial+=String.format("%02X", wpis[5]);
            serial+=String.format("%02X", wpis[6]);
            serial+=String.format("%02X", wpis[7]);
            serial+=String.format("%02X", wpis[8]);
            serial+=String.format("%02X", wpis[9]);

            name="";
            raw_id=String.format("%02X", wpis[0]);
            raw_tp=String.format("%02X", wpis[1]);
            id=wpis[0]&0xFF;
            tp=wpis[1]&0xFF;
            adc=0;

            // Types from 0xC0 are service entries; byte 3 less 0x87, clamped to 0–15, is shown
            // after the text for 0xC0, so 0x8C gives 5 and 0x80 gives 0.
            if(tp>=0xC0){
                name="Service";
                adc=wpis[3]&0xFF;
                adc-=0x87;
                if(adc>15)adc=15;
                if(adc<0)adc=0;
            }

            if((tp>=0x80)&&(tp<0xC0))name="System";

            // Types 0x40–0x7F use name slots 16 and up; a serial that differs from the slot's gets
            // a default name stored into the table. For 0x48 and 0x52 the slot is then emptied,
            // after this entry has taken its name.
            if((tp>=0x40)&&(tp<0x80)){
                id+=16;
                if(serial.equals(nam_dev.get(id)))name=nam_txt.get(id);
                else{
                    name=getString(R.string.log_name_1)+" "+String.valueOf(id-15);
                    nam_dev.set(id,serial);
                    nam_txt.set(id,name);
                }
                if(tp==0x48){
                    nam_dev.set(id,"0000000000000000");
                    nam_txt.set(id,getString(R.string.log_name_3));
                }
                if(tp==0x52){
                    nam_dev.set(id,"0000000000000000");
                    nam_txt.set(id,getString(R.string.log_name_3));
                }
            }

            // Types below 0x40 use the id directly as the name slot.
            if((tp>=0x00)&&(tp<0x40)){
                if(serial.equals(nam_dev.get(id)))name=nam_txt.get(id);
                else{
                    name=getString(R.string.log_name_2)+" "+String.valueOf(id+1);
                    nam_dev.set(id,serial);
                    nam_txt.set(id,name);
                }
            }

            // Known types map to string resources; any other type shows as its hex value.
            switch (tp){
                case 0:
                    txt=getString(R.string.log_txt_00);
                    break;
                case 1:
                    txt=getString(R.string.log_txt_01);
                    break;
                case 2:
                    txt=getString(R.string.log_txt_02);
                    break;
                case 3:
                    txt=getString(R.string.log_txt_03);
                    break;
                case 4:
                    txt=getString(R.string.log_txt_04);
                    break;
                case 5:
                    txt=getString(R.string.log_txt_05);
                    break;
                case 6:
                    txt=getString(R.string.log_txt_06);
                    break;
                case 7:
                    txt=getString(R.string.log_txt_07);
                    break;
                case 8:
                    txt=getString(R.string.log_txt_08);
                    break;
                case 9:
                    txt=getString(R.string.log_txt_09);
                    break;
                case 10:
                    txt=getString(R.string.log_txt_0A);
                    break;
                case 32:
                    txt=getString(R.string.log_txt_20);
                    break;
                case 33:
                    txt=getString(R.string.log_txt_21);
                    break;
                case 34:
                    txt=getString(R.string.log_txt_22);
                    break;
                case 64:
                    txt=getString(R.string.log_txt_40);
                    break;
                case 65:
                    txt=getString(R.string.log_txt_41);
                    break;
                case 67:
                    txt=getString(R.string.log_txt_43);
                    break;
                case 69:
                    txt=getString(R.string.log_txt_45);
                    break;
                case 72:
                    txt=getString(R.string.log_txt_48);
                    break;
                case 82:
                    txt=getString(R.string.log_txt_52);
                    break;
                case 128:
                    txt=getString(R.string.log_txt_80);
                    break;
                case 129:
                    txt=getString(R.string.log_txt_81);
                    break;
                case 130:
                    txt=getString(R.string.log_txt_82);
                    break;
                case 131:
                    txt=getString(R.string.log_txt_83);
                    break;
                case 132:
                    txt=getString(R.string.log_txt_84);
                    break;
                case 144:
                    txt=getString(R.string.log_txt_90);
                    break;
                case 145:
                    txt=getString(R.string.log_txt_91);
                    break;
                case 146:
                    txt=getString(R.string.log_txt_92);
                    break;
                case 147:
                    txt=getString(R.string.log_txt_93);
                    break;
                case 148:
                    txt=getString(R.string.log_txt_94);
                    break;
                case 159:
                    txt=getString(R.string.log_txt_9F);
                    break;
                case 160:
                    txt=getString(R.string.log_txt_A0);
                    break;
                case 161:
                    txt=getString(R.string.log_txt_A1);
                    break;
                case 176:
                    txt=getString(R.string.log_txt_B0);
                    break;
                case 192:
                    txt=getString(R.string.log_txt_C0)+" "+adc;
                    break;
                case 194:
                    txt=getString(R.string.log_txt_C2);
                    break;
                default:
                    txt=String.format("%02X",tp);
            }
            poz_read=Integer.toString(log_rd);

            // Append when slot log_rd lies beyond the list, otherwise overwrite the older entry in
            // that slot.
            if((log_dev.size()-1)<log_rd){
                log_dev.add(time+" "+name);
                log_txt.add(poz_read+" "+txt);
                log_raw.add(raw_id+raw_tp+serial+time);
            }
            else{
                log_dev.set(log_rd,time+" "+name);
                log_txt.set(log_rd,poz_read+" "+txt);
                log_raw.set(log_rd,raw_id+raw_tp+serial+time);
            }

            // the device keeps a ring buffer of 500 entries
            log_rd+=1;
            if(log_rd==MainActivity.MAX_LOG_MEM)log_rd=0;
        }
    }

    /**
     * Rewrites the name part of each entry from its raw id and type and the current nam_txt after
     * names were edited; the 17-character timestamp is kept, and entries of type 0x80 and above
     * keep their name.
     */
    private void UpdateLog(){
        String linia_get;
        String linia_set;
        String time;
        String name;
        int tp;
        int id;

        for(int x=0; x<log_dev.size(); x++) {
            linia_get=log_raw.get(x);
            linia_set=log_dev.get(x);
            id=Integer.parseInt(linia_get.substring(0,2),16)&0xFF;
            tp=Integer.parseInt(linia_get.substring(2,4),16)&0xFF;
            time=linia_set.substring(0,17);
            if((tp>=0x00)&&(tp<0x40)){
                name=nam_txt.get(id);
                log_dev.set(x,time+" "+name);
            }
            if((tp>=0x40)&&(tp<0x80)){
                id+=16;
                name=nam_txt.get(id);
                log_dev.set(x,time+" "+name);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {

        if(resultCode==RESULT_CANCELED)return;

        if(resultCode==RESULT_OK){
            nam_txt=data.getStringArrayListExtra("nam_t");
            UpdateLog();
            DSPList(0);
        }
    }

    /**
     * Runs one download: onPreExecute, on the UI thread, makes the two name-table requests and
     * works out the slot range; doInBackground fetches log packets; onPostExecute settles log_rd
     * and shows the result. err codes 1–4 come from the name-table requests, 5–6 from log packets.
     */
    private class DownloadLog extends AsyncTask<Void,Integer,Integer> {

        int status;
        int err;
        int log_max;
        int log_pack;
        int max;
        int x;
        int tmp_rd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            wsk_busy=true;
            wsk_full=false;
            komunikat.setTextColor(Color.parseColor("#FF669900"));
            komunikat.setText(getString(R.string.log_info_3));
            lista.setEnabled(false);
            btn_name.setEnabled(false);
            btn_reset.setEnabled(false);
            err=0;
            dev_rd=0;
            // log_rd points at the next free slot, so step back one to the last entry already
            // held. It wraps from -1 to 499 because the device ring has 500 slots. tmp_rd keeps
            // the start for a failed name-table read.
            tmp_rd=log_rd;
            log_rd-=1;
            if(log_rd==-1)log_rd=MainActivity.MAX_LOG_MEM-1;

            // Each request clears the link, sends command 0x09 and, if no status comes back, reads
            // again after 50 ms and once more after 100 ms; 0x90 is the only accepted status.
            BTClass.ClearBT();
            MakeLastLOG(log_rd);
            status=BTClass.SendRead((byte)0x09,dane);
            if(status==0){
                try{Thread.sleep(50);}catch (InterruptedException ignored){}
                status=BTClass.OnlyRead();
            }
            if(status==0){
                try{Thread.sleep(100);}catch (InterruptedException ignored){}
                status=BTClass.OnlyRead();
            }
            if(status==0){
                err=1;
                return;
            }
            if(status!=0x90){
                err=2;
                return;
            }
            // Reply byte 11 gives the read mode and bytes 12–13 the write pointer, with the top
            // bit of byte 12 flagging a wrapped ring: 0x81 0x2C gives pointer 300 and full.
            log_tp=(BTClass.rxbuf[11])&0xFF;
            log_wr=((BTClass.rxbuf[12]&0x7F)*256)+(BTClass.rxbuf[13]&0xFF);
            if((BTClass.rxbuf[12]&0x80)==0x80)wsk_full=true;
            if(wsk_rst)log_tp=3;
            DecodeDevList(BTClass.rxbuf,dev_rd);
            // The second request asks for name slots 16 to 31.
            dev_rd=16;

            BTClass.ClearBT();
            MakeLastLOG(log_rd);
            status=BTClass.SendRead((byte)0x09,dane);
            if(status==0){
                try{Thread.sleep(50);}catch (InterruptedException ignored){}
                status=BTClass.OnlyRead();
            }
            if(status==0){
                try{Thread.sleep(100);}catch (InterruptedException ignored){}
                status=BTClass.OnlyRead();
            }
            if(status==0){
                err=3;
                return;
            }
            if(status!=0x90){
                err=4;
                return;
            }
            DecodeDevList(BTClass.rxbuf,dev_rd);

            // Make log_wr the last written slot.
            log_wr-=1;
            if(log_wr==-1)log_wr=MainActivity.MAX_LOG_MEM-1;
            // Mode 0 reads only entries after the newest held one: log_rd 10 and log_wr 14 give 4
            // entries from slot 11; across the wrap, log_rd MAX-2 and log_wr 2 also give 4.
            if(log_tp==0){
                if(log_rd==log_wr)log_max=0;
                if(log_rd<log_wr)log_max=log_wr-log_rd;
                if(log_rd>log_wr)log_max=MainActivity.MAX_LOG_MEM-(log_rd-log_wr);
                log_rd+=1;
                if(log_rd==MainActivity.MAX_LOG_MEM)log_rd=0;
            }
            // Mode 1 reads every entry the device holds, from slot 0 or, once wrapped, from the
            // oldest slot after the write pointer.
            if(log_tp==1){
                if(!wsk_full){
                    log_max=log_wr+1;
                    log_rd=0;
                }
                if(wsk_full){
                    log_max=MainActivity.MAX_LOG_MEM;
                    log_rd=log_wr+1;
                    if(log_rd==MainActivity.MAX_LOG_MEM)log_rd=0;
                }
            }
            // Mode 2 drops the local log and reads from slot 0; a device write pointer of 0 means
            // nothing to read.
            if(log_tp==2){
                if(log_wr==MainActivity.MAX_LOG_MEM-1)log_max=0;
                else log_max=log_wr+1;
                log_rd=0;
                log_dev.clear();
                log_txt.clear();
                log_raw.clear();
            }
            // Mode 3 reads all held entries from slot 0 and sets tmp_rd to the device's next write
            // slot for onPostExecute. Any other mode leaves log_max at 0, so no packets are read.
            if(log_tp==3){
                if(!wsk_full)log_max=log_wr+1;
                if(wsk_full)log_max=MainActivity.MAX_LOG_MEM;
                log_rd=0;
                tmp_rd=log_wr+1;
                if(tmp_rd==MainActivity.MAX_LOG_MEM)tmp_rd=0;
            }
            // Packets carry up to 8 entries: 5 entries give 1 packet, 20 give 3 (8, 8, 4), and 16
            // give 3 with the last decoding none.
            if(log_max==0)log_pack=0;
            if(log_max>0)log_pack=(log_max/8)+1;
            pasek.setVisibility(View.VISIBLE);
            pasek.setProgress(0);
            pasek.setMax(log_pack);
        }

        @Override
        protected Integer doInBackground(Void... data) {
            if(err>0)return err;
            for(x=0;x<log_pack;x++){
                if(log_max>7)max=8;
                if(log_max<8)max=log_max;

                // Each packet asks with command 0x0A for entries from slot log_rd, which
                // DecodeLogList has advanced past the previous packet; bytes 2–8 of dane keep the
                // values set by MakeLastLOG. Unlike the name-table requests there is no retry.
                dane[0]=(byte)(log_rd/256);
                dane[1]=(byte)(log_rd%256);
                status=BTClass.SendRead((byte)0x0A,dane);
                if(status==0){
                    err=5;
                    break;
                }
                if(status!=0x90){
                    err=6;
                    break;
                }
                DecodeLogList(BTClass.rxbuf,max);
                log_max-=max;
                publishProgress(x);
            }
            return err;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate();
            pasek.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Kept so that Back can report this download's outcome to the caller.
            sts=result;
            pasek.setVisibility(View.INVISIBLE);
            lista.setEnabled(true);
            btn_name.setEnabled(true);
            btn_reset.setEnabled(true);
            // After a whole read from slot 0 (type 3) log_rd returns to the device's next write
            // slot, and after a failed name-table read (1-4) to where it started; a failed log
            // packet leaves it after the last entry read. bck_rd then remembers it for the reset
            // button.
            if(((log_tp==3)&&(result==0))||((result>0)&&(result<5)))log_rd=tmp_rd;
            bck_rd=log_rd;
            wsk_rst=false;
            wsk_busy=false;
            DSPList(0);
            // The error number shown is err, which equals result.
            if(result>0){
                komunikat.setTextColor(Color.parseColor("#FFCC0000"));
                komunikat.setText(getString(R.string.log_info_1)+" - "+err);
            }
            if(result==0){
                komunikat.setTextColor(Color.parseColor("#FF669900"));
                komunikat.setText(getString(R.string.log_info_2));
            }
        }
    }
}
