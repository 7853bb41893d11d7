/*
 * Opens the portal link passed in the liga extra in a WebView with JavaScript enabled. It keeps
 * the mail so the back key can return to rutas_main with it. The plain WebViewClient keeps links
 * followed inside the page in the WebView.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class rutas_webView extends AppCompatActivity {
    private WebView webView;
    String correo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rutas_web_view);
        this.setTitle("Microleaks: Rutas Alto Riesgo");
        webView=findViewById(R.id.rutas_webview);
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        correo=getIntent().getStringExtra("correo");
        String liga=getIntent().getStringExtra("liga");
        // The link is loaded exactly as received, with no encoding or checks added here.
        webView.loadUrl(liga);
    }
    @Override
    public void onBackPressed() {
        //rutas_main lleva a las alertas con la sesion guardada
        Intent atrasIntent=new Intent(getBaseContext(), rutas_main.class);
        atrasIntent.putExtra("correo",correo);
        startActivity(atrasIntent);
    }
}
