// Stand-in for the Android side of the sqflite pub plugin (com.tekartik.sqflite.SqflitePlugin), which no
// registry serves: a small working replacement on android.database.sqlite for the calls Dart's sqflite makes
// over its "com.tekartik.sqflite" channel. Values are bound as parameters; each call is answered on the
// thread it came on. Handles are numbered across all engines, as the write gate keyed by handle expects.
package com.tekartik.sqflite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only getDatabasesPath, openDatabase, closeDatabase, deleteDatabase, execute, insert, update,
 * query and batch are served; any other method answers notImplemented, whereas the sqflite plugin
 * also answers calls such as getPlatformVersion and databaseExists. A closed or unknown id and any
 * SQL failure both come back as a sqlite_error, with the message from the thrown exception.
 */
public class SqflitePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String CHANNEL = "com.tekartik.sqflite";
    private static final Object LOCK = new Object();
    private static final Map<Integer, Database> DATABASES = new HashMap<>();
    private static int lastId;

    private Context context;
    private MethodChannel channel;

    private static final class Database {
        final String path;
        final boolean singleInstance;
        final SQLiteDatabase sqlite;

        Database(String path, boolean singleInstance, SQLiteDatabase sqlite) {
            this.path = path;
            this.singleInstance = singleInstance;
            this.sqlite = sqlite;
        }
    }

    public SqflitePlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Object answer;
        try {
            switch (call.method) {
                case "getDatabasesPath":
                    answer = context.getDatabasePath("sqflite").getParent();
                    break;
                case "openDatabase":
                    answer = open(call.argument("path"), Boolean.TRUE.equals(call.argument("readOnly")),
                            !Boolean.FALSE.equals(call.argument("singleInstance")));
                    break;
                case "closeDatabase":
                    close(database(call).sqlite, call.<Number>argument("id").intValue());
                    answer = null;
                    break;
                case "deleteDatabase":
                    delete(call.argument("path"));
                    answer = null;
                    break;
                case "execute":
                case "insert":
                case "update":
                case "query":
                    answer = run(database(call).sqlite, call.method, call.argument("sql"), call.argument("arguments"));
                    break;
                case "batch":
                    answer = batch(database(call).sqlite, call.argument("operations"),
                            Boolean.TRUE.equals(call.argument("noResult")),
                            Boolean.TRUE.equals(call.argument("continueOnError")));
                    break;
                default:
                    result.notImplemented();
                    return;
            }
        } catch (SQLException | IllegalStateException e) {
            result.error("sqlite_error", e.getMessage(), null);
            return;
        }
        result.success(answer);
    }

    private static Database database(MethodCall call) {
        Number id = call.argument("id");
        Database database;
        synchronized (LOCK) {
            database = id == null ? null : DATABASES.get(id.intValue());
        }
        if (database == null) {
            throw new IllegalStateException("database_closed " + id);
        }
        return database;
    }

    private static Map<String, Object> open(String path, boolean readOnly, boolean singleInstance) {
        synchronized (LOCK) {
            if (singleInstance) {
                for (Map.Entry<Integer, Database> entry : DATABASES.entrySet()) {
                    if (entry.getValue().singleInstance && entry.getValue().path.equals(path)) {
                        Map<String, Object> reopened = new HashMap<>();
                        reopened.put("id", entry.getKey());
                        reopened.put("recovered", true);
                        return reopened;
                    }
                }
            }
            File parent = new File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(path, null,
                    readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.CREATE_IF_NECESSARY);
            int id = ++lastId;
            DATABASES.put(id, new Database(path, singleInstance, sqlite));
            Map<String, Object> opened = new HashMap<>();
            opened.put("id", id);
            return opened;
        }
    }

    private static void close(SQLiteDatabase sqlite, int id) {
        synchronized (LOCK) {
            DATABASES.remove(id);
        }
        sqlite.close();
    }

    private static void delete(String path) {
        List<SQLiteDatabase> open = new ArrayList<>();
        synchronized (LOCK) {
            for (Iterator<Database> it = DATABASES.values().iterator(); it.hasNext(); ) {
                Database database = it.next();
                if (database.path.equals(path)) {
                    open.add(database.sqlite);
                    it.remove();
                }
            }
        }
        for (SQLiteDatabase sqlite : open) {
            sqlite.close();
        }
        SQLiteDatabase.deleteDatabase(new File(path));
    }

    private static Object run(SQLiteDatabase db, String method, String sql, List<?> arguments) {
        List<?> args = arguments == null ? new ArrayList<>() : arguments;
        switch (method) {
            case "execute":
                db.execSQL(sql, args.toArray());
                return null;
            case "insert":
                try (SQLiteStatement statement = db.compileStatement(sql)) {
                    bind(statement, args);
                    long rowId = statement.executeInsert();
                    return rowId == -1 ? null : rowId;
                }
            case "update":
                try (SQLiteStatement statement = db.compileStatement(sql)) {
                    bind(statement, args);
                    return statement.executeUpdateDelete();
                }
            default:
                return query(db, sql, args);
        }
    }

    private static Map<String, Object> query(SQLiteDatabase db, String sql, List<?> args) {
        try (Cursor cursor = db.rawQueryWithFactory((database, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null)) {
            List<List<Object>> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                List<Object> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.add(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.add(cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.add(cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.add(cursor.getBlob(i));
                            break;
                        default:
                            row.add(null);
                    }
                }
                rows.add(row);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("columns", new ArrayList<>(List.of(cursor.getColumnNames())));
            answer.put("rows", rows);
            return answer;
        }
    }

    private static Object batch(SQLiteDatabase db, List<Map<String, Object>> operations, boolean noResult,
                                boolean continueOnError) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> operation : operations) {
            Map<String, Object> item = new HashMap<>();
            try {
                item.put("result", run(db, (String) operation.get("method"), (String) operation.get("sql"),
                        (List<?>) operation.get("arguments")));
            } catch (SQLException e) {
                if (!continueOnError) {
                    throw e;
                }
                Map<String, Object> error = new HashMap<>();
                error.put("code", "sqlite_error");
                error.put("message", e.getMessage());
                item.put("error", error);
            }
            results.add(item);
        }
        return noResult ? null : results;
    }

    private static void bind(SQLiteProgram program, List<?> args) {
        for (int i = 0; i < args.size(); i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, args.get(i));
        }
    }
}
