/*
 * Holds the server addresses and one shared loopj AsyncHttpClient through which every post and get
 * goes, so all requests share one session. baseurl and serverIP are computed from provinceurl
 * once, at class load, so assigning provinceurl afterwards changes neither.
 */
package com.quanotia.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 网络请求工具：所有请求共用一个客户端，客户端保存会话的cookie
 */
public class HttpUtils {
	/** 中心服务器地址，由设置 jsjp.server 指定，默认是本机的服务器 */
	public static String provinceurl = System.getProperty("jsjp.server", "http://127.0.0.1:8686");
	/** 所选省份的服务器地址（省份address + /jpv2） */
	public static String baseurl = provinceurl + "/jpv2";
	/** 图片与文件路径的前缀 */
	public static String serverIP = provinceurl;
	public static final String net_error = "网络连接失败，请检查网络";

	/** 每个请求用自己的上下文，上层是共用的上下文（cookie从那里读取），同时发出的请求互不干扰 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient,
				HttpContext httpContext, HttpUriRequest uriRequest, String contentType,
				ResponseHandlerInterface responseHandler, Context context) {
			return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext),
					uriRequest, contentType, responseHandler, context);
		}
	};

	static {
		// Set once when the class loads, before any request, so every request sends its cookies
		// from this one store and keeps new ones there.
		client.setCookieStore(new BasicCookieStore());
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

	public static void post(Context context, String url, RequestParams params,
			ResponseHandlerInterface handler) {
		client.post(context, url, params, handler);
	}

	public static void get(Context context, String url, ResponseHandlerInterface handler) {
		client.get(context, url, handler);
	}

	public static void get(Context context, String url, RequestParams params,
			ResponseHandlerInterface handler) {
		client.get(context, url, params, handler);
	}
}
