/*
 * Lists 22 cities and counties, each holding a string resource id for its localized name and a
 * fixed reference point as a GeoCoordinate. getName resolves the name through the Context it is
 * given, while getLocation returns the coordinate object stored on the constant.
 */
package app.geo;

import android.content.Context;

import com.ubiris.twdcompass.R;

public enum TaiwanCity {
    /**
     * Arguments are the name's string resource id, then latitude and longitude in decimal degrees.
     */
    KEELUNG_CITY(R.string.keelung_city, new GeoCoordinate(25.115814, 121.713339)),
    TAIPEI_CITY(R.string.taipei_city, new GeoCoordinate(25.0970573, 121.4435111)),
    NEW_TAIPEI_CITY(R.string.new_taipei_city, new GeoCoordinate(24.932367, 121.563859)),
    TAOYUAN_CITY(R.string.taoyuan_city, new GeoCoordinate(24.852178, 121.284512)),
    HSINCHU_CITY(R.string.hsingchu_city, new GeoCoordinate(24.782725, 120.939528)),
    HSIHCHU_COUNTY(R.string.hsingchu_county, new GeoCoordinate(24.675581, 121.165466)),
    MIAOLI_COUNTY(R.string.miaoli_county, new GeoCoordinate(24.454790, 120.929353)),
    TAICHUNG_CITY(R.string.taichung_city, new GeoCoordinate(24.224027, 120.929353)),
    CHANGHUA_COUNTY(R.string.changhua_county, new GeoCoordinate(23.953286, 120.485583)),
    NANTOU_COUNTY(R.string.nantou_county, new GeoCoordinate(23.844434, 120.970483)),
    YUNLIN_COUNTY(R.string.yunlin_county, new GeoCoordinate(23.709726, 120.379511)),
    CHIAYI_CITY(R.string.chiayi_city, new GeoCoordinate(23.479111, 120.448781)),
    CHIAYI_COUNTY(R.string.chiayi_county, new GeoCoordinate(23.475021, 120.524528)),
    TAINAN_CITY(R.string.tainan_city, new GeoCoordinate(23.135145, 120.348480)),
    KAOHSIUNG_CITY(R.string.kaohsiung_city, new GeoCoordinate(22.987417, 120.598023)),
    PINGTUNG_COUNTY(R.string.pingtung_county, new GeoCoordinate(22.453905, 120.667663)),
    YILAN_COUNTY(R.string.yilan_county, new GeoCoordinate(24.515382, 121.615541)),
    HUALIEN_COUNTY(R.string.hualien_county, new GeoCoordinate(23.775771, 121.406621)),
    TAITUNG_COUNTY(R.string.taitung_county, new GeoCoordinate(22.825264, 121.029404)),
    PENGHU_COUNTY(R.string.penghu_county, new GeoCoordinate(23.582812, 119.596941)),
    KINMEN_COUNTY(R.string.kinmen_county, new GeoCoordinate(24.451729, 118.378589)),
    LIANJIANG_COUNTY(R.string.lianjiang_county, new GeoCoordinate(26.200332, 119.968752));

    /**
     * getLocation hands out this same instance each time, and its fields are public and mutable,
     * so a change made by one caller is seen by every later caller.
     */
    private GeoCoordinate location;
    private int nameResId;

    TaiwanCity(int nameResId, GeoCoordinate location) {
        this.nameResId = nameResId;
        this.location = location;
    }

    public GeoCoordinate getLocation() {
        return location;
    }

    /**
     * The name is looked up in the given Context's resources, so the text follows that Context's
     * locale.
     */
    public String getName(Context context) {
        return context.getString(nameResId);
    }

}
