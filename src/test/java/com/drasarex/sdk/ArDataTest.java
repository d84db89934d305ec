package com.drasarex.sdk;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasarex.sdk.data.ARItem;
import com.drasarex.sdk.data.Instance;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.data.TargetProperty;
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
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The records the AR cloud sends, as the SDK maps them, and the local cache they fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArDataTest {

    @Test
    public void cloudRecordsMapOntoTheDataClasses() {
        Instance ins = JsonParseUtil.parseInstance("{\"target_id\":\"t7\",\"isTracing\":0,\"resources\":["
                + "{\"sourceType\":3,\"sourceMd5\":\"m3\",\"data\":{\"content\":\"http://v/1.mp4\"}},"
                + "{\"sourceType\":12,\"sourceMd5\":\"m12\",\"data\":{\"objects\":[{\"type\":\"3d\",\"fileName\":\"car.fbx\","
                + "\"content\":\"http://m/car.zip\",\"scaleX\":2,\"rotationX\":-90,\"positionZ\":5}]}}]}");
        assertEquals("t7", ins.getTarget_id());
        assertEquals(0, ins.getIsTracing());
        assertEquals(3, ins.getResources()[0].getSourceType());
        assertEquals("http://v/1.mp4", ins.getResources()[0].getData().getContent());
        Item item = ins.getResources()[1].getData().getObjects()[0];
        assertEquals("3d", item.getType());
        assertEquals("car.fbx", item.getFileName());
        assertEquals(2f, item.getScaleX(), 0f);
        assertEquals(1f, item.getScaleY(), 0f);
        assertEquals(-90f, item.getRotationX(), 0f);
        assertEquals(5f, item.getPositionZ(), 0f);

        List<ARItem> list = JSONObject.parseArray(JSON.parseObject("{\"retCode\":0,\"items\":[{\"name\":\"生日\","
                + "\"image\":\"http://i/1.jpg\",\"resources\":[{\"sourceType\":12,\"data\":{\"objects\":[]}}]}]}")
                .getString("items"), ARItem.class);
        assertEquals("生日", list.get(0).getName());
        assertEquals("http://i/1.jpg", list.get(0).getImage());
        assertEquals(0, list.get(0).getResources()[0].getData().getObjects().length);

        TargetProperty property = JSONObject.parseObject("{\"resourcemd5\":[\"abc\"],\"isTracing\":1}", TargetProperty.class);
        assertArrayEquals(new String[]{"abc"}, property.getResourcemd5());
        assertEquals(1, property.getIsTracing());
    }

    @Test
    public void aCloudPackageFillsTheCacheAndClearingEmptiesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A resource package as J7 downloads it: the target's record and reco.zip with its key file.
        String id = "t1";
        File zip = new File(context.getCacheDir(), "package.zip");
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
        assertEquals(0, new File(FilePath.Instance().getTempPath()).list().length);
        File img = new File(FilePath.Instance().getImgPath() + "audio.png");
        img.createNewFile();

        DiskCacheManager.Instance().clearCache(context);
        assertFalse(new File(FilePath.Instance().getKeyPath() + id + ".db").exists());
        assertNull(JsonParseUtil.getInstanceById(id));
        assertTrue(SharedPreferencesUtil.Instance().getIds().isEmpty());
        assertEquals("", SharedPreferencesUtil.Instance().getMd5(id));
        assertTrue(img.exists());
    }
}
