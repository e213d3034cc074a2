/*
 * Lets the user browse folders under /storage and pick document files to attach, then returns the
 * picks to the caller. onCreate reads the already-attached list, wires the nav fragment's back and
 * confirm buttons, and fills the list from getFiles. Tapping a folder or pressing back reloads the
 * list for the new path, while tapping a file toggles its selection in the adapter. currentPath,
 * files and the adapter are shared by these listeners, and getFiles needs attachFiles set first,
 * since it drops every entry the caller already holds.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.FileAdapter;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.to.FileTO;
import com.nordenia.nsuperseller.utils.Arith;

import java.io.File;
import java.util.ArrayList;

/**
 * @className: AttachChooseActivity
 * @classDescription: 选择附件界面。
 */
public class AttachChooseActivity extends BaseContentActivity {

    private FragmentManager fragmentManager;

    private ListView chooseList;
    private TextView pathTV;

    /**
     * Browsing starts here, and pressing back while at exactly this path closes the screen instead
     * of going up.
     */
    private static final String ROOT = "/storage"; //根目录
    private String currentPath; //当前路径
    private ArrayList<FileTO> files; //文件数据
    private FileAdapter adapter; //适配器

    /**
     * Files the caller already attached, read from the launch intent; getFiles leaves out any
     * entry equal to one of them.
     */
    private ArrayList<FileTO> attachFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_choose); //载入界面

        attachFiles = (ArrayList<FileTO>) getIntent().getSerializableExtra("extra_file_list");

        OneBtnNavFragment navFragment = new OneBtnNavFragment();
        navFragment.setBtnTextId(R.string.confirm);
        navFragment.setOnBackClickListener(new OneBtnNavFragment.OnBackClickListener() {
            @Override
            public void onBackpress() {
                // Going up works by taking the parent: from /storage/emulated the parent is
                // /storage, which equals ROOT, so the next back press finishes.
                if (currentPath.equals(ROOT)) {
                    finish(); //根目录就finish
                } else {
                    //返回上一级目录
                    File file = new File(currentPath);
                    currentPath = file.getParent();
                    pathTV.setText(currentPath);
                    files = getFiles(currentPath);
                    adapter.setData(files);
                }
            }
        });
        navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
            @Override
            public void onClick() {
                ArrayList<FileTO> files = adapter.getChoicedFiles();
                // With nothing picked no result is set, so the caller sees the activity's default
                // canceled result.
                if (files.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_attach_choosed", files);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        // The nav fragment is put in place on every creation. After recreation it replaces the
        // copy the fragment manager restores, which has no listeners.
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.commit();

        // pathTV is already bound here because setContentView above ran findAndInitViews.
        pathTV.setText(ROOT);
        currentPath = ROOT;

        ArrayList<FileTO> files = getFiles(currentPath);
        adapter = new FileAdapter(ctx, R.layout.file_choose_item, files);
        chooseList.setAdapter(adapter);
        chooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileTO file = adapter.getItem(position);
                // Folders are entered rather than selected; only files can be toggled.
                if (file.directory) {
                    currentPath = file.path;
                    pathTV.setText(currentPath);
                    ArrayList<FileTO> files = getFiles(currentPath);
                    adapter.setData(files);
                } else {
                    adapter.changChoice(position);
                }
            }
        });
    }

    /**
     * Builds the list for one folder: non-hidden subfolders and non-hidden files whose names end
     * in one of the listed office, text or pdf suffixes, each with a readable size, minus entries
     * already attached. The suffix test has no dot, so any name ending in those letters passes. An
     * unreadable or missing folder gives null from listFiles and so an empty list.
     */
    private ArrayList<FileTO> getFiles(String path) {
        File[] files = new File(path).listFiles();
        ArrayList<FileTO> fileList = new ArrayList<FileTO>();
        final long klevel = 1024;
        final long mlevel = 1024 * 1024;

        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    if (name.startsWith(".")) {
                        continue;
                    }

                    FileTO fileTO = new FileTO();
                    fileTO.directory = file.isDirectory();
                    fileTO.name = file.getName();
                    fileTO.path = file.getAbsolutePath();
                    long length = file.length();

                    // Sizes above 1048576 bytes show in M, above 1024 in k, else in bytes; a file
                    // of exactly 1024 bytes is not above klevel, so it shows as 1024 b.
                    if (length > mlevel) {
                        fileTO.size = Arith.divide(length, mlevel, 2) + " M";
                    } else if (length > klevel) {
                        fileTO.size = Arith.divide(length, klevel, 2) + " k";
                    } else {
                        fileTO.size = length + " b";
                    }

                    // Matching uses FileTO equality, and since the list is rebuilt on each visit,
                    // an attached entry stays hidden when navigating away and back.
                    if (!attachFiles.contains(fileTO)) {
                        fileList.add(fileTO);
                    }

                } else if (name.endsWith("doc")
                        || name.endsWith("docx")
                        || name.endsWith("xls")
                        || name.endsWith("xlsx")
                        || name.endsWith("ppt")
                        || name.endsWith("pptx")
                        || name.endsWith("txt")
                        || name.endsWith("pdf")) {

                    // Hidden files, those starting with a dot, are skipped just like hidden
                    // folders.
                    if (name.startsWith(".")) {
                        continue;
                    }

                    FileTO fileTO = new FileTO();
                    fileTO.directory = file.isDirectory();
                    fileTO.name = file.getName();
                    fileTO.path = file.getAbsolutePath();
                    long length = file.length();

                    if (length > mlevel) {
                        fileTO.size = Arith.divide(length, mlevel, 2) + " M";
                    } else if (length > klevel) {
                        fileTO.size = Arith.divide(length, klevel, 2) + " k";
                    } else {
                        fileTO.size = length + " b";
                    }

                    if (!attachFiles.contains(fileTO)) {
                        fileList.add(fileTO);
                    }
                }
            }
        }
        return fileList;
    }

    @Override
    protected void findAndInitViews() {
        chooseList = (ListView) findViewById(R.id.list_choose);
        pathTV = (TextView) findViewById(R.id.tv_path);
    }
}
