/*
 * Paints a round lamp in three layers with one reused Paint: a dark vertical-gradient housing, an
 * inner glass disc whose radial gradient is derived from the constructor color, and a translucent
 * upper highlight oval. The setters only store alpha and color filter and invalidate; draw applies
 * them to the paint each time.
 */
package br.com.calvizo.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

class TrafficLampDrawable(
    private val color: Int,
    private val density: Float,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var alpha: Int = 255

    private var colorFilterValue: ColorFilter? = null

    override fun draw(canvas: Canvas) {

        val bounds = RectF(bounds)

        // Half the shorter side, so the circle fits any bounds; empty bounds draw nothing.
        val radius =
            min(bounds.width(), bounds.height()) / 2f

        if (radius <= 0f) {
            return
        }

        val centerX = bounds.centerX()
        val centerY = bounds.centerY()

        paint.alpha = alpha
        paint.colorFilter = colorFilterValue
        paint.style = Paint.Style.FILL

        val housingColors = intArrayOf(
            Color.rgb(95, 111, 117),
            Color.rgb(8, 14, 17),
            Color.rgb(44, 58, 63),
        )

        // Null positions spread the three housing colors evenly from top to bottom.
        paint.shader = LinearGradient(
            centerX,
            centerY - radius,
            centerX,
            centerY + radius,
            housingColors,
            null,
            Shader.TileMode.CLAMP,
        )

        canvas.drawCircle(
            centerX,
            centerY,
            radius,
            paint,
        )

        // The border is 9% of the radius but never below density: radius 20 with density 2.625
        // gives 2.625 rather than 1.8, so the glass radius is 17.375.
        val borderWidth = max(density, radius * 0.09f)

        // The floor keeps the gradient radius positive, which RadialGradient requires.
        val glassRadius =
            (radius - borderWidth).coerceAtLeast(0.1f)

        // Each channel is scaled to 28%, so pure red becomes (71,0,0).
        val deepGlassColor = Color.rgb(
            (Color.red(color) * 0.28f).toInt(),
            (Color.green(color) * 0.28f).toInt(),
            (Color.blue(color) * 0.28f).toInt(),
        )

        // Each channel moves 55% toward 255, so pure red becomes (255,140,140).
        val brightGlassColor = Color.rgb(
            (
                Color.red(color) +
                    (255 - Color.red(color)) * 0.55f
            ).toInt(),
            (
                Color.green(color) +
                    (255 - Color.green(color)) * 0.55f
            ).toInt(),
            (
                Color.blue(color) +
                    (255 - Color.blue(color)) * 0.55f
            ).toInt(),
        )

        val glassColors = intArrayOf(
            brightGlassColor,
            color,
            deepGlassColor,
        )

        val glassPositions = floatArrayOf(
            0f,
            0.52f,
            1f,
        )

        // The center is shifted up and left and the radius is 1.65 times the glass radius, so the
        // bright color sits upper-left and the deep color appears only near the lower-right edge.
        paint.shader = RadialGradient(
            centerX - glassRadius * 0.30f,
            centerY - glassRadius * 0.35f,
            glassRadius * 1.65f,
            glassColors,
            glassPositions,
            Shader.TileMode.CLAMP,
        )

        canvas.drawCircle(
            centerX,
            centerY,
            glassRadius,
            paint,
        )

        val shineColors = intArrayOf(
            Color.argb(160, 255, 255, 255),
            Color.TRANSPARENT,
        )

        // Fades from white at alpha 160 at the glass top to transparent at the center, covering
        // the oval that lies above center.
        paint.shader = LinearGradient(
            centerX,
            centerY - glassRadius,
            centerX,
            centerY,
            shineColors,
            null,
            Shader.TileMode.CLAMP,
        )

        canvas.drawOval(
            RectF(
                centerX - glassRadius * 0.65f,
                centerY - glassRadius * 0.80f,
                centerX + glassRadius * 0.50f,
                centerY - glassRadius * 0.10f,
            ),
            paint,
        )

        // Leaves the shared paint without a shader between draws.
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        colorFilterValue = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int {
        // Translucent because everything outside the circle stays uncovered.
        return PixelFormat.TRANSLUCENT
    }
}
