/*
 * Reduces a Drawable to a flat list of DrawableEntry values, mostly solid colours or copies of
 * simple drawables. flattenDrawable branches on the concrete type and recurses through insets, the
 * current state of a state list, and each layer of a LayerDrawable. Bitmap-based kinds are sampled
 * with BitmapColorSampler, after applyColorFilter or toBitmap. Shape-like kinds are copied with
 * copyDrawable. tintDrawable picks platform or compat tinting by API level.
 */
package app.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import app.image.display.entry.DrawableEntry

/**
 *
 * Turns a [Drawable] into a list of [DrawableEntry]
 */
fun Drawable.flattenDrawable(allowRippleDrawable: Boolean = false): List<DrawableEntry> {
    when {
        // A ripple gives nothing unless allowed, and then one copy stands in for the whole ripple.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this is RippleDrawable -> {
            return if (!allowRippleDrawable) {
                emptyList()
            } else {
                this.copyDrawable()
                        ?.let { listOf(DrawableEntry(it)) }
                        ?: emptyList()
            }
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this is InsetDrawable -> {
            // The inner drawable is flattened with ripples disallowed. Below M an InsetDrawable
            // reaches the else branch and gives an empty list.
            return drawable
                    ?.flattenDrawable()
                    ?: emptyList()
        }
        // Only the drawable for the state now shown is flattened; the other states are ignored.
        this is StateListDrawable -> return this.current.flattenDrawable()
        this is BitmapDrawable -> {
            // The colour filter is applied to the bitmap first so the sampled colour matches what
            // is drawn; a null sample gives no entry.
            BitmapColorSampler.sample(this.applyColorFilter()).let { color ->
                return if (color == null) {
                    emptyList()
                } else {
                    listOf(DrawableEntry(ColorDrawable(color), this.gravity))
                }
            }
        }
        // These kinds are kept whole as copies; without a constantState the copy is null and the
        // list is empty.
        this is ColorDrawable
                || this is GradientDrawable
                || this is ShapeDrawable
                || this is NinePatchDrawable -> return this.copyDrawable()
                ?.let { listOf(DrawableEntry(it)) }
                ?: emptyList()
        this is DrawerArrowDrawable -> return listOf(DrawableEntry(ColorDrawable(this.paint.color)))
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this is VectorDrawable -> {
            return this.toBitmap()
                    ?.let { BitmapColorSampler.sample(it) }
                    ?.let { listOf(DrawableEntry(ColorDrawable(it))) }
                    ?: emptyList()
        }
        this is LayerDrawable -> {
            val list = mutableListOf<DrawableEntry>()
            // Each layer keeps only the last entry of its flattened result, and empty results are
            // skipped. For example, three layers where one is a ripple give two entries.
            for (i in 0 until this.numberOfLayers) {
                this.getDrawable(i)
                        ?.copyDrawable()
                        ?.flattenDrawable()
                        ?.lastOrNull()
                        ?.let {
                            // Inside apply, this is the entry and this@flattenDrawable is the
                            // layer drawable, so the gravity of layer i goes onto the entry.
                            list.add(it.apply {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    this.setLayerGravity(this@flattenDrawable.getLayerGravity(i))
                                }
                            })
                        }
            }
            return list
        }
        else -> return emptyList()
    }
}

/**
 * Copies the [Drawable], keeping its original bounds.
 */
fun Drawable.copyDrawable(): Drawable? =
        this.constantState?.newDrawable()?.also {
            // Bounds are not part of the shared constant state, so they are copied across by hand.
            it.bounds = this.bounds
        }

/**
 * The bitmap takes the intrinsic size; createBitmap throws for a width or height of zero or less
 * rather than returning null.
 */
fun VectorDrawable.toBitmap(): Bitmap? =
        Bitmap.createBitmap(this.intrinsicWidth, this.intrinsicHeight, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            // The bounds must match the canvas, or draw() renders nothing or only part of the
            // image; the drawable may be in use, so its own bounds are put back afterwards.
            val bounds = this@toBitmap.copyBounds()
            this@toBitmap.setBounds(0, 0, canvas.width, canvas.height)
            this@toBitmap.draw(canvas)
            this@toBitmap.bounds = bounds
        }

/**
 * Before Lollipop the filter stays null and the drawable's own bitmap is returned, not a copy.
 */
fun BitmapDrawable.applyColorFilter(): Bitmap {
    var filter: ColorFilter? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        filter = this.colorFilter
    }
    val bitmap = this.bitmap
    return filter?.let { cl ->
        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).drawBitmap(bitmap, 0f, 0f, Paint().apply {
                colorFilter = cl
            })
        }
    } ?: bitmap
}

@Suppress("DEPRECATION")
fun Drawable.tintDrawable(@ColorInt color: Int) {
    // From Lollipop the tint is set on this drawable directly; earlier it goes through the
    // DrawableCompat wrapper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.setTint(color)
    } else {
        DrawableCompat.setTint(DrawableCompat.wrap(this), color)
    }
}
