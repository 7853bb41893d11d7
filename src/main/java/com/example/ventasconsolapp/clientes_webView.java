/*
 * Shows the page passed in the "liga" extra in a WebView that keeps navigation inside the app. It
 * holds the user fields from the intent so that pressing back opens alertas_clientes with them,
 * after palabraEliminar strips any "Grupo: " or "Ceve: " prefix.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class clientes_webView extends AppCompatActivity {
    private WebView webView;
    String correo,rol,division,ceve,grupo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clientes_web_view);
        this.setTitle("Microleaks: Clientes A B +");
        webView = findViewById(R.id.clientes_webview);
        WebSettings settings = webView.getSettings();
        //javascript enable
        settings.setJavaScriptEnabled(true);
        //File access enable
        settings.setAllowFileAccess(true);
        //keep page navigation inside the webview
        webView.setWebViewClient(new WebViewClient());
        //datos usuario
        correo = getIntent().getStringExtra("correo");
        rol = getIntent().getStringExtra("rol");
        division = getIntent().getStringExtra("division");
        grupo = getIntent().getStringExtra("grupo");
        ceve = getIntent().getStringExtra("ceve");
        //liga
        String liga= getIntent().getStringExtra("liga");
        //load page (intent)
        if (esLigaWeb(liga)) {
            webView.loadUrl(liga);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(), alertas_clientes.class);
        intent.putExtra("correo",correo);
        intent.putExtra("rol",rol);
        intent.putExtra("division",division);
        intent.putExtra("grupo",palabraEliminar(grupo,"Grupo: "));
        intent.putExtra("ceve",palabraEliminar(ceve,"Ceve: "));
        startActivity(intent);
    }

    private static boolean esLigaWeb(String liga) {
        if (liga == null) {
            return false;
        }
        // A string with no scheme makes getScheme return null, and equalsIgnoreCase(null) is
        // false, so it is rejected.
        String scheme = Uri.parse(liga).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Removes every occurrence, e.g. "Grupo: 12" becomes "12"; replaceAll treats Eliminar as a
     * regex, which is plain text for both callers. Palabra must be non-null.
     */
    public static String palabraEliminar(String Palabra,String Eliminar){
        String Auxiliar = "";
        if(Palabra.contains(Eliminar)) {
            Auxiliar = Palabra.replaceAll(Eliminar, "");
        } else {
            Auxiliar=Palabra;
        }

        return Auxiliar;
    }
}
