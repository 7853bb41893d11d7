/*
 * Immutable value object for one alert: eight strings fixed by the constructor and read through
 * getters, with no validation or conversion.
 */
package com.example.ventasconsolapp;

public class alertasRutas {
    private String folio, ceve, grupo, ruta, distribucion, variableAlertada, fecha, visto;

    /**
     * The parameters are all Strings in declaration order, so a swapped argument still compiles
     * and goes unnoticed.
     */
    public alertasRutas(String folio, String ceve, String grupo, String ruta, String distribucion, String variableAlertada, String fecha, String visto) {
        this.folio = folio;
        this.ceve = ceve;
        this.grupo = grupo;
        this.ruta = ruta;
        this.distribucion = distribucion;
        this.variableAlertada = variableAlertada;
        this.fecha = fecha;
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

    public String getDistribucion() {
        return distribucion;
    }

    public String getVariableAlertada() {
        return variableAlertada;
    }

    public String getFecha() {
        return fecha;
    }

    public String getVisto() {
        return visto;
    }
}
