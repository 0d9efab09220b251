/*
 * Holds language tags as public static final String constants, mostly language-region pairs such
 * as "en-US", plus a few three-part tags with a script subtag. There are no methods and no
 * instance state, so values are read as GoogleConstant.tts_xx. Only some values are keys in
 * GoogleTranslate.lans: hyphenated tags such as "id-ID", "it-IT" or "he-IL" are there, while
 * "de-DE" is not, because that map spells it "de_DE", so lans.get gives null for it. Each field is
 * a constant expression, so classes that use one get its value copied in when they are built, and
 * changing a value needs those classes rebuilt.
 */
package com.google;

public class GoogleConstant {
	/**
	 * Each value is a hyphen-separated tag with a lowercase language and an uppercase region; keep
	 * that case and separator, since lookups such as GoogleTranslate.lans.get match strings
	 * exactly.
	 */
	public static final String tts_id_ID = "id-ID";
	public static final String tts_ca_ES = "ca-ES";
	public static final String tts_cs_CZ = "cs-CZ";
	public static final String tts_da_DK = "da-DK";
	public static final String tts_de_DE = "de-DE";
	public static final String tts_hr_HR ="hr-HR";
	public static final String tts_en_AU ="en-AU";
	public static final String tts_en_GB ="en-GB";
	public static final String tts_en_IN ="en-IN";
	public static final String tts_en_US ="en-US";
	public static final String tts_fr_CA ="fr-CA";
	public static final String tts_fr_FR =	"fr-FR";
	public static final String tts_es_MX =	"es-MX";
	public static final String tts_es_ES ="es-ES";
	public static final String tts_it_IT ="it-IT";
	public static final String tts_hi_IN ="hi-IN";
	public static final String tts_th_TH ="th-TH";
	public static final String tts_ko_KR ="ko-KR";
	public static final String tts_nb_NO ="nb-NO";
	public static final String tts_pl_PL	="pl-PL";
	public static final String tts_pt_BR ="pt-BR";
	public static final String tts_pt_PT ="pt-PT";
	public static final String tts_ro_RO ="ro-RO";
	public static final String tts_nl_NL ="nl-NL";
	public static final String tts_hu_HU ="hu-HU";
	public static final String tts_sk_SK ="sk-SK";
	public static final String tts_fi_FI ="fi-FI";
	public static final String tts_sv_SE="sv-SE";
	public static final String tts_vi_VN="vi-VN";
	public static final String tts_tr_TR="tr-TR";
	public static final String tts_uk_UA="uk-UA";
	public static final String tts_el_GR="el-GR";
	public static final String tts_ar_AE="ar-AE";
	public static final String tts_ar_SA="ar-SA";
	public static final String tts_ar_EG="ar-EG";
	public static final String tts_ru_RU="ru-RU";
	public static final String tts_ja_JP="ja-JP";
	/**
	 * Unlike the two-part tags, tts_CN and tts_TW carry a script subtag between language and
	 * region: Hans for Simplified and Hant for Traditional Han script, with cmn as the language.
	 */
	public static final String tts_CN="cmn-Hans-CN";
	public static final String tts_TW="cmn-Hant-TW";

	/**
	 * Spanish variants that differ from es-ES and es-MX above only in the region subtag.
	 */
	public static final String tts_es_US="es-US";//美国
	public static final String tts_es_GT="es-GT";//危地马拉
	public static final String tts_es_HN="es-HN";//洪都拉斯
	public static final String tts_es_NI="es-NI";//尼加拉瓜
	public static final String tts_es_PA="es-PA";//巴拿马
	public static final String tts_es_PY="es-PY";//巴拉圭
	/**
	 * The field name ends in P but the value is es-PE, so code comparing values must use es-PE.
	 */
	public static final String tts_es_P="es-PE";//秘鲁
	public static final String tts_es_PR="es-PR";//波多黎各
	public static final String tts_es_DO="es-DO";//多米尼加
	public static final String tts_es_UY="es-UY";//乌拉圭
	public static final String tts_es_VE="es-VE";//委内瑞拉
	public static final String tts_eu_ES="eu-ES";
	/**
	 * fil is a three-letter language subtag, so code that parses these values should split on the
	 * hyphen rather than at fixed positions.
	 */
	public static final String tts_fil_PH="fil-PH";//菲律宾
	public static final String tts_es_AR="es-AR";//阿根廷
	public static final String tts_es_BO="es-BO";//玻利维亚
	public static final String tts_es_CL="es-CL";//智利
	public static final String tts_es_CO="es-CO";//哥伦比亚
	public static final String tts_es_CR="es-CR";//哥斯达黎加
	public static final String tts_es_EC="es-EC";//厄瓜多尔
	public static final String tts_es_SV="es-SV";//萨尔瓦多

	/**
	 * Field order has no effect, since members are read only by name, so new en-* tags can go in
	 * either block.
	 */
	public static final String tts_en_IE="en-IE";//爱尔兰

	public static final String tts_en_KE="en-KE";//肯尼亚
	public static final String tts_en_NZ="en-NZ";//新西兰
	public static final String tts_en_NG="en-NG";//尼日利亚
	public static final String tts_en_PH="en-PH";//菲律宾
	public static final String tts_en_ZA="en-ZA";//南非
	public static final String tts_en_TZ="en-TZ";//坦桑尼亚
	public static final String tts_en_CA="en-CA";//加拿大

	public static final String tts_en_GH="en-GH"; //加纳
	public static final String tts_ms_MY="ms-MY";//马来西亚
	public static final String tts_bn_BD="bn-BD";//孟加拉国
	public static final String tts_bn_IN="bn-IN";//印度
	public static final String tts_af_ZA="af-ZA";//南非的布尔人语言
	/**
	 * The field name has a lowercase et, while the value keeps the uppercase region ET.
	 */
	public static final String tts_am_et="am-ET"; //埃塞俄比亚语
	public static final String tts_hy_AM="hy-AM"; //亚美尼亚
	public static final String tts_az_AZ="az-AZ"; //阿塞拜疆
	/**
	 * Arabic tags that, like ar-AE, ar-SA and ar-EG above, differ only in region; more follow from
	 * tts_ar_IL on.
	 */
	public static final String tts_ar_IQ="ar-IQ";
	public static final String tts_ar_KW="ar-KW";
	public static final String tts_ar_MA="ar-MA";
	public static final String tts_ar_TN="ar-TN";
	public static final String tts_ar_OM="ar-OM";
	public static final String tts_ar_PS="ar-PS";
	public static final String tts_ar_QA="ar-QA";
	public static final String tts_ar_LB="ar-LB";

	public static final String tts_gl_ES="gl-ES";
	public static final String tts_ka_GE="ka-GE";
	public static final String tts_gu_IN="gu-IN";
	//印度
	public static final String tts_ta_IN="ta-IN";
	//新加坡
	public static final String tts_ta_SG="ta-SG";
	//斯里兰卡
	public static final String tts_ta_LK="ta-LK";
	//马来西亚
	public static final String tts_ta_MY="ta-MY";

	public static final String tts_te_IN="te-IN";
	public static final String tts_zu_ZA="zu-ZA";
	public static final String tts_is_IS="is-IS";
	public static final String tts_jv_ID="jv-ID";
	public static final String tts_kn_IN="kn-IN";
	public static final String tts_km_KH="km-KH";
	public static final String tts_lo_LA="lo-LA";
	public static final String tts_lv_LV="lv-LV";
	public static final String tts_lt_LT="lt-LT";
	public static final String tts_sl_SI="sl-SI";
	public static final String tts_su_ID="su-ID";
	public static final String tts_sw_TZ="sw-TZ";
	public static final String tts_sw_KE="sw-KE";
	public static final String tts_ml_IN="ml-IN";
	public static final String tts_mr_IN="mr-IN";
	public static final String tts_si_LK="si-LK";
	public static final String tts_ne_NP="ne-NP";
	//巴基斯坦
	public static final String tts_ur_PK="ur-PK";
	//印度
	public static final String tts_ur_IN="ur-IN";
	public static final String tts_bg_BG="bg-BG";
	public static final String tts_sr_RS="sr-RS";


	public static final String tts_he_IL="he-IL";
	public static final String tts_ar_IL="ar-IL";
	public static final String tts_ar_JO="ar-JO";
	public static final String tts_ar_BH="ar-BH";
	public static final String tts_ar_DZ="ar-DZ";

	public static final String tts_fa_IR="fa-IR";
	/**
	 * yue-Hant-HK pairs the yue language with Traditional script, while tts_HK uses cmn with
	 * Simplified script for the same HK region, so the two differ in both language and script.
	 */
	public static final String tts_yue="yue-Hant-HK";
	public static final String tts_HK="cmn-Hans-HK";
}
