/*
 * Checks a remote version record, downloads a newer APK, verifies its MD5 and asks the user to
 * install it. startUpdate runs check() on a worker thread, which parses a four-field reply and
 * posts a message code to m_h. _handleMessage then drives ask(), which leads either to download()
 * on another worker thread or to install(). The worker threads and the handler share m_bStop,
 * m_bRun and the file paths. setLocalProxyPort must be called before startUpdate, because initConn
 * opens no connection without a proxy.
 */
package com.zalvitia.fgma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;

public class UpdateService extends Service {			//服务

	private static final String TAG = "upgrade";
	/**
	 * Each flag compares with one less than its first API level: V6P is true from 23, V7P from 24,
	 * V8P from 26 and V10P from 29.
	 */
	static final int OS = android.os.Build.VERSION.SDK_INT;
	static final boolean V6P = OS > 22;
	static final boolean V7P = OS > 23;
	static final boolean V8P = OS > 25;
	static final boolean V10P = OS > 28;
	private static final String NC_ID1 = "update1";
	private static final String NC_ID2 = "update2";
	private static final int NT_ID = 999;

	/**
	 * Codes that worker threads post to m_h; check() picks one from its result r.
	 */
	private static final int MSG_NEW = 1;
	private static final int MSG_FAIL = 2;
	private static final int MSG_NONEW = 3;
	private static final int MSG_SUCCESS = 4;

	private static final int SAVE_DIR = 1;
	/**
	 * ASK_DL and ASK_INSTALL are passed to ask() to choose its question; ASK_CONT is the value
	 * that m_bAsk is reset to.
	 */
	private static final boolean ASK_DL = true;
	private static final boolean ASK_INSTALL = true;
	private static final boolean ASK_CONT = false;

	private static final String VER_URL = "https://update-server.example/loc/admin/up/fgma.php";
	private static final String REFERER = "fgma upgrade";
	private static final String UA = String.format("fgma (Linux; Android %s; %s Build/%s)",
		android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, android.os.Build.ID);

	/**
	 * Static, so one port setting applies to every later connection made by any instance.
	 */
	private static Proxy PROXY = null;

	/**
	 * Volatile because stopUpdate and onDestroy write it from the main thread while the download
	 * and delay loops read it on worker threads.
	 */
	private volatile boolean m_bStop;
	private boolean m_bRun;
	/**
	 * Auto mode skips the progress dialog, stays silent when there is no update or the check
	 * fails, and may resume a partial download without asking.
	 */
	private boolean m_bAuto;
	private boolean m_bAsk;
	private ProgressDialog m_pd;
	private HttpURLConnection m_conn;
	private String m_sURL;
	private String m_sVer;
	private String m_sDir;
	private String m_sFile;
	private String m_sFileName;
	/**
	 * Holds m_sFile plus "." and the expected MD5; the partial download lives here until its hash
	 * matches.
	 */
	private String m_sTemp;
	private int m_nFileSize;
	private String m_sMD5;
	private NotificationChannel m_nc1, m_nc2;
	private PendingIntent m_pi1, m_pi2;

	/**
	 * Bound to the looper of the thread that constructs the service, so _handleMessage can show
	 * dialogs and toasts for the worker threads.
	 */
	private Handler m_h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_handleMessage(msg.what, msg.arg1);
		}
	};

	public class MyBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}
	private final IBinder binder = new MyBinder();

	/**
	 * Configures m_conn only when a proxy is set; otherwise m_conn stays null and the caller's
	 * connect() call throws, which fails that attempt.
	 */
	private void initConn(String sURL) throws Exception {
		if (null != PROXY) {
			m_conn = (HttpURLConnection) new URL(sURL).openConnection(PROXY);
			m_conn.setConnectTimeout(10000);
			m_conn.setReadTimeout(20000);
			m_conn.setUseCaches(false);
			m_conn.setRequestProperty("User-Agent", UA);
			m_conn.setRequestProperty("Referer", REFERER);
		} else {
			Log.e(TAG, "proxy is not set");
		}
	}

	/**
	 * Routes all update traffic through an HTTP proxy on the loopback address.
	 */
	public void setLocalProxyPort(int port) {
		Log.d(TAG, "setLocalProxyPort " + port);
		PROXY = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
	}

	/**
	 * Resets the stop and run flags for a new run; the progress dialog appears only for a manual
	 * check.
	 */
	public void startUpdate(final boolean bAuto) {
		Log.d(TAG, "startUpdate: bAuto="+bAuto);
		m_bStop = false;
		m_bRun = true;
		m_bAuto = bAuto;
		if (!bAuto)
			startPD();
		update(false);
	}

	/**
	 * Network work always runs on a new thread; the download toast is shown on the calling thread.
	 */
	private void update(final boolean bDL) {
		Log.d(TAG, "update: bDL="+bDL);
		new Thread() {
			@Override
			public void run() {
				if (bDL)
					download();
				else
					check();
			}
		}.start();
		if (bDL)
			toast(getString(R.string.download_upgrade));
	}

	private void disconnect() {
		if (null != m_conn) {
			m_conn.disconnect();
			m_conn = null;
		}
	}

	/**
	 * The result of renameTo is not checked.
	 */
	private void renameFile() {
		Log.d(TAG, "rename " + m_sTemp + " to " + m_sFile);
		File file0 = new File(m_sTemp);
		File file1 = new File(m_sFile);
		file0.renameTo(file1);
	}

	private void startPD() {
		Log.d(TAG, "startPD");
		Context ctx = AppManager.mainActivity();
		m_pd = ProgressDialog.show(ctx, null, getString(R.string.checking_upgrade), false, false, null);
	}

	private void closePD() {
		if (null != m_pd) {
			m_pd.dismiss();
			m_pd = null;
		}
	}

	/**
	 * Waits up to one second in 100 ms steps and returns early with true once a stop is requested;
	 * used before every retry.
	 */
	private boolean delay() {
		for (int i = 0; i < 10 && !m_bStop; ++i) {
			try			{ Thread.sleep(100); }
			catch (Exception e) {}
		}
		return m_bStop;
	}

	private void check() {
		Log.d(TAG, "check");
		int r = -1;
		InputStream in = null;
		m_conn = null;

		// At most three attempts: a bad HTTP code, a short body or an exception moves on to the
		// next one, while a bad format or a decided version ends the loop.
		for (int nAttempt = 0; nAttempt < 3; ++nAttempt) {
			try {
				m_conn = null;
				in = null;
				if (nAttempt > 0 && delay())
					break;
				initConn(VER_URL);
				m_conn.connect();
				if (m_bStop) break;

				int nCode = m_conn.getResponseCode();
				if (nCode != 200) {
					Log.e(TAG, "check failed with code " + nCode);
					continue;
				}

				
				boolean bUnknown = false;
				// An unknown length (-1) reads at most 256 bytes; a known length below 40 bytes is
				// treated as invalid.
				int nBufLen = m_conn.getContentLength();
				if (nBufLen < 0)
					bUnknown = true;
				if (bUnknown)
					// 版本号; 文件大小; MD5; 下载链接
					nBufLen = 256;
				else if (nBufLen < 40)
					continue;
				byte[] buf = new byte[nBufLen];

				in = m_conn.getInputStream();
				int nRead = 0, n;
				// Reads until the buffer is full or read returns end of stream or zero.
				while (nRead < nBufLen && (n = in.read(buf, nRead, nBufLen - nRead)) > 0)
					nRead += n;
				if (!bUnknown && nBufLen != nRead) {
					Log.e(TAG, "check read file error");
					continue;
				}
				String s = new String(buf, 0, nRead).trim();
				// The limit of -1 keeps trailing empty fields, so "2.1,100,abc," yields four
				// fields with an empty URL instead of three.
				String[] fields = s.split(",", -1);
				if (fields.length != 4) {
					Log.e(TAG, "check failed with bad format: " + s);
					break;
				}

				m_sVer = fields[0];
				String sOldVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				Log.d(TAG, "new version = " + getFloat(m_sVer) + ", my version = " + getFloat(sOldVersion));

				// Versions compare as floats, so "1.10" becomes 1.1 and counts as older than
				// "1.9"; a string that cannot be parsed counts as 0.
				if (getFloat(m_sVer) > getFloat(sOldVersion)) {
					Log.d(TAG, "start upgrade to new version");
					r = 1;
				} else {
					Log.d(TAG, "no new version");
					r = 0;
					break;
				}

				m_nFileSize = getInt(fields[1]);
				m_sMD5 = fields[2];
				m_sURL = fields[3];
				// The file name is the text after the last slash; with no slash, lastIndexOf gives
				// -1 and the whole URL is used.
				int nPos = m_sURL.lastIndexOf('/');
				m_sFileName = m_sURL.substring(nPos+1, m_sURL.length());

				StringBuilder sb = new StringBuilder(64);
				sb.setLength(0);
				sb.append(m_sDir).append(m_sFileName);
				m_sFile = sb.toString();
				// For example, dir + "fgma_2.1.apk" becomes the final path, and dir +
				// "fgma_2.1.apk." + md5 becomes the temp path.
				sb.append('.').append(m_sMD5);
				m_sTemp = sb.toString();
				// A complete temp file left by an earlier run is verified and promoted (r = 2
				// means ready to install); a mismatched one is deleted so that the download
				// restarts.
				if (m_nFileSize > 0 && m_nFileSize == getFileSize(m_sTemp)) {
					// check MD5
					if (checkApk(new byte[65536])) {
						renameFile();
						r = 2;
					} else {
						delFile(m_sTemp);
					}
				}

				break;

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e2) {
						Log.e(TAG, e2.toString());
					}
				}
				disconnect();
			}
		}

		// r = 2 posts MSG_SUCCESS and r = 1 posts MSG_NEW, and the run continues through the
		// handler; r = 0 or -1 ends the run, with a message only in manual mode.
		closePD();
		if (r > 0) {
			// MSG_SUCCESS, MSG_NEW
			sendMsg(r > 1 ? MSG_SUCCESS : MSG_NEW);
		} else {
			if (!m_bAuto)
				// MSG_NONEW, MSG_FAIL
				sendMsg(r < 0 ? MSG_FAIL : MSG_NONEW);
			stop();
		}
	}

	/**
	 * Makes up to 20 attempts and resumes from the current length of the temp file.
	 */
	private void download() {
		Log.e("TAG", "download");
		if (m_bStop) {
			stop();
			return;
		}
		m_conn = null;
		byte[] buf = null;
		boolean bOK = false;

		for (int nAttempt = 0; nAttempt < 20; ++nAttempt) {
			OutputStream out = null;
			InputStream in = null;
			try {
				m_conn = null;
				in = null;
				out = null;
				if (nAttempt > 0 && delay())
					break;
				// A missing temp file has length 0, which means a full download.
				int nStart = (int) getFileSize(m_sTemp);
				initConn(m_sURL);
				if (nStart > 0) {
					Log.d("TAG", "download range " + nStart);
					m_conn.setRequestProperty("Range", "bytes=" + nStart + "-");
				}
				m_conn.connect();
				if (m_bStop)
					break;

				int nCode = m_conn.getResponseCode();
				if (nCode != 200 && nCode != 206)
					continue;		// reconnect

				// When the server honours the Range, the content length covers only the rest:
				// 300000 bytes on disk plus 700000 sent must equal m_nFileSize of 1000000. A full
				// 200 reply added to the offset exceeds that size, so the temp file is deleted and
				// the next attempt starts from zero.
				int nFileSize = m_conn.getContentLength();
				if (nFileSize < 0)
					continue;		// reconnect
				nFileSize += nStart;
				if (m_nFileSize != nFileSize) {
					Log.e("TAG", "download size not match ");
					delFile(m_sTemp);
					continue;
				}
				
				// The product is computed as a long because nStart*100 exceeds the int range once
				// nStart passes 21474836 bytes.
				int nPercent = nStart>0 ? (int)(nStart*100L/nFileSize) : 0;
				// A fresh start first removes stale partial files from other versions.
				if (nStart == 0)
					delTemp();
				doNotify(nPercent);
				long tsStart = rnow();

				// reused for every attempt and for the MD5 check
				if (buf == null)
					buf = new byte[65536];

				if (nStart < nFileSize) {
					Log.d("upgrade", "start to download start " + nStart + " target " + nFileSize);
					// Append mode writes the resumed bytes after those already on disk.
					out = new FileOutputStream(new File(m_sTemp), true);
					in = m_conn.getInputStream();
					for (;;) {
						// A stop ends the download within one read; nStart then falls short of
						// nFileSize, the loop retries, and delay() breaks out.
						if (m_bStop)
							break;
						int n = in.read(buf);
						if (n == -1)
							break;
						out.write(buf, 0, n);
						nStart += n;
						int nNewPercent = (int)(nStart*100L/nFileSize);
						if (nPercent != nNewPercent) {
							// Progress notifications appear only when the percentage changes and
							// at least 333 ms have passed since the last one.
							if (rnow()-tsStart > 333) {
								doNotify(nNewPercent);
								tsStart = rnow();
								nPercent = nNewPercent;
							}
						}
					}
					out.flush();
					out.close();
				}

				if (nStart == nFileSize) {
					Log.d("upgrade", "download completed");
					// The 64 KB read buffer is reused for the hash.
					bOK = checkApk(buf);
					if (bOK)
						renameFile();
					else
						delFile(m_sTemp);
					break;
				}

			} catch (Exception e) {
				Log.e("upgrade", e.toString());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						Log.e("upgrade", e.toString());
					}
				}
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						Log.e("upgrade", e.toString());
					}
				}
				disconnect();
			}
		}

		// bOK, !m_bStop
		doNotify(bOK?101:m_bStop?-1:102);
		if (bOK)
			sendMsg(MSG_SUCCESS);
		else
			stop();
	}

	/**
	 * Deletes names that start with "fgma" and contain ".apk.", which matches temp files such as
	 * "fgma_2.apk.<md5>" but not a finished "fgma_2.apk".
	 */
	private void delTemp() {
		File dir = new File(m_sDir);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = files.length - 1; i >= 0; --i) {
			String sName = files[i].getName();
			if (sName.startsWith("fgma") && sName.contains(".apk.")) {
				files[i].delete();
			}
		}
	}

	private void install() {
		Log.d(TAG, "install");
		// On API 26+ without install permission, the path is stored under "sp_apk" and the
		// unknown-sources settings screen is opened with RC_APK, so that the activity can finish
		// the install from its result.
		if (V8P && !getPackageManager().canRequestPackageInstalls()) {
			SharedPreferences sp = getSharedPreferences("apk", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("sp_apk", m_sFile);
			edit.commit();
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
			Activity activity = AppManager.currentActivity();
			activity.startActivityForResult(intent, BaseActivity.RC_APK);
		} else {
			install(m_sFile);
		}
		stop();
	}

	/**
	 * On API 24+ the file is passed as a content URI from the ".fileProvider" authority with a
	 * read grant, because file URIs cannot be shared with other apps there; a launch failure is
	 * only logged.
	 */
	static void install(String file) {
		Log.d(TAG, "install file " + file);
		File apkfile = new File(file);
		Intent i = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context ctx = AppManager.currentActivity();
		if (V7P) {
			Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", apkfile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		}
		try { ctx.startActivity(i); }
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void doIt(boolean bDL) {
		Log.d(TAG, "doIt bDL="+bDL);
		if (bDL)
			update(true);
		else
			install();
	}

	private void ask(final boolean bDL) {
		Log.d(TAG, "ask bDL="+bDL);
		// In auto mode, an existing partial download resumes without a question.
		if (m_bAuto && bDL && isFileExist(m_sTemp)) {
			doIt(bDL);
			return;
		}
		StringBuilder sb = new StringBuilder(64);
		sb.append(String.format(getString(R.string.new_release), getString(bDL?R.string.download:R.string.install), m_sVer));
		if (!bDL) {
			sb.append("\n\n").append(m_sFile);
		}
		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int btnId) {
				if (btnId == DialogInterface.BUTTON_POSITIVE) {
					// Clears m_bAsk first, so isRun does not stop a run the user has just
					// accepted.
					m_bAsk = ASK_CONT;
					doIt(bDL);
				} else {
					stop();
				}
			}
		};
		// Wraps the current activity with the application theme for the dialog.
		Context ctx = new ContextThemeWrapper(AppManager.currentActivity(), getApplicationInfo().theme);
		AlertDialog ad = new AlertDialog.Builder(ctx)
			.setTitle(getString(R.string.confirm))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok), btnListener)
			.setNegativeButton(getString(R.string.cancel), btnListener)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dlg) {
					stop();
				}
			})
			.setMessage(sb)
			.show();
		ad.setCanceledOnTouchOutside(false);
		// When more than one activity is tracked, isRun ends the run once only one remains.
		m_bAsk = AppManager.size() > 1;
	}

	public boolean isRun() {
		// Besides reporting the flag, this ends a run whose dialog has outlived the other
		// activities.
		if (m_bAsk && AppManager.size() == 1)
			stop();
		return m_bRun;
	}

	/**
	 * Runs on m_bHandler's thread. MSG_NEW downloads when no final file exists, stays silent in
	 * auto mode, and otherwise offers the existing file for install.
	 */
	void _handleMessage(int msg, int arg) {
		if (msg == MSG_NEW) {
			if (!isFileExist(m_sFile)) {
				Log.d(TAG, "MSG_NEW file to download");
				ask(ASK_DL);
			} else if (m_bAuto) {
				Log.d(TAG, "MSG_NEW NO INSTALL");
				stop();
			} else {
				if (checkApk(null)) {
					Log.d(TAG, "MSG_NEW file exists and good");
					ask(false);
				} else {
					Log.d(TAG, "MSG_NEW file bad to delete");
					delFile(m_sFile);
					stop();
				}
			}
		} else if (msg == MSG_FAIL) {
			Log.d(TAG, "MSG_FAIL");
			toast(getString(R.string.check_failed));
		} else if (msg == MSG_NONEW) {
			Log.d(TAG, "MSG_NONEW");
			toast(getString(R.string.check_nonew));
		} else if (msg == MSG_SUCCESS) {
			Log.d(TAG, "MSG_SUCCESS file to install");
			ask(false);
		}
	}

	/**
	 * nType -2 starts the service in the foreground, -1 shows the idle running text, 0 to 100 is
	 * download progress, 101 means completed and 102 means failed.
	 */
	void doNotify(int nType) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26+ the channels are created once: low importance for progress and high
		// importance with a badge for results.
		if (V8P && null == m_nc1) {
			m_nc1 = new NotificationChannel(NC_ID1, getString(R.string.update_progress), NotificationManager.IMPORTANCE_LOW);
			m_nc1.setShowBadge(false);
			nm.createNotificationChannel(m_nc1);
			m_nc2 = new NotificationChannel(NC_ID2, getString(R.string.update_result), NotificationManager.IMPORTANCE_HIGH);
			m_nc2.setShowBadge(true);
			nm.createNotificationChannel(m_nc2);
		}

		// Negative types count as progress, so they use the first channel and the launcher intent.
		boolean bProgress = nType <= 100;

		NotificationCompat.Builder b = new NotificationCompat.Builder(this, bProgress?NC_ID1:NC_ID2);
		// Created once: a tap on a progress notification opens StartActivity, and a tap on a
		// result notification sends a broadcast to NotifyClickReceiver.
		if (null == m_pi1) {
			m_pi1 = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_MAIN).addCategory(
					Intent.CATEGORY_LAUNCHER).setClass(this,
					StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0);
			m_pi2 = PendingIntent.getBroadcast(this, 0, new Intent(this, NotifyClickReceiver.class), 0);
		}

		String msg = null;
		int ico = R.drawable.ic_launcher;
		if (nType < 0) {
			msg = "";
		} else if (bProgress) {
			msg = getString(R.string.downloading) + " " + m_sFileName + " " + nType + "%";
			b.setProgress(100, nType, false);
			ico = android.R.drawable.stat_sys_download;
		} else {
			msg = (nType==101?getString(R.string.download_completed):getString(R.string.download_failed)) + m_sFileName;
			b.setDefaults(Notification.DEFAULT_SOUND);
			ico = (nType==101?android.R.drawable.stat_sys_download_done:android.R.drawable.stat_notify_error);
		}

		String title = nType<0 ? getString(R.string.freegate_running) : getString(R.string.freegate_upgrade);
		b.setContentTitle(title)
			.setContentText(msg)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setSmallIcon(ico)
			.setContentIntent(bProgress ? m_pi1 : m_pi2);

		Notification n = b.build();

		// The foreground notification and later updates share NT_ID, so each call replaces the
		// same notification.
		if (nType == -2) {
			startForeground(NT_ID, n);
		} else {
			nm.notify(NT_ID, n);
		}
		Log.d(TAG, "doNotify nType=" + nType + " msg=" + msg);
	}

	/**
	 * Only raises the flag; the worker loops see it and end the run themselves.
	 */
	void stopUpdate() {
		if (!isRun()) return;
		m_bStop = true;
	}

	/**
	 * Also clears m_bStop, so the next startUpdate begins from a clean state.
	 */
	private void stop() {
		m_bRun = false;
		m_bStop = false;
		m_bAsk = ASK_CONT;
	}

	private void sendMsg(int msg) {
		m_h.sendEmptyMessage(msg);
	}

	private void toast(String msg, boolean bLong) {
		Toast.makeText(this, msg, bLong ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT).show();
	}

	private void toast(String msg) {
		toast(msg, false);
	}

	/**
	 * A monotonic clock, so changes to the wall clock do not affect the notification throttle.
	 */
	private static long rnow() {
		return SystemClock.elapsedRealtime();
	}
	private static boolean mkDir(String dir) {
		File file = new File(dir);
		return file.exists() || file.mkdirs();
	}
	private static boolean isFileExist(String filename) {
		File file = new File(filename);
		return file.exists();
	}
	private static boolean delFile(String filename) {
		File file = new File(filename);
		return file.delete();
	}
	private static long getFileSize(String filename) {
		File file = new File(filename);
		return file.length();
	}
	/**
	 * Returns 0 for null or malformed text, so such a version never counts as newer.
	 */
	private static float getFloat(String s) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			return 0;
		}
	}
	private static int getInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}
	private static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static boolean useLegacy() {
		return false;
	}

	/**
	 * Since useLegacy returns false, needSP returns false on every device.
	 */
	public static boolean needSP() {
		return V6P && isMounted() && useLegacy();
	}
	
	/**
	 * A null buffer skips hashing and returns true. Otherwise, the hash of m_sTemp is formatted as
	 * hex through BigInteger, which drops leading zeros, so a digest starting with 0x00 0x1f gives
	 * 30 digits that are padded to "001f...". The comparison is case-sensitive.
	 */
	private boolean checkApk(byte[] buf) {
		if (null != buf) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				FileInputStream fis = new FileInputStream(new File(m_sTemp));
				int n;
				while ((n = fis.read(buf)) != -1)
					md5.update(buf, 0, n);
				fis.close();
				byte[] md5bytes = md5.digest();
				BigInteger bigInt = new BigInteger(1, md5bytes);
				String o = bigInt.toString(16);
				if (o.length() < 32)
					o = String.format("%32s", o).replace(' ', '0');
				if (!m_sMD5.equals(o))
					return false;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
		}
		return true;
	}

	public void mkDir() {
		mkDir(m_sDir);
	}

	/**
	 * API 24+ uses the app's external files directory, and older versions use the public Downloads
	 * directory; the trailing slash lets file names be appended directly.
	 */
	private void getDir() {
		if (V7P)
			m_sDir = getExternalFilesDir(null).getAbsolutePath() + "/";
		else
			m_sDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
		mkDir();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Resolves and creates the download directory, then enters the foreground.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		getDir();
		doNotify(-2);
	}

	/**
	 * Raises the stop flag so that running workers exit, and drops pending messages so that no
	 * dialog appears after destruction.
	 */
	@Override
	public void onDestroy() {
		m_bStop = true;
		m_h.removeCallbacksAndMessages(null);
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}
}
