/*
 * Builds the country list once in the constructor by parsing each string array entry. The same
 * list is handed to ArrayAdapter and used for both the closed spinner and its drop-down layout.
 * Row text comes from CountryItem.toString, which joins the localized country name with the
 * dialling code.
 */
package app.ui.country;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldevo.welvorix.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Spinner adapter of the countries a phone number can be verified in, read from R.array.CountryCodes
 * ("iso->digits") in the order given there. Each row shows the country name and its dialling code.
 */
public class CountryAdapter extends ArrayAdapter<CountryAdapter.CountryItem> {
    public final List<CountryItem> items;

    public CountryAdapter(Context context) {
        // readItems is static so the list can be built before the chained constructor calls super.
        this(context, readItems(context));
    }

    private CountryAdapter(Context context, List<CountryItem> items) {
        super(context, R.layout.left_align_spinner_item, items);
        setDropDownViewResource(R.layout.left_align_spinner_item);
        this.items = items;
    }

    private static List<CountryItem> readItems(Context context) {
        final List<CountryItem> list = new ArrayList<>();
        for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
            // An entry such as "jp->81" splits into "jp" and "81"; an entry without "->" leaves a
            // single part and parts[1] throws.
            final String[] parts = entry.split("->");
            list.add(new CountryItem(parts[0], parts[1]));
        }
        return list;
    }

    /**
     * One country: its ISO code in lower case, e.g. "jp", and its dialling code without "+", e.g. "81".
     */
    public static class CountryItem {
        public final String code;
        public final String countryCode;

        public CountryItem(String code, String countryCode) {
            this.code = code;
            this.countryCode = countryCode;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text; for code "jp" and countryCode "81" it gives the
            // device-language name of JP plus " (+81)", e.g. "Japan (+81)" in English.
            return new Locale("", code.toUpperCase(Locale.ROOT)).getDisplayCountry() + " (+" + countryCode + ")";
        }
    }
}
