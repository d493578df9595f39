/*
 * Fills a spinner from a fixed array of strings, using the platform's stock layouts for the closed
 * item and for the drop-down rows.
 */
package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter showing datum names.
 */
public class DatumSpinnerAdapter extends ArrayAdapter<String> {

    public DatumSpinnerAdapter(Context context, String[] names) {
        super(context, android.R.layout.simple_spinner_item, names);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
