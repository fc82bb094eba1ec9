/*
 * Static helpers that wrap text in UTF-8 URL encoding and Base64 for use as query-string values,
 * and undo one such layer.
 */
package com.galnenex;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Base64Crypto {

	//BASE64 인코딩
	public static String getBase64encode(String data) {
		// Encodes in three steps: URL-encode, Base64 without line breaks, then URL-encode again so
		// '+', '/' and '=' survive in a query. For example, "a b" becomes "a+b", then "YSti".
		return getURLEncode(Base64.encodeToString(getURLEncode(data).getBytes(), Base64.NO_WRAP));
	}

	//BASE64 디코딩
	public static String getBase64decode (String data) {
		// Undoes only the outer URL layer and the Base64, so "YSti" gives back "a+b".
		return new String(Base64.decode(getURLDecode(data), Base64.DEFAULT));
	}

	//URL 인코딩
	public static String getURLEncode(String data) {
		try {
			data = URLEncoder.encode(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			data = null;
		}

		return data;
	}

	//URL 디코딩
	public static String getURLDecode(String data) {
		try {
			data = URLDecoder.decode(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}
}
