/*
 * Handles login. On creation it reuses a session stored in the local SQLite table
 * SESION_APLICACION and jumps straight to MainActivity. Otherwise, the button checks the mail text
 * against a pattern and looks up a full name in SQL Server, using the password field as the
 * employee number. A matching name is stored as the session and passed to MainActivity along with
 * the mail.
 */
package com.example.ventasconsolapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class appLogin extends AppCompatActivity {

    EditText correoTxt, pwdTxt;
    Button sesion;
    String correo;
    String password;
    SQLiteDatabase sqLiteDatabase;
    ResultSet userActive;
    PreparedStatement usersQuery;
    String nombreCompleto;
    ProgressBar loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_app);
        correoTxt = findViewById(R.id.correoLogin);
        pwdTxt = findViewById(R.id.passLogin);
        sesion = findViewById(R.id.btnLogin);
        loader = findViewById(R.id.progress_login);
        sqLiteDatabase = openOrCreateDatabase("MY_SESION", Context.MODE_PRIVATE, null);
        // Creating the table when it is absent lets the first-run SELECT below succeed.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS SESION_APLICACION(CORREO VARCHAR(255), NOMBRE_USUARIO VARCHAR(255));");
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SESION_APLICACION",null);
        if (cursor.getCount()==0){

            System.out.println("No existe una sesión, usuario nuevo");
            cursor.close();
        }
        else {

            // If several session rows exist, the last row read wins.
            while (cursor.moveToNext()) {
                correo = cursor.getString(0);
                nombreCompleto = cursor.getString(1);
            }
            Intent appIntent = new Intent(appLogin.this, MainActivity.class);
            appIntent.putExtra("correo", correo);
            appIntent.putExtra("nombreCompleto", nombreCompleto);
            startActivity(appIntent);
            // Finishing keeps login out of the back stack. The click listener below is still
            // registered on the finishing activity.
            this.finish();
            cursor.close();

        }
     sesion.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             correo = correoTxt.getText().toString();
             password = pwdTxt.getText().toString();
             // Reset on each attempt so a name from an earlier lookup cannot let a later one pass.
             nombreCompleto = null;
             // find() accepts the pattern anywhere in the text, and the unescaped dot in the
             // domain matches any character.
             Pattern patron = Pattern.compile("[A-Z0-9a-z._%+-]+@corporativo.example");
             Matcher matcher = patron.matcher(correo);
             try {
             // The lookup runs before the mail check. The password text is bound as
             // NUMERO_EMPLEADO, and nombreCompleto becomes non-null only when a row matches; with
             // several rows, the last one wins.
             usersQuery = conexionBD().prepareStatement("SELECT NOMBRE_COMPLETO FROM [DATAMINER_2019].[dbo].[Active_Directory] WHERE  NUMERO_EMPLEADO = ? ");
             usersQuery.setString(1, password);
             userActive = usersQuery.executeQuery();

             while (userActive.next()) {
               nombreCompleto = userActive.getString("NOMBRE_COMPLETO");
             }
             usersQuery.getConnection().close();
             } catch (Exception e) {
                 // A failed lookup leaves nombreCompleto null, which ends in the credentials
                 // toast.
                 e.printStackTrace();
             }
             if (!matcher.find()) {
                 Toast.makeText(getApplicationContext(), "¡Favor de colocar credenciales correctas!", Toast.LENGTH_SHORT).show();
             }else{
                 if (nombreCompleto != null) {
                 loader.setVisibility(View.VISIBLE);
                 // Stores the session that the next onCreate reads to skip this screen; this path
                 // does not finish the activity.
                 sqLiteDatabase.execSQL("INSERT INTO SESION_APLICACION(CORREO,NOMBRE_USUARIO) VALUES(?,?);", new Object[]{correo, nombreCompleto});
                 Intent appIntent = new Intent(appLogin.this, MainActivity.class);
                 appIntent.putExtra("correo", correo);
                 appIntent.putExtra("nombreCompleto", nombreCompleto);
                 startActivity(appIntent);
             }else{
                 Toast.makeText(getApplicationContext(), "¡Favor de colocar credenciales correctas!", Toast.LENGTH_SHORT).show();
             }
             }
         }
     });
    }
    /**
     * Left empty, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Same connection helper as the alerts screen: it opens a new jTDS connection per call and
     * returns null after a toast when opening fails.
     */
    public Connection conexionBD () {

        Connection conn = null;
        try {

            StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);

            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=DB_USER_PLACEHOLDER;password=DB_PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return conn;
    }

}
