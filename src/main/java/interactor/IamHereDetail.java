/*
 * Holds one event as Gson fills it. The field names are the JSON keys, and missing keys keep the
 * defaults below.
 */
package interactor;

import java.util.ArrayList;

/** One "I am here" event in full: sender, message, position with accuracy, attachment paths. */
public class IamHereDetail {

    /**
     * These start as empty text and empty lists, so a reply without these keys still gives
     * non-null values. Latitude and longitude stay null, and precision stays 0, when absent.
     */
    private String usuarioCnombre = "";
    private String mensaje = "";
    private Double latitud;
    private Double longitud;
    private long precision;
    private ArrayList<String> audios = new ArrayList<>();
    private ArrayList<String> videos = new ArrayList<>();
    private ArrayList<String> imagenes = new ArrayList<>();

    /**
     * Also covers an explicit null in the reply by returning empty text.
     */
    public String getUsuarioCnombre() { return usuarioCnombre == null ? "" : usuarioCnombre; }
    public String getMensaje() { return mensaje; }
    public Double getLatitud() { return latitud; }
    public Double getLongitud() { return longitud; }
    public long getPrecision() { return precision; }
    public ArrayList<String> getAudios() { return audios; }
    public ArrayList<String> getVideos() { return videos; }
    public ArrayList<String> getImagenes() { return imagenes; }
}
