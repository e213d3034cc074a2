/*
 * Shows one shared file's name, size and type icon, and lets the user download it into app storage
 * or open it once it is there. The local path is built from the file's name and suffix under a
 * "data" directory plus the folder string passed in the intent. isInsideDir confines both the
 * existence check and the download to that directory. The button either opens the existing file
 * with an ACTION_VIEW intent typed from the suffix, or runs DownlaodDataTask, which shows a
 * progress dialog, streams the file from the server and opens it on success.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressDialogFragment;
import com.nordenia.nsuperseller.to.DataTO;
import com.nordenia.nsuperseller.utils.Arith;
import com.nordenia.nsuperseller.utils.NLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class DataDetailActivity extends BaseContentActivity{
	private FragmentManager fragmentManager;
	private DataTO dataTO;
	private ImageView typeIV;
	private TextView sizeTV;
	private TextView nameTV;
	private Button downBtn;
	/**
	 * Folder path such as "/3/7", built by DataListActivity from the ids of the folders above this
	 * file, or an empty string at the top level. It is inserted between "data" and the file name
	 * both in the local path and in the download URL.
	 */
	private String folder;
	private ProgressDialogFragment progressDialogFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_detail);
		Intent intent = getIntent();
		dataTO = (DataTO) intent.getSerializableExtra("extra_data_to");
		folder = intent.getStringExtra("extra_folder");
		double size =  dataTO.size;
		String sizeContent;
		// Sizes under 1024 are shown as 1kb rather than as a fraction. Larger ones are divided by
		// 1024 with Arith.divide, so a size of 2560 gives 2.5kb.
		if(size < 1024.0){
			sizeContent = "1kb";
		}else{
			size = Arith.divide(size, 1024.0, 2);
			sizeContent = size + "kb";
		}
		sizeTV.setText(sizeContent);
		nameTV.setText(dataTO.name + "." + dataTO.suffix);
		// External app storage is preferred, and the internal files dir is used when it is
		// unavailable. DownlaodDataTask repeats this choice so that both compute the same path.
		File cacheDir = ctx.getExternalFilesDir(null);
		if(cacheDir == null){
			cacheDir = ctx.getFilesDir();
		}
		File file = new File(cacheDir, "data" + folder + File.separator+dataTO.name + "." + dataTO.suffix);
		// inDataDir is computed once and captured by the click listener. A path that resolves
		// outside data is therefore never opened; it always goes to the download task, which
		// refuses it as well.
		final boolean inDataDir = isInsideDir(new File(cacheDir, "data"), file);
		if(inDataDir && file.exists()){
			downBtn.setText(R.string.open);
		}
		final File fFile = file;
		downBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Existence is checked again on click because the file can be created or removed
				// after the screen opens.
				if(inDataDir && fFile.exists()){
					Uri uri = Uri.fromFile(fFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The MIME type is chosen by how the suffix ends. A suffix matching none of
					// these leaves the intent with no data or type.
					if(dataTO.suffix.endsWith("xls") || dataTO.suffix.endsWith("xlsx")){
						intent.setDataAndType(uri, "application/vnd.ms-excel");	
					}else if(dataTO.suffix.endsWith("doc") || dataTO.suffix.endsWith("docx")){
						intent.setDataAndType(uri, "application/msword");
					}else if(dataTO.suffix.endsWith("ppt") || dataTO.suffix.endsWith("pptx")){
						intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
					}else if(dataTO.suffix.endsWith("txt")){
						intent.setDataAndType(uri, "text/plain");
					}else if(dataTO.suffix.endsWith("pdf")){
						intent.setDataAndType(uri, "application/pdf");
					}else if(dataTO.suffix.endsWith("jpg") || dataTO.suffix.endsWith("jpeg")){
						intent.setDataAndType(uri, "image/jpeg");
					}else if(dataTO.suffix.endsWith("gif")){
						intent.setDataAndType(uri, "image/gif");
					}else if(dataTO.suffix.endsWith("bmp")){
						intent.setDataAndType(uri, "image/bmp");
					}else if(dataTO.suffix.endsWith("png")){
						intent.setDataAndType(uri, "image/png");
					}
					// When no app handles the type, the failure is only logged and the user sees
					// nothing.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						NLog.e(e);
					}
				}else{
					DownlaodDataTask task = new DownlaodDataTask();
					task.execute(new DataTO[]{dataTO});
				}
			}
		});
		
		if(dataTO.suffix.endsWith("doc") || dataTO.suffix.endsWith("docx")){
			typeIV.setBackgroundResource(R.drawable.data_doc);
		}else if(dataTO.suffix.endsWith("xls") || dataTO.suffix.endsWith("xlsx")){
			typeIV.setBackgroundResource(R.drawable.data_xls);
		}else if(dataTO.suffix.endsWith("ppt") || dataTO.suffix.endsWith("pptx")){
			typeIV.setBackgroundResource(R.drawable.data_ppt);
		}else if(dataTO.suffix.endsWith("txt")){
			typeIV.setBackgroundResource(R.drawable.data_txt);
		}else if(dataTO.suffix.endsWith("pdf")){
			typeIV.setBackgroundResource(R.drawable.data_pdf);
		}else{
			typeIV.setBackgroundResource(R.drawable.data_unkown);
		}
		
		NoneBtnNavFragment navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.data);
		
		// The dialog is created up front with its message in its arguments, so onPreExecute can
		// show it straight away.
		progressDialogFragment = new ProgressDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("extra_progress_msg", getString(R.string.data_downloading));
		progressDialogFragment.setArguments(args);
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}
	
	@Override
	protected void findAndInitViews() {
		typeIV = (ImageView) findViewById(R.id.iv_data_type);
		sizeTV = (TextView) findViewById(R.id.tv_data_size);
		nameTV = (TextView) findViewById(R.id.tv_data_name);
		downBtn = (Button) findViewById(R.id.btn_data_down);
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, against the directory path
	 * plus a trailing separator, so /x/data2/f is not taken as inside /x/data. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	class DownlaodDataTask extends AsyncTask<DataTO, Void, File>{
		@Override
		protected void onPreExecute() {
			progressDialogFragment.show(fragmentManager, "PROGRESS_DIALOG");
		}

		@Override
		protected File doInBackground(DataTO... params) {
			DataTO to = params[0];
			File cacheDir = ctx.getExternalFilesDir(null);
			if(cacheDir == null){
				cacheDir = ctx.getFilesDir();
			}
			File srcFile = new File(cacheDir, "data" + folder + File.separator + to.name + "." + to.suffix);
			if(!isInsideDir(new File(cacheDir, "data"), srcFile)){
				return null;
			}
			// Missing parent folders are created before the output stream opens.
			File path = srcFile.getParentFile();
			if(!path.exists()) path.mkdirs();
			String fileName = srcFile.getName();
			File file = new File(path, fileName);
			try {
				// Only the name is URL-encoded as UTF-8. Company id, folder and suffix go into the
				// URL as they are, joined with File.separator.
				String urlPath = "http://file-bucket.example" + File.separator + Global.getCompanyRemoteId() + File.separator+"data" + folder +File.separator+URLEncoder.encode(to.name, "UTF-8") + "." + to.suffix;
				URL url = new URL(urlPath);
				// The output file is opened before the connection. A failed connection or read
				// therefore leaves an empty or partial file, which the catch block deletes before
				// returning null.
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = url.openStream();
				byte[] b = new byte[1024];
				int length = 0;
				while((length=is.read(b, 0, 1024)) != -1){
					fos.write(b, 0, length);
				}
				fos.flush();
				fos.close();
				
				is.close();
				
			} catch (Exception e) {
				NLog.e(e);
				file.delete();
				return null;
			}
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			// The dialog is dismissed on every outcome. A null file, from a failed or refused
			// download, leaves the button text unchanged.
			if(progressDialogFragment!= null) progressDialogFragment.dismiss();
			if(file != null && file.exists()){
				downBtn.setText(R.string.open);
				
				String fileName = file.getName();
				// The suffix is everything after the first dot, so report.v2.pdf gives v2.pdf,
				// which still matches pdf below because only the ending is tested.
				String suffix = fileName.substring(fileName.indexOf(".")+1);
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(suffix.endsWith("xls") || suffix.endsWith("xlsx")){
					intent.setDataAndType(uri, "application/vnd.ms-excel");	
				}else if(suffix.endsWith("doc") || suffix.endsWith("docx")){
					intent.setDataAndType(uri, "application/msword");
				}else if(suffix.endsWith("ppt") || suffix.endsWith("pptx")){
					intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
				}else if(suffix.endsWith("txt")){
					intent.setDataAndType(uri, "text/plain");
				}else if(suffix.endsWith("pdf")){
					intent.setDataAndType(uri, "application/pdf");
				}else if(suffix.endsWith("jpg") || suffix.endsWith("jpeg")){
					intent.setDataAndType(uri, "image/jpeg");
				}else if(suffix.endsWith("gif")){
					intent.setDataAndType(uri, "image/gif");
				}else if(suffix.endsWith("bmp")){
					intent.setDataAndType(uri, "image/bmp");
				}else if(suffix.endsWith("png")){
					intent.setDataAndType(uri, "image/png");
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					NLog.e(e);
				}
			}
		}
	}
}
