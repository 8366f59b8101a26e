package com.teltatra.basicinfo.locale;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.qua.QUAInfo;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferencesFactory;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.sys.DeviceUtils;
import com.teltatra.core.utils.text.StringUtils;
import com.tencent.common.manifest.EventEmiter;
import com.tencent.common.manifest.EventMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton holding the user's chosen language and country, with a fallback to the system locale,
 * the SIM's MCC and the SIM country ISO. It is also a BroadcastReceiver, so that other processes
 * of the same package pick up changes made in this one.
 */
public class LocaleInfoManager extends BroadcastReceiver {

    private static final String SP_KEY_LANGUAGE = "locale_language";
    private static final String SP_KEY_COUNTRY = "locale_country";
    private static final String SP_KEY_IMPORT_FROM_PHX = "locale_import_status";

    public static final String COUNTRY_CODE_UNKNOWN = "UNKNOWN";
    /**
     * Maps a mobile country code to a two-letter country code. Several codes can share one
     * country, e.g. 310 through 316 all give "US".
     */
    private static final SparseArray<String> COUNTRY_MCC_MAP = new SparseArray<>();
    /**
     * Guards the one-time fill of COUNTRY_MCC_MAP. It is only read and written inside the
     * synchronized initCountryMCCMap.
     */
    private static boolean sHasInitMCCMap = false;
    /**
     * Keys are dialing-prefix style numbers ("1", "44", "971") and values are two-letter codes. It
     * is filled lazily, and being non-empty is what marks it as initialised.
     */
    private static final HashMap<String, String> COUNTRY_ISO_CODE_MAP = new HashMap<>();
    public static final String EVENT_NAME_LOCALE_INFO_CHANGE = "CV_LOCALE_INFO_CHANGE";
    /**
     * Bit flags that can be OR-ed together. A receiver that sees both extras reports 0x02 | 0x04 =
     * 0x06.
     */
    public static final int LOCALE_CHANGE_FLAG_LANGUAGE = 0x02;
    public static final int LOCALE_CHANGE_FLAG_COUNTRY = 0x04;

    /**
     * An empty string means "not set", and every getter then falls back to the system or SIM
     * value. Null can come in through setters and broadcasts, so readers treat null the same as
     * empty.
     */
    private String mCustomCountryCode = "";
    private String mCustomLanguageCode = "";
    /**
     * Copy-on-write lets notifyLocaleChange iterate on a background thread while listeners are
     * added or removed concurrently, with no ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<LocaleInfoChangeListener> mChangeListeners =
            new CopyOnWriteArraySet<>();


    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile LocaleInfoManager sInstance;

    public static LocaleInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (LocaleInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new LocaleInfoManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The stored values are loaded before the receiver is registered. A broadcast arriving early
     * then compares against persisted values rather than the initial empty strings.
     */
    private LocaleInfoManager() {
        loadLocaleInfoForSp();
        registerReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only real changes are reported. A broadcast that repeats the current values, including
        // this process's own echo, emits no event.
        int changeFlag = 0x00;
        if (intent.hasExtra("country")) {
            String temp = intent.getStringExtra("country");
            // The value from another process is adopted in memory only. It is not written to
            // BasicInfoSettings, because the sending process already persisted it.
            if (!TextUtils.equals(temp, mCustomCountryCode)) {
                mCustomCountryCode = temp;
                changeFlag |= LOCALE_CHANGE_FLAG_COUNTRY;
            }
        }

        if (intent.hasExtra("language")) {
            String temp = intent.getStringExtra("language");
            if (!TextUtils.equals(temp, mCustomLanguageCode)) {
                mCustomLanguageCode = temp;
                changeFlag |= LOCALE_CHANGE_FLAG_LANGUAGE;
            }
        }

        if (changeFlag != 0x00) {
            notifyLocaleChange(changeFlag);
        }
    }

    /**
     * Registration runs on a background executor, so broadcasts sent before it runs are missed by
     * this process.
     */
    private void registerReceiver() {
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.teltatra.locale.action.LOCALE_INFO_CHANGE");
                ContextHolder.getAppContext().registerReceiver(LocaleInfoManager.this, filter);
            }
        });
    }

    /**
     * Reads the persisted language and country. On the first run of a Phoenix build with no
     * language stored, it imports the language once from the "basesettings" preferences.
     */
    private void loadLocaleInfoForSp() {
        mCustomLanguageCode = BasicInfoSettings.getInstance().getString(SP_KEY_LANGUAGE, "");
        mCustomCountryCode = BasicInfoSettings.getInstance().getString(SP_KEY_COUNTRY, "");
        // The import runs at most once. SP_KEY_IMPORT_FROM_PHX is set to true even when nothing
        // was found, so a missing old value is not looked up again on every start.
        if (TextUtils.isEmpty(mCustomLanguageCode) && BasicInfoSettings.isPhoenix()
                && !BasicInfoSettings.getInstance().getBoolean(SP_KEY_IMPORT_FROM_PHX, false)) {
            this.mCustomLanguageCode = CVSharedPreferencesFactory.getSharedPreferences(
                            ContextHolder.getAppContext(),
                            "basesettings", Context.MODE_MULTI_PROCESS)
                    .getString(SP_KEY_LANGUAGE, "");
            // breakCommit and commit bracket the writes, so the language and the import flag are
            // stored together.
            BasicInfoSettings.getInstance().breakCommit();
            // An empty imported value is not stored, so the language stays unset and the system
            // locale is used.
            if (!TextUtils.isEmpty(mCustomLanguageCode)) {
                BasicInfoSettings.getInstance().setString(SP_KEY_LANGUAGE, mCustomLanguageCode);
            }
            BasicInfoSettings.getInstance().setBoolean(SP_KEY_IMPORT_FROM_PHX, true);
            BasicInfoSettings.getInstance().commit();
        }
    }

    /**
     * @return 当前设置的语言
     */
    public String getCustomLanguage() {
        // Returns the raw user choice without any system fallback. Use getLanguageCode for the
        // effective language.
        return mCustomLanguageCode == null ? "" : mCustomLanguageCode;
    }

    /**
     * 通知设定语言
     *
     * @param language 语言代码
     */
    public void setLanguage(String language) {
        // The order matters: memory, then persisted settings, then the QUA reset, then listeners,
        // then other processes. Listeners reading QUA on notification then see the new language. A
        // null language is stored as given here, unlike setCountry, which maps null to "".
        mCustomLanguageCode = language;
        BasicInfoSettings.getInstance().breakCommit();
        BasicInfoSettings.getInstance().setString(SP_KEY_LANGUAGE, language);
        BasicInfoSettings.getInstance().commit();
        QUAInfo.resetQUA();
        // This always notifies, even when the value did not change, unlike onReceive.
        notifyLocaleChange(LOCALE_CHANGE_FLAG_LANGUAGE);

        // The receiver keys on the "language" extra's presence. Only that extra is sent, so
        // receivers leave the country untouched.
        Intent intent = new Intent("com.teltatra.locale.action.LOCALE_INFO_CHANGE");
        intent.putExtra("language", mCustomLanguageCode);
        sendLocaleChangeBroadcast(intent);
    }

    /**
     * 通知设定国家
     *
     * @param country 国家代码
     */
    public void setCountry(String country) {
        mCustomCountryCode = country;
        BasicInfoSettings.getInstance().breakCommit();
        BasicInfoSettings.getInstance()
                .setString(SP_KEY_COUNTRY, country == null ? "" : country);
        BasicInfoSettings.getInstance().commit();
        QUAInfo.resetQUA();
        notifyLocaleChange(LOCALE_CHANGE_FLAG_COUNTRY);

        Intent intent = new Intent("com.teltatra.locale.action.LOCALE_INFO_CHANGE");
        intent.putExtra("country", mCustomCountryCode);
        sendLocaleChangeBroadcast(intent);
    }

    /**
     * 通知设定默认国家和语言
     *
     * @param country 国家代码
     */
    public void setDefaultCountryAndLanguage(String country, String language) {
        // Defaults fill only empty slots, so an explicit user choice is never overridden. Nothing
        // is persisted or notified, and the defaults last only for this process.
        if (TextUtils.isEmpty(mCustomLanguageCode)) {
            mCustomLanguageCode = language;
        }
        if (TextUtils.isEmpty(mCustomCountryCode)) {
            mCustomCountryCode = country;
        }
    }

    /**
     * Call this from attachBaseContext with the base context. With no custom language it returns
     * newBase unchanged. On API 24 and above it returns a new configuration context; below 24 it
     * updates the resources in place and still returns newBase.
     */
    public Context attachBaseContext(Context newBase) {
        try {
            if (!TextUtils.isEmpty(mCustomLanguageCode)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return createConfigurationResources(newBase, mCustomLanguageCode,
                            mCustomCountryCode == null ? "" : mCustomCountryCode);
                } else {
                    setConfiguration(newBase, mCustomLanguageCode,
                            mCustomCountryCode == null ? "" : mCustomCountryCode);
                }
            }
        } catch (Throwable t) {
        }
        return newBase;
    }

    /**
     * Re-applies the custom locale after a system configuration change, which would otherwise
     * reset it. It updates both the application context and the given context.
     */
    public void onConfigurationChanged(Context context) {
        try {
            if (!TextUtils.isEmpty(mCustomLanguageCode)) {
                setConfiguration(context.getApplicationContext(),
                        mCustomLanguageCode,
                        mCustomCountryCode == null ? "" : mCustomCountryCode);
                setConfiguration(context, mCustomLanguageCode,
                        mCustomCountryCode == null ? "" : mCustomCountryCode);
            }
        } catch (Throwable t) {
        }
    }

    public void addChangeListener(LocaleInfoChangeListener listener) {
        if (listener == null) {
            return;
        }
        mChangeListeners.add(listener);
    }

    public void removeChangeListener(LocaleInfoChangeListener listener) {
        if (listener == null) {
            return;
        }
        mChangeListeners.remove(listener);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context createConfigurationResources(Context context, String lang, String country) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale firstLocale = new Locale(lang, country);
        configuration.setLocale(firstLocale);
        Locale.setDefault(firstLocale);

        return context.createConfigurationContext(configuration);
    }

    /**
     * The update is applied to the Resources of the context passed in.
     */
    private void setConfiguration(Context context, String lang, String country) {
        Locale firstLocale = new Locale(lang, country);
        Configuration configuration = context.getResources().getConfiguration();
        // Configuration.setLocale exists only from API 17. Older versions need the public locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(firstLocale);
        } else {
            configuration.locale = firstLocale;
        }
        Locale.setDefault(firstLocale);

        Resources resources = context.getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * 获取用户当前语言
     */
    public String getLanguageCode() {
        if (!TextUtils.isEmpty(mCustomLanguageCode)) {
            return mCustomLanguageCode;
        }

        String language = "";
        String country = "";
        Locale locale = getLocale();
        if (locale != null) {
            language = locale.getLanguage();
            country = locale.getCountry();
        }
        if (!TextUtils.isEmpty(language)) {
            // Keeps only the primary subtag, e.g. "zh_Hant" becomes "zh-Hant" and then "zh".
            language = language.replaceAll("_", "-");
            String[] list = language.split("-");
            if (list != null && list.length > 0) {
                language = list[0];
            }
            language = language.toLowerCase();
            // With no region in the system locale, only the bare language is returned, e.g. "en".
            if (!TextUtils.isEmpty(country)) {
                language += "-" + country;
            }
        }
        return language == null ? "" : language;
    }

    /**
     * 获取用户当前区域
     */
    public String getCountryCode() {
        if (!TextUtils.isEmpty(mCustomCountryCode)) {
            return mCustomCountryCode;
        }
        String mcc = null;
        String result = null;

        //get mcc first.
        mcc = DeviceUtils.getMCC(ContextHolder.getAppContext());
        if (!TextUtils.isEmpty(mcc)) {
            try {
                // A non-numeric MCC throws here and is swallowed, which leaves result null so the
                // ISO fallback is tried.
                int mccInt = Integer.parseInt(mcc);
                initCountryMCCMap();
                result = COUNTRY_MCC_MAP.get(mccInt);
            } catch (Throwable t) {
            }
        }

        //get result by iso if failed to get result by mcc.
        if (TextUtils.isEmpty(result)) {
            String simCountry = DeviceUtils.getSimCountryIso(ContextHolder.getAppContext());
            // simCountry only gates the fallback. getCountryCodeByIso reads the SIM ISO again
            // itself.
            if (!TextUtils.isEmpty(simCountry)) {
                result = getCountryCodeByIso();
            }
        }
        //use unknown country code if we still cannot get result.
        return TextUtils.isEmpty(result) ? COUNTRY_CODE_UNKNOWN : result.toUpperCase();
    }

    /**
     * The broadcast is limited to this package and is sent from a background thread. The sending
     * process also receives it, but onReceive ignores values equal to the current ones.
     */
    private void sendLocaleChangeBroadcast(final Intent intent) {
        if (intent == null) {
            return;
        }
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                intent.setPackage(ContextHolder.getPackageName());
                intent.setAction("com.teltatra.locale.action.LOCALE_INFO_CHANGE");
                ContextHolder.getAppContext().sendBroadcast(intent);
            }
        });
    }

    /**
     * Listeners are called on a background thread, never the caller's. The EventEmiter event
     * carries the same flag as the listener call.
     */
    private void notifyLocaleChange(final int changeFlag) {
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                EventEmiter.getDefault().emit(new EventMessage(
                        EVENT_NAME_LOCALE_INFO_CHANGE, changeFlag));
                for (LocaleInfoChangeListener listener : mChangeListeners) {
                    listener.onLocaleInfoChanged(changeFlag);
                }
            }
        });
    }

    /**
     * Returns the first locale in the list on API 24 and above, otherwise the single legacy
     * locale. It returns null when the resources or configuration are unavailable.
     */
    private static Locale getLocale() {
        Resources resources = ContextHolder.getAppContext().getResources();
        if (resources == null) {
            return null;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && configuration.getLocales() != null) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    /**
     * Normalises the SIM country ISO value, which may be a letter code or a numeric code. Values
     * over three characters, unknown letter codes and other scripts yield "". A numeric value
     * missing from the table also yields "".
     */
    private static String getCountryCodeByIso() {
        String result = DeviceUtils.getSimCountryIso(ContextHolder.getAppContext());
        if (TextUtils.isEmpty(result)) {
            return result;
        }

        result = result.trim();
        if (result.length() > 3) { //maybe invalid value.
            result = "";
        } else {
            // A numeric value is looked up by key, e.g. "91" gives "IN".
            if (TextUtils.isDigitsOnly(result)) { //get from country code table.
                initCountryIsoCodeMap();
                result = COUNTRY_ISO_CODE_MAP.get(result);
            } else if (StringUtils.isEnglishWord(result)) {
                result = result.toUpperCase();
                initCountryIsoCodeMap();
                // Letter codes are accepted only if they appear as a value in the table, e.g. "in"
                // becomes "IN" and is kept, while "zz" becomes "".
                if (!COUNTRY_ISO_CODE_MAP.values().contains(result)) {
                    result = "";
                }
            } else {
                //maybe the other language is input.
                result = "";
            }
        }

        return result == null ? "" : result.trim();
    }

    /**
     * Synchronized and guarded by the flag, so concurrent getCountryCode calls fill the map only
     * once. The flag is set before filling, but the lock keeps other callers out until the fill is
     * done.
     */
    private synchronized static void initCountryMCCMap() {
        //too many items.
        if (sHasInitMCCMap) {
            return;
        }

        sHasInitMCCMap = true;

        COUNTRY_MCC_MAP.put(202 /*Greece*/, "GR" /*GREECE*/);
        COUNTRY_MCC_MAP.put(204 /*Netherlands (Kingdom of the)*/, "NL" /*NETHERLANDS*/);
        COUNTRY_MCC_MAP.put(206 /*Belgium*/, "BE" /*BELGIUM*/);
        COUNTRY_MCC_MAP.put(208 /*France*/, "FR" /*FRANCE*/);
        COUNTRY_MCC_MAP.put(212 /*Monaco (Principality of)*/, "MC" /*MONACO*/);
        COUNTRY_MCC_MAP.put(213 /*Andorra (Principality of)*/, "AD" /*ANDORRA*/);
        COUNTRY_MCC_MAP.put(214 /*Spain*/, "ES" /*SPAIN*/);
        COUNTRY_MCC_MAP.put(216 /*Hungary (Republic of)*/, "HU" /*HUNGARY*/);
        COUNTRY_MCC_MAP.put(218 /*Bosnia and Herzegovina*/, "BA" /*BOSNIA_AND_HERZEGOVINA*/);
        COUNTRY_MCC_MAP.put(219 /*Croatia (Republic of)*/, "HR" /*CROATIA*/);
        COUNTRY_MCC_MAP.put(220 /*Serbia and Montenegro*/, "RS" /*SERBIA*/);
        COUNTRY_MCC_MAP.put(221 /*Kosovo*/, "XK" /*KOSOVO*/);
        COUNTRY_MCC_MAP.put(222 /*Italy*/, "IT" /*ITALY*/);
        COUNTRY_MCC_MAP.put(226 /*Romania*/, "RO" /*ROMANIA*/);
        COUNTRY_MCC_MAP.put(228 /*Switzerland (Confederation of)*/, "CH" /*SWITZERLAND*/);
        COUNTRY_MCC_MAP.put(230 /*Czech Republic*/, "CZ" /*CZECH_REPUBLIC*/);
        COUNTRY_MCC_MAP.put(231 /*Slovak Republic*/, "SK" /*SLOVAKIA*/);
        COUNTRY_MCC_MAP.put(232 /*Austria*/, "AT" /*AUSTRIA*/);
        COUNTRY_MCC_MAP.put(234 /*United Kingdom of Great Britain and Northern Ireland*/,
                "GB" /*UNITED_KINGDOM*/);
        COUNTRY_MCC_MAP.put(235 /*United Kingdom of Great Britain and Northern Ireland*/,
                "GB" /*UNITED_KINGDOM*/);
        COUNTRY_MCC_MAP.put(238 /*Denmark*/, "DK" /*DENMARK*/);
        COUNTRY_MCC_MAP.put(240 /*Sweden*/, "SE" /*SWEDEN*/);
        COUNTRY_MCC_MAP.put(242 /*Norway*/, "NO" /*NORWAY*/);
        COUNTRY_MCC_MAP.put(244 /*Finland*/, "FI" /*FINLAND*/);
        COUNTRY_MCC_MAP.put(246 /*Lithuania (Republic of)*/, "LT" /*LITHUANIA*/);
        COUNTRY_MCC_MAP.put(247 /*Latvia (Republic of)*/, "LV" /*LATVIA*/);
        COUNTRY_MCC_MAP.put(248 /*Estonia (Republic of)*/, "EE" /*ESTONIA*/);
        COUNTRY_MCC_MAP.put(250 /*Russian Federation*/, "RU" /*RUSSIAN_FEDERATION*/);
        COUNTRY_MCC_MAP.put(255 /*Ukraine*/, "UA" /*UKRAINE*/);
        COUNTRY_MCC_MAP.put(257 /*Belarus (Republic of)*/, "BY" /*BELARUS*/);
        COUNTRY_MCC_MAP.put(259 /*Moldova (Republic of)*/, "MD" /*MOLDOVA*/);
        COUNTRY_MCC_MAP.put(260 /*Poland (Republic of)*/, "PL" /*POLAND*/);
        COUNTRY_MCC_MAP.put(262 /*Germany (Federal Republic of)*/, "DE" /*GERMANY*/);
        COUNTRY_MCC_MAP.put(266 /*Gibraltar*/, "GI" /*GIBRALTAR*/);
        COUNTRY_MCC_MAP.put(268 /*Portugal*/, "PT" /*PORTUGAL*/);
        COUNTRY_MCC_MAP.put(270 /*Luxembourg*/, "LU" /*LUXEMBOURG*/);
        COUNTRY_MCC_MAP.put(272 /*Ireland*/, "IE" /*IRELAND*/);
        COUNTRY_MCC_MAP.put(274 /*Iceland*/, "IS" /*ICELAND*/);
        COUNTRY_MCC_MAP.put(276 /*Albania (Republic of)*/, "AL" /*ALBANIA*/);
        COUNTRY_MCC_MAP.put(278 /*Malta*/, "MT" /*MALTA*/);
        COUNTRY_MCC_MAP.put(280 /*Cyprus (Republic of)*/, "CY" /*CYPRUS*/);
        COUNTRY_MCC_MAP.put(282 /*Georgia*/, "GE" /*GEORGIA*/);
        COUNTRY_MCC_MAP.put(283 /*Armenia (Republic of)*/, "AM" /*ARMENIA*/);
        COUNTRY_MCC_MAP.put(284 /*Bulgaria (Republic of)*/, "BG" /*BULGARIA*/);
        COUNTRY_MCC_MAP.put(286 /*Turkey*/, "TR" /*TURKEY*/);
        COUNTRY_MCC_MAP.put(288 /*Faroe Islands*/, "FO" /*FAROE_ISLANDS*/);
        COUNTRY_MCC_MAP.put(289 /*Abkhazia (Georgia)*/, "GE" /*GEORGIA*/);
        COUNTRY_MCC_MAP.put(290 /*Greenland (Denmark)*/, "GL" /*GREENLAND*/);
        COUNTRY_MCC_MAP.put(292 /*San Marino (Republic of)*/, "SM" /*SAN_MARINO*/);
        COUNTRY_MCC_MAP.put(293 /*Slovenia (Republic of)*/, "SI" /*SLOVENIA*/);
        COUNTRY_MCC_MAP.put(294 /*"The Former Yugoslav Republic of Macedonia"*/, "MK" /*MACEDONIA_THE_FORMER_YUGOSLAV_REPUBLIC_OF*/);
        COUNTRY_MCC_MAP.put(295 /*Liechtenstein (Principality of)*/, "LI" /*LIECHTENSTEIN*/);
        COUNTRY_MCC_MAP.put(297 /*Montenegro*/, "ME" /*MONTENEGRO*/);
        COUNTRY_MCC_MAP.put(302 /*Canada*/, "CA" /*CANADA*/);
        COUNTRY_MCC_MAP.put(308 /*Saint Pierre and Miquelon (Collectivit? territoriale de la Rp)*/, "PM" /*SAINT_PIERRE_AND_MIQUELON*/);
        COUNTRY_MCC_MAP.put(310 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(311 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(312 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(313 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(314 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(315 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(316 /*United States of America*/, "US" /*UNITED_STATES*/);
        COUNTRY_MCC_MAP.put(330 /*Puerto Rico*/, "PR" /*PUERTO_RICO*/);
        COUNTRY_MCC_MAP.put(332 /*United States Virgin Islands*/, "VI" /*UNITED_STATES_VIRGIN_ISLANDS*/);
        COUNTRY_MCC_MAP.put(334 /*Mexico*/, "MX" /*MEXICO*/);
        COUNTRY_MCC_MAP.put(338 /*Jamaica*/, "JM" /*JAMAICA*/);
        COUNTRY_MCC_MAP.put(340 /*Martinique (French Department of)*/, "MQ" /*MARTINIQUE*/);
        COUNTRY_MCC_MAP.put(342 /*Barbados*/, "BB" /*BARBADOS*/);
        COUNTRY_MCC_MAP.put(344 /*Antigua and Barbuda*/, "AG" /*ANTIGUA_AND_BARBUDA*/);
        COUNTRY_MCC_MAP.put(346 /*Cayman Islands*/, "KY" /*CAYMAN_ISLANDS*/);
        COUNTRY_MCC_MAP.put(348 /*British Virgin Islands*/, "VG" /*BRITISH_VIRGIN_ISLANDS*/);
        COUNTRY_MCC_MAP.put(350 /*Bermuda*/, "BM" /*BERMUDA*/);
        COUNTRY_MCC_MAP.put(352 /*Grenada*/, "GD" /*GRENADA*/);
        COUNTRY_MCC_MAP.put(354 /*Montserrat*/, "MS" /*MONTSERRAT*/);
        COUNTRY_MCC_MAP.put(356 /*Saint Kitts and Nevis*/, "KN" /*SAINT_KITTS_AND_NEVIS*/);
        COUNTRY_MCC_MAP.put(358 /*Saint Lucia*/, "LC" /*SAINT_LUCIA*/);
        COUNTRY_MCC_MAP.put(360 /*Saint Vincent and the Grenadines*/, "VC" /*SAINT_VINCENT_AND_THE_GRENADINES*/);
        COUNTRY_MCC_MAP.put(362 /*Curaçao*/, "CW" /*CURACAO*/);
        COUNTRY_MCC_MAP.put(363 /*Aruba*/, "AW" /*ARUBA*/);
        COUNTRY_MCC_MAP.put(364 /*The Bahamas*/, "BS" /*BAHAMAS*/);
        COUNTRY_MCC_MAP.put(365 /*Anguilla*/, "AI" /*ANGUILLA*/);
        COUNTRY_MCC_MAP.put(366 /*Dominica*/, "DM" /*DOMINICA*/);
        COUNTRY_MCC_MAP.put(368 /*Cuba*/, "CU" /*CUBA*/);
        COUNTRY_MCC_MAP.put(370 /*Dominican Republic*/, "DO" /*DOMINICAN_REPUBLIC*/);
        COUNTRY_MCC_MAP.put(372 /*Haiti (Republic of)*/, "HT" /*HAITI*/);
        COUNTRY_MCC_MAP.put(374 /*Trinidad and Tobago*/, "TT" /*TRINIDAD_AND_TOBAGO*/);
        COUNTRY_MCC_MAP.put(376 /*Turks and Caicos Islands*/, "TC" /*TURKS_AND_CAICOS_ISLANDS*/);
        COUNTRY_MCC_MAP.put(400 /*Azerbaijani Republic*/, "AZ" /*AZERBAIJAN*/);
        COUNTRY_MCC_MAP.put(401 /*Kazakhstan (Republic of)*/, "KZ" /*KAZAKHSTAN*/);
        COUNTRY_MCC_MAP.put(402 /*Bhutan (Kingdom of)*/, "BT" /*BHUTAN*/);
        COUNTRY_MCC_MAP.put(404 /*India (Republic of)*/, "IN" /*INDIA*/);
        COUNTRY_MCC_MAP.put(405 /*India (Republic of)*/, "IN" /*INDIA*/);
        COUNTRY_MCC_MAP.put(406 /*India (Republic of)*/, "IN" /*INDIA*/);
        COUNTRY_MCC_MAP.put(410 /*Pakistan (Islamic Republic of)*/, "PK" /*PAKISTAN*/);
        COUNTRY_MCC_MAP.put(412 /*Afghanistan*/, "AF" /*AFGHANISTAN*/);
        COUNTRY_MCC_MAP.put(413 /*Sri Lanka (Democratic Socialist Republic of)*/, "LK" /*SRI_LANKA*/);
        COUNTRY_MCC_MAP.put(414 /*Myanmar (Union of)*/, "MM" /*BURMA*/);
        COUNTRY_MCC_MAP.put(415 /*Lebanon*/, "LB" /*LEBANON*/);
        COUNTRY_MCC_MAP.put(416 /*Jordan (Hashemite Kingdom of)*/, "JO" /*JORDAN*/);
        COUNTRY_MCC_MAP.put(417 /*Syrian Arab Republic*/, "SY" /*SYRIAN_ARAB_REPUBLIC*/);
        COUNTRY_MCC_MAP.put(418 /*Iraq (Republic of)*/, "IQ" /*IRAQ*/);
        COUNTRY_MCC_MAP.put(419 /*Kuwait (State of)*/, "KW" /*KUWAIT*/);
        COUNTRY_MCC_MAP.put(420 /*Saudi Arabia (Kingdom of)*/, "SA" /*SAUDI_ARABIA*/);
        COUNTRY_MCC_MAP.put(421 /*Yemen (Republic of)*/, "YE" /*YEMEN*/);
        COUNTRY_MCC_MAP.put(422 /*Oman (Sultanate of)*/, "OM" /*OMAN*/);
        COUNTRY_MCC_MAP.put(424 /*United Arab Emirates*/, "AE" /*UNITED_ARAB_EMIRATES*/);
        COUNTRY_MCC_MAP.put(425 /*Palestine (In accordance with Resolution 99 Rev. Guadalajara 2010)*/, "PS" /*PALESTINE*/);
        COUNTRY_MCC_MAP.put(426 /*Bahrain (Kingdom of)*/, "BH" /*BAHRAIN*/);
        COUNTRY_MCC_MAP.put(427 /*Qatar (State of)*/, "QA" /*QATAR*/);
        COUNTRY_MCC_MAP.put(428 /*Mongolia*/, "MN" /*MONGOLIA*/);
        COUNTRY_MCC_MAP.put(429 /*Nepal*/, "NP" /*NEPAL*/);
        COUNTRY_MCC_MAP.put(430 /*United Arab Emirates*/, "AE" /*UNITED_ARAB_EMIRATES*/);
        COUNTRY_MCC_MAP.put(431 /*United Arab Emirates*/, "AE" /*UNITED_ARAB_EMIRATES*/);
        COUNTRY_MCC_MAP.put(432 /*Iran (Islamic Republic of)*/, "IR" /*IRAN*/);
        COUNTRY_MCC_MAP.put(434 /*Uzbekistan (Republic of)*/, "UZ" /*UZBEKISTAN*/);
        COUNTRY_MCC_MAP.put(436 /*Tajikistan (Republic of)*/, "TJ" /*TAJIKISTAN*/);
        COUNTRY_MCC_MAP.put(437 /*Kyrgyz Republic*/, "KG" /*KYRGYZSTAN*/);
        COUNTRY_MCC_MAP.put(438 /*Turkmenistan*/, "TM" /*TURKMENISTAN*/);
        COUNTRY_MCC_MAP.put(440 /*Japan*/, "JP" /*JAPAN*/);
        COUNTRY_MCC_MAP.put(441 /*Japan*/, "JP" /*JAPAN*/);
        COUNTRY_MCC_MAP.put(450 /*Korea (Republic of)*/, "KR" /*SOUTH_KOREA*/);
        COUNTRY_MCC_MAP.put(452 /*Viet Nam (Socialist Republic of)*/, "VN" /*VIETNAM*/);
        COUNTRY_MCC_MAP.put(454 /*Hong Kong*/, "HK" /*HONG_KONG*/);
        COUNTRY_MCC_MAP.put(455 /*Macao (China)*/, "MO" /*MACAU*/);
        COUNTRY_MCC_MAP.put(456 /*Cambodia (Kingdom of)*/, "KH" /*CAMBODIA*/);
        COUNTRY_MCC_MAP.put(457 /*Lao (People's Democratic Republic)*/, "LA" /*LAOS*/);
        COUNTRY_MCC_MAP.put(460 /*China (People's Republic of)*/, "CN" /*CHINA*/);
        COUNTRY_MCC_MAP.put(461 /*China (People's Republic of)*/, "CN" /*CHINA*/);
        COUNTRY_MCC_MAP.put(466 /*Taiwan*/, "TW" /*TAIWAN*/);
        COUNTRY_MCC_MAP.put(467 /*Democratic People's Republic of Korea*/, "KP" /*NORTH_KOREA*/);
        COUNTRY_MCC_MAP.put(470 /*Bangladesh (People's Republic of)*/, "BD" /*BANGLADESH*/);
        COUNTRY_MCC_MAP.put(472 /*Maldives (Republic of)*/, "MV" /*MALDIVES*/);
        COUNTRY_MCC_MAP.put(502 /*Malaysia*/, "MY" /*MALAYSIA*/);
        COUNTRY_MCC_MAP.put(505 /*Australia*/, "AU" /*AUSTRALIA*/);
        COUNTRY_MCC_MAP.put(510 /*Indonesia (Republic of)*/, "ID" /*INDONESIA*/);
        COUNTRY_MCC_MAP.put(514 /*Democratic Republic of Timor - Leste*/, "TL" /*EAST_TIMOR*/);
        COUNTRY_MCC_MAP.put(515 /*Philippines (Republic of the)*/, "PH" /*PHILIPPINES*/);
        COUNTRY_MCC_MAP.put(520 /*Thailand*/, "TH" /*THAILAND*/);
        COUNTRY_MCC_MAP.put(525 /*Singapore (Republic of)*/, "SG" /*SINGAPORE*/);
        COUNTRY_MCC_MAP.put(528 /*Brunei Darussalam*/, "BN" /*BRUNEI_DARUSSALAM*/);
        COUNTRY_MCC_MAP.put(530 /*New Zealand*/, "NZ" /*NEW_ZEALAND*/);
        COUNTRY_MCC_MAP.put(534 /*Northern Mariana Islands (Commonwealth of the)*/, "MP" /*NORTHERN_MARIANA_ISLANDS*/);
        COUNTRY_MCC_MAP.put(535 /*Guam*/, "GU" /*GUAM*/);
        COUNTRY_MCC_MAP.put(536 /*Nauru (Republic of)*/, "NR" /*NAURU*/);
        COUNTRY_MCC_MAP.put(537 /*Papua New Guinea*/, "PG" /*PAPUA_NEW_GUINEA*/);
        COUNTRY_MCC_MAP.put(539 /*Tonga (Kingdom of)*/, "TO" /*TONGA*/);
        COUNTRY_MCC_MAP.put(540 /*Solomon Islands*/, "SB" /*SOLOMON_ISLANDS*/);
        COUNTRY_MCC_MAP.put(541 /*Vanuatu (Republic of)*/, "VU" /*VANUATU*/);
        COUNTRY_MCC_MAP.put(542 /*Fiji (Republic of)*/, "FJ" /*FIJI*/);
        COUNTRY_MCC_MAP.put(543 /*Wallis and Futuna (Territoire franais d'Outre-Mer)*/, "WF" /*WALLIS_AND_FUTUNA*/);
        COUNTRY_MCC_MAP.put(544 /*American Samoa*/, "AS" /*AMERICAN_SAMOA*/);
        COUNTRY_MCC_MAP.put(545 /*Kiribati (Republic of)*/, "KI" /*KIRIBATI*/);
        COUNTRY_MCC_MAP.put(546 /*New Caledonia (Territoire franais d'Outre-Mer)*/, "NC" /*NEW_CALEDONIA*/);
        COUNTRY_MCC_MAP.put(547 /*French Polynesia (Territoire français d'Outre-Mer)*/, "PF" /*FRENCH_POLYNESIA*/);
        COUNTRY_MCC_MAP.put(548 /*Cook Islands*/, "CK" /*COOK_ISLANDS*/);
        COUNTRY_MCC_MAP.put(549 /*Samoa (Independent State of)*/, "WS" /*SAMOA*/);
        COUNTRY_MCC_MAP.put(550 /*Micronesia (Federated States of)*/, "FM" /*MICRONESIA*/);
        COUNTRY_MCC_MAP.put(551 /*Marshall Islands (Republic of the)*/, "MH" /*MARSHALL_ISLANDS*/);
        COUNTRY_MCC_MAP.put(552 /*Palau (Republic of)*/, "PW" /*PALAU*/);
        COUNTRY_MCC_MAP.put(553 /*Tuvalu*/, "TV" /*TUVALU*/);
        COUNTRY_MCC_MAP.put(554 /*Tokelau*/, "TK" /*TOKELAU*/);
        COUNTRY_MCC_MAP.put(555 /*Niue*/, "NU" /*NIUE*/);
        COUNTRY_MCC_MAP.put(602 /*Egypt (Arab Republic of)*/, "EG" /*EGYPT*/);
        COUNTRY_MCC_MAP.put(603 /*Algeria (People's Democratic Republic of)*/, "DZ" /*ALGERIA*/);
        COUNTRY_MCC_MAP.put(604 /*Morocco (Kingdom of)*/, "MA" /*MOROCCO*/);
        COUNTRY_MCC_MAP.put(605 /*Tunisia*/, "TN" /*TUNISIA*/);
        COUNTRY_MCC_MAP.put(606 /*Libya (Socialist People's Libyan Arab Jamahiriya)*/, "LY" /*LIBYAN_ARAB_JAMAHIRIYA*/);
        COUNTRY_MCC_MAP.put(607 /*Gambia (Republic of the)*/, "GM" /*GAMBIA*/);
        COUNTRY_MCC_MAP.put(608 /*Senegal (Republic of)*/, "SN" /*SENEGAL*/);
        COUNTRY_MCC_MAP.put(609 /*Mauritania (Islamic Republic of)*/, "MR" /*MAURITANIA*/);
        COUNTRY_MCC_MAP.put(610 /*Mali (Republic of)*/, "ML" /*MALI*/);
        COUNTRY_MCC_MAP.put(611 /*Guinea (Republic of)*/, "GN" /*GUINEA*/);
        COUNTRY_MCC_MAP.put(612 /*Cote d'Ivoire (Republic of)*/, "CI" /*COTE_D_IVOIRE*/);
        COUNTRY_MCC_MAP.put(613 /*Burkina Faso*/, "BF" /*BURKINA_FASO*/);
        COUNTRY_MCC_MAP.put(614 /*Niger (Republic of the)*/, "NE" /*NIGER*/);
        COUNTRY_MCC_MAP.put(615 /*Togolese Republic*/, "TG" /*TOGO*/);
        COUNTRY_MCC_MAP.put(616 /*Benin (Republic of)*/, "BJ" /*BENIN*/);
        COUNTRY_MCC_MAP.put(617 /*Mauritius (Republic of)*/, "MU" /*MAURITIUS*/);
        COUNTRY_MCC_MAP.put(618 /*Liberia (Republic of)*/, "LR" /*LIBERIA*/);
        COUNTRY_MCC_MAP.put(619 /*Sierra Leone*/, "SL" /*SIERRA_LEONE*/);
        COUNTRY_MCC_MAP.put(620 /*Ghana*/, "GH" /*GHANA*/);
        COUNTRY_MCC_MAP.put(621 /*Nigeria (Federal Republic of)*/, "NG" /*NIGERIA*/);
        COUNTRY_MCC_MAP.put(622 /*Chad (Republic of)*/, "TD" /*CHAD*/);
        COUNTRY_MCC_MAP.put(623 /*Central African Republic*/, "CF" /*CENTRAL_AFRICAN_REPUBLIC*/);
        COUNTRY_MCC_MAP.put(624 /*Cameroon (Republic of)*/, "CM" /*CAMEROON*/);
        COUNTRY_MCC_MAP.put(625 /*Cape Verde (Republic of)*/, "CV" /*CAPE_VERDE*/);
        COUNTRY_MCC_MAP.put(626 /*Sao Tome and Principe (Democratic Republic of)*/, "ST" /*SAO_TOME_AND_PRINCIPE*/);
        COUNTRY_MCC_MAP.put(627 /*Equatorial Guinea (Republic of)*/, "GQ" /*EQUATORIAL_GUINEA*/);
        COUNTRY_MCC_MAP.put(628 /*Gabonese Republic*/, "GA" /*GABON*/);
        COUNTRY_MCC_MAP.put(629 /*Congo (Republic of the)*/, "CG" /*CONGO*/);
        COUNTRY_MCC_MAP.put(630 /*Democratic Republic of the Congo*/, "CD" /*THE_DEMOCRATIC_REPUBLIC_OF_THE_CONGO*/);
        COUNTRY_MCC_MAP.put(631 /*Angola (Republic of)*/, "AO" /*ANGOLA*/);
        COUNTRY_MCC_MAP.put(632 /*Guinea - Bissau (Republic of)*/, "GW" /*GUINEA_BISSAU*/);
        COUNTRY_MCC_MAP.put(633 /*Seychelles (Republic of)*/, "SC" /*SEYCHELLES*/);
        COUNTRY_MCC_MAP.put(634 /*Sudan (Republic of the)*/, "SD" /*SUDAN*/);
        COUNTRY_MCC_MAP.put(635 /*Rwanda (Republic of)*/, "RW" /*RWANDA*/);
        COUNTRY_MCC_MAP.put(636 /*Ethiopia (Federal Democratic Republic of)*/, "ET" /*ETHIOPIA*/);
        COUNTRY_MCC_MAP.put(637 /*Somali Democratic Republic*/, "SO" /*SOMALI_DEMOCRATIC_REPUBLIC*/);
        COUNTRY_MCC_MAP.put(638 /*Djibouti (Republic of)*/, "DJ" /*DJIBOUTI*/);
        COUNTRY_MCC_MAP.put(639 /*Kenya (Republic of)*/, "KE" /*KENYA*/);
        COUNTRY_MCC_MAP.put(640 /*Tanzania (United Republic of)*/, "TZ" /*TANZANIA_UNITED_REPUBLIC_OF*/);
        COUNTRY_MCC_MAP.put(641 /*Uganda (Republic of)*/, "UG" /*UGANDA*/);
        COUNTRY_MCC_MAP.put(642 /*Burundi (Republic of)*/, "BI" /*BURUNDI*/);
        COUNTRY_MCC_MAP.put(643 /*Mozambique (Republic of)*/, "MZ" /*MOZAMBIQUE*/);
        COUNTRY_MCC_MAP.put(645 /*Zambia (Republic of)*/, "ZM" /*ZAMBIA*/);
        COUNTRY_MCC_MAP.put(646 /*Madagascar (Republic of)*/, "MG" /*MADAGASCAR*/);
        COUNTRY_MCC_MAP.put(647 /*Reunion (French Department of)*/, "RE" /*REUNION*/);
        COUNTRY_MCC_MAP.put(648 /*Zimbabwe (Republic of)*/, "ZW" /*ZIMBABWE*/);
        COUNTRY_MCC_MAP.put(649 /*Namibia (Republic of)*/, "NA" /*NAMIBIA*/);
        COUNTRY_MCC_MAP.put(650 /*Malawi*/, "MW" /*MALAWI*/);
        COUNTRY_MCC_MAP.put(651 /*Lesotho (Kingdom of)*/, "LS" /*LESOTHO*/);
        COUNTRY_MCC_MAP.put(652 /*Botswana (Republic of)*/, "BW" /*BOTSWANA*/);
        COUNTRY_MCC_MAP.put(653 /*Swaziland (Kingdom of)*/, "SZ" /*SWAZILAND*/);
        COUNTRY_MCC_MAP.put(654 /*Comoros (Union of the)*/, "KM" /*COMOROS*/);
        COUNTRY_MCC_MAP.put(655 /*South Africa (Republic of)*/, "ZA" /*SOUTH_AFRICA*/);
        COUNTRY_MCC_MAP.put(657 /*Eritrea*/, "ER" /*ERITREA*/);
        COUNTRY_MCC_MAP.put(659 /*South Sudan (Republic of)*/, "SS" /*SOUTH_SUDAN*/);
        COUNTRY_MCC_MAP.put(702 /*Belize*/, "BZ" /*BELIZE*/);
        COUNTRY_MCC_MAP.put(704 /*Guatemala (Republic of)*/, "GT" /*GUATEMALA*/);
        COUNTRY_MCC_MAP.put(706 /*El Salvador (Republic of)*/, "SV" /*EL_SALVADOR*/);
        COUNTRY_MCC_MAP.put(708 /*Honduras (Republic of)*/, "HN" /*HONDURAS*/);
        COUNTRY_MCC_MAP.put(710 /*Nicaragua*/, "NI" /*NICARAGUA*/);
        COUNTRY_MCC_MAP.put(712 /*Costa Rica*/, "CR" /*COSTA_RICA*/);
        COUNTRY_MCC_MAP.put(714 /*Panama (Republic of)*/, "PA" /*PANAMA*/);
        COUNTRY_MCC_MAP.put(716 /*Peru*/, "PE" /*PERU*/);
        COUNTRY_MCC_MAP.put(722 /*Argentine Republic*/, "AR" /*ARGENTINA*/);
        COUNTRY_MCC_MAP.put(724 /*Brazil (Federative Republic of)*/, "BR" /*BRAZIL*/);
        COUNTRY_MCC_MAP.put(730 /*Chile*/, "CL" /*CHILE*/);
        COUNTRY_MCC_MAP.put(732 /*Colombia (Republic of)*/, "CO" /*COLOMBIA*/);
        COUNTRY_MCC_MAP.put(734 /*Venezuela (Bolivarian Republic of)*/, "VE" /*VENEZUELA*/);
        COUNTRY_MCC_MAP.put(736 /*Bolivia (Plurinational State of)*/, "BO" /*BOLIVIA*/);
        COUNTRY_MCC_MAP.put(738 /*Guyana*/, "GY" /*GUYANA*/);
        COUNTRY_MCC_MAP.put(740 /*Ecuador*/, "EC" /*ECUADOR*/);
        COUNTRY_MCC_MAP.put(742 /*French Guiana (French Department of)*/, "GF" /*FRENCH_GUIANA*/);
        COUNTRY_MCC_MAP.put(744 /*Paraguay (Republic of)*/, "PY" /*PARAGUAY*/);
        COUNTRY_MCC_MAP.put(746 /*Suriname (Republic of)*/, "SR" /*SURINAME*/);
        COUNTRY_MCC_MAP.put(748 /*Uruguay (Eastern Republic of)*/, "UY" /*URUGUAY*/);
        COUNTRY_MCC_MAP.put(750 /*Falkland Islands (Malvinas)*/, "FK" /*FALKLAND_ISLANDS_MALVINAS*/);
    }

    /**
     * Synchronized, and emptiness is the guard. Clearing the map elsewhere would cause it to be
     * refilled on the next call.
     */
    private synchronized static void initCountryIsoCodeMap() {
        //too many items.
        if (!COUNTRY_ISO_CODE_MAP.isEmpty()) {
            return;
        }

        COUNTRY_ISO_CODE_MAP.put("93", "AF" /*AFGHANISTAN*/);
        COUNTRY_ISO_CODE_MAP.put("355", "AL" /*ALBANIA*/);
        COUNTRY_ISO_CODE_MAP.put("213", "DZ" /*ALGERIA*/);
        COUNTRY_ISO_CODE_MAP.put("376", "AD" /*ANDORRA*/);
        COUNTRY_ISO_CODE_MAP.put("244", "AO" /*ANGOLA*/);
        COUNTRY_ISO_CODE_MAP.put("672", "AQ" /*ANTARCTICA*/);
        COUNTRY_ISO_CODE_MAP.put("54", "AR" /*ARGENTINA*/);
        COUNTRY_ISO_CODE_MAP.put("374", "AM" /*ARMENIA*/);
        COUNTRY_ISO_CODE_MAP.put("297", "AW" /*ARUBA*/);
        COUNTRY_ISO_CODE_MAP.put("61", "AU" /*AUSTRALIA*/);
        COUNTRY_ISO_CODE_MAP.put("43", "AT" /*AUSTRIA*/);
        COUNTRY_ISO_CODE_MAP.put("994", "AZ" /*AZERBAIJAN*/);
        COUNTRY_ISO_CODE_MAP.put("973", "BH" /*BAHRAIN*/);
        COUNTRY_ISO_CODE_MAP.put("880", "BD" /*BANGLADESH*/);
        COUNTRY_ISO_CODE_MAP.put("375", "BY" /*BELARUS*/);
        COUNTRY_ISO_CODE_MAP.put("32", "BE" /*BELGIUM*/);
        COUNTRY_ISO_CODE_MAP.put("501", "BZ" /*BELIZE*/);
        COUNTRY_ISO_CODE_MAP.put("229", "BJ" /*BENIN*/);
        COUNTRY_ISO_CODE_MAP.put("975", "BT" /*BHUTAN*/);
        COUNTRY_ISO_CODE_MAP.put("591", "BO" /*BOLIVIA*/);
        COUNTRY_ISO_CODE_MAP.put("387", "BA" /*BOSNIA_AND_HERZEGOVINA*/);
        COUNTRY_ISO_CODE_MAP.put("267", "BW" /*BOTSWANA*/);
        COUNTRY_ISO_CODE_MAP.put("55", "BR" /*BRAZIL*/);
        COUNTRY_ISO_CODE_MAP.put("673", "BN" /*BRUNEI_DARUSSALAM*/);
        COUNTRY_ISO_CODE_MAP.put("359", "BG" /*BULGARIA*/);
        COUNTRY_ISO_CODE_MAP.put("226", "BF" /*BURKINA_FASO*/);
        COUNTRY_ISO_CODE_MAP.put("95", "MM" /*BURMA*/);
        COUNTRY_ISO_CODE_MAP.put("257", "BI" /*BURUNDI*/);
        COUNTRY_ISO_CODE_MAP.put("855", "KH" /*CAMBODIA*/);
        COUNTRY_ISO_CODE_MAP.put("237", "CM" /*CAMEROON*/);
        COUNTRY_ISO_CODE_MAP.put("238", "CV" /*CAPE_VERDE*/);
        COUNTRY_ISO_CODE_MAP.put("236", "CF" /*CENTRAL_AFRICAN_REPUBLIC*/);
        COUNTRY_ISO_CODE_MAP.put("235", "TD" /*CHAD*/);
        COUNTRY_ISO_CODE_MAP.put("56", "CL" /*CHILE*/);
        COUNTRY_ISO_CODE_MAP.put("86", "CN" /*CHINA*/);
        COUNTRY_ISO_CODE_MAP.put("57", "CO" /*COLOMBIA*/);
        COUNTRY_ISO_CODE_MAP.put("269", "KM" /*COMOROS*/);
        COUNTRY_ISO_CODE_MAP.put("242", "CG" /*CONGO*/);
        COUNTRY_ISO_CODE_MAP.put("243", "CD" /*THE_DEMOCRATIC_REPUBLIC_OF_THE_CONGO*/);
        COUNTRY_ISO_CODE_MAP.put("682", "CK" /*COOK_ISLANDS*/);
        COUNTRY_ISO_CODE_MAP.put("506", "CR" /*COSTA_RICA*/);
        COUNTRY_ISO_CODE_MAP.put("385", "HR" /*CROATIA*/);
        COUNTRY_ISO_CODE_MAP.put("53", "CU" /*CUBA*/);
        COUNTRY_ISO_CODE_MAP.put("357", "CY" /*CYPRUS*/);
        COUNTRY_ISO_CODE_MAP.put("420", "CZ" /*CZECH_REPUBLIC*/);
        COUNTRY_ISO_CODE_MAP.put("45", "DK" /*DENMARK*/);
        COUNTRY_ISO_CODE_MAP.put("253", "DJ" /*DJIBOUTI*/);
        COUNTRY_ISO_CODE_MAP.put("670", "TL" /*EAST_TIMOR*/);
        COUNTRY_ISO_CODE_MAP.put("593", "EC" /*ECUADOR*/);
        COUNTRY_ISO_CODE_MAP.put("20", "EG" /*EGYPT*/);
        COUNTRY_ISO_CODE_MAP.put("503", "SV" /*EL_SALVADOR*/);
        COUNTRY_ISO_CODE_MAP.put("240", "GQ" /*EQUATORIAL_GUINEA*/);
        COUNTRY_ISO_CODE_MAP.put("291", "ER" /*ERITREA*/);
        COUNTRY_ISO_CODE_MAP.put("372", "EE" /*ESTONIA*/);
        COUNTRY_ISO_CODE_MAP.put("251", "ET" /*ETHIOPIA*/);
        COUNTRY_ISO_CODE_MAP.put("500", "FK" /*FALKLAND_ISLANDS_MALVINAS*/);
        COUNTRY_ISO_CODE_MAP.put("298", "FO" /*FAROE_ISLANDS*/);
        COUNTRY_ISO_CODE_MAP.put("679", "FJ" /*FIJI*/);
        COUNTRY_ISO_CODE_MAP.put("358", "FI" /*FINLAND*/);
        COUNTRY_ISO_CODE_MAP.put("33", "FR" /*FRANCE*/);
        COUNTRY_ISO_CODE_MAP.put("689", "PF" /*FRENCH_POLYNESIA*/);
        COUNTRY_ISO_CODE_MAP.put("241", "GA" /*GABON*/);
        COUNTRY_ISO_CODE_MAP.put("220", "GM" /*GAMBIA*/);
        COUNTRY_ISO_CODE_MAP.put("995", "GE" /*GEORGIA*/);
        COUNTRY_ISO_CODE_MAP.put("49", "DE" /*GERMANY*/);
        COUNTRY_ISO_CODE_MAP.put("233", "GH" /*GHANA*/);
        COUNTRY_ISO_CODE_MAP.put("350", "GI" /*GIBRALTAR*/);
        COUNTRY_ISO_CODE_MAP.put("30", "GR" /*GREECE*/);
        COUNTRY_ISO_CODE_MAP.put("299", "GL" /*GREENLAND*/);
        COUNTRY_ISO_CODE_MAP.put("502", "GT" /*GUATEMALA*/);
        COUNTRY_ISO_CODE_MAP.put("224", "GN" /*GUINEA*/);
        COUNTRY_ISO_CODE_MAP.put("245", "GW" /*GUINEA_BISSAU*/);
        COUNTRY_ISO_CODE_MAP.put("592", "GY" /*GUYANA*/);
        COUNTRY_ISO_CODE_MAP.put("509", "HT" /*HAITI*/);
        COUNTRY_ISO_CODE_MAP.put("504", "HN" /*HONDURAS*/);
        COUNTRY_ISO_CODE_MAP.put("852", "HK" /*HONG_KONG*/);
        COUNTRY_ISO_CODE_MAP.put("36", "HU" /*HUNGARY*/);
        COUNTRY_ISO_CODE_MAP.put("91", "IN" /*INDIA*/);
        COUNTRY_ISO_CODE_MAP.put("62", "ID" /*INDONESIA*/);
        COUNTRY_ISO_CODE_MAP.put("98", "IR" /*IRAN*/);
        COUNTRY_ISO_CODE_MAP.put("964", "IQ" /*IRAQ*/);
        COUNTRY_ISO_CODE_MAP.put("353", "IE" /*IRELAND*/);
        COUNTRY_ISO_CODE_MAP.put("972", "IL" /*ISRAEL*/);
        COUNTRY_ISO_CODE_MAP.put("39", "IT" /*ITALY*/);
        COUNTRY_ISO_CODE_MAP.put("225", "CI" /*COTE_D_IVOIRE*/);
        COUNTRY_ISO_CODE_MAP.put("81", "JP" /*JAPAN*/);
        COUNTRY_ISO_CODE_MAP.put("962", "JO" /*JORDAN*/);
        COUNTRY_ISO_CODE_MAP.put("254", "KE" /*KENYA*/);
        COUNTRY_ISO_CODE_MAP.put("686", "KI" /*KIRIBATI*/);
        COUNTRY_ISO_CODE_MAP.put("965", "KW" /*KUWAIT*/);
        COUNTRY_ISO_CODE_MAP.put("996", "KG" /*KYRGYZSTAN*/);
        COUNTRY_ISO_CODE_MAP.put("856", "LA" /*LAOS*/);
        COUNTRY_ISO_CODE_MAP.put("371", "LV" /*LATVIA*/);
        COUNTRY_ISO_CODE_MAP.put("961", "LB" /*LEBANON*/);
        COUNTRY_ISO_CODE_MAP.put("266", "LS" /*LESOTHO*/);
        COUNTRY_ISO_CODE_MAP.put("231", "LR" /*LIBERIA*/);
        COUNTRY_ISO_CODE_MAP.put("218", "LY" /*LIBYAN_ARAB_JAMAHIRIYA*/);
        COUNTRY_ISO_CODE_MAP.put("423", "LI" /*LIECHTENSTEIN*/);
        COUNTRY_ISO_CODE_MAP.put("370", "LT" /*LITHUANIA*/);
        COUNTRY_ISO_CODE_MAP.put("352", "LU" /*LUXEMBOURG*/);
        COUNTRY_ISO_CODE_MAP.put("853", "MO" /*MACAU*/);
        COUNTRY_ISO_CODE_MAP.put("389", "MK" /*MACEDONIA*/);
        COUNTRY_ISO_CODE_MAP.put("261", "MG" /*MADAGASCAR*/);
        COUNTRY_ISO_CODE_MAP.put("265", "MW" /*MALAWI*/);
        COUNTRY_ISO_CODE_MAP.put("60", "MY" /*MALAYSIA*/);
        COUNTRY_ISO_CODE_MAP.put("960", "MV" /*MALDIVES*/);
        COUNTRY_ISO_CODE_MAP.put("223", "ML" /*MALI*/);
        COUNTRY_ISO_CODE_MAP.put("356", "MT" /*MALTA*/);
        COUNTRY_ISO_CODE_MAP.put("692", "MH" /*MARSHALL_ISLANDS*/);
        COUNTRY_ISO_CODE_MAP.put("222", "MR" /*MAURITANIA*/);
        COUNTRY_ISO_CODE_MAP.put("230", "MU" /*MAURITIUS*/);
        COUNTRY_ISO_CODE_MAP.put("262", "YT" /*MAYOTTE*/);
        COUNTRY_ISO_CODE_MAP.put("52", "MX" /*MEXICO*/);
        COUNTRY_ISO_CODE_MAP.put("691", "FM" /*MICRONESIA*/);
        COUNTRY_ISO_CODE_MAP.put("373", "MD" /*MOLDOVA*/);
        COUNTRY_ISO_CODE_MAP.put("377", "MC" /*MONACO*/);
        COUNTRY_ISO_CODE_MAP.put("976", "MN" /*MONGOLIA*/);
        COUNTRY_ISO_CODE_MAP.put("382", "ME" /*MONTENEGRO*/);
        COUNTRY_ISO_CODE_MAP.put("212", "MA" /*MOROCCO*/);
        COUNTRY_ISO_CODE_MAP.put("258", "MZ" /*MOZAMBIQUE*/);
        COUNTRY_ISO_CODE_MAP.put("264", "NA" /*NAMIBIA*/);
        COUNTRY_ISO_CODE_MAP.put("674", "NR" /*NAURU*/);
        COUNTRY_ISO_CODE_MAP.put("977", "NP" /*NEPAL*/);
        COUNTRY_ISO_CODE_MAP.put("31", "NL" /*NETHERLANDS*/);
        COUNTRY_ISO_CODE_MAP.put("599", "AN" /*NETHERLANDS_ANTILLES*/);
        COUNTRY_ISO_CODE_MAP.put("687", "NC" /*NEW_CALEDONIA*/);
        COUNTRY_ISO_CODE_MAP.put("64", "NZ" /*NEW_ZEALAND*/);
        COUNTRY_ISO_CODE_MAP.put("505", "NI" /*NICARAGUA*/);
        COUNTRY_ISO_CODE_MAP.put("227", "NE" /*NIGER*/);
        COUNTRY_ISO_CODE_MAP.put("234", "NG" /*NIGERIA*/);
        COUNTRY_ISO_CODE_MAP.put("683", "NU" /*NIUE*/);
        COUNTRY_ISO_CODE_MAP.put("850", "KP" /*NORTH_KOREA*/);
        COUNTRY_ISO_CODE_MAP.put("47", "NO" /*NORWAY*/);
        COUNTRY_ISO_CODE_MAP.put("968", "OM" /*OMAN*/);
        COUNTRY_ISO_CODE_MAP.put("92", "PK" /*PAKISTAN*/);
        COUNTRY_ISO_CODE_MAP.put("680", "PW" /*PALAU*/);
        COUNTRY_ISO_CODE_MAP.put("507", "PA" /*PANAMA*/);
        COUNTRY_ISO_CODE_MAP.put("675", "PG" /*PAPUA_NEW_GUINEA*/);
        COUNTRY_ISO_CODE_MAP.put("595", "PY" /*PARAGUAY*/);
        COUNTRY_ISO_CODE_MAP.put("51", "PE" /*PERU*/);
        COUNTRY_ISO_CODE_MAP.put("63", "PH" /*PHILIPPINES*/);
        COUNTRY_ISO_CODE_MAP.put("870", "PN" /*PITCAIRN*/);
        COUNTRY_ISO_CODE_MAP.put("48", "PL" /*POLAND*/);
        COUNTRY_ISO_CODE_MAP.put("351", "PT" /*PORTUGAL*/);
        COUNTRY_ISO_CODE_MAP.put("974", "QA" /*QATAR*/);
        COUNTRY_ISO_CODE_MAP.put("40", "RO" /*ROMANIA*/);
        COUNTRY_ISO_CODE_MAP.put("7", "RU" /*RUSSIAN_FEDERATION*/);
        COUNTRY_ISO_CODE_MAP.put("250", "RW" /*RWANDA*/);
        COUNTRY_ISO_CODE_MAP.put("590", "BL" /*SAINT_BARTHELEMY*/);
        COUNTRY_ISO_CODE_MAP.put("685", "WS" /*SAMOA*/);
        COUNTRY_ISO_CODE_MAP.put("378", "SM" /*SAN_MARINO*/);
        COUNTRY_ISO_CODE_MAP.put("239", "ST" /*SAO_TOME_AND_PRINCIPE*/);
        COUNTRY_ISO_CODE_MAP.put("966", "SA" /*SAUDI_ARABIA*/);
        COUNTRY_ISO_CODE_MAP.put("221", "SN" /*SENEGAL*/);
        COUNTRY_ISO_CODE_MAP.put("381", "RS" /*SERBIA*/);
        COUNTRY_ISO_CODE_MAP.put("248", "SC" /*SEYCHELLES*/);
        COUNTRY_ISO_CODE_MAP.put("232", "SL" /*SIERRA_LEONE*/);
        COUNTRY_ISO_CODE_MAP.put("65", "SG" /*SINGAPORE*/);
        COUNTRY_ISO_CODE_MAP.put("421", "SK" /*SLOVAKIA*/);
        COUNTRY_ISO_CODE_MAP.put("386", "SI" /*SLOVENIA*/);
        COUNTRY_ISO_CODE_MAP.put("677", "SB" /*SOLOMON_ISLANDS*/);
        COUNTRY_ISO_CODE_MAP.put("252", "SO" /*SOMALI_DEMOCRATIC_REPUBLIC*/);
        COUNTRY_ISO_CODE_MAP.put("27", "ZA" /*SOUTH_AFRICA*/);
        COUNTRY_ISO_CODE_MAP.put("82", "KR" /*SOUTH_KOREA*/);
        COUNTRY_ISO_CODE_MAP.put("34", "ES" /*SPAIN*/);
        COUNTRY_ISO_CODE_MAP.put("94", "LK" /*SRI_LANKA*/);
        COUNTRY_ISO_CODE_MAP.put("290", "SH" /*ST._HELENA*/);
        COUNTRY_ISO_CODE_MAP.put("508", "PM" /*SAINT_PIERRE_AND_MIQUELON*/);
        COUNTRY_ISO_CODE_MAP.put("249", "SD" /*SUDAN*/);
        COUNTRY_ISO_CODE_MAP.put("597", "SR" /*SURINAME*/);
        COUNTRY_ISO_CODE_MAP.put("268", "SZ" /*SWAZILAND*/);
        COUNTRY_ISO_CODE_MAP.put("46", "SE" /*SWEDEN*/);
        COUNTRY_ISO_CODE_MAP.put("41", "CH" /*SWITZERLAND*/);
        COUNTRY_ISO_CODE_MAP.put("963", "SY" /*SYRIAN_ARAB_REPUBLIC*/);
        COUNTRY_ISO_CODE_MAP.put("886", "TW" /*TAIWAN*/);
        COUNTRY_ISO_CODE_MAP.put("992", "TJ" /*TAJIKISTAN*/);
        COUNTRY_ISO_CODE_MAP.put("255", "TZ" /*TANZANIA*/);
        COUNTRY_ISO_CODE_MAP.put("66", "TH" /*THAILAND*/);
        COUNTRY_ISO_CODE_MAP.put("228", "TG" /*TOGO*/);
        COUNTRY_ISO_CODE_MAP.put("690", "TK" /*TOKELAU*/);
        COUNTRY_ISO_CODE_MAP.put("676", "TO" /*TONGA*/);
        COUNTRY_ISO_CODE_MAP.put("216", "TN" /*TUNISIA*/);
        COUNTRY_ISO_CODE_MAP.put("90", "TR" /*TURKEY*/);
        COUNTRY_ISO_CODE_MAP.put("993", "TM" /*TURKMENISTAN*/);
        COUNTRY_ISO_CODE_MAP.put("688", "TV" /*TUVALU*/);
        COUNTRY_ISO_CODE_MAP.put("971", "AE" /*UNITED_ARAB_EMIRATES*/);
        COUNTRY_ISO_CODE_MAP.put("256", "UG" /*UGANDA*/);
        COUNTRY_ISO_CODE_MAP.put("44", "GB" /*UNITED_KINGDOM*/);
        COUNTRY_ISO_CODE_MAP.put("380", "UA" /*UKRAINE*/);
        COUNTRY_ISO_CODE_MAP.put("598", "UY" /*URUGUAY*/);
        COUNTRY_ISO_CODE_MAP.put("1", "US" /*UNITED_STATES*/);
        COUNTRY_ISO_CODE_MAP.put("998", "UZ" /*UZBEKISTAN*/);
        COUNTRY_ISO_CODE_MAP.put("678", "VU" /*VANUATU*/);
        COUNTRY_ISO_CODE_MAP.put("58", "VE" /*VENEZUELA*/);
        COUNTRY_ISO_CODE_MAP.put("84", "VN" /*VIETNAM*/);
        COUNTRY_ISO_CODE_MAP.put("681", "WF" /*WALLIS_AND_FUTUNA*/);
        COUNTRY_ISO_CODE_MAP.put("967", "YE" /*YEMEN*/);
        COUNTRY_ISO_CODE_MAP.put("260", "ZM" /*ZAMBIA*/);
        COUNTRY_ISO_CODE_MAP.put("263", "ZW" /*ZIMBABWE*/);
    }

    /**
     * Called on a background executor thread with the OR-ed LOCALE_CHANGE_FLAG_* bits that
     * changed.
     */
    public interface LocaleInfoChangeListener {
        void onLocaleInfoChanged(int changeFlag);
    }
}
