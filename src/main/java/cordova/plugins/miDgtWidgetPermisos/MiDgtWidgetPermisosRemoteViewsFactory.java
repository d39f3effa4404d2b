/*
 * Feeds the home-screen widget's list, one row per vehicle, from a static array that
 * actualizarVehiculos replaces. Each factory keeps its own copy of that array and refreshes it
 * only in onDataSetChanged, which the notify in actualizarVehiculos triggers. getViewAt then
 * builds the rows from that copy and from the static image flag.
 */
package cordova.plugins.miDgtWidgetPermisos;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mitero.midgt.R;

import java.util.Locale;

/**
 * Builds one row per vehicle for the widget's list. The vehicles and flags are static, set by the
 * provider and the service.
 */
public class MiDgtWidgetPermisosRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Static, and read by getViewAt for every row: it decides whether the type image is shown at
     * all.
     */
    public static boolean mostrarImagen;
    /**
     * The widget that actualizarVehiculos tells to reload; until it is set, it holds the invalid
     * id.
     */
    public static int idWidget = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Starts empty, so a list built before any update shows no rows.
     */
    private static MiDgtWidgetVehiculoItem[] vehiculos = new MiDgtWidgetVehiculoItem[0];
    private final Context context;
    /**
     * This instance's copy: a replacement of vehiculos reaches it only in onDataSetChanged, so the
     * rows keep using one array between reloads.
     */
    private MiDgtWidgetVehiculoItem[] items = vehiculos;

    public MiDgtWidgetPermisosRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    /**
     * Keeps the new vehicles and makes widget idWidget reload its list. The caller's image flag is
     * not copied: the provider sets this class's flag itself, an options change before this call.
     */
    public static void actualizarVehiculos(MiDgtWidgetVehiculoItem[] items, boolean mostrarImagen) {
        vehiculos = items;
        // The notify makes the list call onDataSetChanged, which copies the new array, and then
        // rebuilds the rows.
        AppWidgetManager.getInstance(MiDgtWidgetPermisosService.context)
                .notifyAppWidgetViewDataChanged(idWidget, R.id.midgt_widget_permisos_listview);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        items = vehiculos;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position is below getCount, since both read the same items array.
        MiDgtWidgetVehiculoItem vehiculo = items[position];
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.midgt_widget_vehiculo_item);
        views.setTextViewText(R.id.midgt_widget_vehiculo_item_matricula, vehiculo.getMatriculaOfuscada());
        views.setTextViewText(R.id.midgt_widget_vehiculo_item_modelo, vehiculo.getModelo());
        if (mostrarImagen) {
            // An unknown or missing type has no lista_ drawable: getIdentifier gives 0.
            int imagen = context.getResources().getIdentifier("lista_" + String.valueOf(vehiculo.getTipo()).toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
            views.setImageViewResource(R.id.midgt_widget_permisos_imagebutton_tipovehiculo, imagen != 0 ? imagen : R.drawable.lista_vacio);
        }
        // The visibility is set in both cases, so the image button's display follows the flag
        // every time a row is built.
        views.setViewVisibility(R.id.midgt_widget_permisos_imagebutton_tipovehiculo, mostrarImagen ? View.VISIBLE : View.GONE);
        // An empty fill-in lets a tap send the list's template, which opens MainActivity.
        views.setOnClickFillInIntent(R.id.midgt_widget_vehiculo_item_layout, new Intent());
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the list show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same single layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are only positions, and the whole array can be replaced, so they are not stable.
        return false;
    }
}
