// Stand-in for androidx.credentials' CredentialManager (Google Maven only), in front of a sign-in service
// (Google accounts) that can't be had here: a plain stand-in that has no credential to give. getCredential
// always ends in NoCredentialException; clearing the credential state has nothing to clear.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.NoCredentialException

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = NoCredentialManager
    }
}

private object NoCredentialManager : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
        throw NoCredentialException("no credential available")

    override suspend fun clearCredentialState(request: ClearCredentialStateRequest) = Unit
}
