/*
 * Lets the user pick one image from the device's MediaStore, or take a new photo, and hands it
 * back to the caller as an ImageMediaTO under "extra_image_uri". onCreate sets up the image
 * loader, the grid and folder adapters and the click handlers. onResume queries every external
 * image, newest first, and fills both adapters. Choosing a folder in the sliding drawer requeries
 * the grid for that folder only. Grid position 0 is always a camera entry with an empty path:
 * tapping it starts the camera and onActivityResult returns the captured file, while tapping any
 * other cell finishes at once with that image.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ImageGridAdapter;
import com.nordenia.nsuperseller.adapter.ImageMultiPickerFolderAdapter;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public final class ImageSinglePickerActivity extends BaseContentActivity {
    private SlidingDrawer slidingdrawer;
    private ListView folderList;
    private GridView imageGrid;
    private TextView handleTV;

    private FragmentManager fragmentManager;

    private ImageGridAdapter imageAdapter;
    /**
     * Each folder entry is a "name,path" string, where path is one image inside that folder and
     * serves only to recover the folder's directory.
     */
    private ImageMultiPickerFolderAdapter<String> folderAdapter;

    private ImageLoader imageLoader;

    /**
     * Label of the "all images" folder entry; the folder click handler compares it with an entry's
     * name to decide whether to filter at all.
     */
    private String  allImageTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        allImageTag = getString(R.string.all_img);

        setContentView(R.layout.activity_image_multi_picker);


        // Must run before the adapters are built, since both receive imageLoader.
        initImageLoader();


    /* NoneBtnNavFragment */
        NoneBtnNavFragment navFragment = new NoneBtnNavFragment();
        navFragment.setTitle(R.string.choose_pic);


    /* Adapter  */
        ArrayList<ImageMediaTO> imageMediaList = new ArrayList<ImageMediaTO>();
        imageAdapter = new ImageGridAdapter(ctx, R.layout.list_item_of_picker_grid  ,
                imageLoader, imageMediaList);
        imageGrid.setAdapter(imageAdapter);

    /* Folder Adapter */
        ArrayList<String> folders = new ArrayList<String>();
        folderAdapter = new ImageMultiPickerFolderAdapter<String>(ctx, R.layout.list_item_of_image_multi_picker_folder, imageLoader, folders);
        folderList.setAdapter(folderAdapter);


        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // dataInfo[0] is the folder label shown on the drawer handle, and dataInfo[1] is the
            // sample image path whose parent directory becomes the filter.
            String[] dataInfo = folderAdapter.getItem(position).split(",");

            handleTV.setText(dataInfo[0]);

            File file = new File(dataInfo[1]);
            ContentResolver cr = getContentResolver();
            String where = null;
            String[] whereArgs = null;
            // For the "all images" entry, where and whereArgs stay null, so every image is listed.
            // Otherwise a path such as /sdcard/DCIM/Camera/a.jpg gives the pattern
            // "/sdcard/DCIM/Camera%", which also matches images in subdirectories of that folder.
            if(!allImageTag.equals(dataInfo[0])){
                where = MediaStore.Images.Media.DATA + " like ? ";
                whereArgs = new String[]{file.getParent() + "%"};
            }
            // Only DATA is projected here, so the items' ori is never set, unlike the onResume
            // query.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Images.Media.DATA},where, whereArgs, MediaStore.Images.Media.DATE_ADDED +" DESC");

            ArrayList<ImageMediaTO> imageMediaList = new ArrayList<ImageMediaTO>();
            // The camera placeholder is added again so that grid position 0 still opens the camera
            // after filtering.
            ImageMediaTO imageMedia = new ImageMediaTO();
            imageMedia.isSeleted = false;
            imageMedia.path = "";
            imageMediaList.add(imageMedia);

            if(cursor != null){
                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
                    ImageMediaTO imageMediaItem = new ImageMediaTO();
                    imageMediaItem.isSeleted = false;
                    imageMediaItem.path = cursor.getString(0);
                    imageMediaList.add(imageMediaItem);
                }
                cursor.close();
            }
            imageAdapter.setData(imageMediaList);
        }
    });




        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the camera entry that every list built in this class starts with.
                if(position == 0){
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(strImgPath);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                    // The capture target is strImgPath/tempImgName. The directory is created first
                    // so the camera app can write into it.
                    file = new File(strImgPath, tempImgName);
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY, 0.8 );
                    // Request code 0 is the only one onActivityResult accepts.
                    startActivityForResult(intent, 0);

                }else{
                    imageAdapter.selected(view, position);

                    // finish activity 
                    Intent data = new Intent();
                    // The result is the first entry of the adapter's selection after marking the
                    // tapped cell, cast to Serializable for the Intent extra.
                    data.putExtra("extra_image_uri", (Serializable)imageAdapter.getSelected().get(0));
                    setResult(RESULT_OK, data);

                    finish();
                }
            }
        });

        // On recreation this replaces the title fragment the FragmentManager restores, which has
        // lost its title.
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container,navFragment);
        transcation.commit();

    }


    @Override
    protected void findAndInitViews() {
        imageGrid = (GridView) findViewById(R.id.grid_image);
        handleTV = (TextView) findViewById(R.id.tv_handle);
        folderList = (ListView)findViewById(R.id.list_folder);
        slidingdrawer = (SlidingDrawer)findViewById(R.id.slidingdrawer);
        handleTV.setText(allImageTag);

        slidingdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                handleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.back_top, 0);
            }
        });

        slidingdrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                handleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.back_top, 0);
            }
        });
    }

    private void initImageLoader() {
        try {
            // Disk cache location: a hidden directory on external storage, created before the
            // loader is configured.
            String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
            new File(CACHE_DIR).mkdirs();

            File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(), CACHE_DIR);

            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .diskCache(new LimitedAgeDiscCache(cacheDir, getFilesDir(), 86400L))
                    .memoryCache(new WeakMemoryCache());

            ImageLoaderConfiguration config = builder.build();

            // ImageLoader is a process-wide singleton, so init applies the configuration to every
            // user of it.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        } catch (Exception e) {
            // If setup throws, imageLoader keeps its previous value, which is null on first
            // creation, and that value is still passed to both adapters.
            ExceptionUtils.reportError(ctx, e);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

    /* get image */
        ContentResolver cr = getContentResolver();
        // Runs on every resume, so images added while the activity was away, such as a new camera
        // shot, appear in the grid. ORIENTATION is read alongside DATA so the grid can rotate
        // thumbnails.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION}, null,
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        ArrayList<ImageMediaTO> imageMediaList = new ArrayList<ImageMediaTO>();
        ArrayList<String> folderList = new ArrayList<String>();
        ArrayList<String> folderNameList = new ArrayList<String>();


    /* Add camera entry as first item */
        ImageMediaTO imageMedia = new ImageMediaTO();
        imageMedia.isSeleted = false;
        imageMedia.path = "";
        imageMedia.ori      = 0; // no rotate
        imageMediaList.add(imageMedia);

        // Makes sure the "all images" entry is inserted exactly once, right after the first image
        // is seen.
        boolean firstInto = true;
        if(cursor != null){
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
                ImageMediaTO imageMediaItem = new ImageMediaTO();
                imageMediaItem.isSeleted = false;
                imageMediaItem.path = cursor.getString(0);
                imageMediaItem.ori  = cursor.getInt(1); // get orientation

                /* Folder */
                File file = new File(imageMediaItem.path);
                file = file.getParentFile();
                String name = file.getName();
                // Duplicates are detected by folder name only, so two directories with the same
                // name in different places collapse into one entry that points at whichever image
                // came first in date order.
                if(!folderNameList.contains(name)){
                    folderList.add(name + "," + imageMediaItem.path);
                    folderNameList.add(name);
                }
                imageMediaList.add(imageMediaItem);


            /* Add first menu item */
                if(firstInto){
                    folderList.add(allImageTag + "," + imageMediaItem.path);
                    firstInto = false;
                }
            }
            // With no cursor or no rows, the grid shows only the camera entry and the folder list
            // is empty.
            cursor.close();
        }

    /* Set adapter data */
        imageAdapter.setData(imageMediaList);
        folderAdapter.setData(folderList);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled captures and any request other than the camera request started from
        // the grid.
        if (resultCode != RESULT_OK || requestCode != 0) {
            return;
        }

        try {

            // finish activity 
            Intent intent = new Intent();
            // The path is built by plain string concatenation, not by new File(strImgPath,
            // tempImgName) as for the capture target.
            String strImgPathName = strImgPath + tempImgName;
            ImageMediaTO imageMedia = new ImageMediaTO();
            imageMedia.path = strImgPathName;
            intent.putExtra("extra_image_uri", imageMedia);
            setResult(RESULT_OK, intent);

            finish();
        } catch (Exception e) {
            NLog.e(e);
            ExceptionUtils.reportError(ctx, e);
            // On failure, any file the camera wrote is deleted so it is not left behind, and the
            // activity stays open with an error toast.
            String strImgPathName = strImgPath + tempImgName;
            File f = new File(strImgPathName);
            if (f.exists()) {
                f.delete();
            }
            toastMessage(R.string.error_image_save_failed);
        }

    }

}
