package br.com.calvizo.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Saves a confirmed offer's frame as a JPG in Pictures/RYDAVO/Ofertas/<provider>, the folders that
 * OfferJpgSettings names. The image is published only if stillCurrent() holds once it is written;
 * otherwise it is removed and CancellationException is thrown. Any failure throws.
 */
object OfferJpgStore {
    private const val QUALITY = 90

    fun save(context: Context, bitmap: Bitmap, provider: String, stillCurrent: () -> Boolean): Uri {
        // Only the two platforms' folders exist; the provider is part of the path.
        require(provider == "Uber" || provider == "99") { "Plataforma desconhecida: $provider" }
        if (!stillCurrent()) throw CancellationException("Oferta não está mais na tela")
        val folder = Environment.DIRECTORY_PICTURES + "/RYDAVO/Ofertas/" + provider
        val name = "oferta_${provider}_${System.currentTimeMillis()}.jpg"
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10 the file is written directly, with the storage permission that
            // OfferJpgSettings asks for, and then entered in the media store.
            @Suppress("DEPRECATION")
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RYDAVO/Ofertas/$provider")
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Pasta indisponível: $directory")
            val file = File(directory, name)
            try {
                file.outputStream().use { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)) throw IOException("JPG não gerado") }
                if (!stillCurrent()) throw CancellationException("Oferta não está mais na tela")
                @Suppress("DEPRECATION")
                values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: Uri.fromFile(file)
            } catch (e: Exception) {
                file.delete()
                throw e
            }
        }
        // From Android 10 the entry stays pending, invisible to other apps, until it is complete.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("Mídia indisponível")
        try {
            val stream = resolver.openOutputStream(uri) ?: throw IOException("Mídia indisponível")
            stream.use { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)) throw IOException("JPG não gerado") }
            if (!stillCurrent()) throw CancellationException("Oferta não está mais na tela")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
