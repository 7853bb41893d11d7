/*
 * Shows the page whose URL arrives in the "liga" extra in a WebView, with JavaScript and file
 * access enabled. It also keeps the user fields from the intent, and the back button uses the
 * email from them to reopen cmoderno_main.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class moderno_webView extends AppCompatActivity {
    private WebView webView;
    String grupo,ceve,correo,division,rol,distribucion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rutas_web_view);
        this.setTitle("Microleaks: Canal Moderno");
        webView=findViewById(R.id.rutas_webview);
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        correo=getIntent().getStringExtra("correo");
        rol=getIntent().getStringExtra("rol");
        division=getIntent().getStringExtra("division");
        grupo=getIntent().getStringExtra("grupo");
        ceve=getIntent().getStringExtra("ceve");
       String liga=getIntent().getStringExtra("liga");
        webView.loadUrl(liga);
    }
    /**
     * replaceAll treats palabraEliminar as a regular expression and removes every match. For
     * example, "abcabc" with "b" gives "acac".
     */
    public static String palabraEliminar(String texto, String palabraEliminar){
        if(texto.contains(palabraEliminar)){
            texto = texto.replaceAll(palabraEliminar, "");
        }
        return  texto;
    }
    @Override
    public void onBackPressed() {
        // Reopens the selection screen with the email; that screen goes straight on to the alerts
        // list when a stored session row exists.
        Intent atrasIntent=new Intent(getBaseContext(), cmoderno_main.class);
        atrasIntent.putExtra("correo",correo);
        startActivity(atrasIntent);
    }
}
