/*
 * Holds one vehicle as Gson fills it from the fields' names. The widget's rows read the masked
 * plate, the model and the type; the plain plate is read only through its getter.
 */
package cordova.plugins.miDgtWidgetPermisos;

/**
 * A vehicle as the web layer stores it in the "vehiculos" array of NativeStorage, read by Gson.
 * tipo names its image: "coche" shows lista_coche.
 */
public class MiDgtWidgetVehiculoItem {
    private String matricula;
    private String matriculaOfuscada;
    private String modelo;
    /**
     * Lowercased by the row builder to pick the lista_ drawable; a type with no such drawable gets
     * lista_vacio.
     */
    private String tipo;

    public String getMatricula() {
        return matricula;
    }

    public String getMatriculaOfuscada() {
        return matriculaOfuscada;
    }

    public void setMatriculaOfuscada(String matriculaOfuscada) {
        this.matriculaOfuscada = matriculaOfuscada;
    }

    public String getModelo() {
        return modelo;
    }

    public String getTipo() {
        return tipo;
    }
}
