package com.dorrorix.screeneditor.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorrorix.screeneditor.ImagesAdapter;
import com.dorrorix.screeneditor.R;
import com.dorrorix.screeneditor.helper.GalleryImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Grid of the images in Pictures/Screenshots. A long press starts selection mode. While selection
 * mode is on, a tap toggles an item; otherwise a tap opens ImageSlideScreen at that item.
 */
public class GalleryActivity extends AppCompatActivity {
    GridView grvImages;
    ArrayList<GalleryImage> lstGallery;
    ArrayList<Integer> lstSelected;
    ImagesAdapter imgAdapter;
    MenuItem mDelete;
    boolean ckStatusDelete = false;
    MenuItem mBackMenuItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.title_toolbar_gridview_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        grvImages = findViewById(R.id.grvImages);
        grvImages.setNumColumns(4);
        lstSelected = new ArrayList<>();
        grvImages.setLongClickable(true);
        grvImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position is boxed, so indexOf matches by value. remove(selectedIndex) then uses the
                // int overload, which removes by index, not by value.
                int selectedIndex = lstSelected.indexOf(position);
                if(selectedIndex != -1){
                    lstSelected.remove(selectedIndex);
                    removeSelected(view);
                }else{
                    // Only a long press can turn selection mode on.
                    ckStatusDelete = true;
                    lstSelected.add(position);
                    addSelected(view);
                }
                return true;
            }
        });
        grvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(ckStatusDelete){

                    int selectedIndex = lstSelected.indexOf(position);
                    if(selectedIndex != -1){
                        lstSelected.remove(selectedIndex);

                        removeSelected(view);
                    }else{
                        lstSelected.add(position);
                        addSelected(view);
                    }
                }else{
                    Intent intent = new Intent(GalleryActivity.this,ImageSlideScreen.class);
                    // The slide screen builds its own list with the same filter and newest-first
                    // order, so this position only points at the same file while both orders
                    // agree.
                    intent.putExtra("current_select",position);
                    startActivity(intent);
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so files deleted or cropped in the slide screen show up. The
        // adapter shares lstSelected, so the existing selection keeps its highlight.
        lstGallery = getListFiles();
        imgAdapter = new ImagesAdapter(this,lstGallery,lstSelected);
        grvImages.setAdapter(imgAdapter);
    }

    private void addSelected(View v){
        ImageView imgGrid = v.findViewById(R.id.imgGrid);
        imgGrid.setAlpha(0.5f);
        changeToolbar();
    }
    private void removeSelected(View v){
        ImageView imgGrid = v.findViewById(R.id.imgGrid);
        imgGrid.setAlpha(1.0f);
        // Deselecting the last item leaves selection mode.
        if(lstSelected.size() == 0)
            ckStatusDelete = false;
        changeToolbar();
    }

    /**
     * Needs mDelete, which is set in onCreateOptionsMenu, so this must not run before the menu
     * exists.
     */
    private void changeToolbar(){
        if(ckStatusDelete){
            getSupportActionBar().setTitle("Selected: " + lstSelected.size());
            mDelete.setVisible(true);
        }
        else{
            getSupportActionBar().setTitle(R.string.title_toolbar_gridview_image);
            mDelete.setVisible(false);
        }
    }

    private ArrayList<GalleryImage> getListFiles(){
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) ,"Screenshots");
        ArrayList<GalleryImage> lstFiles = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable; the gallery is then
        // empty.
        if(files != null)
        {
            //sort, newest first
            if(files.length > 1)
            {
                Arrays.sort(files, new Comparator<File>(){
                    @Override
                    public int compare(File f1, File f2)
                    {
                        // Arguments are swapped to sort newest first. For f1 modified at 100 and
                        // f2 at 200, the result is 1, so f2 comes first.
                        long i1 = f2.lastModified();
                        long  i2 = f1.lastModified();
                        return  i1<i2 ? -1 : i1==i2 ?  0 : 1;
                    }
                });
            }

            for (File inFile : files) {
                // Extension matching is case-sensitive, so "shot.PNG" is skipped.
                if (!inFile.isDirectory() && (inFile.getName().endsWith(".png") || inFile.getName().endsWith(".jpg") || inFile.getName().endsWith(".jpeg"))) {
                    GalleryImage galleryImg = new GalleryImage();
                    galleryImg.setImageUri(Uri.parse(inFile.toURI().toString()));
                    lstFiles.add(galleryImg);
                }

            }
        }

        return lstFiles;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_gallery, menu);
        mDelete = menu.findItem(R.id.mnDelete);
        mDelete.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.mnDelete:
                new AlertDialog.Builder(GalleryActivity.this).setMessage(R.string.msg_confirm_delete_image)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Selected positions index into lstGallery, the list the current
                                // adapter was built from.
                                for(int i = 0;i < lstSelected.size();i++){
                                    File file = new File(lstGallery.get(lstSelected.get(i)).getImageUri().getPath());
                                    if(file.exists()){
                                        file.delete();
                                    }
                                }
                                // After deletion the old positions no longer match the files, so
                                // both lists are rebuilt and the selection is dropped.
                                lstGallery = getListFiles();
                                lstSelected = new ArrayList<>();
                                imgAdapter = new ImagesAdapter(GalleryActivity.this,lstGallery,lstSelected);
                                grvImages.setAdapter(imgAdapter);
                                ckStatusDelete = false;
                                changeToolbar();
                            }
                        }).setNegativeButton(R.string.no,null).show();
                break;
            case android.R.id.home:
                if(ckStatusDelete){
                    // In selection mode, Up clears the selection instead of closing the screen.
                    lstSelected = new ArrayList<>();
                    imgAdapter = new ImagesAdapter(GalleryActivity.this,lstGallery,lstSelected);
                    grvImages.setAdapter(imgAdapter);
                    ckStatusDelete = false;
                    changeToolbar();
                }else{
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
