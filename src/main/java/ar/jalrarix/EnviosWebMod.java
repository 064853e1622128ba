/*
 * Plain holder for one queued web send, keeping the timestamp key, request URL and priority as
 * strings while they move between the SQLite queue and callers. Also defines a priority constant
 * for each kind of send.
 */
package ar.jalrarix;

public class EnviosWebMod
{
    private String FechaHora;
    private String URL;
    private String Prioridad ;


    // PARADAS
    public static final String ENVIO_PRIORIDAD_PARADA = "10";

    // VIAJES
    public static final String ENVIO_PRIORIDAD_VIAJE_COMENZAR = "10";
    /**
     * Every priority constant holds "10", so ordering by Prioridad cannot separate these kinds and
     * the FechaHora order decides.
     */
    public static final String ENVIO_PRIORIDAD_VIAJE_CERRAR = "10";
    public static final String ENVIO_PRIORIDAD_VIAJE_NUEVO = "10";
    public static final String ENVIO_PRIORIDAD_VIAJE_REGRESO = "10";
    public static final String ENVIO_PRIORIDAD_VIAJE_RESPUESTA = "10";
    public static final String ENVIO_PRIORIDAD_VIAJE_FIN_ESPERA = "10";
    public static final String ENVIO_PRIORIDAD_VIAJE_DATOS_LEIDOS = "10";

    // POSICION
    public static final String ENVIO_PRIORIDAD_POSICION = "10";
    public static final String ENVIO_PRIORIDAD_POSICION_GPS_FUERA_SERVICIO = "10";


    public EnviosWebMod()
    {
    }

    public EnviosWebMod(String fechaHora, String URL, String prioridad)
    {
        this.FechaHora = fechaHora;
        this.URL = URL;
        this.Prioridad = prioridad;
    }


    /**
     * Fills all three fields at once and returns the same instance for chaining.
     */
    public EnviosWebMod setEnviosWebMod(String fechaHora, String URL, String prioridad)
    {
        this.FechaHora = fechaHora;
        this.URL = URL;
        this.Prioridad = prioridad;
        return this;
    }

    public  String getURL() {
        // The concatenation turns a null URL into the text "null" instead of returning null.
        return "" + URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getFechaHora() {
        return FechaHora;
    }
    public void setFechaHora(String fechaHora) {
        this.FechaHora = fechaHora;
    }
    public String getPrioridad() {
        return Prioridad;
    }

    public void setPrioridad(String prioridad) {
        this.Prioridad = prioridad;
    }

}
