/*
 * Singleton SQLite helper for the province, city and district tables in region.db. When the
 * database is first created, it runs every semicolon-separated statement from the region.sql
 * asset; later opens reuse the existing file. A caller gets a database from openDataBase and
 * passes it to the three queries. Those queries go from province, to city by province_code, to
 * district by city_code, each sorted by code.
 */
package com.fenrimex.team.runingman.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrimex.team.runingman.model.CityModel;
import com.fenrimex.team.runingman.model.DistrictModel;
import com.fenrimex.team.runingman.model.ProvinceModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * 省市区数据库，首次打开时执行 assets/region.sql 建表
 */
public class CityDataHelper extends SQLiteOpenHelper {

    /**
     * One helper per process, created lazily under the synchronized getInstance.
     */
    private static CityDataHelper instance;
    private final Context context;

    private CityDataHelper(Context context) {
        // Database version 1 with an empty onUpgrade, so editing region.sql never changes an
        // already existing database.
        super(context, "region.db", null, 1);
        this.context = context;
    }

    public static synchronized CityDataHelper getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so the singleton never keeps an activity alive.
            instance = new CityDataHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase openDataBase() {
        return getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getAssets().open("region.sql")) {
            // Splits on every semicolon, so region.sql must not contain one inside a string
            // literal or a trigger body.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";");
            while (scanner.hasNext()) {
                String sql = scanner.next().trim();
                // Skips the empty piece after the last semicolon and any whitespace between
                // statements.
                if (!sql.isEmpty()) {
                    db.execSQL(sql);
                }
            }
        } catch (IOException e) {
            // A missing asset aborts creation. SQLiteOpenHelper runs onCreate inside a
            // transaction, so no partial tables are kept.
            throw new IllegalStateException("region.sql", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The database comes from the caller, usually through openDataBase, and is not closed here.
     */
    public List<ProvinceModel> getProvice(SQLiteDatabase db) {
        List<ProvinceModel> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT code, name FROM province ORDER BY code", null);
        while (cursor.moveToNext()) {
            list.add(new ProvinceModel(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return list;
    }

    public List<CityModel> getCityByParentId(SQLiteDatabase db, String code) {
        List<CityModel> list = new ArrayList<>();
        // An unknown province code yields an empty list.
        Cursor cursor = db.rawQuery("SELECT code, name FROM city WHERE province_code = ? ORDER BY code", new String[]{code});
        while (cursor.moveToNext()) {
            list.add(new CityModel(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return list;
    }

    public List<DistrictModel> getDistrictById(SQLiteDatabase db, String code) {
        List<DistrictModel> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT code, name FROM district WHERE city_code = ? ORDER BY code", new String[]{code});
        while (cursor.moveToNext()) {
            list.add(new DistrictModel(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return list;
    }
}
