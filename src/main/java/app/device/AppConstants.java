package app.device;

/** Server paths the app builds requests from. */
public class AppConstants {
    /** Search of the server parameter DISTANCIAESTOYAQUI (rows with codigo and iValor). */
    public static final String PARAMETERS_PATH = "/rest/search/parametros?filter=%5B%7B%22property%22%3A%22codigo%22%2C%22value%22%3A%22DISTANCIAESTOYAQUI%22%7D%5D";
}
