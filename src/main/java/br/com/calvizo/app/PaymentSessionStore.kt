/*
 * Persists a single JSON session object encrypted under an AES-GCM key in the Android Keystore,
 * creating the key on first use. write stores the IV and ciphertext as two Base64 parts in private
 * preferences, read reverses this, and clear wipes them. All three are synchronized on the store
 * instance.
 */
package br.com.calvizo.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/** Stores the billing session encrypted with an Android Keystore AES-GCM key. */
internal class PaymentSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("rydavo_billing_session", Context.MODE_PRIVATE)
    private val alias = "rydavo_billing_session_v1"
    /**
     * Reuses the key already held under the alias, and generates a GCM, no-padding key only when
     * none exists, so the same key serves later launches.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
    @Synchronized fun read(): JSONObject? = try {
        // The entry has the form base64(iv):base64(ciphertext), and a missing entry returns null
        // without clearing.
        val encoded = preferences.getString("session", null) ?: return null
        val parts = encoded.split(':')
        check(parts.size == 2)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
        JSONObject(String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8))
    } catch (e: Exception) {
        // A malformed entry, a failed GCM tag check or invalid JSON all wipe the stored data, so
        // the next read starts empty.
        clear(); null
    }
    @Synchronized fun write(session: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates one, and write stores it from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(session.toString().toByteArray(Charsets.UTF_8))
        // commit writes synchronously, and check throws if it reports failure.
        check(preferences.edit().putString(
            "session",
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(ciphertext, Base64.NO_WRAP),
        ).commit())
    }
    /** Removes the stored ciphertext. */
    @Synchronized fun clear() {
        // This removes every entry in the preferences file, not just the session, and ignores the
        // commit result.
        preferences.edit().clear().commit()
    }
}
