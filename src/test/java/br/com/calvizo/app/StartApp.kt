package br.com.calvizo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start harness, not a test: launches MainActivity through the app's manifest, opens a page,
 * writes target/screenshots/<page>.png and prints the texts on screen, one per line.
 * Run: mvn -q test -Dtest=StartApp [-Dpage=historico] [-Dlanguage=en]   (default: inicio, Portuguese)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val page = System.getProperty("page")?.takeIf { it.isNotBlank() } ?: "inicio"
        // The language is switched as the settings page does it: the preference, then a restart.
        System.getProperty("language")?.takeIf { it.isNotBlank() }?.let { language ->
            rule.activity.getSharedPreferences("rydavo", Context.MODE_PRIVATE).edit().putString("ui_language", language).commit()
            rule.activityRule.scenario.recreate()
        }
        val activity = rule.activity
        // On a device ML Kit's provider starts with the app; Robolectric creates it when first looked up.
        activity.contentResolver.acquireContentProviderClient("${activity.packageName}.mlkitinitprovider")?.close()
        rule.runOnUiThread { activity.page.value = page }
        rule.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screenshots/$page.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        val texts = SemanticsMatcher("has text") { it.config.contains(SemanticsProperties.Text) || it.config.contains(SemanticsProperties.EditableText) }
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        }
    }
}
