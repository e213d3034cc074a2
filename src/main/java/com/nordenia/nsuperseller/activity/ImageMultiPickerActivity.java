/*
 * Lets the user pick up to nine images from the device's media store, or take one photo with the
 * camera, and returns the choice to the caller. onResume queries every image, newest first, and
 * fills two adapters: the grid of images and a drawer list of folders. Each folder entry is a
 * "name,path" string. Choosing a folder re-queries only that folder's images. Index 0 of every
 * grid list is an empty-path placeholder that launches the camera. Paths passed in through
 * extra_image_list are left out of the grid. The confirm button returns the adapter's selection. A
 * successful capture instead returns a one-item list at once from onActivityResult.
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
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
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
import java.util.ArrayList;
import java.util.Date;

/**
 * 图片选择器
 * 
 */
public final class ImageMultiPickerActivity extends BaseContentActivity {

    private FragmentManager fragmentManager;
    private TextView handleTV;
    private SlidingDrawer slidingdrawer;
    private ListView folderList;
    private GridView imageGrid;
    private ImageGridAdapter imageAdapter;
    private ImageMultiPickerFolderAdapter<String> folderAdapter;
    private ImageLoader imageLoader;
    /**
     * Upper bound checked before each new selection; the tenth tap shows max_photo instead of
     * selecting.
     */
    private static final int MAX_SELECTED = 9;
    private String allImageTag;
    /**
     * Paths the caller already holds; the grid hides these so they cannot be chosen twice. Empty
     * when no extra is given.
     */
    private ArrayList<String> photosUrl;
    /**
     * Full path of the file the camera is asked to write. Set just before capture starts and read
     * back in onActivityResult.
     */
    private String tempPhotoName;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView because findAndInitViews uses it as the handle's initial
        // text.
        allImageTag = getString(R.string.all_img);
        photosUrl = (ArrayList<String>) getIntent().getSerializableExtra(
                "extra_image_list");
        if (photosUrl == null) {
            photosUrl = new ArrayList<String>();
        }
        setContentView(R.layout.activity_image_multi_picker);
        // Must run before the adapters are built, since both receive imageLoader.
        initImageLoader();
        OneBtnNavFragment navFragment = new OneBtnNavFragment();
        navFragment.setBtnTextId(R.string.confirm);
        navFragment.setTitle(R.string.choose_pic);
        navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {

            @Override
            public void onClick() {
                // 图片选择完毕了
                Intent data = new Intent();
                data.putExtra("extra_image_uri_list",
                        imageAdapter.getSelected());
                setResult((RESULT_OK), data);
                finish();
            }
        });
        ArrayList<ImageMediaTO> imageMediaList = new ArrayList<ImageMediaTO>();
        imageAdapter = new ImageGridAdapter(ctx,
                R.layout.list_item_of_picker_grid, imageLoader, imageMediaList);
        // imageGrid is assigned only in findAndInitViews, so this line relies on that method
        // having already run.
        imageGrid.setAdapter(imageAdapter);
        ArrayList<String> folders = new ArrayList<>();
        folderAdapter = new ImageMultiPickerFolderAdapter<String>(ctx,
                R.layout.list_item_of_image_multi_picker_folder, imageLoader,
                folders);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // An entry like "Camera,/sdcard/DCIM/Camera/a.jpg" splits into the folder name
                // shown on the handle and a sample image path.
                String[] dataInfo = folderAdapter.getItem(position).split(",");
                handleTV.setText(dataInfo[0]);
                File file = new File(dataInfo[1]);
                ContentResolver resolver = getContentResolver();
                String where = null;
                String[] whereArgs = null;
                // For a real folder, the query keeps rows whose path starts with that image's
                // parent directory, e.g. "/sdcard/DCIM/Camera%". The all-images entry has no
                // filter.
                if (!allImageTag.equals(dataInfo[0])) {
                    where = "_data like ?";
                    whereArgs = new String[] { file.getParent() + "%" };
                }
                Cursor c = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media.DATA }, where,
                        whereArgs, "date_added DESC");
                ArrayList<ImageMediaTO> imageMediaList = new ArrayList<ImageMediaTO>();
                // Placeholder for the camera cell, which must stay at index 0 because the grid
                // click handler treats position 0 as capture.
                ImageMediaTO to = new ImageMediaTO();
                to.isSeleted = false;
                to.path = "";
                imageMediaList.add(to);
                if (c != null) {
                    // On an empty cursor, moveToFirst leaves it after the last row, so the loop is
                    // skipped and only the placeholder remains.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        ImageMediaTO to1 = new ImageMediaTO();
                        to1.isSeleted = false;
                        to1.path = c.getString(0);
                        if (!photosUrl.contains(to1.path)) {
                            imageMediaList.add(to1);
                        }
                        c.moveToNext();
                    }
                    c.close();
                }
                imageAdapter.setData(imageMediaList);
            }
        });
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 0 is the camera placeholder; every other position toggles selection.
                if (position == 0) {
                    Intent imageCaptureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    File out = new File(strImgPath);
                    if (!out.exists()) {
                        out.mkdirs();
                    }
                    Date date = new Date();
                    // A millisecond timestamp in the name gives each capture its own file under
                    // strImgPath, which is created first if it is missing.
                    tempPhotoName = strImgPath + date.getTime() + tempImgName;
                    File out1 = new File(tempPhotoName);
                    Uri uri = Uri.fromFile(out1);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    imageCaptureIntent.putExtra(
                            MediaStore.EXTRA_VIDEO_QUALITY, 0.8);
                    // Request code 1 is the one onActivityResult looks for.
                    startActivityForResult(imageCaptureIntent, 1);
                } else {
                    // Deselecting is always allowed; a new selection is allowed only while fewer
                    // than MAX_SELECTED are chosen.
                    if (imageAdapter.isChoiced(position)) {
                        imageAdapter.clearSelected(view, position);
                    } else {
                        if (imageAdapter.getSelectedCount() < MAX_SELECTED) {
                            imageAdapter.selected(view, position);
                        } else {
                            toastMessage(R.string.max_photo);
                        }
                    }
                }
            }
        });
        // On recreation this replaces the restored nav fragment, which has no confirm listener.
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager
                .beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.commit();
    }

    @Override
    protected void findAndInitViews() {
        imageGrid = (GridView) findViewById(R.id.grid_image);
        handleTV = (TextView) findViewById(R.id.tv_handle);
        folderList = (ListView) findViewById(R.id.list_folder);
        slidingdrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
        // This is the starting label; picking a folder replaces it with that folder's name.
        handleTV.setText(allImageTag);
        slidingdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                handleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.back_top, 0);
            }
        });
        slidingdrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                handleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.back_top, 0);
            }
        });
    }

    private void initImageLoader() {
        try {
            // Cached thumbnails go to a hidden directory on external storage, which is created
            // before the library resolves it.
            String CACHE_DIR = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.temp_tmp";
            new File(CACHE_DIR).mkdirs();
            File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(),
                    CACHE_DIR);
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.ARGB_8888).build();
            // LimitedAgeDiscCache takes its maximum age in seconds, so 24 * 3600 drops cached
            // files after one day. The weak memory cache lets the runtime reclaim bitmaps under
            // memory pressure.
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                    this).defaultDisplayImageOptions(defaultOptions)
                    .diskCache(
                            new LimitedAgeDiscCache(cacheDir, getFilesDir(),
                                    24 * 3600))
                    .memoryCache(new WeakMemoryCache());
            ImageLoaderConfiguration config = builder.build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        } catch (Exception e) {
            ExceptionUtils.reportError(ctx, e);
        }
    }

    @Override
    protected void onResume() {
        // Rescanning on every resume picks up images added while the picker was in the background,
        // such as a new photo.
        super.onResume();
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.ORIENTATION }, null, null,
                "date_added DESC");
        ArrayList<ImageMediaTO> imageMediaList = new ArrayList<ImageMediaTO>();
        ArrayList<String> folderList = new ArrayList<String>();
        ArrayList<String> folderNameList = new ArrayList<String>();
        ImageMediaTO to = new ImageMediaTO();
        to.isSeleted = false;
        to.path = "";
        to.ori = 0;
        imageMediaList.add(to);
        if (c != null) {
            c.moveToFirst();
            boolean firstInto = true;
            while (!c.isAfterLast()) {
                ImageMediaTO to1 = new ImageMediaTO();
                to1.isSeleted = false;
                to1.path = c.getString(0);
                // Orientation is kept only on this path; the per-folder query in the folder click
                // handler does not read it.
                to1.ori = c.getInt(1);
                File file = new File(to1.path);
                String folder = file.getParentFile().getName();
                // Folders are keyed by directory name alone. Because rows come newest first, each
                // name's entry carries the path of that folder's newest image.
                if (!folderNameList.contains(folder)) {
                    folderList.add(folder + "," + to1.path);
                    folderNameList.add(folder);
                }
                if (!photosUrl.contains(to1.path)) {
                    imageMediaList.add(to1);
                }
                c.moveToNext();
                // Added after the first row's own folder entry, so the all-images entry is second
                // in the list and points at the newest image.
                if (firstInto) {
                    folderList.add(allImageTag + "," + to1.path);
                    firstInto = false;
                }
            }
            c.close();
        }
        imageAdapter.setData(imageMediaList);
        // The folder list is rebuilt only here, so it reflects the media store as of the last
        // resume.
        folderAdapter.setData(folderList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            try {
                // -1 is Activity.RESULT_OK. Only a completed capture sets a result; cancelling the
                // camera still closes the picker without setting one.
                if (resultCode == -1) {
                    Intent intent = new Intent();
                    ImageMediaTO to = new ImageMediaTO();
                    to.path = tempPhotoName;
                    ArrayList<ImageMediaTO> list = new ArrayList<ImageMediaTO>();
                    list.add(to);
                    // The capture result holds ImageMediaTO items under the same key that confirm
                    // uses for the adapter's selection.
                    intent.putExtra("extra_image_uri_list", list);
                    setResult((RESULT_OK), intent);
                }
                finish();
            } catch (Exception e) {
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
                // On failure, a leftover file at strImgPath plus tempImgName is removed if
                // present, and the user is told the image could not be saved.
                File img = new File(strImgPath + tempImgName);
                if (img.exists()) {
                    img.delete();
                }
                toastMessage(R.string.error_image_save_failed);
            }
        }
    }
}
