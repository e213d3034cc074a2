/*
 * Handles JPush custom-message broadcasts only while a login token is stored, and reads the
 * message type from the extra JSON field mt. Type 0 chat text is unescaped and saved through
 * WeixinBiz. Unless that chat is already on screen, it is also posted as a notification that opens
 * the chat list. Types 10 to 13 and 15 pass group creation, member changes and renames to
 * WeixinBiz, each parsed from the message body as JSON. Types 20 and 22 post a notification that
 * opens the approval editor. Once the extra parses, the app's existing notifications are cleared
 * first, and JSON errors are logged and reported rather than thrown.
 */
package com.nordenia.nsuperseller.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.WeixinBiz;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.MessageVO;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushReceiver extends BroadcastReceiver {

	/**
	 * Reloaded from preferences on every message; only whether it is null is checked.
	 */
	private String token;

	@Override
	public void onReceive(Context context, Intent intent) {
		NLog.i("==============receiver================");
		// Any other JPush action falls through with nothing done.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

			// Mode 0 is Context.MODE_PRIVATE; a stored prefer_token is what lets messages through.
			SharedPreferences prefer = context.getSharedPreferences("N_SUPEER_SELLER_SHARED", 0);
			token = prefer.getString("prefer_token", null);

			// 未登录时不处理推送
			if(token == null){
				return ;
			}
			// The application object must be Global; case 0 asks it which module and chat are on
			// screen.
			Global global = (Global)context.getApplicationContext();

			try {
				String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);//信息
				Bundle extraBundle = intent.getExtras();
				// The extra must be a JSON object string; otherwise parsing throws JSONException
				// and the whole message is dropped in the catch at the end.
				String extra = extraBundle.getString(JPushInterface.EXTRA_EXTRA);
				JSONObject extraJson = new JSONObject(extra);

				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Runs before the switch, so even message types that post nothing remove earlier
				// alerts.
				manager.cancelAll();

				WeixinBiz biz = WeixinBiz.getInstanceWeixinBiz(context);
				// getInt throws when mt is missing, which ends in the catch; unknown values reach
				// default, so only the cancel above has taken effect.
				switch (extraJson.getInt("mt")) {
				case 0://普通聊天消息
					// &amp; is decoded last, so text like &amp;lt; ends as the literal &lt; and
					// not <.
					content = content.replaceAll("&nbsp;", " ")
							.replaceAll("&gt;", ">")
							.replaceAll("&lt;", "<")
							.replaceAll("&amp;", "&")
							.replaceAll("&quot;","\"");
					GregorianCalendar gc = new GregorianCalendar();
					MessageVO message = new MessageVO();
					// optInt and optLong fall back to 0, so missing fields are saved as 0 rather
					// than failing.
					message.type = extraJson.optInt("t");
					message.content = content;
					message.receiverRemoteId = extraJson.optLong("ti");
					message.submitterRemoteId = extraJson.optLong("ui");
					message.addTime = extraJson.optLong("at");
					message.remoteId = extraJson.optLong("mi");
					// at is taken as seconds and scaled to milliseconds, e.g. 1500000000 becomes
					// 1500000000000.
					gc.setTimeInMillis(message.addTime * 1000);
					// Saving happens before the on-screen check, so every chat message is stored
					// whether or not it is notified.
					biz.saveMessage(message);

					// The alert is skipped only when module 1 shows a chat with the same type and
					// the same sender; e.g. with module 1 open on sender 42 under type 1, a type 1
					// message from 42 posts nothing.
					if (global.getCurrentModuel() != 1
							|| message.type != global.getChatType()
							|| message.submitterRemoteId != global.getChatTargetRemoteId()) {
						Intent startIntent = new Intent("com.nordenia.nsuperseller.WEIXIN.LIST");
						startIntent.setFlags(67108864);
						// Shares request code 130536458 with the approval branch; their different
						// actions keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT
						// refreshes an existing one with the same action.
						PendingIntent contentIntent = PendingIntent.getActivity(context,
								130536458,
								startIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						Notification.Builder notification = new Notification.Builder(context);
						notification.setSmallIcon(R.drawable.logo_icon);
						notification.setTicker(context.getText(R.string.received_message));
						notification.setContentTitle(context.getText(R.string.received_message));
						notification.setContentText(content);
						notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
						notification.setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
						notification.setDefaults(Notification.DEFAULT_SOUND);
						notification.setAutoCancel(true);
						notification.setContentIntent(contentIntent);
						Notification n = notification.getNotification();

						// With one fixed id for chat and approval alerts, each new alert replaces
						// the one showing instead of stacking.
						manager.notify(130536458, n);
					}
					break;
				case 10://创建群
					JSONObject createGroupJSONObject = new JSONObject(content);
					String groupTitle = createGroupJSONObject.optString("t");
					JSONArray ids = createGroupJSONObject.optJSONArray("users");//成员id
					// Ids are joined by putting a comma before each one and then dropping the
					// first character, e.g. [5, 7] gives ",5,7" and then "5,7".
					StringBuilder uids = new StringBuilder();
					int uCount = ids.length();
					for (int i = 0; i < uCount; i++) {
						uids.append(",")
							.append(ids.getLong(i));
					}
					// Both default to 0 when absent from the extra JSON.
					long groupRemoteId = extraJson.optLong("gi");
					long creatorId = extraJson.optLong("ci");

					// An empty users array leaves the builder empty, so no group is created.
					if (uids.length() > 0) {
						String realIds = uids.substring(1);
						// Failures here are reported and logged so they do not stop the receiver.
						try {
							biz.createGroupByServer(realIds,
									groupTitle,
									groupRemoteId,
									creatorId);

						} catch (Exception e) {
							ExceptionUtils.reportError(context, e);
							NLog.e(e);
						}
					}
					break;
				case 11://添加成员
					// Same parsing as case 10 without the title; only users and gi are read.
					JSONObject addJSONObject = new JSONObject(content);
					JSONArray addIds = addJSONObject.optJSONArray("users");//成员id
					StringBuilder userIds = new StringBuilder();
					int addCount = addIds.length();
					for (int i = 0; i < addCount; i++) {
						userIds.append(",")
							.append(addIds.getLong(i));
					}
					long addGroupRemoteId = extraJson.optLong("gi");

					if (userIds.length() > 0) {
						String realIds = userIds.substring(1);
						try {
							biz.addMemberByServer(realIds, addGroupRemoteId);

						} catch (Exception e) {
							ExceptionUtils.reportError(context, e);
							NLog.e(e);
						}
					}

					break;
				case 12://删除成员
					JSONObject behidJSONObject = new JSONObject(content);
					JSONArray behidIds = behidJSONObject.optJSONArray("users");//成员id
					long behidGroupRemoteId = extraJson.optLong("gi");

					StringBuilder behidUserIds = new StringBuilder();
					int behidCount = behidIds.length();
					for (int i = 0; i < behidCount; i++) {
						behidUserIds.append(",")
							.append(behidIds.getLong(i));
					}
					if (behidUserIds.length() > 0) {
						String realIds = behidUserIds.substring(1);
						try {
							biz.removeMemberByServer(realIds, behidGroupRemoteId);
						} catch (Exception e) {
							ExceptionUtils.reportError(context, e);
							NLog.e(e);
						}
					}
					break;
				case 13://退出群
					JSONObject behidJSONObject2 = new JSONObject(content);
					JSONArray behidIds2 = behidJSONObject2.optJSONArray("users");//成员id
					long quitGroupRemoteId = extraJson.optLong("gi");

					StringBuilder quitUserIds = new StringBuilder();
					int quitCount = behidIds2.length();
					for (int i = 0; i < quitCount; i++) {
						quitUserIds.append(",")
							.append(behidIds2.getLong(i));
					}
					if (quitUserIds.length() > 0) {
						String realIds = quitUserIds.substring(1);
						try {
							// Argument order differs from the add and remove calls: the group id
							// comes first, then the id list.
							biz.exitGroupByServer(quitGroupRemoteId, realIds);
						} catch (Exception e) {
							ExceptionUtils.reportError(context, e);
							NLog.e(e);
						}
					}
					break;
				case 15://修改群名
					JSONObject changeNameJSONObject = new JSONObject(content);
					String changeTitle = changeNameJSONObject.optString("t");
					long changeGroupRemoteId = extraJson.optLong("gi");

					// Unlike the member cases, this call has no local try block.
					biz.updateGroupTitleByServer(changeGroupRemoteId,
							changeTitle);
					break;
				case 20://审批
				// Types 20 and 22 share one path: ai from the body JSON becomes the editor's
				// approval id and c becomes the notification text.
				case 22:
					JSONObject approveMsgJSONObject = new JSONObject(content);
					Intent approveService = new Intent("com.nordenia.nsuperseller.APPROVE.EDIT");
					approveService.putExtra("extra_approve_remote_id",
							approveMsgJSONObject.optLong("ai"));
					approveService.setFlags(67108864);
					PendingIntent contentIntent = PendingIntent.getActivity(context,
							130536458,
							approveService,
							PendingIntent.FLAG_UPDATE_CURRENT);

					Notification.Builder notification = new Notification.Builder(context);
					notification.setSmallIcon(R.drawable.logo_icon);
					notification.setTicker(context.getText(R.string.received_message));
					notification.setContentTitle(context.getText(R.string.received_message));
					notification.setContentText(approveMsgJSONObject.optString("c"));
					notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
					notification.setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
					notification.setDefaults(Notification.DEFAULT_SOUND);
					notification.setAutoCancel(true);
					notification.setContentIntent(contentIntent);
					Notification n = notification.getNotification();

					manager.notify(130536458, n);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				NLog.e(e);
				ExceptionUtils.reportError(context, e);
			}
		}
	}

}
