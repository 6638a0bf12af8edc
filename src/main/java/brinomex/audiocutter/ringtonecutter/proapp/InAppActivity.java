package brinomex.audiocutter.ringtonecutter.proapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the Pro screen (InAppFragment). The billing key is left empty here.
 */
public class InAppActivity extends AppCompatActivity {
    public String licenseKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new InAppFragment()).commit();
        }
    }
}
