package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for pdfium-android's PdfiumCore (com.github.mhiew:pdfium-android ships pdfium built for
 * Android only): Apache PDFBox opens, measures and renders the documents. As with pdfium, pages
 * count from 0, their sizes are in pixels at the display's density, and a document that needs a
 * password is opened only with the right one (else an IOException, PDFBox's
 * InvalidPasswordException). Only the members that the app and the PDF viewer call, less the
 * document's metadata and outline, which only PDFView's getDocumentMeta and getTableOfContents ask
 * for (the app calls neither).
 */
public class PdfiumCore {
    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the whole document from the descriptor, which is closed then. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (fd) {
            return newDocument(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), password);
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(Loader.loadPDF(data, password == null ? "" : password));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** Checks that the page is there (an IndexOutOfBoundsException if not); its index is its handle. */
    public long openPage(PdfDocument doc, int index) {
        doc.document.getPage(index);
        return index;
    }

    public int getPageWidth(PdfDocument doc, int index) {
        return getPageSize(doc, index).getWidth();
    }

    public int getPageHeight(PdfDocument doc, int index) {
        return getPageSize(doc, index).getHeight();
    }

    public Size getPageSize(PdfDocument doc, int index) {
        PDRectangle points = points(doc, index);
        return new Size((int) (points.getWidth() * dpi / 72), (int) (points.getHeight() * dpi / 72));
    }

    /** The page's crop box in points, turned as the page is shown. */
    private static PDRectangle points(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int index, int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(doc, bitmap, index, startX, startY, drawSizeX, drawSizeY, false);
    }

    /**
     * Draws the page, scaled to drawSizeX x drawSizeY pixels, at (startX, startY) of the bitmap on
     * white; with its annotations when asked.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int index, int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean annotations) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);
        PDRectangle points = points(doc, index);
        PDFRenderer renderer = new PDFRenderer(doc.document);
        renderer.setAnnotationsFilter(annotation -> annotations);
        try {
            renderer.renderPageToGraphics(index, graphics, drawSizeX / points.getWidth(), drawSizeY / points.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The page's link annotations, with the page (from 0) or the URI each leads to. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int index) {
        List<PdfDocument.Link> links = new ArrayList<>();
        try {
            for (PDAnnotation annotation : doc.document.getPage(index).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDDestination to = link.getAction() instanceof PDActionGoTo ? ((PDActionGoTo) link.getAction()).getDestination()
                        : link.getDestination();
                if (to instanceof PDNamedDestination) {
                    to = doc.document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) to);
                }
                int page = to instanceof PDPageDestination ? ((PDPageDestination) to).retrievePageNumber() : -1;
                PDRectangle r = link.getRectangle();
                links.add(new PdfDocument.Link(new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()),
                        page >= 0 ? page : null, link.getAction() instanceof PDActionURI ? ((PDActionURI) link.getAction()).getURI() : null));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return links;
    }

    /**
     * Maps a rectangle in page coordinates (points, y upwards from the crop box's bottom) to the
     * pixels of the page drawn sizeX x sizeY at (startX, startY). The viewer asks for no rotation.
     */
    public RectF mapRectToDevice(PdfDocument doc, int index, int startX, int startY, int sizeX, int sizeY, int rotate, RectF coords) {
        PDRectangle box = doc.document.getPage(index).getCropBox();
        float scaleX = sizeX / box.getWidth(), scaleY = sizeY / box.getHeight();
        return new RectF(startX + (coords.left - box.getLowerLeftX()) * scaleX, startY + (box.getUpperRightY() - coords.top) * scaleY,
                startX + (coords.right - box.getLowerLeftX()) * scaleX, startY + (box.getUpperRightY() - coords.bottom) * scaleY);
    }
}
