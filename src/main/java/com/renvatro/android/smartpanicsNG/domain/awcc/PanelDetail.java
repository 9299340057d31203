/*
 * One alarm panel row with two catalog codes that default to "", plus phone, location, two SIM
 * numbers and two empresa values that stay null when they are absent.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** An account's alarm panel; codigo (panel model) and grps (equipment) are t_paneles codes. */
public class PanelDetail {
    /**
     * codigo and grps start as "", so a catalog lookup never receives null for a key the reply
     * left out.
     */
    private String codigo = "", grps = "", celular, ubicacion, sim1, sim2, empresa1, empresa2;

    public String getCodigo() { return codigo; }
    public String getGrps() { return grps; }
    public String getCelular() { return celular; }
    public String getUbicacion() { return ubicacion; }
    public String getSim1() { return sim1; }
    public String getSim2() { return sim2; }
    public String getEmpresa1() { return empresa1; }
    public String getEmpresa2() { return empresa2; }
}
