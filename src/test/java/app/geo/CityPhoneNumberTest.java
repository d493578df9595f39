/*
 * Checks that a city phone number keeps its leading zero only under the Taiwan Chinese locale.
 * Every other locale gets the +886 international form.
 */
package app.geo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CityPhoneNumberTest {
    @Test
    public void keepsTheLocalZeroOnlyInTaiwanChinese() {
        final CityPhoneNumber number = new CityPhoneNumber(TaiwanCity.KEELUNG_CITY, "0911511901");
        // The default locale is restored in finally, so a failed assertion cannot leave another
        // locale in place for later tests.
        final Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            assertEquals("0911511901", number.getPhone());
            Locale.setDefault(Locale.CHINA);
            // Trace: the leading 0 of 0911511901 is dropped and +886 is put in front, giving
            // +886911511901; a Chinese language alone is not enough.
            assertEquals("+886911511901", number.getPhone());
            Locale.setDefault(Locale.US);
            assertEquals("+886911511901", number.getPhone());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
