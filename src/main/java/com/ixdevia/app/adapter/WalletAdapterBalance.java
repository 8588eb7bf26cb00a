/*
 * Spinner adapter over wallet type names. The closed view shows the entry at checkedPos and
 * reconfigures FragmentBalans's wallet field for that position: its label, its maximum width in
 * ems and its input filter. It also rebuilds the linked CurrencyAdapterBalance list. A drop-down
 * click records the new position, stores the wallet index in Prefs, clears the field and applies
 * the same setup. CurrencyAdapterBalance later reads that stored wallet index to choose a fee.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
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

public class WalletAdapterBalance extends BaseAdapter implements SpinnerAdapter {

    private FragmentBalans fragmentBalans;
    /**
     * The currency spinner's adapter; clearCurrencyAdapter replaces its list whenever the wallet
     * is configured.
     */
    private CurrencyAdapterBalance mCurrencyAdapterBalance;
    public static final String TAG = "WalletAdapterBalance";
    /**
     * Positions 0–4 have their own setup. Higher positions reach only the click handler's default
     * branch.
     */
    int checkedPos;
    ArrayList<String> walletModels;
    Context context;
    private Spinner spinner;
    private boolean isua;

    public WalletAdapterBalance(ArrayList<String> walletModels, int checkedPos,
                                Context context, Spinner spinner, FragmentBalans fragmentBalans,
                                CurrencyAdapterBalance currencyAdapterBalance, boolean isua) {
        this.fragmentBalans = fragmentBalans;
        this.checkedPos = checkedPos;
        this.walletModels = walletModels;
        this.context = context;
        this.spinner = spinner;
        mCurrencyAdapterBalance = currencyAdapterBalance;
        this.isua = isua;
    }

    @Override
    public int getCount() {
        return walletModels.size();
    }

    @Override
    public Object getItem(int i) {
        return walletModels.get(i);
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
        // get throws if checkedPos is outside the list. A null entry returns a bare view and
        // leaves the wallet field as it was.
        if (walletModels.get(checkedPos) == null) {
            return spView;
        }

        if (walletModels.get(checkedPos) != null) {
            TextView name = (TextView) spView.findViewById(R.id.name);
            name.setText(walletModels.get(checkedPos));

            // The input type is reset on every call, because getView runs each time the spinner
            // redraws.
            fragmentBalans.etWallet.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Here Prefs is written only for wallets 0 and 1. For positions 2–4 the stored wallet
            // is written only by the click handler.
            switch (checkedPos) {
                case 0:
                    Prefs.setSelectedWalletNew(context, 0);
                    clearCurrencyAdapter(false);
                    // Only latin letters, digits and spaces are allowed in the wallet field
                    fragmentBalans.etWallet.setFilters(new InputFilter[]{new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                            // The filter sees only the inserted text. An empty source (a deletion)
                            // clears the error, and text wholly matching the pattern passes
                            // unchanged. Anything else sets the error and returns "", which drops
                            // the whole insertion: pasting "ab!" inserts nothing.
                            if (source.equals("")){
                                fragmentBalans.etWallet.setError(null);
                            }else if (source.toString().matches("[a-zA-Z0-9 ]+")){
                                fragmentBalans.etWallet.setError(null);
                            }else {
                                fragmentBalans.etWallet.setError(context.getResources()
                                        .getString(R.string.error_wallet));
                                source = "";
                            }

                            return source;
                        }
                    }});

                    fragmentBalans.tvAddressValue.setText(R.string.balans_enter_wallet);
                    // setMaxEms limits the view's width in ems, not the number of characters
                    // allowed.
                    fragmentBalans.etWallet.setMaxEms(16);
                    break;
                case 1:
                    Prefs.setSelectedWalletNew(context, 1);
                    // Only the phone wallet passes true, which lets the currency list depend on
                    // the stored country.
                    clearCurrencyAdapter(true);
                    fragmentBalans.tvAddressValue.setText(R.string.balans_enter_phone);
                    fragmentBalans.etWallet.setMaxEms(16);
                    break;
                case 2:
                    fragmentBalans.etWallet.setMaxEms(36);
                    fragmentBalans.tvAddressValue.setText(R.string.balans_enter_steam);
                    clearCurrencyAdapter(false);
                    break;
                case 3:
                    fragmentBalans.etWallet.setMaxEms(36);
                    fragmentBalans.tvAddressValue.setText(R.string.balans_enter_wot);
                    clearCurrencyAdapter(false);
                    break;
                case 4:
                    fragmentBalans.etWallet.setMaxEms(36);
                    fragmentBalans.tvAddressValue.setText(R.string.balans_enter_wow);
                    clearCurrencyAdapter(false);
                    break;
            }

            // Every wallet except 0 gets an empty filter array, so switching away removes the
            // latin-only check installed above.
            if (checkedPos != 0){
                fragmentBalans.etWallet.setFilters(new InputFilter[]{});
            }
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
        final String model = walletModels.get(position);
        if (model != null) viewHolder.name.setText("  " + model);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setSelection receives the previous checkedPos because the assignment comes after
                // it. The closed view shows the new position once notifyDataSetChanged redraws it.
                spinner.setSelection(checkedPos);
                hideSpinnerDropDown(spinner);
                checkedPos = position;
                notifyDataSetChanged();
                // Clears the typed text so an address entered for the previous wallet does not
                // carry over.
                fragmentBalans.etWallet.setText("");
                fragmentBalans.etWallet.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                switch (checkedPos) {
                    case 0:
                        Prefs.setSelectedWalletNew(context, 0);
                        clearCurrencyAdapter(false);
                        fragmentBalans.tvAddressValue.setText(R.string.balans_enter_wallet);
                            fragmentBalans.etWallet.setMaxEms(16);


                        break;
                    case 1:
                        Prefs.setSelectedWalletNew(context, 1);
                        clearCurrencyAdapter(true);
                        fragmentBalans.tvAddressValue.setText(R.string.balans_enter_phone);
                            fragmentBalans.etWallet.setMaxEms(16);


                        break;
                    case 2:
                        Prefs.setSelectedWalletNew(context, 2);
                        fragmentBalans.etWallet.setMaxEms(36);
                        fragmentBalans.tvAddressValue.setText(R.string.balans_enter_steam);
                        clearCurrencyAdapter(false);
                        break;
                    case 3:
                        Prefs.setSelectedWalletNew(context, 3);
                        fragmentBalans.tvAddressValue.setText(R.string.balans_enter_wot);
                        fragmentBalans.etWallet.setMaxEms(36);
                        clearCurrencyAdapter(false);
                        break;
                    case 4:
                        Prefs.setSelectedWalletNew(context, 4);
                        fragmentBalans.tvAddressValue.setText(R.string.balans_enter_wow);
                        fragmentBalans.etWallet.setMaxEms(36);
                        clearCurrencyAdapter(false);
                        break;
                    // Positions beyond 4 show the cash label and do not update the stored wallet
                    // in Prefs.
                    default:
                        fragmentBalans.tvAddressValue.setText(R.string.balans_enter_cash);
                        fragmentBalans.etWallet.setMaxEms(16);
                        clearCurrencyAdapter(false);
                        break;
                }
            }
        });
        return convertView;
    }

    /**
     * Replaces the currency list with a single entry. Phone with country 2 gives ["UAH"], phone
     * with any other country gives ["RUR"], and non-phone gives ["RUR"]. The currency adapter's
     * checkedPos must then be 0, or its getView cannot find an item.
     */
    private void clearCurrencyAdapter(boolean isMobile){
        mCurrencyAdapterBalance.clearCurrencies();
        Log.d(TAG, "country CODE: " + Prefs.getCountry(context));
        if (isMobile == true){
            if(Prefs.getCountry(context) == 2){
                mCurrencyAdapterBalance.addCurrencyModel("UAH");
            }else{
                mCurrencyAdapterBalance.addCurrencyModel("RUR");
            }
        }else {
            mCurrencyAdapterBalance.addCurrencyModel("RUR");
        }
        mCurrencyAdapterBalance.notifyDataSetChanged();
    }

    /**
     * Same reflective popup close as in CurrencyAdapterBalance; failures are printed and the
     * drop-down stays open.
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
     * Stored in each drop-down row's tag for reuse; flag is never assigned here.
     */
    public class ViewHolder {
        TextView name;
        ImageView flag;

    }

}
