package queue;

import android.content.Context;
import android.location.Location;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.device.AlarmTypes;
import app.device.DeviceUtils;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import sender.PacketSender;
import sender.SendCallback;

/** An alarm or event packet for the alarm handler: the alarm, the phone's position and the media names. */
public class PacketBuilder extends PacketSender {
    private final JSONObject fields = new JSONObject();

    public PacketBuilder(SendCallback callback, long time, String type, int sequence, Object account, String code,
                         String deviceId, String latitude, String longitude, String accuracy, String method, int battery,
                         int bearing, String typeCode, String audio, String photo, String message, String video,
                         String locationStatus) {
        super(callback);
        try {
            fields.put("id", getId())
                    .put("fecha", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time)))
                    .put("tipo", text(type)).put("secuencia", sequence).put("cuenta", text(account))
                    .put("codigo", text(code)).put("imei", text(deviceId))
                    .put("latitud", text(latitude)).put("longitud", text(longitude)).put("precision", text(accuracy))
                    .put("metodo", text(method)).put("bateria", battery).put("rumbo", bearing)
                    .put("tipoAlarma", text(typeCode)).put("audio", text(audio)).put("foto", text(photo))
                    .put("mensaje", text(message)).put("video", text(video)).put("geocerca", text(locationStatus));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A packet at a position (zeros and method "OFF" when unknown) with the phone's id, battery and account code. */
    public static PacketBuilder at(Context context, SendCallback callback, String type, int sequence, String code, Location location,
                                   String typeCode, String message, String locationStatus) {
        boolean known = location != null;
        return new PacketBuilder(callback, System.currentTimeMillis(), type, sequence, RenvaTroApplication.getUserConfig().getAccountCode(),
                code, DeviceUtils.getDeviceId(context), known ? String.valueOf(location.getLatitude()) : "0",
                known ? String.valueOf(location.getLongitude()) : "0", known ? String.valueOf((int) location.getAccuracy()) : "0",
                known && location.getProvider() != null ? location.getProvider().toUpperCase(Locale.US) : "OFF",
                Math.round(DeviceUtils.getBatteryLevel(context)), known ? Math.round(location.getBearing()) : 0, typeCode,
                "", "", message, "", locationStatus);
    }

    /** An event packet (GPS switched, position report) whose result nobody waits for unless a callback is given. */
    public static PacketBuilder event(Context context, String code, Location location, SendCallback callback) {
        return at(context, callback != null ? callback : new SendCallback() {
            @Override
            public void onSuccess(String packetId, long elapsed, String response) { }

            @Override
            public void onFailure(String packetId, long elapsed) { }
        }, AlarmTypes.TYPE_EVENT, RenvaTroApplication.getInstance().getPendingCount(), code, location, "", "", "V");
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    protected RequestBody build() {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), fields.toString());
    }

    @Override
    public String describe() {
        return "Packet " + fields;
    }

    /** One SMS: code, phone, position, time and the message, separated by ";". */
    @Override
    public List<String> smsTexts() {
        return Collections.singletonList(fields.optString("codigo") + ";" + fields.optString("imei") + ";"
                + fields.optString("latitud") + "," + fields.optString("longitud") + ";" + fields.optString("fecha")
                + ";" + fields.optString("mensaje"));
    }
}
