/*
 * Looks up localized message strings by code, from either an XML file or an SQLite database found
 * in the app's assets or under the app's database directory. The setters record base name, locale,
 * source and type, and raise needsReload when a value changes. getMessage then loads the file
 * lazily and clears the flag only when loading succeeds. File and table lookups both fall back by
 * dropping trailing underscore-separated parts, so "msg_ko_KR" can fall back to "msg_ko" and then
 * to "msg". getMessageWithParams fills "@" placeholders in order.
 */
package com.wellevel.mxp.module.message;

import android.content.Context;
import android.content.res.AssetManager;

import com.wellevel.mxp.module.data.result.QueryResult;
import com.wellevel.mxp.module.db.DatabaseAccess;
import com.wellevel.mxp.module.xml.XmlParser;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * 메시지 리소스 파일을 읽는 클래스
 */
public class MessageLoader {

	private static final String LOG_TAG = "MMessage";
	/**
	 * Only these two values are accepted by setResourceType; they select the ".xml" or ".db"
	 * extension in updateFileExtension.
	 */
	private static int TYPE_XML = 1;
	private static int TYPE_DB = 2;

	private static String LICENSE_RUNTIME_PACKAGE = "com.wellevel.mxp.runtime.license";
	private static String LICENSE_PACKAGE = "com.wellevel.mxp.license";
	private static String LICENSE_PATH = "/license";

	// meta data
	private Context context = null;

	// file type(xml or db)
	private int resourceType = TYPE_XML;

	// conditions to init msg loader
	private String baseName = "";
	private String locale = "";
	private String directory = "";
	private String fileExtension = "";
	private boolean useAssets = true;

	/**
	 * Raised by the setters whenever a loading condition changes; only getMessage clears it, and
	 * only after a file is found and loaded.
	 */
	private boolean needsReload = false;

	// Xml, DB Handler
	private XmlParser xmlStore;
	private DatabaseAccess dbStore;

	/**
	 * Resolved locale
	 * @return
	 */
	public final String getLocale(){
		// A null or empty locale falls back to the JVM default locale string, for example "en_US".
		if(this.locale == null || this.locale.equals("")){
			return Locale.getDefault().toString();
		}else{
			return this.locale;
		}
	}


	private void refresh() {
		//after locale is set, resolve locale again
		String hostLocale = getLocale();
		setLocale(hostLocale);

		// update file extension
		updateFileExtension();
	}

	private void updateFileExtension() {
		if (resourceType == TYPE_XML) {
			fileExtension = ".xml";
		} else if (resourceType == TYPE_DB) {
			fileExtension = ".db";
		}
	}


	/**
	 * default constructor of message loader. takes application context for
	 * example
	 * 
	 * @param ctx
	 */
	public MessageLoader(Context ctx) {
		this.context = ctx;

		xmlStore = new XmlParser(this.context);
		dbStore = new DatabaseAccess(this.context);

		// Since locale starts as "", storing the resolved default always raises needsReload, so
		// the first getMessage loads a file.
		this.setLocale(getLocale());
		updateFileExtension();
	}

	/**
	 * Leaves context, xmlStore and dbStore null; only the Context constructor creates the stores
	 * that loading and lookup use.
	 */
	public MessageLoader() {}
	
	/**
	 * set resource file type
	 * @param type
	 */
	public final void setResourceType (int type) {
		if (this.resourceType != type) {
			needsReload = true;
		}
			
		// An unknown type is logged and ignored, keeping the current type and extension.
		if(type != TYPE_XML && type != TYPE_DB) {
			LogUtil.log(LOG_TAG, "Invalid resource type");
			return;
		}
		this.resourceType = type;
		updateFileExtension();
	}
	
	/**
	 * define the base name of message resource file
	 * 
	 * @param name(assumed to have no locale specified)
	 */
	public final void setBaseName(String name) {
		// A null name is ignored, and setting the same name again does not force a reload.
		if (name != null) {
			if (!this.baseName.equals(name)) {
				this.baseName = name;
				needsReload = true;
			}
		}
	}

	/**
	 * set source directory of message resource file & whether to read it from assets
	 * 
	 * @param dir
	 * @param sourceAssets
	 */
	public final void setSource(String dir, boolean sourceAssets) {
		if (dir != null) {
			if (!this.directory.equals(dir)) {
				this.directory = dir;
				needsReload = true;
			}
		}

		// The asset flag is applied even when dir is null.
		if (this.useAssets != sourceAssets) {
			this.useAssets = sourceAssets;
			needsReload = true;
		}
	}

	/**
	 * regards the locale specified as customized setting rather than system default
	 */
	public final void setLocale(String loc) {
		// A null locale is ignored; an equal value does not force a reload.
		if(loc != null && !this.locale.equals(loc)){
			this.locale = loc;
			needsReload = true;
		}	
	}


	private String resolveLocale(){
		return this.getLocale();
	}

	/**
	 * get the message from the resource file with the code specified
	 * 
	 * @return String
	 */
	public final String getMessage(String code) {
		// get settings
		String dir = directory;
		String name = "";
		// The XML file name carries the locale, e.g. base "msg" and locale "ko_KR" give
		// "msg_ko_KR". The DB file uses the base name only, and the locale goes into the table
		// name instead.
		if(resourceType == TYPE_XML) {
			name = baseName + "_" + locale;
		} else if(resourceType == TYPE_DB) {
			name = baseName;
		}


		//load message file.
		if(needsReload){
			// On failure the flag stays raised, so the next call tries loading again.
			boolean fileExisting = loadMessageFile(dir, name);
			if(fileExisting){
				needsReload = false;
			}else{
				return null;
			}
		}

		String msg = null;
		if(resourceType == TYPE_XML) {
			msg = xmlStore.getNodeText(code);
		} else if(resourceType == TYPE_DB) {
			String tableName = name + "_" + locale;
			// progressively find table name
			String returnedName = this.findTableName(tableName, tableName.split("_").length);
			if (returnedName != null) {
				// escape quotes so the code is always treated as a literal
				String safeCode = code == null ? null : code.replace("'", "''");
				String sql = "SELECT MESSAGE FROM " + returnedName + " WHERE CODE = '" + safeCode + "';";
				HashMap<String, String> row = (HashMap<String, String>) dbStore.queryRow(sql, null);

				// The query selects only MESSAGE, so msg ends up holding that column's value; if
				// several keys were present, the last one iterated would win.
				Set<String> keys = row.keySet();
				String key;
				Iterator<String> iter = keys.iterator();
				while(iter.hasNext()){
					key = iter.next();
					msg = row.get(key);
				}
			} else {
				LogUtil.log(LOG_TAG, "getMessage(): No table in db file");
				return null;
			}
		}

		return msg;
	}

	private String findTableName(String tableName, int depth) {
		int blockLength = depth;
		String returnedName = "";
		// All table names are read from sqlite_master once and then matched in memory.
		QueryResult dbRes = dbStore.queryRows("SELECT tbl_name " + "FROM sqlite_master " + "WHERE type='table';", null);
		ArrayList<Object> tList = dbRes.getColumn("tbl_name");

		// Each pass checks the current name against every table and, on a miss, strips the last
		// "_" part. The first match ends both loops.
		full: for(int j  = 0; j <blockLength ; j++){
			for(int i = 0; i < tList.size(); i++){
				if(tableName.equals(tList.get(i).toString())){
					returnedName = tableName;
					break full;
				}
			}
			// The last pass stops before stripping, so substring is not called once no underscore
			// remains.
			if(j == blockLength - 1)	break full;
			tableName = tableName.substring(0,tableName.lastIndexOf('_'));
		}

		// No match leaves returnedName empty, which is reported as null.
		if(returnedName.equals("")){
			return null;
		}
		return returnedName;
	}

	/**
	 * see if the message file exists in the pre-set directory
	 * 
	 * @param dir
	 * @param name
	 * @return
	 */
	private boolean loadMessageFile(String dir, String name) {
		// progressively try to find message file from pre-set directory
		// (name-specific)
		String[] cItem = name.split("_");
		// The number of underscore-separated parts bounds how many shorter names are tried.
		int blockLength = cItem.length;
		boolean fileFound = false;
		if(!useAssets){	//read file from local path
			for (int i = 0; i < blockLength; i++) {
				// Local files are resolved under the parent of the app's database path plus the
				// directory field. dir is overwritten here, so loadDocument and open later receive
				// the full directory.
				dir = context.getDatabasePath(name).getParent() + "/" + directory;
				File f = new File(dir + "/" + name + fileExtension);
				if(f.exists()){
					fileFound = true;
					break;
				}
				if(i != blockLength - 1)
					name = name.substring(0, name.lastIndexOf('_'));
			}
		}else{	// read file from assets
			try {
				AssetManager am = context.getResources().getAssets();

				// A null directory lists the asset root.
				String[] list = am.list(dir == null ? "" : dir);

				for(int lengthIndex=0;lengthIndex<blockLength;lengthIndex++) {
					// This break leaves only the inner loop; the fileFound check below ends the
					// outer one.
					for(String fname :list){
						if((name+fileExtension).equals(fname)){
							fileFound = true;
							break;
						}
					}

					if(fileFound){
						break;
					}
					if(lengthIndex != blockLength - 1){
						name = name.substring(0, name.lastIndexOf('_'));
					}
				}
			} catch (IOException e) {
				MXPReportHandler.getInstance().report(e);
				LogUtil.log(LOG_TAG, "GetMessage():Invalid message file");
				LogUtil.log(LOG_TAG, e);
			}
		}
		if (!fileFound) {
			LogUtil.log(LOG_TAG, "GetMessage(): No message file");
			return false;
		} else {
			// name now holds whichever shortened name matched, so the fallback file is the one
			// loaded.
			if(resourceType == TYPE_XML) {
				xmlStore.loadDocument(dir, name + fileExtension, useAssets);
			} else if(resourceType == TYPE_DB) {
				if(useAssets) {
					this.copyDatabaseFromAssets(dir, name);
				}
				// Asset databases are opened by file name after being copied; local ones are
				// opened by their full path.
				dbStore.open(useAssets ? name + fileExtension : dir + "/" + name + fileExtension, useAssets);
			}
			LogUtil.log(LOG_TAG, "loading message file.." + name + fileExtension);
			return true;
		}
	}

	private void copyDatabaseFromAssets(String dir, String name) {
		AssetManager assetManager = this.context.getResources().getAssets();
		String db_file = name + fileExtension;
		// The copy goes to the app's database directory, keeping the asset's file name.
		String db_path = context.getDatabasePath(db_file).getParent() + "/";

		//prepare streams
		InputStream assetStream = null;
		BufferedInputStream bassetStream = null;
		BufferedOutputStream bdatabaseStream = null;
		FileOutputStream databaseStream = null;

		try {
			File d = new File(db_path);
			if(!d.isDirectory()){	//if directory is not exist, make one. 
				d.mkdirs();
			}

			// The asset path is prefixed with the source directory unless that directory is null
			// or empty.
			if(dir != null && !dir.equals("")) {
				db_file = dir + "/" + db_file;
			}

			assetStream = assetManager.open(db_file);
			bassetStream = new BufferedInputStream(assetStream);

			File f = new File(db_path + name + fileExtension);
			// An existing copy is replaced, so the database always reflects the asset's current
			// content.
			if(f.exists()){
				f.delete();
				f.createNewFile();
			}

			databaseStream = new FileOutputStream(f);
			bdatabaseStream = new BufferedOutputStream(databaseStream);

			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
			int count = bassetStream.read(buffer, 0, 1024);

			while (count != -1) {
				bdatabaseStream.write(buffer,0, count);
				count = bassetStream.read(buffer, 0, 1024);
			}
			bdatabaseStream.flush();
		} catch (IOException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, e);
		} finally {
			//close streams. 
			try {
				if (databaseStream != null) databaseStream.close();
				if (bdatabaseStream != null) bdatabaseStream.close();
				if (assetStream != null) assetStream.close();
				if (bassetStream != null) bassetStream.close();
			} catch (Exception e) {
				MXPReportHandler.getInstance().report(e);
				LogUtil.log(LOG_TAG, e);
			}
		}
	}

	/**
	 * get the Message with code & parameters inserted. 
	 * 
	 * @param code
	 * @param params
	 * @return
	 */
	public final String getMessageWithParams(String code, String...params) {
		String message = getMessage(code);
		// A null message yields a count of 0, so a call with no params goes on to the null check
		// below.
		int paramCount = countParams(message);
		// The number of params must equal the number of "@" markers; e.g. two markers with one
		// param returns null.
		if(params.length != paramCount){
			LogUtil.log(LOG_TAG, "getMessageWithParams(): invalid message parameter(s)");
			return null;
		}
		if(message == null){
			return null;
		}
		// "Hi @, you have @ items" splits into "Hi ", ", you have " and " items"; with params "A"
		// and "3" the loop gives "Hi A, you have 3 items".
		String[] delims = message.split("@");
		StringBuffer buf = new StringBuffer("");
		int count = 0;
		for (String d : delims) {
			if(count < params.length){
				buf.append(d);
				buf.append(params[count]);
			}else{
				buf.append(d);
			}
			count++;
		}
		return buf.toString();
	}

	private static int countParams(String message) {
		Pattern pattern;
		Matcher matcher;
		int count = 0;
		int startPosition = 0;
		try {
			pattern = Pattern.compile("@");
			// matcher throws on a null message; the catch reports it and the count stays 0.
			matcher = pattern.matcher(message);
			boolean exist = matcher.find(startPosition);
			while (exist) {
				count++;
				// Each search resumes after the previous match, so every "@" is counted once.
				startPosition = matcher.end();
				exist = matcher.find(startPosition);
			}
		} catch (Exception e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, "Invalid parameter");
		}
		return count;
	}

	private boolean hasAssetFile(String[] lists, String name) {
		for(String fname :lists){
			if((name+fileExtension).equals(fname))
				return true;
		}
		return false;
	}

	/**
	 * return the HashMap&lt;String,String&gt; of <b>All</b> the messages contained
	 * in the resource file.
	 */
	public final Map<String, String> getAllMessages() {
		Map<String, String> hs = new HashMap<String, String>();
		if(resourceType == TYPE_XML) {
			String name = baseName + "_" + locale;
			// Loads the file on every call, whatever needsReload says, and leaves the flag
			// unchanged.
			if(loadMessageFile(this.directory, name)){
				String root = xmlStore.getRootName();
				ArrayList<Node> childs = xmlStore.getChildElements(root);
				for (Node n : childs) {
					String name2 = n.getNodeName();
					// Each direct child of the root is keyed by its element name. put keeps the
					// last text when names repeat.
					String text = xmlStore.getNodeText(root + "/" + name2);
					hs.put(name2, text);
				}
			}
		} else if(resourceType == TYPE_DB) {
			// The database file is found by base name alone; the locale-specific table is then
			// resolved with the same fallback as getMessage.
			if(loadMessageFile(directory, baseName)) {
				// DB part - db version must has "CODE" and "MESSAGE" columns.
				String name = baseName + "_" + locale;
				String returnedName = this.findTableName(name, name.split("_").length);
				if (returnedName == null) {
					return hs;
				}
				String sql = "SELECT CODE, MESSAGE FROM " + returnedName;
				QueryResult checkedExist = dbStore.queryRows(sql, null);
				ArrayList<Object> code = checkedExist.getColumn("CODE");
				ArrayList<Object> message = checkedExist.getColumn("MESSAGE");
				// CODE and MESSAGE values are paired by row index.
				for(int i = 0; i < code.size(); i++) {
					hs.put(code.get(i).toString(), message.get(i).toString());
				}
			}
		}


		return hs;
	}
}
