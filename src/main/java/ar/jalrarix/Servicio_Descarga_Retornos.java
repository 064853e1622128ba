/*
 * Parses a colon-separated server reply into a status, timestamp, response code, response text and
 * optional detail, exposed through getters and setters.
 */
package ar.jalrarix;

public class Servicio_Descarga_Retornos
{
    private String Status = "";
    private String FechaHora = "";
    private String CodRespuesta = "";
    private String Respuesta = "";
    private String Detalle = "";

    public boolean setValues(String Cadena)
    {
        // Fields are split on every ':', so none may contain a colon. For example,
        // "OK:17:0:ENVIADO:x" gives Status "OK", FechaHora "17", CodRespuesta "0", Respuesta
        // "ENVIADO" and Detalle "x". Fewer than four parts returns false and leaves the fields as
        // they were, and parts past the fifth are ignored.
        String[] arrDev = Cadena.split(":");
        boolean retorno = false;
        if (arrDev.length >= 4){
            Status = arrDev[0];
            FechaHora = arrDev[1];
            CodRespuesta = arrDev[2];
            Respuesta = arrDev[3];
            retorno = true;
        }

        if (arrDev.length >= 5)
            Detalle = arrDev[4];
        return  retorno;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        this.Status = status;
    }

    public String getFechaHora() {
        return FechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.FechaHora = fechaHora;
    }

    public String getCodRespuesta() {
        return CodRespuesta;
    }
    public int getCodRespuestaFloat(){
        int i = 10;
        try {
            // Parses the code as a float and truncates toward zero, so "3.7" gives 3. An
            // unparsable or empty code returns 10 and overwrites the fields with an error state.
            i = (int) Float.parseFloat(CodRespuesta);
        }
        catch (Exception e){
            Status = "ERROR";
            FechaHora = "0";
            CodRespuesta = "10";
            Respuesta = "ERROR HTTP";
        }
        return i;
    }

    public void setCodRespuesta(String codRespuesta) {
        this.CodRespuesta = codRespuesta;
    }

    public String getRespuesta() {
        return Respuesta;
    }

    public void setRespuesta(String respuesta) {
        this.Respuesta = respuesta;
    }

    public String getDetalle() {
        return Detalle;
    }

    public void setDetalle(String detalle) {
        this.Detalle = detalle;
    }
}
