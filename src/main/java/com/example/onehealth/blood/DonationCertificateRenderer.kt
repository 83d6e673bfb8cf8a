/*
 * Renders a landscape blood donation certificate onto an Android Canvas, either as a bitmap
 * preview or as a single-page PDF. Both entry points scale their canvas so that the shared draw
 * routine can work in one fixed 1123 by 794 design space. The draw routine paints the background
 * shapes and borders, a logo watermark and header, the donor fields taken from the data object, a
 * QR code of its payload and the footer ornaments. The drawing helpers share one Paint, so each
 * sets the color, style, size or alignment it needs before it draws.
 */
package com.example.onehealth.blood

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.example.onehealth.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.ByteArrayOutputStream

object DonationCertificateRenderer {
    /**
     * Design-space size; every coordinate in draw is in these units, and each output scales from
     * them.
     */
    const val WIDTH = 1123f
    const val HEIGHT = 794f

    private val ink = Color.rgb(23, 61, 70)
    private val teal = Color.rgb(17, 79, 85)
    private val muted = Color.rgb(104, 129, 135)
    private val gold = Color.rgb(170, 138, 77)
    private val line = Color.rgb(220, 230, 223)
    private val sans = Typeface.create("sans-serif", Typeface.NORMAL)
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val serif = Typeface.create("serif", Typeface.NORMAL)
    private val mono = Typeface.create("monospace", Typeface.NORMAL)

    fun preview(context: Context, data: DonationCertificateData): Bitmap {
        // 1685 by 1191 pixels is about 1.5 times the design space, so the scale factors are
        // roughly 1.5005 and 1.5.
        val bitmap = Bitmap.createBitmap(1685, 1191, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(bitmap.width / WIDTH, bitmap.height / HEIGHT)
        draw(context, canvas, data)
        return bitmap
    }

    fun pdf(context: Context, data: DonationCertificateData): ByteArray {
        val doc = PdfDocument()
        try {
            // 842 by 595 PDF points is A4 landscape, so the scale factor is 842 / 1123, about
            // 0.75.
            val width = 842
            val height = 595
            val page = doc.startPage(PdfDocument.PageInfo.Builder(width, height, 1).create())
            page.canvas.scale(width / WIDTH, height / HEIGHT)
            draw(context, page.canvas, data)
            doc.finishPage(page)
            // The document must be written out before the finally block closes it.
            return ByteArrayOutputStream().use {
                doc.writeTo(it)
                it.toByteArray()
            }
        } finally {
            // Runs even if drawing throws, so the document is always released.
            doc.close()
        }
    }

    private fun draw(context: Context, c: Canvas, d: DonationCertificateData) {
        // One Paint is shared by all non-layout drawing; the helpers below change its state as
        // they go.
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        c.drawColor(Color.rgb(255, 254, 250))
        p.color = Color.rgb(7, 127, 124)
        // Filled shape in the top-left corner; the next path mirrors it in the bottom-right
        // corner.
        Path().apply {
            moveTo(0f, 0f); lineTo(159f, 0f); cubicTo(128f, 78f, 68f, 120f, 0f, 142f); close()
            c.drawPath(this, p)
        }
        Path().apply {
            moveTo(WIDTH, HEIGHT); lineTo(964f, HEIGHT); cubicTo(995f, 716f, 1055f, 674f, WIDTH, 652f); close()
            c.drawPath(this, p)
        }
        // Gold curves drawn just outside each corner shape.
        Path().apply { moveTo(0f, 154f); cubicTo(72f, 130f, 133f, 81f, 176f, 0f); drawStroke(p, c, this, gold, 2f) }
        Path().apply { moveTo(WIDTH, 640f); cubicTo(1051f, 664f, 990f, 713f, 947f, HEIGHT); drawStroke(p, c, this, gold, 2f) }
        // Two nested frame rectangles, the inner one inset by 6 units.
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = Color.rgb(191, 166, 110)
        c.drawRect(29f, 29f, 1094f, 765f, p)
        p.color = Color.rgb(223, 233, 228); c.drawRect(35f, 35f, 1088f, 759f, p)
        p.style = Paint.Style.FILL

        // Throws if the resource cannot be decoded, rather than drawing without a logo.
        val logo = requireNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.onehealth_logo_cropped))
        try {
            // Watermark uses only the left part of the logo image
            val crop = (logo.width * 440f / 1601f).toInt()
            val watermarkHeight = 290f
            // Keeps the aspect ratio of the cropped region at a height of 290, which matches 557 -
            // 267; the box is centered on 561.5, which is WIDTH / 2.
            val watermarkWidth = crop * watermarkHeight / logo.height
            // An alpha of 19 out of 255 makes the watermark faint; it is set back to 255 before
            // the full logo is drawn.
            p.alpha = 19
            c.drawBitmap(logo, Rect(0, 0, crop, logo.height), RectF(561.5f - watermarkWidth / 2, 267f, 561.5f + watermarkWidth / 2, 557f), p)
            p.alpha = 255
            c.drawBitmap(logo, null, RectF(67f, 61f, 292f, 131.4f), p)
        } finally {
            // Recycled only after both draws, since they share this bitmap.
            logo.recycle()
        }

        // Right-aligned, so x is the right edge of the text.
        text(p, c, "ALL YOUR HEALTH, ONE APP", 1054f, 76f, 10f, color = muted, align = Paint.Align.RIGHT)
        text(p, c, "ONEHEALTH DONATION RECORD", 1054f, 99f, 10f, color = muted, align = Paint.Align.RIGHT)
        text(p, c, "B L O O D  D O N A T I O N  R E C O G N I T I O N", 561.5f, 164f, 11f, bold, gold, Paint.Align.CENTER)
        text(p, c, "Certificate of", 561.5f, 197f, 31f, serif, teal, Paint.Align.CENTER)
        text(p, c, "Appreciation", 561.5f, 237f, 49f, serif, teal, Paint.Align.CENTER)
        text(p, c, "Proudly presented to", 561.5f, 315f, 13f, color = muted, align = Paint.Align.CENTER)
        // The name box is 793 wide and 56 tall; a long name shrinks from 48 toward 8 until it
        // fits.
        block(c, d.donorName, 165f, 347f, 793f, 56f, 48f, serif, ink, Layout.Alignment.ALIGN_CENTER)
        rule(p, c, 415f, 408f, 707f, 408f, gold)
        text(p, c, "In grateful recognition of your blood donation.", 561.5f, 432f, 15f, color = muted, align = Paint.Align.CENTER)
        text(p, c, "Your generosity brings hope and care to someone in need.", 561.5f, 457f, 15f, color = muted, align = Paint.Align.CENTER)

        rule(p, c, 108f, 504f, 1014f, 504f)
        rule(p, c, 108f, 604f, 1014f, 604f)
        text(p, c, "DONATION DATE", 108f, 525f, 10f, bold, muted)
        text(p, c, "HOSPITAL", 351f, 525f, 10f, bold, muted)
        text(p, c, "REQUESTER / PATIENT", 786f, 525f, 10f, bold, muted)
        block(c, d.donationDate, 108f, 550f, 214f, 48f, 16f)
        block(c, d.hospital, 351f, 550f, 400f, 48f, 16f)
        block(c, d.requester, 786f, 546f, 226f, 52f, 19f)

        val qr = QRCodeWriter().encode(d.qrPayload, BarcodeFormat.QR_CODE, 384, 384)
        val qrBitmap = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888)
        try {
            // Row-major fill: index 385 maps to x = 1, y = 1. Set modules take the ink color and
            // unset modules are white.
            val pixels = IntArray(384 * 384) { if (qr[it % 384, it / 384]) ink else Color.WHITE }
            qrBitmap.setPixels(pixels, 0, 384, 0, 0, 384, 384)
            // Filtering is off so the modules stay sharp when 384 pixels are scaled down to 96
            // units; it is turned back on afterwards for later draws.
            p.isFilterBitmap = false
            c.drawBitmap(qrBitmap, null, RectF(109f, 630f, 205f, 726f), p)
            p.isFilterBitmap = true
        } finally {
            qrBitmap.recycle()
        }
        text(p, c, "OneHealth donation record", 224f, 632f, 14f, bold)
        text(p, c, "Donor + requester confirmed", 224f, 659f, 11f, bold, Color.rgb(9, 143, 129))
        text(p, c, "Certificate ID", 224f, 681f, 10f, color = muted)
        // The IDs use the monospace face in a box one line tall, so a long ID shrinks rather than
        // wrapping.
        block(c, d.certificateId, 302f, 681f, 560f, 17f, 10f, mono, Color.rgb(66, 95, 104))
        text(p, c, "Request ID", 224f, 700f, 10f, color = muted)
        block(c, d.requestId, 302f, 700f, 560f, 17f, 10f, mono, Color.rgb(66, 95, 104))

        // Symmetric outline about x = 948, with a zigzag stroke across it, above the centered
        // caption.
        Path().apply { moveTo(948f, 693f); cubicTo(948f, 693f, 914f, 669f, 914f, 650f); cubicTo(914f, 630f, 940f, 626f, 948f, 641f); cubicTo(956f, 626f, 982f, 630f, 982f, 650f); cubicTo(982f, 669f, 948f, 693f, 948f, 693f); close(); drawStroke(p, c, this, gold, 2f) }
        Path().apply { moveTo(920f, 660f); lineTo(937f, 660f); lineTo(943f, 646f); lineTo(952f, 674f); lineTo(959f, 660f); lineTo(976f, 660f); drawStroke(p, c, this, gold, 2f) }
        text(p, c, "T H A N K  Y O U", 948f, 707f, 9f, bold, gold, Paint.Align.CENTER)
        text(p, c, "ISSUED BY ONEHEALTH  /  DONOR + REQUESTER CONFIRMED  /  SCAN QR TO VIEW CERTIFICATE REFERENCE", 561.5f, 744f, 9f, color = muted, align = Paint.Align.CENTER)
    }

    /**
     * Restores FILL afterwards but leaves the color and stroke width changed.
     */
    private fun drawStroke(p: Paint, c: Canvas, path: Path, color: Int, width: Float = 1f) {
        p.color = color; p.style = Paint.Style.STROKE; p.strokeWidth = width; c.drawPath(path, p); p.style = Paint.Style.FILL
    }
    /**
     * Works under either paint style, since drawLine only strokes; the stroke width stays set for
     * later calls.
     */
    private fun rule(p: Paint, c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int = line, width: Float = 1f) { p.color = color; p.strokeWidth = width; c.drawLine(x1, y1, x2, y2, p) }
    /**
     * top is the top of the text, not its baseline. Subtracting the negative ascent moves the
     * baseline down by the font's ascent. The alignment is reset to LEFT so later calls start from
     * the default.
     */
    private fun text(p: Paint, c: Canvas, value: String, x: Float, top: Float, size: Float = 14f, face: Typeface = sans, color: Int = ink, align: Paint.Align = Paint.Align.LEFT) {
        p.color = color; p.typeface = face; p.textSize = size; p.textAlign = align
        c.drawText(value, x, top - p.fontMetrics.ascent, p); p.textAlign = Paint.Align.LEFT
    }
    /**
     * Uses its own TextPaint, so it does not disturb the shared Paint.
     */
    private fun block(c: Canvas, value: String, x: Float, top: Float, width: Float, height: Float, size: Float, face: Typeface = sans, color: Int = ink, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL) {
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG); tp.color = color; tp.typeface = face; tp.textSize = size
        var layout = layout(value, tp, width, align)
        // Shrink the text until it fits the box, down to 8 px
        while (layout.height > height && tp.textSize > 8f) { tp.textSize -= .5f; layout = layout(value, tp, width, align) }
        // Translating lets the layout draw from its own origin; restore undoes the shift for later
        // draws.
        c.save(); c.translate(x, top); layout.draw(c); c.restore()
    }
    /**
     * The width is truncated to whole pixels. Padding is off, so the height counts only the lines,
     * each with 2 units of extra spacing.
     */
    private fun layout(value: String, tp: TextPaint, width: Float, align: Layout.Alignment) = StaticLayout.Builder.obtain(value, 0, value.length, tp, width.toInt()).setAlignment(align).setIncludePad(false).setLineSpacing(2f, 1f).build()
}
