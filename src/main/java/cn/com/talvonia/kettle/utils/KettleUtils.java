/*
 * Static helpers for running Kettle: string and file checks, recursive directory deletion, a
 * delimiter split that keeps empty pieces, copying or AES-decrypting a file in 1040-byte chunks,
 * and reading database parameters and a log level from kettleConfig.xml on the classpath. decrypt
 * first calls isXmlfile to choose between a plain copy and decryption, and each decrypted chunk
 * goes through getAESdecrypt, which builds its key with initAESKey. The two config readers each
 * parse the XML afresh, and when reading fails they return an empty or partial map, or BASIC.
 */
package cn.com.talvonia.kettle.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.pentaho.di.core.logging.LogLevel;

public class KettleUtils {
	
	private final static String KETTLE_CONFIG = "cn/com/talvonia/kettle/kettleConfig.xml";

	/**
	 * 判断字符串是否为空
	 */
	public static boolean isNullString(String src) {
		// Returns true for null or the empty string, while a string of spaces counts as non-empty.
		if ("".equals(src) || src == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断文件是否存在
	 */
	public static boolean isFileExist(String filePath) {
		File file = new File(filePath);
		// False for a directory or a missing path, so deleteFile never removes a directory.
		if (file.isFile() && file.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		if (isFileExist(filePath)) {
			return file.delete();
		}
		return false;
	}

	/**
	 * 删除目录（文件夹）以及目录下的文件
	 */
	public static boolean deleteDirectory(String dir) {
		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			System.out.println("删除目录失败" + dir + "目录不存在！");
			return false;
		}
		boolean flag = true;
		int errorNum = 0;
		// 删除文件夹中的文件
		File[] files = dirFile.listFiles();
		// Subdirectories are emptied by a recursive call before the parent is deleted, and a
		// failed child deletion does not stop the loop.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					errorNum++;
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					errorNum++;
			}
		}
		// The result reflects only whether this directory was removed; if any child could not be
		// deleted the directory is still non-empty and File.delete fails, so false is returned.
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据传入分隔符分割字符串。返回被分割部分的数组。包含空字符串。
	 */
	public static String[] splitString(String string, String delimiter) {
		//如果字符串为空返回空
		if (string == null) {
			return null;
		}
		// 如果分隔符为空，不分割
		if ((delimiter == null) || (delimiter.length() == 0)) {
			return new String[] { string };
		}

		int delimiterLength = delimiter.length();// 分隔符长度
		int stringLength = string.length();// 字符串长度

		int pos1 = string.indexOf(delimiter);
		// 如果没有找到分隔符，此时不需要分割
		if (pos1 < 0) {
			return new String[] { string };
		}

		int pos0 = 0;
		ArrayList<String> pieces = new ArrayList<String>();

		// Each pass adds the text between the end of the previous delimiter and the next match.
		// Example: "a,,b," split on "," gives "a", then "" for the adjacent delimiters, then "b",
		// and the trailing empty piece is not added because pos0 equals the length, so the result
		// is {"a","","b"}.
		do {
			String piece = null;

			if (pos0 == pos1) {
				piece = "";
			} else {
				piece = string.substring(pos0, pos1);
			}

			pieces.add(piece);

			pos0 = pos1 + delimiterLength;
			// 从分隔符之后的位置开始继续查找。
			pos1 = string.indexOf(delimiter, pos0);
		} while (pos1 >= 0);

		if (pos0 < stringLength) {
			pieces.add(string.substring(pos0, stringLength));
		}

		// The loop has added at least one piece, so toArray returns a new array of exactly the
		// list's size.
		return pieces.toArray(new String[1]);
	}
	
	public static void decrypt(String srcFile,
			String destFile,String key) throws Exception{
		// A source whose first line starts with "<" is copied byte for byte, and anything else is
		// decrypted with key.
		boolean isXml = isXmlfile(srcFile);
		try (FileInputStream fis = new FileInputStream(srcFile);
				FileOutputStream fos = new FileOutputStream(destFile)) {
			final int MAX_BYTE = 1040*1;
			long streamTotal = 0;
			int streamNum = 0;
			int leave = 0;
			// available() is taken as the whole file size. Example: 2500 bytes gives two full
			// 1040-byte chunks and leave = 420.
			streamTotal = fis.available();
			streamNum = (int) Math.floor(streamTotal / MAX_BYTE);
			leave = (int) streamTotal % MAX_BYTE;
			if (streamNum > 0) {
				for (int i = 0; i < streamNum; ++i) {
					byte[] inOutb = new byte[MAX_BYTE];
					fis.read(inOutb, 0, MAX_BYTE);
					// Each chunk goes through its own getAESdecrypt call, with a freshly derived
					// key and cipher and its own doFinal.
					fos.write(isXml?inOutb:getAESdecrypt(inOutb,key));
					fos.flush();
				}
			}
			// The last partial chunk is handled after the loop, even when leave is 0.
			byte[] inOutb = new byte[leave];
			fis.read(inOutb, 0, leave);
			fos.write(isXml?inOutb:getAESdecrypt(inOutb,key));
			fos.flush();
		}
	}

	private static byte[] getAESdecrypt(byte[] content,String key) throws Exception{
        try {   
            Key secretKey = initAESKey(key);
            // "AES" alone uses the provider's default mode and padding. On any failure the stack
            // trace is printed and the exception rethrown.
            Cipher cipher = Cipher.getInstance("AES");  
            cipher.init(Cipher.DECRYPT_MODE, secretKey);   
            byte[] result = cipher.doFinal(content);   
            return result;
        } catch (Exception e) {   
            e.printStackTrace();   
            throw e;
        }
    }
	
	/**
	 * 初始化aes密钥
	 */
	private static Key initAESKey(String key) throws NoSuchAlgorithmException{
		SecretKeySpec aesKeySpec = null;
		try{
			KeyGenerator kgen = KeyGenerator.getInstance("AES"); 
	        // The 128-bit key comes from a KeyGenerator whose SHA1PRNG is seeded with the key
	        // string's bytes in the default charset, so the same key always gives the same AES key.
	        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	        random.setSeed(key.getBytes());
	        kgen.init(128, random); 
	        SecretKey secretKey = kgen.generateKey();   
	        byte[] enCodeFormat = secretKey.getEncoded();   
	        aesKeySpec = new SecretKeySpec(enCodeFormat,"AES");
		}catch(NoSuchAlgorithmException ex){
			throw new NoSuchAlgorithmException();
		}
		return aesKeySpec;
	}
	
	private static boolean isXmlfile(String srcFile)throws Exception{
		// Only the first line, read as UTF-8 and trimmed, is checked for a leading "<". A missing
		// file, an empty file or a read error gives false.
		boolean isxml = false;
	    try {
	      String encoding = "UTF-8";
	      File file = new File(srcFile);
	      if (file.isFile() && file.exists()) {
	    	try (InputStreamReader read = new InputStreamReader(
	          new FileInputStream(file), encoding)) {
	          BufferedReader bufferedReader = new BufferedReader(read);
	          String lineTxt = null;
	          if ((lineTxt = bufferedReader.readLine()) != null &&
	            lineTxt.trim().startsWith("<")) {
	              isxml = true;
	          }
	        }
	      }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return isxml;
	}
	
	/**
	 * 获取8位时间字符串
	 */
	public static String getShortDateString() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
	
	/**
	 * 获取数据库相关参数
	 *
	 * @return HashMap
	 */
	public static HashMap<String, String> getDBParam() {
		HashMap<String, String> map = new HashMap<String, String>();
		SAXReader reader = new SAXReader();		
		try {
			// The config is loaded through the class loader from the classpath, not from the
			// working directory.
			InputStream stream = KettleUtils.class.getClassLoader().getResourceAsStream(KETTLE_CONFIG);
			Document doc = reader.read(stream);
			Element root = doc.getRootElement().element("DBPARAM");
			Iterator<Element> i = root.elementIterator();
			while (i.hasNext()) {
				Element son = i.next();
				// Each child of DBPARAM becomes a name-to-text entry, and a repeated child name
				// keeps the last value. Any failure is printed, and the entries gathered so far
				// are returned.
				map.put(son.getName(), son.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * 获取kettle运行日志等级
	 *
	 * @return LogLevel
	 */
	public static LogLevel getLogLevel() {
		int level = 3;
		// BASIC is the result when the config cannot be read or LOGLEVEL is not an integer.
		LogLevel ll = LogLevel.BASIC;
		SAXReader reader = new SAXReader();
		try {
			InputStream stream = KettleUtils.class.getClassLoader().getResourceAsStream(KETTLE_CONFIG);
			Document doc = reader.read(stream);
			Element root = doc.getRootElement().element("LOGLEVEL");
			level = Integer.parseInt(root.getText());
			// Values 0 to 6 map, in rising verbosity, from NOTHING to ROWLEVEL. Any other number
			// leaves BASIC, for example 9 gives BASIC.
			switch (level) {
		  		case 0:
		  			ll = LogLevel.NOTHING;
		  			break;
		  		case 1:
		  			ll = LogLevel.ERROR;
		  			break;
		  		case 2:
		  			ll = LogLevel.MINIMAL;
		  			break;
		  		case 3:
		  			ll = LogLevel.BASIC;
		  			break;
		  		case 4:
		  			ll = LogLevel.DETAILED;
		  			break;
		  		case 5:
		  			ll = LogLevel.DEBUG;
		  			break;
		  		case 6:
		  			ll = LogLevel.ROWLEVEL;
		  			break;
		  		default:
		  			break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ll;
	}
}
