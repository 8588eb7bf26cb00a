/*
 * Runs the options screen for the signed-in user: it shows and edits settings for push, adult
 * content, email frequency, categories and language, plus refused and approved counters, logout
 * and a login-streak dialog. Each toggle reads the user from the local database, changes one field
 * and writes it back at once, while saveChanges cleans up the category list and sends every
 * setting to the server. Server replies come back through onGetResponse and are handled by request
 * type; the getUser reply replaces the shared static userModel and runs the init methods again.
 * onViewCreated must bind the views before onActivityCreated's init methods use them.
 */
package com.ixdevia.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.LoginActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.adapter.AdapterOptionsCategory;
import com.ixdevia.app.adapter.AdapterSpinnerLanguage;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.dialog.DialogAction;
import com.ixdevia.app.entity.CountsModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.MyGridView;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.google.gson.Gson;
import com.material.widget.PaperButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentOptions extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Key in the GCM preferences file for the versionCode saved with the registration id;
     * getGcmRegistrationId compares it with the running version.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Key in the same preferences file for the stored GCM registration id, which logout sends to
     * the server.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String CANONICAL_NAME = "FragmentOptions";
    public static final String TAG = "FragmentOptions";

    private RelativeLayout rlDaily;
    private RadioButton rbDaily;

    private RelativeLayout rlWeakly;
    private RadioButton rbWeakly;

    private RelativeLayout rlMonthly;
    private RadioButton rbMonthly;

    private RelativeLayout rlNotRecieve;
    private RadioButton rbNotRecieve;

    private TextView tvVersion;

    private RelativeLayout rlPushEnable;
    private TextView tvPushEnable;

    private RelativeLayout rlAdultEnable;
    private TextView tvAdultEnable;

    private MyGridView myGridView;

    private TextView tvRefused;
    private PaperButton pbRefused;
    private TextView tvConfirmed;
    private PaperButton pbConfirmed;

    private Spinner spLanguage;

    private LinearLayout llLogout;
    private LinearLayout llHonors;

    private PaperButton pbSaveSettings;
    /**
     * Set only inside getLastEnter, from the App instance, just before the last_enter request is
     * built.
     */
    private RestAdapter restAdapter;
    /**
     * When true, a successful saveSettings reply recreates the host activity. Nothing in this
     * class sets it apart from setRestartActivity.
     */
    private boolean restartActivity;

    private AppCompatActivity appCompatActivity;

    public void setRestartActivity(boolean restartActivity) {
        this.restartActivity = restartActivity;
    }

    /**
     * Starts true in onActivityCreated and turns false in the logout reply, so saveChanges stops
     * writing or posting once the local user data has been dropped.
     */
    private boolean isNeedToSaveSettings;
    Handler handler = new Handler();
    /**
     * Builds the category grid later; onActivityCreated posts it with a 3000 ms delay when the
     * fragment is being restored from saved state.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            initCategory();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the host activity to include this fragment in its options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout's root is not attached here and its layout_
        // attributes are not resolved against a container; the returned view is added by the
        // fragment manager.
        return inflater.inflate(R.layout.fragment_options, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rlDaily = (RelativeLayout) view.findViewById(R.id.rl_notif_daily);
        rbDaily = (RadioButton) view.findViewById(R.id.rb_notif_daily);

        rlWeakly = (RelativeLayout) view.findViewById(R.id.rl_notif_weakly);
        rbWeakly = (RadioButton) view.findViewById(R.id.rb_notif_weakly);

        rlMonthly = (RelativeLayout) view.findViewById(R.id.rl_notif_monthly);
        rbMonthly = (RadioButton) view.findViewById(R.id.rb_notif_monthly);

        rlNotRecieve = (RelativeLayout) view.findViewById(R.id.rl_notif_not_recieve);
        rbNotRecieve = (RadioButton) view.findViewById(R.id.rb_notif_not_recieve);

        tvVersion = (TextView) view.findViewById(R.id.tv_version);

        rlPushEnable = (RelativeLayout) view.findViewById(R.id.rl_push_enable);
        tvPushEnable = (TextView) view.findViewById(R.id.tv_push_enable);

        rlAdultEnable = (RelativeLayout) view.findViewById(R.id.rl_adult_enable);
        tvAdultEnable = (TextView) view.findViewById(R.id.tv_adult_enable);

        myGridView = (MyGridView) view.findViewById(R.id.mgvOptionsMain);

        tvRefused = (TextView) view.findViewById(R.id.tv_refused);
        pbRefused = (PaperButton) view.findViewById(R.id.pb_refused);

        tvConfirmed = (TextView) view.findViewById(R.id.tv_confirmed);
        pbConfirmed = (PaperButton) view.findViewById(R.id.pb_confirmed);

        spLanguage = (Spinner) view.findViewById(R.id.sp_language);

        llLogout = (LinearLayout) view.findViewById(R.id.logout);
        llHonors = (LinearLayout) view.findViewById(R.id.ll_honors);

        pbSaveSettings = (PaperButton) view.findViewById(R.id.pb_save_settings);
        // Saves first and then shows the notice right away, so the dialog appears before the
        // server answers saveSettings.
        pbSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Alert)
                        .setMessage(R.string.AlertOptions)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int who) {
                            }
                        }).show();
            }
        });

        // Closes the sliding menu if it is still open when this screen is shown. The cast assumes
        // the host is MainActivitySlidingMenu.
        if (((MainActivitySlidingMenu) getActivity()).getSlidingMenu().isMenuShowing()) {
            ((MainActivitySlidingMenu) getActivity()).getSlidingMenu().toggle();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before initLanguageSelector, which hands this activity to the spinner
        // adapter, and before any logout or saveSettings reply uses it.
        appCompatActivity = ((MainActivitySlidingMenu) getActivity());
        isNeedToSaveSettings = true;
        // Draws the toggles from the current static userModel, so userModel must already be
        // non-null here. The getUser reply below draws them again with server data.
        initNotif();

        initClearingList(context);
        initLanguageSelector(context);
        initLogout();
        initHonors();
        initLoader();

        // Fetches the server copy of the user; the reply arrives in onGetResponse under getUser
        // and rebuilds the screen from it.
        requestHelperRetrofit.getUser(auth, 0L, null);


        // On a restore the category grid is built 3 seconds later through the handler; on a first
        // creation it is built at once.
        if (savedInstanceState != null) {
            handler.postDelayed(runnable, 3000);
        } else {
            initCategory();
        }

        // Shows "Version 1.74" from a fixed string, not from the package's version name.
        initVersionName(tvVersion);
    }

    private void initHonors() {
        llHonors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the honors row starts the last_enter request; the getUser reply does not
                // attach this listener again.
                getLastEnter();
            }
        });
    }

    /**
     * Falls back to the database user when the cached one has no auth token. A reply containing
     * last_enter opens DialogAction with the streak length, unless the screen was left first.
     */
    private void getLastEnter() {
        if (userModel.getAuth() == null) {
            userModel = UserModel.getUserFromDatabase(context);
        }

        // The REST adapter is owned by the App object; ApiPostSimple posts the params map as a
        // plain form request.
        restAdapter = ((App) context.getApplicationContext()).getRestAdapter();
        Map<String, String> params = new HashMap<>();
        params.put("action", "last_enter");
        params.put("auth", userModel.getAuth());
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Reads the raw body as text, because this endpoint's reply is parsed by hand
                // rather than through a model class.
                String resp = getResponseBody(response);
                Log.d(TAG, "resp = " + resp);
                try {
                    JSONObject jsonObject = new JSONObject(resp);

                    // isAdded() keeps a reply that arrives after the user has left the screen from
                    // reaching getActivity() and showing the dialog on a detached fragment.
                    if(jsonObject.has("last_enter") && isAdded()) {
                        // The server sends seconds; the multiplication by 1000 below converts them
                        // to the milliseconds Calendar expects, e.g. 1500000000 becomes
                        // 1500000000000.
                        long last_enter = jsonObject.getLong("last_enter");
                        // optInt returns 0 when strike_days is missing or not a number, and that
                        // case then falls into the count_days == 0 branch.
                        int count_days = jsonObject.optInt("strike_days");

                        //последний вход
                        Calendar lastEnter = Calendar.getInstance();
                        lastEnter.clear();
                        lastEnter.setTimeInMillis(last_enter * 1000);

                        //текущее время
                        Calendar currentTime = Calendar.getInstance();
                        currentTime.clear();
                        currentTime.setTimeInMillis(new Date().getTime());

                        //если сегодня время был вход, то отслеживаем это как первый день
                        if(count_days == 0){
                            // A zero streak is shown as day 1, so the dialog never displays a
                            // zero-day count.
                            count_days = 1;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("count_days", count_days);
                        DialogAction action = new DialogAction();
                        action.setArguments(bundle);
                        // DialogAction reads the streak from the count_days argument; "dsg" is the
                        // fragment manager tag it is shown under.
                        action.show(getActivity().getSupportFragmentManager(), "dsg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Only closes any loader dialog; no error message is shown for a failed last_enter
                // request.
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Joins the body lines without separators, so a body of "a\nb" comes back as "ab". On an
     * IOException it returns whatever was read before the failure, possibly an empty string, and
     * callers then fail to parse it as JSON.
     */
    public String getResponseBody(Response response) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally so the stream is released even when reading fails part
            // way through.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private void initVersionName(TextView tvVersion) {
        String versionName = "1.74";

        tvVersion.setText("Version " + versionName);
    }

    private void initLoader() {
        // Requests the refused and approved totals; the reply is handled in onGetResponse under
        // getListCounts, which updates Prefs and both labels.
        requestHelperRetrofit.getListCounts(auth);
    }

    private void initLogout() {
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.warning)
                        .setMessage(R.string.warning_exit)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the auth token together with the GCM id, which is an empty
                                // string when no id is stored or the app version has changed.
                                // Local data is cleared only when the logout reply arrives.
                                requestHelperRetrofit.logout(userModel.getAuth(), getGcmRegistrationId(context));
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    private void initNotif() {

        // ПОДКЛЮЧЕНО ЛИ PUSH УВЕДОМЛЕНИЕ
        if (userModel.getSettingsPush() == 0) {
            tvPushEnable.setText(context.getString(R.string.options_off));
        } else {
            tvPushEnable.setText(context.getString(R.string.options_on));
        }

        rlPushEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler reloads the user from the database before flipping a field, so
                // changes made by other handlers are not overwritten by a stale copy; the reloaded
                // user also replaces the shared userModel.
                userModel = UserModel.getUserFromDatabase(context);
                if (userModel.getSettingsPush() == 0) {
                    userModel.setSettingsPush(1);
                    tvPushEnable.setText(context.getString(R.string.options_on));
                } else {
                    userModel.setSettingsPush(0);
                    tvPushEnable.setText(context.getString(R.string.options_off));
                }
                UserModel.updateUserInDatabase(context, userModel);
            }
        });

        // ВКЛЮЧЕН ЛИ 18+ ПРОФИЛЬ
        initAdult();

        // Marks the radio button matching the stored email setting before any click handler is
        // attached.
        recountRadioButton();
        // The row and its radio button both get a handler for every option, so a tap on either
        // stores the same value. The codes are 0 daily, 1 weekly, 2 monthly and 3 for no mail.
        rlDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(0);
                UserModel.updateUserInDatabase(context, userModel);
                // recountRadioButton reads the userModel that was just reloaded and changed, so
                // exactly one of the four buttons ends up checked.
                recountRadioButton();
            }
        });

        rbDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(0);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });

        rlWeakly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(1);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });

        rbWeakly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(1);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });

        rlMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(2);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });

        rbMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(2);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });

        rlNotRecieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(3);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });

        rbNotRecieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                userModel.setSettingsEmail(3);
                UserModel.updateUserInDatabase(context, userModel);
                recountRadioButton();
            }
        });


    }

    /**
     * Works like the push toggle: any nonzero adult value shows as on, and a click stores the
     * opposite 0 or 1 and writes it to the database immediately.
     */
    private void initAdult() {
        if (userModel.getSettingsAdult() == 0) {
            tvAdultEnable.setText(context.getString(R.string.options_off));
        } else {
            tvAdultEnable.setText(context.getString(R.string.options_on));
        }

        rlAdultEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userModel = UserModel.getUserFromDatabase(context);
                if (userModel.getSettingsAdult() == 0) {
                    userModel.setSettingsAdult(1);
                    tvAdultEnable.setText(context.getString(R.string.options_on));
                } else {
                    userModel.setSettingsAdult(0);
                    tvAdultEnable.setText(context.getString(R.string.options_off));
                }
                UserModel.updateUserInDatabase(context, userModel);
            }
        });
    }

    /**
     * The adapter is attached only when the user has a category list. It is built from the context
     * alone, not from that list.
     */
    private void initCategory() {
        if (userModel.getSettingsCategory() != null) {
            myGridView.setAdapter(new AdapterOptionsCategory(context));
        }
    }

    /**
     * The mode goes to the server as a decimal string; the refused list uses 3 and the confirmed
     * list uses 2, so resetList(3) sends "3".
     */
    private void resetList(int mode) {
        requestHelperRetrofit.resetList(auth, mode + "");
    }

    /**
     * Fills both counters from Prefs first; the getListCounts reply may then overwrite them with
     * server values.
     */
    private void initClearingList(final Context context) {
        tvRefused.setText("" + Prefs.getRefusedCount(context));
        tvConfirmed.setText("" + Prefs.getApprovedCount(context));

        pbRefused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a nonzero count the user has to confirm the reset. With a count of 0 only
                // an informational alert is shown and no request is sent.
                if (Prefs.getRefusedCount(context) != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Alert)
                            .setMessage(R.string.AlertSure)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The label and Prefs are set to zero before the server
                                    // confirms the reset; the resetList reply is only logged.
                                    tvRefused.setText("0");
                                    Prefs.setRefusedCount(context, 0);
                                    resetList(3);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Alert)
                            .setMessage(R.string.AlertRefused)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int who) {
                                }
                            }).show();
                }
            }
        });

        pbConfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the refused button, but for the approved counter and list mode 2.
                if (Prefs.getApprovedCount(context) != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Alert)
                            .setMessage(R.string.AlertSure)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    tvConfirmed.setText("0");
                                    Prefs.setApprovedCount(context, 0);
                                    resetList(2);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Alert)
                            .setMessage(R.string.AlertApproved)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int who) {
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Builds the language list with Russian first and English second. The adapter also receives
     * this fragment, so it can call back into it.
     */
    public void initLanguageSelector(Context context) {
        ArrayList<String> listOfLanguages = new ArrayList<>();
        listOfLanguages.add(context.getString(R.string.options_russian));
        listOfLanguages.add(context.getString(R.string.options_english));

        spLanguage.setAdapter(new AdapterSpinnerLanguage(appCompatActivity, listOfLanguages, this));
    }

    /**
     * Checks the button for email codes 0 to 3 and clears the other three. Any other value leaves
     * all four buttons as they were.
     */
    private void recountRadioButton() {
        switch (userModel.getSettingsEmail()) {
            case 0:
                rbDaily.setChecked(true);

                rbWeakly.setChecked(false);
                rbMonthly.setChecked(false);
                rbNotRecieve.setChecked(false);
                break;
            case 1:
                rbWeakly.setChecked(true);

                rbDaily.setChecked(false);
                rbMonthly.setChecked(false);
                rbNotRecieve.setChecked(false);
                break;
            case 2:
                rbMonthly.setChecked(true);

                rbDaily.setChecked(false);
                rbWeakly.setChecked(false);
                rbNotRecieve.setChecked(false);
                break;
            case 3:
                rbNotRecieve.setChecked(true);

                rbDaily.setChecked(false);
                rbWeakly.setChecked(false);
                rbMonthly.setChecked(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void saveChanges() {
        if (isNeedToSaveSettings) {
            // Rereads the user so that toggles already written to the database are included; if no
            // user is stored, nothing is saved or sent.
            userModel = UserModel.getUserFromDatabase(context.getApplicationContext());
            if (userModel != null && userModel.getSettingsCategory() != null) {

                // The HashSet removes duplicate category ids and the sort then puts them in order.
                // For example [5, 2, 5, 1] is stored as [1, 2, 5].
                HashSet<Integer> integersHashSet = new HashSet<>();
                ArrayList<Integer> integerArrayList = new ArrayList<>();

                integerArrayList.addAll(userModel.getSettingsCategory());
                integersHashSet.addAll(userModel.getSettingsCategory());

                integerArrayList.clear();
                integerArrayList.addAll(integersHashSet);

                Collections.sort(integerArrayList, new SortedCategory());

                userModel.setSettingsCategory(integerArrayList);
                userModel.setSettingsEmail(userModel.getSettingsEmail());
                userModel.setSettingsPush(userModel.getSettingsPush());

                // Prefs language 0 becomes "ru" and 1 becomes "en"; any other value sends an empty
                // language string.
                String lang = "";
                int langValue = Prefs.getLanguage(context);
                if (langValue == 0) {
                    lang = "ru";
                } else if (langValue == 1) {
                    lang = "en";
                }

                userModel.setSettingsLanguage(lang);

                // The cleaned settings are written to the local database first and then posted.
                // The reply comes back under saveSettings and can trigger an activity restart.
                UserModel.updateUserInDatabase(context, userModel);
                requestHelperRetrofit.saveSettings(userModel.getAuth(), userModel.getSettingsEmail(), userModel.getSettingsPush(), userModel.getSettingsLanguage(), userModel.getSettingsCategory(), userModel.getSettingsAdult());
            }
        }
    }


    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject json) {
        // Each case handles the reply for one RequestHelper request type; types not listed are
        // ignored.
        switch (type) {
            case saveSettings:
                Log.d(TAG, "LOADER SETTINGS = " + json);
                if (restartActivity) {
                    appCompatActivity.recreate();
                }
                break;
            case logout:
                // Turns off later saves so that saveChanges cannot post settings for a user whose
                // data is being deleted below.
                isNeedToSaveSettings = false;

                UserModel.dropDatabase(context);
                CountsModel.dropDatabase(context);

                // Clears every entry in the "authStatus" preferences, not just a single key.
                SharedPreferences preferences = context.getSharedPreferences("authStatus", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.apply();

                // finish() sits in finally, so the options activity is closed even if starting
                // LoginActivity throws.
                try {
                    Intent intent = new Intent(appCompatActivity, LoginActivity.class);
                    appCompatActivity.startActivity(intent);
                } finally {
                    appCompatActivity.finish();
                }
                break;
            case getListCounts:
                Log.d(TAG, "LOADER LOADER_GET_LIST_COUNTS = " + json);

                try {
                    // Copies the reply into a new JSONObject through its string form. A
                    // non-integer value makes getInt throw JSONException, which is caught and
                    // stops the remaining updates.
                    JSONObject countObject = new JSONObject(json.toString());
                    // getActivity() is checked because the reply can arrive after the fragment is
                    // detached; "cancelled" feeds the refused counter and "approved" feeds the
                    // confirmed one.
                    if (countObject.has("cancelled") && getActivity() != null) {
                        Prefs.setRefusedCount(getActivity(), countObject.getInt("cancelled"));
                        tvRefused.setText("" + countObject.getInt("cancelled"));
                    }
                    if (countObject.has("approved") && getActivity() != null) {
                        Prefs.setApprovedCount(getActivity(), countObject.getInt("approved"));
                        tvConfirmed.setText("" + countObject.getInt("approved"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case resetList:
                Log.d(TAG, "LOADER_RESET_LIST = " + json);
                break;
            case getUser:
                try {
                    Gson gson = new Gson();
                    Log.d(TAG, "getUser = " + json);
                    // Gson maps the reply onto GetUserResponseModel, which converts it into a
                    // UserModel. A missing part surfaces as the NullPointerException caught below.
                    GetUserResponseModel getUserResponseModel = gson.fromJson(json.toString(), GetUserResponseModel.class);
                    UserModel userModel = getUserResponseModel.convertToUserModel(context);
                    // The auth token is taken from the stored user rather than from the reply, so
                    // the converted model keeps the token it had before.
                    userModel.setAuth(UserModel.getUserFromDatabase(context).getAuth());
                    Log.d(TAG, "getUserResponseModel.toString(): " + getUserResponseModel.toString());
                    Log.d(TAG, "userModel.toString(): " + userModel.toString());
                    UserModel.updateUserInDatabase(context, userModel);
                    // The local userModel shadows the static field, so the class name is used here
                    // to replace the shared copy the other methods read.
                    FragmentOptions.userModel = userModel;

                    // Runs the init methods again on the fresh user. This attaches new listeners
                    // in place of the old ones and sends another getListCounts request.
                    initNotif();
                    initCategory();
                    initClearingList(context);
                    initLanguageSelector(context);
                    initLogout();
                    initLoader();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // Every loader id gets a RequestLoader built from the args bundle.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> errors = RequestLoader.getErrors(data);
            if (errors != null) {
                if (errors.size() == 1) {

                }
            }
        } else {
            loader.getId();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    /**
     * Returns an empty string instead of null when no registration id is stored or the app version
     * has changed, so callers can send the result directly.
     */
    public String getGcmRegistrationId(Context context) {

        SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        assert registrationId != null;
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }


        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Opens the private preferences file named after LoginActivity's simple name through the host
     * activity rather than the context argument, so the fragment must be attached.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getActivity().getSharedPreferences(
                LoginActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Reads versionCode from the package manager. A missing package becomes an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sorts category ids in ascending order for saveChanges.
     */
    class SortedCategory implements Comparator<Integer> {

        @Override
        public int compare(Integer lhs, Integer rhs) {
            // Uses < and > instead of subtraction, so extreme ids such as Integer.MIN_VALUE
            // against Integer.MAX_VALUE cannot overflow into the wrong sign.
            return (lhs < rhs) ? -1 : ((lhs > rhs) ? 1 : 0);
        }
    }
}
