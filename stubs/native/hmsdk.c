/*
 * Stand-in for the device SDK's native library libhmsdk.so behind com.syrovan.api.HMJniInterface
 * (the video cloud and its devices, which can't be had here). Only the native methods that the app
 * calls. It knows the cloud's accounts with their devices (those of seed.json's monitor) and keeps
 * the handles it gave: a connected server, a device tree, a device found in it by its sn, a login
 * on a device and an open video; the closing calls end them. No video is rendered.
 * Built with gcc -shared -fPIC into target/native/libhmsdk.so (pom.xml).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* SDK error codes: HMEC_OK, and a failure */
#define OK 0
#define FAIL -1

/* each device has one channel, 0 */
#define CHANNELS 1

static const struct {
	const char *user, *password;
	const char *sn[4];
} accounts[] = {
	{ "nordenia", "eye123", { "HM0001", "HM0002" } },
	{ "demo", "demo123", { "DEMO0001" } },
};

enum kind { NONE, SERVER, TREE, DEVICE, LOGIN, VIDEO };

/* a handle is its index + 1; parent is the handle that it was given from */
static struct {
	enum kind kind;
	int open, parent, account;
} handles[4096];
static int count;

static int add(enum kind kind, int parent, int account) {
	if (count == (int) (sizeof handles / sizeof handles[0])) {
		return 0;
	}
	handles[count].kind = kind;
	handles[count].open = 1;
	handles[count].parent = parent;
	handles[count].account = account;
	return ++count;
}

/* whether h is an open handle of the kind whose parents are all open too */
static int live(int h, enum kind kind) {
	if (h <= 0 || h > count || handles[h - 1].kind != kind || !handles[h - 1].open) {
		return 0;
	}
	return kind == SERVER || live(handles[h - 1].parent, kind - 1);
}

static int end(int h, enum kind kind) {
	if (h <= 0 || h > count || handles[h - 1].kind != kind || !handles[h - 1].open) {
		return FAIL;
	}
	handles[h - 1].open = 0;
	return OK;
}

static void setString(JNIEnv *env, jobject obj, const char *field, const char *value) {
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
	(*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, value));
}

static void setInt(JNIEnv *env, jobject obj, const char *field, jint value) {
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"), value);
}

static jint getInt(JNIEnv *env, jobject obj, const char *field) {
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"));
}

static int equalsField(JNIEnv *env, jobject obj, const char *field, const char *value) {
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
	jstring s = (jstring) (*env)->GetObjectField(env, obj, id);
	const char *chars;
	int result;
	if (s == NULL) {
		return 0;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	result = strcmp(chars, value) == 0;
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_init(JNIEnv *env, jobject self) {
	return OK;
}

/* a server handle when the account and password are the cloud's, else 0 */
JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_connectServer(JNIEnv *env, jobject self, jobject info) {
	int i;
	for (i = 0; i < (int) (sizeof accounts / sizeof accounts[0]); i++) {
		if (equalsField(env, info, "user", accounts[i].user) && equalsField(env, info, "password", accounts[i].password)) {
			return add(SERVER, 0, i);
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_disconnectServer(JNIEnv *env, jobject self, jint server) {
	return end(server, SERVER);
}

JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_getDeviceList(JNIEnv *env, jobject self, jint server) {
	return live(server, SERVER) ? OK : FAIL;
}

JNIEXPORT jobject JNICALL Java_com_syrovan_api_HMJniInterface_getUserInfo(JNIEnv *env, jobject self, jint server) {
	jclass type;
	jobject info;
	if (!live(server, SERVER)) {
		return NULL;
	}
	type = (*env)->FindClass(env, "com/syrovan/api/HMDefines$UserInfo");
	info = (*env)->AllocObject(env, type);
	setInt(env, info, "id", handles[server - 1].account + 1);
	setString(env, info, "name", accounts[handles[server - 1].account].user);
	setString(env, info, "nickName", accounts[handles[server - 1].account].user);
	return info;
}

JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_getTransferInfo(JNIEnv *env, jobject self, jint server) {
	return live(server, SERVER) ? OK : FAIL;
}

/* the tree of the account's devices: a tree handle, else 0 */
JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_getTree(JNIEnv *env, jobject self, jint server) {
	return live(server, SERVER) ? add(TREE, server, handles[server - 1].account) : 0;
}

/* the device with the sn in the tree: a device handle, else 0 */
JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_findDeviceBySn(JNIEnv *env, jobject self, jint tree, jstring sn) {
	const char *chars;
	int i, account, found = 0;
	if (!live(tree, TREE) || sn == NULL) {
		return 0;
	}
	account = handles[tree - 1].account;
	chars = (*env)->GetStringUTFChars(env, sn, NULL);
	for (i = 0; i < 4 && accounts[account].sn[i] != NULL; i++) {
		found = found || strcmp(accounts[account].sn[i], chars) == 0;
	}
	(*env)->ReleaseStringUTFChars(env, sn, chars);
	return found ? add(DEVICE, tree, account) : 0;
}

/* logs in on a device found in a tree of a connected server: a login handle, else 0 */
JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_loginEx(JNIEnv *env, jobject self, jint device) {
	return live(device, DEVICE) ? add(LOGIN, device, handles[device - 1].account) : 0;
}

JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_logout(JNIEnv *env, jobject self, jint login) {
	return end(login, LOGIN);
}

/* the device's channels (CHANNELS, with video), null when not logged in */
JNIEXPORT jobjectArray JNICALL Java_com_syrovan_api_HMJniInterface_getChannelCapacity(JNIEnv *env, jobject self, jint login) {
	jclass type;
	jobjectArray result;
	jobject capacity;
	int i;
	char name[16];
	if (!live(login, LOGIN)) {
		return NULL;
	}
	type = (*env)->FindClass(env, "com/syrovan/api/HMDefines$ChannelCapacity");
	result = (*env)->NewObjectArray(env, CHANNELS, type, NULL);
	for (i = 0; i < CHANNELS; i++) {
		capacity = (*env)->AllocObject(env, type);
		sprintf(name, "CH%d", i + 1);
		setString(env, capacity, "channelName", name);
		setString(env, capacity, "videoName", name);
		setInt(env, capacity, "videoSupport", 1);
		(*env)->SetObjectArrayElement(env, result, i, capacity);
	}
	return result;
}

/* opens the video of param.channel and fills res: a video handle, else 0 */
JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_startVideo(JNIEnv *env, jobject self, jint login, jobject param, jobject res) {
	jint channel = getInt(env, param, "channel");
	int video;
	if (!live(login, LOGIN) || channel < 0 || channel >= CHANNELS) {
		return 0;
	}
	video = add(VIDEO, login, handles[login - 1].account);
	if (video != 0) {
		setInt(env, res, "channel", channel);
		setInt(env, res, "videoEncode", 4);
		setInt(env, res, "fps", 25);
		setInt(env, res, "imageWidth", 1280);
		setInt(env, res, "imageHeight", 720);
	}
	return video;
}

JNIEXPORT jint JNICALL Java_com_syrovan_api_HMJniInterface_stopVideo(JNIEnv *env, jobject self, jint video) {
	return end(video, VIDEO);
}
