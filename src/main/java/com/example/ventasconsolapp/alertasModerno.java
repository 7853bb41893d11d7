/*
 * Immutable value object for one alert: nine strings set once in the constructor and exposed only
 * through getters, with no setters and no parsing or validation.
 */
package com.example.ventasconsolapp;

public class alertasModerno {
    private String folio, ceve, grupo, ruta, variableAlertada, variableAlertadaNum, fecha, visto,dia;

    /**
     * Every parameter is a String, so the compiler won't catch a swapped argument.
     * variableAlertadaNum and fecha are stored as text, not converted to numbers or dates.
     */
    public alertasModerno(String folio, String ceve, String grupo, String ruta, String variableAlertada,
                          String variableAlertadaNum, String fecha, String visto, String dia) {
        this.folio = folio;
        this.ceve = ceve;
        this.grupo = grupo;
        this.ruta = ruta;
        this.variableAlertada = variableAlertada;
        this.variableAlertadaNum = variableAlertadaNum;
        this.fecha = fecha;
        this.visto = visto;
        this.dia = dia;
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

    public String getVariableAlertada() {
        return variableAlertada;
    }

    public String getVariableAlertadaNum() {
        return variableAlertadaNum;
    }

    public String getFecha() {
        return fecha;
    }

    public String getVisto() {
        return visto;
    }

    public String getDia() {
        return dia;
    }
}
