/*
 * Static helpers with no shared state: parse an XML string into a DOM, hand an APK to the system
 * installer, query connectivity and external storage, clear or copy files, extract a ZIP under a
 * target directory, and resolve resource ids by name. findResId lets the dialog in this package
 * find its style, layout and views by string instead of through generated constants.
 */
package net.sy599.olupdate.tools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Utils {

	/**
	 * Parses the UTF-8 bytes of the string with a default factory, which is not namespace-aware;
	 * malformed XML is thrown to the caller.
	 */
	public static Document toDocument(String documentXml) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = builderFactory
				.newDocumentBuilder();
		Document doc = documentBuilder.parse(new InputSource(
				new ByteArrayInputStream(documentXml.getBytes("utf-8"))));
		return doc;
	}
	
	
	// 安装APK应用
	public static void installApp(Context context, File downloadFile) {
		// The new-task flag allows starting from a non-activity context such as a receiver or
		// service, and the APK MIME type routes the file URI to the package installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(downloadFile),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 判断当前网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean netSataus = false;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network getActiveNetworkInfo returns null, and the resulting
			// exception is caught and reported as false.
			netSataus = cwjManager.getActiveNetworkInfo().isConnected();
		} catch (Exception e) {
			return false;
		}
		return netSataus;
	}
	
	public static boolean isWifiAvailable(Context context){
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the active network's type is checked, not whether it is connected; no active
			// network ends in the catch and gives false.
			if(cwjManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI){
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/* 检查扩展存储器是否可写 */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only the fully mounted state counts, so read-only, removed or shared media all give
	    // false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/** 清空目录 **/
	public static void emptyDir(File directory) {
		// Calls delete on each regular file, recursing into subdirectories, but leaves the
		// directory and its subdirectories in place; a missing directory does nothing.
		if (directory.exists()) {
			File files[] = directory.listFiles();
			for (File each : files) {
				if (each.isFile()) {
					each.delete();
				} else {
					emptyDir(each);
				}
			}
		}
	}
	
	/** 复制文件src->dest **/
	public static void copyFile(File src,File dst) throws Exception{
		// A missing source is skipped without error; otherwise dst is created or truncated and the
		// whole source is passed to a single transferTo call.
		if(src.exists()){
			FileInputStream fis = new FileInputStream(src);
			FileChannel fci = fis.getChannel();
			FileChannel fco = null;
			try {
				FileOutputStream fos = new FileOutputStream(dst);
				fco = fos.getChannel();
				fci.transferTo(0, fci.size(), fco);
			} finally {
				fci.close();
				if (fco != null)
					fco.close();
			}
		}
	}
	
	public static void unZip(File file,String outdir) throws Exception{

	    ZipFile zipFile = null;
	    try {
	        zipFile = new ZipFile(file);
	        @SuppressWarnings("rawtypes")
			Enumeration list = zipFile.entries();
	        ZipEntry entry = null;
	        File targetFile = null;
	        byte[] buffer = new byte[4096];
	        BufferedInputStream bis = null;
	        OutputStream os = null;
	        // Every extracted entry must keep this canonical prefix; the trailing separator stops
	        // a sibling such as outdir2 from matching outdir.
	        String outdirPath = new File(outdir).getCanonicalPath() + File.separator;
	        while (list.hasMoreElements()) {
	            entry = (ZipEntry) list.nextElement();
	            targetFile = new File(outdir, entry
	                    .getName());
	            // 跳过解压目录之外的条目
	            if (!targetFile.getCanonicalPath().startsWith(outdirPath)) {
	                continue;
	            }
	            if (entry.isDirectory()) {
	                // mkdir dir
	                if (!targetFile.exists())
	                    targetFile.mkdirs();
	            } else {
	                // Parent folders are created first because an archive may list a file before,
	                // or without, its directory entry.
	                targetFile.getParentFile().mkdirs();
	                try {
	                    os = new BufferedOutputStream(
	                            new FileOutputStream(targetFile));
	                    bis = new BufferedInputStream(zipFile
	                            .getInputStream(entry));
	                    int readCount = 0;
	                    while ((readCount = bis.read(buffer)) != -1) {
	                        os.write(buffer, 0, readCount);
	                    }
	                } finally {
	                    if (os != null)
	                        os.close();
	                    if (bis != null)
	                        bis.close();
	                }
	            }
	        }
	    } finally {
	        zipFile.close();
	    }
	}
	
	/**
	 * Looks the name up in the app's own package; getIdentifier returns 0 when no resource of that
	 * type and name exists.
	 */
	public static int findResId(Context context,String type,String name){
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
}
