/*
 * One Robolectric test that takes DatabaseManager through createDataBase and openDataBase, then
 * its insert, query, update and delete helpers on the "setting" table. Opening is counted, so two
 * opens need two closes before the database shuts. A list of WhereValue items filters query,
 * update and del, and the rows written before closing are still there after createDataBase and
 * openDataBase run again.
 */
package com.telvinex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	@Test
	public void copiesOnceSharesOneConnectionAndReadsWrites() throws Exception {
		DatabaseManager dbm = new DatabaseManager(RuntimeEnvironment.getApplication());
		dbm.createDataBase();
		dbm.openDataBase();
		// Opened twice, so the first close below leaves the database open and only the second one
		// closes it.
		dbm.openDataBase();
		ContentValues cv = new ContentValues();
		// A null or empty ContentValues, or a null table, gives 0 and inserts nothing; only full
		// rows return a positive row id.
		assertEquals(0L, (long) dbm.insert("setting", null));
		assertEquals(0L, (long) dbm.insert("setting", cv));
		cv.put("name", "a");
		cv.put("value", "1");
		assertEquals(0L, (long) dbm.insert(null, cv));
		assertTrue(dbm.insert("setting", cv) > 0);
		cv.put("name", "b");
		assertTrue(dbm.insert("setting", cv) > 0);
		dbm.close();
		assertTrue(dbm.getDb().isOpen());
		dbm.close();
		assertFalse(dbm.getDb().isOpen());

		dbm.createDataBase(); // copied already: the rows stay
		dbm.openDataBase();
		assertEquals(2, dbm.query("setting").getCount());
		// Rows are now (a,1) and (b,1); with OrAnd "AND" on the first item, name b and value 1
		// match just (b,1).
		DatabaseManager.WhereValue name = dbm.getWhereValue();
		name.FieldName = "name";
		name.OrAnd = "AND";
		name.value = "b";
		DatabaseManager.WhereValue value = dbm.getWhereValue();
		value.FieldName = "value";
		value.value = "1";
		List<DatabaseManager.WhereValue> where = Arrays.asList(name, value);
		assertEquals(1, dbm.query("setting", where).getCount());
		cv.put("value", "2");
		// The update sets that row's value to 2, so the same where (still value 1) then finds
		// nothing; with value 2 it finds the row again and del removes it, leaving (a,1).
		assertEquals(1, dbm.update("setting", where, cv));
		assertEquals(0, dbm.query("setting", where).getCount());
		value.value = "2";
		assertEquals(1, dbm.del("setting", where));
		assertEquals(1, dbm.query("setting").getCount());
		dbm.close();
	}
}
