/*
 * Shows the web portal page for one route and indicator inside the app. It copies eight intent
 * extras, in a fixed order, into the query string of index.php on the host in
 * R.string.servidor_web. Uri.Builder encodes each value, so an @ in the mail is sent as %40.
 */
package com.example.ventasconsolapp;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class autovend_webView extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autovend_web_view);
        this.setTitle("Microleaks: Autovend");
        webView = findViewById(R.id.autovend_webview);
        WebSettings settings = webView.getSettings();
        //javascript enable
        settings.setJavaScriptEnabled(true);
        //keep page navigation inside the webview
        webView.setWebViewClient(new WebViewClient());
        //portal de la ruta y el indicador (tipo 1: efectividad de visita, 2: máquinas abandonadas, 3: DEX)
        Uri.Builder liga = Uri.parse("http://" + getString(R.string.servidor_web) + "/BI/autovend/index.php").buildUpon();
        // The order of this array sets the order of the parameters in the URL.
        for (String dato : new String[]{"ruta", "division", "rol", "grupo", "ceve", "correo", "tipo", "semana"}) {
            liga.appendQueryParameter(dato, getIntent().getStringExtra(dato));
        }
        webView.loadUrl(liga.build().toString());
    }
}
