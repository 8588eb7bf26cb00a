/*
 * Spinner adapter over a list of currency code strings. The closed view always shows the entry at
 * checkedPos, whatever position is passed in, and saves that code to Prefs. It then asks
 * FragmentBalans to choose a fee from the stored wallet selection and the spinner's selected item.
 * Clicking a drop-down row moves checkedPos, selects it in the spinner, closes the popup by
 * reflection and repeats the fee choice. WalletAdapterBalance rewrites the list through
 * clearCurrencies and addCurrencyModel and then calls notifyDataSetChanged itself.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.fragment.FragmentBalans;
import com.ixdevia.app.utils.Prefs;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CurrencyAdapterBalance extends BaseAdapter implements SpinnerAdapter{

    private FragmentBalans fragmentBalans;
    public static final String TAG = "WalletAdapterBalance";
    /**
     * Index of the currency shown in the closed view. The constructor, setCheckedPos and drop-down
     * clicks set it, and it is not adjusted when the list shrinks.
     */
    private int checkedPos;
    /**
     * Held by reference, so clearCurrencies and addCurrencyModel change the caller's list too.
     */
    private ArrayList<String> currencyModels;
    private Context context;
    private Spinner spinner;

    public CurrencyAdapterBalance(ArrayList<String> currencyModels, int checkedPos,
                               Context context, Spinner spinner, FragmentBalans fragmentBalans) {
        this.fragmentBalans = fragmentBalans;
        this.checkedPos = checkedPos;
        this.currencyModels = currencyModels;
        this.context = context;
        this.spinner = spinner;
    }

    /**
     * Does not refresh the spinner; getView only shows the new index after the adapter is redrawn.
     */
    public void setCheckedPos(int checkedPos) {
        this.checkedPos = checkedPos;
    }

    public void clearCurrencies(){
        currencyModels.clear();
    }

    /**
     * indexOf compares with equals, so duplicates are skipped: adding "RUR" twice leaves a single
     * entry.
     */
    public void addCurrencyModel(String currencyModel){
        int index = currencyModels.indexOf(currencyModel);
        if (index<0){
            currencyModels.add(currencyModel);
        }
    }

    @Override
    public int getCount() {
        return currencyModels.size();
    }

    @Override
    public Object getItem(int i) {
        return currencyModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View spView = ((LayoutInflater) parent.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_spinner_balance, parent, false);

        // getView ignores position and convertView and inflates a new view on every call.
        // checkedPos must be a valid index into currencyModels, or get throws.
        if (currencyModels.get(checkedPos) != null) {
            TextView name = (TextView) spView.findViewById(R.id.name);
            name.setText(currencyModels.get(checkedPos));
            Prefs.setSelectedCurrency(context, currencyModels.get(checkedPos));
        }

        // Wallet 0 gives fee 0, and wallet 1 gives fee 2 for "UAH" or fee 1 otherwise. Any other
        // stored wallet gives -1. The spinner must have a selected item here, or toString fails.
        switch (Prefs.getSelectedWalletNew(context)) {
            case 0:
                fragmentBalans.selectFeeByPosition(0);
                break;
            case 1:
                if (spinner.getSelectedItem().toString().equals("UAH")){
                    fragmentBalans.selectFeeByPosition(2);
                }else {
                    fragmentBalans.selectFeeByPosition(1);
                }
                break;
            default:
                fragmentBalans.selectFeeByPosition(-1);
                break;
        }

        return spView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder viewHolder;
        if (convertView == null) {

            convertView = inflater
                    .inflate(R.layout.item_spinner_balance_dropdown, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }
        final String model = currencyModels.get(position);
        // The two leading spaces pad the row text; the closed view shows the bare code.
        if (model != null) viewHolder.name.setText("  " + model);
        // The listener is set again on every bind because convertView is reused, so it captures
        // this row's position and model.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkedPos is set before setSelection so that the redraw triggered by
                // notifyDataSetChanged shows the clicked row.
                checkedPos = position;
                spinner.setSelection(checkedPos);
                hideSpinnerDropDown(spinner);
                notifyDataSetChanged();
                Prefs.setSelectedCurrency(context, model);
                // Unlike getView, there is no default branch, so wallets other than 0 and 1 leave
                // the current fee untouched.
                switch (Prefs.getSelectedWalletNew(context)) {
                    case 0:
                        fragmentBalans.selectFeeByPosition(0);
                        break;
                    case 1:
                        // Runs after setSelection, so the selected item is the row just clicked.
                        if (spinner.getSelectedItem().toString().equals("UAH")){
                            fragmentBalans.selectFeeByPosition(2);
                        }else {
                            fragmentBalans.selectFeeByPosition(1);
                        }
                        break;
                }
            }
        });
        return convertView;
    }

    /**
     * Closes the open drop-down by invoking Spinner's non-public onDetachedFromWindow through
     * reflection. Any exception is printed and swallowed, and the popup then stays open.
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached in the row view's tag so recycled drop-down rows skip findViewById; flag is never
     * assigned here.
     */
    public class ViewHolder {
        TextView name;
        ImageView flag;

    }

}
