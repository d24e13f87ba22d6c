// Stand-in for the uCrop library's UCropActivity: shows the image, lets the user drag a crop frame, saves the crop.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class UCropActivity extends Activity {
    private Uri source;
    private Uri destination;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        destination = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Only the Uri's file path is decoded here, so a content Uri yields no bitmap, and the
        // activity then finishes without setting a result, which the caller sees as
        // RESULT_CANCELED. uCrop itself reads any Uri through the content resolver and reports
        // such failures as UCrop.RESULT_ERROR.
        bitmap = source == null ? null : BitmapFactory.decodeFile(source.getPath());
        if (bitmap == null || destination == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        cropView = new CropView(this, bitmap);
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button confirm = new Button(this);
        confirm.setText("Crop");
        confirm.setOnClickListener(v -> cropAndFinish());
        root.addView(confirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void cropAndFinish() {
        Rect r = cropView.cropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        String path = String.valueOf(source.getPath()).toLowerCase(Locale.ROOT);
        // The format follows the source file's extension, and the quality below is fixed at 100.
        // uCrop by default writes JPEG at quality 90 unless its options say otherwise.
        Bitmap.CompressFormat format = path.endsWith(".jpg") || path.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = "file".equals(destination.getScheme()) || destination.getScheme() == null
                ? new FileOutputStream(destination.getPath())
                : getContentResolver().openOutputStream(destination)) {
            if (out == null || !cropped.compress(format, 100, out)) {
                throw new IOException("cannot write " + destination);
            }
            // Only the output Uri is returned here, while uCrop also adds the crop's aspect ratio,
            // size and offset as extras. A write failure is reported as RESULT_CANCELED, not as
            // UCrop.RESULT_ERROR with an error extra as uCrop does.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Draws the bitmap scaled to fit and a crop frame spanned by a drag (down = one corner, move = the other). */
    static final class CropView extends View {
        private final Bitmap bitmap;
        private final RectF image = new RectF();
        private final RectF frame = new RectF();
        private final Paint framePaint = new Paint();
        private float startX, startY;
        private boolean frameSet;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            framePaint.setColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float dw = bitmap.getWidth() * scale, dh = bitmap.getHeight() * scale;
            image.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
            if (!frameSet) {
                frame.set(image);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, image, null);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = Math.max(image.left, Math.min(image.right, event.getX()));
            float y = Math.max(image.top, Math.min(image.bottom, event.getY()));
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = x;
                startY = y;
                frameSet = true;
            }
            frame.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
            invalidate();
            return true;
        }

        /** The crop frame in bitmap pixels, clamped to the bitmap and at least 1x1. */
        Rect cropRect() {
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            float scale = image.width() / bw;
            if (!frameSet || scale <= 0) {
                return new Rect(0, 0, bw, bh);
            }
            int left = clamp(Math.round((frame.left - image.left) / scale), 0, bw - 1);
            int top = clamp(Math.round((frame.top - image.top) / scale), 0, bh - 1);
            int right = clamp(Math.round((frame.right - image.left) / scale), left + 1, bw);
            int bottom = clamp(Math.round((frame.bottom - image.top) / scale), top + 1, bh);
            return new Rect(left, top, right, bottom);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
