/*
 * Holds the signed-in user's state in one shared instance reached through getInstance: the id,
 * names, stamp list, coin balance, flags, locale and device strings. The nested Locale enum lists
 * supported locales, each with a code and a numeric index. It maps device or server strings and
 * stored indexes back to a constant, falling back to en_US. ExtraLangCode covers hyphenated
 * language tags that the main codes do not match.
 */
package com.veldevo.welvorix.core;

import java.util.ArrayList;

public class MainUserData {

    public static MainUserData instance;
    /**
     * Creates the instance on the first call and is synchronized, so concurrent first calls get
     * the same object. The field is public, so any code that assigns it directly goes around this
     * method.
     */
    public static synchronized MainUserData getInstance(){
        if(instance == null) instance = new MainUserData();
        return instance;
    }

    /**
     * -1 marks that no user id has been set yet.
     */
    public long userId = -1L;
    public String name = "";
    public String nickname = "";
    public ArrayList<StampData> stamps = new ArrayList<>();

    public long coin =  0;
    public boolean loggedIn = false;
    public boolean muted = false;
    /** The user's hidden setting, as the server last sent it with the user data. */
    public boolean hidden = false;
    public Locale locale = Locale.ja_JP;
    public String osVersion = "";
    public String deviceModel = "";

    /**
     * Takes a boxed Long, so a null argument throws NullPointerException when it is unboxed;
     * setCoin behaves the same way.
     */
    public void setUserId(Long userId){
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * A null nickname is ignored, and a single space clears the nickname to "", so " " itself is
     * never stored.
     */
    public void setNickname(String nickname) {
        if(nickname == null) return;
        if(nickname.equals(" ")){
            this.nickname = "";
        }else{
            this.nickname = nickname;
        }
    }

    public void setCoin(Long coin){
        this.coin = coin;
    }

    /**
     * Returns a new list with the released stamps in their original order and leaves the stamps
     * list unchanged.
     */
    public ArrayList<StampData> getReleasedStamps(){
        ArrayList<StampData> releasedStamps = new ArrayList<>();
        for (StampData stamp : stamps) {
            if (stamp.isReleased()) {
                releasedStamps.add(stamp);
            }
        }
        return releasedStamps;
    }

    /**
     * Index values run from 1 to 57 without gaps. Each code is a language and a region joined by
     * one underscore, and getLangCode and getLocaleCode rely on that shape.
     */
    public enum Locale{
        ar_EG("ar_EG", 1),

        ar_IL("ar_IL", 2),

        bg_BG("bg_BG", 3),

        ca_ES("ca_ES", 4),

        zh_CN("zh_CN", 5),

        zh_TW("zh_TW", 6),

        hr_HR("hr_HR", 7),

        cs_CZ("cs_CZ", 8),

        da_DK("da_DK", 9),

        nl_BE("nl_BE", 10),

        nl_NL("nl_NL", 11),

        en_AU("en_AU", 12),

        en_CA("en_CA", 13),

        en_GB("en_GB", 14),

        en_IE("en_IE", 15),

        en_IN("en_IN", 16),

        en_NZ("en_NZ", 17),

        en_SG("en_SG", 18),

        en_US("en_US", 19),

        en_ZA("en_ZA", 20),

        fi_FI("fi_FI", 21),

        fr_BE("fr_BE", 22),

        fr_CA("fr_CA", 23),

        fr_CH("fr_CH", 24),

        fr_FR("fr_FR", 25),

        de_AT("de_AT", 26),

        de_CH("de_CH", 27),

        de_DE("de_DE", 28),

        de_LI("de_LI", 29),

        el_GR("el_GR", 30),

        he_IL("he_IL", 31),

        hi_IN("hi_IN", 32),

        hu_HU("hu_HU", 33),

        id_ID("id_ID", 34),

        it_CH("it_CH", 35),

        it_IT("it_IT", 36),

        ja_JP("ja_JP", 37),

        ko_KR("ko_KR", 38),

        lv_LV("lv_LV", 39),

        lt_LT("lt_LT", 40),

        nb_NO("nb_NO", 41),

        pl_PL("pl_PL", 42),

        pt_BR("pt_BR", 43),

        pt_PT("pt_PT", 44),

        ro_RO("ro_RO", 45),

        ru_RU("ru_RU", 46),

        sr_RS("sr_RS", 47),

        sk_SK("sk_SK", 48),

        sl_SI("sl_SI", 49),

        es_ES("es_ES", 50),

        es_US("es_US", 51),

        sv_SE("sv_SE", 52),

        tl_PH("tl_PH", 53),

        th_TH("th_TH", 54),

        tr_TR("tr_TR", 55),

        uk_UA("uk_UA", 56),

        vi_VN("vi_VN", 57);

        public final String code;
        public final int index;

        Locale(final String code, final int index){
            this.code = code;
            this.index = index;
        }

        public String getCode(){
            return this.code;
        }
        public int getIndex(){return this.index;}

        public String getLangCode(){
            return this.code.split("_")[0];
        }

        public String getLocaleCode(){
            return this.code.split("_")[1];
        }

        /**
         * First tries an exact match on code. For a key with exactly one underscore, it then takes
         * the first constant in declaration order whose code starts with the lower-cased language
         * part, and after that asks ExtraLangCode. For example, "en_PH" has no exact match and
         * gives en_AU, and "zh-Hans_CN" gives zh_CN through ExtraLangCode. Keys such as "fr" or
         * "de_DE_x" give en_US.
         */
        public static Locale codeOf(String key) {
            for (Locale locale : values()) {
                if (locale.getCode().equals(key)) {
                    return locale;
                }
            }
            String[] langCodeSplit = key.split("_");
            if (langCodeSplit.length == 2) {
                String langCode = langCodeSplit[0].toLowerCase();
                for (Locale locale : values()) {
                    if (locale.getCode().startsWith(langCode)) {
                        return locale;
                    }
                }
                return ExtraLangCode.getExtraLangLocale(langCode);
            } else {
                return en_US;
            }
        }

        /**
         * Searches by index; 0 or any value above 57 gives en_US.
         */
        public static Locale indexOf(int index){
            for(Locale locale : values()){
                if(locale.index == index){
                    return locale;
                }
            }
            return en_US;
        }

        /**
         * The constant names repeat Locale's, so each target is written as Locale.xx to refer to
         * the outer enum.
         */
        public enum ExtraLangCode {
            zh_CN("zh-hans", Locale.zh_CN),
            zh_TW("zh-hant", Locale.zh_TW),
            en_US("en-mx", Locale.en_US),
            pt_PT("pt-pt", Locale.pt_PT),
            en_GB("en-gb", Locale.en_GB),
            en_AU("en-au", Locale.en_AU);

            public final String langCode;
            public final Locale locale;

            ExtraLangCode(String langCode, Locale locale) {
                this.langCode = langCode;
                this.locale = locale;
            }

            /**
             * Matches the tag exactly and is case-sensitive; codeOf lower-cases the language part
             * before calling it.
             */
            public static Locale getExtraLangLocale(String langCode) {
                for (ExtraLangCode e : ExtraLangCode.values()) {
                    if (e.langCode.equals(langCode)) {
                        return e.locale;
                    }
                }
                return Locale.en_US;
            }
        }
    }
}
