package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A document shared in the call: its pages, the navigation and markup modes, the viewer following the page. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSharingTest extends InCallScreen {
    private String uuid;

    /** Olivia shares a document of two pages from her device. */
    private void oliviaShares() throws Exception {
        inCall();
        role("Give help");
        uuid = (String) olivia.await(olivia.gss.documentEnter(olivia.gssToken, 2));
        host.waitFor(1000);
    }

    /** Olivia's device renders a page and shows it in markup mode. */
    private void oliviaShows(int page) {
        Bitmap bitmap = Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(page == 1 ? 0xFFFFFFFF : 0xFFEEEEEE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        olivia.await(olivia.gss.documentUploadPage(olivia.gssToken, uuid, page, new ByteArrayInputStream(jpeg.toByteArray())));
        olivia.await(olivia.gss.documentSetMarkupMode(olivia.gssToken, uuid, page));
        host.waitFor(2000);
    }

    @Test
    public void viewerFollowsThePagesTurned() throws Exception {
        oliviaShares();
        oliviaShows(1);
        assertTrue(host.texts().toString(), host.texts().contains("Page 1 of 2"));
        oliviaShows(2);
        assertTrue(host.texts().toString(), host.texts().contains("Page 2 of 2"));
        assertEquals(2, olivias("doc_sharing/showing/" + maria()));
    }

    @Test
    public void navigationThenMarkupMode() throws Exception {
        oliviaShares();
        assertTrue(host.texts().toString(), host.texts().contains("Viewing the document"));
        oliviaShows(1);
        assertTrue(host.texts().toString(), host.texts().contains("Page 1 of 2"));
        olivia.await(olivia.gss.documentSetNavigationMode(olivia.gssToken, uuid));
        host.waitFor(1000);
        assertTrue(host.texts().toString(), host.texts().contains("Viewing the document"));
    }

    @Test
    public void panZoomOnThePageTakesItsLock() throws Exception {
        oliviaShares();
        oliviaShows(1);
        pinch();
        assertTrue(olivias("role/params/photo_locks").toString(), ((Map<?, ?>) olivias("role/params/photo_locks")).containsKey(maria()));
        assertNotNull(olivias("role/params/photo_transform_matrix"));
    }

    @Test
    public void oliviasLockRefusesASecondHolder() throws Exception {
        oliviaShares();
        oliviaShows(1);
        olivia.await(olivia.gss.updateState(olivia.gssToken, new GssStateCommand("role/params/photo_locks/" + olivia.participantId,
                StateOperation.CREATE, new Object[]{"pan_zoom"})));
        host.waitFor(1000);
        pinch();
        assertEquals(Set.of(olivia.participantId), ((Map<?, ?>) olivias("role/params/photo_locks")).keySet());
        assertTrue(host.texts().toString(), host.texts().contains("Please wait"));
    }
}
