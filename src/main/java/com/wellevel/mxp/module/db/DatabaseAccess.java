package com.wellevel.mxp.module.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellevel.mxp.module.data.result.QueryResult;
import com.solvador.exception.MXPCreCommonException;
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
import java.util.List;
import java.util.Map;

/**
 * <p>DB Access Class. </p>
 *   
 */
public final class DatabaseAccess {
	
	/**
	 * <p> DatabaseAccess Class의 Singleton Instance</p> 
	 */
	private static DatabaseAccess instance;
	
	
	/**
	 * <p> DB Transaction 진행시 parameter 시작 Tag </p>
	 */
	private final static String paramStart = "{";
	
	/**
	 * <p> DB Transaction 진행시 parameter 종료 Tag </p>
	 */
	private final static String paramEnd = "}";
	
	/**
	 * <p> 로깅용 tag </p>
	 */
	private final static String logTag = "MDBAccess";
	
	/**
	 * <p> Transaction 진행 여부</p>
	 */
	private static boolean inTransaction = false;
	
	/**
	 * <p> OpenHelper</p>
	 */
	private MOpenHelper helper;
	
	/**
	 * <p> SQLite Database</p>
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * <p> Context</p>
	 */
	private Context context;
	
	/**
	 * <p> Transaction 진행 여부 설정</p>
	 * @param bool boolean
	 */
	private static synchronized void setInTransaction(boolean bool) {
		DatabaseAccess.inTransaction = bool;		
	}
	/**
	 * <p> SQLite DB 오픈하고 있는지 여부 </p>
	 * @return boolean true : Open  false : Close 
	 */
	public final boolean isOpen() {
		// Returns false when open() has never succeeded.
		if (this.database == null) {
			return false;
		}
		
		if(this.database.isOpen()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * <p> open method </p>
	 * @param dbName database name
	 * @param isCrt true : create, false : noCreate
	 * @return boolean true : 성공 , false 실패 
	 */
	public final boolean open(String dbName, boolean isCrt) {
		boolean isOpened = false;
		try {
			// With isCrt set, the asset copy replaces any existing file before the helper opens
			// it. The copy's result is not checked, and a failed copy is only logged.
			if(isCrt) {
				this.copyFromAssets(dbName);
			}
			this.helper = MOpenHelper.getInstance(context, dbName);
			this.database = helper.getWritableDatabase();
			if(this.database != null) {
				isOpened = this.database.isOpen();
			}
			
		} catch (Exception e) {
			
			MXPReportHandler.getInstance().reportException(e);			
			LogUtil.log(logTag, e);
		}
		return isOpened;
	}
	
	/**
	 * <p>Assets 로 부터 DB 파일을 Copy하기 위한 함수 </p>
	 * @param dbName 로컬DB명
	 * @return boolean true : 성공 , false 실패
	 */
	private boolean copyFromAssets(String dbName) {
		//DB가 생길위치에 assets에 있는 dbName과동일한 이름의 db를 복사함
    	AssetManager assetManager = context.getResources().getAssets();
    	// The asset name and the target file name both get ".db" appended when it is missing.
    	if(!dbName.contains(".db")) {
    		dbName+=".db";
    	}
    	String outFileName = context.getDatabasePath(dbName).getPath();
    	InputStream in = null;
    	FileOutputStream out = null;
    	boolean result = false;

    	try{
    		String dbDirStr = context.getDatabasePath(dbName).getParent();
    		File dbDir =  new File(dbDirStr);
    		if(!dbDir.isDirectory()){
    			dbDir.mkdirs();
    		}
    		in = assetManager.open(dbName);
    		BufferedInputStream bufIn = new BufferedInputStream(in);
    		File outFile = new File(outFileName);
    		
    		// An existing database file is deleted and recreated, so its earlier contents are lost
    		// on every copy.
    		if(outFile.exists()){
    			outFile.delete();
    			outFile.createNewFile();
    		}
    		
    		out = new FileOutputStream(outFile);
    		BufferedOutputStream bufOut = new BufferedOutputStream(out);
    		
    		byte[] buf = new byte[1024];
    		int len= bufIn.read(buf,0,1024);
    		while(len!=-1){
    			bufOut.write(buf,0,len);
    			len = bufIn.read(buf,0,1024);
    		}
    		bufOut.flush();
    		
    		// Closing happens here and again in finally, so a failure to close here is only logged
    		// and the copy still counts as successful.
    		try {
				out.close();
				bufOut.close();
				in.close();
				bufIn.close();
			} catch (Exception e) {
				LogUtil.log(logTag, e);
			}
    		result = true;
    		
    	}catch(IOException e){
    		MXPReportHandler.getInstance().reportException(e);
    		LogUtil.log(logTag, e);
    	}finally {
    		if(in!=null){
    			try {
    				in.close();
    			} catch (IOException e) {
    				LogUtil.log(this.logTag, e);
    			}
    		}
    		if(out!=null){
    			try {
    				out.close();
    			} catch (IOException e) {
    				LogUtil.log(this.logTag, e);
    			}
    		}
    	}
    	
    	return result;
	}
	
	
	/**
	 * <p> DatabaseAccess Class의 singleton instance 을 구해 오는 함수</p>
	 * @param context
	 * @return DatabaseAccess instance
	 */
	public static synchronized DatabaseAccess getInstance(Context context) {
		// Only the first caller's context is kept. Later contexts passed here are ignored.
		if (DatabaseAccess.instance == null) {
			DatabaseAccess.instance = new DatabaseAccess(context);
		}
		return DatabaseAccess.instance;
	}	
	
	/**
	 * <p>생성자 함수</p>
	 * @param context
	 */
	public DatabaseAccess(Context context) {
		this.context = context;
	}
	
	
	/**
	 * boolean executeUpdate(String sql, params)
	 * 입력받은 SQL실행한다. SQL Injection을 예방하기 위해 bind parameter를 사용한다.
	 * 
	 * @param sql
	 * @param params 
	 * @return bool
	 * @throws MXPCreCommonException 
	 */
	public final boolean executeUpdate(String sql, Map<String, Object> params) throws MXPCreCommonException {

		try {
			 List<Object> objList = new ArrayList<Object>();
			// A "{" at position 0 is never treated as a placeholder, because the test is > 0. The
			// key is the text between the first "{" and the first "}".
			while(sql.indexOf(paramStart) > 0) {
				 // A placeholder with no matching key returns false before any SQL runs.
				 String keyStr =  sql.substring(sql.indexOf(paramStart), sql.indexOf(paramEnd) + 1);
				 // Keystr (들어온 파라미터가 아니면 FALSE RETURN)
				 if(!params.containsKey(keyStr.substring(1, keyStr.length() - 1))) {
					 return false;
				 } 
				 objList.add(params.get(keyStr.substring(1, keyStr.length() - 1)));
				 sql = sql.replace(keyStr, "?");			
			}
			
			Object[] array = null;			
			if( objList.size() > 0 ) {
				array = new Object[objList.size()];
			}			
			for(int i = 0; i < objList.size(); i++) {
				array[i] = objList.get(i);
			}
			
			if(	array != null) {
				database.execSQL(sql, array);
				return true;
			}
			
			database.execSQL(sql);
			return true;
			
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e);
			throw new MXPCreCommonException(e);
		}
	}
	
	
	/**
	 * boolean executeBatch(String sql, params)  
	 * 
	 * 트랜잭션이 시작되지 않은 경우에만 자체 트랜잭션으로 수행된다.
	 * 이 경우 단 한번의 트랜잭션 수행으로서 사용되며, 실패시 자동으로 롤백이 처리된다.(N개의 SQL을 한번에 여러개 수행하기 위해 사용한다.) 
	 * 
	 * @param sql
	 * @param params 
	 * @return bool
	 * @throws MXPCreCommonException 
	 */
	public final boolean executeBatch(String sql, Map<String, Object> params) throws MXPCreCommonException {

		try{
			// The inTransaction flag is static, so it is shared by every DatabaseAccess instance.
			// While it is set, this method neither begins, commits nor ends a transaction, and the
			// rows stay in the transaction begun by beginTransaction().
			if(!DatabaseAccess.inTransaction)
				database.beginTransaction();	
			
			 List<Object> objList = new ArrayList<Object>();
			 // 대상 길이
			 int length = 0;
			 int j = 0;
			 // The do-while makes at least one pass even when length stays 0. For example, {a}
			 // bound to [1,2,3] runs the statement three times, with a = 1, 2, 3.
			 do {
				 String query = sql;
				 while (query.indexOf(paramStart) > 0) {
					String keyStr =  query.substring(query.indexOf(paramStart), query.indexOf(paramEnd) + 1);
					Object[] object = (Object[])params.get(keyStr.substring(1, keyStr.length() - 1));
					// The batch length is the longest parameter array, found while binding row 0.
					// Every placeholder value must be an Object[] and at least that long, or
					// binding throws and the exception is rethrown.
					if(j == 0 && length < object.length)
						length = object.length;
					objList.add(object[j]);
					query = query.replace(keyStr, "?");
				}			
					//SQL실행
			    if(objList.size() > 0) {
				    Object[] array = new Object[objList.size()];
				    for(int i = 0; i < objList.size(); i++) {
						array[i] = objList.get(i);
				    }								
				    database.execSQL(query, array);
				    objList = new ArrayList<Object>();
			    } else {
				    database.execSQL(query);
			    }
			 } while (++j < length);
			// When this method runs its own transaction and any row fails, this line is skipped,
			// so endTransaction() in finally rolls back every row.
			if(!DatabaseAccess.inTransaction)
				database.setTransactionSuccessful();
			
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e);
			throw new MXPCreCommonException(e);
		} finally {
			if(!DatabaseAccess.inTransaction)
				database.endTransaction();
		}
		return true;
	}
	
	/**
	 * result  queryRow(String sql, params)
	 * 입력받은 SQL실행한다. 한개의 Row를 리턴한다. 
	 * SQL Injection을 예방하기 위해 bind parameter를 사용한다.
	 * 
	 * @param sql
	 * @param params 
	 * @return result map
	 */
	public final Map<String, String> queryRow(String sql, Map<String, Object> params) {

		// 밖으로 나갈 데이터
		Map<String, String> resultMap = new HashMap<String, String>();
		List<String> objList = new ArrayList<String>();	
		// Values are bound as strings through String.valueOf, so a missing key binds the text
		// "null".
		while (sql.indexOf(paramStart) > 0) {
			String keyStr = sql.substring(sql.indexOf(paramStart), sql.indexOf(paramEnd) + 1);			
			objList.add(String.valueOf(params.get(keyStr.substring(1, keyStr.length() - 1))));

			sql = sql.replace(keyStr, "?");
		}
		String[] array = null;
		Cursor cursor = null;
		if (objList.size() > 0) {
			array = new String[objList.size()];
		}
		for (int i = 0; i < objList.size(); i++) {
			array[i] = objList.get(i);
		}
		
		if (array != null) {
			cursor = database.rawQuery(sql, array);
		} else {
			cursor = database.rawQuery(sql, null);
		}
		
		cursor.moveToFirst();
		
		String[] columns = cursor.getColumnNames();
		// Only the first row is read. When no row matches, the map is empty.
		if(cursor.getCount() > 0) 
		{

			for(int j = 0; j < columns.length; j++) {
				resultMap.put(columns[j], cursor.getString(cursor.getColumnIndex(columns[j])));
			}
		}	

		cursor.close();	

		return resultMap;
	}
	
	/**
	 * result queryPage(String sql, params)
	 * 쿼리를 실행한다. 쿼리 실행후 컬럼타입 데이터를 field 은 컬럼명으로 리턴한다. 
	 * SQL Injection을 예방하기 위해 bind parameter를 사용한다.
	 * 
	 * @param sql
	 * @param params 
	 * @param index
	 * @param pageSize
	 * @return result
	 */

	public final QueryResult queryPage(String sql, Map<String, Object> params, int index, int pageSize) {

		List<String> objList = new ArrayList<String>();	
		while (sql.indexOf(paramStart) > 0) {
			String keyStr = sql.substring(sql.indexOf(paramStart), sql.indexOf(paramEnd) + 1);			
			objList.add(String.valueOf(params.get(keyStr.substring(1, keyStr.length() - 1))));
			sql = sql.replace(keyStr, "?");
		}
		String[] array = null;
		Cursor cursor = null;
		if (objList.size() > 0) {
			array = new String[objList.size()+2];
		}else{
			array = new String[2];			
		}
		
		for (int i = 0; i < objList.size(); i++) 
			array[i] = objList.get(i);

		//Query Page Size 추가
		sql = sql.replaceAll(";", "");
		// Trailing semicolons are stripped first, so the LIMIT/OFFSET clause lands inside the
		// statement.
		sql =  sql + " LIMIT ? OFFSET ? ; ";
		
		// Pages count from 1: index 2 and pageSize 10 give LIMIT 10 OFFSET 10.
		array[objList.size()] = Integer.toString(pageSize);
		array[objList.size()+1] = Integer.toString((index - 1) * pageSize);

		cursor = database.rawQuery(sql, array);
		
		cursor.moveToFirst();
		
		int size = cursor.getCount();
		String[] columns = cursor.getColumnNames();
		QueryResult result = new QueryResult();
		for (int i = 0; i < size; i++) 
		{
			for (int j = 0; j < columns.length; j++)
				result.add(columns[j], cursor.getString(cursor.getColumnIndex(columns[j])));

			cursor.moveToNext();
		}
			
		
		cursor.close();	
		return result;
	}
	
	/**
	 * result  queryRows(String sql, Map<String, Object> params)
	 * 쿼리를 실행한다. 쿼리 실행후 컬럼타입 데이터를 field 은 컬럼명으로 리턴한다. 
	 * SQL Injection을 예방하기 위해 bind parameter를 사용한다.
	 * 
	 * @param sql
	 * @param params
	 * @return result
	 */
	public final QueryResult queryRows(String sql, Map<String, Object> params) {

		List<String> objList = new ArrayList<String>();	
		while (sql.indexOf(paramStart) > 0) {
			String keyStr = sql.substring(sql.indexOf(paramStart), sql.indexOf(paramEnd) + 1);			
			objList.add(String.valueOf(params.get(keyStr.substring(1, keyStr.length() - 1))));
			sql = sql.replace(keyStr, "?");
		}
		String[] array = null;
		Cursor cursor = null;
		if (objList.size() > 0) {
			array = new String[objList.size()];
		}
		for (int i = 0; i < objList.size(); i++) {
			array[i] = objList.get(i);
		}
		
		if (array != null) {
			//쿼리 실행
			cursor = database.rawQuery(sql, array);
		} else {
			//쿼리 실행
			cursor = database.rawQuery(sql, null);
		}
		
		cursor.moveToFirst();
		

		int size = cursor.getCount();
		String[] columns = cursor.getColumnNames();
		QueryResult result = new QueryResult();
		for(int i = 0; i < size; i++) 
		{
			for(int j = 0; j < columns.length; j++) 		
				result.add(columns[j], cursor.getString(cursor.getColumnIndex(columns[j])));
			
			cursor.moveToNext();
		}
			
		
		cursor.close();	
		return result;
	}
	
	
	/**
	 * <p>close database </p>
	 * @return boolean boolean true : 성공 , false 실패 
	 */
	public final boolean close() {

		boolean isClosed = false;
		try {
			
			// Returns false when the database was never opened or is already closed.
			if (this.database != null && this.database.isOpen()) 
			{
				this.database.close();
				isClosed = true;
			}
		} catch (Exception e) {
			
			MXPReportHandler.getInstance().reportException(e);			
			LogUtil.log(logTag, e);
			return false;
		}

		return	isClosed;
		
	}
	
	/**
	 * beginTransaction();
	 * 트랜잭션을 시작한다. 한번에 1개의 트랜잭션만 실행한다. 
	 * 트랜잭션이 started 된 경우에는 executeUpdate, executeBatch 는 한번은 수행만 되고 트랜잭션을 종료하지 않는다. 
	 * 
	 */
	public final void beginTransaction() throws MXPCreCommonException
	{
		
		try {			
			// The flag is set only after BEGIN succeeds, so a failed BEGIN leaves executeBatch
			// running its own transactions.
			database.execSQL("BEGIN TRANSACTION;");
			setInTransaction(true);
		} catch (Exception e) {			
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, "Transaction is already started");
			throw new MXPCreCommonException(e);
		}
	
	}
	
	/**
	 * endTransaction()
	 * 트랜잭션을 종료한다.
	 * @throws MXPCreCommonException 
	 */
	public final void endTransaction() throws MXPCreCommonException 
	{

		try {
			database.execSQL("END TRANSACTION;");
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, "Transaction is already finished");
			throw new MXPCreCommonException(e);
		} finally {
			// The flag is cleared even when END fails, so later batches open their own
			// transactions again.
			setInTransaction(false);
		}
	}
	
	
	/**
	 * commitTransaction();
	 * 트랜잭션을 커밋한다
	 * @throws MXPCreCommonException 
	 */
	public final void commitTransaction() throws MXPCreCommonException
	{

		try 
		{
			database.execSQL("COMMIT TRANSACTION;");
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e.toString());
			throw new MXPCreCommonException(e);
		} finally {
			// The flag is cleared even when COMMIT fails.
			setInTransaction(false);
		}
	}
	
	/**
	 * rollbackTransaction();
	 * 트랜잭션을 롤백한다. 
	 * 롤백실패한 경우에는 트랜잭션이 시작되어 있지 않은 상태인경우 롤백 실패 되는 경우임. 해당 트랜잭션이 종료되었다고 가정한다.
	 * @throws MXPCreCommonException 
	 */
	public final void rollbackTransaction() throws MXPCreCommonException
	{
		try {
			database.execSQL("ROLLBACK TRANSACTION;");
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e.toString());
			throw new MXPCreCommonException(e);
		} finally {
			// The flag is cleared even when ROLLBACK fails, since a failed rollback is taken to
			// mean no transaction was open.
			setInTransaction(false);
		}
	}
}
