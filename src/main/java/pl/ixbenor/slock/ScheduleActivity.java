/*
 * Edits a schedule of four timed slots and one global entry, kept in the 32-byte htime table:
 * bytes 0..27 form four 7-byte slots and bytes 28..31 copy the global key and cnt masks. onCreate
 * fills the table from a BTClass read. The user edits one entry at a time in the reg_* fields:
 * SaveKeyCBX reads the check boxes into reg_*, LoadKeyCBX draws reg_* and the global prm masks
 * back onto them, and Add commits reg_* to a slot or to the global entry. DispHMN rebuilds the
 * five-row list after each change and picks the slot the next Add fills. OK returns the table to
 * the caller as the "ht" extra with command 8.
 */
package pl.ixbenor.slock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

public class ScheduleActivity extends AppCompatActivity
{
    /**
     * Holds the 32 bytes copied from BTClass.rxbuf in onCreate. Only onCreate reads it: the first
     * 28 bytes go into htime and the last 4 into the prm masks.
     */
    private byte [] ramka = new byte [32];
    /**
     * Payload passed to BTClass.SendRead with request code 7; onCreate zeroes it just before the
     * call.
     */
    private byte [] dane = new byte [32];
    /**
     * The table returned as the "ht" extra. Slot n (0..3) takes bytes n*7..n*7+6: day mask, key
     * mask low and high, cnt mask low and high, then start and end hour in BCD. Bytes 28..31 copy
     * prm_key_0, prm_key_1, prm_cnt_0 and prm_cnt_1. Throughout this class a slot counts as filled
     * exactly when its day byte is non-zero.
     */
    private byte [] htime = new byte [32];
    
    private TextView caption;
    private ListView lista;
    /**
     * cbx1..cbx7 are bits 0..6 of the day mask; bit 7 has no box. cbx_all is checked only while
     * row 0, the global entry, is being edited. In that state SaveKeyCBX enables Add whatever the
     * masks hold, and Add commits to the prm fields instead of a slot.
     */
    private CheckBox cbx1, cbx2, cbx3, cbx4, cbx5, cbx6, cbx7, cbx_all;
    /**
     * cbk01..cbk08 are bits 0..7 of the low mask byte and cbk09..cbk16 bits 0..7 of the high byte.
     * The same sixteen boxes show the key mask while rb_key is checked and the cnt mask while
     * rb_cnt is checked, so every mode switch saves one mask before drawing the other.
     */
    private CheckBox cbk01, cbk02, cbk03, cbk04, cbk05, cbk06, cbk07, cbk08,
            cbk09, cbk10, cbk11, cbk12, cbk13, cbk14, cbk15, cbk16;

    private TextView info;
    private RadioButton rb_key, rb_cnt;
    private Button btn_add, btn_clr, btn_ok;
    /**
     * Whole hours 0..23. The change listeners copy each picked value into hh_1 or hh_2, and Add
     * reads those fields.
     */
    private NumberPicker timeEdit1, timeEdit2;
    /**
     * DispHMN always fills this with five rows: the global entry first, then slots 0..3. List
     * position p > 0 is therefore slot p-1.
     */
    private ArrayAdapter adapter;

    /**
     * The global entry's masks. Every prm_cnt bit that is also set in adm_cnt is kept set, because
     * onCreate, Clear and Add each OR adm_cnt back in.
     */
    private byte prm_key_0, prm_key_1, prm_cnt_0, prm_cnt_1;
    /**
     * The entry being edited. SaveKeyCBX fills these from the boxes and LoadKeyCBX shows them
     * again. A list click loads them from a slot or the global entry, and Add commits and then
     * zeroes them.
     */
    private byte reg_key_0, reg_key_1, reg_cnt_0, reg_cnt_1, reg_week;
    /**
     * set_key and adm_cnt come from the intent and are not changed afterwards. A key box can be
     * enabled only where set_key has a bit; adm_cnt bits are forced into the global cnt mask.
     * kod_cmd is set to 8 only when OK returns the table.
     */
    private byte kod_cmd, set_key_0, set_key_1, adm_cnt_0, adm_cnt_1;

    /**
     * typ 2 disables rb_key. max_cnt is how many cnt boxes, counted from cbk01, may ever be
     * enabled. For example, 5 allows cbk01..cbk05, and values of 16 or more allow all sixteen.
     */
    private int typ, max_cnt;
    /**
     * hmn_count is the index of the slot the next add writes to. DispHMN resets it to the first
     * empty slot, or to 4 when all are occupied.
     */
    private int hmn_count, hh_1, hh_2;

    /**
     * Returns RESULT_CANCELED with an empty intent, so the caller gets no "ht" table and every
     * edit made here is dropped.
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
        setContentView(R.layout.activity_schedule);

        caption = findViewById(R.id.textView1_shd);
        lista = findViewById(R.id.list_task_shd);
        cbx1 = findViewById(R.id.checkBox1_shd);
        cbx2 = findViewById(R.id.checkBox2_shd);
        cbx3 = findViewById(R.id.checkBox3_shd);
        cbx4 = findViewById(R.id.checkBox4_shd);
        cbx5 = findViewById(R.id.checkBox5_shd);
        cbx6 = findViewById(R.id.checkBox6_shd);
        cbx7 = findViewById(R.id.checkBox7_shd);
        cbx_all = findViewById(R.id.checkBox8_shd);

        cbk01 = findViewById(R.id.checkBox11_shd);
        cbk02 = findViewById(R.id.checkBox12_shd);
        cbk03 = findViewById(R.id.checkBox13_shd);
        cbk04 = findViewById(R.id.checkBox14_shd);
        cbk05 = findViewById(R.id.checkBox15_shd);
        cbk06 = findViewById(R.id.checkBox16_shd);
        cbk07 = findViewById(R.id.checkBox17_shd);
        cbk08 = findViewById(R.id.checkBox18_shd);
        cbk09 = findViewById(R.id.checkBox21_shd);
        cbk10 = findViewById(R.id.checkBox22_shd);
        cbk11 = findViewById(R.id.checkBox23_shd);
        cbk12 = findViewById(R.id.checkBox24_shd);
        cbk13 = findViewById(R.id.checkBox25_shd);
        cbk14 = findViewById(R.id.checkBox26_shd);
        cbk15 = findViewById(R.id.checkBox27_shd);
        cbk16 = findViewById(R.id.checkBox28_shd);

        rb_key = findViewById(R.id.rb_key_shd);
        rb_cnt = findViewById(R.id.rb_cnt_shd);

        info = findViewById(R.id.textView10_shd);

        btn_add = findViewById(R.id.button1_shd);
        btn_clr = findViewById(R.id.button2_shd);
        btn_ok = findViewById(R.id.button3_shd);

        timeEdit1 = findViewById(R.id.picker_1_shd);
        timeEdit2 = findViewById(R.id.picker_2_shd);

        // Missing extras read as 0. With set 0 no key box can be enabled, and with max 0 no cnt
        // box can be.
        Intent intent = getIntent();
        set_key_0 = intent.getByteExtra("set_0", (byte) 0);
        set_key_1 = intent.getByteExtra("set_1", (byte) 0);
        adm_cnt_0 = intent.getByteExtra("adm_0", (byte) 0);
        adm_cnt_1 = intent.getByteExtra("adm_1", (byte) 0);
        max_cnt = intent.getIntExtra("max", 0);
        typ = intent.getIntExtra("typ", 0);

        kod_cmd = 0;

        // dane is sent as the body of the read request below, so it is cleared before use.
        for (int x = 0; x < 32; x++)
        {
            dane[x] = 0;
        }

        prm_key_0 = 0;
        prm_key_1 = 0;
        prm_cnt_0 = adm_cnt_0;
        prm_cnt_1 = adm_cnt_1;

        // The adapter must be attached before DispHMN runs at the end of setup, because DispHMN
        // only clears it and adds rows.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        lista.setAdapter(adapter);

        // Whole hours only. Add encodes them as BCD, so 23 becomes 0x23, and the list prints that
        // byte back as "23".
        timeEdit1.setMaxValue(23);
        timeEdit2.setMaxValue(23);
        timeEdit1.setMinValue(0);
        timeEdit2.setMinValue(0);
        // These starting values match hh_1 = 7 and hh_2 = 15 set below. Add reads the fields, not
        // the pickers, so both must stay in step.
        timeEdit1.setValue(7);
        timeEdit2.setValue(15);

        // Editing starts in cnt mode, which is why LoadKeyCBX(1) is used further down. The other
        // radio button is cleared by hand in each click handler.
        rb_key.setChecked(false);
        rb_cnt.setChecked(true);
        caption.setText(R.string.she_txt_4);

        // With typ 2 key mode cannot be entered, so only cnt masks are edited. Key masks read from
        // the device still appear in the list and are returned unchanged unless Clear zeroes them.
        if (typ == 2)
        {
            rb_key.setEnabled(false);
        }

        // Request code 7 with the zeroed dane. This code copies from rxbuf, starting at offset 16,
        // as soon as SendRead returns, so it depends on that call having filled rxbuf by then.
        BTClass.SendRead((byte) 7, dane);
        System.arraycopy(BTClass.rxbuf, 16, ramka, 0, 32);

        // Bytes 0..27 are the four slots. htime[28..31] stay zero at this point; the global masks
        // live in the prm fields until Add or Clear writes them into the table.
        for (int x = 0; x < 28; x++)
        {
            htime[x] = ramka[x];
        }

        // The last four bytes are the global masks: key low, key high, cnt low, cnt high.
        prm_key_0 = ramka[28];
        prm_key_1 = ramka[29];
        prm_cnt_0 = ramka[30];
        prm_cnt_1 = ramka[31];

        // adm_cnt bits are forced into the global cnt mask whatever the device returned. For
        // example, 0x01 read with adm 0x04 gives 0x05.
        prm_cnt_0 = (byte) (prm_cnt_0 | adm_cnt_0);
        prm_cnt_1 = (byte) (prm_cnt_1 | adm_cnt_1);

        // No entry is being edited at start. Zero pending masks make LoadKeyCBX show only the
        // global bits and leave every day box unchecked.
        reg_key_0 = 0;
        reg_key_1 = 0;
        reg_cnt_0 = 0;
        reg_cnt_1 = 0;
        reg_week = 0;

        // LoadKeyCBX(1) draws the global cnt mask on the boxes. DispHMN then builds the list and
        // sets hmn_count to the first empty slot, so the zero assigned here is only a starting
        // value.
        hmn_count = 0;
        LoadKeyCBX(1);
        DispHMN();

        // hh_1 and hh_2 mirror the pickers. Add builds the BCD hours from these fields, so they
        // must start at the pickers' initial 7 and 15.
        hh_1 = 7;
        hh_2 = 15;

        // Keeps hh_1 equal to the start picker on every user change.
        timeEdit1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                hh_1 = newVal;
            }
        });

        timeEdit2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                hh_2 = newVal;
            }
        });

        // Switching to key mode: the boxes still show the cnt mask, so they are saved as cnt (1)
        // before key mode (0) is drawn. Without that save, cnt bits ticked since the last box
        // click would be lost.
        rb_key.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SaveKeyCBX(1);
                LoadKeyCBX(0);
                // The two radio buttons are kept exclusive by hand here and in rb_cnt's handler.
                rb_cnt.setChecked(false);

                // LoadKeyCBX disables every box whose bit is already in the global mask. While the
                // global entry itself is being edited, EnabledKeyPRM applies the global rules
                // instead, so those bits can be unticked.
                if (cbx_all.isChecked())
                {
                    EnabledKeyPRM();
                }
            }
        });

        // Mirror of the rb_key handler: the key boxes are saved as the key mask (0) before the cnt
        // mask (1) is drawn.
        rb_cnt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SaveKeyCBX(0);
                LoadKeyCBX(1);
                rb_key.setChecked(false);

                if (cbx_all.isChecked())
                {
                    EnabledKeyPRM();
                }
            }
        });

        // Day boxes save with 2, which rebuilds only reg_week and re-decides whether Add is
        // enabled; the key and cnt masks are left as they are.
        cbx1.setOnClickListener(v -> SaveKeyCBX(2));

        cbx2.setOnClickListener(v -> SaveKeyCBX(2));

        cbx3.setOnClickListener(v -> SaveKeyCBX(2));

        cbx4.setOnClickListener(v -> SaveKeyCBX(2));

        cbx5.setOnClickListener(v -> SaveKeyCBX(2));

        cbx6.setOnClickListener(v -> SaveKeyCBX(2));

        cbx7.setOnClickListener(v -> SaveKeyCBX(2));

        // Each numbered box saves into the mask of the mode on screen: 0 for key while rb_key is
        // checked, otherwise 1 for cnt.
        cbk01.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk02.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk03.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk04.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk05.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk06.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk07.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk08.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk09.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk10.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk11.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk12.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk13.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk14.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk15.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        cbk16.setOnClickListener(v -> SaveKeyCBX((rb_key.isChecked() ? 0 : 1)));

        // Commits the edited entry, either to the global prm masks when cbx_all is checked or to
        // slot hmn_count, then resets editing and redraws the list.
        btn_add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int x;

                // Reads the shown mode's boxes into reg_* once more, so the commit matches exactly
                // what is on screen, day boxes included.
                if (rb_key.isChecked())
                {
                    SaveKeyCBX(0);
                }

                if (rb_cnt.isChecked())
                {
                    SaveKeyCBX(1);
                }

                // Decimal hour to BCD: 15 gives (1*16)+5 = 0x15, and 7 gives 0x07. Hours 0..23 map
                // to 0x00..0x23, all positive as a byte.
                byte hhset_1 = (byte) (((hh_1 / 10) * 16) + (hh_1 % 10));
                byte hhset_2 = (byte) (((hh_2 / 10) * 16) + (hh_2 % 10));

                // The current global masks are written first, so htime[28..31] hold them even when
                // the commit goes to a slot.
                htime[28] = prm_key_0;
                htime[29] = prm_key_1;
                htime[30] = prm_cnt_0;
                htime[31] = prm_cnt_1;

                // Global commit: the prm masks take the reg masks. adm bits are ORed back because
                // in cnt mode EnabledKeyPRM disables adm boxes and SaveKeyCBX skips disabled
                // boxes. No day mask or hours are stored for the global entry.
                if (cbx_all.isChecked())
                {
                    prm_key_0 = reg_key_0;
                    prm_key_1 = reg_key_1;
                    prm_cnt_0 = (byte) (reg_cnt_0 | adm_cnt_0);
                    prm_cnt_1 = (byte) (reg_cnt_1 | adm_cnt_1);

                    htime[28] = prm_key_0;
                    htime[29] = prm_key_1;
                    htime[30] = prm_cnt_0;
                    htime[31] = prm_cnt_1;

                    reg_key_0 = 0;
                    reg_key_1 = 0;
                    reg_cnt_0 = 0;
                    reg_cnt_1 = 0;
                    reg_week = 0;

                    // UnlockWEEK undoes the LockWEEK done when row 0 was picked, and unticking
                    // cbx_all leaves global editing.
                    UnlockWEEK();
                    cbx_all.setChecked(false);
                } else
                {
                    // A slot starts at hmn_count*7. The slot index comes from the list click
                    // (position-1), or from the first empty slot set by DispHMN. With 4 filled
                    // slots the Add button stays locked, which keeps x within 0..21.
                    x = (hmn_count * 7);

                    htime[x + 0] = reg_week;
                    htime[x + 1] = reg_key_0;
                    htime[x + 2] = reg_key_1;
                    htime[x + 3] = reg_cnt_0;
                    htime[x + 4] = reg_cnt_1;
                    htime[x + 5] = hhset_1;
                    htime[x + 6] = hhset_2;

                    // hmn_count advances here, but DispHMN below recomputes it as the first empty
                    // slot, so an edited slot in the middle does not shift the next add.
                    hmn_count++;
                }

                btn_clr.setEnabled(true);
                btn_ok.setEnabled(true);

                // With the pending masks zeroed, LoadKeyCBX redraws the boxes with only the global
                // bits ticked and every day box unticked.
                reg_key_0 = 0;
                reg_key_1 = 0;
                reg_cnt_0 = 0;
                reg_cnt_1 = 0;
                reg_week = 0;

                if (rb_key.isChecked())
                {
                    LoadKeyCBX(0);
                }

                if (rb_cnt.isChecked())
                {
                    LoadKeyCBX(1);
                }

                // Add returns to its add caption and stays disabled until SaveKeyCBX sees a new
                // day plus mask selection.
                btn_add.setText(R.string.she_btn_add);
                btn_add.setEnabled(false);
                btn_ok.setEnabled(true);

                caption.setText(R.string.she_txt_4);

                // Redraws the list from htime and sets hmn_count to the first empty slot, or 4
                // when none is left.
                DispHMN();
            }
        });

        // Empties all four slots and resets the global entry to the adm cnt bits only, with both
        // key bytes zero. The reset values are written straight into htime[28..31].
        btn_clr.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int x;

                // Zeroing the day bytes is what makes the slots count as empty; their other bytes
                // are cleared too.
                for (x = 0; x < 28; x++)
                {
                    htime[x] = 0;
                }

                prm_key_0 = 0;
                prm_key_1 = 0;
                prm_cnt_0 = adm_cnt_0;
                prm_cnt_1 = adm_cnt_1;

                htime[28] = prm_key_0;
                htime[29] = prm_key_1;
                htime[30] = prm_cnt_0;
                htime[31] = prm_cnt_1;

                // The next Add fills slot 0; DispHMN below arrives at the same value.
                hmn_count = 0;

                reg_key_0 = 0;
                reg_key_1 = 0;
                reg_cnt_0 = 0;
                reg_cnt_1 = 0;
                reg_week = 0;

                if (rb_key.isChecked())
                {
                    LoadKeyCBX(0);
                }

                if (rb_cnt.isChecked())
                {
                    LoadKeyCBX(1);
                }

                // Add stays off until a valid selection and Clear until a slot is filled again. OK
                // stays on so the emptied table can be sent.
                btn_add.setEnabled(false);
                btn_clr.setEnabled(false);
                btn_ok.setEnabled(true);

                DispHMN();
            }
        });

        // Returns htime as the "ht" extra and kod_cmd 8 as the byte extra "cmd". The table is sent
        // as it stands: an entry still being edited is included only if Add was pressed.
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                kod_cmd = 8;

                Intent resultIntent = new Intent();
                resultIntent.putExtra("ht", htime);
                resultIntent.putExtra("cmd", kod_cmd);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Picking a row loads that entry for editing. Row 0 is the global entry, and rows 1..4 are
        // slots 0..3, either filled (edit in place) or empty (new entry there).
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int nr, hs, he;

                // Add is disabled on every pick. Row 0 turns it back on at once; for a slot it
                // returns through SaveKeyCBX after a box click.
                btn_add.setEnabled(false);

                // Row 0 is the global entry. The day boxes are locked to all days and the time
                // pickers are hidden, because this entry has no hours. The pending masks start
                // from the global ones, so Add keeps the masks of the mode that is not shown.
                if (position == 0)
                {
                    reg_key_0 = prm_key_0;
                    reg_key_1 = prm_key_1;
                    reg_cnt_0 = prm_cnt_0;
                    reg_cnt_1 = prm_cnt_1;
                    reg_week = 0;

                    if (rb_key.isChecked())
                    {
                        LoadKeyCBX(0);
                    }

                    if (rb_cnt.isChecked())
                    {
                        LoadKeyCBX(1);
                    }

                    // Checking cbx_all lets SaveKeyCBX enable Add whatever the masks hold and
                    // makes Add commit to the prm fields.
                    cbx_all.setChecked(true);

                    // Order matters. LockWEEK must follow LoadKeyCBX, which unticks every day box
                    // because reg_week is 0. EnabledKeyPRM must follow it too, because LoadKeyCBX
                    // disables each box whose bit is already in the global mask.
                    LockWEEK();
                    EnabledKeyPRM();

                    info.setText(R.string.she_txt_247);
                    info.setVisibility(View.VISIBLE);
                    caption.setText(R.string.she_txt_7);

                    // Enabled at once, so the global entry can be committed unchanged or with
                    // every bit cleared except the adm cnt bits.
                    btn_add.setText(R.string.she_btn_edt);
                    btn_add.setEnabled(true);

                    timeEdit1.setVisibility(View.INVISIBLE);
                    timeEdit2.setVisibility(View.INVISIBLE);
                }

                if (position > 0)
                {
                    // hmn_count now points at the picked slot, so Add overwrites that slot in
                    // place. nr is its first byte: position 3 gives slot 2 and nr 14.
                    hmn_count = position - 1;
                    nr = (hmn_count * 7);

                    // Empty slot: a fresh entry starts there with no day ticked and the pickers
                    // shown. Add stays off until a day and a box are ticked.
                    if (htime[nr] == 0)
                    {
                        reg_key_0 = 0;
                        reg_key_1 = 0;
                        reg_cnt_0 = 0;
                        reg_cnt_1 = 0;
                        reg_week = 0;
                        UnlockWEEK();

                        if (rb_key.isChecked())
                        {
                            LoadKeyCBX(0);
                        }
                        if (rb_cnt.isChecked())
                        {
                            LoadKeyCBX(1);
                        }

                        cbx_all.setChecked(false);
                        info.setVisibility(View.INVISIBLE);
                        caption.setText(R.string.she_txt_1);

                        btn_add.setText(R.string.she_btn_add);

                        timeEdit1.setVisibility(View.VISIBLE);
                        timeEdit2.setVisibility(View.VISIBLE);

                        return;
                    }

                    // Filled slot: its bytes are copied into reg_* so Add rewrites the slot with
                    // whatever is changed.
                    reg_week = htime[nr + 0];
                    reg_key_0 = htime[nr + 1];
                    reg_key_1 = htime[nr + 2];
                    reg_cnt_0 = htime[nr + 3];
                    reg_cnt_1 = htime[nr + 4];
                    // These bytes hold BCD hours, all below 0x24, so they are non-negative.
                    hs = htime[nr + 5];
                    he = htime[nr + 6];

                    // BCD back to decimal: 0x15 is 21, so 21/16 = 1 and 21%16 = 5, giving 15. hh_1
                    // and hh_2 are set here as well as on the pickers because Add reads the
                    // fields.
                    hh_1 = ((hs / 16) * 10) + (hs % 16);
                    hh_2 = ((he / 16) * 10) + (he % 16);

                    timeEdit1.setValue(hh_1);
                    timeEdit2.setValue(hh_2);

                    // UnlockWEEK unticks every day box, and LoadKeyCBX then ticks them again from
                    // reg_week. In the reverse order the slot's days would show as cleared.
                    UnlockWEEK();

                    if (rb_key.isChecked())
                    {
                        LoadKeyCBX(0);
                    }

                    if (rb_cnt.isChecked())
                    {
                        LoadKeyCBX(1);
                    }

                    cbx_all.setChecked(false);
                    info.setVisibility(View.INVISIBLE);
                    caption.setText(R.string.she_txt_6);

                    btn_add.setText(R.string.she_btn_edt);

                    timeEdit1.setVisibility(View.VISIBLE);
                    timeEdit2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reads the boxes into reg_* and decides whether Add is enabled. typ 0 stores the key mask,
     * typ 1 the cnt mask, and any other value (2 from the day boxes) stores neither. reg_week is
     * rebuilt from cbx1..cbx7 on every call. The parameter hides the field typ.
     */
    private void SaveKeyCBX(int typ)
    {
        int x;
        int dec_reg_0 = 0;
        int dec_reg_1 = 0;
        int dec_week = 0;

        // Only boxes that are both ticked and enabled count. Bits ticked because they belong to
        // the global entry, which LoadKeyCBX disables, stay out of a slot mask. For example,
        // prm_key_0 0x01 with cbk03 ticked gives reg_key_0 0x04, not 0x05.
        if (cbk01.isChecked() && cbk01.isEnabled())
        {
            dec_reg_0 |= 0x01;
        }

        if (cbk02.isChecked() && cbk02.isEnabled())
        {
            dec_reg_0 |= 0x02;
        }

        if (cbk03.isChecked() && cbk03.isEnabled())
        {
            dec_reg_0 |= 0x04;
        }

        if (cbk04.isChecked() && cbk04.isEnabled())
        {
            dec_reg_0 |= 0x08;
        }

        if (cbk05.isChecked() && cbk05.isEnabled())
        {
            dec_reg_0 |= 0x10;
        }

        if (cbk06.isChecked() && cbk06.isEnabled())
        {
            dec_reg_0 |= 0x20;
        }

        if (cbk07.isChecked() && cbk07.isEnabled())
        {
            dec_reg_0 |= 0x40;
        }

        if (cbk08.isChecked() && cbk08.isEnabled())
        {
            dec_reg_0 |= 0x80;
        }

        if (cbk09.isChecked() && cbk09.isEnabled())
        {
            dec_reg_1 |= 0x01;
        }

        if (cbk10.isChecked() && cbk10.isEnabled())
        {
            dec_reg_1 |= 0x02;
        }

        if (cbk11.isChecked() && cbk11.isEnabled())
        {
            dec_reg_1 |= 0x04;
        }

        if (cbk12.isChecked() && cbk12.isEnabled())
        {
            dec_reg_1 |= 0x08;
        }

        if (cbk13.isChecked() && cbk13.isEnabled())
        {
            dec_reg_1 |= 0x10;
        }

        if (cbk14.isChecked() && cbk14.isEnabled())
        {
            dec_reg_1 |= 0x20;
        }

        if (cbk15.isChecked() && cbk15.isEnabled())
        {
            dec_reg_1 |= 0x40;
        }

        if (cbk16.isChecked() && cbk16.isEnabled())
        {
            dec_reg_1 |= 0x80;
        }

        // Only the mask of the mode on screen is replaced; the other mode's reg bytes keep what
        // was saved at the last switch.
        if (typ == 0)
        {
            reg_key_0 = (byte) (dec_reg_0 & 0x00FF);
            reg_key_1 = (byte) (dec_reg_1 & 0x00FF);
        }

        if (typ == 1)
        {
            reg_cnt_0 = (byte) (dec_reg_0 & 0x00FF);
            reg_cnt_1 = (byte) (dec_reg_1 & 0x00FF);
        }

        // Day boxes are read whether enabled or not, so days ticked by LockWEEK give reg_week
        // 0x7F.
        if (cbx1.isChecked())
        {
            dec_week |= 0x01;
        }

        if (cbx2.isChecked())
        {
            dec_week |= 0x02;
        }

        if (cbx3.isChecked())
        {
            dec_week |= 0x04;
        }

        if (cbx4.isChecked())
        {
            dec_week |= 0x08;
        }

        if (cbx5.isChecked())
        {
            dec_week |= 0x10;
        }

        if (cbx6.isChecked())
        {
            dec_week |= 0x20;
        }

        if (cbx7.isChecked())
        {
            dec_week |= 0x40;
        }

        reg_week = (byte) (dec_week & 0x00FF);

        // & 0xFF turns each byte into 0..255, so a byte with bit 7 set still adds as 128 rather
        // than -128, and the sum below is zero only when all four masks are empty.
        int KEY_0 = (reg_key_0 & 0x00FF);
        int KEY_1 = (reg_key_1 & 0x00FF);
        int CNT_0 = (reg_cnt_0 & 0x00FF);
        int CNT_1 = (reg_cnt_1 & 0x00FF);
        int week = (reg_week & 0x00FF);

        // No day means nothing to schedule, so Add is off. In global mode the days are locked
        // ticked, so this never stops a global commit.
        if ((week) == 0)
        {
            btn_add.setEnabled(false);
            return;
        }

        // The global entry may be committed with any masks, including all empty.
        if (cbx_all.isChecked())
        {
            btn_add.setEnabled(true);
            return;
        }

        // A slot needs at least one key or counter bit. Since every term is 0..255, the sum is
        // zero only when all four masks are empty. With all four slots filled and none picked
        // from the list there is no slot to add to.
        x = (KEY_0 + KEY_1 + CNT_0 + CNT_1);

        if ((x > 0) && (hmn_count < 4))
        {
            btn_add.setEnabled(true);
        } else
        {
            btn_add.setEnabled(false);
        }
    }

    /**
     * Draws one mode's boxes and the day boxes. For typ 0 (key) or 1 (cnt) it sets each numbered
     * box's enabled state, ticks it from the global mask, then also ticks it from the pending reg
     * mask; the day boxes are set exactly from reg_week. Callers pass only 0 or 1; with any other
     * value the reg strings stay empty and charAt throws StringIndexOutOfBoundsException.
     */
    private void LoadKeyCBX(int typ)
    {
        String bin_prm_0 = "";
        String bin_prm_1 = "";
        String bin_set_0 = "";
        String bin_set_1 = "";
        String bin_reg_0 = "";
        String bin_reg_1 = "";
        String bin_week = "";

        if (typ == 0)
        {
            // Builds an 8-character bit string, most significant bit first: (byte)0x05 gives
            // "101", padded to "00000101". charAt(7) is therefore bit 0 (cbk01 or cbk09) and
            // charAt(0) is bit 7.
            bin_prm_0 = String.format("%8s", Integer.toBinaryString(prm_key_0 & 0xFF)).replace(" ", "0");
            bin_prm_1 = String.format("%8s", Integer.toBinaryString(prm_key_1 & 0xFF)).replace(" ", "0");
            bin_set_0 = String.format("%8s", Integer.toBinaryString(set_key_0 & 0xFF)).replace(" ", "0");
            bin_set_1 = String.format("%8s", Integer.toBinaryString(set_key_1 & 0xFF)).replace(" ", "0");

            // Without & 0xFF a negative byte sign-extends. For example, (byte)0x81 gives a
            // 32-character string ending "10000001", so the last 8 characters are kept. Positive
            // values are padded to 8 as above.
            bin_reg_0 = String.format("%8s", Integer.toBinaryString((reg_key_0))).replace(" ", "0");
            bin_reg_0 = bin_reg_0.substring(bin_reg_0.length() - 8);
            bin_reg_1 = String.format("%8s", Integer.toBinaryString((reg_key_1))).replace(" ", "0");
            bin_reg_1 = bin_reg_1.substring(bin_reg_1.length() - 8);

            // A key box is enabled only if set_key has its bit and the global key mask does not.
            // Keys already in the global entry cannot be picked for a slot, and keys without a
            // set_key bit never can.
            if ((bin_set_0.charAt(7) == '1') && (bin_prm_0.charAt(7) == '0'))
            {
                cbk01.setEnabled(true);
            } else
            {
                cbk01.setEnabled(false);
            }

            if (((bin_set_0.charAt(6) == '1') && (bin_prm_0.charAt(6) == '0')))
            {
                cbk02.setEnabled(true);
            } else
            {
                cbk02.setEnabled(false);
            }

            if (((bin_set_0.charAt(5) == '1') && (bin_prm_0.charAt(5) == '0')))
            {
                cbk03.setEnabled(true);
            } else
            {
                cbk03.setEnabled(false);
            }

            if (((bin_set_0.charAt(4) == '1') && (bin_prm_0.charAt(4) == '0')))
            {
                cbk04.setEnabled(true);
            } else
            {
                cbk04.setEnabled(false);
            }

            if (((bin_set_0.charAt(3) == '1') && (bin_prm_0.charAt(3) == '0')))
            {
                cbk05.setEnabled(true);
            } else
            {
                cbk05.setEnabled(false);
            }

            if (((bin_set_0.charAt(2) == '1') && (bin_prm_0.charAt(2) == '0')))
            {
                cbk06.setEnabled(true);
            } else
            {
                cbk06.setEnabled(false);
            }

            if (((bin_set_0.charAt(1) == '1') && (bin_prm_0.charAt(1) == '0')))
            {
                cbk07.setEnabled(true);
            } else
            {
                cbk07.setEnabled(false);
            }

            if (((bin_set_0.charAt(0) == '1') && (bin_prm_0.charAt(0) == '0')))
            {
                cbk08.setEnabled(true);
            } else
            {
                cbk08.setEnabled(false);
            }

            if (((bin_set_1.charAt(7) == '1') && (bin_prm_1.charAt(7) == '0')))
            {
                cbk09.setEnabled(true);
            } else
            {
                cbk09.setEnabled(false);
            }

            if (((bin_set_1.charAt(6) == '1') && (bin_prm_1.charAt(6) == '0')))
            {
                cbk10.setEnabled(true);
            } else
            {
                cbk10.setEnabled(false);
            }

            if (((bin_set_1.charAt(5) == '1') && (bin_prm_1.charAt(5) == '0')))
            {
                cbk11.setEnabled(true);
            } else
            {
                cbk11.setEnabled(false);
            }

            if (((bin_set_1.charAt(4) == '1') && (bin_prm_1.charAt(4) == '0')))
            {
                cbk12.setEnabled(true);
            } else
            {
                cbk12.setEnabled(false);
            }

            if (((bin_set_1.charAt(3) == '1') && (bin_prm_1.charAt(3) == '0')))
            {
                cbk13.setEnabled(true);
            } else
            {
                cbk13.setEnabled(false);
            }

            if (((bin_set_1.charAt(2) == '1') && (bin_prm_1.charAt(2) == '0')))
            {
                cbk14.setEnabled(true);
            } else
            {
                cbk14.setEnabled(false);
            }

            if (((bin_set_1.charAt(1) == '1') && (bin_prm_1.charAt(1) == '0')))
            {
                cbk15.setEnabled(true);
            } else
            {
                cbk15.setEnabled(false);
            }

            if (((bin_set_1.charAt(0) == '1') && (bin_prm_1.charAt(0) == '0')))
            {
                cbk16.setEnabled(true);
            } else
            {
                cbk16.setEnabled(false);
            }

            // The global mask decides the ticked state here; pending reg bits are added further
            // down, so a box ends up ticked when either the global or the edited entry has its
            // bit.
            if (bin_prm_0.charAt(7) == '1')
            {
                cbk01.setChecked(true);
            } else
            {
                cbk01.setChecked(false);
            }

            cbk02.setChecked(bin_prm_0.charAt(6) == '1');
            cbk03.setChecked(bin_prm_0.charAt(5) == '1');
            cbk04.setChecked(bin_prm_0.charAt(4) == '1');
            cbk05.setChecked(bin_prm_0.charAt(3) == '1');
            cbk06.setChecked(bin_prm_0.charAt(2) == '1');

            if (bin_prm_0.charAt(1) == '1')
            {
                cbk07.setChecked(true);
            } else
            {
                cbk07.setChecked(false);
            }

            if (bin_prm_0.charAt(0) == '1')
            {
                cbk08.setChecked(true);
            } else
            {
                cbk08.setChecked(false);
            }

            cbk09.setChecked(bin_prm_1.charAt(7) == '1');
            cbk10.setChecked(bin_prm_1.charAt(6) == '1');
            cbk11.setChecked(bin_prm_1.charAt(5) == '1');
            cbk12.setChecked(bin_prm_1.charAt(4) == '1');
            cbk13.setChecked(bin_prm_1.charAt(3) == '1');
            cbk14.setChecked(bin_prm_1.charAt(2) == '1');

            if (bin_prm_1.charAt(1) == '1')
            {
                cbk15.setChecked(true);
            } else
            {
                cbk15.setChecked(false);
            }

            if (bin_prm_1.charAt(0) == '1')
            {
                cbk16.setChecked(true);
            } else
            {
                cbk16.setChecked(false);
            }
        }

        // cnt mode uses no set_key. max_cnt limits which boxes can ever be used.
        if (typ == 1)
        {
            bin_prm_0 = String.format("%8s", Integer.toBinaryString(prm_cnt_0 & 0xFF)).replace(" ", "0");
            bin_prm_1 = String.format("%8s", Integer.toBinaryString(prm_cnt_1 & 0xFF)).replace(" ", "0");

            bin_reg_0 = String.format("%8s", Integer.toBinaryString((reg_cnt_0))).replace(" ", "0");
            bin_reg_0 = bin_reg_0.substring(bin_reg_0.length() - 8);
            bin_reg_1 = String.format("%8s", Integer.toBinaryString((reg_cnt_1))).replace(" ", "0");
            bin_reg_1 = bin_reg_1.substring(bin_reg_1.length() - 8);

            // cnt box i (counting from 0) is enabled when max_cnt > i and the global cnt mask
            // lacks that bit. Since adm bits are always in prm_cnt, adm boxes are always disabled
            // here.
            if ((max_cnt > 0) && (bin_prm_0.charAt(7) == '0'))
            {
                cbk01.setEnabled(true);
            } else
            {
                cbk01.setEnabled(false);
            }

            if ((max_cnt > 1) && (bin_prm_0.charAt(6) == '0'))
            {
                cbk02.setEnabled(true);
            } else
            {
                cbk02.setEnabled(false);
            }

            if ((max_cnt > 2) && (bin_prm_0.charAt(5) == '0'))
            {
                cbk03.setEnabled(true);
            } else
            {
                cbk03.setEnabled(false);
            }

            if ((max_cnt > 3) && (bin_prm_0.charAt(4) == '0'))
            {
                cbk04.setEnabled(true);
            } else
            {
                cbk04.setEnabled(false);
            }

            if ((max_cnt > 4) && (bin_prm_0.charAt(3) == '0'))
            {
                cbk05.setEnabled(true);
            } else
            {
                cbk05.setEnabled(false);
            }

            if ((max_cnt > 5) && (bin_prm_0.charAt(2) == '0'))
            {
                cbk06.setEnabled(true);
            } else
            {
                cbk06.setEnabled(false);
            }

            if ((max_cnt > 6) && (bin_prm_0.charAt(1) == '0'))
            {
                cbk07.setEnabled(true);
            } else
            {
                cbk07.setEnabled(false);
            }

            if ((max_cnt > 7) && (bin_prm_0.charAt(0) == '0'))
            {
                cbk08.setEnabled(true);
            } else
            {
                cbk08.setEnabled(false);
            }

            if ((max_cnt > 8) && (bin_prm_1.charAt(7) == '0'))
            {
                cbk09.setEnabled(true);
            } else
            {
                cbk09.setEnabled(false);
            }

            if ((max_cnt > 9) && (bin_prm_1.charAt(6) == '0'))
            {
                cbk10.setEnabled(true);
            } else
            {
                cbk10.setEnabled(false);
            }

            if ((max_cnt > 10) && (bin_prm_1.charAt(5) == '0'))
            {
                cbk11.setEnabled(true);
            } else
            {
                cbk11.setEnabled(false);
            }

            if ((max_cnt > 11) && (bin_prm_1.charAt(4) == '0'))
            {
                cbk12.setEnabled(true);
            } else
            {
                cbk12.setEnabled(false);
            }

            if ((max_cnt > 12) && (bin_prm_1.charAt(3) == '0'))
            {
                cbk13.setEnabled(true);
            } else
            {
                cbk13.setEnabled(false);
            }

            if ((max_cnt > 13) && (bin_prm_1.charAt(2) == '0'))
            {
                cbk14.setEnabled(true);
            } else
            {
                cbk14.setEnabled(false);
            }

            if ((max_cnt > 14) && (bin_prm_1.charAt(1) == '0'))
            {
                cbk15.setEnabled(true);
            } else
            {
                cbk15.setEnabled(false);
            }

            if ((max_cnt > 15) && (bin_prm_1.charAt(0) == '0'))
            {
                cbk16.setEnabled(true);
            } else
            {
                cbk16.setEnabled(false);
            }

            if (bin_prm_0.charAt(7) == '1')
            {
                cbk01.setChecked(true);
            } else
            {
                cbk01.setChecked(false);
            }

            cbk02.setChecked(bin_prm_0.charAt(6) == '1');
            cbk03.setChecked(bin_prm_0.charAt(5) == '1');
            cbk04.setChecked(bin_prm_0.charAt(4) == '1');
            cbk05.setChecked(bin_prm_0.charAt(3) == '1');
            cbk06.setChecked(bin_prm_0.charAt(2) == '1');

            if (bin_prm_0.charAt(1) == '1')
            {
                cbk07.setChecked(true);
            } else
            {
                cbk07.setChecked(false);
            }

            if (bin_prm_0.charAt(0) == '1')
            {
                cbk08.setChecked(true);
            } else
            {
                cbk08.setChecked(false);
            }

            cbk09.setChecked(bin_prm_1.charAt(7) == '1');
            cbk10.setChecked(bin_prm_1.charAt(6) == '1');
            cbk11.setChecked(bin_prm_1.charAt(5) == '1');
            cbk12.setChecked(bin_prm_1.charAt(4) == '1');
            cbk13.setChecked(bin_prm_1.charAt(3) == '1');
            cbk14.setChecked(bin_prm_1.charAt(2) == '1');

            if (bin_prm_1.charAt(1) == '1')
            {
                cbk15.setChecked(true);
            } else
            {
                cbk15.setChecked(false);
            }

            if (bin_prm_1.charAt(0) == '1')
            {
                cbk16.setChecked(true);
            } else
            {
                cbk16.setChecked(false);
            }
        }

        // Same trailing-8-characters step as for the reg bytes, since reg_week is not masked with
        // 0xFF.
        bin_week = String.format("%8s", Integer.toBinaryString(reg_week)).replace(" ", "0");
        bin_week = bin_week.substring(bin_week.length() - 8);

        // reg bits only ever tick boxes, never untick them, so the boxes show the union of the
        // global and pending masks.
        if (bin_reg_0.charAt(7) == '1')
        {
            cbk01.setChecked(true);
        }
        if (bin_reg_0.charAt(6) == '1')
        {
            cbk02.setChecked(true);
        }
        if (bin_reg_0.charAt(5) == '1')
        {
            cbk03.setChecked(true);
        }
        if (bin_reg_0.charAt(4) == '1')
        {
            cbk04.setChecked(true);
        }
        if (bin_reg_0.charAt(3) == '1')
        {
            cbk05.setChecked(true);
        }
        if (bin_reg_0.charAt(2) == '1')
        {
            cbk06.setChecked(true);
        }
        if (bin_reg_0.charAt(1) == '1')
        {
            cbk07.setChecked(true);
        }
        if (bin_reg_0.charAt(0) == '1')
        {
            cbk08.setChecked(true);
        }

        if (bin_reg_1.charAt(7) == '1')
        {
            cbk09.setChecked(true);
        }
        if (bin_reg_1.charAt(6) == '1')
        {
            cbk10.setChecked(true);
        }
        if (bin_reg_1.charAt(5) == '1')
        {
            cbk11.setChecked(true);
        }
        if (bin_reg_1.charAt(4) == '1')
        {
            cbk12.setChecked(true);
        }
        if (bin_reg_1.charAt(3) == '1')
        {
            cbk13.setChecked(true);
        }
        if (bin_reg_1.charAt(2) == '1')
        {
            cbk14.setChecked(true);
        }
        if (bin_reg_1.charAt(1) == '1')
        {
            cbk15.setChecked(true);
        }
        if (bin_reg_1.charAt(0) == '1')
        {
            cbk16.setChecked(true);
        }

        // The day boxes are rewritten on every call, so callers that need them locked and ticked
        // call LockWEEK afterwards.
        if (bin_week.charAt(7) == '1')
        {
            cbx1.setChecked(true);
        } else
        {
            cbx1.setChecked(false);
        }

        if (bin_week.charAt(6) == '1')
        {
            cbx2.setChecked(true);
        } else
        {
            cbx2.setChecked(false);
        }

        if (bin_week.charAt(5) == '1')
        {
            cbx3.setChecked(true);
        } else
        {
            cbx3.setChecked(false);
        }

        if (bin_week.charAt(4) == '1')
        {
            cbx4.setChecked(true);
        } else
        {
            cbx4.setChecked(false);
        }

        if (bin_week.charAt(3) == '1')
        {
            cbx5.setChecked(true);
        } else
        {
            cbx5.setChecked(false);
        }

        if (bin_week.charAt(2) == '1')
        {
            cbx6.setChecked(true);
        } else
        {
            cbx6.setChecked(false);
        }

        if (bin_week.charAt(1) == '1')
        {
            cbx7.setChecked(true);
        } else
        {
            cbx7.setChecked(false);
        }
    }

    /**
     * Rebuilds the list, switches the full state (all four slots filled) on or off, enables Clear
     * when a slot is filled, and ends with hmn_count at the first empty slot, or 4. During the
     * slot loop hmn_count instead counts filled slots.
     */
    private void DispHMN()
    {
        String tmp = "";
        String txt = "";
        String week, hms, hme;
        String key, cnt;
        String bin_hmn, bin_hmn1;
        int x;

        adapter.clear();
        // From here to the end of the slot loop, hmn_count counts filled slots. The full-state
        // checks below use that count before it is replaced.
        hmn_count = 0;

        key = "";
        cnt = "";

        // Bit n of prm_key_0 is key n+1 and bit n of prm_key_1 is key n+9, so prm_key_0 0x05 lists
        // "1,3,". The cnt bytes below use the same numbering.
        bin_hmn = String.format("%8s", Integer.toBinaryString(prm_key_0)).replace(" ", "0");
        bin_hmn = bin_hmn.substring(bin_hmn.length() - 8);

        if (bin_hmn.charAt(7) == '1')
        {
            key += "1,";
        }
        if (bin_hmn.charAt(6) == '1')
        {
            key += "2,";
        }
        if (bin_hmn.charAt(5) == '1')
        {
            key += "3,";
        }
        if (bin_hmn.charAt(4) == '1')
        {
            key += "4,";
        }
        if (bin_hmn.charAt(3) == '1')
        {
            key += "5,";
        }
        if (bin_hmn.charAt(2) == '1')
        {
            key += "6,";
        }
        if (bin_hmn.charAt(1) == '1')
        {
            key += "7,";
        }
        if (bin_hmn.charAt(0) == '1')
        {
            key += "8,";
        }

        bin_hmn1 = String.format("%8s", Integer.toBinaryString(prm_key_1)).replace(" ", "0");
        bin_hmn1 = bin_hmn1.substring(bin_hmn1.length() - 8);

        if (bin_hmn1.charAt(7) == '1')
        {
            key += "9,";
        }
        if (bin_hmn1.charAt(6) == '1')
        {
            key += "10,";
        }
        if (bin_hmn1.charAt(5) == '1')
        {
            key += "11,";
        }
        if (bin_hmn1.charAt(4) == '1')
        {
            key += "12,";
        }
        if (bin_hmn1.charAt(3) == '1')
        {
            key += "13,";
        }
        if (bin_hmn1.charAt(2) == '1')
        {
            key += "14,";
        }
        if (bin_hmn1.charAt(1) == '1')
        {
            key += "15,";
        }
        if (bin_hmn1.charAt(0) == '1')
        {
            key += "16,";
        }

        bin_hmn1 = String.format("%8s", Integer.toBinaryString(prm_cnt_0)).replace(" ", "0");
        bin_hmn1 = bin_hmn1.substring(bin_hmn1.length() - 8);

        if (bin_hmn1.charAt(7) == '1')
        {
            cnt += "1,";
        }
        if (bin_hmn1.charAt(6) == '1')
        {
            cnt += "2,";
        }
        if (bin_hmn1.charAt(5) == '1')
        {
            cnt += "3,";
        }
        if (bin_hmn1.charAt(4) == '1')
        {
            cnt += "4,";
        }
        if (bin_hmn1.charAt(3) == '1')
        {
            cnt += "5,";
        }
        if (bin_hmn1.charAt(2) == '1')
        {
            cnt += "6,";
        }
        if (bin_hmn1.charAt(1) == '1')
        {
            cnt += "7,";
        }
        if (bin_hmn1.charAt(0) == '1')
        {
            cnt += "8,";
        }

        bin_hmn1 = String.format("%8s", Integer.toBinaryString(prm_cnt_1)).replace(" ", "0");
        bin_hmn1 = bin_hmn1.substring(bin_hmn1.length() - 8);

        if (bin_hmn1.charAt(7) == '1')
        {
            cnt += "9,";
        }
        if (bin_hmn1.charAt(6) == '1')
        {
            cnt += "10,";
        }
        if (bin_hmn1.charAt(5) == '1')
        {
            cnt += "11,";
        }
        if (bin_hmn1.charAt(4) == '1')
        {
            cnt += "12,";
        }
        if (bin_hmn1.charAt(3) == '1')
        {
            cnt += "13,";
        }
        if (bin_hmn1.charAt(2) == '1')
        {
            cnt += "14,";
        }
        if (bin_hmn1.charAt(1) == '1')
        {
            cnt += "15,";
        }
        if (bin_hmn1.charAt(0) == '1')
        {
            cnt += "16,";
        }

        // ORing bytes gives an int that is zero only when all four global masks are zero; row 0
        // then just reads she_txt_no.
        if ((prm_key_0 | prm_key_1 | prm_cnt_0 | prm_cnt_1) == 0)
        {
            adapter.add(getString(R.string.she_txt_no));
        } else
        {
            // The trailing comma is cut, so "1,3," becomes "1,3". An empty list is replaced by
            // she_txt_no.
            if (!key.equals(""))
            {
                key = key.substring(0, key.length() - 1);
            } else
            {
                key = getString(R.string.she_txt_no);
            }

            if (!cnt.equals(""))
            {
                cnt = cnt.substring(0, cnt.length() - 1);
            } else
            {
                cnt = getString(R.string.she_txt_no);
            }

            adapter.add(getString(R.string.she_txt_8) + "\nK: " + key + "\nA: " + cnt);
        }

        // x is each slot's first byte: 0, 7, 14, 21. Each pass adds exactly one row, filled or
        // empty, so rows 1..4 always match slots 0..3.
        for (x = 0; x < 28; x += 7)
        {
            week = "";
            key = "";
            cnt = "";

            // Day bits 0..6 append she_txt_d1..she_txt_d7 in order; bit 7 is ignored.
            bin_hmn = String.format("%8s", Integer.toBinaryString(htime[x])).replace(" ", "0");
            bin_hmn = bin_hmn.substring(bin_hmn.length() - 8);

            if (bin_hmn.charAt(7) == '1')
            {
                week += getString(R.string.she_txt_d1);
            }
            if (bin_hmn.charAt(6) == '1')
            {
                week += getString(R.string.she_txt_d2);
            }
            if (bin_hmn.charAt(5) == '1')
            {
                week += getString(R.string.she_txt_d3);
            }
            if (bin_hmn.charAt(4) == '1')
            {
                week += getString(R.string.she_txt_d4);
            }
            if (bin_hmn.charAt(3) == '1')
            {
                week += getString(R.string.she_txt_d5);
            }
            if (bin_hmn.charAt(2) == '1')
            {
                week += getString(R.string.she_txt_d6);
            }
            if (bin_hmn.charAt(1) == '1')
            {
                week += getString(R.string.she_txt_d7);
            }

            // Key bytes, then cnt bytes, are listed with the same numbering as the global row: low
            // byte gives 1..8 and high byte 9..16.
            bin_hmn = String.format("%8s", Integer.toBinaryString(htime[x + 1])).replace(" ", "0");
            bin_hmn = bin_hmn.substring(bin_hmn.length() - 8);

            if (bin_hmn.charAt(7) == '1')
            {
                key += "1,";
            }
            if (bin_hmn.charAt(6) == '1')
            {
                key += "2,";
            }
            if (bin_hmn.charAt(5) == '1')
            {
                key += "3,";
            }
            if (bin_hmn.charAt(4) == '1')
            {
                key += "4,";
            }
            if (bin_hmn.charAt(3) == '1')
            {
                key += "5,";
            }
            if (bin_hmn.charAt(2) == '1')
            {
                key += "6,";
            }
            if (bin_hmn.charAt(1) == '1')
            {
                key += "7,";
            }
            if (bin_hmn.charAt(0) == '1')
            {
                key += "8,";
            }

            bin_hmn = String.format("%8s", Integer.toBinaryString(htime[x + 2])).replace(" ", "0");
            bin_hmn = bin_hmn.substring(bin_hmn.length() - 8);

            if (bin_hmn.charAt(7) == '1')
            {
                key += "9,";
            }
            if (bin_hmn.charAt(6) == '1')
            {
                key += "10,";
            }
            if (bin_hmn.charAt(5) == '1')
            {
                key += "11,";
            }
            if (bin_hmn.charAt(4) == '1')
            {
                key += "12,";
            }
            if (bin_hmn.charAt(3) == '1')
            {
                key += "13,";
            }
            if (bin_hmn.charAt(2) == '1')
            {
                key += "14,";
            }
            if (bin_hmn.charAt(1) == '1')
            {
                key += "15,";
            }
            if (bin_hmn.charAt(0) == '1')
            {
                key += "16,";
            }

            bin_hmn = String.format("%8s", Integer.toBinaryString(htime[x + 3])).replace(" ", "0");
            bin_hmn = bin_hmn.substring(bin_hmn.length() - 8);

            if (bin_hmn.charAt(7) == '1')
            {
                cnt += "1,";
            }
            if (bin_hmn.charAt(6) == '1')
            {
                cnt += "2,";
            }
            if (bin_hmn.charAt(5) == '1')
            {
                cnt += "3,";
            }
            if (bin_hmn.charAt(4) == '1')
            {
                cnt += "4,";
            }
            if (bin_hmn.charAt(3) == '1')
            {
                cnt += "5,";
            }
            if (bin_hmn.charAt(2) == '1')
            {
                cnt += "6,";
            }
            if (bin_hmn.charAt(1) == '1')
            {
                cnt += "7,";
            }
            if (bin_hmn.charAt(0) == '1')
            {
                cnt += "8,";
            }

            bin_hmn = String.format("%8s", Integer.toBinaryString(htime[x + 4])).replace(" ", "0");
            bin_hmn = bin_hmn.substring(bin_hmn.length() - 8);

            if (bin_hmn.charAt(7) == '1')
            {
                cnt += "9,";
            }
            if (bin_hmn.charAt(6) == '1')
            {
                cnt += "10,";
            }
            if (bin_hmn.charAt(5) == '1')
            {
                cnt += "11,";
            }
            if (bin_hmn.charAt(4) == '1')
            {
                cnt += "12,";
            }
            if (bin_hmn.charAt(3) == '1')
            {
                cnt += "13,";
            }
            if (bin_hmn.charAt(2) == '1')
            {
                cnt += "14,";
            }
            if (bin_hmn.charAt(1) == '1')
            {
                cnt += "15,";
            }
            if (bin_hmn.charAt(0) == '1')
            {
                cnt += "16,";
            }

            // %02X prints a BCD byte as its decimal digits: 0x07 gives "07" and 0x15 gives "15",
            // so the row reads "07:00 - 15:00".
            hms = String.format("%02X", htime[x + 5]);
            hme = String.format("%02X", htime[x + 6]);

            // Only the day byte decides whether a slot is listed. The last character of the joined
            // day text is dropped before the row is built.
            if (htime[x] != 0)
            {
                tmp = week.substring(0, week.length() - 1);

                if (!key.equals(""))
                {
                    key = key.substring(0, key.length() - 1);
                } else
                {
                    key = getString(R.string.she_txt_no);
                }

                if (!cnt.equals(""))
                {
                    cnt = cnt.substring(0, cnt.length() - 1);
                } else
                {
                    cnt = getString(R.string.she_txt_no);
                }

                // Row layout: hours and days on the first line, then the key list after "K: " and
                // the cnt list after "A: ".
                txt = hms + ":00 - " + hme + ":00 - " + tmp + "\nK: " + key + "\nA: " + cnt;
                adapter.add(txt);

                hmn_count++;
            } else
            {
                adapter.add(getString(R.string.she_txt_no));
            }
        }

        // All four slots filled: the pickers are hidden, the pending entry is cleared and the days
        // are locked. Because hmn_count ends at 4, SaveKeyCBX keeps Add off until a row is picked
        // for editing.
        if (hmn_count == 4)
        {
            info.setText(R.string.she_txt_max);
            info.setVisibility(View.VISIBLE);

            timeEdit1.setVisibility(View.INVISIBLE);
            timeEdit2.setVisibility(View.INVISIBLE);

            reg_key_0 = 0;
            reg_key_1 = 0;
            reg_cnt_0 = 0;
            reg_cnt_1 = 0;
            reg_week = 0;

            if (rb_key.isChecked())
            {
                LoadKeyCBX(0);
            }

            if (rb_cnt.isChecked())
            {
                LoadKeyCBX(1);
            }

            LockWEEK();

            btn_add.setText(R.string.she_btn_add);
            btn_ok.setEnabled(true);
        }

        // With a slot free, UnlockWEEK unticks and enables the days, so any day selection is
        // cleared on every redraw.
        if (hmn_count < 4)
        {
            info.setVisibility(View.INVISIBLE);
            timeEdit1.setVisibility(View.VISIBLE);
            timeEdit2.setVisibility(View.VISIBLE);
            UnlockWEEK();
        }

        // DispHMN only turns Clear on; Clear's own handler turns it off.
        if (hmn_count > 0)
        {
            btn_clr.setEnabled(true);
        }

        // The next add goes to the first empty slot, which need not follow the filled ones.
        hmn_count = 0;
        while ((hmn_count < 4) && (htime[hmn_count * 7] != 0))
        {
            hmn_count++;
        }
    }

    /**
     * Ticks and disables all seven day boxes. setChecked does not fire their click listeners, so
     * reg_week becomes 0x7F only at the next SaveKeyCBX.
     */
    private void LockWEEK()
    {
        cbx1.setEnabled(false);
        cbx2.setEnabled(false);
        cbx3.setEnabled(false);
        cbx4.setEnabled(false);
        cbx5.setEnabled(false);
        cbx6.setEnabled(false);
        cbx7.setEnabled(false);

        cbx1.setChecked(true);
        cbx2.setChecked(true);
        cbx3.setChecked(true);
        cbx4.setChecked(true);
        cbx5.setChecked(true);
        cbx6.setChecked(true);
        cbx7.setChecked(true);
    }

    /**
     * Unticks first, then enables, leaving an empty day selection. Callers that restore a slot's
     * days call LoadKeyCBX after this.
     */
    private void UnlockWEEK()
    {
        cbx1.setChecked(false);
        cbx2.setChecked(false);
        cbx3.setChecked(false);
        cbx4.setChecked(false);
        cbx5.setChecked(false);
        cbx6.setChecked(false);
        cbx7.setChecked(false);

        cbx1.setEnabled(true);
        cbx2.setEnabled(true);
        cbx3.setEnabled(true);
        cbx4.setEnabled(true);
        cbx5.setEnabled(true);
        cbx6.setEnabled(true);
        cbx7.setEnabled(true);
    }

    /**
     * Sets which numbered boxes are enabled while the global entry is edited, leaving their ticked
     * state unchanged. In key mode every key with a set_key bit is enabled, including those
     * already in the global mask, so they can be removed. In cnt mode the first max_cnt boxes are
     * enabled, except adm bits. With neither radio button checked nothing changes.
     */
    private void EnabledKeyPRM()
    {
        String bin_set_0;
        String bin_set_1;
        String bin_adm_0;
        String bin_adm_1;

        // Unlike LoadKeyCBX, the global key mask is not tested, so global keys stay editable.
        if (rb_key.isChecked())
        {
            bin_set_0 = String.format("%8s", Integer.toBinaryString(set_key_0 & 0xFF)).replace(" ", "0");
            bin_set_1 = String.format("%8s", Integer.toBinaryString(set_key_1 & 0xFF)).replace(" ", "0");

            if (bin_set_0.charAt(7) == '1')
            {
                cbk01.setEnabled(true);
            } else
            {
                cbk01.setEnabled(false);
            }

            if (bin_set_0.charAt(6) == '1')
            {
                cbk02.setEnabled(true);
            } else
            {
                cbk02.setEnabled(false);
            }

            if (bin_set_0.charAt(5) == '1')
            {
                cbk03.setEnabled(true);
            } else
            {
                cbk03.setEnabled(false);
            }

            if (bin_set_0.charAt(4) == '1')
            {
                cbk04.setEnabled(true);
            } else
            {
                cbk04.setEnabled(false);
            }

            if (bin_set_0.charAt(3) == '1')
            {
                cbk05.setEnabled(true);
            } else
            {
                cbk05.setEnabled(false);
            }

            if (bin_set_0.charAt(2) == '1')
            {
                cbk06.setEnabled(true);
            } else
            {
                cbk06.setEnabled(false);
            }

            if (bin_set_0.charAt(1) == '1')
            {
                cbk07.setEnabled(true);
            } else
            {
                cbk07.setEnabled(false);
            }

            if (bin_set_0.charAt(0) == '1')
            {
                cbk08.setEnabled(true);
            } else
            {
                cbk08.setEnabled(false);
            }

            if (bin_set_1.charAt(7) == '1')
            {
                cbk09.setEnabled(true);
            } else
            {
                cbk09.setEnabled(false);
            }

            if (bin_set_1.charAt(6) == '1')
            {
                cbk10.setEnabled(true);
            } else
            {
                cbk10.setEnabled(false);
            }

            if (bin_set_1.charAt(5) == '1')
            {
                cbk11.setEnabled(true);
            } else
            {
                cbk11.setEnabled(false);
            }

            if (bin_set_1.charAt(4) == '1')
            {
                cbk12.setEnabled(true);
            } else
            {
                cbk12.setEnabled(false);
            }

            if (bin_set_1.charAt(3) == '1')
            {
                cbk13.setEnabled(true);
            } else
            {
                cbk13.setEnabled(false);
            }

            if (bin_set_1.charAt(2) == '1')
            {
                cbk14.setEnabled(true);
            } else
            {
                cbk14.setEnabled(false);
            }

            if (bin_set_1.charAt(1) == '1')
            {
                cbk15.setEnabled(true);
            } else
            {
                cbk15.setEnabled(false);
            }

            if (bin_set_1.charAt(0) == '1')
            {
                cbk16.setEnabled(true);
            } else
            {
                cbk16.setEnabled(false);
            }
        }

        if (rb_cnt.isChecked())
        {
            bin_adm_0 = String.format("%8s", Integer.toBinaryString(adm_cnt_0 & 0xFF)).replace(" ", "0");
            bin_adm_1 = String.format("%8s", Integer.toBinaryString(adm_cnt_1 & 0xFF)).replace(" ", "0");

            // Same max_cnt limit as LoadKeyCBX, but adm_cnt replaces the global mask in the test,
            // so non-adm global cnt bits can be unticked while the adm bits stay fixed.
            if ((max_cnt > 0) && (bin_adm_0.charAt(7) == '0'))
            {
                cbk01.setEnabled(true);
            } else
            {
                cbk01.setEnabled(false);
            }

            if ((max_cnt > 1) && (bin_adm_0.charAt(6) == '0'))
            {
                cbk02.setEnabled(true);
            } else
            {
                cbk02.setEnabled(false);
            }

            if ((max_cnt > 2) && (bin_adm_0.charAt(5) == '0'))
            {
                cbk03.setEnabled(true);
            } else
            {
                cbk03.setEnabled(false);
            }

            if ((max_cnt > 3) && (bin_adm_0.charAt(4) == '0'))
            {
                cbk04.setEnabled(true);
            } else
            {
                cbk04.setEnabled(false);
            }

            if ((max_cnt > 4) && (bin_adm_0.charAt(3) == '0'))
            {
                cbk05.setEnabled(true);
            } else
            {
                cbk05.setEnabled(false);
            }

            if ((max_cnt > 5) && (bin_adm_0.charAt(2) == '0'))
            {
                cbk06.setEnabled(true);
            } else
            {
                cbk06.setEnabled(false);
            }

            if ((max_cnt > 6) && (bin_adm_0.charAt(1) == '0'))
            {
                cbk07.setEnabled(true);
            } else
            {
                cbk07.setEnabled(false);
            }

            if ((max_cnt > 7) && (bin_adm_0.charAt(0) == '0'))
            {
                cbk08.setEnabled(true);
            } else
            {
                cbk08.setEnabled(false);
            }

            if ((max_cnt > 8) && (bin_adm_1.charAt(7) == '0'))
            {
                cbk09.setEnabled(true);
            } else
            {
                cbk09.setEnabled(false);
            }

            if ((max_cnt > 9) && (bin_adm_1.charAt(6) == '0'))
            {
                cbk10.setEnabled(true);
            } else
            {
                cbk10.setEnabled(false);
            }

            if ((max_cnt > 10) && (bin_adm_1.charAt(5) == '0'))
            {
                cbk11.setEnabled(true);
            } else
            {
                cbk11.setEnabled(false);
            }

            if ((max_cnt > 11) && (bin_adm_1.charAt(4) == '0'))
            {
                cbk12.setEnabled(true);
            } else
            {
                cbk12.setEnabled(false);
            }

            if ((max_cnt > 12) && (bin_adm_1.charAt(3) == '0'))
            {
                cbk13.setEnabled(true);
            } else
            {
                cbk13.setEnabled(false);
            }

            if ((max_cnt > 13) && (bin_adm_1.charAt(2) == '0'))
            {
                cbk14.setEnabled(true);
            } else
            {
                cbk14.setEnabled(false);
            }

            if ((max_cnt > 14) && (bin_adm_1.charAt(1) == '0'))
            {
                cbk15.setEnabled(true);
            } else
            {
                cbk15.setEnabled(false);
            }

            if ((max_cnt > 15) && (bin_adm_1.charAt(0) == '0'))
            {
                cbk16.setEnabled(true);
            } else
            {
                cbk16.setEnabled(false);
            }
        }
    }
}
