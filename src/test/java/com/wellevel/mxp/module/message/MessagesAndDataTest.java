/*
 * Checks, under Robolectric, that the BMessage plugin reads its messages from an XML file or an
 * SQLite database chosen by resource type, name, folder and locale. It also checks that
 * DatabaseAccess pages query results and rolls back transactions, and that XmlParser saves a
 * document and loads it back. The message tests drive BMessage through call with JSON-array
 * argument strings and read back the "message" field of the result. useMessages has to run before
 * any lookup, because it sets everything the lookup depends on.
 */
package com.wellevel.mxp.module.message;

import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.wellevel.gmms.__Template__;
import com.wellevel.mxp.module.data.result.QueryResult;
import com.wellevel.mxp.module.db.DatabaseAccess;
import com.wellevel.mxp.module.xml.XmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndDataTest {

    private static String message(__Template__ activity, String action, String args) throws Exception {
        // Sends one BMessage action with its arguments as a JSON array string, for example
        // ["hello"], and takes the "message" string out of the parsed result.
        return result(call(activity, "BMessage", action, args)).getString("message");
    }

    /** Points BMessage at the messages of this type and name in this folder, in Korean. */
    private static void useMessages(__Template__ activity, int type, String name, String folder) throws Exception {
        // In these tests type 1 goes with an XML file and type 2 with a database file.
        call(activity, "BMessage", "setResourceType", "[" + type + "]");
        call(activity, "BMessage", "setResourceName", "[\"" + name + "\"]");
        call(activity, "BMessage", "setDirectory", "[\"" + folder + "\",false]");
        // The ko_KR locale is why the tests expect the _ko file or table, such as msg_ko.xml or
        // msgdb_ko, and never msgdb_en.
        call(activity, "BMessage", "setUserLocale", "[\"ko_KR\"]");
    }

    /** A message database file with one row in each table, as {table, code, message}. */
    private static void messageDatabase(File file, String[]... rows) {
        // Creates the parent folder first, so that openOrCreateDatabase can make the file inside a
        // folder that doesn't exist yet, as msgdir doesn't in the folder test.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String[] row : rows) {
            // Each row makes its own table, so two rows naming the same table would fail on the
            // second CREATE TABLE.
            db.execSQL("CREATE TABLE " + row[0] + " (CODE TEXT, MESSAGE TEXT)");
            // Code and message are bound as parameters, so quotes in them need no escaping; the
            // table name, by contrast, is joined into the SQL as plain text.
            db.execSQL("INSERT INTO " + row[0] + " VALUES (?, ?)", new Object[] {row[1], row[2]});
        }
        db.close();
    }

    @Test
    public void xmlMessagesFallBackToTheLanguageFileAndFillTheirParams() throws Exception {
        __Template__ activity = start(new Intent());
        // The parent of getDatabasePath("x") is the app's databases folder; x names no real file,
        // and msgs is made there to match the folder given to useMessages.
        File dir = new File(activity.getDatabasePath("x").getParentFile(), "msgs");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "msg_ko.xml"))) {
            // Each @ in count is a slot that getMessageWithParams fills in order, so ["김","3"]
            // turns "@님, 새 글 @개" into "김님, 새 글 3개".
            out.write("<messages><hello>안녕하세요</hello><count>@님, 새 글 @개</count></messages>".getBytes(StandardCharsets.UTF_8));
        }
        useMessages(activity, 1, "msg", "msgs");

        assertEquals("안녕하세요", message(activity, "getMessage", "[\"hello\"]"));
        assertEquals("김님, 새 글 3개", message(activity, "getMessageWithParams", "[\"count\",[\"김\",\"3\"]]"));
    }

    @Test
    public void databaseMessagesComeFromTheLocaleTable() throws Exception {
        __Template__ activity = start(new Intent());
        // One file holds two locale tables; because the locale is ko_KR, the lookup has to pick
        // msgdb_ko, and the English row Hi must never show up.
        messageDatabase(activity.getDatabasePath("msgdb.db"), new String[] {"msgdb_ko", "hello", "안녕"}, new String[] {"msgdb_en", "hello", "Hi"});
        useMessages(activity, 2, "msgdb", "");

        assertEquals("안녕", message(activity, "getMessage", "[\"hello\"]"));
        // getAllMessage returns every code of the chosen table as a single object, which here
        // holds only hello.
        assertEquals("{\"hello\":\"안녕\"}", result(call(activity, "BMessage", "getAllMessage", "[]")).getJSONObject("message").toString());
    }

    @Test
    public void databaseMessagesInAFolderComeFromTheFileFoundThere() throws Exception {
        __Template__ activity = start(new Intent());
        messageDatabase(new File(activity.getDatabasePath("x").getParentFile(), "msgdir/folderdb.db"), new String[] {"folderdb_ko", "hello", "폴더"});
        useMessages(activity, 2, "folderdb", "msgdir");

        assertEquals("폴더", message(activity, "getMessage", "[\"hello\"]"));
    }

    private static DatabaseAccess numbers() throws Exception {
        DatabaseAccess access = new DatabaseAccess(RuntimeEnvironment.getApplication());
        access.open("numbers", false);
        access.executeBatch("CREATE TABLE n (v INTEGER)", new HashMap<String, Object>());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("v", new Object[] {1, 2, 3, 4, 5});
        access.executeBatch("INSERT INTO n (v) VALUES ({v})", params);
        return access;
    }

    @Test
    public void pageTwoOfSizeTwoHoldsRowsThreeAndFour() throws Exception {
        // With both page and size set to 2, getting rows 3 and 4 shows that pages count from 1:
        // page 1 holds 1 and 2, and page 2 holds 3 and 4.
        QueryResult page = numbers().queryPage("SELECT v FROM n ORDER BY v", new HashMap<String, Object>(), 2, 2);

        assertEquals("[3, 4]", page.getColumn("v").toString());
    }

    @Test
    public void aRolledBackTransactionLeavesNoRow() throws Exception {
        DatabaseAccess access = numbers();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("v", new Object[] {99});

        // The insert of 99 runs inside the transaction, so the rollback has to undo it.
        access.beginTransaction();
        access.executeBatch("INSERT INTO n (v) VALUES ({v})", params);
        access.rollbackTransaction();

        // {v} takes its value from the map by name; here that value is the single number 99, not
        // an array as in the inserts.
        assertEquals("[]", access.queryRows("SELECT v FROM n WHERE v = {v}", java.util.Collections.<String, Object>singletonMap("v", 99)).getColumn("v").toString());
        // A null map is accepted when the SQL has no placeholders; five rows show the rollback
        // removed only the 99 and kept the earlier inserts.
        assertEquals(5, access.queryRows("SELECT v FROM n", null).getColumn("v").size());
    }

    @Test
    public void anXmlDocumentIsSavedAndLoadedBack() throws Exception {
        __Template__ activity = start(new Intent());
        XmlParser parser = new XmlParser(activity);
        parser.createDocument("settings");
        org.w3c.dom.Element name = parser.getDocument().createElement("name");
        XmlParser.setElementText(name, "MXP");
        XmlParser.appendElement(parser.getDocument().getDocumentElement(), name);

        // saveToFile takes the folder and the file name as separate arguments and returns true on
        // success.
        assertTrue(parser.saveToFile(activity.getFilesDir().getPath(), "settings.xml"));
        XmlParser loaded = new XmlParser(activity);
        assertTrue(loaded.loadDocument(activity.getFilesDir().getPath(), "settings.xml", false));

        // getNodeText finds the name element by its tag in the reloaded document.
        assertEquals("MXP", loaded.getNodeText("name"));
    }
}
