/*
 * Shows the user's stored balance next to a withdrawal form, checks that form when the withdraw
 * button is tapped, and sends a money-out request built from the wallet type, currency, sum,
 * wallet and password. onViewCreated binds the views. onActivityCreated then fills both spinners,
 * limits the sum field to digits, compiles the phone patterns, wires the clicks, shows the stored
 * balance and asks the server for course and fee data. The course reply fills the
 * convertible-amount line and the public fee strings, and selectFeeByPosition later rewrites that
 * line. Replies to the money-out request reach onGetResponse, which asks for fresh counts on
 * success and then stores and shows the new balance, all gated by isShown.
 */
package com.ixdevia.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.CurrencyAdapterBalance;
import com.ixdevia.app.adapter.WalletAdapterBalance;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.entity.Currency;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.PaySystemModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.google.android.gms.analytics.HitBuilders;
import com.material.widget.PaperButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves both as a JSONObject loader callback and as the receiver of onGetResponse replies. The
 * withdraw flow goes through onGetResponse, while onLoadFinished only ever reports errors.
 */
public class FragmentBalans extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    private EditText etSumm;
    private EditText etPassword;
    private ImageView ivHistory;
    private PaperButton pbWithDraw;
    private TextView balance;
    private Spinner spWallet;
    private Spinner spCurrency;
    /**
     * Holds a phone number for wallet type 1 and an email for types 3 and 4, as the withdraw
     * checks require; its text is sent untrimmed.
     */
    public EditText etWallet;
    private WalletAdapterBalance walletAdapter;
    private CurrencyAdapterBalance currencyAdapter;
    private ArrayList<PaySystemModel> paySystemModels;
    private ArrayList<String> wallets;
    private ArrayList<String> currency;
    private ArrayList<Currency> currencies;
    /**
     * Shows the balance converted into RUR or UAH; initCourse and selectFeeByPosition both
     * overwrite it.
     */
    public TextView tvCours;
    /**
     * Hold the raw rate from the course reply only briefly; initCourse replaces each with the
     * stored balance times that rate, formatted to two decimals. Both are null until that reply is
     * parsed.
     */
    private String uahCours;
    private String rurCours;
    private ProgressView pvLoader;
    private InfoDialogData dialogData;
    /**
     * Fee strings from the tax object of the course reply, each an integer followed by " %", so 3
     * becomes "3 %"; null until that reply is parsed.
     */
    public String yandexFee;
    public String wmFee;
    public String uaFee;
    public String ruPhoneFee;
    /**
     * Compiled in initPatterns, which onActivityCreated runs before any withdraw click can reach
     * the phone checks.
     */
    private Pattern ukrMobPattern;
    private Pattern rurMobPattern;
    public TextView tvDescription;
    public TextView tvAddressValue;
    private boolean isUkraineMode;
    public static final String TAG = "FragmentBalans";
    /**
     * Loader id matched in onLoadFinished, whose success branch for it does nothing.
     */
    public static final int LOADER_GET_REF = 0x12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balans, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only lookups happen here; the spinners, filter and listeners that use these views are
        // set up in onActivityCreated, which runs later.
        spWallet = (Spinner) view.findViewById(R.id.sp_wallet_pick);
        spCurrency = (Spinner) view.findViewById(R.id.sp_currency_pick);
        etSumm = (EditText) view.findViewById(R.id.et_summ);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        ivHistory = (ImageView) view.findViewById(R.id.balance_history);
        pbWithDraw = (PaperButton) view.findViewById(R.id.withdraw);
        balance = (TextView) view.findViewById(R.id.tv_balance);
        tvCours = (TextView) view.findViewById(R.id.tv_cur_cours);
        pvLoader = (ProgressView) view.findViewById(R.id.prgb_main);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        tvAddressValue = (TextView) view.findViewById(R.id.tv_address_value);
        etWallet = (EditText) view.findViewById(R.id.et_wallet);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs spinners bound in onViewCreated, so it cannot move ahead of that callback.
        initSpinners();
        getActivity().setTitle(getString(R.string.title_balans));
        Log.d(TAG, "getCountry: " + Prefs.getCountry(getActivity()));

        // Replaces any filters set in the layout, so the sum never holds a sign, decimal point or
        // grouping separator and always parses as a whole number.
        etSumm.setFilters(new InputFilter[]{filter});
        initPatterns();

        ivHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentBalanceHistory(), "FragmentBalanceHistory").addToBackStack(null).commit();
            }
        });
        pbWithDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on every tap, before validation, so onGetResponse handles the replies that
                // follow; only the getCounts reply clears it again.
                isShown = true;
                // The empty check must come first. Every later branch reads this text as a
                // BigInteger, which throws on an empty string. The input filter already keeps the
                // field to digits only, and a BigInteger takes any number of them.
                if (etSumm.getText().toString().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.AlertSum)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (new BigInteger(etSumm.getText().toString()).doubleValue() < 21 &&
                        Prefs.getSelectedWalletNew(context) == 3) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.wot_min_sum)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (new BigInteger(etSumm.getText().toString()).doubleValue() < 11 &&
                        Prefs.getSelectedWalletNew(context) == 2) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.steam_min_sum)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (new BigInteger(etSumm.getText().toString()).doubleValue() < 2 &&
                        Prefs.getSelectedWalletNew(context) == 4) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.wow_min_su)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (new BigInteger(etSumm.getText().toString()).doubleValue() <= 1) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.urk_min_sum)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (etWallet.getText().toString().trim().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.AlertWallet)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (Prefs.getSelectedWalletNew(context) == 1 &&
                        spCurrency.getSelectedItem() == "UAH" &&
                        !isValidUkrMob(etWallet.getText().toString().trim())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.alert_phone)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (Prefs.getSelectedWalletNew(context) == 1 &&
                        spCurrency.getSelectedItem() == "RUR" &&
                        !isValidRurMob(etWallet.getText().toString().trim())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.alert_phone)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if ((Prefs.getSelectedWalletNew(context) == 3 ||
                        Prefs.getSelectedWalletNew(context) == 4) &&
                        !isValidEmailAddress(etWallet.getText().toString().trim())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.alert_invalid_email_format)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (etPassword.getText().toString().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setMessage(R.string.AlertPassword)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else  {
                    // Only the last branch sends anything, and only when the connection flag is
                    // set; every earlier branch shows one alert and stops.
                    if (interntOn) {
                        initLoader();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.Alert)
                                .setMessage(R.string.need_internet_connection)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        // The stored balance shows at once, while the course request completes later in its
        // callback.
        initInfo();
        initCourse();
    }


    /**
     * matches() must cover the whole string: a plus sign, the country code and a fixed count of
     * digits, with no spaces or dashes, so +380 50 123 4567 fails.
     */
    private void initPatterns() {
        ukrMobPattern = Pattern.compile("[+]380\\d{9}");
        rurMobPattern = Pattern.compile("[+]7\\d{10}");
    }

    private boolean isValidUkrMob(String number) {
        Matcher matcher = ukrMobPattern.matcher(number);
        return matcher.matches();
    }

    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }


    private boolean isValidRurMob(String number) {
        Matcher matcher = rurMobPattern.matcher(number);
        return matcher.matches();
    }

    /**
     * Sends the getCours request through requestHelperRetrofit and also posts action getCourse
     * with auth and lang directly; the callback below parses only the reply to the direct post.
     */
    private void initCourse() {
        RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();

        requestHelperRetrofit.getCours(auth);
        // The map is sized for six entries but holds three; the same map is saved through Prefs
        // before sending.
        Map<String, String> params = new HashMap<String, String>(6);
        params.put("action", "getCourse");
        params.put("auth",auth);
        params.put("lang",getLangById());
        Prefs.setSaveParams(context, params);
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        // A failure is ignored, leaving the amount line and the fee strings as they were.
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Parses the body text joined by getResponseBody; an empty string makes the
                // JSONObject constructor throw into the catch below.
                String resp = getResponseBody(response);

                try {
                    // Any missing key, bad number or bad JSON jumps to the catch, so fields
                    // assigned before the failure keep their new values and later ones stay
                    // unchanged.
                    JSONObject origin = new JSONObject(resp);
                    JSONObject course = origin.getJSONObject("course");
                    uahCours = course.optString("uah");
                    rurCours = course.optString("rur");
                    DecimalFormat df = new DecimalFormat("0.00");
                    // the stored balance may use a locale comma as decimal separator
                    uahCours = df.format(Double.parseDouble(Prefs.getMyMoney(context).replace(",", ".")) * Double.parseDouble(uahCours));
                    rurCours = df.format(Double.parseDouble(Prefs.getMyMoney(context).replace(",", ".")) * Double.parseDouble(rurCours));

                    // Only country 2 together with wallet type 2 shows the UAH amount; every other
                    // combination shows RUR.
                    if (Prefs.getCountry(context) == 2 &&
                            Prefs.getSelectedWalletNew(context) == 2) {
                        tvCours.setText(String.format("%s %s %s", getString(R.string.tv_allow_to_exchange), uahCours, "UAH"));
                    } else {
                        tvCours.setText(String.format("%s %s %s", getString(R.string.tv_allow_to_exchange), rurCours, "RUR"));
                    }

                    // getInt throws when a fee key is missing, which ends parsing at that key; a
                    // value of 2 becomes "2 %".
                    JSONObject tax = origin.getJSONObject("tax");
                    yandexFee = tax.getInt("yandex")+" %";
                    wmFee = tax.getInt("wm")+" %";
                    uaFee= tax.getInt("phone_ua")+" %";
                    ruPhoneFee= tax.getInt("phone_ru")+" %";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Positions 0 and 1 and any other value show the RUR amount, and only position 2 shows UAH;
     * each position sets its own commission text. Before the course reply arrives, both amounts
     * are null and %s prints them as null.
     */
    public void selectFeeByPosition(int position) {
        switch (position) {
            case 0:
                tvDescription.setText(getActivity().getResources().getString(R.string.web_money_comission));
                tvCours.setText(String.format("%s %s %s", getString(R.string.tv_allow_to_exchange), rurCours, "RUR"));
                break;
            case 1:
                tvDescription.setText(getActivity().getResources().getString(R.string.mob_rur_comission));
                tvCours.setText(String.format("%s %s %s", getString(R.string.tv_allow_to_exchange), rurCours, "RUR"));
                break;
            case 2:
                tvDescription.setText(getActivity().getResources().getString(R.string.mob_uah_comission));
                tvCours.setText(String.format("%s %s %s", getString(R.string.tv_allow_to_exchange), uahCours, "UAH"));
                break;
            default:
                tvDescription.setText(getActivity().getResources().getString(R.string.mob_rur_comission));
                tvCours.setText(String.format("%s %s %s", getString(R.string.tv_allow_to_exchange), rurCours, "RUR"));
        }
    }


    /**
     * Appends lines without separators, so line breaks are dropped, which still leaves JSON
     * parseable. After an IOException it returns whatever was read so far, possibly nothing, and
     * the finally block closes the reader if it was opened.
     */
    public String getResponseBody(Response response){
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {

            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
    /**
     * Language 0 maps to ru and 1 to en; any other value leaves res empty, and that is what gets
     * sent as lang.
     */
    private String getLangById() {
        String res = "";
        switch (Prefs.getLanguage(context)) {
            case 0:
                res = "ru";
                break;
            case 1:
                res = "en";
                break;
        }
        return res;
    }

    /**
     * Accepts 10 to 13 characters starting with +7 or +3. +79991234567 has 12 characters and
     * passes, while 89991234567 fails the prefix test.
     */
    private boolean validFieldsPhone(String s){
        boolean res = true;

        if(s.length() < 10){
            res = false;
        }
        if(s.length() > 13){
            res = false;
        }
        if(!(s.startsWith("+7")) && !(s.startsWith("+3"))){
            res = false;
        }
        return res;
    }
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The comma replacement lets a stored value like "12,50" parse; a non-numeric stored value
     * makes parseDouble throw. Unlike the getCounts update, this adds the currency suffix.
     */
    private void initInfo() {
        DecimalFormat df = new DecimalFormat("0.00");
        String formatted = df.format(Double.parseDouble(Prefs.getMyMoney(getActivity()).replace(",",".")));
        balance.setText(formatted + " " + context.getString(R.string.currency));
    }

    /**
     * Maps wallet type to payment id as 0 to 1, 1 to 5, 2 to 6, 3 to 7 and 4 to 8; any other type
     * leaves it empty. The request carries the raw wallet, sum and password text, and its reply
     * arrives in onGetResponse.
     */
    private void initLoader() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("try withdraw money").build());
        String payID = "";
        if (Prefs.getSelectedWalletNew(context) == 0) {
            payID = "1";
        } else if (Prefs.getSelectedWalletNew(context) == 1) {
            payID = "5";
        } else if (Prefs.getSelectedWalletNew(context) == 2) {
            payID = "6";
        } else if (Prefs.getSelectedWalletNew(context) == 3) {
            payID = "7";
        } else if (Prefs.getSelectedWalletNew(context) == 4) {
            payID = "8";
        }
        requestHelperRetrofit.outputMoney(auth, etWallet.getText().toString(), Prefs.getSelectedCurrency(context), payID, etSumm.getText().toString(), etPassword.getText().toString());
        // Keeps spinning until onGetResponse stops it on the next reply.
        pvLoader.start();
        // Cleared only after the request has taken the text, so a retry needs the password typed
        // again.
        etPassword.setText("");
    }

    /**
     * Wallet names follow the order of the stored pay system models; a null list leaves the wallet
     * spinner empty. The currency list starts empty and is shared with the currency adapter.
     */
    private void initSpinners() {
        wallets = new ArrayList<>();
        currency = new ArrayList<>();

        currencies = Prefs.getCurrencies(getActivity()).getCurrencies();
        paySystemModels = Prefs.getPayModelSystems(getActivity()).getPaySystemModels();

        if (paySystemModels != null) {
            for (PaySystemModel model : paySystemModels) {
                wallets.add(model.getName());
            }
        }
        // Must be built before the wallet adapter, which receives it.
        currencyAdapter = new CurrencyAdapterBalance(currency, 0, getActivity(), spCurrency, this);
        walletAdapter = new WalletAdapterBalance(wallets, Prefs.getSelectedWalletNew(getActivity()), getActivity(), spWallet, this, currencyAdapter, isUkraineMode);

        spWallet.setAdapter(walletAdapter);
        spCurrency.setAdapter(currencyAdapter);
    }

    /**
     * Stops the loader for every reply but acts only while isShown is true. A reply with errors_
     * shows every error description in one dialog, one per line, after trimming the final newline.
     * A successful outputMoney reply requests getCounts and shows the success alert; the getCounts
     * reply clears isShown and stores the rating and money.
     */
    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        pvLoader.stop();
        if (isShown) {
            if (data.has("errors_")) {
                ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
                if (errorModels != null) {
                    String errors = "";
                    for (ErrorModel model : errorModels) {
                        errors += model.getDescription() + "\n";
                    }
                    InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), errors.trim(), android.R.drawable.ic_dialog_info);
                    showError(dialogData);
                }
            } else {
                switch (type) {
                    case outputMoney:
                        requestHelperRetrofit.getCounts(auth);
                        isShown = true;
                        // getActivity() returns null once the fragment is detached, and the
                        // NullPointerException that would cause while building the alert is caught
                        // and dropped.
                        try {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.Alert)
                                    .setMessage(R.string.AlertBalans)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        } catch (NullPointerException e) {
                        }
                        break;
                    case getCounts:
                        isShown = false;
                        try {
                            // Any missing rating or money key throws JSONException, so nothing
                            // after the failing read is stored.
                            JSONObject origin = new JSONObject(data.toString());
                            Prefs.setMyRate(context, origin.getInt("rating"));
                            DecimalFormat df = new DecimalFormat("0.00");
                            // 12.5 formats as "12.50"; that string goes to Prefs and, without the
                            // currency suffix, to the balance view.
                            String formatted = df.format(origin.getDouble("money"));
                            Prefs.setMyMoney(context, formatted);
                            balance.setText(formatted);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * onGetResponse ignores every reply while this is false.
     */
    private boolean isShown = false;
    /**
     * Rejects a whole insertion if any character is not a digit: returning an empty string drops
     * the change, and returning null keeps it. Pasting 12a3 inserts nothing, while pasting 123
     * inserts all of it; deletions pass because their source range is empty.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }

            return null;
        }
    };

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // The request to run is read from args by RequestLoader.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // Error replies show every description in one dialog, one per line; a reply without
        // errors_ triggers nothing, because the only matched id has an empty branch.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null) {
                String errors = "";
                for (ErrorModel model : errorModels) {
                    errors += model.getDescription() + "\n";
                }
                dialogData = new InfoDialogData(getString(R.string.error), errors.trim(), android.R.drawable.ic_dialog_info);
                showError(dialogData);
            }
        } else {
            int id = loader.getId();
            switch (id) {
                case LOADER_GET_REF:
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard from whichever view holds focus before the views are torn down; with
        // no focused view there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDestroyView();
    }
}
