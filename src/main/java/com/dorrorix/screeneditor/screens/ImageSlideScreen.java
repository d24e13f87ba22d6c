package com.dorrorix.screeneditor.screens;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.dorrorix.screeneditor.R;
import com.dorrorix.screeneditor.ads.dialog.DialogRate;
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds;
import com.dorrorix.screeneditor.helper.GalleryImage;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Full-screen pager over the same screenshot list as the gallery. The bottom-bar actions always
 * act on the page currently shown.
 */
public class ImageSlideScreen extends AppCompatActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView tvTitle;
    private ImageView ivMenuBack;
    private ImageView ivMenuShare;
    private ImageView ivMenuCrop;
    private ImageView ivMenuDelete;
    private ImageView ivMenuInfo;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.activity_image_slide);
        init();
        Bundle extras = getIntent().getExtras();
        // The index comes from GalleryActivity and is only valid if both screens list the files in
        // the same order.
        int currentSelect = extras.getInt("current_select");
        viewPager.setAdapter(new SamplePagerAdapter());
        viewPager.setCurrentItem(currentSelect);
        // The title is 1-based: the first of 5 images shows "1/5".
        tvTitle.setText(currentSelect + 1 + "/" + viewPager.getAdapter().getCount());
        ivMenuShare.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                tvTitle.setText(i + 1 + "/" + viewPager.getAdapter().getCount());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        ivMenuBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivMenuCrop.setOnClickListener(this);
        ivMenuDelete.setOnClickListener(this);
        ivMenuInfo.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh adapter rereads the folder, so an image overwritten by a crop is shown again.
        // The page index is restored afterwards.
        int currentItem = viewPager.getCurrentItem();
        viewPager.setAdapter(new SamplePagerAdapter());
        viewPager.setCurrentItem(currentItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop rewrote the shown file, which makes it the newest: first in the reloaded list.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            viewPager.setCurrentItem(0);
        }
    }

    private void init() {
        ivMenuBack = findViewById(R.id.ivMenuBack);
        tvTitle = findViewById(R.id.tvTitle);
        viewPager = findViewById(R.id.view_pager);
        ivMenuShare = findViewById(R.id.ivMenuShare);
        ivMenuCrop = findViewById(R.id.ivMenuCrop);
        ivMenuDelete = findViewById(R.id.ivMenuDelete);
        ivMenuInfo = findViewById(R.id.ivMenuInfo);
    }

    class SamplePagerAdapter extends PagerAdapter {

        /**
         * Each adapter takes its own snapshot of the folder when it is created. Later file changes
         * only appear through a new adapter.
         */
        private ArrayList<GalleryImage> images = getListFiles();

        public SamplePagerAdapter() {
        }

        @Override
        public int getCount() {
            return images.size();
        }

        public GalleryImage getObjectByPosition(int index) {
            return images.get(index);
        }

        public void removeImageByPosition(int index) {
            images.remove(index);
            // With getItemPosition returning POSITION_NONE, this destroys and recreates every
            // page, so the removed image disappears.
            notifyDataSetChanged();
        }

        @Override
        public View instantiateItem(@NotNull final ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setImageURI(images.get(position).getImageUri());
            photoView.setClickable(true);
            // Tapping the image toggles the top and bottom bars
            photoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The bars sit outside the pager, so they are looked up from the root view.
                    final View llBottom = container.getRootView().findViewById(R.id.lnBottom);
                    final View llTop = container.getRootView().findViewById(R.id.lnTop);
                    if (llBottom.getVisibility() == View.INVISIBLE) {
                        llBottom.setVisibility(View.VISIBLE);
                        llTop.setVisibility(View.VISIBLE);
                    } else {
                        llBottom.setVisibility(View.INVISIBLE);
                        llTop.setVisibility(View.INVISIBLE);
                    }
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NotNull Object object) {
            // Forces every page to be rebuilt after a data change instead of keeping stale views.
            return POSITION_NONE;
        }

    }


    private static ArrayList<GalleryImage> getListFiles() {
        File parentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        ArrayList<GalleryImage> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            //sort, newest first
            if (files.length > 1) {
                // Newest first: f2 is compared before f1, the same order GalleryActivity uses.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    @SuppressLint("NewApi")
                    public int compare(File f1, File f2) {
                        long i1 = f2.lastModified();
                        long i2 = f1.lastModified();
                        return Long.compare(i1, i2);
                    }
                });
            }
            for (File file : files) {
                if (!file.isDirectory() && (file.getName().endsWith(".png") || file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg"))) {
                    GalleryImage galleryImg = new GalleryImage();
                    galleryImg.setImageUri(Uri.parse(file.toURI().toString()));
                    inFiles.add(galleryImg);
                }
            }
        }
        return inFiles;
    }

    private void shareImage(Uri uri) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(uri);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            intent.setType("*/*");
            startActivity(Intent.createChooser(intent, "Share images to.."));
        } catch (Exception e) {
        }

        // Count shares and show the rate dialog on every third one
        int countShare = MyPreferenceHelperAds.getInt(MyPreferenceHelperAds.share_first, this);
        countShare++;
        if (countShare % 3 == 0) {
            DialogRate dialogRate = new DialogRate(this);
            dialogRate.show();
        }
        MyPreferenceHelperAds.setInt(MyPreferenceHelperAds.share_first, countShare, this);
    }

    @Override
    public void onClick(View view) {
        // Once every image is deleted there is no page to act on.
        if (viewPager.getAdapter().getCount() == 0) {
            return;
        }
        GalleryImage galleryImg = ((SamplePagerAdapter) viewPager.getAdapter()).getObjectByPosition(viewPager.getCurrentItem());
        switch (view.getId()) {
            case R.id.ivMenuDelete:
                new AlertDialog.Builder(ImageSlideScreen.this).setMessage(R.string.msg_confirm_delete_image)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The image is looked up again at confirm time, using the page
                                // shown when the user taps yes.
                                File file = new File(((SamplePagerAdapter) viewPager.getAdapter()).getObjectByPosition(viewPager.getCurrentItem()).getImageUri().getPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                // After removal the pager shows the next image, or the new last one
                                // when the last was removed; the title counts from the page shown.
                                int currentItem = viewPager.getCurrentItem();
                                ((SamplePagerAdapter) viewPager.getAdapter()).removeImageByPosition(currentItem);
                                tvTitle.setText(viewPager.getCurrentItem() + 1 + "/" + viewPager.getAdapter().getCount());
                            }
                        }).setNegativeButton(R.string.no, null).show();
                break;
            case R.id.ivMenuInfo:
                File file = new File(((SamplePagerAdapter) viewPager.getAdapter()).getObjectByPosition(viewPager.getCurrentItem()).getImageUri().getPath());
                Date lastModDate = new Date(file.lastModified());
                // Integer division truncates: 1500 bytes shows as 1 KB.
                long kb = file.length() / 1024;
                Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                // A file that cannot be decoded has no known resolution.
                String resolution = bmp == null ? "?" : bmp.getWidth() + "x" + bmp.getHeight();
                String info = getString(R.string.file_name) + ":" + file.getName() + "\n" + getString(R.string.file_size) + ":" + kb + " KB\n" + getString(R.string.file_resolution)
                        + ":" + resolution + "\n" + getString(R.string.file_last_modified) + ":" + lastModDate.toString() + "\n";
                new AlertDialog.Builder(this).setMessage(info).setPositiveButton(R.string.close, null).show();
                // Width and height are already copied into the message, so the bitmap can be
                // recycled here.
                if (bmp != null) {
                    bmp.recycle();
                }
                break;
            case R.id.ivMenuShare:
                shareImage(galleryImg.getImageUri());
                break;
            case R.id.ivMenuCrop:
                // Output and input are the same URI, so the crop overwrites the original file.
                // onResume then reloads the pager.
                UCrop.of(galleryImg.getImageUri(), galleryImg.getImageUri()).start(ImageSlideScreen.this);
                break;
            default:
                break;
        }
    }
}
