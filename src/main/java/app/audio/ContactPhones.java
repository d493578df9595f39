/*
 * Holds a fixed table that pairs TaiwanCity values with phone number strings, and reads the phone
 * numbers stored for one contact through the ContentResolver. getContactPhones runs two queries in
 * sequence. The first reads the contact's id and phone flag from the given uri, and the second
 * uses that id to list the contact's phone rows. Both cursors are closed in finally blocks even if
 * reading throws. Results are gathered in a TreeSet, so duplicates collapse and the returned order
 * is ascending string order.
 */
package app.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.geo.CityPhoneNumber;
import app.geo.TaiwanCity;

import java.util.Set;
import java.util.TreeSet;

public class ContactPhones {
    public static final CityPhoneNumber[] COUNTY_PHONES;

    static {
        // The table has 23 entries, and two of them share TAIPEI_CITY, so code that searches it by
        // city can find more than one match.
        COUNTY_PHONES = new CityPhoneNumber[]{new CityPhoneNumber(TaiwanCity.KEELUNG_CITY, "0911511901"), new CityPhoneNumber(TaiwanCity.TAIPEI_CITY, "0932299702"), new CityPhoneNumber(TaiwanCity.TAIPEI_CITY, "0963330119"), new CityPhoneNumber(TaiwanCity.NEW_TAIPEI_CITY, "0911510495"), new CityPhoneNumber(TaiwanCity.TAOYUAN_CITY, "0911511904"), new CityPhoneNumber(TaiwanCity.HSINCHU_CITY, "0911511905"), new CityPhoneNumber(TaiwanCity.HSIHCHU_COUNTY, "0911511906"), new CityPhoneNumber(TaiwanCity.MIAOLI_COUNTY, "0911511907"), new CityPhoneNumber(TaiwanCity.TAICHUNG_CITY, "0911511908"), new CityPhoneNumber(TaiwanCity.CHANGHUA_COUNTY, "0911511910"), new CityPhoneNumber(TaiwanCity.NANTOU_COUNTY, "0911511911"), new CityPhoneNumber(TaiwanCity.YUNLIN_COUNTY, "0911511912"), new CityPhoneNumber(TaiwanCity.CHIAYI_CITY, "0911511913"), new CityPhoneNumber(TaiwanCity.CHIAYI_COUNTY, "0911511914"), new CityPhoneNumber(TaiwanCity.TAINAN_CITY, "0911511915"), new CityPhoneNumber(TaiwanCity.KAOHSIUNG_CITY, "0911511917"), new CityPhoneNumber(TaiwanCity.PINGTUNG_COUNTY, "0911511919"), new CityPhoneNumber(TaiwanCity.YILAN_COUNTY, "0911511920"), new CityPhoneNumber(TaiwanCity.HUALIEN_COUNTY, "0911511921"), new CityPhoneNumber(TaiwanCity.TAITUNG_COUNTY, "0911511922"), new CityPhoneNumber(TaiwanCity.PENGHU_COUNTY, "0911511923"), new CityPhoneNumber(TaiwanCity.KINMEN_COUNTY, "0911511924"), new CityPhoneNumber(TaiwanCity.LIANJIANG_COUNTY, "0919919995")};
    }

    // Returns the sorted, distinct phone numbers of the contact at the given uri
    public static String[] getContactPhones(Context context, Uri uri) {
        // The TreeSet drops repeats and sorts by natural string order, so the rows "b", "a", "b"
        // come back as ["a", "b"].
        Set<String> phones = new TreeSet<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactCursor = contentResolver.query(uri, new String[]{"_id", "has_phone_number"}, null, null, null);
        if (contactCursor != null) {
            try {
                // An empty cursor means there is no contact at the uri, and the method then
                // returns an empty array rather than null.
                if (contactCursor.getCount() > 0) {
                    contactCursor.moveToFirst();
                    String contactId = contactCursor.getString(contactCursor.getColumnIndexOrThrow("_id"));
                    // Only the first row is read, and phones are queried only when
                    // has_phone_number reads "1" in any letter case; any other value leaves the
                    // set empty.
                    if (contactCursor.getString(contactCursor.getColumnIndex("has_phone_number")).equalsIgnoreCase("1")) {
                        // The second query filters phone data rows by contact_id and passes the id
                        // as a selection argument instead of building it into the string.
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);
                        if (phoneCursor != null) {
                            try {
                                while (phoneCursor.moveToNext()) {
                                    // In phone rows, the data1 column is the one that holds the
                                    // number.
                                    phones.add(phoneCursor.getString(phoneCursor.getColumnIndex("data1")));
                                }
                            } finally {
                                phoneCursor.close();
                            }
                        }
                    }
                }
            } finally {
                contactCursor.close();
            }
        }
        // Copies the set into an exactly sized array, keeping the set's sorted order.
        return phones.toArray(new String[phones.size()]);
    }
}
