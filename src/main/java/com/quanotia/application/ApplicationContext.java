/*
 * Sets up app-wide state when the process starts. onCreate stores the base context, configures the
 * Universal Image Loader singleton with an external-storage disc cache, and adds an X-IMPF header
 * to the shared HTTP client. getX_IMPF packs a 38-byte buffer and Base64-encodes it: two marker
 * bytes, three XOR-mixed ints built from the OS version, the app version and the current time, 16
 * bytes from a persisted UUID, and 8 bytes from an MD5 of the first 30 bytes. mContext must be set
 * before getX_IMPF runs, because the UUID is read and saved through it.
 */
package com.quanotia.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.quanotia.utils.ByteExUtils;
import com.quanotia.utils.FileUtils;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.LConfigUtils;
import com.quanotia.utils.MD5Utils;
import com.quanotia.utils.PackageUtils;
import com.quanotia.utils.StorageUtils;
import com.quanotia.utils.UUIDUtils;
import com.quanotia.utils.WindowUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Random;

public class ApplicationContext extends Application{
	/**
	 * Set in onCreate; getX_IMPF uses it for the UUID config whatever context is passed in.
	 */
	public static Context mContext = null;
	private int drmServerPort;
	public static final String ROOT_DIRECTORY = "/jsjp";	//根目录
	public static final String IMAGE_ACHE_DIRECTORY = ROOT_DIRECTORY + "/imageCache";	//图片缓冲
	public static final String VIDEO_SAVE_DIRECTORY = ROOT_DIRECTORY + "/video";
	public static DisplayImageOptions options;
	public static ImageLoader imageLoader;
	public static Activity loginActivity = null; //登录界面的activity

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because setImageLoad and getX_IMPF both read it.
		mContext = getBaseContext();
		loginActivity = null;
		//imageload设置 
		setImageLoad();
		// The header is computed once per process start. Because the time and random bytes feed
		// it, the value logged on the next line is a second call and differs from the header that
		// is sent.
		HttpUtils.getClient().addHeader("X-IMPF",  getX_IMPF(mContext));	//添加头部值
		Log.e("X-IMPF", getX_IMPF(mContext));
	}
	public int getDrmServerPort() {
		return drmServerPort;
	}
	public void setDrmServerPort(int drmServerPort){
		this.drmServerPort = drmServerPort;
	}
	
	
	public void setImageLoad() {
		// 获取到缓存的目录地址
		int width = WindowUtils.getWidth();
		int height = WindowUtils.getHeight();
		// Resolves to the storage root plus "/jsjp/imageCache".
		File cacheDir = new File(
				StorageUtils
						.getStorageFile(),
				IMAGE_ACHE_DIRECTORY);
		if (!cacheDir.exists()) {
			FileUtils.createFolder(cacheDir);
		}
		// 创建配置ImageLoader(所有的选项都是可选的,只使用那些你真的想定制)，这个可以设定在APPLACATION里面，设置为全局的配置参数
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext)
				.memoryCacheExtraOptions(width, height)
				// max width, max height，即保存的每个缓存文件的最大长宽
				.discCacheExtraOptions(width, height, Bitmap.CompressFormat.JPEG,
						75, null) // Can slow ImageLoader, use it carefully (Better don't use it) 设置缓存的详细信息，最好不要设置这个
				.threadPoolSize(3)
				// 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.discCache(
						new UnlimitedDiscCache(cacheDir)// 自定义缓存路径
				).discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())// 将保存的时候的URI名称用HASHCODE加密
				.imageDownloader(
						new BaseImageDownloader(mContext))
				.imageDecoder(
						new BaseImageDecoder(true))
				.defaultDisplayImageOptions(
						DisplayImageOptions.createSimple())
				.writeDebugLogs() // Remove for release app
				.build();
		// 完成配置
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		// 显示图片的配置，不设置状态图
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}
	
	 /**
     * 生成X-IMPF请求头的Base64编码字符串
     * @param context 上下文对象
     * @return Base64编码字符串
     */
    public static String getX_IMPF(Context context) {
    	// 38 = 2 marker bytes + three 4-byte ints + 16 UUID bytes + 8 digest bytes; a longer
    	// sequence of puts would overflow the buffer.
    	ByteBuffer iBuffer = ByteBuffer.allocate(38);
    	//***************************************
    	byte[] maVer = new byte[2];
    	maVer[0] = ByteExUtils.int2OneByte(65);
    	maVer[1] = ByteExUtils.int2OneByte(77);
    	iBuffer.put(maVer);
    	//***************************************
    	int pv = getPV(context,getDeviceInfo());	//  android版本号
    	int cv = getPV(context,PackageUtils.getVersionName(context));
        // Seconds since the epoch, truncated to int.
        int time = (int) (System.currentTimeMillis() / 1000);
        // Each value can be unmixed from the others: encK ^ encT gives time, rndK ^ time gives cv,
        // and encT ^ cv gives pv.
        int iEncT = pv ^ cv;
        int iRndK = cv ^ time;
        int iEncK = time ^ iEncT;
        //***************************************
        byte[] encT = ByteExUtils.int2Bytes(iEncT);
        byte[] rndK = ByteExUtils.int2Bytes(iRndK);
        byte[] encK = ByteExUtils.int2Bytes(iEncK);
    	iBuffer.put(encT);
    	iBuffer.put(rndK);
    	iBuffer.put(encK);
    	//***************************************
        String uuid =  LConfigUtils.getString(mContext, "appconfig.uuid");
        // The UUID is generated once and then reused; removing the dashes leaves 32 hex
        // characters, which become 16 bytes.
        if(uuid.equals("")){//保存后获取
        	uuid = UUIDUtils.getUUID().replace("-", "");//通用唯一识别码
        	LConfigUtils.setString(mContext, "appconfig.uuid", uuid);
        }
    	//***************************************
        int offset = 8;
        StringBuffer sb = new StringBuffer();
    	byte[] uuidByte = getUUIDByte(uuid);
    	iBuffer.put(uuidByte);
    	//***************************************
    	byte[] iu = new byte[30];
    	sb.delete(0, sb.length());
    	// Absolute get does not move the buffer position, so the digest bytes are put right after
    	// byte 30.
    	for (int i = 0; i < iu.length; i++) {
    		iu[i] = iBuffer.get(i); 
    		sb.append(iu[i]+",");
		}
    	String md5Str = MD5Utils.getMD5Str(iu);
    	md5Str = md5Str.substring(offset, md5Str.length() - offset);
    	byte[] xT = getUUIDByte(new StringBuffer(md5Str).reverse().toString());
    	iBuffer.put(xT);
    	//***************************************
		return new String(Base64.encode(iBuffer.array(), Base64.DEFAULT));
    }
    /**手机的Android版本，比如2.1*/
    private static String getDeviceInfo() {
    	return Build.VERSION.RELEASE;
    }
    /**将UUID字符串转成Byte*/
    public static byte[] getUUIDByte(String uuid) {
    	// Reads the string as hex pairs, e.g. "1aff" gives {0x1a, -1}; an odd trailing character
    	// is dropped, and a non-hex pair throws NumberFormatException.
    	int len = uuid.length()/2;
    	byte[] uuidByte = new byte[len];
		for (int i = 0; i < uuidByte.length; i++) {
			String t = uuid.substring(i*2, (i+1)*2);
			int iBuffer = Integer.valueOf(t, 16);
			uuidByte[i] = (byte) iBuffer;
		}
		return uuidByte;
	}
    /**
     * getPV获得处理的手机和apk版本号
     * @param context 上下文对象
     * @param transData 传入要处理手机或apk版本号如2.1.3
     * @return int
     * */
    private static int getPV(Context context,String transData){
    	// Pads the version to three parts, e.g. "2.1" becomes 2, 1, 0; any part beyond the third
    	// is parsed but ignored, and a non-numeric part throws NumberFormatException.
    	String[] versionSplit = transData.split("\\.");
    	if(versionSplit.length< 3){//版本号不足三段时补0，如2.1处理为2.1.0
    		String[] str = new String[]{"0","0","0"};
    		for (int i = 0; i < versionSplit.length; i++) {
				str[i] = versionSplit[i];
			}
    		versionSplit = str;
    	}
		int[] iVersion = new int[versionSplit.length];
		for (int i = 0; i < versionSplit.length; i++) {
			iVersion[i] =  Integer.parseInt(versionSplit[i]);
		}
		// A random key from 0 to 254 masks each part and is kept in the low byte, e.g. 2.1.0 with
		// y=5 gives 7<<24 | 4<<16 | 5<<8 | 5; a part above 255 spills into the byte above it.
		int y = new Random().nextInt(255);
		int p = (iVersion[0]^y)<<24;
	        p |= (iVersion[1]^y)<<16;
	        p |= (iVersion[2]^y)<<8;
	        p |= y;
	        return p;
    }
}
