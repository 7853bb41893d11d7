/*
 * Home menu shown after login. It reads correo and nombreCompleto from the launching intent,
 * greets the user by name, and offers four section buttons. Each button forwards both extras to
 * its own activity and then finishes this one. Logout asks for confirmation; on yes it deletes the
 * local "MY_SESION" database and opens the login screen. The back button is ignored.
 */
package com.example.ventasconsolapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    Button btnAutovend, btnClientes, btnRar, btnModerno;
    ImageButton btncerrarSesion;
    ProgressBar loader;
    SQLiteDatabase sqLiteDatabase;
    TextView Txtnombre;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String nombreCompleto, correo;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnModerno = findViewById(R.id.btnCanalMo);
        btnAutovend = findViewById(R.id.btnAutovend);
        btnClientes = findViewById(R.id.btnClientes);
        btnRar = findViewById(R.id.btnRar);
        loader = findViewById(R.id.progressMain);
        // The loader stays hidden until a section button is tapped, and is shown just before the
        // next activity is launched.
        loader.setVisibility(View.GONE);
        Txtnombre = findViewById(R.id.nombreLog);

        btncerrarSesion = findViewById(R.id.logout_app);

        // These locals are effectively final, so the anonymous listeners below can capture them.
        // Either may be null if the launching intent lacked the extra.
        correo = getIntent().getStringExtra("correo");
        nombreCompleto = getIntent().getStringExtra("nombreCompleto");


        Txtnombre.setText("BIENVENIDO\n"+ nombreCompleto);


        btncerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the database deletion uses this context. The dialog itself is built on the
                // activity, because AlertDialog needs a themed activity context.
                Dialogo(getBaseContext());
            }
        });

        btnAutovend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                Intent i = new Intent(MainActivity.this, autovend_main.class);
                i.putExtra("correo", correo);
                i.putExtra("nombreCompleto", nombreCompleto);
                startActivity(i);
                // Finishing here keeps the menu off the back stack, so leaving a section doesn't
                // return to this screen.
                finish();
            }

        });

        btnClientes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                Intent i = new Intent(MainActivity.this, clientes_main.class);
                i.putExtra("correo", correo);
                i.putExtra("nombreCompleto", nombreCompleto);
                startActivity(i);
                finish();
            }

        });

        btnRar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                Intent i = new Intent(MainActivity.this, rutas_main.class);
                i.putExtra("correo", correo);
                i.putExtra("nombreCompleto", nombreCompleto);
                startActivity(i);
                finish();
            }

        });

        btnModerno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                Intent i = new Intent(MainActivity.this, cmoderno_main.class);
                i.putExtra("correo", correo);
                i.putExtra("nombreCompleto", nombreCompleto);
                startActivity(i);
                finish();
            }

        });


    }

    /**
     * Shows a yes/no logout prompt. Only the positive button uses the given context.
     */
    public void Dialogo(final Context context){
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setMessage("¿Deseas cerrar sesión?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteDatabase removes the whole "MY_SESION" file, so every session
                        // table in it is gone. The section screens instead clear just their own
                        // table.
                        context.deleteDatabase("MY_SESION");
                        Intent i = new Intent(MainActivity.this, appLogin.class);
                        // This activity is not finished, so it stays on the back stack beneath the
                        // login screen.
                        startActivity(i);
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getBaseContext(), "¡Cancelado!", Toast.LENGTH_SHORT).show();
            }
        });
        dialogo.show();
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
