/*
 * Checks that printed-photo records persist per signed-in user. Records are bound under one stored
 * "PHONE_SP" value, and after clearing only the in-memory list a reload returns what was saved.
 * Switching that stored value makes a reload come back empty.
 */
package com.gallanor.xprint.utils;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintPhotoListTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Empties the in-memory list before each test so records from an earlier test cannot
        // change the counts asserted here.
        PrintPhotoList.clearRecord();
    }

    /**
     * Builds a record carrying only the photo URL, the one field these assertions read.
     */
    private static ItemPhotoList photo(String url) {
        ItemPhotoList item = new ItemPhotoList();
        item.photoUrl = url;
        return item;
    }

    @Test
    public void recordsAreKeptPerSignedInUser() {
        // The asserts below tie loaded records to this stored "PHONE_SP" value, so it is committed
        // before anything is bound.
        context.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putString("PHONE_SP", "13800000000").commit();
        PrintPhotoList.bindPrintedPhoto(photo("/a.jpg"), context);
        PrintPhotoList.bindPrintedPhoto(photo("/b.jpg"), context);
        // "/a.jpg" is bound a second time; the asserts expect two records with "/b.jpg" at index
        // 0, so the repeat adds no third entry.
        PrintPhotoList.bindPrintedPhoto(photo("/a.jpg"), context);

        // Clearing memory first makes the load read only what was persisted.
        PrintPhotoList.clearRecord();
        PrintPhotoList.loadAllPrintedPhoto(context);

        assertEquals(2, PrintPhotoList.getPrintedPhotoRecords().size());
        assertEquals("/b.jpg", PrintPhotoList.getPrintedPhotoRecords().get(0).photoUrl);

        // Under another "PHONE_SP" value the same load finds none of the records above.
        context.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putString("PHONE_SP", "13900000000").commit();
        PrintPhotoList.clearRecord();
        PrintPhotoList.loadAllPrintedPhoto(context);
        assertEquals(0, PrintPhotoList.getPrintedPhotoRecords().size());
    }
}
