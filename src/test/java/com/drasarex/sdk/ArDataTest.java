/*
 * Builds a cloud resource package by hand and loads it through
 * ARFragment.asyncLoadCloudPackageWithPath, the same call the AR video print uses. The package
 * holds a JSON record for target t1 and a nested reco.zip that carries the key file. A latch waits
 * for onComplete; the test then checks the parsed record, the md5 and tracing flag kept in shared
 * preferences, the key file unpacked into the key path, and that the temp path is left empty.
 * clearCache must then remove the key file, the record and the stored ids, but keep an unrelated
 * file in the image path.
 */
package com.drasarex.sdk;

import android.content.Context;

import com.drasarex.sdk.utils.DiskCacheManager;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.utils.JsonParseUtil;
import com.drasarex.sdk.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The AR cloud's resource package and the local cache it fills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArDataTest {

    @Test
    public void aCloudPackageFillsTheCacheAndClearingEmptiesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A resource package as the AR video print downloads it: the target's record and reco.zip with its key file.
        String id = "t1";
        File zip = new File(context.getCacheDir(), "package.zip");
        // reco.zip is built in memory first because it goes into the outer package as a single
        // entry.
        ByteArrayOutputStream reco = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(reco)) {
            out.putNextEntry(new ZipEntry(id + ".db"));
            out.write("key".getBytes("UTF-8"));
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("json/" + id + ".json"));
            out.write(("{\"items\":[{\"target_id\":\"t1\",\"isTracing\":1,\"resources\":[{\"sourceType\":3,"
                    + "\"sourceMd5\":\"m1\",\"data\":{\"content\":\"http://127.0.0.1/v.mp4\"}}]}]}").getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("reco.zip"));
            out.write(reco.toByteArray());
        }

        // onError does nothing, so a failed load shows up as the latch timing out after 10
        // seconds.
        final CountDownLatch done = new CountDownLatch(1);
        ARFragment.asyncLoadCloudPackageWithPath(zip.getPath(), context, new ARFragment.LoadModelCallback() {
            public void onError(String error) {
            }

            public void onComplete() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("http://127.0.0.1/v.mp4", JsonParseUtil.getInstanceById(id).getResources()[0].getData().getContent());
        // The stored value is the md5 plus the tracing digit; the two read back apart.
        assertEquals("m1", SharedPreferencesUtil.Instance().getMd5(id));
        assertEquals(1, SharedPreferencesUtil.Instance().getIsTracing(id));
        assertTrue(new File(FilePath.Instance().getKeyPath() + id + ".db").exists());
        // Unpacking must leave nothing behind in the temp path.
        assertEquals(0, new File(FilePath.Instance().getTempPath()).list().length);
        File img = new File(FilePath.Instance().getImgPath() + "audio.png");
        // This file in the image path is not part of the package; clearCache must keep it.
        img.createNewFile();

        DiskCacheManager.Instance().clearCache(context);
        assertFalse(new File(FilePath.Instance().getKeyPath() + id + ".db").exists());
        assertNull(JsonParseUtil.getInstanceById(id));
        assertTrue(SharedPreferencesUtil.Instance().getIds().isEmpty());
        // After clearing, the md5 lookup no longer returns m1.
        assertEquals("", SharedPreferencesUtil.Instance().getMd5(id));
        assertTrue(img.exists());
    }
}
