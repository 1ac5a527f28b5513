/*
 * Static helpers for an Android app: checking network and external storage, reporting free space,
 * creating and deleting paths, resolving strings and package versions, copying bundled assets or
 * raw resources to disk, parsing loose integers and showing toasts. getSDCardAvailableSize calls
 * hasStorage, which for write access probes the card through checkFsWritable. getVersion builds on
 * getPackInfo, and showToast on getString. Both copy methods share closeQuietly for cleanup. No
 * instance state is kept; the two error-code fields are the only shared values besides the log
 * tag.
 */
package com.arcsoft.ipmcore.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JUtils {
	
	private static final String TAG = "JUtils ";
	/**MRESULT_SDCARD_NOT_EXIST: SD卡不存在错误*/
	public static int MRESULT_SDCARD_NOT_EXIST = -1;
	/**MRESULT_SDCARD_CHECK_EXCEPTION: 检测SD卡出现异常*/
	public static int MRESULT_SDCARD_CHECK_EXCEPTION = -2;
	/**
	 * <p>
	 * 描述: 判断当前网络是否可用
	 * </p>
	 * @param context
	 * @return
	 */
	public static boolean isNetValid(Context context) {
		// A null context, or no active network, counts as unavailable; otherwise the active
		// network must also report itself connected.
		if (context == null)
			return false;
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null)
			return false;
		return networkInfo.isConnected();
	}

	/**
	 * <p>
	 * 描述: 判断当前是否有SD卡
	 * </p>
	 * @param requireWriteAccess
	 * @return
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean supportsStorage = true;
		String state = Environment.getExternalStorageState();
		// Mounted media passes for reading; write access also needs a probe of the card. Read-only
		// media passes only when no write is needed, and every other state fails.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				// must also be writable
				supportsStorage = JUtils.checkFsWritable();
			} else {
				// can read
				supportsStorage = true;
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			if (requireWriteAccess) {
				// can read only
				supportsStorage = false;
			} else {
				// reading is enough
				supportsStorage = true;
			}
		} else {
			supportsStorage = false;
		}
		return supportsStorage;
	}

	/**
	 * <p>
	 * 描述: 获取SD卡的可用空间大小
	 * </p>
	 * @param requireWriteAccess
	 * @return
	 * <pre>
	 * return: 负数表示获取失败，对应的错误码
	 *         MRESULT_SDCARD_NOT_EXIST       SD卡不存在错误
	 *         MRESULT_SDCARD_CHECK_EXCEPTION 检测SD卡出现异常
	 *            
	 * 
	 * </pre>
	 */
	public static long getSDCardAvailableSize(boolean requireWriteAccess) {
		long availableSize = 0;
		try {
			// A false result here is reported as MRESULT_SDCARD_NOT_EXIST (-1), so callers must
			// treat negative values as error codes, not sizes.
			boolean hasStorage = hasStorage(requireWriteAccess);
			if (hasStorage == false) {
				return MRESULT_SDCARD_NOT_EXIST;
			}
			String sdCardPath = Environment.getExternalStorageDirectory().toString();
			StatFs stat = new StatFs(sdCardPath);
			// Both factors are widened to long before multiplying, so 1,000,000 free blocks of
			// 4096 bytes yields 4,096,000,000 instead of overflowing int.
			availableSize = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
		} catch (Exception e) {
			// Any failure from StatFs or the storage calls becomes MRESULT_SDCARD_CHECK_EXCEPTION
			// (-2).
			return MRESULT_SDCARD_CHECK_EXCEPTION;
		}
		return availableSize;
	}

	/**
	 * <p>
	 * 描述: 添加一个目录
	 * </p>
	 * @param dir
	 * @return
	 */
	public static boolean addDirectory(String dir) {
		File destDir = new File(dir);
		boolean result = false;
		try {
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
	/**
	 * <p>
	 * 描述: 删除文件
	 * </p>
	 * @param strFile
	 */
	public static void deleteFile(String strFile) {
		LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "deleteFile : " + strFile+ " <----");
		// The entry log is written even for a null path, which then returns without logging the
		// exit line.
		if (strFile == null)
			return;
		File file = new File(strFile);
		if (file.exists()) {
			file.delete();
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "deleteFile : " + strFile + " OK ");
		}
		LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "deleteFile ---->");
	}
	/**
	 * <p>
	 * 描述: 获取资源id对应的描述信息
	 * </p>
	 * @param context
	 * @param resourceId
	 * @return
	 */
	public static String getString(Context context,int resourceId){
		String infoDescrib = null;
		// A resourceId of 0 is treated as no resource and gives null, as does a lookup failure
		// caught below.
		if (context == null || resourceId == 0){
			return infoDescrib;
		}
		try {
			infoDescrib = context.getResources().getString(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoDescrib;
		
	}
	/**
	  * <p>
	  * 描述: 判断sdcard是否可写
	  * </p>
	  * @return
	  */
	private static boolean checkFsWritable() {
		// Writability is probed by creating DCIM/Camera on the card, so a true result leaves that
		// directory behind. isDirectory covers both a new and an existing directory.
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM/Camera";
		File directory = new File(directoryName);
		directory.mkdirs();
		return directory.isDirectory() && directory.canWrite();
	}
	/**
	 * <p>
	 * 描述: 将字符串转为int，支持负数
	 * </p>
	 * @param value
	 * @return
	 */
	public static int string2Int(String value){
		int intValue = 0;
		if (value != null){
			int flag = 1;
			// Parses the leading number, ignoring junk before it. "-12a3" sets the sign, reads 1
			// then 12, and stops at 'a', giving -12. "ab7" skips "ab" and gives 7. "5-3" stops at
			// '-' and gives 5. Null or digitless input gives 0. Values beyond int range wrap under
			// Java int arithmetic.
			byte[] btvalue = value.getBytes();
			boolean bStarted = false;
			for (int i = 0; i < btvalue.length; i++) {
				// A '-' counts as a sign only before any digit or sign; once parsing has started
				// it ends the number, so "--5" gives 0.
				if (bStarted == false && btvalue[i] == '-'){
					bStarted = true;
					flag = -1;
				}
				else if (btvalue[i] >= '0' && btvalue[i] <= '9'){
					bStarted = true;
					intValue = intValue * 10 + btvalue[i] - '0';
				}
				else{
					if (bStarted){
						break;
					}
				}
			}
			if (bStarted && flag == -1){
				intValue *= -1;
			}
		}
		return intValue;
    }
	/**
	 * <p>
	 * 描述: 获取packageName对应的包信息
	 * </p>
	 * @param context
	 * @param packageName
	 * @return
	 */
    public static PackageInfo getPackInfo(Context context,String packageName){
    	PackageInfo packInfo = null;    	
    	if (context == null){
    		return packInfo;
    	}
    	try { 
    		context = context.getApplicationContext();   	
    		// A null packageName means this app's own package.
    		if (packageName == null){
    			packageName = context.getPackageName();
    		}
    		LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "getPackInfo " + packageName);
	        // Flags 0 request only the basic package fields; an unknown name is caught below and
	        // yields null.
	        packInfo = context.getPackageManager().getPackageInfo(packageName, 0);	        
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }	    
    	return packInfo;
    }
    /**
     * <p>
     * 描述: 获取当前应用程序管理器的版本号
     * </p>
     * @param context
     * @return
     */
    public static String getVersion(Context context){
    	// Returned unchanged when no package info can be read, including a null context.
    	String versionname = "1.0.0.0";
    	PackageInfo packInfo = getPackInfo(context,null);
    	if (packInfo != null){
    		versionname = packInfo.versionName;
    	}    	    	
    	return versionname;
    }
    /**
     * <p>
     * 描述: 将assets资源文件拷贝到指定地址savingPath
     * </p>
     * @param context
     * @param assetFileName
     * @param savingPath
     * @return
     */
    public static boolean loadAssetFile(Context context, String assetFileName, String savingPath) {
		boolean bRet = false;
		try {
			if (context == null || assetFileName == null || savingPath == null)
				return bRet;

			File file = new File(savingPath);
			// An existing file at savingPath counts as success without comparing contents, so a
			// stale copy is never replaced.
			if (file.exists())
				return true;

			context = context.getApplicationContext();
			AssetManager asset = context.getAssets();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = asset.open(assetFileName);// 读取asset下的文件

				byte[] buffer = new byte[1024];
				int count = 0;
				fos = new FileOutputStream(file);
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}

				fos.flush();
				fos.close();
				is.close();

				// Set only after every byte is written and both streams are closed, so the finally
				// block can tell a complete copy from a partial one.
				bRet = true;
			} finally {
				closeQuietly(fos);
				closeQuietly(is);
				// A partial file is removed on failure; left in place, the exists check above
				// would report success on the next call.
				if (!bRet)
					file.delete();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}
    /**
     * <p>
     * 描述: 将res资源文件拷贝到指定地址savingPath
     * </p>
     * @param context
     * @param resId
     * @param savingPath
     * @return
     */
    public static boolean loadResFile(Context context,int resId,String savingPath){
        boolean bRet = false;
        try {
            if (context == null || resId == 0 || savingPath == null )
                return bRet;

            File file = new File(savingPath);
            if (file.exists())
                return true;
            
            context = context.getApplicationContext();
            Resources res = context.getResources();
            // Opened before the inner try, so a failure here leaves no file to delete. A missing
            // resource raises an unchecked exception that the IOException handler below does not
            // catch.
            InputStream is = res.openRawResource(resId);
            FileOutputStream fos = null;
            try {
                byte[] buffer = new byte[1024];
                int count = 0;
                fos = new FileOutputStream(file);
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }

                fos.flush();
                fos.close();
                is.close();

                bRet = true;
            } finally {
                closeQuietly(fos);
                closeQuietly(is);
                // Same cleanup rule as loadAssetFile: a copy that did not finish is deleted so a
                // later call retries it.
                if (!bRet)
                    file.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * Lets the finally blocks close streams that may be null or already closed without masking the
     * outcome of the copy.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * 描述: 根据资源ID弹出toast消息
     * </p>
     * 
     * @param context
     * @param resId
     */
    public static void showToast(Context context, int resId) {
      if (context == null || resId == 0)
        return;
      
      Toast toast;
      // The text comes through getString, so a resource that cannot be resolved gives a null
      // message rather than an exception here.
      toast = Toast.makeText(context, JUtils.getString(context, resId), Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.show();
      }
    }

}
