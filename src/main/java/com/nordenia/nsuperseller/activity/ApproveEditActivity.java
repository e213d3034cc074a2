/*
 * Activity for creating, viewing and acting on one approval request. onCreate reads the
 * extra_approve_remote_id extra: zero opens an empty editable form, and any other id starts
 * DownloadVOTask, whose onPostExecute fills the header, image grid, attachment rows and approver
 * rows before refreshEditable switches every control to the current mode. The nav buttons and the
 * bottom opBtn start AsyncTasks that save, submit, withdraw, copy or delete on the server; each
 * one that calls the server logs in again with stored credentials and retries once when it gets
 * code -100. The editing flag, approveVO and the photosUrl, attachFiles and approverList lists are
 * shared by the views, the pickers and those tasks, and SaveApproveTask reads all three lists to
 * build the upload.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.ConfirmMsgDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.NineImageFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.fragment.TwoIBtnNavFragment;
import com.nordenia.nsuperseller.to.ApproveResultTO;
import com.nordenia.nsuperseller.to.FileTO;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.ApproveVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ApproveEditActivity extends BaseContentActivity {

	/**
	 * Request codes for the four screens started for a result; onActivityResult branches on them,
	 * and REQUEST_APPROVER_RESULT only triggers a fresh download of the approval.
	 */
	private static final int REQUEST_CHOOSE_IMG = 1;
	private static final int REQUEST_CHOOSE_ATTACH = 2;
	private static final int REQUEST_CHOOSE_APPROVER = 3;
	private static final int REQUEST_APPROVER_RESULT = 4;

	private TwoIBtnNavFragment navFragment;

	private LinearLayout userLinear;
	private EditText titleEdit;
	private TextView timeTV;
	private EditText contentEdit;
	private RelativeLayout headerRelative;
	private LinearLayout imageListener;
	private LinearLayout attachLinear;
	private LinearLayout attachContainerLinear;
	private LinearLayout approverContainerLinear;
	private LinearLayout approverLinear;
	private Button opBtn;
	private ImageButton chooseImageIBtn;
	private ImageButton chooseAttachIBtn;
	private ImageButton chooseApproveIBtn;
	private TextView dateTimeTV;
	private NetworkImageView headNIV;
	private TextView nameTV;

	private NineImageFragment nineImageFragment;
	private FragmentManager fragmentManager;

	/**
	 * Image names or paths for the grid. SaveApproveTask replaces this list with the grid
	 * fragment's current images before it uploads them.
	 */
	private ArrayList<String> photosUrl;
	/**
	 * Attachments in display order. Each row in attachContainerLinear is tagged with a string, and
	 * the delete buttons and refreshEditable find rows again by looking up that tag.
	 */
	private ArrayList<FileTO> attachFiles;
	/**
	 * Approvers in the same order as the children of approverContainerLinear. The delete buttons
	 * remove the same index from both, so the list and the views must always be changed together.
	 */
	private ArrayList<UserTO> approverList;
	/**
	 * Stays null for a new approval until the first successful save; otherwise DownloadVOTask sets
	 * it. The non-editing half of refreshEditable and the nav listener read it without a null
	 * check.
	 */
	private ApproveVO approveVO;
	private ApproveBiz approveBiz;
	/**
	 * Server id of the approval being shown; zero means a new approval that has not been saved
	 * yet.
	 */
	private long approveRemoteId;
	private boolean editing;// 是否为编辑状态
	/**
	 * Avatar size in pixels, chosen once in onCreate and reused for every avatar view built later.
	 */
	private int headWidth;
	private int headHeight;

	/**
	 * URL prefixes: an avatar or image URL is yunPicFolderUrl followed by a stored name, and
	 * PullAttachTask appends the URL-encoded attachment name to yunFileFolderUrl.
	 */
	private String yunPicFolderUrl;
	private String yunFileFolderUrl;

	private Resources res;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_edit);

		approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
		// 获取分辨率
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		// The display size is read only to pick the avatar size below.
		display.getSize(displayPoint);

		// init image loader
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		yunFileFolderUrl = Global.getYunFileFolderUrl();
		photosUrl = new ArrayList<String>();
		attachFiles = new ArrayList<FileTO>();
		approverList = new ArrayList<UserTO>();
		res = getResources();

		// Avatars are 48 px, or 76 px when the display is wider than 480 px; a 720 px wide screen
		// gets 76 x 76 and a 480 px one keeps 48 x 48.
		headWidth = 48;
		headHeight = 48;
		if (displayPoint.x > 480) {
			headWidth = 76;
			headHeight = 76;
		}

		// Only the width and height of the params object headNIV already holds are changed; no new
		// params object is assigned.
		ViewGroup.LayoutParams params = headNIV.getLayoutParams();
		params.width = headWidth;
		params.height = headHeight;

		headNIV.setStyle(1);
		headNIV.setSideColor(Color.WHITE);
		headNIV.setSideWidth(4);
		headNIV.setDefaultImageResId(R.drawable.pic_loading);
		headNIV.setErrorImageResId(R.drawable.pic_loading);

		navFragment = new TwoIBtnNavFragment();
		// which is the nav button that was pressed. In editing mode only button 1 (confirm) does
		// anything. In view mode the meaning depends on approveStatus, so it matches the button
		// layout DownloadVOTask, SubmitApproveTask and BackDraftTask set: a draft (status 0) has
		// edit and delete, every other status has delete only.
		navFragment
				.setOnOpChooseListener(new TwoIBtnNavFragment.OnOpChooseListener() {
					@Override
					public void onChoose(int which) {
						if (editing) {// 编辑状态
							switch (which) {
							case 1:// 确定按钮
								String title = titleEdit.getText().toString();
								String content = contentEdit.getText()
										.toString();
								// Checks run in this order and the first failure shows a toast and
								// stops: empty title, empty content, then no approver. The
								// approver check also guarantees SaveApproveTask has at least one
								// id to join.
								if (title.length() == 0) {
									toastMessage(R.string.title_empty);
								} else if (content.length() == 0) {
									toastMessage(R.string.content_empty);
								} else if (approverList.size() == 0) {
									toastMessage(R.string.no_approver);
								} else {
									if (approveVO == null) {
										approveVO = new ApproveVO();
									}
									// Stored in seconds; DownloadVOTask multiplies by 1000 when it
									// shows the time. For example 12,345 ms becomes 12.
									approveVO.addTime = System
											.currentTimeMillis() / 1000;
									if (approveVO == null) {
										approveVO.approveStatus = 0;
									}
									approveVO.content = content;
									approveVO.title = title;
									// The current user is recorded as author, so after the save
									// the author checks in refreshEditable and
									// SaveApproveTask.onPostExecute treat the viewer as the owner.
									approveVO.userRemoteId = Global.getMine().remoteId;
									SaveApproveTask saveTask = new SaveApproveTask();
									// The task uploads new images and attachments first, then
									// submits the record with the approver ids.
									saveTask.execute(approveVO);
								}
								break;
							}
						} else {
							// Reached only in view mode, where approveVO has been set by a
							// download or a save.
							switch (approveVO.approveStatus) {
							case 0:
								switch (which) {
								case 1:// 编辑按钮
									// Editing mode turns the nav into a single confirm button, so
									// the next press on button 1 takes the editing branch above
									// and saves.
									editing = true;
									refreshEditable();
									navFragment.setOnlyOneIBtn(true);
									navFragment.setOneIBtnImage(R.drawable.confirm);
									break;
								case 2:// 删除按钮
									// Deletion always goes through a confirmation dialog. The
									// network is checked only when the user confirms, and
									// DelApproveTask closes the screen on success.
									DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
									delDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
										@Override
										public void doPositiveClick() {
											if (hasNetWork()) {
												DelApproveTask delTask = new DelApproveTask();
												delTask.execute(approveVO.remoteId);
											} else {
												toastMessage(R.string.not_found_net);
											}
										}

										@Override
										public void doNegativeClick() {
										}
									});
									delDialogFragment.show(getFragmentManager(),
											"DEL_APPROVE");
									break;
								}
								break;
							// Every non-zero status shows a single delete button, so here button 1
							// means delete rather than edit.
							default:
								switch (which) {
								case 1:// 删除按钮
									DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
									delDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
										@Override
										public void doPositiveClick() {
											if (hasNetWork()) {
												DelApproveTask delTask = new DelApproveTask();
												delTask.execute(approveVO.remoteId);
											} else {
												toastMessage(R.string.not_found_net);
											}
										}

										@Override
										public void doNegativeClick() {
										}
									});
									delDialogFragment.show(getFragmentManager(),
											"DEL_APPROVE");
									break;
								}
								break;
							}
						}
					}
				});
		// The grid fragment gets its action string through the extra_action argument; in view mode
		// DownloadVOTask passes it thumbnail URLs, and SaveApproveTask reads its image list back.
		nineImageFragment = new NineImageFragment();
		Bundle args = new Bundle();
		args.putString("extra_action", "com.nordenia.nsuperseller.SHOW.IMAGE");
		nineImageFragment.setArguments(args);
		// On a recreated activity the FragmentManager restores both fragments itself; replace
		// swaps them for the new instances instead of duplicating them.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager
				.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_nine_image_container, nineImageFragment);
		transcation.commit();
		// The default of 0 also covers an intent with no id at all, which is treated as a new
		// approval.
		approveRemoteId = getIntent().getLongExtra(
				"extra_approve_remote_id", 0l);
		// opBtn is hidden because there is no saved record yet to submit, withdraw or copy.
		if (approveRemoteId == 0l) {// 新建审批，可编辑
			editing = true;
			navFragment.setOnlyOneIBtn(true);
			navFragment.setOneIBtnImage(R.drawable.confirm);
			navFragment.setTitle(R.string.new_create_approve);
			opBtn.setVisibility(View.GONE);
			refreshEditable();
		} else {// 查看审批，不可编辑
			// editing stays false here; the header, lists and button labels are built only when
			// the download finishes, and the screen closes if nothing could be loaded.
			DownloadVOTask downloadTask = new DownloadVOTask();
			downloadTask.execute(approveRemoteId);
		}
	}

	@Override
	protected void findAndInitViews() {
		headerRelative = (RelativeLayout) findViewById(R.id.relative_header);
		userLinear = (LinearLayout) findViewById(R.id.linear_user);
		headNIV = (NetworkImageView) findViewById(R.id.niv_head);
		nameTV = (TextView) findViewById(R.id.tv_name);
		titleEdit = (EditText) findViewById(R.id.edit_title);
		timeTV = (TextView) findViewById(R.id.tv_time);
		contentEdit = (EditText) findViewById(R.id.edit_content);
		// When the content field gains focus while empty it is filled with the title text. For
		// example, with the title "Leave" and no content, focusing the content field makes it
		// "Leave".
		contentEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && contentEdit.length() == 0) {
							contentEdit.setText(titleEdit.getText());
						}
					}
				});
		dateTimeTV = (TextView) findViewById(R.id.tv_date_time);
		imageListener = (LinearLayout) findViewById(R.id.linear_image);
		chooseImageIBtn = (ImageButton) findViewById(R.id.ibtn_choose_image);
		attachLinear = (LinearLayout) findViewById(R.id.linear_attach);
		chooseAttachIBtn = (ImageButton) findViewById(R.id.ibtn_choose_attach);
		attachContainerLinear = (LinearLayout) findViewById(R.id.linear_attach_container);
		approverLinear = (LinearLayout) findViewById(R.id.linear_approver);
		chooseApproveIBtn = (ImageButton) findViewById(R.id.ibtn_choose_approver);
		approverContainerLinear = (LinearLayout) findViewById(R.id.linear_approver_container);
		opBtn = (Button) findViewById(R.id.btn_bottom_op);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picked images are appended to photosUrl, and the whole list is then given to the grid.
		// The picker also receives the current list through extra_image_list.
		if (requestCode == REQUEST_CHOOSE_IMG) {
			// A null intent, for example when the picker is closed without a result, leaves
			// everything unchanged; resultCode itself is not checked in this branch.
			if (data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>) data
						.getSerializableExtra("extra_image_uri_list");
				for (ImageMediaTO to : list) {
					photosUrl.add(to.path);
				}
				nineImageFragment.setImages(photosUrl);
			}
		} else if (requestCode == REQUEST_CHOOSE_ATTACH) {
			if (data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<FileTO> tempAttachFiles = (ArrayList<FileTO>) data
						.getSerializableExtra("extra_attach_choosed");
				// New attachments are appended, then every row is rebuilt from the whole list so
				// the views follow attachFiles' order.
				attachFiles.addAll(tempAttachFiles);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Each row gets a 12 px top margin; the same params object is shared by all rows.
				params.setMargins(0, 12, 0, 0);
				attachContainerLinear.removeAllViews();
				for (final FileTO attachFile : attachFiles) {
					LayoutInflater inflater = LayoutInflater.from(ctx);
					LinearLayout attachChoosedLinear = (LinearLayout) inflater
							.inflate(R.layout.attach_choosed_item, null);
					attachChoosedLinear.setLayoutParams(params);
					ImageView typeIV = (ImageView) attachChoosedLinear
							.findViewById(R.id.iv_attach_type);
					TextView nameTV = (TextView) attachChoosedLinear
							.findViewById(R.id.tv_attach_name);
					TextView sizeTV = (TextView) attachChoosedLinear
							.findViewById(R.id.tv_attach_size);
					ImageButton delIBtn = (ImageButton) attachChoosedLinear
							.findViewById(R.id.ibtn_del_attach);

					// The icon is chosen by the name's ending: doc/docx, xls/xlsx, ppt/pptx, txt,
					// pdf. For example "plan.xlsx" gets the xls icon; any other ending keeps the
					// layout's default image.
					if (attachFile.name.endsWith("doc")
							|| attachFile.name.endsWith("docx")) {
						typeIV.setBackgroundResource(R.drawable.data_doc_item);
					} else if (attachFile.name.endsWith("xls")
							|| attachFile.name.endsWith("xlsx")) {
						typeIV.setBackgroundResource(R.drawable.data_xls_item);
					} else if (attachFile.name.endsWith("ppt")
							|| attachFile.name.endsWith("pptx")) {
						typeIV.setBackgroundResource(R.drawable.data_ppt_item);
					} else if (attachFile.name.endsWith("txt")) {
						typeIV.setBackgroundResource(R.drawable.data_txt_item);
					} else if (attachFile.name.endsWith("pdf")) {
						typeIV.setBackgroundResource(R.drawable.data_pdf_item);
					}
					nameTV.setText(attachFile.name);
					// An empty size string hides the size label instead of showing a blank line.
					if (StringUtils.isEmpty(attachFile.size)) {
						sizeTV.setVisibility(View.GONE);
					} else {
						sizeTV.setText(attachFile.size);
					}
					// Deleting removes the row tagged with this file's path and the first FileTO
					// with an equal path, so the list and the rows stay in step.
					delIBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 删除该附件
							LinearLayout attachItemLinear = (LinearLayout) attachContainerLinear
									.findViewWithTag(attachFile.path);
							attachContainerLinear.removeView(attachItemLinear);
							for (int i = 0; i < attachFiles.size(); i++) {
								FileTO fileTO = attachFiles.get(i);
								if (fileTO.path.equals(attachFile.path)) {
									attachFiles.remove(i);
									break;
								}
							}
						}
					});
					// Sets the button for the current mode when the row is built; refreshEditable
					// changes it later if the mode changes.
					if (editing) {
						delIBtn.setVisibility(View.VISIBLE);
					} else {
						delIBtn.setVisibility(View.GONE);
					}
					// The tag is needed because the delete button and refreshEditable find this
					// row by its path.
					attachChoosedLinear.setTag(attachFile.path);
					attachContainerLinear.addView(attachChoosedLinear);
				}
			}
		} else if (requestCode == REQUEST_CHOOSE_APPROVER) {
			// Only a RESULT_OK return is used; in that case the intent is expected to carry
			// extra_approver_list.
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<UserTO> tempApproverList = (ArrayList<UserTO>) data
						.getSerializableExtra("extra_approver_list");
				// The returned approvers are appended, then every row is rebuilt from the whole
				// list, so child i of the container always shows approverList item i.
				approverList.addAll(tempApproverList);
				approverContainerLinear.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(ctx);
				if (approverList.size() > 0) {
					for (UserTO user : approverList) {
						final LinearLayout itemLiner = (LinearLayout) inflater
								.inflate(R.layout.list_item_of_approve_result,
										null);
						LinearLayout resultLinear = (LinearLayout) itemLiner
								.findViewById(R.id.linear_result);
						// Newly chosen approvers have not acted yet, so the result area and the
						// approve button are hidden.
						resultLinear.setVisibility(View.GONE);
						LinearLayout noResultLinear = (LinearLayout) itemLiner
								.findViewById(R.id.linear_no_result);
						Button approveBtn = (Button) noResultLinear
								.findViewById(R.id.btn_approve);
						approveBtn.setVisibility(View.GONE);

						NetworkImageView headNIV = (NetworkImageView) itemLiner
								.findViewById(R.id.niv_head);
						ImageButton delIBtn = (ImageButton) itemLiner
								.findViewById(R.id.ibtn_del);
						delIBtn.setVisibility(View.VISIBLE);
						delIBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 按当前位置删除，前面的审批人删除后位置会变化
								int index = approverContainerLinear
										.indexOfChild(itemLiner);
								// A negative index means the row is already gone, so nothing is
								// removed. For example, with approvers A, B and C, after A is
								// deleted C is child 1, and looking it up at click time finds
								// that.
								if (index >= 0) {
									approverContainerLinear.removeViewAt(index);
									approverList.remove(index);
								}
							}
						});
						ViewGroup.LayoutParams params = headNIV.getLayoutParams();
						params.width = headWidth;
						params.height = headHeight;

						headNIV.setStyle(1);
						headNIV.setSideColor(Color.WHITE);
						headNIV.setSideWidth(4);
						headNIV.setDefaultImageResId(R.drawable.pic_loading);
						headNIV.setErrorImageResId(R.drawable.pic_loading);
						// The avatar URL is the picture folder URL followed by the user's head
						// name.
						headNIV.setImageUrl(yunPicFolderUrl
								+ user.getHeadName(), imageLoader);
						TextView nameTV = (TextView) itemLiner
								.findViewById(R.id.tv_name);
						nameTV.setText(user.getName());
						approverContainerLinear.addView(itemLiner);
					}
				}
			}
		} else if (requestCode == REQUEST_APPROVER_RESULT) {
			// After the approval-result screen returns, whatever its result code, the approval is
			// downloaded again so the rows show the new decision.
			DownloadVOTask downloadTask = new DownloadVOTask();
			downloadTask.execute(approveRemoteId);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Applies the editing flag to every control. It is called after each mode change, after a
	 * download and after a save. The non-editing branch reads approveVO.userRemoteId, so it must
	 * only run once approveVO is set.
	 */
	private void refreshEditable() {// 刷新是否可编辑状态
		if (editing) {
			// Editing mode hides the author row, gives the header a translucent background, and
			// makes title and content focusable, with the focus placed on the title.
			userLinear.setVisibility(View.GONE);
			headerRelative
					.setBackgroundResource(R.drawable.half_transparent_white_with_round_corner);
			titleEdit.setTextColor(Color.WHITE);
			titleEdit.setFocusable(true);
			titleEdit.setFocusableInTouchMode(true);
			titleEdit.setSelectAllOnFocus(true);
			titleEdit.requestFocus();
			titleEdit.setHint(R.string.title);
			titleEdit
					.setBackgroundResource(R.drawable.ten_percent_black_bottom_line);
			titleEdit.setPadding(10, 10, 10, 10);
			timeTV.setVisibility(View.GONE);
			contentEdit.setTextColor(Color.WHITE);
			contentEdit.setHint(R.string.content);
			contentEdit.setFocusable(true);
			contentEdit.setFocusableInTouchMode(true);
			contentEdit.setPadding(10, 10, 10, 10);
			chooseImageIBtn.setVisibility(View.VISIBLE);
			chooseAttachIBtn.setVisibility(View.VISIBLE);
			chooseApproveIBtn.setVisibility(View.VISIBLE);
			dateTimeTV.setVisibility(View.GONE);
			opBtn.setVisibility(View.GONE);

			// An empty image section is shown again so the user can add images.
			if (photosUrl.size() == 0 && imageListener.getVisibility() == View.GONE) {
				imageListener.setVisibility(View.VISIBLE);
			}
			// With no attachments the section is shown empty; otherwise each row is found by its
			// path tag and its delete button is revealed.
			if (attachFiles.size() == 0 && attachLinear.getVisibility() == View.GONE) {
				attachLinear.setVisibility(View.VISIBLE);
			} else {
				for (FileTO attachFile : attachFiles) {
					LinearLayout attachItemLinear = (LinearLayout) attachContainerLinear
							.findViewWithTag(attachFile.path);
					ImageButton delIBtn = (ImageButton) attachItemLinear
							.findViewById(R.id.ibtn_del_attach);
					delIBtn.setVisibility(View.VISIBLE);
				}
			}
			// Pending labels become INVISIBLE, so they keep their space, and delete buttons are
			// shown. A new listener is attached because rows built by DownloadVOTask have no
			// delete handler; it removes by the row's current index, like the picker rows do.
			int count = approverContainerLinear.getChildCount();
			for (int i = 0; i < count; i++) {
				final View v = approverContainerLinear.getChildAt(i);
				final ImageButton delIBtn = (ImageButton) v
						.findViewById(R.id.ibtn_del);
				final TextView pendingTV = (TextView) v
						.findViewById(R.id.tv_pending);
				pendingTV.setVisibility(View.INVISIBLE);
				delIBtn.setVisibility(View.VISIBLE);
				delIBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 按当前位置删除，前面的审批人删除后位置会变化
						int index = approverContainerLinear.indexOfChild(v);
						if (index >= 0) {
							approverContainerLinear.removeViewAt(index);
							approverList.remove(index);
						}
					}
				});
			}
		} else {
			// View mode shows the author row, greys the text and makes title and content read-only
			// with no hints.
			userLinear.setVisibility(View.VISIBLE);
			headerRelative.setBackgroundColor(Color.TRANSPARENT);
			titleEdit.setTextColor(res.getColor(R.color.light_gray));
			titleEdit.setFocusable(false);
			titleEdit.setHint("");
			titleEdit.setFocusableInTouchMode(false);
			titleEdit.setBackgroundColor(Color.TRANSPARENT);
			titleEdit.setPadding(10, 10, 10, 10);
			timeTV.setVisibility(View.VISIBLE);
			contentEdit.setTextColor(res.getColor(R.color.light_gray));
			contentEdit.setFocusable(false);
			contentEdit.setHint("");
			contentEdit.setFocusableInTouchMode(false);
			contentEdit.setPadding(10, 10, 10, 10);
			dateTimeTV.setVisibility(View.VISIBLE);
			// This branch only ever shows opBtn, and only for the author; for any other user
			// DownloadVOTask has already hidden it.
			if (approveVO.userRemoteId == Global.getMine().remoteId) {
				opBtn.setVisibility(View.VISIBLE);
			}
			// In view mode empty image and attachment sections are hidden entirely.
			if (photosUrl.size() == 0) {
				imageListener.setVisibility(View.GONE);
			}
			if (attachFiles.size() == 0) {
				attachLinear.setVisibility(View.GONE);
			} else {
				for (FileTO attachFile : attachFiles) {
					LinearLayout attachItemLinear = (LinearLayout) attachContainerLinear
							.findViewWithTag(attachFile.path);
					ImageButton delIBtn = (ImageButton) attachItemLinear
							.findViewById(R.id.ibtn_del_attach);
					delIBtn.setVisibility(View.GONE);
				}
			}
			chooseImageIBtn.setVisibility(View.GONE);
			chooseAttachIBtn.setVisibility(View.GONE);
			chooseApproveIBtn.setVisibility(View.GONE);
			// In view mode each approver row shows its pending label and hides its delete button.
			int count = approverContainerLinear.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = approverContainerLinear.getChildAt(i);
				final ImageButton delIBtn = (ImageButton) v
						.findViewById(R.id.ibtn_del);
				final TextView pendingTV = (TextView) v
						.findViewById(R.id.tv_pending);
				pendingTV.setVisibility(View.VISIBLE);
				delIBtn.setVisibility(View.GONE);
			}
		}
		// The grid lets images be removed only while editing.
		nineImageFragment.setDelable(editing);
	}


	/**
	 * Returns true only when file's canonical path lies below dir's canonical path. The separator
	 * is added so that a sibling such as /x/files2/a does not count as inside /x/files. Canonical
	 * paths resolve "..", so a name like "../a" under /x/files becomes /x/a and is rejected. dir
	 * itself returns false, and so does any IOException.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			NLog.e(e);
			return false;
		}
	}

	/**
	 * Does nothing outside editing mode. The current list is sent to the picker, and its result is
	 * handled in the REQUEST_CHOOSE_IMG branch of onActivityResult.
	 */
	public void chooseImage(View v) {
		if (editing) {
			Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
			intent.putExtra("extra_image_list", photosUrl);
			startActivityForResult(intent, REQUEST_CHOOSE_IMG);
		}
	}

	/**
	 * Does nothing outside editing mode; the picker gets the current attachments, and its result
	 * is merged in the REQUEST_CHOOSE_ATTACH branch.
	 */
	public void chooseAttach(View v) {
		if (editing) {
			Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.FLIE");
			intent.putExtra("extra_file_list", attachFiles);
			startActivityForResult(intent, REQUEST_CHOOSE_ATTACH);
		}
	}

	/**
	 * Does nothing outside editing mode; the chooser gets the current approvers, and its RESULT_OK
	 * list is appended in onActivityResult.
	 */
	public void chooseApprover(View v) {
		if (editing) {
			Intent intent = new Intent("com.nordenia.nsuperseller.APPROVER.CHOOSE");
			intent.putExtra("extra_approver_list", approverList);
			startActivityForResult(intent, REQUEST_CHOOSE_APPROVER);
		}
	}

	/**
	 * Fetches one approval by remote id on a background thread, then builds the whole view on the
	 * UI thread. A null or failed response leaves approveVO as it was, and the screen closes if
	 * that is still null.
	 */
	class DownloadVOTask extends
			AsyncTask<Long, Void, ResponseSingleResultTO<ApproveVO>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSingleResultTO<ApproveVO> doInBackground(
				Long... params) {
			ResponseSingleResultTO<ApproveVO> response = null;
			SharedPreferences prefer = getPrefer();
			// The token comes from preferences here; the retry below uses the token freshly stored
			// in Global.
			String token = prefer.getString("prefer_token", null);
			try {
				response = approveBiz.downloadApproveByRemoteId(token, params[0]);
				// Code -100 triggers a login with the stored username, password and company code.
				// On success the new token and user are stored in Global and the download is
				// repeated once; otherwise the first response is kept.
				if (response.code == -100) {
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.downloadApproveByRemoteId(Global.getToken(), params[0]);
					} else {
						toastMessage(response.msg);
					}
				}
			} catch (Exception e) {
				NLog.e(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(
				final ResponseSingleResultTO<ApproveVO> response) {
			// Only code 1 counts as success; anything else skips straight to the null check at the
			// end.
			if (response != null && response.code == 1) {
				approveVO = response.object;
				// For the author, the nav layout follows the status: a draft gets edit and delete,
				// every other status gets a single delete button. For other users the nav is left
				// as it was.
				if (approveVO.userRemoteId == Global.getMine().remoteId) {
					switch (approveVO.approveStatus) {
					case 0:
						navFragment.setOneIBtnImage(R.drawable.edit);
						navFragment.setTwoIBtnImage(R.drawable.del);
						navFragment.setTitle(R.string.draft);
						break;
					case -1:
						navFragment.setOnlyOneIBtn(true);
						navFragment.setOneIBtnImage(R.drawable.del);
						navFragment.setTitle(R.string.refuse_result_two);
						break;
					case 2:
						navFragment.setOnlyOneIBtn(true);
						navFragment.setOneIBtnImage(R.drawable.del);
						navFragment.setTitle(R.string.pass_result_two);
						break;
					case 1:
						navFragment.setOnlyOneIBtn(true);
						navFragment.setOneIBtnImage(R.drawable.del);
						navFragment.setTitle(R.string.un_result_two);
						break;
					}
				}
				// The author's name and avatar come from the Global user map, keyed by remote id.
				final UserVO user = Global.getUsers().get(
						approveVO.userRemoteId);
				headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);
				nameTV.setText(user.getName());
				// Times are shown as year-month-day hours:minutes. Stored times are seconds, so an
				// addTime of 60 becomes 60,000 ms before formatting.
				SimpleDateFormat dateTimeFromater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm", Locale.CHINESE);
				titleEdit.setText(approveVO.title);
				timeTV.setText(dateTimeFromater.format(new Date(
						approveVO.addTime * 1000L)));
				contentEdit.setText(approveVO.content);
				// photos is a comma-separated list of names. Each raw name goes into photosUrl,
				// and the grid gets the thumbnail URL folder + name + "!h160"; "a.jpg,b.jpg"
				// yields two of each. SaveApproveTask strips the suffix and the folder prefix back
				// out.
				if (StringUtils.isNotEmpty(approveVO.photos)) {
					ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
					String[] photoArr = approveVO.photos.split(",");
					for (String photoUrl : photoArr) {
						photosUrl.add(photoUrl);
						thumbPhotosUrl.add(Global.getYunPicFolderUrl()
								+ photoUrl + "!h160");
					}
					if (thumbPhotosUrl.size() > 0) {
						nineImageFragment.setImages(thumbPhotosUrl);
					}
					nineImageFragment.setImages(thumbPhotosUrl);
				}
				// a reload (back from the result screen) lists the attachments afresh
				attachFiles.clear();
				attachContainerLinear.removeAllViews();
				if (StringUtils.isNotEmpty(approveVO.attachURL)) {
					// attachURL is comma-separated. Each entry becomes a FileTO whose path is the
					// entry's absolute path and whose name is its last segment; for example
					// "docs/r.pdf" gets the name "r.pdf". The row itself is tagged with the raw
					// entry string.
					String[] attachArr = approveVO.attachURL.split(",");
					LinearLayout.LayoutParams attachArrParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					attachArrParams.setMargins(0, 12, 0, 0);
					for (final String attachFile : attachArr) {
						File file = new File(attachFile);
						final FileTO fileTO = new FileTO();
						fileTO.path = file.getAbsolutePath();
						fileTO.name = file.getName();
						attachFiles.add(fileTO);

						LayoutInflater inflater = LayoutInflater.from(ctx);
						LinearLayout attachChoosedLinear = (LinearLayout) inflater
								.inflate(R.layout.attach_choosed_item, null);
						attachChoosedLinear.setLayoutParams(attachArrParams);
						ImageView typeIV = (ImageView) attachChoosedLinear
								.findViewById(R.id.iv_attach_type);
						TextView nameTV = (TextView) attachChoosedLinear
								.findViewById(R.id.tv_attach_name);
						TextView sizeTV = (TextView) attachChoosedLinear
								.findViewById(R.id.tv_attach_size);
						ImageButton delIBtn = (ImageButton) attachChoosedLinear
								.findViewById(R.id.ibtn_del_attach);

						if (attachFile.endsWith("doc")
								|| attachFile.endsWith("docx")) {
							typeIV.setBackgroundResource(R.drawable.data_doc_item);
						} else if (attachFile.endsWith("xls")
								|| attachFile.endsWith("xlsx")) {
							typeIV.setBackgroundResource(R.drawable.data_xls_item);
						} else if (attachFile.endsWith("ppt")
								|| attachFile.endsWith("pptx")) {
							typeIV.setBackgroundResource(R.drawable.data_ppt_item);
						} else if (attachFile.endsWith("txt")) {
							typeIV.setBackgroundResource(R.drawable.data_txt_item);
						} else if (attachFile.endsWith("pdf")) {
							typeIV.setBackgroundResource(R.drawable.data_pdf_item);
						}
						nameTV.setText(fileTO.name);
						// A downloaded record has no size information, so the size label is always
						// hidden.
						sizeTV.setVisibility(View.GONE);
						// Removes the row tagged with the raw entry and the first FileTO whose
						// path equals that entry.
						delIBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 删除该附件
								LinearLayout attachItemLinear = (LinearLayout) attachContainerLinear
										.findViewWithTag(attachFile);
								attachContainerLinear
										.removeView(attachItemLinear);
								for (int i = 0; i < attachFiles.size(); i++) {
									FileTO fileTO = attachFiles.get(i);
									if (fileTO.path.equals(attachFile)) {
										attachFiles.remove(i);
										break;
									}
								}
							}
						});
						if (editing) {
							delIBtn.setVisibility(View.VISIBLE);
						} else {
							delIBtn.setVisibility(View.GONE);
						}
						attachChoosedLinear.setTag(attachFile);
						// Tapping a row looks for the entry below the app's external files
						// directory, or the internal one when there is no external one. If it
						// exists there it opens directly; otherwise PullAttachTask downloads it
						// first and then opens it.
						attachChoosedLinear
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										File cacheDir = ctx
												.getExternalFilesDir(null);
										if (cacheDir == null) {
											cacheDir = ctx.getFilesDir();
										}
										File file = new File(cacheDir,
												attachFile);
										// An entry whose canonical path would leave cacheDir, such
										// as "../a", is never opened from disk here; it falls
										// through to the download task, which rejects it the same
										// way.
										if (isInsideDir(cacheDir, file)
												&& file.exists()) {
											Uri uri = Uri.fromFile(file);
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											// The MIME type is picked from the name's ending,
											// using the same groups as the icons;
											// FLAG_ACTIVITY_NEW_TASK is set on the intent.
											if (fileTO.name.endsWith("xls")
													|| fileTO.name
															.endsWith("xlsx")) {
												intent.setDataAndType(uri,
														"application/vnd.ms-excel");
											} else if (fileTO.name
													.endsWith("doc")
													|| fileTO.name
															.endsWith("docx")) {
												intent.setDataAndType(uri,
														"application/msword");
											} else if (fileTO.name
													.endsWith("ppt")
													|| fileTO.name
															.endsWith("pptx")) {
												intent.setDataAndType(
														uri,
														"application/vnd.ms-powerpoint");
											} else if (fileTO.name
													.endsWith("txt")) {
												intent.setDataAndType(uri,
														"text/plain");
											} else if (fileTO.name
													.endsWith("pdf")) {
												intent.setDataAndType(uri,
														"application/pdf");
											}
											startActivity(intent);
										} else {// 拉取文件
											PullAttachTask task = new PullAttachTask();
											task.execute(attachFile);
										}
									}
								});
						attachContainerLinear.addView(attachChoosedLinear);
					}
				}
				// One row per result. A result of 0 is still pending; any other value shows the
				// approver's comment and time.
				final ArrayList<ApproveResultTO> approveResultList = approveBiz
						.getAllResultByApproveRemoteId(approveVO.remoteId);
				LayoutInflater inflater = LayoutInflater.from(ctx);
				approverContainerLinear.removeAllViews();
				for (ApproveResultTO to : approveResultList) {
					LinearLayout itemLiner = (LinearLayout) inflater.inflate(
							R.layout.list_item_of_approve_result, null);
					LinearLayout resultLinear;
					LinearLayout noResultLinear;
					UserVO approver = Global.getUsers().get(to.creatorRemoteId);
					// For a pending result only the approver themself gets the approve button. It
					// opens the result editor with approveVO, and its return triggers a reload
					// through REQUEST_APPROVER_RESULT.
					if (to.result == 0) {
						resultLinear = (LinearLayout) itemLiner
								.findViewById(R.id.linear_result);
						resultLinear.setVisibility(View.GONE);
						noResultLinear = (LinearLayout) itemLiner
								.findViewById(R.id.linear_no_result);
						TextView pendingTV = (TextView) noResultLinear
								.findViewById(R.id.tv_pending);
						Button approveBtn = (Button) noResultLinear
								.findViewById(R.id.btn_approve);
						if (to.creatorRemoteId != Global.getMine().remoteId) {// 不是自己
							approveBtn.setVisibility(View.GONE);
						} else {
							pendingTV.setVisibility(View.INVISIBLE);
							approveBtn
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													"com.nordenia.nsuperseller.APPROVE.RESULT.EDIT");
											intent.putExtra(
													"extra_approve",
													approveVO);
											startActivityForResult(intent,
													REQUEST_APPROVER_RESULT);
										}
									});
						}
						// The pending label follows the current mode here; refreshEditable changes
						// it again afterwards.
						if (editing) {
							pendingTV.setVisibility(View.INVISIBLE);
						} else {
							pendingTV.setVisibility(View.VISIBLE);
						}
						NetworkImageView headNIV = (NetworkImageView) itemLiner
								.findViewById(R.id.niv_head);
						ViewGroup.LayoutParams resultParams = headNIV.getLayoutParams();
						resultParams.width = headWidth;
						resultParams.height = headHeight;

						headNIV.setStyle(1);
						headNIV.setSideColor(Color.WHITE);
						headNIV.setSideWidth(4);
						headNIV.setDefaultImageResId(R.drawable.pic_loading);
						headNIV.setErrorImageResId(R.drawable.pic_loading);
						headNIV.setImageUrl(yunPicFolderUrl + approver.headName,
								imageLoader);
						TextView nameTV = (TextView) itemLiner
								.findViewById(R.id.tv_name);
						nameTV.setText(approver.getName());
						approverContainerLinear.addView(itemLiner);
					} else {
						resultLinear = (LinearLayout) itemLiner
								.findViewById(R.id.linear_result);
						TextView commentTV = (TextView) resultLinear
								.findViewById(R.id.tv_commment);
						TextView timeTV = (TextView) resultLinear
								.findViewById(R.id.tv_time);
						// -1 shows the approver's comment in the refuse colour and 1 in the pass
						// colour, as ApproveResultAdapter does. Any other value leaves the comment
						// text as inflated.
						switch (to.result) {
						case -1:
							commentTV.setTextColor(Color.parseColor("#d73737"));
							commentTV.setText(to.comment);
							break;
						case 1:
							commentTV.setTextColor(Color.parseColor("#59b70e"));
							commentTV.setText(to.comment);
							break;
						}
						// Result times are seconds and are shown in the same format as the
						// approval's own time.
						Date date = new Date(to.time * 1000L);
						timeTV.setText(dateTimeFromater.format(date));
						noResultLinear = (LinearLayout) itemLiner
								.findViewById(R.id.linear_no_result);
						noResultLinear.setVisibility(View.GONE);
						NetworkImageView headNIV = (NetworkImageView) itemLiner
								.findViewById(R.id.niv_head);
						ViewGroup.LayoutParams resultParams = headNIV.getLayoutParams();
						resultParams.width = headWidth;
						resultParams.height = headHeight;

						headNIV.setStyle(1);
						headNIV.setSideColor(Color.WHITE);
						headNIV.setSideWidth(4);
						headNIV.setDefaultImageResId(R.drawable.pic_loading);
						headNIV.setErrorImageResId(R.drawable.pic_loading);
						headNIV.setImageUrl(yunPicFolderUrl + approver.headName,
								imageLoader);
						TextView nameTV = (TextView) itemLiner
								.findViewById(R.id.tv_name);
						nameTV.setText(approver.getName());
						approverContainerLinear.addView(itemLiner);
					}
					// Every approver, pending or decided, is also added to approverList, so the
					// list matches the container's child order for later editing and saving.
					UserTO approverTO = new UserTO();
					approverTO.setHeadName(approver.headName);
					approverTO.setName(approver.getName());
					approverTO.setNamePY(approver.namePY);
					approverTO.setPhoneNum(approver.phoneNum);
					approverTO.setVoRemoteId(approver.remoteId);
					approverList.add(approverTO);
				}

				// The bottom button label follows the status: 0 submits, -1 and 1 return the
				// approval to drafts, and 2 offers copy-create.
				switch (approveVO.approveStatus) {
				case 0:
					navFragment.setTitle(R.string.draft);
					opBtn.setText(R.string.submit_approve);
					break;
				case -1:
					opBtn.setText(R.string.back_draft);
					navFragment.setTitle(R.string.refuse_result_two);
					break;
				case 2:
					opBtn.setText(R.string.copy_create);
					navFragment.setTitle(R.string.pass_result_two);
					break;
				case 1:
					opBtn.setText(R.string.back_draft);
					navFragment.setTitle(R.string.un_result_two);
					break;
				}

				// Only the author gets a working bottom button; for anyone else it is hidden.
				if (approveVO != null && approveVO.userRemoteId == Global.getMine().remoteId) {
					opBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (approveVO.approveStatus) {
							// Status 0 submits (the server status becomes 1). Status -1 or 1 asks
							// for confirmation, then returns the approval to draft (status 0).
							// Status 2 starts a copy.
							case 0:// 提交审批
								SubmitApproveTask submitTask = new SubmitApproveTask();
								submitTask.execute(approveVO.remoteId);
								break;
							case -1:// 撤回草稿箱
							case 1:
								final ConfirmMsgDialogFragment confirmMsgDialogFragment = new ConfirmMsgDialogFragment();
								Bundle bundle = new Bundle();
								bundle.putString(
										"extra_msg",
										getString(R.string.confirm_approve_back_draft));
								confirmMsgDialogFragment.setArguments(bundle);
								confirmMsgDialogFragment
										.setOnDialogBtnListener(new ConfirmMsgDialogFragment.OnDialogBtnListener() {
											@Override
											public void doPositiveClick() {
												BackDraftTask backTask = new BackDraftTask();
												backTask.execute(approveVO.remoteId);
											}

											@Override
											public void doNegativeClick() {
											}
										});
								confirmMsgDialogFragment.show(fragmentManager,
										"CONFIRM_MSG");
								break;
							case 2:// 复制创建，相当于新建
								opBtn.setText(R.string.copy_create);
								CopyApproveTask copyTask = new CopyApproveTask();
								copyTask.execute(approveVO);
								break;
							}
						}
					});
				} else {
					opBtn.setVisibility(View.GONE);
				}
			}
			// nothing could be loaded (the call failed): there is no approval to show
			if (approveVO == null) {
				finish();
				return;
			}
			// Reached only with a non-null approveVO, which the view-mode half of refreshEditable
			// needs.
			refreshEditable();
		}
	}

	/**
	 * Downloads one attachment by its stored name into the same directory the row click checks,
	 * then opens it. A null result, from a rejected name or a failed download, does nothing.
	 */
	class PullAttachTask extends AsyncTask<String, Void, File> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected File doInBackground(String... params) {
			File cacheDir = ctx.getExternalFilesDir(null);
			if (cacheDir == null) {
				cacheDir = ctx.getFilesDir();
			}
			// A name that resolves outside cacheDir is refused before any file or directory is
			// created.
			File file = new File(cacheDir, params[0]);
			if (!isInsideDir(cacheDir, file)) {
				return null;
			}
			// The name may contain directories, so the parent is created first.
			File cachePath = file.getParentFile();
			if (!cachePath.exists()) {
				cachePath.mkdirs();
			}
			FileOutputStream fileOutStream = null;
			try {
				fileOutStream = new FileOutputStream(file);
				URL url = new URL(
						yunFileFolderUrl
								+ URLEncoder.encode(params[0], "UTF-8"));
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = url.openStream();
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = is.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, length);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (Exception e) {
				NLog.e(e);
				// A partial file is deleted, so the next tap downloads again instead of finding an
				// incomplete file through file.exists().
				file.delete();
				return null;
			} finally {
				if (fileOutStream != null) {
					try {
						fileOutStream.close();
					} catch (IOException e) {
						NLog.e(e);
						ExceptionUtils.reportError(ctx, e);
					}
				}
			}
			return file;
		}

		@Override
		protected void onPostExecute(File cacheFile) {
			// Opens the file with ACTION_VIEW and a MIME type chosen by the file name's ending, as
			// the row click does.
			if (cacheFile != null && cacheFile.exists()) {
				Uri uri = Uri.fromFile(cacheFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (cacheFile.getName().endsWith("xls")
						|| cacheFile.getName().endsWith("xlsx")) {
					intent.setDataAndType(uri, "application/vnd.ms-excel");
				} else if (cacheFile.getName().endsWith("doc")
						|| cacheFile.getName().endsWith("docx")) {
					intent.setDataAndType(uri, "application/msword");
				} else if (cacheFile.getName().endsWith("ppt")
						|| cacheFile.getName().endsWith("pptx")) {
					intent.setDataAndType(uri,
							"application/vnd.ms-powerpoint");
				} else if (cacheFile.getName().endsWith("txt")) {
					intent.setDataAndType(uri, "text/plain");
				} else if (cacheFile.getName().endsWith("pdf")) {
					intent.setDataAndType(uri, "application/pdf");
				}
				startActivity(intent);
			}
		}
	}

	/**
	 * Asks the server to copy the approval. On code -100 it logs in again, retries once and writes
	 * the new token to preferences. Success closes the screen; any other result leaves it
	 * unchanged with no message.
	 */
	class CopyApproveTask extends
			AsyncTask<ApproveVO, Integer, ResponseSimpleResultTO> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			// Preferences are fetched on the UI thread before the background work reads them.
			prefer = getPrefer();
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(ApproveVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = approveBiz.copyApprove(Global.getToken(),
						params[0].remoteId);
				// Only one retry is made; if it also returns -100, that response is passed on as
				// is.
				if (response != null && response.code == -100) {
					// 令牌过期重新登录并再次复制该审批
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.copyApprove(Global.getToken(),
								params[0].remoteId);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null && result.code == 1) {
				finish();
			}
		}
	}

	/**
	 * Changes the server status to 1. On success the local approveVO and the controls are updated
	 * to the status-1 layout without reloading: withdraw label and a single delete button.
	 */
	class SubmitApproveTask extends
			AsyncTask<Long, Integer, ResponseSimpleResultTO> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = approveBiz.changeApproveStatus(Global.getToken(),
						params[0], 1);
				// Same re-login rule as the copy task: one retry, and the new token is saved under
				// prefer_token.
				if (response != null && response.code == -100) {
					// 令牌过期重新登录并再次提交该审批
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.changeApproveStatus(
								Global.getToken(), params[0],
								1);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null && result.code == 1) {
				approveVO.approveStatus = 1;
				opBtn.setText(R.string.back_draft);
				navFragment.setTitle(R.string.un_result_two);
				navFragment.setOnlyOneIBtn(true);
				navFragment.setOneIBtnImage(R.drawable.del);
			}
		}
	}

	/**
	 * Changes the server status back to 0. On success the local state returns to the draft layout,
	 * with edit and delete buttons and the submit label.
	 */
	class BackDraftTask extends
			AsyncTask<Long, Integer, ResponseSimpleResultTO> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = approveBiz.changeApproveStatus(Global.getToken(),
						params[0], 0);
				// Same one-time re-login and retry, saving the new token.
				if (response != null && response.code == -100) {
					// 令牌过期重新登录并再次撤回该审批
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.changeApproveStatus(
								Global.getToken(), params[0],
								0);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null && result.code == 1) {
				approveVO.approveStatus = 0;
				opBtn.setText(R.string.submit_approve);
				navFragment.setTitle(R.string.draft);
				navFragment.setOnlyOneIBtn(false);
				navFragment.setOneIBtnImage(R.drawable.edit);
				navFragment.setTwoIBtnImage(R.drawable.del);
			}
		}
	}

	/**
	 * Deletes the approval on the server and closes the screen on success; a failure leaves the
	 * screen as it is.
	 */
	class DelApproveTask extends
			AsyncTask<Long, Integer, ResponseSimpleResultTO> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = approveBiz.delApprove(Global.getToken(), params[0]);
				// Same one-time re-login and retry, saving the new token.
				if (response != null && response.code == -100) {
					// 令牌过期重新登录并再次删除该审批
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.delApprove(Global.getToken(),
								params[0]);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null && result.code == 1) {
				finish();
			}
		}
	}

	/**
	 * Uploads new images and attachments, then submits the approval with its approver ids.
	 * photoSize and attachSize are the two list lengths, and totalSize is the larger, so one loop
	 * handles both lists.
	 */
	class SaveApproveTask extends
			AsyncTask<ApproveVO, Integer, ResponseSimpleResultTO> {
		private SharedPreferences prefer;
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;
		private int photoSize;
		private int attachSize;
		private int totalSize;

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
			// The images come from the grid fragment, so images removed there are dropped; the
			// shared photosUrl is replaced, and a null list becomes empty.
			photosUrl = nineImageFragment.getImages();
			if (photosUrl == null) {
				photosUrl = new ArrayList<String>();
			}
			if (attachFiles == null) {
				attachFiles = new ArrayList<FileTO>();
			}
			photoSize = photosUrl.size();
			attachSize = attachFiles.size();
			// A progress dialog is shown only when there is something to upload. Its maximum is
			// the larger count, and "{1}" in the message is replaced by that count; 3 photos and 2
			// attachments give 3 steps and "3".
			if (photoSize > 0 || attachSize > 0) {
				totalSize = photoSize > attachSize ? photoSize : attachSize;
				progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment();
				Bundle args = new Bundle();
				args.putInt("extra_progress_max", totalSize);
				args.putString("extra_progress_msg_template",
						getString(R.string.upload_approve_msg_template)
								.replace("{1}", String.valueOf(totalSize)));
				progressMsgDialogFragment.setArguments(args);
				progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressMsgDialogFragment.setProgress(values[0]);
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(ApproveVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				ApproveVO vo = params[0];

				StringBuilder photosBuilder = new StringBuilder();
				StringBuilder attachNameBuilder = new StringBuilder();
				StringBuilder attachPathBuilder = new StringBuilder();
				File cacheDir = ctx.getExternalFilesDir(null);
				if (cacheDir == null) {
					cacheDir = ctx.getFilesDir();
				}
				// Step i handles photo i and attachment i when they exist. With 3 photos and 1
				// attachment, step 0 handles both and steps 1 and 2 handle photos only; progress
				// reports 1, 2 and 3.
				for (int i = 0; i < totalSize; i++) {
					publishProgress(i + 1);
					if (i < photoSize) {
						// Strips the thumbnail suffix and the folder prefix to get back the stored
						// name; folder + "a.jpg!h160" becomes "a.jpg", the reverse of what
						// DownloadVOTask builds.
						String cacheFileName = photosUrl.get(i).replace(
								"!h160", "");
						cacheFileName = cacheFileName.replace(
								Global.getYunPicFolderUrl(), "");
						// A name not found in the record's photos string, or any name when that
						// string is empty, is cached at 720 x 540 and uploaded, and the uploaded
						// name replaces it. A name already in the string is kept as it is.
						if (vo != null) {
							if (StringUtils.isNotEmpty(vo.photos)
									&& !vo.photos.contains(cacheFileName)) {
								try {
									cacheFileName = approveBiz.cacheImage(
											cacheFileName, 720, 540,
											"approve");
									cacheFileName = approveBiz
											.uploadImage(cacheFileName);
								} catch (Exception e) {
									// If caching or uploading fails, the error is reported and the
									// save is abandoned.
									NLog.e(e);
									ExceptionUtils.reportError(ctx, e);
									// Returning null abandons the whole save; onPostExecute then
									// only dismisses the dialog.
									return null;
								}
							} else if (StringUtils.isEmpty(vo.photos)) {
								try {
									cacheFileName = approveBiz.cacheImage(
											cacheFileName, 720, 540,
											"approve");
									cacheFileName = approveBiz
											.uploadImage(cacheFileName);
								} catch (Exception e) {
									NLog.e(e);
									ExceptionUtils.reportError(ctx, e);
									return null;
								}
							}
						}
						// Every name is added with a leading comma, and the first comma is dropped
						// after the loop.
						photosBuilder.append(",").append(cacheFileName);
					}
					if (i < attachSize) {
						// Attachments follow the same rule against attachURL: a new entry is
						// cached and uploaded, and an entry already in the string is kept.
						String cacheFileName = attachFiles.get(i).path;
						cacheFileName = cacheFileName.replace(
								Global.getYunPicFolderUrl(), "");
						if (vo != null) {
							if (StringUtils.isNotEmpty(vo.attachURL)
									&& !vo.attachURL.contains(cacheFileName)) {
								try {
									cacheFileName = approveBiz.cacheFile(
											cacheFileName,
											"approve");
									cacheFileName = approveBiz
											.uploadFile(cacheFileName);
								} catch (Exception e) {
									NLog.e(e);
									ExceptionUtils.reportError(ctx, e);
									return null;
								}
							} else if (StringUtils.isEmpty(vo.attachURL)) {
								try {
									cacheFileName = approveBiz.cacheFile(
											cacheFileName,
											"approve");
									cacheFileName = approveBiz
											.uploadFile(cacheFileName);
								} catch (Exception e) {
									NLog.e(e);
									ExceptionUtils.reportError(ctx, e);
									return null;
								}
							}
						}
						// The file name and the absolute path are collected in two parallel lists,
						// so attachName and attachURL line up entry by entry.
						File cacheFile = new File(cacheFileName);
						attachNameBuilder.append(",").append(cacheFile.getName());
						attachPathBuilder.append(",").append(
								cacheFile.getAbsolutePath());
					}
				}
				// The ids are comma-joined, so approvers 7 and 9 give "7,9". substring(1) needs at
				// least one approver, which the confirm button's check guarantees.
				StringBuilder approveIdBuilder = new StringBuilder();// 审批人remoteId
				for (UserTO to : approverList) {
					approveIdBuilder.append(",").append(to.getVoRemoteId());
				}
				String approveId = approveIdBuilder.substring(1);
				// An empty builder is stored as "", because substring(1) on an empty builder would
				// throw.
				if (attachNameBuilder.length() > 0) {
					vo.attachName = attachNameBuilder.substring(1);
				} else {
					vo.attachName = attachNameBuilder.toString();
				}
				if (photosBuilder.length() > 0) {
					vo.photos = photosBuilder.substring(1);
				} else {
					vo.photos = photosBuilder.toString();
				}
				if (attachPathBuilder.length() > 0) {
					vo.attachURL = attachPathBuilder.substring(1);
				} else {
					vo.attachURL = attachPathBuilder.toString();
				}

				// Submits with the current token. Code -100 leads to one re-login and retry, and
				// the new token is saved.
				response = approveBiz.submitApprove(Global.getToken(), vo,
						approveId);
				if (response != null && response.code == -100) {
					// 令牌过期重新登录并再次保存该审批
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.submitApprove(
								Global.getToken(), vo, approveId);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// A successful save leaves editing mode and marks the record as a draft (status 0).
			// The new server id comes from objectId, and the header shows the current user as
			// author.
			if (result != null && result.code == 1) {
				editing = false;
				if (approveVO == null) {
					approveVO = new ApproveVO();
				}
				approveVO.approveStatus = 0;
				approveVO.remoteId = result.objectId;
				refreshEditable();
				if (approveVO != null) {
					UserVO user = Global.getUsers().get(Global.getMine().remoteId);
					headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);
					nameTV.setText(user.getName());
				}
				navFragment.setOnlyOneIBtn(false);
				navFragment.setOneIBtnImage(R.drawable.edit);
				navFragment.setTwoIBtnImage(R.drawable.del);
				navFragment.setTitle(R.string.draft);
				opBtn.setText(R.string.submit_approve);
				// A new approval never ran DownloadVOTask, so the bottom button's listener is
				// attached here. It mirrors the download version, except that status 2 only
				// changes the label.
				if (approveVO.userRemoteId == Global.getMine().remoteId) {
					opBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (approveVO.approveStatus) {
							case 0:// 提交审批
								SubmitApproveTask submitTask = new SubmitApproveTask();
								submitTask.execute(approveVO.remoteId);
								break;
							case -1:// 撤回草稿箱
							case 1:
								final ConfirmMsgDialogFragment confirmMsgDialogFragment = new ConfirmMsgDialogFragment();
								Bundle bundle = new Bundle();
								bundle.putString(
										"extra_msg",
										getString(R.string.confirm_approve_back_draft));
								confirmMsgDialogFragment.setArguments(bundle);
								confirmMsgDialogFragment
										.setOnDialogBtnListener(new ConfirmMsgDialogFragment.OnDialogBtnListener() {
											@Override
											public void doPositiveClick() {
												BackDraftTask backTask = new BackDraftTask();
												backTask.execute(approveVO.remoteId);
											}

											@Override
											public void doNegativeClick() {
											}
										});
								confirmMsgDialogFragment.show(fragmentManager,
										"CONFIRM_MSG");
								break;
							case 2:// 复制创建
								opBtn.setText(R.string.copy_create);
								break;
							}
						}
					});
				}
			}
			// The progress dialog is dismissed after both success and failure, and only if it was
			// shown.
			if (progressMsgDialogFragment != null) {
				progressMsgDialogFragment.dismiss();
			}
		}
	}
}
