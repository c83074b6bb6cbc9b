package ru.selrilor.roomplan;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * UA: Capacitor bridge для RoomPlan — на Android методы всегда отклоняются (только iPhone и iPad Pro).
 * EN: Capacitor bridge for RoomPlan — on Android the methods always reject (iPhone and iPad Pro only).
 */
@CapacitorPlugin(name = "RoomPlan")
public class RoomPlanPlugin extends Plugin {

    // UA: Android никогда не поддерживает сканирование помещений.
    // Возвращаем supported:false, чтобы вызывающий код JS мог скрыть опцию сканирования.
    // EN: Android never supports room scanning.
    // Return supported:false so the calling JS can hide the scan option.
    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject out = new JSObject();
        out.put("supported", false);
        call.resolve(out);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        // startScan always rejects with the ROOM_PLAN_IOS_ONLY code. JS can match on the code
        // rather than the message to tell this platform refusal apart from a failed scan.
        call.reject("RoomPlan is available on iPhone and iPad Pro only", "ROOM_PLAN_IOS_ONLY");
    }
}
