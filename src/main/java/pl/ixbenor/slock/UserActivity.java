/*
 * Shows sixteen named checkboxes and three option checkboxes, lets the user change them, and
 * returns the new state to the calling activity as packed bytes. onCreate unpacks the incoming
 * bytes into checkbox states and uses a second byte pair plus a count to decide which user boxes
 * are editable. Edit listeners record command 6 and disable the clear button through LockCLR. The
 * clear button records command 13 and disables every box, so a session ends as either an edit or a
 * clear. OK repacks the boxes with LoadUsrCBX and returns them with the config byte and command.
 */
package pl.ixbenor.slock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class UserActivity extends AppCompatActivity {

    /**
     * Box cbxNN stands for bit NN-1 of the pair user_act_0/user_act_1: cbx01 to cbx08 are bits 0
     * to 7 of the first byte, and this mapping is used both when unpacking in onCreate and when
     * packing in LoadUsrCBX.
     */
    private CheckBox cbx01, cbx02, cbx03, cbx04, cbx05, cbx06, cbx07, cbx08;
    /**
     * cbx09 to cbx16 are bits 0 to 7 of the second byte, so any change to the mapping must be made
     * in onCreate and in LoadUsrCBX together.
     */
    private CheckBox cbx09, cbx10, cbx11, cbx12, cbx13, cbx14, cbx15, cbx16;
    /**
     * Option boxes tied to bits of user_cfg: cbx_key to 0x40, cbx_hmn to 0x08, cbx_mds to 0x20.
     */
    private CheckBox cbx_key, cbx_hmn, cbx_mds;
    private Button btn_clr, btn_ok;
    private TextView info;

    /**
     * Labels for the sixteen user boxes, read by position; the caller must pass at least sixteen
     * entries or get() throws in onCreate.
     */
    private ArrayList<String> nam_txt = new ArrayList<>();

    /**
     * Number of editable user slots: the box at zero-based index i is enabled only when user_max >
     * i, and a value of zero or less also keeps the clear button disabled.
     */
    private int user_max;
    /**
     * user_act_* hold the checked states, user_adm_* lock a box whenever its bit is 1, and
     * user_cfg is the option byte that the option listeners change in place and that OK returns.
     */
    private byte user_cfg, user_act_0, user_act_1, user_adm_0, user_adm_1;
    /**
     * Built once in onCreate and only read there; they are not refreshed when user_cfg changes
     * later.
     */
    private String bin_usr_0, bin_usr_1, bin_adm_0, bin_adm_1, bin_cfg;
    /**
     * rt_cmd is returned under "cmd": 0 when nothing was touched, 6 after any box change, 13 after
     * clear.
     */
    private byte rt_act_0, rt_cfg, rt_cmd;
    /**
     * dec_cfg is an int scratch value for the option listeners, wider than a byte so the masking
     * can happen before the cast back.
     */
    private int dec_cfg, dec_act_0;
    private boolean wsk_mds;
    /**
     * Picks the label of cbx_mds: 1 and 2 select two string resources, and any other value leaves
     * the layout's text.
     */
    private int typ;

    @Override
    public void onBackPressed() {

        // The cancelled result carries an empty intent, so the caller gets none of the edited
        // bytes.
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        cbx01 = findViewById(R.id.cbx_1_usr);
        cbx02 = findViewById(R.id.cbx_2_usr);
        cbx03 = findViewById(R.id.cbx_3_usr);
        cbx04 = findViewById(R.id.cbx_4_usr);
        cbx05 = findViewById(R.id.cbx_5_usr);
        cbx06 = findViewById(R.id.cbx_6_usr);
        cbx07 = findViewById(R.id.cbx_7_usr);
        cbx08 = findViewById(R.id.cbx_8_usr);
        cbx09 = findViewById(R.id.cbx_9_usr);
        cbx10 = findViewById(R.id.cbx_10_usr);
        cbx11 = findViewById(R.id.cbx_11_usr);
        cbx12 = findViewById(R.id.cbx_12_usr);
        cbx13 = findViewById(R.id.cbx_13_usr);
        cbx14 = findViewById(R.id.cbx_14_usr);
        cbx15 = findViewById(R.id.cbx_15_usr);
        cbx16 = findViewById(R.id.cbx_16_usr);

        cbx_key = findViewById(R.id.cbx_key_adm);
        cbx_hmn = findViewById(R.id.cbx_hmn_adm);
        cbx_mds = findViewById(R.id.cbx_pwr_adm);

        btn_clr = findViewById(R.id.btn_2_usr);
        btn_ok = findViewById(R.id.btn_1_usr);

        // Starts at 0 so pressing OK with no change reports command 0.
        rt_cmd = 0;

        Intent intent = getIntent();
        // Missing byte extras default to 0, which leaves every box unchecked and, through the zero
        // admin bytes, unlocked up to user_max; a missing name list gives null, which fails at the
        // first get below.
        nam_txt = intent.getStringArrayListExtra("nam_t");
        user_act_0 = intent.getByteExtra("cnt_0", (byte) 0);
        user_act_1 = intent.getByteExtra("cnt_1", (byte) 0);
        user_adm_0 = intent.getByteExtra("adm_0", (byte) 0);
        user_adm_1 = intent.getByteExtra("adm_1", (byte) 0);
        user_max = intent.getIntExtra("max", 0);
        user_cfg = intent.getByteExtra("cfg", (byte) 0);
        typ = intent.getIntExtra("typ", 0);

        // Names map one-to-one by index: entry 0 labels cbx01 and entry 15 labels cbx16; entries
        // past 15 are ignored.
        cbx01.setText(nam_txt.get(0));
        cbx02.setText(nam_txt.get(1));
        cbx03.setText(nam_txt.get(2));
        cbx04.setText(nam_txt.get(3));
        cbx05.setText(nam_txt.get(4));
        cbx06.setText(nam_txt.get(5));
        cbx07.setText(nam_txt.get(6));
        cbx08.setText(nam_txt.get(7));
        cbx09.setText(nam_txt.get(8));
        cbx10.setText(nam_txt.get(9));
        cbx11.setText(nam_txt.get(10));
        cbx12.setText(nam_txt.get(11));
        cbx13.setText(nam_txt.get(12));
        cbx14.setText(nam_txt.get(13));
        cbx15.setText(nam_txt.get(14));
        cbx16.setText(nam_txt.get(15));


        if(typ == 1){
            cbx_mds.setText(getString(R.string.usr_txt_2));
        }

        if(typ == 2){
            cbx_mds.setText(getString(R.string.usr_txt_3));
        }

        // Clear is offered only when at least one slot exists; the grey colour, also used by
        // LockCLR, marks it disabled.
        if(user_max > 0){
            btn_clr.setEnabled(true);
            btn_clr.setTextColor(Color.parseColor("#FFC61A1A"));
        }else{
            btn_clr.setEnabled(false);
            btn_clr.setTextColor(Color.parseColor("#726B6B6B"));
        }

        // 8-character bit strings, most significant bit at index 0
        bin_usr_0 = String.format("%8s", Integer.toBinaryString(user_act_0 & 0xFF)).replace(" ", "0");
        // Masking with 0xFF before toBinaryString avoids the sign extension of negative bytes, so
        // (byte)0x80 gives "10000000" rather than 32 digits, and padding turns 0x05's "101" into
        // "00000101".
        bin_usr_1 = String.format("%8s", Integer.toBinaryString(user_act_1 & 0xFF)).replace(" ", "0");

        bin_adm_0 = String.format("%8s", Integer.toBinaryString(user_adm_0 & 0xFF)).replace(" ", "0");
        bin_adm_1 = String.format("%8s", Integer.toBinaryString(user_adm_1 & 0xFF)).replace(" ", "0");

        bin_cfg = String.format("%8s", Integer.toBinaryString(user_cfg & 0xFF)).replace(" ", "0");


        // charAt(2) is bit 5 (0x20), the same bit the cbx_mds listener sets and clears.
        if(bin_cfg.charAt(2) == '1'){
            cbx_mds.setChecked(true);
        }else{
            cbx_mds.setChecked(false);
        }

        // charAt(1) is bit 6 (0x40), matching the mask in the cbx_key listener.
        if(bin_cfg.charAt(1) == '1'){
            cbx_key.setChecked(true);
        }else{
            cbx_key.setChecked(false);
        }

        // charAt(4) is bit 3 (0x08), matching the mask in the cbx_hmn listener.
        if(bin_cfg.charAt(4) == '1'){
            cbx_hmn.setChecked(true);
        }else{
            cbx_hmn.setChecked(false);
        }

        // Bit 0 of the config only ever turns cbx_key on; when it is 0, the box keeps whatever
        // enabled state the layout gives it.
        if(bin_cfg.charAt(7) == '1'){
            cbx_key.setEnabled(true);
        }

        // Index 7 of the string is bit 0, so cbx01 reads the lowest bit; for user_act_0 = 0x05
        // ("00000101"), cbx01 and cbx03 come up checked and the rest of this byte unchecked.
        if(bin_usr_0.charAt(7) == '0'){
            cbx01.setChecked(false);
        }else{
            cbx01.setChecked(true);
        }

        if(bin_usr_0.charAt(6) == '0'){
            cbx02.setChecked(false);
        }else{
            cbx02.setChecked(true);
        }

        if(bin_usr_0.charAt(5) == '0'){
            cbx03.setChecked(false);
        }else{
            cbx03.setChecked(true);
        }

        if(bin_usr_0.charAt(4) == '0'){
            cbx04.setChecked(false);
        }else{
            cbx04.setChecked(true);
        }

        if(bin_usr_0.charAt(3) == '0'){
            cbx05.setChecked(false);
        }else{
            cbx05.setChecked(true);
        }

        if(bin_usr_0.charAt(2) == '0'){
            cbx06.setChecked(false);
        }else{
            cbx06.setChecked(true);
        }

        if(bin_usr_0.charAt(1) == '0'){
            cbx07.setChecked(false);
        }else{
            cbx07.setChecked(true);
        }

        if(bin_usr_0.charAt(0) == '0'){
            cbx08.setChecked(false);
        }else{
            cbx08.setChecked(true);
        }


        // The second byte is read the same way: cbx09 is bit 0 of user_act_1 and cbx16 is bit 7.
        if(bin_usr_1.charAt(7) == '0'){
            cbx09.setChecked(false);
        }else{
            cbx09.setChecked(true);
        }

        if(bin_usr_1.charAt(6) == '0'){
            cbx10.setChecked(false);
        }else{
            cbx10.setChecked(true);
        }

        if(bin_usr_1.charAt(5) == '0'){
            cbx11.setChecked(false);
        }else{
            cbx11.setChecked(true);
        }

        if(bin_usr_1.charAt(4) == '0'){
            cbx12.setChecked(false);
        }else{
            cbx12.setChecked(true);
        }

        if(bin_usr_1.charAt(3) == '0'){
            cbx13.setChecked(false);
        }else{
            cbx13.setChecked(true);
        }

        if(bin_usr_1.charAt(2) == '0'){
            cbx14.setChecked(false);
        }else{
            cbx14.setChecked(true);
        }

        if(bin_usr_1.charAt(1) == '0'){
            cbx15.setChecked(false);
        }else{
            cbx15.setChecked(true);
        }

        if(bin_usr_1.charAt(0) == '0'){
            cbx16.setChecked(false);
        }else{
            cbx16.setChecked(true);
        }


        // A box is editable only when its admin bit is 0 and its slot lies below user_max;
        // user_max = 10 with user_adm_0 = 0x04 enables cbx01, cbx02 and cbx04 to cbx10, while
        // cbx03 and cbx11 to cbx16 stay disabled. Disabled boxes keep the checked state set above,
        // so LoadUsrCBX returns their bits unchanged.
        if(bin_adm_0.charAt(7) == '0' && user_max > 0){
            cbx01.setEnabled(true);
        }else{
            cbx01.setEnabled(false);
        }
        if(bin_adm_0.charAt(6) == '0' && user_max > 1){
            cbx02.setEnabled(true);
        }else{
            cbx02.setEnabled(false);
        }
        if(bin_adm_0.charAt(5) == '0' && user_max > 2){
            cbx03.setEnabled(true);
        }else{
            cbx03.setEnabled(false);
        }
        if(bin_adm_0.charAt(4) == '0' && user_max > 3){
            cbx04.setEnabled(true);
        }else{
            cbx04.setEnabled(false);
        }
        if(bin_adm_0.charAt(3) == '0' && user_max > 4){
            cbx05.setEnabled(true);
        }else{
            cbx05.setEnabled(false);
        }
        if(bin_adm_0.charAt(2) == '0' && user_max > 5){
            cbx06.setEnabled(true);
        }else{
            cbx06.setEnabled(false);
        }
        if(bin_adm_0.charAt(1) == '0' && user_max > 6){
            cbx07.setEnabled(true);
        }else{
            cbx07.setEnabled(false);
        }
        if(bin_adm_0.charAt(0) == '0' && user_max > 7){
            cbx08.setEnabled(true);
        }else{
            cbx08.setEnabled(false);
        }


        // Slots 9 to 16 need user_max of at least 9 to 16 respectively, checked against bits 0 to
        // 7 of user_adm_1.
        if(bin_adm_1.charAt(7) == '0' && user_max > 8){
            cbx09.setEnabled(true);
        }else{
            cbx09.setEnabled(false);
        }
        if(bin_adm_1.charAt(6) == '0' && user_max > 9){
            cbx10.setEnabled(true);
        }else{
            cbx10.setEnabled(false);
        }
        if(bin_adm_1.charAt(5) == '0' && user_max > 10){
            cbx11.setEnabled(true);
        }else{
            cbx11.setEnabled(false);
        }
        if(bin_adm_1.charAt(4) == '0' && user_max > 11){
            cbx12.setEnabled(true);
        }else{
            cbx12.setEnabled(false);
        }
        if(bin_adm_1.charAt(3) == '0' && user_max > 12){
            cbx13.setEnabled(true);
        }else{
            cbx13.setEnabled(false);
        }
        if(bin_adm_1.charAt(2) == '0' && user_max > 13){
            cbx14.setEnabled(true);
        }else{
            cbx14.setEnabled(false);
        }
        if(bin_adm_1.charAt(1) == '0' && user_max > 14){
            cbx15.setEnabled(true);
        }else{
            cbx15.setEnabled(false);
        }
        if(bin_adm_1.charAt(0) == '0' && user_max > 15){
            cbx16.setEnabled(true);
        }else{
            cbx16.setEnabled(false);
        }

        // Every user box shares this handler: the click toggles the box itself, and the handler
        // only marks the session as an edit, removes the clear option and enables OK; the new
        // state is read later in LoadUsrCBX.
        cbx01.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx02.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx03.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx04.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx05.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx06.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx07.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx08.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx09.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx10.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx11.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx12.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx13.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx14.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx15.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        cbx16.setOnClickListener(v -> {
            rt_cmd = 6;
            LockCLR();
            btn_ok.setEnabled(true);
        });

        // Clear freezes the whole screen, so after it no box can change and rt_cmd stays 13; edit
        // listeners call LockCLR, so clear can't be reached after an edit.
        btn_clr.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {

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

                cbx_key.setEnabled(false);
                cbx_hmn.setEnabled(false);
                cbx_mds.setEnabled(false);

                btn_clr.setTextColor(Color.parseColor("#726B6B6B"));
                btn_clr.setEnabled(false);
                btn_ok.setEnabled(true);

                // The box states are still packed and returned on OK; command 13 is what tells the
                // caller this was a clear rather than an edit.
                rt_cmd = 13;


            }
        });

        // Packs the boxes first so the returned user_act bytes reflect the screen, not the bytes
        // received; the admin bytes, user_max and names are not sent back.
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



                LoadUsrCBX();

                Intent resultIntent = new Intent();

                resultIntent.putExtra("cnt_0", user_act_0);
                resultIntent.putExtra("cnt_1", user_act_1);
                resultIntent.putExtra("cfg", user_cfg);
                // rt_cmd is a byte, so "cmd" is put as a byte extra and the caller must read it
                // with getByteExtra.
                resultIntent.putExtra("cmd", rt_cmd);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

        });

        cbx_key.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(cbx_key.isChecked()){
                    // user_cfg is a signed byte, so OR-ing it sign-extends: (byte)0x81 | 0x40
                    // gives the int 0xFFFFFFC1, and the mask at the assignment below turns it back
                    // into 0xC1.
                    dec_cfg = (user_cfg | 0x40);
                }

                if(!cbx_key.isChecked()){
                    // Clearing 0x40 with 0xBF: 0xC1 & 0xBF gives 0x81, and this mask already drops
                    // the sign-extended high bits.
                    dec_cfg = (user_cfg & 0xBF);
                }
                // user_cfg is updated at once, so toggling the same box twice returns it to its
                // original value.
                user_cfg = (byte) (dec_cfg & 0xFF);
                LockCLR();
                btn_ok.setEnabled(true);
                rt_cmd = 6;
            }
        });

        cbx_hmn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(cbx_hmn.isChecked()){
                    // Same scheme with bit 3: 0x08 sets it and 0xF7 clears it.
                    dec_cfg = (user_cfg | 8);
                }

                if(!cbx_hmn.isChecked()){
                    dec_cfg = (user_cfg & 0xF7);
                }
                user_cfg = (byte) (dec_cfg & 0xFF);
                LockCLR();
                btn_ok.setEnabled(true);
                rt_cmd = 6;
            }
        });

        cbx_mds.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(cbx_mds.isChecked()){
                    // Same scheme with bit 5: 0x20 sets it and 0xDF clears it.
                    dec_cfg = (user_cfg | 0x20);
                }

                if(!cbx_mds.isChecked()){
                    dec_cfg = (user_cfg & 0xDF);
                }
                user_cfg = (byte) (dec_cfg & 0xFF);
                LockCLR();
                btn_ok.setEnabled(true);
                rt_cmd = 6;
            }
        });
    }

    /**
     * Disables and greys the clear button; every edit listener calls it, so an edit and a clear
     * can't both happen in one session.
     */
    private void LockCLR(){

        btn_clr.setTextColor(Color.parseColor("#726B6B6B"));
        btn_clr.setEnabled(false);

    }

    /**
     * Inverse of the unpacking in onCreate: cbx01 to cbx08 become bits 0 to 7 of user_act_0, and
     * cbx09 to cbx16 become bits 0 to 7 of user_act_1; with only cbx01 and cbx03 checked, the
     * first byte is 0x05. It overwrites both fields, so it must run before they are put in the
     * result intent.
     */
    private void LoadUsrCBX(){
        int dec_act_0 = 0;
        int dec_act_1 = 0;

        if(cbx01.isChecked()){
            dec_act_0 |= 0x01;
        }

        if(cbx02.isChecked()){
            dec_act_0 |= 0x02;
        }

        if(cbx03.isChecked()){
            dec_act_0 |= 0x04;
        }

        if(cbx04.isChecked()){
            dec_act_0 |= 0x08;
        }

        if(cbx05.isChecked()){
            dec_act_0 |= 0x10;
        }

        if(cbx06.isChecked()){
            dec_act_0 |= 0x20;
        }

        if(cbx07.isChecked()){
            dec_act_0 |= 0x40;
        }

        if(cbx08.isChecked()){
            dec_act_0 |= 0x80;
        }


        if(cbx09.isChecked()){
            dec_act_1 |= 0x01;
        }

        if(cbx10.isChecked()){
            dec_act_1 |= 0x02;
        }

        if(cbx11.isChecked()){
            dec_act_1 |= 0x04;
        }

        if(cbx12.isChecked()){
            dec_act_1 |= 0x08;
        }

        if(cbx13.isChecked()){
            dec_act_1 |= 0x10;
        }

        if(cbx14.isChecked()){
            dec_act_1 |= 0x20;
        }

        if(cbx15.isChecked()){
            dec_act_1 |= 0x40;
        }

        if(cbx16.isChecked()){
            dec_act_1 |= 0x80;
        }


        // Values above 0x7F become negative bytes: all eight boxes checked gives 0xFF, stored as
        // -1, which still carries the same eight bits.
        user_act_0 = (byte) (dec_act_0 & 0xFF);
        user_act_1 = (byte) (dec_act_1 & 0xFF);
    }
}
