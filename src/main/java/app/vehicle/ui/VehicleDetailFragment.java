/*
 * Shows the details of one vehicle passed in through the fragment arguments. Each field is shown
 * as "label: value" and hidden when empty; speed, battery and odometer are also hidden when they
 * are "0". The vehicle photo, if any, is loaded with Picasso from the server's gallery path with
 * the session token appended. The close button swaps the parent HostFragment's views. The required
 * call order is newInstance (stores the vehicle), then onCreate (reads it back), then onCreateView
 * (inflates), then onViewCreated (fills the views). onViewCreated dereferences vehicle, so the
 * arguments must hold it.
 */
package app.vehicle.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ve.HostFragment;

public class VehicleDetailFragment extends Fragment {
    private static final String TAG = "b";
    /**
     * Read in onCreate from the "MOVIL" argument that newInstance stores.
     */
    protected MobileDevice vehicle;
    /**
     * Read from the "TIEMPO_GPS" argument with a default of 0. newInstance does not put that key,
     * so it stays 0 unless a caller adds it.
     */
    protected int gpsInterval;
    protected int alarmInterval;
    //Views
    private RelativeLayout loadingView;

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Used for the GPS and last-alarm times: day/month/year with a 24-hour clock, and a fixed US
     * locale so the output does not vary with the device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);


    /**
     * The cast throws ClassCastException unless getParentFragment() returns a HostFragment. This
     * hides R.id.flMoviles and shows R.id.cvConfView in the view got through getView().
     */
    private void showConfigView(View v) {
        final HostFragment fragment = (HostFragment) getParentFragment();
        fragment.getView().findViewById(R.id.flMoviles).setVisibility(View.GONE);
        fragment.getView().findViewById(R.id.cvConfView).setVisibility(View.VISIBLE);
    }

    /**
     * Only the "MOVIL" key is set; MobileDevice must be Serializable for putSerializable to accept
     * it.
     */
    public static VehicleDetailFragment newInstance(MobileDevice movil) {

        VehicleDetailFragment fragment = new VehicleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("MOVIL", movil);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textCuenta, textVelocidad, textBateria, textOdometro, textFecha, textFechaUltimaAlarma, textTipo, textMarca, textModelo, textAnio, textMatricula, textColor;
        ImageView btnCerrar, imagePhoto;

        textCuenta = view.findViewById(R.id.textCuenta);
        textVelocidad = view.findViewById(R.id.textVelocidad);
        textBateria = view.findViewById(R.id.textBateria);
        textOdometro = view.findViewById(R.id.textOdometro);
        textFecha = view.findViewById(R.id.textFecha);
        textFechaUltimaAlarma = view.findViewById(R.id.textFechaUltimaAlarma);
        textTipo = view.findViewById(R.id.textTipo);
        textMarca = view.findViewById(R.id.textMarca);
        textModelo = view.findViewById(R.id.textModelo);
        textAnio = view.findViewById(R.id.textAnio);
        textMatricula = view.findViewById(R.id.textMatricula);
        textColor = view.findViewById(R.id.textColor);
        imagePhoto = view.findViewById(R.id.imagePhoto);


        btnCerrar = view.findViewById(R.id.btnCerrar);
        // Closing does not pop this fragment. It only changes visibility inside the parent's view,
        // through showConfigView.
        btnCerrar.setOnClickListener(v -> {
            showConfigView(v);
        });

        //Account
        if (!vehicle.getNombre().equals("")) {
            String account = getContext().getString(R.string.account) + ": " + vehicle.getNombre();
            textCuenta.setText(account);
        } else {
            textCuenta.setVisibility(View.GONE);
        }

        //Speed
        if (vehicle.getVelocidad().equals("0") || vehicle.getVelocidad().equals("")) {
            textVelocidad.setVisibility(View.GONE);
        } else {
            String speed = getContext().getString(R.string.speed) + ": " + vehicle.getVelocidad();
            textVelocidad.setText(speed);
        }


        //BatteryLevel
        if (vehicle.getBateria().equals("0") || vehicle.getBateria().equals("")) {
            textBateria.setVisibility(View.GONE);
        } else {
            String battery = getContext().getString(R.string.tg_battery_label) + ": " + vehicle.getBateria();
            textBateria.setText(battery);
        }

        //Odometer
        if (vehicle.getOdometro().equals("0") || vehicle.getOdometro().equals(""))
            textOdometro.setVisibility(View.GONE);
        else {

            String odometer = getContext().getString(R.string.tg_odometer_label) + ": " + vehicle.getOdometro();
            textOdometro.setText(odometer);
        }

        //Date - Fecha
        if (vehicle.getFechaHoraGPS() != null) {
            try {
                String date = getContext().getString(R.string.date_time_position) + ": " + dateFormat.format(vehicle.getFechaHoraGPS());
                textFecha.setText(date);
            } catch (Exception r) {
            }
        } else {
            textFecha.setVisibility(View.GONE);

        }

        //LastAlarm - Fecha Ultima Alarma
        if (vehicle.getFechaHoraUltimaAlarma() != null) {
            try {
                String lastAlarm = getContext().getString(R.string.last_alarm) + ": " + dateFormat.format(vehicle.getFechaHoraUltimaAlarma());
                textFechaUltimaAlarma.setText(lastAlarm);
            } catch (Exception r) {
            }
        } else {
            textFechaUltimaAlarma.setVisibility(View.GONE);
        }

        //Tipo - VehicleType
        if (vehicle.getVehicleType().equals("")) {
            textTipo.setVisibility(View.GONE);
        } else {

            String vehicleType = getContext().getString(R.string.type) + ": " + vehicle.getVehicleType();
            textTipo.setText(vehicleType);
        }

        //Marca - Brand
        if (vehicle.getVehicleBrand().equals("")) {
            textMarca.setVisibility(View.GONE);
        } else {
            String brand = getContext().getString(R.string.brand) + ": " + vehicle.getVehicleBrand();
            textMarca.setText(brand);
        }

        //ModelName
        if (vehicle.getModelName().equals("")) {
            textModelo.setVisibility(View.GONE);

        } else {

            String model = getContext().getString(R.string.model) + ": " + vehicle.getModelName();
            textModelo.setText(model);
        }

        //Year
        if (vehicle.getYear().equals("")) {
            textAnio.setVisibility(View.GONE);
        } else {
            String year = getContext().getString(R.string.year) + ": " + vehicle.getYear();
            textAnio.setText(year);
        }

        //Patente
        if (vehicle.getPatente().equals("")) {
            textMatricula.setVisibility(View.GONE);
        } else {
            String domain = getContext().getString(R.string.domain) + ": " + vehicle.getPatente();
            textMatricula.setText(domain);
        }


        //Color
        if (vehicle.getColour().equals("")) {
            textColor.setVisibility(View.GONE);
        } else {
            String color = getContext().getString(R.string.color) + ": " + vehicle.getColour();
            textColor.setText(color);
        }

        //Image
        if (vehicle.getPhoto() == null || vehicle.getPhoto().equals("")) {
            Log.i("@-IMAGEN", "Vehiculo sin imagen");
        } else {
            String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
            // The result has the form <address>:<port>/gallery/<photo>, with the port converted to
            // text above.
            String photoPath = RenvaTroApplication.getServerConfig().getAddress() + ":" + port + "/gallery/" + vehicle.getPhoto();
            String photo = photoPath + "?Oauth_Token=" + RenvaTroApplication.getSession().getOauthToken();
            // The token is left out of the log
            Log.i("@-IMAGEN", "Imagen es " + photoPath);
            // Picasso loads asynchronously. The image view is made visible only in onSuccess, so a
            // failed load leaves it as the layout set it.
            Picasso.with(getContext()).load(photo).into(imagePhoto, new Callback() {
                @Override
                public void onSuccess() {
                    imagePhoto.setVisibility(View.VISIBLE);
                    Log.i("@-IMAGEN", "Abierta sin problemas");
                }

                @Override
                public void onError() {
                    Log.i("@-IMAGEN", "ERROR");
                }
            });
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // When getArguments() is null, vehicle stays null and both intervals stay 0.
        if (getArguments() != null) {
            // The cast holds because newInstance stores a MobileDevice under this key.
            this.vehicle = (MobileDevice) getArguments().getSerializable("MOVIL");
            this.gpsInterval = getArguments().getInt("TIEMPO_GPS", 0);
            this.alarmInterval = getArguments().getInt("TIEMPO_ALARMA", 0);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_detail, container, false);
        // Assigned here, after inflation, so the field is only set once onCreateView has run.
        loadingView = v.findViewById(R.id.loading);

        return v;
    }
}
