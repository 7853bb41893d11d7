/*
 * Immutable record for one customer alert card: ten strings set once in the constructor and read
 * back through getters, with no validation. alertas_clientes passes most values already prefixed
 * with a display label such as "Ceve: ". folio and visto stay raw, because folio goes into the
 * reply URL and visto is tested as a flag.
 */
package com.example.ventasconsolapp;

public class alertasClientes {
    private String folio, ceve, grupo, ruta, idCte,  cliente, semana, ventaProm, ventaSe, visto;

    /**
     * Every parameter is a String, so swapped arguments still compile; keep this exact order.
     */
    public alertasClientes(String folio, String ceve, String grupo, String ruta, String idCte, String cliente,
                           String semana, String ventaProm, String ventaSe, String visto) {
        this.folio = folio;
        this.ceve = ceve;
        this.grupo = grupo;
        this.ruta = ruta;
        this.idCte = idCte;
        this.cliente = cliente;
        this.semana = semana;
        this.ventaProm = ventaProm;
        this.ventaSe = ventaSe;
        this.visto = visto;
    }

    public String getFolio() {
        return folio;
    }
    public String getCeve() {
        return ceve;
    }
    public String getGrupo() {
        return grupo;
    }
    public String getRuta() {
        return ruta;
    }
    public String getIdCte() {
        return idCte;
    }
    public String getCliente() {
        return cliente;
    }
    public String getSemana() {
        return semana;
    }
    public String getVentaProm() {
        return ventaProm;
    }
    public String getVentaSe() {
        return ventaSe;
    }
    public String getVisto(){
        return visto;
    }
}
