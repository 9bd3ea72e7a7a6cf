/*
 * Opens the system screen for choosing the default account, but only on Android 13 and later. It
 * reports an error on older versions, or when no activity handles the action.
 */
package co.lordaria.flutter_contacts.accounts.impl

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build

import co.lordaria.flutter_contacts.common.BaseHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

class ShowDefaultPickerImpl(context: Context, executor: ExecutorService) :
    BaseHandler(context, executor) {

    override fun handleImpl(call: MethodCall, result: MethodChannel.Result) {
        // TIRAMISU is API 33. On lower versions the request ends here with an error, and no intent
        // is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            postError(result, "Only available on Android 13+ (API 33+)")
            return
        }

        val intent = Intent("android.provider.action.SET_DEFAULT_ACCOUNT").apply {
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The launch runs on mainHandler, and so does the catch, so both the success and the error
        // reply are posted from that same posted block.
        mainHandler.post {
            try {
                context.startActivity(intent)
                // This is posted right after the launch returns, so it only tells the caller that
                // the screen opened, not which account the user picked.
                postResult(result, null)
            } catch (e: ActivityNotFoundException) {
                postError(result, "No app available to pick the default account")
            }
        }
    }
}
