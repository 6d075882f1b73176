/*
 * Defines a fixed set of currencies and formats amounts given in cents for display. Each currency
 * pairs a numeric code with a display symbol, a three-letter code, a symbol position and a decimal
 * separator. The constants are gathered into an array and indexed by code in a static table when
 * the class loads, so toCurrency can map a code back to its constant or fall back to UNKNOWN. A
 * static Euro override, set through enableEuroOverride and shared by all callers, changes how only
 * the EURO constant is formatted. Equality, hashing and toString all rest on the numeric code
 * alone.
 */
package com.calrolix.utilities;

import java.util.Hashtable;

/**
 * As far as most of my stuff is concerned, currencies are just numeric identifiers.
 * At some point we may need some more sophistication but this is it for now.
 */
public class Currency
{
	/**
	 * Shared by every Currency and every thread. It is null until enableEuroOverride accepts one
	 * of the four keys, and a later call with a key that matches none of them leaves the stored
	 * value unchanged.
	 */
	private static byte[] euroOverride;

	public static final Currency AUSTRIALIAN_DOLLAR		= new Currency(
		CountryCode.AUSTRALIA, "$", "AUD", true, ".");
	public static final Currency BULGARIAN_LEV			= new Currency(
		CountryCode.BULGARIA, " \u043B\u0432", "BGN", false, ".");
	public static final Currency CANADIAN_DOLLAR		= new Currency(
		CountryCode.CANADA, "$", "CAD", true, ".");
	public static final Currency CHINNESE_YUAN_RENMINBI	= new Currency(
		CountryCode.CHINA, "\u00A5", "CNY", true, ".");
	public static final Currency COLOMBIAN_PESO			= new Currency(
		CountryCode.COLOMBIA, "$", "COP", true, ".");
	public static final Currency CZECH_KORUNA			= new Currency(
		CountryCode.CZECH_KORUNA_CODE, " K\u010D", "CZK", false, ",");
	public static final Currency DANISH_KRONA			= new Currency(
		CountryCode.DANISH_KRONA_CODE, " kr", "DKK", false, ".");
	public static final Currency EURO					= new Currency(
		CountryCode.EUROPEAN_UNION, " \u20AC", "EUR", false, ",");
	public static final Currency HONG_KONG_DOLLAR		= new Currency(
		CountryCode.HONG_KONG, "$", "HKD", true, ".");
	public static final Currency HUNGARIAN_FORINT		= new Currency(
		CountryCode.HUNGARIAN_FORINT_CODE, " Ft", "HUF", false, ".");
	public static final Currency ISRAELI_SHEQEL			= new Currency(
		CountryCode.ISRAEL, "\u20AA", "ILS", true, ".");
	public static final Currency JAPANESE_YEN			= new Currency(
		CountryCode.JAPAN, "\u00A5", "JPY", true, ".");
	public static final Currency LATVIAN_LATS			= new Currency(
		CountryCode.LATVIA, " Ls", "LVL", false, ".");
	public static final Currency LITHUANIAN_LITAS		= new Currency(
		CountryCode.LITHUANIA, " Lt", "LTL", false, ".");
	public static final Currency MALAYSIAN_RINGGIT		= new Currency(
		CountryCode.MALAYSIA, "RM", "MYR", true, ".");
	public static final Currency NEW_ZEALAND_DOLLAR		= new Currency(
		CountryCode.NEW_ZEALAND, "$", "NZD", true, ".");
	public static final Currency NORWEGIAN_KRONER		= new Currency(
		CountryCode.NORWAY, " kr", "NOK", false, ",");
	public static final Currency POLISH_ZLOTY			= new Currency(
		CountryCode.POLAND, " z\u0142", "PLN", false, ",");
	public static final Currency ROMANIAN_NEW_LEU		= new Currency(
		CountryCode.ROMANIA, " lei", "RON", false, ".");
	public static final Currency TAIWANESE_NEW_DOLLAR	= new Currency(
		CountryCode.TAIWAN, "NT$", "TWD", true, ".");
	public static final Currency THAI_BAHT				= new Currency(
		CountryCode.THAILAND, "\u0E3F", "THB", true, ".");
	public static final Currency TURKISH_LIRA			= new Currency(
		CountryCode.TURKEY, " TL", "TRY", false, ".");
	public static final Currency SINAGPORE_DOLLAR		= new Currency(
		CountryCode.SINAGPORE_DOLLAR_CODE, "$", "SGD", true, ".");
	public static final Currency SOUTH_AFRICAN_RAND		= new Currency(
		CountryCode.SOUTH_AFRICA, "R", "ZAR", true, ".");
	public static final Currency SOUTH_KOREAN_WON		= new Currency(
		CountryCode.SOUTH_KOREA, "\u20A9", "KRW", true, ".");
	public static final Currency STERLING				= new Currency(
		CountryCode.STERLING_CODE, "\u00A3", "GBP", true, ".");
	public static final Currency SWEDISH_KRONA			= new Currency(
		CountryCode.SWEDEN, " kr", "SEK", false, ",");
	public static final Currency SWISS_FRANC			= new Currency(
		CountryCode.SWISS_FRANC_CODE, "CHF", "CHF", true, ".");
	public static final Currency UAE_DIRHAM				= new Currency(
		CountryCode.UAE_DIRHAM_CODE, "AED", "AED", true, ".");
	public static final Currency UNITED_STATES_DOLLAR	= new Currency(
		CountryCode.UNITED_STATES, "$", "USD", true, ".");
	public static final Currency UNKNOWN				= new Currency(
		CountryCode.UNKNOWN_CODE, "?", "???", true, ".");

	/**
	 * DEFAULT is the same instance as EURO, so the identity test in formatAmount applies the Euro
	 * override to it as well.
	 */
	public static final Currency DEFAULT				= EURO;

	private final Integer code;				/** ISO 4217 national currency code */
	private final String symbol;			/** Symbol representing the currency. */
	private final String threeLetterCode;	/** Three letter code from ISO 4217 */
	/**
	 * Chooses prefix or suffix in formatAmount. Suffix symbols such as " kr" carry their own
	 * leading space, while prefix symbols such as "$" are joined directly to the digits.
	 */
	private final boolean isSymbolBeforeAmount;
	private final String separator;			/** Separator between amount and cents */

	/**
	 * Must stay after the constants above, because static fields initialize in text order.
	 * Declared earlier, the array would hold nulls and the static block would fail on getCode.
	 * UNKNOWN is not in the array, so toCurrency reaches it only through its null fallback.
	 */
	private static Currency allCurrencies[] = {	AUSTRIALIAN_DOLLAR, BULGARIAN_LEV,
		CANADIAN_DOLLAR, CHINNESE_YUAN_RENMINBI, COLOMBIAN_PESO, CZECH_KORUNA,
		DANISH_KRONA, EURO, HONG_KONG_DOLLAR, HUNGARIAN_FORINT, ISRAELI_SHEQEL,
		JAPANESE_YEN, LATVIAN_LATS, LITHUANIAN_LITAS, MALAYSIAN_RINGGIT,
		NEW_ZEALAND_DOLLAR, NORWEGIAN_KRONER, POLISH_ZLOTY, ROMANIAN_NEW_LEU,
		TAIWANESE_NEW_DOLLAR, THAI_BAHT, TURKISH_LIRA, SINAGPORE_DOLLAR,
		SOUTH_AFRICAN_RAND, SOUTH_KOREAN_WON, STERLING, SWEDISH_KRONA, SWISS_FRANC,
		UAE_DIRHAM, UNITED_STATES_DOLLAR };

	/** Currencies keyed by their code. */
	private final static Hashtable CURRENCIES_BY_CODE = new Hashtable();
	static {
		// Keys are the Integer codes, so lookup goes by Integer value equality. If two currencies
		// shared a code, only the later one would remain in the table.
		for (int nCurrency = 0; nCurrency < allCurrencies.length; nCurrency++) {
			Currency currency = allCurrencies[nCurrency];
			CURRENCIES_BY_CODE.put(currency.getCode(), currency);
		}
	}

	/**
	 * enableEuroOverride accepts only these four two-byte identifiers. formatAmount has its own
	 * style for the first and for the third, while the second and fourth share the default
	 * override style.
	 */
	private static final byte[] EURO_OVERRIDE_KEY_1 = {(byte)0x00, (byte)0x40};
	private static final byte[] EURO_OVERRIDE_KEY_2 = {(byte)0x03, (byte)0x72};
	private static final byte[] EURO_OVERRIDE_KEY_3 = {(byte)0x03, (byte)0x80};
	private static final byte[] EURO_OVERRIDE_KEY_4 = {(byte)0x08, (byte)0x26};

	/**
	 * Private, so the constants here are the only instances and identity tests such as this ==
	 * EURO hold.
	 */
	private Currency(Integer code, String symbol, String threeLetterCode,
					 boolean isSymbolBeforeAmount, String separator)
	{
		this.code = code;
		this.symbol = symbol;
		this.threeLetterCode = threeLetterCode;
		this.isSymbolBeforeAmount = isSymbolBeforeAmount;
		this.separator = separator;
	}

	public static void enableEuroOverride(byte[] overrideId)
	{
		// An identifier that matches none of the keys is ignored without error, and any earlier
		// override stays in place.
		if (ByteArray.arrayCompare(overrideId, EURO_OVERRIDE_KEY_1) ||
			ByteArray.arrayCompare(overrideId, EURO_OVERRIDE_KEY_2) ||
			ByteArray.arrayCompare(overrideId, EURO_OVERRIDE_KEY_3) ||
			ByteArray.arrayCompare(overrideId, EURO_OVERRIDE_KEY_4))
		{
			// The identifier is copied, so later changes the caller makes to its own array do not
			// alter the stored override.
			euroOverride = new byte[overrideId.length];
			System.arraycopy(overrideId, 0, euroOverride, 0, overrideId.length);
		}
	}

	/** Returns the appropriate Currency from code, or UNKNOWN if no currency could be associated with the supplied code. */
	public static Currency toCurrency(int code)
	{
		// Codes use the same hex-literal form as CountryCode, so toCurrency(0x0840) finds
		// UNITED_STATES_DOLLAR. toCurrency(840), however, looks up 0x0348 and returns
		// HUNGARIAN_FORINT.
		Currency currency = (Currency)CURRENCIES_BY_CODE.get(new Integer(code));
		return (currency == null ? UNKNOWN : currency);
	}

	@Override
	public boolean equals(Object o)
	{
		// Symbol, separator and placement never take part, only the code does, which keeps equals
		// consistent with hashCode.
		boolean result = true;
		if (this == o) {
			result = true;
		} else if (!(o instanceof Currency)) {
			result = false;
		} else {
			result = code.equals(((Currency)o).code);
		}
		return result;
	}

	public String formatAmount(long centsAmount)
	{
		return formatAmount(centsAmount, true, false);
	}

	public String formatAmount(long centsAmount, boolean isWithSymbol, boolean isWithCode)
	{
		// Working copies let the Euro override change this call's output without touching the
		// constant's own fields.
		String separator = this.separator;
		String symbol = this.symbol;
		boolean isSymbolBeforeAmount = this.isSymbolBeforeAmount;

		boolean isNegative = false;
		// Identity test: only the EURO object, and so DEFAULT, gets the override, and every
		// override style puts the symbol before the amount.
		if ((this == EURO) && (euroOverride != null)) {
			if (ByteArray.arrayCompare(euroOverride, EURO_OVERRIDE_KEY_1)) {
				// Use the Euro symbol then a space, then a comma
				symbol = "\u20AC ";
				separator = ",";
				isSymbolBeforeAmount = true;
			} else if (ByteArray.arrayCompare(euroOverride, EURO_OVERRIDE_KEY_3)) {
				// Use the Euro symbol with no space, then a comma
				symbol = "\u20AC";
				separator = ",";
				isSymbolBeforeAmount = true;
			} else {
				// By default use the Euro symbol with no space, then . as separator
				symbol = "\u20AC";
				// The second and fourth keys end up here.
				separator = ".";
				isSymbolBeforeAmount = true;
			}
		}

		// The sign is stripped first so the division and remainder below give non-negative digits.
		// The minus is then added back outside the symbol, so USD -5 becomes "$0.05" and then
		// "-$0.05".
		if (centsAmount < 0) {
			centsAmount = -centsAmount;
			isNegative = true;
		}
		// Cents always print as two digits. For 12345 the whole part is 123, (45)/10 gives 4 and
		// 12345 % 10 gives 5, so EURO without an override yields "123,45 €".
		String result = Long.toString(centsAmount / 100);
		result = result.concat(separator);
		result = result.concat(Long.toString((centsAmount % 100) / 10));
		result = result.concat(Long.toString(centsAmount % 10));
		if (isWithSymbol) {
			if (isSymbolBeforeAmount) {
				result = symbol.concat(result);
			} else {
				result = result.concat(symbol);
			}
		}
		if (isNegative) {
			result = "-".concat(result);
		}
		// The code is appended last, after the sign, as in "-123,45 € EUR".
		if (isWithCode) {
			result = result.concat(" ").concat(threeLetterCode);
		}
		return result;
	}

	public Integer getCode()
	{
		return code;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public String getThreeLetterCode()
	{
		return threeLetterCode;
	}


	@Override
	public int hashCode()
	{
		return code.hashCode();
	}

	@Override
	public String toString()
	{
		// Prints the code's int value in decimal, so EURO's 0x0978 gives "2424" rather than its
		// hex digits.
		return code.toString();
	}

	/*
	 * The following are the ISO 4217 numeric currency codes in BCD form.
	 */
	static final class CountryCode
	{
		public static final Integer AUSTRALIA	= new Integer(0x0036);
		public static final Integer BULGARIA	= new Integer(0x0975);
		public static final Integer CANADA		= new Integer(0x0124);
		public static final Integer CHINA		= new Integer(0x0156);
		public static final Integer COLOMBIA	= new Integer(0x0170);
		public static final Integer CZECH_KORUNA_CODE	= new Integer(0x0203);
		public static final Integer DANISH_KRONA_CODE	= new Integer(0x0208);
		public static final Integer EUROPEAN_UNION		= new Integer(0x0978);
		public static final Integer HONG_KONG			= new Integer(0x0344);
		public static final Integer HUNGARIAN_FORINT_CODE	= new Integer(0x0348);
		public static final Integer ISRAEL				= new Integer(0x0376);
		public static final Integer JAPAN				= new Integer(0x0392);
		public static final Integer LATVIA				= new Integer(0x0428);
		public static final Integer LITHUANIA			= new Integer(0x0440);
		public static final Integer MALAYSIA			= new Integer(0x0458);
		public static final Integer NEW_ZEALAND			= new Integer(0x0554);
		public static final Integer NORWAY				= new Integer(0x0578);
		public static final Integer POLAND				= new Integer(0x0985);
		public static final Integer ROMANIA				= new Integer(0x0946);
		public static final Integer TAIWAN				= new Integer(0x0901);
		public static final Integer THAILAND			= new Integer(0x0764);
		public static final Integer TURKEY				= new Integer(0x0949);
		public static final Integer SINAGPORE_DOLLAR_CODE		= new Integer(0x0702);
		public static final Integer SOUTH_AFRICA		= new Integer(0x0710);
		public static final Integer SOUTH_KOREA			= new Integer(0x0410);
		public static final Integer STERLING_CODE		= new Integer(0x0826);
		public static final Integer SWEDEN				= new Integer(0x0752);
		public static final Integer SWISS_FRANC_CODE	= new Integer(0x0756);
		public static final Integer UAE_DIRHAM_CODE		= new Integer(0x0784);
		public static final Integer UNITED_STATES		= new Integer(0x0840);
		public static final Integer UNKNOWN_CODE		= new Integer(0x0000);

	};
}
