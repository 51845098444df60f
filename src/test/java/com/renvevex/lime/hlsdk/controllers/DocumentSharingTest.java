/*
 * Tests of document sharing in a call, driven from both ends. The callee `olivia` opens, uploads
 * and switches a shared document through her gss client and the test reads the in-call screen's
 * texts, or the local user picks a PDF and the test reads the shared state and fetches the
 * rendered pages back through that client. `oliviaShares` stores the document's uuid, which
 * `oliviaShows` then uses, so it has to run first. `mariaPicks` writes a PDF whose pages are
 * filled with the colours in FILLS, and `fillOfPage` reads a fetched page back as an index into
 * FILLS, so a page's position can be checked by its colour.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.github.barteksc.pdfviewer.PDFView;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A document shared in the call: its pages, the navigation and markup modes, the viewer following the page. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSharingTest extends InCallScreen {
    /**
     * Set only by oliviaShares from documentEnter's result; oliviaShows passes it on every upload
     * and mode change, so it is null until oliviaShares has run.
     */
    private String uuid;

    /** Olivia shares a document of two pages from her device. */
    private void oliviaShares() throws Exception {
        inCall();
        role("Give help");
        // The 2 is the page count, which is why the tests later expect "Page 1 of 2" and "Page 2
        // of 2".
        uuid = (String) olivia.await(olivia.gss.documentEnter(olivia.gssToken, 2));
        host.until("the shared document", () -> host.texts().contains("Viewing the document"));
    }

    /** Olivia's device renders a page and shows it in markup mode. */
    private void oliviaShows(int page) {
        // Page 1 is filled white and every other page light grey, so the two uploads differ in
        // content.
        Bitmap bitmap = Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(page == 1 ? 0xFFFFFFFF : 0xFFEEEEEE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG in memory, and those bytes are the upload's stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        olivia.await(olivia.gss.documentUploadPage(olivia.gssToken, uuid, page, new ByteArrayInputStream(jpeg.toByteArray())));
        // The page number given to markup mode is the one the state must then show under
        // doc_sharing/showing/ for the local participant, so the wait ends only once the screen
        // has taken that page.
        olivia.await(olivia.gss.documentSetMarkupMode(olivia.gssToken, uuid, page));
        awaitOlivias("doc_sharing/showing/" + maria(), page);
    }

    @Test
    public void viewerFollowsThePagesTurned() throws Exception {
        oliviaShares();
        oliviaShows(1);
        // Passing the visible texts as the message makes a failure show what the screen displayed
        // instead.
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
        // Leaving markup mode brings back the same "Viewing the document" text that was shown
        // before any page.
        host.until("the document's navigation mode", () -> host.texts().contains("Viewing the document"));
    }

    @Test
    public void panZoomOnThePageTakesItsLock() throws Exception {
        oliviaShares();
        oliviaShows(1);
        // The matrix is copied before the pinch so that a later change can be detected by
        // comparing arrays.
        Object[] before = (Object[]) olivias("role/params/photo_transform_matrix");
        pinch(false);
        // The lock is keyed by participant id, so the key for the local user must appear before
        // the matrix is checked.
        host.until("Maria's pan/zoom lock", () -> ((Map<?, ?>) olivias("role/params/photo_locks")).containsKey(maria()));
        host.until("the page's matrix changed", () -> !Arrays.equals(before, (Object[]) olivias("role/params/photo_transform_matrix")));
    }

    @Test
    public void oliviasLockRefusesASecondHolder() throws Exception {
        oliviaShares();
        oliviaShows(1);
        // The callee creates her own lock entry, holding ["pan_zoom"], before any local pinch.
        olivia.await(olivia.gss.updateState(olivia.gssToken, new GssStateCommand("role/params/photo_locks/" + olivia.participantId,
                StateOperation.CREATE, new Object[]{"pan_zoom"})));
        // The pinch is made only after the lock has reached the local session state; before that,
        // nothing would refuse the gesture.
        host.until("Olivia's lock on Maria's device", () -> HLGssVideoManager.getInstance().getGssSessionState().getPhotoLocks().containsKey(olivia.participantId));
        pinch(true);
        host.until("the refusal", () -> host.texts().contains("Please wait"));
        // The lock set still holds only the callee's id, so the refused pinch added no entry for
        // the local user.
        assertEquals(Set.of(olivia.participantId), ((Map<?, ?>) olivias("role/params/photo_locks")).keySet());
    }

    /** Red, green and blue: the colour that fills most of each page of the PDFs the tests write. */
    private static final java.awt.Color[] FILLS = {java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE};

    /** Maria, giving help, picks a PDF of three pages (red, green, blue) on her device to share. */
    private void mariaPicks(String password) throws Exception {
        inCall();
        role("Give help");
        // The PDF is written into the top activity's cache directory and handed to the app as a
        // file uri.
        File file = new File(host.top().getCacheDir(), "three pages.pdf");
        try (PDDocument document = new PDDocument()) {
            for (java.awt.Color fill : FILLS) {
                // LETTER is 612 by 792 points, and the rectangle from (50, 50), 512 by 692, leaves
                // a 50-point margin on each side (50 + 512 + 50 = 612), so the page's centre (306,
                // 396) lies inside the fill.
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(fill);
                    content.addRect(50, 50, 512, 692);
                    content.fill();
                }
            }
            // With a user password set, opening the file needs that password, which
            // aLockedPdfIsSharedOnlyWithItsPassword enters; "owner" is the owner password.
            if (password != null) document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            document.save(file);
        }
        host.tap("camera_menu").tapDescribed("Share a document");
        // The picker's answer is simulated: RESULT_OK with the PDF's file uri as its data.
        host.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The fill (index in FILLS) in the middle of the picture of this page that Olivia fetches. */
    private int fillOfPage(int page) throws Exception {
        // Page numbers in the state path start at 1, matching the page argument.
        String id = (String) olivias("doc_sharing/pages/" + page + "/resource_id");
        java.awt.image.BufferedImage picture = ImageIO.read((InputStream) olivia.await(olivia.gss.getResource(olivia.gssToken, id)));
        // getRGB returns packed ARGB, and Color(int) keeps only its red, green and blue.
        java.awt.Color middle = new java.awt.Color(picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2));
        int[] channels = {middle.getRed(), middle.getGreen(), middle.getBlue()};
        // The first channel above 200 decides the index: red 0, green 1, otherwise 2. A JPEG red
        // such as (254, 1, 0) gives 0, and the assertion then needs the other two channels below
        // 80, so a yellow (255, 255, 0) would be classed 0 and then fail.
        int fill = channels[0] > 200 ? 0 : channels[1] > 200 ? 1 : 2;
        assertTrue(middle.toString(), channels[fill] > 200 && channels[(fill + 1) % 3] < 80 && channels[(fill + 2) % 3] < 80);
        return fill;
    }

    /** Maria turns to this page (from 1) in the document and marks it up. */
    private void mariaMarksUp(int page) {
        ((PDFView) host.find("pdf_view")).jumpTo(page - 1);
        // PDFView counts pages from 0, hence the page - 1 passed to jumpTo above.
        host.tap("markup_mode_button");
        // doc_sharing/current_page counts from 1, like the page argument; the mode values the
        // tests expect are 0 before sharing, 1 for navigation and 2 for markup.
        awaitOlivias("doc_sharing/current_page", page);
        awaitOlivias("doc_sharing/mode", 2);
    }

    @Test
    public void mariaPresentsAPdfPageByPageAndMarksItUp() throws Exception {
        mariaPicks(null);
        // Three pages, one per entry in FILLS.
        awaitOlivias("doc_sharing/total_pages", 3);
        assertEquals(maria(), olivias("doc_sharing/presenter"));
        oliviaCounts("doc_sharing/pages", 1);
        // The first page's middle is red, index 0 in FILLS.
        assertEquals(0, fillOfPage(1));
        mariaMarksUp(2);
        assertEquals(1, fillOfPage(2));
        // A red curve is drawn while page 2 is in markup mode, and the state then holds exactly
        // one curve.
        host.tap("telestration_menu").tapDescribed("Red");
        drag(100, 100, 300, 150);
        oliviaCounts("telestration/curves", 1);
        // Navigation mode (1) is entered before turning to the next page.
        host.tap("navigation_mode_btn");
        awaitOlivias("doc_sharing/mode", 1);
        mariaMarksUp(3);
        assertEquals(2, fillOfPage(3));
        host.tap("navigation_mode_btn");
        mariaMarksUp(1);
    }

    @Test
    public void aLockedPdfIsSharedOnlyWithItsPassword() throws Exception {
        mariaPicks("secret");
        assertTrue(host.texts().toString(), host.texts().contains("This document needs a password"));
        // A wrong password shows an error and leaves doc_sharing/mode at 0, so nothing was shared.
        host.type("custom", "guess").tapText("OK");
        assertTrue(host.texts().toString(), host.texts().contains("Incorrect password."));
        assertEquals(0, olivias("doc_sharing/mode"));
        // The right password shares the document as an unprotected one would be: three pages, the
        // first one red.
        host.type("custom", "secret").tapText("OK");
        awaitOlivias("doc_sharing/total_pages", 3);
        oliviaCounts("doc_sharing/pages", 1);
        assertEquals(0, fillOfPage(1));
    }
}
