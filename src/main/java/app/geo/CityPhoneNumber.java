package app.geo;

import app.audio.LocaleHelper;

public class CityPhoneNumber {
    private TaiwanCity city;
    private String phone;

    /**
     * The phone is expected in local form with a leading 0, because getPhone relies on that.
     */
    public CityPhoneNumber(TaiwanCity city, String phone) {
        this.city = city;
        this.phone = phone;
    }

    public TaiwanCity getCity() {
        return city;
    }

    public String getPhone() {
        // Replace the local leading zero with +886 for international dialing
        // unless the number is used with the local locale
        return LocaleHelper.isLocalLocale() ? phone : phone.replaceFirst("0", "+886");
    }

}
