/*
 * Tells the user that a module has no pending alerts, naming the module from the identificador
 * extra; for Rutas the text reads No hay alertas pendientes de Rutas. The back key opens the login
 * screen without finishing this one.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class sinDataActivity extends AppCompatActivity {
    TextView textSinData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sin_data);
        setTitle("Microleaks");
        //modulo que no tiene alertas pendientes
        String identificador = getIntent().getStringExtra("identificador");
        textSinData = findViewById(R.id.textSinData);
        textSinData.setText("No hay alertas pendientes de " + identificador);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getBaseContext(), appLogin.class);
        startActivity(i);
    }
}
