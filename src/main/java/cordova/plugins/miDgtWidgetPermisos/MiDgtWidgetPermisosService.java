/*
 * Refreshes the widget's shared state when the Cordova plugin asks, and serves the row factory for
 * the widget's list. actualizarPermisos reads the same preferences as the widget provider, masks
 * plates, and writes the provider's and factory's static fields. context must be set before the
 * call. Failures go back through the callback.
 */
package cordova.plugins.miDgtWidgetPermisos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class MiDgtWidgetPermisosService extends RemoteViewsService {
    /**
     * Last parsed array; after a successful parse it is never null.
     */
    public static MiDgtWidgetVehiculoItem vehiculos[];
    /**
     * Set by the provider's rellenarListView and passed to the factory here.
     */
    public static boolean mostrarImagen;
    /**
     * Set by the plugin and the provider before each use.
     */
    protected static Context context;

    protected static void actualizarPermisos(JSONArray data, CallbackContext callbackContext) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            String vehiculosStr = sharedPreferences.getString("vehiculos",  "[]");
            String nombreStr = sharedPreferences.getString("nombre","").replace("\"","");
            String textoPorDefectoStr = sharedPreferences.getString("textoPorDefecto","").replace("\"","");
            String saludoStr = sharedPreferences.getString("saludo","").replace("\"","");

            //Formateamos el String para tratarlo como JSON
            vehiculosStr = vehiculosStr.replace("\\\"", "\"");
            //borramos el primer caracter y el último
            vehiculosStr = vehiculosStr.substring(1);
            // An empty stored value makes substring throw and ends in the error callback. The
            // default "[]" strips to "", for which Gson returns null.
            vehiculosStr = vehiculosStr.substring(0,vehiculosStr.length() - 1);
            //Se obtiene el tipo de objeto a partir del JSON de vehículos
            Type typeOfT = new TypeToken<MiDgtWidgetVehiculoItem[]>() {
            }.getType();
            //Se crean los objetos vehículos
            vehiculos = new Gson().fromJson(vehiculosStr, typeOfT);
            // Gson yields null for the empty string left from "[]".
            if (vehiculos == null) {
                vehiculos = new MiDgtWidgetVehiculoItem[0];
            }
            //aquí se colocan las matrículas ocultas
            for (MiDgtWidgetVehiculoItem vehiculo: vehiculos) {
                String matriculaOfuscada = new String();
                // Keeps the first and last characters and stars the rest, for example "ABCDE"
                // becomes "A***E".
                for (int i = 0; i < vehiculo.getMatricula().length(); i++) {
                    if (i == 0 || i == vehiculo.getMatricula().length()-1) {
                        matriculaOfuscada = matriculaOfuscada + vehiculo.getMatricula().charAt(i);
                    } else {
                        matriculaOfuscada = matriculaOfuscada + "*";
                    }
                }
                vehiculo.setMatriculaOfuscada(matriculaOfuscada);
            }
            MiDgtWidgetPermisosAppWidgetProvider.saludo = saludoStr.replace("{{nombre}}",nombreStr);
            // A non-empty name here lets the provider skip its own reread on the next update.
            MiDgtWidgetPermisosAppWidgetProvider.dni = nombreStr;
            if (textoPorDefectoStr != null && textoPorDefectoStr.length() > 0) {
                MiDgtWidgetPermisosAppWidgetProvider.textoPorDefecto = textoPorDefectoStr;
            }
            MiDgtWidgetPermisosRemoteViewsFactory.actualizarVehiculos(vehiculos, mostrarImagen);
        } catch (Exception e) {
            // Fields assigned before the exception keep their new values.
            callbackContext.error(e.getMessage());
        }
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        // Each request gets a new factory built with the application context.
        return new MiDgtWidgetPermisosRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
