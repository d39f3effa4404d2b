package cordova.plugins.miDgtWidgetPermisos;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lets the web layer refresh the widget data kept in NativeStorage.
 */
public class MiDgtWidgetPermisosCordovaPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // obtenemos el contexto cada vez que se llama a una función del plugin.
        if (action.equals("actualizar-permisos")) {
            // Must be set first, because actualizarPermisos reads preferences through it.
            MiDgtWidgetPermisosService.context = this.cordova.getContext();
            MiDgtWidgetPermisosService.actualizarPermisos(data, callbackContext);
        }
        // Returns true for every action, including unknown ones, which get no callback.
        return true;
    }
}
