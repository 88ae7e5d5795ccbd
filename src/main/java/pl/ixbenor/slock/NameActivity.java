package pl.ixbenor.slock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user rename locks and keys; nam_dev and nam_txt are read as parallel lists of at least
 * 32 entries, slots 0-15 for locks and 16-31 for keys.
 */
public class NameActivity extends AppCompatActivity {

    //deklarowanie zmiennych
    private String userID;  //adres MAC telefonu
    private TextView id_device;     //informacja jakie urzadzenie jest wybrane
    private EditText editName;      //pole gdzie uzytkownik wpisuje nazwe prawa
    private Button btn_save;        //przycisk "zmien" nazwe prawa
    private Button btn_ok;          //przycisk "powrot"
    private ArrayAdapter adapter;   //adapter dla listy nazw urządzen
    private ListView lista;         //lista nazw urządzeń
    private ArrayList<String> nam_dev = new ArrayList<>();  //lista adresów BLE i kluczy
    private ArrayList<String> nam_txt = new ArrayList<>();  //lista nazw
    /**
     * Maps each visible list row to its slot in nam_dev/nam_txt, since empty slots are not shown
     * and rows shift.
     */
    private ArrayList<Integer> nam_idx = new ArrayList<>(); //lista indexów dla wybranej pozycji
    private String bin_set;
    private int idx;        //zmienna index



    @Override
    public void onBackPressed() {   //metoda kiedy uzytkownik wciska przycisk "wstecz"
        Intent resultIntent = new Intent();
        // With RESULT_CANCELED the caller gets no renamed list when the user leaves with "back".
        setResult(RESULT_CANCELED,resultIntent);
        finish();       //powrót
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        //zaladuj komponenty z xml
        setContentView(R.layout.activity_name);
        btn_save=findViewById(R.id.button1_nam);
        btn_ok=findViewById(R.id.button2_nam);
        id_device=findViewById(R.id.textView1_nam);
        editName=findViewById(R.id.editText1_nam);
        lista=findViewById(R.id.listName_nam);
        adapter=new ArrayAdapter(this,android.R.layout.simple_list_item_1);
        lista.setAdapter(adapter);

        Intent intent = getIntent();    //pobierz intent "komunikacja między aktywnościami w androidzie"

        //pobierz dane z intent
        userID = intent.getStringExtra("usr"); //adres MAC telefonu
        // Both lists come only from the caller; a missing extra leaves them null and DSPList
        // fails.
        nam_dev = intent.getStringArrayListExtra("nam_d");  //adresy BLE oraz klucz
        nam_txt = intent.getStringArrayListExtra("nam_t");  //nazwy zamków/kluczy

        DSPList();  //wywołaj metodę  DSPList żeby uzupełnić listę zamków i nazw przypisanych dla wszystkich kluczy i zamków


        //ustaw listener zdarzeń kliknięcia item w liście
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // The row position is translated through nam_idx, because position and slot differ
                // once any slot is empty.
                idx=nam_idx.get(position);  //pobierz numer element
                //okresl co wybrano
                if(idx<16){     //jesli <16 to zamek
                    id_device.setText("A"+String.valueOf(idx+1)+": "+nam_dev.get(idx));
                }
                if(idx>15){     //jesli >15 to klucz
                    // Key slots are shown numbered from 1, e.g. slot 16 becomes "K1" and slot 31
                    // "K16".
                    id_device.setText("K"+String.valueOf((idx-15))+": "+nam_dev.get(idx));
                }
                editName.setText(nam_txt.get(idx));     //umiesc nazwe dla wybranego elementu w polu tekstowym
                editName.setEnabled(true);      //odblokuj edycję
            }
        });


        btn_save.setOnClickListener(new View.OnClickListener() {    //kiedy naciśnięty przycisk "zmien" nazwę
            public void onClick(View v) {

                // idx is the slot chosen by the last click; DSPList resets it to 0, so save is
                // disabled until the next click picks a slot again.
                nam_txt.set(idx,editName.getText().toString());     //pobierz z edittextu tekst
                // Rebuilding the list refreshes the displayed names and clears nam_idx before
                // refilling it in the same order.
                DSPList();      //zaktualizuj wyswietlaną listę
                editName.setEnabled(false);     //zablokuj edycję tekstu
                btn_save.setEnabled(false);
                btn_ok.setEnabled(true);        //przycisk "powrót" odblokowany
            }
        });


        //przycisk ok
        btn_ok.setOnClickListener(new View.OnClickListener() {  //kiedy przycisk "powrot" jest naciśnięty
            public void onClick(View v) {
                //wprowadz dane do intent
                Intent resultIntent = new Intent();
                resultIntent.putExtra("nam_t",nam_txt);
                // The caller receives the edited names under the same "nam_t" key it sent.
                setResult(RESULT_OK,resultIntent);
                //zakoncz i wracaj do poprzedniej aktywności
                finish();
            }
        });

        //zdarzenia w polu tekstu
        editName.addTextChangedListener(new TextWatcher() {     //jeśli zmienimy tekst w edittexcie
            @Override //nie używane
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override //nie używane
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //sprawdzanie czy pole tekstowe cos zawiera
                if(editName.getText().length()>0) {
                    //jeśli tekst dłuższy niz 0
                    //odblokuj przycisk "zapisz"
                    btn_save.setEnabled(true);
                } else {
                    //jeśli nie to zablokuj przycisk "zapisz"
                    btn_save.setEnabled(false);
                }

            }
        });
    }

    //METODA DSPLIST
    private void DSPList(){
        // Resets the selection together with the row mapping so a stale index cannot point at a
        // removed row.
        idx=0;
        nam_idx.clear();
        adapter.clear();
        String my="";
        for (int x=0; x<16; x++){
            // A slot holding sixteen zeros is treated as empty and gets no row.
            if(!nam_dev.get(x).equals("0000000000000000")) {     //pomijaj puste
                // The phone's own address is compared with the lock entry to mark it in the list.
                if(userID.equals(nam_dev.get(x))){      // oraz dodaj oznaczenie, jeśli to adres użytkownika
                    my=" "+getString(R.string.nam_list_2);
                } else {
                    my="";
                }
                //dodaj do listy
                adapter.add("A"+String.valueOf(x+1)+": "+nam_dev.get(x)+my+"\n"+getString(R.string.nam_list_1)+": "+nam_txt.get(x));
                nam_idx.add(x); //dodaj indeks
            }
        }
        //klucze
        for (int x=16; x<32; x++){
            if(!nam_dev.get(x).equals("0000000000000000")) {      //pomijaj puste
                // The first two characters of a key entry select a card type label; any other
                // prefix is shown as is.
                String typ = nam_dev.get(x).substring(0,2);      //pobierz typ karty
                if(typ.equals("0F")) {typ="NTAG 213";}
                if(typ.equals("11")) {typ="NTAG 215";}
                if(typ.equals("13")) {typ="NTAG 216";}
                if(typ.equals("0B")) {typ="MF0UL 11";}
                if(typ.equals("0E")) {typ="MF0UL 21";}
                adapter.add("K"+String.valueOf((x-15))+": "+typ+" - "+nam_dev.get(x)+"\n"+getString(R.string.nam_list_1)+": "+nam_txt.get(x));
                nam_idx.add(x);
            }
        }

    }



}
