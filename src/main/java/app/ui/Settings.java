/*
 * Static accessors over the app's default SharedPreferences, with each key read from a string
 * resource and most defaults from resource presets. Enum-valued settings are stored as constant
 * names and read back with valueOf. The last known location is kept as a Base64-encoded Parcel,
 * and one share payload as JSON text. GPS minimum distance and time come straight from resources
 * rather than preferences. Setters use apply, so the next getter sees the new value at once while
 * the disk write happens later.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;

import app.audio.LocaleHelper;
import app.geo.CoordinateDisplayFormat;
import app.geo.CoordinateFormat;
import app.geo.CoordinateSystem;
import app.geo.Datum;
import app.geo.MapCoordinateSystem;
import app.geo.UnitSystem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ubiris.twdcompass.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.evvirel.twdcompass.Application;

import playservices.PlayServicesHelper;

public class Settings {
    /**
     * Always goes through the application context, so any activity or service passed in reaches
     * the same preference file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The stored string must equal a UnitSystem constant name; there is no fallback here, so an
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    public static UnitSystem getDistanceUnit(Context context) {
        return UnitSystem.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.unit_pref),
                        context.getString(R.string.unit_preset)
                )
        );
    }

    /**
     * Read from an integer resource rather than from preferences, then widened to float.
     */
    public static float getGpsMinDistance(Context context) {
        return context.getResources().getInteger(R.integer.gps_min_distance_preset);
    }

    /**
     * Also fixed by a resource, not by a stored preference.
     */
    public static long getGpsMinTime(Context context) {
        return context.getResources().getInteger(R.integer.gps_min_time_preset);
    }

    public static String getVoiceEngine(Context context) {
        return getPrefs(context).getString(
                context.getString(R.string.voice_engine_pref),
                context.getString(R.string.voice_engine_preset)
        );
    }

    public static boolean isKeepScreenOn(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.keep_screen_on_pref),
                context.getResources().getBoolean(R.bool.keep_screen_on_preset)
        );
    }

    public static boolean isCompassCoordLocalized(Context context) {
        // Short-circuits: when LocaleHelper reports no localization support, the result is false
        // whatever the stored preference says.
        return LocaleHelper.isLocalizationSupported() && getPrefs(context).getBoolean(
                context.getString(R.string.compass_coord_localize_pref),
                context.getResources().getBoolean(R.bool.compass_coord_localize_preset)
        );
    }

    public static boolean isVoiceHintEnabled(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.voice_hint_pref),
                context.getResources().getBoolean(R.bool.voice_hint_preset)
        );
    }

    /**
     * A missing or undecodable entry becomes null through decodeLocation.
     */
    public static Location getLastLocation(Context context) {
        Location location = decodeLocation(
                getPrefs(context).getString(
                        context.getString(R.string.last_location_pref),
                        null
                )
        );
        // Locations older than one day are discarded
        if (location != null) {
            // Example: a fix from 25 hours ago gives 90,000,000 ms, more than DAY_IN_MILLIS of
            // 86,400,000, so null is returned, while one from 23 hours ago is returned. A stale
            // value stays stored and is only not handed out.
            long offset = System.currentTimeMillis() - location.getTime();
            // A location time in the future gives a negative offset and is kept.
            if (offset > DateUtils.DAY_IN_MILLIS) {
                return null;
            }
        }
        return location;
    }

    public static void setLastLocation(Context context, Location location) {
        // A null location encodes to null, and putString with null removes the key, so the next
        // read finds nothing.
        getPrefs(context).edit().putString(
                context.getString(R.string.last_location_pref),
                encodeLocation(location)
        ).apply();
    }

    private static String encodeLocation(Location location) {
        if (location == null) {
            return null;
        }
        // The location is written in the platform Parcel format, marshalled to bytes and then
        // turned into Base64 text; the parcel is recycled in finally even if writing fails.
        Parcel parcel = Parcel.obtain();
        try {
            location.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } finally {
            parcel.recycle();
        }
    }

    private static Location decodeLocation(String string) {
        if (string == null) {
            return null;
        }
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to zero
            // before the CREATOR reads from the start.
            parcel.setDataPosition(0);
            return Location.CREATOR.createFromParcel(parcel);
        } catch (Exception ex) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Unlike most enum getters here, a stored name that is not a CoordinateSystem constant falls
     * back to the preset instead of throwing.
     */
    public static CoordinateSystem getCompassCoord(Context context) {
        try {
            return CoordinateSystem.valueOf(
                    getPrefs(context).getString(
                            context.getString(R.string.compass_coord_pref),
                            context.getString(R.string.compass_coord_preset)
                    )
            );
        } catch (Exception ex) {
            return CoordinateSystem.valueOf(
                    context.getString(R.string.compass_coord_preset)
            );
        }
    }

    public static void setCompassCoord(
            Context context,
            CoordinateSystem coord
    ) {
        // Stores name(), the exact form valueOf expects when reading back.
        getPrefs(context).edit().putString(
                context.getString(R.string.compass_coord_pref),
                coord.name()
        ).apply();
    }

    /**
     * The sheet defaults differ: the compass sheet starts expanded, the convert sheet hidden and
     * the share sheet collapsed.
     */
    public static int getCompassBottomSheetState(Context context) {
        return getPrefs(context).getInt(
                context.getString(R.string.compass_bottom_sheet_state_pref),
                BottomSheetBehavior.STATE_EXPANDED
        );
    }

    public static void setCompassBottomSheetState(Context context, int state) {
        getPrefs(context).edit().putInt(
                context.getString(R.string.compass_bottom_sheet_state_pref),
                state
        ).apply();
    }

    public static int getConvertBottomSheetState(Context context) {
        return getPrefs(context).getInt(
                context.getString(R.string.convert_bottom_sheet_state_pref),
                BottomSheetBehavior.STATE_HIDDEN
        );
    }

    public static void setConvertBottomSheetState(Context context, int state) {
        getPrefs(context).edit().putInt(
                context.getString(R.string.convert_bottom_sheet_state_pref),
                state
        ).apply();
    }

    /**
     * No fallback: an unknown stored name throws from valueOf.
     */
    public static CoordinateSystem getConvertPreviewCoord(Context context) {
        return CoordinateSystem.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.convert_tool_preview_coord_pref),
                        context.getString(R.string.convert_tool_preview_coord_preset)
                )
        );
    }

    public static void setConvertPreviewCoord(
            Context context,
            CoordinateSystem coord
    ) {
        getPrefs(context).edit().putString(
                context.getString(R.string.convert_tool_preview_coord_pref),
                coord.name()
        ).apply();
    }

    /**
     * Same fallback pattern as getCompassCoord, so an unrecognised stored datum resolves to the
     * preset.
     */
    public static Datum getConvertGeoDatum(Context context) {
        try {
            return Datum.valueOf(
                    getPrefs(context).getString(
                            context.getString(R.string.convert_result_geo_datum_pref),
                            context.getString(R.string.convert_result_geo_datum_preset)
                    )
            );
        } catch (Exception ex) {
            return Datum.valueOf(
                    context.getString(R.string.convert_result_geo_datum_preset)
            );
        }
    }

    public static void setConvertGeoDatum(Context context, Datum datum) {
        getPrefs(context).edit().putString(
                context.getString(R.string.convert_result_geo_datum_pref),
                datum.name()
        ).apply();
    }

    /**
     * Unlike getConvertGeoDatum, an unknown stored name here propagates IllegalArgumentException.
     */
    public static Datum getConvertTm2Datum(Context context) {
        return Datum.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.convert_result_tm2_datum_pref),
                        context.getString(R.string.convert_result_tm2_datum_preset)
                )
        );
    }

    public static void setConvertTm2Datum(Context context, Datum datum) {
        getPrefs(context).edit().putString(
                context.getString(R.string.convert_result_tm2_datum_pref),
                datum.name()
        ).apply();
    }

    /**
     * No fallback for an unknown stored name; valueOf throws.
     */
    public static CoordinateDisplayFormat getGeoFormat(Context context) {
        return CoordinateDisplayFormat.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.geo_format_pref),
                        context.getString(R.string.geo_format_preset)
                )
        );
    }

    /**
     * As with the other unguarded enum getters, the stored text must match a CoordinateFormat
     * constant exactly.
     */
    public static CoordinateFormat getCoordInputFormat(Context context) {
        return CoordinateFormat.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.coord_input_format_pref),
                        context.getString(R.string.coord_input_format_preset)
                )
        );
    }

    public static void setCoordInputFormat(Context context, CoordinateFormat format) {
        getPrefs(context).edit().putString(
                context.getString(R.string.coord_input_format_pref),
                format.name()
        ).apply();
    }

    public static int getShareBottomSheetState(Context context) {
        return getPrefs(context).getInt(
                context.getString(R.string.share_bottom_sheet_state_pref),
                BottomSheetBehavior.STATE_COLLAPSED
        );
    }

    public static void setShareBottomSheetState(Context context, int state) {
        getPrefs(context).edit().putInt(
                context.getString(R.string.share_bottom_sheet_state_pref),
                state
        ).apply();
    }

    /**
     * Uses MapCoordinateSystem, a different enum from the compass CoordinateSystem; an unknown
     * name throws.
     */
    public static MapCoordinateSystem getShareCoordFormat(Context context) {
        return MapCoordinateSystem.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.share_coord_format_pref),
                        context.getString(R.string.share_coord_format_preset)
                )
        );
    }

    public static void setShareCoordFormat(
            Context context,
            MapCoordinateSystem format
    ) {
        getPrefs(context).edit().putString(
                context.getString(R.string.share_coord_format_pref),
                format.name()
        ).apply();
    }

    public static CoordinateDisplayFormat getShareGeoFormat(Context context) {
        return CoordinateDisplayFormat.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.share_geo_format_pref),
                        context.getString(R.string.share_geo_format_preset)
                )
        );
    }

    public static void setShareGeoFormat(
            Context context,
            CoordinateDisplayFormat format
    ) {
        getPrefs(context).edit().putString(
                context.getString(R.string.share_geo_format_pref),
                format.name()
        ).apply();
    }

    /**
     * Defaults to an empty string, while getShareMethod defaults to null, so callers of the two
     * must handle different empty values.
     */
    public static String getShareRecipient(Context context) {
        return getPrefs(context).getString(
                context.getString(R.string.share_recipient_pref),
                ""
        );
    }

    public static void setShareRecipient(Context context, String recipient) {
        getPrefs(context).edit().putString(
                context.getString(R.string.share_recipient_pref),
                recipient
        ).apply();
    }

    public static String getShareMethod(Context context) {
        return getPrefs(context).getString(
                context.getString(R.string.share_method_pref),
                null
        );
    }

    /**
     * Passing null removes the key, so getShareMethod returns null again.
     */
    public static void setShareMethod(Context context, String method) {
        getPrefs(context).edit().putString(
                context.getString(R.string.share_method_pref),
                method
        ).apply();
    }

    /**
     * Empty-string default, like the recipient.
     */
    public static String getShareCustomText(Context context) {
        return getPrefs(context).getString(
                context.getString(R.string.share_custom_text_pref),
                ""
        );
    }

    public static void setShareCustomText(Context context, String text) {
        getPrefs(context).edit().putString(
                context.getString(R.string.share_custom_text_pref),
                text
        ).apply();
    }

    public static boolean isCrashReportEnabled(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.crash_report_pref),
                context.getResources().getBoolean(R.bool.crash_report_preset)
        );
    }

    public static boolean isSendSosEnabled(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.share_send_sos_pref),
                context.getResources().getBoolean(R.bool.share_send_sos_preset)
        );
    }

    public static void setSendSos(Context context, boolean sendSos) {
        getPrefs(context).edit().putBoolean(
                context.getString(R.string.share_send_sos_pref),
                sendSos
        ).apply();
    }

    /**
     * No preset resource: 7-bit mode is off until something sets it.
     */
    public static boolean isSms7BitMode(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.share_sms_7bit_mode_pref),
                false
        );
    }

    public static void setSms7BitMode(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(
                context.getString(R.string.share_sms_7bit_mode_pref),
                enabled
        ).apply();
    }

    /**
     * The preference holds the interval as text; Long.valueOf parses it and throws
     * NumberFormatException for non-numeric text.
     */
    public static long getAgpsAutoUpdate(Context context) {
        return Long.valueOf(
                getPrefs(context).getString(
                        context.getString(R.string.agps_auto_update_pref),
                        context.getString(R.string.agps_auto_update_preset)
                )
        );
    }

    /**
     * The caller supplies the timestamp; getAgpsTimestamp reads it back.
     */
    public static void setAgpsTimestamp(Context context, long timestamp) {
        getPrefs(context).edit().putLong(
                context.getString(R.string.agps_timestamp_pref),
                timestamp
        ).apply();
    }

    /**
     * 0 means no timestamp has been recorded yet.
     */
    public static long getAgpsTimestamp(Context context) {
        return getPrefs(context).getLong(
                context.getString(R.string.agps_timestamp_pref),
                0
        );
    }

    /**
     * Position 0 is used until one has been saved.
     */
    public static int getViewPagerPosition(Context context) {
        return getPrefs(context).getInt(
                context.getString(R.string.view_pager_position),
                0
        );
    }

    public static void setViewPagerPosition(Context context, int position) {
        getPrefs(context).edit().putInt(
                context.getString(R.string.view_pager_position),
                position
        ).apply();
    }

    /**
     * Returns an empty object when nothing is cached; stored text that is not valid JSON surfaces
     * as a RuntimeException wrapping the JSONException.
     */
    public static JSONObject getShareTasiPayload(Context context) {
        String cache = getPrefs(context).getString(
                context.getString(R.string.share_gavin_tasi_cache),
                null
        );
        if (cache == null) {
            return new JSONObject();
        }
        else {
            try {
                return new JSONObject(cache);
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public static void setShareTasiPayload(
            Context context,
            String from,
            String who,
            String what,
            String radio
    ) {
        // Each call rebuilds the whole payload from the four arguments and replaces any earlier
        // cache; a null argument leaves that key out, since JSONObject.put with null removes the
        // mapping.
        JSONObject payload = new JSONObject();
        try {
            payload.put("from", from);
            payload.put("who", who);
            payload.put("what", what);
            payload.put("radio", radio);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        getPrefs(context).edit().putString(
                context.getString(R.string.share_gavin_tasi_cache),
                payload.toString()
        ).apply();
    }

    /**
     * Stored as a disable flag that defaults to false, so the prompt shows until the flag is set
     * to true.
     */
    public static boolean shouldShowCompassNotSupportedPrompt(Context context) {
        return !getPrefs(context).getBoolean(
                context.getString(R.string.compass_not_supported_prompt_disable),
                false
        );
    }

    /**
     * Opposite polarity to the other prompt flags: this key stores whether to show the prompt,
     * defaulting to true, and disabling writes false.
     */
    public static void disableCalibrationPrompt(Context context) {
        getPrefs(context).edit().putBoolean(
                context.getString(R.string.calibration_prompt),
                false
        ).apply();
    }

    public static boolean shouldShowCalibrationPrompt(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.calibration_prompt),
                true
        );
    }

    public static void disableContactsRequest(Context context) {
        getPrefs(context).edit().putBoolean(
                context.getString(R.string.request_contacts_pref),
                false
        ).apply();
    }

    public static String getLocationStrategy(Context context) {
        // Play services availability is checked on every call but only picks the default, so a
        // stored strategy always wins. Example: with nothing stored and checkAvailability not
        // returning SUCCESS, the without-play-service preset is returned.
        boolean usePlayService = PlayServicesHelper.getInstance().checkAvailability(context) == ConnectionResult.SUCCESS;
        return getPrefs(context).getString(
                context.getString(R.string.location_strategy_pref),
                context.getString(
                        usePlayService ?
                                R.string.location_strategy_preset :
                                R.string.location_strategy_preset_without_play_service
                )
        );
    }

    /**
     * The preference is written before crash reporting starts; apply makes the new value visible
     * to readers at once.
     */
    public static void enableCrashReport(Context context) {
        getPrefs(context).edit().putBoolean(
                context.getString(R.string.crash_report_pref),
                true
        ).apply();
        Application.startCrashReporting();
    }

    public static boolean shouldShowCrashReportPrompt(Context context) {
        // True only when reporting is off and the prompt has not been disabled. Example: reporting
        // off and no disable flag stored gives true, while reporting on gives false whatever the
        // flag holds.
        return !isCrashReportEnabled(context) && !getPrefs(context).getBoolean(
                context.getString(R.string.crash_report_prompt_disable),
                false
        );
    }

    /**
     * Defaults to showing, like the compass prompt.
     */
    public static boolean shouldShowPowerChargingPrompt(Context context) {
        return !getPrefs(context).getBoolean(
                context.getString(R.string.power_charging_prompt_disable),
                false
        );
    }
}
