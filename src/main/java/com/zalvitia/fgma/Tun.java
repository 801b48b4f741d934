/*
 * Static helpers for opening HTTP connections through a local proxy with the WebView's cookies,
 * saving a response under a non-colliding name inside a folder, asking for storage permission and
 * matching URLs to skip. downloadFile uses the private helpers in a fixed order: openConnection,
 * findAvailableName, isInsideFolder, then the copy loop.
 */
package com.zalvitia.fgma;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class Tun {
	public final static String USER_AGENT_DEFAULT = "CURL";
	public static final String GOOGLE_SEARCH = "http://www.google.com/search?q=";

	public static final int PERMISSION_NOT_REQUESTED_YET = 0;
	private static final int REQUEST_CODE_PERMISSION = 2;
	/**
	 * The list requestPermit asks for: write access to external storage.
	 */
	private static String permissionsreq[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private static final String[] urlToIgnore = { "about:blank" };

	private static HttpURLConnection openConnection(String url)
			throws IOException {

		// Each connection goes through an HTTP proxy on the loopback address at
		// ProxyUtils.LOCAL_PROXY_PORT and carries the cookies the WebView CookieManager holds for
		// this URL.
		int port = ProxyUtils.LOCAL_PROXY_PORT;
		CookieManager cookieManager = CookieManager.getInstance();
		URL newurl = new URL(url);

		HttpURLConnection con = (HttpURLConnection) newurl
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"127.0.0.1", port)));
		con.setRequestProperty("Cookie", cookieManager.getCookie(url));
		return con;
	}

  public static int requestPermit(Activity act,String m, int PERMISSION_SEQ) {
    // The returned value is the state before any request; when it is not PERMISSION_GRANTED, the
    // user's answer arrives later in the activity's permission result callback.
    int hasPermission = ActivityCompat.checkSelfPermission(act, m);
    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(act, permissionsreq, Tun.REQUEST_CODE_PERMISSION);
    }
    return hasPermission;
  }
	public static boolean waitForPermit(Activity act, AtomicInteger PERMISSION_SEQ) {
		return false;
	}

	private static String findAvailableName(File targetLocation,
			String targetName) {
		String finalName;
		int alternateName = 1;

		if (!(new File(targetLocation, targetName)).exists())
			return targetName;

		// Splitting at the last dot keeps the final extension: report.pdf becomes report(1).pdf,
		// then report(2).pdf, and a.tar.gz becomes a.tar(1).gz.
		int dotPos = targetName.lastIndexOf('.');
		// Names without an extension get the counter appended at the end
		String nameBeforeExt = dotPos < 0 ? targetName : targetName.substring(0, dotPos);
		String ext = dotPos < 0 ? "" : targetName.substring(dotPos);

		do {
			finalName = nameBeforeExt + '(' + (alternateName++) + ')' + ext;
		} while ((new File(targetLocation, finalName)).exists());

		Log.v("downloading", "finalName = " + finalName);
		return finalName;
	}

	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		// Canonical paths resolve ".." segments and symbolic links; a null base means the current
		// working directory.
		String basePath = (base == null ? new File("") : base).getCanonicalPath();
		// The trailing separator stops a sibling such as /data/dl2 from matching the base
		// /data/dl.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns the name actually written, or null on any I/O failure. The finally block closes the
	 * streams and disconnects in every case.
	 */
	public static String downloadFile(String filename, String URL,
			Object webview, File dest, String userAgent) {
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		OutputStream output = null;
		try {
			String finalName;
			// The response stream is opened before a name is chosen, so a failing request creates
			// no file.
			connection = openConnection(URL);
			connection.setRequestProperty("User-Agent", userAgent);
			in = new BufferedInputStream(
					connection.getInputStream());
			finalName = findAvailableName(dest, filename);
			File file = new File(dest, finalName);
			// Rejects names such as ../x that resolve outside dest.
			if (!isInsideFolder(dest, file)) {
				in.close();
				return null;
			}
			output = new FileOutputStream(file);
			byte[] data = new byte[1024];
			int count;
			while ((count = in.read(data)) != -1) {
				output.write(data, 0, count);
			}
			connection.disconnect();
			output.flush();
			output.close();
			in.close();
			// The name returned differs from filename when that name was already taken.
			return finalName;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (output != null) output.close();
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	public static boolean isIgnoredUrl(String url) {
		// Exact, case-sensitive match; a null url never matches.
		for (String s : urlToIgnore) {
			if (s.equals(url))
				return true;
		}
		return false;
	}
}
