package co.lordaria.flutter_contacts.blockednumbers.utils

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

import java.util.Locale

/**
 * The number in E.164 form for the country of the network, else of the SIM, else of the locale;
 * null when it can't be formatted.
 */
fun normalizeToE164(context: Context, number: String): String? {
    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    val country = listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
        .firstOrNull { !it.isNullOrBlank() } ?: return null
    return PhoneNumberUtils.formatNumberToE164(number, country.uppercase(Locale.ROOT))
}
