/*
 * Drives a home-screen widget that greets the signed-in user and lists their vehicles with masked
 * plates. Its state lives in static fields shared with MiDgtWidgetPermisosService and
 * MiDgtWidgetPermisosRemoteViewsFactory. updateAppWidget fills those fields from the
 * "NativeStorage" preferences while the name is unset, and otherwise reuses them. Each update
 * builds fresh RemoteViews, fills in either the greeting and list or the default sign-in text, and
 * pushes them. Options changes pick the image flag from the widget width and set it on the factory
 * before updating, because the greeting reads it from there.
 */
package cordova.plugins.miDgtWidgetPermisos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.mitero.midgt.MainActivity;
import com.mitero.midgt.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class MiDgtWidgetPermisosAppWidgetProvider extends AppWidgetProvider {
    /**
     * Holds the stored "nombre" value, written here and by the service; while it is null, the text
     * "null" or empty, every update rereads storage.
     */
    protected static String dni;
    /**
     * Greeting with "{{nombre}}" already replaced; rellenarPermisoConduccion shows it whole or
     * only up to its first period.
     */
    protected static String saludo;
    /**
     * Replaced only by a non-empty stored "textoPorDefecto", so an empty stored value keeps the
     * previous text.
     */
    protected static String textoPorDefecto = "Para usar este widget inicia sesión en MiDGT. Puedes hacerlo pulsando aquí";
    /**
     * Starts as an empty array; a null result from Gson is swapped for an empty array again.
     */
    private static MiDgtWidgetVehiculoItem[] vehiculos = new MiDgtWidgetVehiculoItem[0];
    /**
     * From Android 12 (S) on, a PendingIntent must state its mutability, so FLAG_MUTABLE is used
     * there, together with FLAG_UPDATE_CURRENT, which older versions get alone, so that each
     * update's extras replace the old ones.
     */
    private static final int PENDING_INTENT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Rereads the stored data only while dni is unset. An exception during that read shows the
     * default text, and the views are still pushed at the end.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int idWidget, boolean mostrarImagen) {
        // A new RemoteViews on each call, so only the setters run in this call reach the widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.midgt_widget_permisos);
        // Shares the context so that a later actualizarPermisos can read the same preferences.
        MiDgtWidgetPermisosService.context = context;

        // The literal "null" counts as unset too, as do null and empty.
        if(dni == null || "null".equals(dni) || dni.isEmpty()){
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                // Each stored string has its double quotes stripped, so a JSON-encoded value like
                // "\"abc\"" becomes abc.
                String vehiculosStr = sharedPreferences.getString("vehiculos",  "[]");
                String nombreStr = sharedPreferences.getString("nombre","").replace("\"","");
                String textoPorDefectoStr = sharedPreferences.getString("textoPorDefecto","").replace("\"","");
                String saludoStr = sharedPreferences.getString("saludo","").replace("\"","");

                //Formateamos el String para tratarlo como JSON
                vehiculosStr = vehiculosStr.replace("\\\"", "\"");
                //borramos el primer caracter y el último
                vehiculosStr = vehiculosStr.substring(1);
                // With the outer characters removed, the default "[]" becomes "", for which Gson
                // returns null. An empty stored value makes substring throw, which leads to the
                // default text.
                vehiculosStr = vehiculosStr.substring(0,vehiculosStr.length() - 1);
                //Se obtiene el tipo de objeto a partir del JSON de vehículos
                Type typeOfT = new TypeToken<MiDgtWidgetVehiculoItem[]>() {
                }.getType();
                //Se crean los objetos vehículos
                vehiculos = new Gson().fromJson(vehiculosStr, typeOfT);
                //aquí se colocan las matrículas ocultas
                if (vehiculos != null) {
                    // Each plate keeps its first and last characters and stars the rest, for
                    // example "ABCDE" to "A***E"; a one-character plate stays as it is and an
                    // empty one gives "".
                    for (MiDgtWidgetVehiculoItem vehiculo: vehiculos) {
                        String matriculaOfuscada = new String();
                        for (int i = 0; i < vehiculo.getMatricula().length(); i++) {
                            if (i == 0 || i == vehiculo.getMatricula().length()-1) {
                                matriculaOfuscada = matriculaOfuscada + vehiculo.getMatricula().charAt(i);
                            } else {
                                matriculaOfuscada = matriculaOfuscada + "*";
                            }
                        }
                        vehiculo.setMatriculaOfuscada(matriculaOfuscada);
                    }
                } else {
                    vehiculos = new MiDgtWidgetVehiculoItem[0];
                }
                // The name fills the placeholder in the stored greeting template.
                saludo = saludoStr.replace("{{nombre}}",nombreStr);
                // Once this is non-empty, later updates take the else branch and skip the reread.
                dni = nombreStr;
                if (textoPorDefectoStr != null && textoPorDefectoStr.length() > 0) {
                    textoPorDefecto = textoPorDefectoStr;
                }
                // Passes the service's image flag, not the mostrarImagen parameter, along with the
                // new array.
                MiDgtWidgetPermisosRemoteViewsFactory.actualizarVehiculos(vehiculos, MiDgtWidgetPermisosService.mostrarImagen);

                // Only a real name shows the greeting and list. Otherwise the fields stay set but
                // the default text is shown, and an empty name forces a reread next time.
                if (nombreStr != null && !"null".equals(nombreStr) && !nombreStr.isEmpty()) {
                    rellenarPermisoConduccion(views, context);
                    rellenarListView(views, context, mostrarImagen, idWidget, appWidgetManager);
                    // Makes the list adapter reload, so the factory's new vehicle data appears.
                    appWidgetManager.notifyAppWidgetViewDataChanged(idWidget, R.id.midgt_widget_permisos_listview);
                } else {
                    rellenarPorDefecto(views,context);
                }
            } catch (Exception e) {
                rellenarPorDefecto(views, context);
            }
        } else {
            // Reuses the cached static state without touching storage.
            rellenarPermisoConduccion(views, context);
            rellenarListView(views, context, mostrarImagen, idWidget, appWidgetManager);
            appWidgetManager.notifyAppWidgetViewDataChanged(idWidget, R.id.midgt_widget_permisos_listview);
        }

        // Runs even after an exception, so the widget shows the default text then.
        appWidgetManager.updateAppWidget(idWidget, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Keeps the image flag the greeting reads: hidden at first, until an options change shows it.
        for (int appWidgetId : appWidgetIds) {
            // Each widget id is updated on its own.
            updateAppWidget(context, appWidgetManager, appWidgetId, MiDgtWidgetPermisosRemoteViewsFactory.mostrarImagen);
        }
    }

    /**
     * Sets the greeting and makes the licence area, text and card button open MainActivity with
     * "permiso-conduccion" set to dni.
     */
    protected static void rellenarPermisoConduccion(RemoteViews views, Context context) {
        //Rellenamos los datos sobre tu permiso de conducción
        Bundle extras = new Bundle();
        extras.putString("permiso-conduccion",dni);
        Intent permisoIntent = new Intent(context, MainActivity.class);
        permisoIntent.putExtras(extras);
        // This intent matches the one in rellenarPorDefecto apart from its extras, so both share
        // one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras on each call.
        PendingIntent permisoPendingIntent = PendingIntent.getActivity(context, 0, permisoIntent, PENDING_INTENT_FLAG);
        if (MiDgtWidgetPermisosRemoteViewsFactory.mostrarImagen) {
            views.setTextViewText(R.id.midgt_widget_permisos_textview, saludo);
        } else {
            // Splits on periods and keeps the first piece, for example "Hi A. More text" shows as
            // "Hi A.".
            views.setTextViewText(R.id.midgt_widget_permisos_textview,saludo.split("\\.")[0] + ".");
        }
        views.setOnClickPendingIntent(R.id.midgt_widget_permisos_layout_conduccion,permisoPendingIntent);
        views.setOnClickPendingIntent(R.id.midgt_widget_permisos_textview,permisoPendingIntent);
        views.setOnClickPendingIntent(R.id.midgt_widget_permisos_imagebutton_carne,permisoPendingIntent);

        RemoteViews template = new RemoteViews(context.getPackageName(), R.layout.midgt_widget_permisos);
        template.setOnClickFillInIntent(R.id.midgt_widget_permisos_textview,permisoIntent);
        template.setOnClickFillInIntent(R.id.midgt_widget_permisos_imagebutton_carne,permisoIntent);
    }

    /**
     * Copies the image flag and widget id into the shared static fields before binding, since the
     * factory reads them when building rows.
     */
    protected static void rellenarListView(RemoteViews views, Context context, boolean mostrarImagen, int appWidgetId, AppWidgetManager appWidgetManager) {
        //Rellenamos el ListView del adaptador
        MiDgtWidgetPermisosService.mostrarImagen = mostrarImagen;
        MiDgtWidgetPermisosRemoteViewsFactory.mostrarImagen = mostrarImagen;
        MiDgtWidgetPermisosRemoteViewsFactory.idWidget = appWidgetId;

        Intent adapterIntent = new Intent(context, MiDgtWidgetPermisosService.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so encoding the intent, widget id included, into its
        // data gives each widget its own adapter binding.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.midgt_widget_permisos_listview, adapterIntent);

        // Define el intent que se disparará al tocar un elemento de la lista
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        // The SEND action keeps this intent distinct from the other MainActivity intents with
        // request code 0, so it gets its own PendingIntent.
        intent.setAction("android.intent.action.SEND");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAG );
        // The list rows supply fill-in intents that merge into this template when tapped.
        views.setPendingIntentTemplate(R.id.midgt_widget_permisos_listview, pendingIntent);
    }

    /**
     * Shows the sign-in text and makes the text and card button open MainActivity with no extras.
     */
    protected static void rellenarPorDefecto(RemoteViews views, Context context) {
        //Rellenamos el texto por defecto
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAG);
        views.setTextViewText(R.id.midgt_widget_permisos_textview,textoPorDefecto);
        views.setOnClickPendingIntent(R.id.midgt_widget_permisos_textview, pendingIntent);
        views.setOnClickPendingIntent(R.id.midgt_widget_permisos_imagebutton_carne, pendingIntent);

        RemoteViews template = new RemoteViews(context.getPackageName(), R.layout.midgt_widget_permisos);
        template.setOnClickFillInIntent(R.id.midgt_widget_permisos_textview,intent);
        template.setOnClickFillInIntent(R.id.midgt_widget_permisos_imagebutton_carne,intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Both widths are in dp, as reported by the launcher.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

        // The image is hidden only when both bounds are small; for example, min 140 and max 260
        // still show it.
        if (minWidth < 150 && maxWidth < 250) {
            // Set before updating because rellenarPermisoConduccion reads the factory's flag to
            // choose the greeting length.
            MiDgtWidgetPermisosRemoteViewsFactory.mostrarImagen = false;
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        } else {
            MiDgtWidgetPermisosRemoteViewsFactory.mostrarImagen = true;
            updateAppWidget(context, appWidgetManager, appWidgetId, true);
        }
    }
}
