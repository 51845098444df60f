package com.renvevex.lime.contactdata;

/**
 * Maps a range of list positions onto one page of a paginated server search. The server serves
 * pages numbered from 1, each holding pageSize entries, so the range [start, start + count) is
 * fitted into the smallest page size of at least count for which it falls inside a single page.
 * The entries of the range then begin at getOffset() within that page.
 *
 * For example start 48, count 20 gives page size 23, page 3 (entries 46..68) and offset 2;
 * start 0, count 38 gives page size 38, page 1 and offset 0.
 */
public class CorrectedPageInfo {
    public final int page;
    public final int pageSize;
    private final int offset;

    public CorrectedPageInfo(int start, int count) {
        int size = Math.max(count, 1);
        // Grows the page until the range no longer crosses a page boundary; a page of start + count
        // entries always holds it.
        while (start + count > (start / size + 1) * size) {
            size++;
        }
        int pageIndex = start / size;
        this.pageSize = size;
        this.page = pageIndex + 1;
        this.offset = start - pageIndex * size;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }
}
