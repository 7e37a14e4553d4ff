/*
 * Static helpers that turn share requests into Android intents or Facebook ShareDialog calls,
 * launched from the activity returned by MainActivity.getUnityActivity(). Most requests arrive as
 * JSON strings with keys such as content, url, imagePath or imageUrl, and packageName. Text goes
 * out as ACTION_SEND text/plain. An image is either a local path or an http(s) URL, which is first
 * downloaded to a temp file and then attached as a file: or FileProvider URI. The Facebook paths
 * share the static dialog and callbackManager, which InitFacebookShare creates lazily, and they
 * report outcomes as JSON with Method and stateCode through Common.SendToUnity. Some downloads
 * block the calling thread (DownLoadNetPic, GetNetBitmap), while the two AsyncTask subclasses
 * download in the background for the "line" image and Facebook URL image paths.
 */
package com.dradelin.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.dradelin.Common.Common;
import com.dradelin.down.ApkUtil;
import com.dradelin.util.Debug;
import com.dradelin.util.UnityApplication;
import com.garrenia.nativetoolkit.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Share {
	public static int FacebookMessageShareCode;
	/**
	 * Holds the dialog's request code, set each time InitFacebookShare runs; it stays zero until
	 * the first successful init.
	 */
	public static int FacebookShareCode;

	/**
	 * Receives the dialog's results once registered in InitFacebookShare; every init creates a new
	 * one and replaces the earlier instance.
	 */
	public static CallbackManager callbackManager;

	/**
	 * These two names are treated as one target: ResolveWhatsAppPackage returns whichever of them
	 * is installed, preferring PACKAGE_WHATSAPP.
	 */
	public static final String PACKAGE_WHATSAPP = "com.whatsapp";
	public static final String PACKAGE_WHATSAPP_BUSINESS = "com.whatsapp.w4b";

	/**
	 * Builds the shared dialog against the current host activity and registers the result
	 * callback. It returns false without touching any state when the SDK is not initialized, and
	 * each lazy caller turns that into a stateCode -1 report.
	 */
	public static boolean InitFacebookShare() {
		if(!FacebookSdk.isInitialized()) return false;
		dialog = new ShareDialog(MainActivity.getUnityActivity());
		FacebookShareCode = dialog.getRequestCode();

		callbackManager = CallbackManager.Factory.create();

		// stateCode values sent back: 0 for success, 1 for cancel, and -1 for error (through
		// shareFaildCallBack, with the error text). All three use the same Method name.
		FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Method", "FacebookShareCalllback");
					jsonObject.put("stateCode", "0");
					Common.SendToUnity(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Method", "FacebookShareCalllback");
					jsonObject.put("stateCode", "1");
					Common.SendToUnity(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(FacebookException error) {
				shareFaildCallBack(error.toString());
			}
		};

		dialog.registerCallback(callbackManager, callback);
		return true;
	}

	/**
	 * Always shows the system chooser with a plain-text send; no JSON is parsed here.
	 */
	public static void ShareText(String text) {

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooserIntent = Intent.createChooser(shareIntent, "share to：");
		MainActivity.getUnityActivity().startActivity(chooserIntent);

	}

	/**
	 * Missing keys default to empty strings, and title defaults to "share". Text wins over image:
	 * a non-empty content or url means imagePath is ignored. Example: {"content":"hi"} sends "hi "
	 * with a trailing space, because url is empty. Any exception, including malformed JSON, is
	 * printed and swallowed.
	 */
	public static void ShareBySystem(String jsonStr) {

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String content = jsonObject.has("content") ? jsonObject.getString("content") : "";
			String imagePath = jsonObject.has("imagePath") ? jsonObject.getString("imagePath") : "";
			String url = jsonObject.has("url") ? jsonObject.getString("url") : "";
			String title = jsonObject.has("title") ? jsonObject.getString("title") : "share";
			Intent sendIntent = new Intent();
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.setAction(Intent.ACTION_SEND);
			if (!content.equals("") || !url.equals("")) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, content + " " + url);
				sendIntent.setType("text/plain");
			} else if (!imagePath.equals("")) {//图片分享
				sendIntent.putExtra(Intent.EXTRA_STREAM, getImageURI(imagePath));
				sendIntent.setType("image/*");
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// With neither text nor image, the raw request is logged as a warning and nothing
				// is shown.
				Debug.Warning("找不到对应的分享类型, 分享失败！" + jsonStr);
				return;
			}
			Intent chooserIntent = Intent.createChooser(sendIntent, title);
			MainActivity.getUnityActivity().startActivity(chooserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any other name passes through unchanged, even if it is empty or not installed. For either
	 * constant, PACKAGE_WHATSAPP is checked first, so a request for the business package still
	 * gets the standard one when both are installed. An empty result means neither is installed.
	 */
	public static String ResolveWhatsAppPackage(String packageName) {
		if (!PACKAGE_WHATSAPP.equals(packageName) && !PACKAGE_WHATSAPP_BUSINESS.equals(packageName)) {
			return packageName;
		}

		if (IsInstalled(PACKAGE_WHATSAPP)) {
			return PACKAGE_WHATSAPP;
		}

		if (IsInstalled(PACKAGE_WHATSAPP_BUSINESS)) {
			return PACKAGE_WHATSAPP_BUSINESS;
		}

		return "";
	}

	/**
	 * Dispatch order: the literal "line" key first, then the installation checks, then the
	 * per-package image handlers, then a generic ACTION_SEND pinned to the package. An empty
	 * packageName skips the installation check. Exceptions thrown anywhere below, including from
	 * the image handlers, are printed and swallowed.
	 */
	public static void ShareToApp(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String packageName = jsonObject.has("packageName") ? jsonObject.getString("packageName") : "";
			String content = jsonObject.has("content") ? jsonObject.getString("content") : "";
			String url = jsonObject.has("url") ? jsonObject.getString("url") : "";
			String imageUrl = jsonObject.has("imageUrl") ? jsonObject.getString("imageUrl") : "";

			// Text takes priority here: an image is shared only when both content and url are
			// empty, and nothing happens when all three are empty.
			if (packageName.equals("line")) {
				if (content.equals("") && url.equals("")) {
					if (!imageUrl.equals("")) {
						ShareImgToLine(imageUrl);
					}
				} else {
					ShareLine(content + " " + url);
				}
				return;
			}

			// Computed before resolution, so the image branch below still applies after
			// packageName is replaced by the installed variant.
			final boolean isWhatsApp = PACKAGE_WHATSAPP.equals(packageName) || PACKAGE_WHATSAPP_BUSINESS.equals(packageName);
			if (isWhatsApp) {
				packageName = ResolveWhatsAppPackage(packageName);
				if (packageName.equals("")) {
					Toast.makeText(MainActivity.getUnityActivity(), "App have not been installed.", Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (!packageName.equals("") && !IsInstalled(packageName)) {
				Toast.makeText(MainActivity.getUnityActivity(), "App have not been installed.", Toast.LENGTH_SHORT).show();
				return;
			}

			// send by package
			if (packageName.equals("com.instagram.android") && !imageUrl.equals("")) {
				ShareImgToInstagram(imageUrl);
			} else if (isWhatsApp && !imageUrl.equals("")) {
				ShareImgToWhatsApp(imageUrl, packageName);
			} else {
				// An exact match on com.twitter sends content and url through the web intent
				// instead of ACTION_SEND.
				if (packageName.equals("com.twitter")) {
					ShareTwitter(content, url);
				} else {
					Activity a = MainActivity.getUnityActivity();
					PackageManager pm = a.getPackageManager();
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setPackage(packageName);
					// If neither text nor image is supplied, the intent is started with no type
					// and no extras.
					if (!content.equals("") || !url.equals("")) {
						share.putExtra(Intent.EXTRA_TEXT, content + " " + url);
						share.setType("text/plain");
					} else if (!imageUrl.equals("")) {//图片分享
						share.putExtra(Intent.EXTRA_STREAM, getImageURI(imageUrl));
						share.setType("image/*");
						share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					a.startActivity(share);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Used by ShareToApp and ResolveWhatsAppPackage, with the host activity as context.
	 */
	public static boolean IsInstalled(String packageName) {
		return ApkUtil.isInstalledApk(MainActivity.getUnityActivity(), packageName);
	}

	public static void ShareTwitter(String format, String shareUri) {
		Activity a = MainActivity.getUnityActivity();

		final StringBuilder intentBuilder = new StringBuilder("https://twitter.com/intent/tweet?text=");
		final String text = TextUtils.isEmpty(format) ? " " : format;
		intentBuilder.append(urlEncode(text));

		if (!TextUtils.isEmpty(shareUri)) {
			intentBuilder.append("&url=").append(urlEncode(shareUri));
		}
		final Uri intentUri = Uri.parse(intentBuilder.toString());
		final Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);

		final PackageManager manager = a.getPackageManager();
		final List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
		// Each resolving activity whose package starts with com.twitter pins the intent, so the
		// last match wins; with no match the system resolves the view intent normally.
		for (ResolveInfo info : list) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
				intent.setPackage(info.activityInfo.packageName);
			}
		}
		a.startActivity(intent);
	}

	public static void ShareLine(String content) {
		try {
			String url = "line://msg/text/" + URLEncoder.encode(content, "UTF-8");
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			MainActivity.getUnityActivity().startActivityForResult(i, 20001);
		} catch (Exception e1) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Method", "LineShareCallback");
				jsonObject.put("stateCode", "-1");
				Common.SendToUnity(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An http(s) path is downloaded synchronously to shareTemp.png first. The file is exposed
	 * through the app's "<package>.fileprovider" authority, and read access is granted both by
	 * flag and by an explicit grant to com.instagram.android. Any failure is printed, and the
	 * share is dropped.
	 */
	public static void ShareImgToInstagram(String path) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");

		share.setPackage("com.instagram.android");
		try {
			File mediaFile;
			if (isNetPic(path)) {
				mediaFile = DownLoadNetPic(path);
			} else {
				mediaFile = new File(path);
			}

			Uri uri = FileProvider.getUriForFile(
					Objects.requireNonNull(MainActivity.getUnityActivity()),
					MainActivity.getUnityActivity().getApplicationContext().getPackageName() + ".fileprovider",
					mediaFile);

			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			MainActivity.getUnityActivity().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			MainActivity.getUnityActivity().grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			MainActivity.getUnityActivity().startActivity(Intent.createChooser(share, "Share to"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the installed variant first; an empty result makes the two-argument form show the
	 * not-installed toast.
	 */
	public static void ShareImgToWhatsApp(String path) {
		ShareImgToWhatsApp(path, ResolveWhatsAppPackage(PACKAGE_WHATSAPP));
	}

	/**
	 * path must be a local file: unlike the com.instagram.android handler there is no download and
	 * no try, so exceptions propagate to the caller.
	 */
	public static void ShareImgToWhatsApp(String path, String packageName) {
		if (packageName == null || packageName.equals("")) {
			Toast.makeText(MainActivity.getUnityActivity(), "App have not been installed.", Toast.LENGTH_SHORT).show();
			return;
		}

		File mediaFile = new File(path);
		Uri uri = FileProvider.getUriForFile(
				Objects.requireNonNull(MainActivity.getUnityActivity()),
				MainActivity.getUnityActivity().getApplicationContext().getPackageName() + ".fileprovider",
				mediaFile);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType("image/*");
		share.setPackage(packageName);
		MainActivity.getUnityActivity().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		MainActivity.getUnityActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		MainActivity.getUnityActivity().startActivity(Intent.createChooser(share, "Share to"));
	}

	public static void ShareImgToLine(String imageUrl) {
		try {
			if (isNetPic(imageUrl)) {

				new downloadImg2ShareLineTask().execute(imageUrl, "callBack");
			} else {
				Uri uri = Uri.parse("line://msg/image/" + imageUrl);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				MainActivity.getUnityActivity().startActivityForResult(i, 20001);
			}
		} catch (Exception e1) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Method", "LineShareCallback");
				jsonObject.put("stateCode", "-1");
				Common.SendToUnity(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}

	private static class downloadImg2ShareLineTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... strings) {

			String imgUrl = strings[0];
			String callback = strings[1];
			File downloadingMediaFile = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			URL url;
			String extension = "";
			String path = "";
			int bytesRead = Integer.MIN_VALUE;
			try {
				url = new URL(imgUrl);
				String urlpath = url.getPath();
				if (urlpath.lastIndexOf(".") != -1) {
					extension = urlpath.substring(urlpath.lastIndexOf(".") + 1);
				}

				path = UnityApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "TempSharePic" + (extension == "" ? "" : ("." + extension));
				inputStream = url.openStream();
				downloadingMediaFile = new File(path);
				outputStream = new FileOutputStream(downloadingMediaFile);
				byte[] buffer = new byte[1024 * 4];
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);

				}
				outputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}

					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return new String[]{path, callback};
		}

		@Override
		protected void onPostExecute(String[] mes) {
			Uri uri = Uri.parse("line://msg/image/" + mes[0]);
			if ("callBack".equals(mes[1])) {
				MainActivity.getUnityActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 20001);
			} else {
				MainActivity.getUnityActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		}
	}

	/**
	 * Java always supports UTF-8, so the catch is not expected to run; it rethrows unchecked so
	 * callers need no handling. Spaces become "+".
	 */
	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.wtf("wtf", "UTF-8 should always be supported", e);
			throw new RuntimeException("URLEncoder.encode() failed for " + str);
		}
	}


	/**
	 * Returns a file: URI. For an http(s) path it first blocks on the network while DownLoadNetPic
	 * writes shareTemp.png.
	 */
	public static Uri getImageURI(String path) {
		return Uri.fromFile(isNetPic(path) ? DownLoadNetPic(path) : new File(path));
	}

	/**
	 * @param url 联网图片链接
	 * 判断是否为联网图片
	 */
	public static boolean isNetPic(String url) {
		// This is a prefix test only, so both http and https match, and a null url throws.
		if (url.startsWith("http")) {
			return true;
		}
		return false;
	}


	/**
	 * 得到一个path 的MimeType,如果path为空,则使用text/plain,否则使用MediaMetadataRetriever得到相关类型
	 *
	 * @param path 文件路径
	 */
	public static String getMimeType(String path) {
		// A null path yields text/plain. Otherwise the retriever's MIME type replaces it, and that
		// value can be null when the file carries no such metadata. A RuntimeException from
		// setDataSource keeps text/plain.
		String type = "text/plain";
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if (path != null) {
			try {
				mmr.setDataSource(path);
				type = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			} catch (RuntimeException e) {

			}
		}
		// release() declares IOException, so the catch is needed even though the result is already
		// fixed.
		try {
			mmr.release();
		} catch (IOException ignored) {
		}
		return type;
	}


	/**
	 * @param path 下载地址
	 * @return File类型
	 * 将联网图片下载并保存为share目录下的shareTemp.png
	 */
	public static File DownLoadNetPic(String path) {

		Bitmap bitmap;
		FileOutputStream fileOutputStream = null;
		File file = new File(MainActivity.getUnityActivity().getExternalFilesDir("share"), "shareTemp.png");

		try {
			bitmap = GetNetBitmap(path);
			fileOutputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream that a failed compress left open; a second close does nothing.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		return file;
	}

	/**
	 * @param path 联网图片地址
	 * @return Bitmap
	 */
	public static Bitmap GetNetBitmap(String path) {
		try (BufferedInputStream in = new BufferedInputStream(new URL(path).openStream(), 1024)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bo = new BufferedOutputStream(out, 1024);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bo.write(buffer, 0, len);
			}
			// Without this flush, up to 1024 bytes still held in the buffer would be missing from
			// the array.
			bo.flush();
			byte[] bitmap = out.toByteArray();
			return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Downloads and decodes on a background thread, then hands the bitmap (null on failure) to
	 * postFB on the main thread.
	 */
	private static class DownloadImgTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... strings) {
			Bitmap bitmap = null;
			String urlstr = strings[0];
			try {
				URL url = new URL(urlstr);
				try (InputStream stream = url.openStream()) {
					bitmap = BitmapFactory.decodeStream(stream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			postFB(bitmap);
		}
	}

	// Facebook
	public static ShareDialog dialog;

	public static void facebookImageShareUrl(String url) {
		new DownloadImgTask().execute(url);
	}

	/**
	 * Decodes on the calling thread; an unreadable file yields null, and postFB then shows
	 * nothing.
	 */
	public static void facebookImageShareLocal(String path) {
		Bitmap bmp = LoadLocalImg(path);
		postFB(bmp);
	}

	/**
	 * If the dialog cannot show video content, a separate FacebookVideoShareFail message without a
	 * stateCode is sent instead of the usual callback.
	 */
	public static void fecebookVideoShare(String path) {
		if (dialog == null) {
			boolean b = InitFacebookShare();
			if (!b) {
				shareFaildCallBack("Facebook Init faild!");
				return;
			}
		}
		File file = new File(path);
		ShareVideo video = new ShareVideo.Builder()
				.setLocalUrl(Uri.fromFile(file))
				.build();

		ShareVideoContent content = new ShareVideoContent
				.Builder()
				.setVideo(video)
				.build();

		if (ShareDialog.canShow(ShareVideoContent.class)) {
			dialog.show(content);
		} else {
			Log.e("Unity", "you cannot share photos :(");
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Method", "FacebookVideoShareFail");
				Common.SendToUnity(jsonObject);
			} catch (Exception e) {
				Debug.Error(e.toString());
			}
		}

	}

	/**
	 * The text is always set as the quote, and the link is added only for a non-null, non-empty
	 * url. When the dialog cannot show, only a debug log is written and nothing is reported back.
	 */
	public static void facebookTextShare(String str, String url) {
		if (dialog == null) {
			boolean b = InitFacebookShare();
			if (!b) {
				shareFaildCallBack("Facebook Init faild!");
				return;
			}
		}
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		if (url != null && !url.equals("")) {
			builder.setContentUrl(Uri.parse(url)).setQuote(str);
		} else {
			builder.setQuote(str);
		}

		ShareLinkContent content = builder.build();
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			dialog.show(content);
		} else {
			Log.d("Unity", "you cannot share photos :(");
		}
	}

	public static void facebookMessageUrlShare(String text, String url, String imgUrl) {

		Activity a = MainActivity.getUnityActivity();
		PackageManager packageManager = a.getPackageManager();
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// throws NameNotFoundException when Messenger is missing
			packageManager.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
			intent.setPackage("com.facebook.orca");
			intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
			intent.setType("text/plain");
			if (imgUrl != null && !imgUrl.equals("")) {
				intent.putExtra(Intent.EXTRA_STREAM, getImageURI(imgUrl));
				intent.setType("image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(a, "Messenger have not been installed.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * @param path 本地路径
	 * @return Bitmap
	 * 读取本地目录中图片
	 */
	private static Bitmap LoadLocalImg(String path) {
		Bitmap bmp = null;
		try (FileInputStream fileInputStream = new FileInputStream(path)) {
			bmp = BitmapFactory.decodeStream(fileInputStream);
		} catch (Exception ex) {
		}
		return bmp;
	}

	/**
	 * @param bitmap 要分享到Facebook的图片
	 */
	private static void postFB(Bitmap bitmap) {
		if (dialog == null) {
			boolean b = InitFacebookShare();
			if (!b) {
				shareFaildCallBack("Facebook Init faild!");
				return;
			}
		}
		if (bitmap != null) {
			SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();
			if (ShareDialog.canShow(SharePhotoContent.class)) {
				dialog.show(content);
			} else {
				Log.d("Unity", "you cannot share photos :(");
			}
		}

	}

	/*
	 * 分享失败返回值
	 */
	private static void shareFaildCallBack(String err) {

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Method", "FacebookShareCalllback");
			jsonObject.put("stateCode", "-1");
			jsonObject.put("info", err);
			Common.SendToUnity(jsonObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
