package pl.ixbenor.slock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the privacy text and returns to the caller.
 */
public class PrivacyActivity extends AppCompatActivity {

    //deklaracja zmiennych
    private String privacy;
    private Button btn_ok;
    private TextView txt_prv;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        //połącz komponenty z xml
        setContentView(R.layout.activity_privacy);
        btn_ok=findViewById(R.id.button1_prv);
        txt_prv=findViewById(R.id.textView1_prv);
        //włącz przewijanie tekstu
        txt_prv.setMovementMethod(new ScrollingMovementMethod());
        //wyświetl tekst "polityki"
        txt_prv.setText(getString(R.string.prv_txt_1));

        //kiedy użytkownik nacisnie "ok"
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Always returns RESULT_OK with an empty intent; the caller gets no data back.
                setResult(RESULT_OK,resultIntent);
                //powrót
                finish();
            }
        });
    }

}
