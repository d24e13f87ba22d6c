package com.dorrorix.screeneditor.screens

import android.app.Activity
import android.content.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.*
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.*
import android.widget.*
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.dialog.DialogRate
import com.dorrorix.screeneditor.helper.GalleryImage
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    private val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")

    private fun shot(name: String, time: Long, color: Int = Color.RED, w: Int = 40, h: Int = 30, noise: Boolean = false) = File(dir, name).apply {
        dir.mkdirs()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        if (noise) java.util.Random(1).let { r -> bmp.setPixels(IntArray(w * h) { r.nextInt() or (0xFF shl 24) }, 0, w, 0, 0, w, h) }
        outputStream().use { bmp.compress(if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it) }
        setLastModified(time)
    }
    /** a (red, oldest), b (green, newest), c (blue): listed b, c, a. */
    private fun three() = listOf(shot("a.png", 1_000_000, Color.RED), shot("b.png", 3_000_000, Color.GREEN), shot("c.png", 2_000_000, Color.BLUE))

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A finger down on [target] at (x, y), held [holdMs], moved to (toX, toY) and lifted. */
    private fun touch(target: View, x: Float, y: Float, holdMs: Long = 50, toX: Float = x, toY: Float = y) {
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(holdMs)
        if (toX != x || toY != y) target.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, toX, toY, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, toX, toY, 0))
        idle(500)
    }

    private fun GridView.tap(pos: Int, holdMs: Long = 50) = getChildAt(pos).let { touch(this, it.left + it.width / 2f, it.top + it.height / 2f, holdMs) }
    private fun GridView.longPress(pos: Int) = tap(pos, ViewConfiguration.getLongPressTimeout() + 200L)
    private fun GridView.cell(pos: Int) = getChildAt(pos).findViewById<ImageView>(R.id.imgGrid)
    private fun color(v: ImageView) = (v.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
    private fun title(a: Activity) = (a as? GalleryActivity)?.supportActionBar?.title?.toString() ?: a.findViewById<TextView>(R.id.tvTitle).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    private fun openGallery() = Robolectric.buildActivity(GalleryActivity::class.java).setup().also { idle() }
    private fun GalleryActivity.grid() = findViewById<GridView>(R.id.grvImages)
    private fun GalleryActivity.toolbar() = findViewById<Toolbar>(R.id.toolbar)
    private fun GalleryActivity.deleteShown() = toolbar().menu.findItem(R.id.mnDelete).isVisible

    /** The viewer as the gallery opens it: a tap on grid cell [pos]. */
    private fun GalleryActivity.openViewer(pos: Int) = grid().tap(pos).let {
        Robolectric.buildActivity(ImageSlideScreen::class.java, shadowOf(this).nextStartedActivity).setup().also { idle() }
    }
    private fun openViewer(pos: Int) = openGallery().get().openViewer(pos)
    /** The page on screen. */
    private fun ImageSlideScreen.shown() = findViewById<ViewPager>(R.id.view_pager).let { p ->
        (0 until p.childCount).map { p.getChildAt(it) as ImageView }.single { it.left == p.scrollX }
    }

    @Test
    fun galleryShowsNewestFirstInFourColumnsAndATapOpensTheViewerThere() {
        three()
        val gallery = openGallery().get()
        val grid = gallery.grid()
        assertEquals(4, grid.numColumns)
        assertEquals(listOf(Color.GREEN, Color.BLUE, Color.RED), (0 until grid.adapter.count).map { color(grid.cell(it)) })
        grid.tap(1)
        val started = shadowOf(gallery).nextStartedActivity
        assertEquals(ImageSlideScreen::class.java.name to 1, started.component!!.className to started.getIntExtra("current_select", -1))
    }

    @Test
    fun longPressSelectsAndDeleteRemovesTheSelectedFilesOnceConfirmed() {
        val (a, b, c) = three()
        val gallery = openGallery().get()
        val grid = gallery.grid()
        grid.longPress(0)
        assertEquals(listOf<Any>("Selected: 1", 0.5f, true), listOf(title(gallery), grid.cell(0).alpha, gallery.deleteShown()))
        grid.longPress(2)
        assertEquals("Selected: 2", title(gallery))
        gallery.toolbar().menu.performIdentifierAction(R.id.mnDelete, 0)
        assertTrue(a.exists() && b.exists())
        confirm()
        assertEquals(listOf(false, false, true), listOf(a, b, c).map { it.exists() })
        assertEquals(listOf<Any>(1, "Screenshots", false), listOf(grid.adapter.count, title(gallery), gallery.deleteShown()))
    }

    @Test
    fun inSelectionATapTogglesAndUpClearsTheSelectionBeforeItFinishes() {
        three()
        val gallery = openGallery().get()
        val grid = gallery.grid()
        val up = gallery.toolbar().let { t -> (0 until t.childCount).map { t.getChildAt(it) }.single { it is ImageButton } }
        grid.longPress(0)
        grid.tap(1)
        assertEquals("Selected: 2", title(gallery))
        assertNull(shadowOf(gallery).nextStartedActivity)
        grid.tap(1)
        assertEquals("Selected: 1" to 1f, title(gallery) to grid.cell(1).alpha)
        grid.longPress(0) // the last one deselected: selection ends, a tap opens again
        assertEquals("Screenshots" to false, title(gallery) to gallery.deleteShown())
        grid.tap(0)
        assertNotNull(shadowOf(gallery).nextStartedActivity)
        grid.longPress(2)
        up.performClick()
        idle()
        assertEquals(listOf<Any>("Screenshots", false, 1f, false), listOf(title(gallery), gallery.deleteShown(), grid.cell(2).alpha, gallery.isFinishing))
        up.performClick()
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun galleryAndViewerListOnlyPngJpgJpegNewestFirstAndInTheSameOrder() {
        val controller = openGallery()
        val gallery = controller.get()
        val grid = gallery.grid()
        assertEquals(0, grid.adapter.count) // no folder yet
        shot("old.png", 1_000_000); shot("new.jpg", 5_000_000); shot("mid.jpeg", 3_000_000); shot("UP.PNG", 6_000_000); shot("x.gif", 7_000_000)
        File(dir, "d.png").apply { mkdir(); setLastModified(8_000_000) }
        controller.pause().resume()
        idle()
        assertEquals(listOf("new.jpg", "mid.jpeg", "old.png"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as GalleryImage).imageUri.lastPathSegment })
        for (pos in 0..2) {
            val viewer = gallery.openViewer(pos).get()
            assertEquals("${pos + 1}/3" to color(grid.cell(pos)), title(viewer) to color(viewer.shown()))
        }
    }

    @Test
    fun viewerPagesTogglesItsBarsOnATapAndBackFinishes() {
        three()
        val viewer = openViewer(1).get()
        assertEquals("2/3" to Color.BLUE, title(viewer) to color(viewer.shown()))
        viewer.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(2, false)
        idle()
        assertEquals("3/3" to Color.RED, title(viewer) to color(viewer.shown()))
        val root = viewer.window.decorView
        val bars = listOf(R.id.lnTop, R.id.lnBottom).map { viewer.findViewById<View>(it) }
        touch(root, root.width / 2f, root.height / 2f)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), bars.map { it.visibility })
        touch(root, root.width / 2f, root.height / 2f)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars.map { it.visibility })
        viewer.click(R.id.ivMenuBack)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun viewerDeleteRemovesTheShownFileOnceConfirmed() {
        val (a, _, c) = three()
        val viewer = openViewer(1).get()
        viewer.click(R.id.ivMenuDelete)
        assertTrue(c.exists())
        confirm()
        assertEquals(false to true, c.exists() to a.exists())
        assertEquals("2/2" to Color.RED, title(viewer) to color(viewer.shown()))
        viewer.click(R.id.ivMenuDelete) // the last page: the one before it is shown
        confirm()
        assertEquals("1/1" to Color.GREEN, title(viewer) to color(viewer.shown()))
        viewer.click(R.id.ivMenuDelete)
        confirm()
        ShadowDialog.reset()
        for (id in listOf(R.id.ivMenuInfo, R.id.ivMenuShare, R.id.ivMenuCrop, R.id.ivMenuDelete)) viewer.click(id) // none left: nothing to act on
        assertEquals(null to null, ShadowDialog.getLatestDialog() to shadowOf(viewer).nextStartedActivity)
    }

    @Test
    fun viewerInfoShowsNameSizeInKbResolutionAndDate() {
        val file = shot("info.png", 1_234_567_000, w = 150, h = 100, noise = true)
        val viewer = openViewer(0).get()
        viewer.click(R.id.ivMenuInfo)
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(file.length() > 40_000) // large enough that /1024 and /1000 differ
        assertEquals("Name:info.png\nSize:${file.length() / 1024} KB\nResolution:150x100\nLast modified:${Date(1_234_567_000)}\n", message)
        File(dir, "broken.png").apply { writeText("not an image"); setLastModified(2_000_000_000) }
        openViewer(0).get().click(R.id.ivMenuInfo)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("Resolution:?\n"))
    }

    @Test
    fun viewerShareStartsAChooserSendingTheShownImage() {
        val file = shot("a.png", 1_000_000)
        val viewer = openViewer(0).get()
        viewer.click(R.id.ivMenuShare)
        val chooser = shadowOf(viewer).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND_MULTIPLE, chooser.action to send.action)
        assertEquals(listOf(file.path), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.path })
    }

    @Test
    fun everyThirdShareAsksForARatingAcrossViewers() {
        shot("a.png", 1_000_000)
        val rates = mutableListOf<Int>()
        fun share(viewer: ImageSlideScreen) {
            viewer.click(R.id.ivMenuShare)
            rates += ShadowDialog.getShownDialogs().count { it is DialogRate && it.isShowing }
        }
        share(openViewer(0).get())
        val second = openViewer(0).get()
        repeat(5) { share(second) }
        assertEquals(listOf(0, 0, 1, 1, 1, 2), rates)
    }

    @Test
    fun viewerCropOverwritesTheFileWithTheDraggedPartAndShowsItAgain() {
        shot("a.png", 1_000_000); shot("b.png", 3_000_000, Color.GREEN); val c = shot("c.png", 2_000_000, Color.BLUE, 200, 100)
        val controller = openViewer(1)
        val viewer = controller.get()
        viewer.click(R.id.ivMenuCrop)
        val started = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name to 69, started.intent.component!!.className to started.requestCode)
        controller.pause().stop()
        val crop = Robolectric.buildActivity(UCropActivity::class.java, started.intent).setup().get()
        idle()
        val screen = crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val frame = screen.getChildAt(0)
        touch(frame, 0f, 0f, toX = frame.width / 2f, toY = frame.height / 2f) // a corner to the middle: a quarter
        screen.getChildAt(1).performClick()
        assertEquals(true to Activity.RESULT_OK, crop.isFinishing to shadowOf(crop).resultCode)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(c.path, it) }
        assertEquals(100 to 50, size.outWidth to size.outHeight)
        shadowOf(viewer).receiveResult(started.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        controller.restart().resume()
        idle()
        val shown = (viewer.shown().drawable as BitmapDrawable).bitmap
        assertEquals(listOf<Any>("1/3", 100, 50, Color.BLUE), listOf(title(viewer), shown.width, shown.height, shown.getPixel(0, 0)))
    }
}
