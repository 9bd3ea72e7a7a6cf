/*
 * Connects a Flutter method channel to Android Credential Manager so Dart code can run Google
 * sign-in and get back an ID token, clear stored credential state, or read the app's
 * signing-certificate digests. Sign-in checks its inputs, stores the caller's Result as the single
 * pending request and launches a coroutine on the main-thread scope. Every sign-in outcome then
 * passes through complete, which replies only while that Result is still pending. The activity
 * callbacks supply the Activity that the sign-in UI needs. Detaching ends any pending sign-in as
 * cancelled and swaps in a new scope, so later calls can still launch.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class GoogleAuthPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * Holds the one sign-in in flight. signIn sets it just before launching and complete clears
     * it. While it is non-null, new sign-in calls are refused with GOOGLE_BUSY.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate makes
     * replies go out on the main thread. A cancelled scope cannot launch again, so every cancel is
     * followed by a fresh scope.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // Recreated because an earlier engine detach may have cancelled the previous scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        channel = MethodChannel(binding.binaryMessenger, "lormevia/google_auth").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "signIn" -> signIn(call, result)
            "diagnostics" -> result.success(signingDiagnostics())
            "clearCredentialState" -> {
                scope.launch {
                    try {
                        CredentialManager.create(context)
                            .clearCredentialState(ClearCredentialStateRequest())
                    } catch (_: Exception) {
                        // Clearing is best-effort; the call always reports success.
                    }
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun signIn(call: MethodCall, result: MethodChannel.Result) {
        // Copies the activity into a local so the coroutine keeps the same instance even if a
        // detach nulls the field during the await.
        val activity = activity
        // A missing argument becomes an empty string, which then fails the suffix check below.
        val serverClientId = call.argument<String>("serverClientId")?.trim().orEmpty()
        val nonce = call.argument<String>("nonce").orEmpty()
        if (activity == null) {
            result.error("GOOGLE_NO_ACTIVITY", null, null)
            return
        }
        // The nonce range is inclusive: 31 characters is rejected and 32 is accepted. None of
        // these early exits touch pending.
        if (!serverClientId.endsWith(".apps.googleusercontent.com") ||
            nonce.length !in 32..256
        ) {
            result.error("GOOGLE_CONFIG_INVALID", null, null)
            return
        }
        if (pending != null) {
            result.error("GOOGLE_BUSY", null, null)
            return
        }
        // A missing Play services package throws and maps to false, and a disabled package is also
        // false.
        val servicesReady = runCatching {
            activity.packageManager
                .getApplicationInfo("com.google.android.gms", 0)
                .enabled
        }.getOrDefault(false)
        if (!servicesReady) {
            result.error("GOOGLE_SERVICES_UNAVAILABLE", null, null)
            return
        }
        // Set before launching, so a second call arriving during the suspended getCredential sees
        // the busy state.
        pending = result
        scope.launch {
            try {
                val option = GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val response = CredentialManager.create(activity).getCredential(activity, request)
                val credential = response.credential
                // Only a Google ID token custom credential is accepted. Any other credential type
                // is reported as GOOGLE_RESPONSE_INVALID.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                    complete(result, token = token)
                } else {
                    complete(result, error = "GOOGLE_RESPONSE_INVALID")
                }
            } catch (_: GetCredentialCancellationException) {
                complete(result, error = "GOOGLE_CANCELLED")
            } catch (_: NoCredentialException) {
                complete(result, error = "GOOGLE_NO_CREDENTIAL")
            } catch (_: GetCredentialProviderConfigurationException) {
                complete(result, error = "GOOGLE_CONFIG_INVALID")
            } catch (_: CancellationException) {
                complete(result, error = "GOOGLE_CANCELLED")
            } catch (_: Exception) {
                complete(result, error = "GOOGLE_AUTH_FAILED")
            }
        }
    }

    // Answers only the request that is still pending, so each result is replied to once.
    private fun complete(result: MethodChannel.Result, token: String? = null, error: String? = null) {
        // Compares identity, not equality, so a stale coroutine cannot answer a newer request.
        if (pending !== result) return
        pending = null
        if (error != null) result.error(error, null, null) else result.success(token)
    }

    /**
     * Reads signers through signingInfo on API 28 and later, and through the older signatures
     * field before that. A null array becomes empty, giving empty digest lists.
     */
    private fun signingDiagnostics(): Map<String, Any?> {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            },
        )
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures.orEmpty()
        }
        return mapOf(
            "packageName" to context.packageName,
            "versionName" to packageInfo.versionName,
            "installer" to context.packageManager.getInstallerPackageName(context.packageName),
            "signingMd5" to signatures.digest("MD5"),
            "signingSha1" to signatures.digest("SHA-1"),
            "signingSha256" to signatures.digest("SHA-256"),
        )
    }

    /**
     * Uses a new MessageDigest for each signature and formats it as uppercase hex pairs joined by
     * colons, so bytes 0x0A, 0xFF become "0A:FF".
     */
    private fun Array<out Signature>.digest(algorithm: String): List<String> =
        map { signature ->
            MessageDigest.getInstance(algorithm).digest(signature.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activity = binding.activity }
    override fun onDetachedFromActivityForConfigChanges() { detachActivity() }
    override fun onDetachedFromActivity() { detachActivity() }
    private fun detachActivity() {
        activity = null
        // Replies before cancelling the scope so the Dart caller always gets an answer. The
        // cancelled coroutine's own complete call then does nothing.
        pending?.let { complete(it, error = "GOOGLE_CANCELLED") }
        scope.cancel()
        // Lets a sign-in launch again after the activity reattaches following a configuration
        // change.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        detachActivity()
        // Cancels the fresh scope that detachActivity just created, so nothing stays running after
        // the engine is gone.
        scope.cancel()
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
